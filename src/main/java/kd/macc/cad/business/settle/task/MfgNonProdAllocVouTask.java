/*
 * Settle step for non-production allocation that does no processing itself. doExecute returns a
 * result already in the confirm status, with the single jump page built by getSourcePageParam, so
 * the user continues the step on the cad_nonprodalloc list page.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

public class MfgNonProdAllocVouTask extends AbstractSettleTask {

    protected static final Log logger = LogFactory.getLog(MfgNonProdAllocVouTask.class);

    @Override
    public CalcSettleResult doExecute() {
        CalcSettleResult result = new CalcSettleResult();
        // The confirm status sends the step to the user through the attached link, and no import
        // or calculation runs here.
        result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        result.getJumpPages().addAll(this.getSourcePageParam());
        return result;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("非生产分配", "MfgNonProdAllocVouTask_1", "macc-cad-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_nonprodalloc");
        // The list page gets the org and cost account from the task context, with adjustType START
        // and source HyperLink; the capacity of 10 only sizes the map for these four entries.
        Map<String, Object> param = new HashMap<>(10);
        param.put("adjustType", "START");
        param.put("org", this.context.getOrgId());
        param.put("costaccount", this.context.getCostaccountId());
        param.put("source", "HyperLink");
        page.setParam(param);

        return Collections.singletonList(page);
    }

}
