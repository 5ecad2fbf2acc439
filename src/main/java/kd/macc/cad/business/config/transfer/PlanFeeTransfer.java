/*
 * Turns one source business record into a new cad_planfeebill object, using the same plugin or
 * field-mapping flow as the manufacturing-fee transfer. It has no flex-field decoding, no amount
 * fallback and no doTransferAfter override. Targets are stamped with sourcetype SYS and stored in
 * the result map keyed by the source record.
 */
package kd.macc.cad.business.config.transfer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划外费用归集处理
 */
public class PlanFeeTransfer extends AbstractBillTransfer {

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // 支持插件扩展
        String policyclass = collConfig.getString("plugin");
        // A configured plugin builds the target on its own, and none of the stamping below is
        // applied.
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }


        // Found in a separate pass so cost-center lookups have the date field regardless of
        // mapping order. It stays "" when bookdate is not mapped.
        String sourceDateField = ""; // 源单所属日期字段
        // 1. 从字段映射 取日期字段
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }


        DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_planfeebill");

        String sourceBillEntity = collConfig.getString("sourcebill.id"); // 源数据主实体

        // 2. 获取目标字段赋值
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectValue = field.getString("selectvalue");
            // selectvalue must be non-null, because a null String in a switch throws
            // NullPointerException.
            switch (selectValue) {
                case "0":   // 获取字段
                    if ("costcenter".equals(costField)) {
                        // The cost center is resolved from the source field, the record date, and
                        // the shared cost-center source data.
                        DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(), null, sourceDateField, costCenterTypeAndSourceFieldMap);
                        mfgFeeBill.set(costField, costCenter);
                    } else {
                        mfgFeeBill.set(costField, bizBill.get(sourceField));
                    }
                    break;
                case "1":   // 公式
                    String formulaStr = field.getString("formula");
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        continue;
                    }
                    Set<String> formulaFields = formulaFieldMap.get(costField); // 对应的本地字段列表
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString("字段【%1$s】根据计算公式取值失败，请检查计算公式是否正确。错误信息：%2$s", "PlanFeeTransfer_0", "macc-cad-business", new Object[0]), costField, e));
                        result.getErrorMsgList().add(msg);
                        // A formula failure drops the whole record, and no target is stored for
                        // it.
                        return;
                    }
                    if (value == null) {
                        continue;
                    }
                    mfgFeeBill.set(costField, value);
                    break;
                case "2":   // 取值
                    // costcenter takes the fixed referenced object, while every other field takes
                    // its id.
                    if ("costcenter".equals(costField)) {
                        mfgFeeBill.set(costField, field.get("sourcedata"));
                    } else {
                        mfgFeeBill.set(costField, field.get("sourcedata_id"));
                    }
                    break;
                default:
                    continue;
            }
        }

        // Set after the mapping loop, so these values overwrite mapped fields with the same names.
        CollConifgParam collConifgParam = context.getParam();
        //核算系统,所属核算组织,费用账簿
        mfgFeeBill.set("appnum", collConifgParam.getAppnum());
        mfgFeeBill.set("billstatus", "A");
        mfgFeeBill.set("creator", RequestContext.get().getUserId());
        mfgFeeBill.set("createtime", new Date());
        mfgFeeBill.set("modifier", RequestContext.get().getUserId());
        mfgFeeBill.set("modifytime", new Date());
        mfgFeeBill.set("org", collConifgParam.getCalOrgId());
        long costAccountId = collConifgParam.getCostAccountId();
        mfgFeeBill.set("costaccount", costAccountId);
        mfgFeeBill.set("srcbillid", bizBill.getLong("id"));
        mfgFeeBill.set("srcbilltype", sourceBillEntity);
        mfgFeeBill.set("sourcetype", "SYS");//来源
        // Only records that finished every mapping reach this point.
        result.getSrcAndTargetBillsMap().put(bizBill, mfgFeeBill);
    }


}
