/*
 * Strategy interface for turning source business bills into one kind of target bill, plus a static
 * factory that picks the strategy by target entity name. Each call to getTransferInstance creates
 * a new transfer object. The entity name alone decides the class in every case except
 * aca_matalloc, where appnum also matters. An unknown name raises IllegalArgumentException, and a
 * null name makes the switch throw NullPointerException.
 */
package kd.macc.cad.business.config.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.business.config.transfer.CostObjectTransfer;
import kd.macc.cad.business.config.transfer.DiyCostDriverTransfer;
import kd.macc.cad.business.config.transfer.FactOutPutTransfer;
import kd.macc.cad.business.config.transfer.MatAllocTransfer;
import kd.macc.cad.business.config.transfer.MatUseTransfer;
import kd.macc.cad.business.config.transfer.MaterialsUseTransfer;
import kd.macc.cad.business.config.transfer.MfgFeeTransfer;
import kd.macc.cad.business.config.transfer.PlanFeeTransfer;
import kd.macc.cad.business.config.transfer.PlanOutPutTransfer;
import kd.macc.cad.business.config.transfer.PlanResourceTransfer;
import kd.macc.cad.business.config.transfer.ResourceUseTransfer;
import kd.macc.cad.business.config.transfer.WorkHoursFeeTransfer;
import kd.macc.cad.business.config.transfer.WorkQtyTransfer;

/**
 * 归集目标单转换策略
 */
public interface IBillTransfer {

    /**
     * Converts the given source bills under one collection config, using the context for shared
     * lookups, and reports the outcome as a BillTransferResult.
     */
    BillTransferResult doTransfer(DynamicObject[] bizBills, DynamicObject collConfigDyo, CollConifgContext context);

    /**
     * 按目标单实体取转换策略类
     */
    static IBillTransfer getTransferInstance(String targetEntity, String appnum) {
        switch (targetEntity) {
            case "cad_costobject":
                return new CostObjectTransfer();
            case "cad_plannedoutputbill":
                return new PlanOutPutTransfer();
            case "cad_factnedoutputbill":
                return new FactOutPutTransfer();
            case "sca_matusecollect":
            // Both matusecollect entities share one transfer class.
            case "aca_matusecollect":
                return new MaterialsUseTransfer();
            case "aca_matalloc":
                // 作业成本(aca)的材料分配单取自业务单据，工程成本(eca)的材料分配单取自材料耗用
                return "eca".equals(appnum) ? new MatUseTransfer() : new MatAllocTransfer();
            case "sca_resourceuse":
                return new ResourceUseTransfer();
            case "cad_planresource":
                return new PlanResourceTransfer();
            case "cad_mfgfeebill":
                return new MfgFeeTransfer();
            case "cad_planfeebill":
                return new PlanFeeTransfer();
            case "sca_workqtycollec":
                return new WorkQtyTransfer();
            case "sca_diycostdriver":
                return new DiyCostDriverTransfer();
            case "eca_workhoursfee":
                return new WorkHoursFeeTransfer();
            default:
                throw new IllegalArgumentException("no bill transfer for target entity " + targetEntity);
        }
    }
}
