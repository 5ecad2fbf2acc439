/*
 * Settlement subtask that does no processing itself. It returns a confirm status together with a
 * list link to the work-in-process adjustment bill, preset with adjustType START, the organization
 * and a HyperLink source marker. The user then carries out the adjustment from that link.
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
 * @description:期初在产品成本调整子任务
 */
public class StartWipAdjustBillTask extends AbstractSettleTask {

    @Override
    public CalcSettleResult doExecute() {
        CalcSettleResult result = new CalcSettleResult();
        result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage jumpPage = new SettleJumpPage();
        jumpPage.setName(ResManager.loadKDString("期初在产品成本调整", "StartWipAdjustBillTask_0",
                "macc-cad-business"));
        jumpPage.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        jumpPage.setSourcepage("aca_wipadjustbill");
        Map<String, Object> param = new HashMap<>(10);
        param.put("adjustType", "START");
        param.put("org",context.getOrgId());
        param.put("source", "HyperLink");
        jumpPage.setParam(param);
        return Collections.singletonList(jumpPage);
    }

}
