/*
 * Runs the validity check that comes before variance allocation as a settlement subtask. After the
 * strategy and check-permission tests it loads the configured check items, creates a check report
 * and a task record, and calls the diffCalcCheck service. The status comes from the check report
 * type or task record status when one loads, and otherwise from the status in the service reply.
 * The result links to the check report. Unlike the calculation task it takes no lock and keeps its
 * task record id in a local variable, leaving the base taskRecordId field unchanged.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;

import net.sf.json.JSONObject;

/**
 *  @Description 差异分摊-检查任务
 *  期末结账子任务(计算)-合法性检查
 * 
 */
public class ScaRestoreCheckTask extends ScaRestoreBaseTask {

    @Override
    public CalcSettleResult doExecute() {
        /* 判断是否启用差异分摊计算 启用则返回，否则不启用会抛异常*/
        this.judgeRestoreStrategy();
        // 校验向导权限
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(context.getOrgId()), false,this.context.getAppnum(), ENTITY, CHECK_PERM)) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("无“差异分摊向导”的“检查”权限，请联系管理员。",
                            "ScaRestoreCheckTask_2",
                            "macc-cad-business"), null);
        }
        JSONObject jsonObj = buildCalcParam();
        // The check item ids go both into the request and into the new task record.
        List<Long> checkItemIds = CalcSettleHelper.getCheckitemIds(ENTITY, context.getAppnum());
        jsonObj.accumulate("checkItemList", checkItemIds);
        //活动日志中的操作名称，比如：差异结转计算、期末结账等操作
        String taskName = ResManager.loadKDString("差异分摊计算合法性检查",
                "ScaRestoreCheckTask_0", "macc-cad-business");
        Long checkReportId = CalcCheckHelper.initDiffCalcCheckReport(jsonObj, taskName, new Date());
        Long taskRecordId = CalcCheckHelper.initTaskRecord(taskName, new ArrayList<>(checkItemIds), ENTITY, "sca");
        // put replaces any existing value, so these keys stay plain values instead of becoming
        // arrays.
        jsonObj.put("taskRecordId", taskRecordId);
        jsonObj.put("calcReportId", 0L);
        jsonObj.put("checkReportId", checkReportId);

        /* 调用计算检查方法 */
        String strMsg = (String) DispatchServiceHelper.invokeBizService(
                "macc", "sca", "CostCalcService", "diffCalcCheck", new Object[]{jsonObj.toString()});

        com.alibaba.fastjson.JSONObject jobjMsg = JSON.parseObject(strMsg);
        CalcSettleResult result = new CalcSettleResult();
        // A stored report type or task record status wins over the reply. The reply's status is
        // used only when getCalStatus returns null.
        String taskRecordStatus = getCalStatus(checkReportId, taskRecordId);
        String status = jobjMsg.getString("status");
        if (taskRecordStatus != null) {
            status = taskRecordStatus;
        }
        //根据检查报告上的结果判断返回结果（3：失败，5：警告）
        if ("3".equals(status)) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
        } else if ("5".equals(status)) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_WARN.getValue());
        }

        // The check report opens as a bill in the same calculation report entity that the
        // calculation task links to.
        if (!CadEmptyUtils.isEmpty(checkReportId)) {
            SettleJumpPage jumpPage = new SettleJumpPage();
            jumpPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            jumpPage.setName(ResManager.loadKDString("合法性检查报告", "ScaRestoreCheckTask_1",
                    "macc-cad-business"));
            jumpPage.setSourcepage("sca_restore_calcreport");
            jumpPage.getParam().put("id", checkReportId);
            result.getJumpPages().add(jumpPage);
        }
        return result;
    }
}
