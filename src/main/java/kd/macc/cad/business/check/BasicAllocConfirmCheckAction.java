/*
 * Fails the check when basic allocation bills are still unconfirmed. It counts them in the summary
 * text and adds one detail line per bill, giving its number and cost center.
 */
package kd.macc.cad.business.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分配单单据状态为“未确认”检查
 */
public class BasicAllocConfirmCheckAction extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {

        CalcCheckContext context = this.getContext();
        DynamicObject[] noConfirmBills = getUnConfirmAllocBills("cad_basicalloc", context);

        // If no bill is found, the method returns without touching the single-check context, so
        // the check keeps its pass state.
        if (noConfirmBills == null || CadEmptyUtils.isEmpty(noConfirmBills)) {
            return;
        }

        // The summary fills %s with the number of unconfirmed bills. For example, three bills
        // produce a count of 3 and three detail entries.
        String checkDesc = String.format(ResManager.loadKDString("存在%s张分配单据未确认。", "BasicAllocConfirmCheckAction_0", "macc-cad-business", new Object[0]),noConfirmBills == null ? 0 : noConfirmBills.length);
        String detailDesc = ResManager.loadKDString("单据“%s”未确认。", "BasicAllocConfirmCheckAction_1", "macc-cad-business", new Object[0]);
        for (DynamicObject noConfirmBill : noConfirmBills) {
            String billno = noConfirmBill.getString("billno");

            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(noConfirmBill.getLong("costcenter.id"));
            info.setCheckDetailResult(String.format(detailDesc, billno));
            getSingleCheckContext().getCheckDetailResult().add(info);
        }

        // The summary and the failed state are set only after every bill's detail entry has been
        // added.
        getSingleCheckContext().setCheckResult(checkDesc);
        getSingleCheckContext().setPass(false);
    }

}
