/*
 * A manual step: the task does no work and always asks the user to confirm, giving a link to the
 * aca_wipadjustbill list. It extends AbstractSettleTask directly, so it has none of the progress
 * tracking or import helpers of DataSysImportBaseTask.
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
 * description: 期末在产品成本调整
 *
 */
public class EndWipAdjustBillTask extends AbstractSettleTask {

    @Override
    public CalcSettleResult doExecute() {
        CalcSettleResult result = new CalcSettleResult();
        // The status is always confirm, so the settlement flow waits for the user instead of
        // marking the step as failed.
        result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("期末在产品成本调整", "EndWipAdjustBillTask_0", "macc-cad-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("aca_wipadjustbill");
        Map<String, Object> param = new HashMap<>(10);
        // adjustType END is passed to the list so that it opens for end-of-period adjustments of
        // the context org.
        param.put("adjustType", "END");
        param.put("org", this.context.getOrgId());
        param.put("source", "HyperLink");
        page.setParam(param);
        return Collections.singletonList(page);
    }
}
