/*
 * Fails the check when cad_mfgfeeallocco allocation bills are still unconfirmed, listing each one
 * by bill number and cost center with a count summary. Unlike the material allocation check, no
 * cost-object filter is passed. The query scope is therefore whatever the two-argument
 * getUnConfirmAllocBills applies. An empty or null result returns without recording anything.
 */
package kd.macc.cad.business.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

public class MfgFeeAllocCoConfirmCheckAction extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        // This call uses the overload without a QFilter argument.
        DynamicObject[] noConfirmAollBills = getUnConfirmAllocBills("cad_mfgfeeallocco",context);
        if(noConfirmAollBills == null || CadEmptyUtils.isEmpty(noConfirmAollBills)) return;
        String checkDesc = ResManager.loadKDString("存在%s张分配单据未确认。", "MfgFeeAllocCoConfirmCheckAction_0",
                "macc-cad-business");
        checkDesc = String.format(checkDesc, noConfirmAollBills==null ? 0 : noConfirmAollBills.length);
        String detailDesc = ResManager.loadKDString("单据“%s”未确认。", "MfgFeeAllocCoConfirmCheckAction_1",
                "macc-cad-business");
        for(DynamicObject matAllocBill:noConfirmAollBills){
            String billno = matAllocBill.getString("billno");
            CalcCheckDetailResultInfo resultInfo = new CalcCheckDetailResultInfo();
            // The cost center comes from benefcostcenter, not costcenter, so each detail is
            // attributed to the bill's benefcostcenter.
            resultInfo.setCostCenter(matAllocBill.getLong("benefcostcenter.id"));
            resultInfo.setCheckDetailResult(String.format(detailDesc,billno));
            this.getSingleCheckContext().getCheckDetailResult().add(resultInfo);
        }
        // The check is marked not passed only on this path, after at least one bill has been
        // found.
        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);
    }
}
