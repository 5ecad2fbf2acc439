/*
 * Fetches unaudited cad_factnedoutputbill bills that fall within the check's cost object scope.
 * For each one it adds a detail line with its cost center and bill number, then sets a summary
 * with the count and fails the check.
 */
package kd.macc.cad.business.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 完工产量归集 审核校验
 */
public class FactnedOutPutAuditCheckAction extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {

        CalcCheckContext context=getContext();

        //获取未审核的完工产量的归集单
        DynamicObject[] unAuditBills = getUnAuditCollectBills("cad_factnedoutputbill", context, getCheckCostobjectQFilter(context, "entryentity.costobject"));

        // With no unaudited bills, the method returns early and leaves the pass state and the
        // detail list unchanged.
        if(unAuditBills == null || CadEmptyUtils.isEmpty(unAuditBills)){
            return;
        }

        //检查不通过详细信息
        String checkDesc = String.format(ResManager.loadKDString("存在%s张完工产量归集单未审核。", "FactnedOutPutAuditCheckAction_0", "macc-cad-business", new Object[0]),(unAuditBills == null || unAuditBills.length == 0 ? 0: unAuditBills.length));
        String detailDesc = ResManager.loadKDString( "单据“%s”未审核。", "FactnedOutPutAuditCheckAction_1", "macc-cad-business", new Object[0]);
        CalcCheckDetailResultInfo info;
        for(DynamicObject factnedOutPutBill : unAuditBills){
            String billno = factnedOutPutBill.getString("billno");
            info = new CalcCheckDetailResultInfo();
            // The cost center ID is read through the costcenter reference on each bill, so each
            // detail line can be grouped by cost center.
            info.setCostCenter(factnedOutPutBill.getLong("costcenter.id"));
            info.setCheckDetailResult(String.format(detailDesc, billno));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }

        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);
    }

}
