/*
 * Runs the basic production allocation import as one settlement step. It first checks that the
 * current user has the given permission on the cad_basicalloc form for the context's org and app.
 * It then sends the page import parameters, as JSON, to the remote MfgAllocService and turns its
 * type/msg reply into a settlement result. getSourcePageParam builds the link that opens the
 * cad_basicalloc list for the same org and cost account.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.utils.CadPermissionUtil;

/**
 * 制造费用：基本生产分配-引入
 */
public class MfgBasicAllocTask extends MfgSysImportBaseTask {

    @Override
    public CalcSettleResult doExecute() {
        MfgFeeAllocImportParam importDto = this.getPageImportDto("cad_basicalloc");

        // A failed check returns a failure result at once, so the import service is never called.
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(),
                String.valueOf(context.getOrgId()),
                false,
                context.getAppnum(),
                "cad_basicalloc",
                "47156aff000000ac")) {
            //无操作权限
            return this.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("无“基本生产分配”的“新增”权限，请联系管理员。",
                            "MfgBasicAllocTask_2", "macc-cad-business",
                            new Object[0]), null);

        }
        try {
            // The service is expected to reply with a map holding "type" and "msg" keys; the cast
            // is unchecked.
            Map<String, String> importResult = (Map<String, String>) DispatchServiceHelper.invokeBizService(
                    "macc", "cad", "MfgAllocService",
                    "doImportMfgAlloc", new Object[]{JSON.toJSONString(importDto), "cad_basicalloc"});
            String type = importResult.get("type");
            String msg = importResult.get("msg");
            // An "error" type yields a confirm status rather than a failure, and msg serves as
            // both the message and the detail.
            return this.getCalcSettleResult("error".equals(type) ? CalcSettleEnum.SETTLESUB_CONFIRM.getValue() : CalcSettleEnum.SETTLESUB_SUCC.getValue(), msg, msg);
        } catch (Exception e) {
            // Any exception from the call or from reading the reply becomes a failure result, with
            // the exception text in the message.
            return this.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    String.format(ResManager.loadKDString("操作失败：%s。",
                            "MfgBasicAllocTask_0", "macc-cad-business",
                            new Object[0]), e.toString()),
                    CalcSettleHelper.getExceptionErrorInfo(e).t2);
        }

    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("基本生产分配", "MfgBasicAllocTask_1",
                "macc-cad-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_basicalloc");

        // org and costaccount come from the settle context.
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", this.context.getOrgId());
        param.put("costaccount", this.context.getCostaccountId());
        param.put("source", "HyperLink");

        page.setParam(param);

        // The result is a one-element list that cannot be modified.
        return Collections.singletonList(page);
    }
}
