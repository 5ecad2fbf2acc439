/*
 * Settlement subtask that does no processing itself. It returns a confirm status with a form link
 * to sca_closeaccount, preset with the organization, the cost account and a HyperLink source
 * marker.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

/**
 * 期末关账子任务
 */
public class WipCalWizardsTask extends AbstractSettleTask {

    @Override
    public CalcSettleResult doExecute() {
        CalcSettleResult result = new CalcSettleResult();
        result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    /**
     * The single link built here is also what doExecute adds to its result.
     */
    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage jumpPage = new SettleJumpPage();
        jumpPage.setName(ResManager.loadKDString("期末关账", "WipCalWizardsTask_1", "macc-cad-business"));
        jumpPage.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
        jumpPage.setSourcepage("sca_closeaccount");
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("costaccount", context.getCostaccountId());
        param.put("source", "HyperLink");
        jumpPage.setParam(param);
        return Collections.singletonList(jumpPage);
    }
}
