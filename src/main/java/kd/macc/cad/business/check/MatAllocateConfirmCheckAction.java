/*
 * Fails the calculation check when there are unconfirmed sca_matalloc allocation bills for the
 * context's cost objects. It adds one detail per bill and a summary message with the bill count,
 * then sets the result to not passed. If no such bills are found, the method returns early and
 * records nothing.
 */
package kd.macc.cad.business.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocateConfirmCheckAction extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        // The cost-object filter is built on the entryentity.costobejctentry path, so only bills
        // whose entry rows reference the checked cost objects are fetched.
        DynamicObject[] noConfirmAollBills = getUnConfirmAllocBills("sca_matalloc",context, getCheckCostobjectQFilter(context,"entryentity.costobejctentry"));
        if(noConfirmAollBills == null || CadEmptyUtils.isEmpty(noConfirmAollBills)) return;
        String checkDesc = ResManager.loadKDString("存在%s张分配单据未确认。", "MatAllocateConfirmCheckAction_0",
                "macc-cad-business");
        checkDesc = String.format(checkDesc, noConfirmAollBills==null ? 0 : noConfirmAollBills.length);
        String detailDesc = ResManager.loadKDString("单据“%s”未确认。", "MatAllocateConfirmCheckAction_1",
                "macc-cad-business");
        // Each detail carries the bill number in its message and the bill's own costcenter id.
        for(DynamicObject matAllocBill:noConfirmAollBills){
            String billno = matAllocBill.getString("billno");
            CalcCheckDetailResultInfo resultInfo = new CalcCheckDetailResultInfo();
            resultInfo.setCostCenter(matAllocBill.getLong("costcenter.id"));
            resultInfo.setCheckDetailResult(String.format(detailDesc,billno));
            this.getSingleCheckContext().getCheckDetailResult().add(resultInfo);
        }
        // The summary and failure flag are set only after every detail has been added.
        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);
    }
}
