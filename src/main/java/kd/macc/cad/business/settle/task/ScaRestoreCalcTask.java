/*
 * Runs the variance allocation calculation as a period-end settlement subtask. After the strategy
 * and permission checks it takes a mutex for the cost account, creates a task record and a check
 * report, and calls the diffCalc service with the parameters as a JSON string. It derives the
 * outcome from the calculation report type or the task record status. It returns links to the
 * calculation report, when one exists, and to the actual cost summary report. Assigning
 * taskRecordId here is what gives the base getProgress a record to read, and this class name is
 * the one setCalReport matches.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.TaskHelper;

import net.sf.json.JSONObject;

/**
 *  @Description 差异分摊-计算任务
 *  期末结账子任务(计算)-计算
 *
 */
public class ScaRestoreCalcTask extends ScaRestoreBaseTask {

    /**
     * Subtask id passed to TaskHelper.initTaskRecord when the task record for this run is created.
     */
    public static final Long CALCTASKID = 1028810041643361280L;//计算子任务ID

    @Override
    public CalcSettleResult doExecute() {
        /* 判断是否启用差异分摊计算 启用则返回，否则不启用会抛异常*/
        this.judgeRestoreStrategy();
        // 校验向导权限
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(context.getOrgId()), false,this.context.getAppnum(), ENTITY, CALC_PERM)) {
            // A missing calculation permission ends the subtask with the failed sub-status and a
            // message, before any lock or record is created.
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("无“差异分摊向导”的“计算”权限，请联系管理员。",
                            "ScaRestoreCalcTask_5",
                            "macc-cad-business"), null);
        }

        JSONObject jsonObj = buildCalcParam();
        //加互斥锁
        String  lockInfo = CalcMutexHelper.checkAndRequireXMutex(
                "diffcalc",String.valueOf(context.getCostaccountId()));
        // A non-empty lockInfo means the mutex keyed by diffcalc and the cost account id was not
        // obtained. Its text is a format template whose placeholder is filled with the localized
        // "current organization".
        if(StringUtils.isNotEmpty(lockInfo)){
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    String.format(lockInfo,ResManager.loadKDString("当前组织",
                            "ScaRestoreCalcTask_0",
                            "macc-cad-business")), null);
        }
        //活动日志中的操作名称，比如：差异结转计算、期末结账等操作
        taskRecordId = TaskHelper.initTaskRecord(CALCTASKID, false);
        String taskName = ResManager.loadKDString("差异分摊计算合法性检查",
                "ScaRestoreCalcTask_1",
                "macc-cad-business");
        Long checkReportId = CalcCheckHelper.initDiffCalcCheckReport(jsonObj,taskName,new Date());
        // The service receives the same task record id that getProgress polls.
        jsonObj.accumulate("taskRecordId", taskRecordId);
        jsonObj.accumulate("calcReportId", 0L);
        jsonObj.accumulate("checkReportId", checkReportId);
        /* 差异分摊计算 */
        String strMsg = (String) DispatchServiceHelper.invokeBizService(
                "macc", "sca", "CostCalcService", "diffCalc", new Object[]{jsonObj.toString()});
        logger.info("差异分摊-计算结果：{}", strMsg);
        // An empty reply fails with the settlement status value, unlike the permission and lock
        // failures, which use the sub-status value.
        if (StringUtils.isEmpty(strMsg)) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESTATUS_FAIL.getValue(),
                    ResManager.loadKDString("未获取到返回的计算结果。",
                            "ScaRestoreCalcTask_2",
                            "macc-cad-business"), null);
        }
        com.alibaba.fastjson.JSONObject jobjMsg = JSON.parseObject(strMsg);
        CalcSettleResult result = new CalcSettleResult();
        // Stays 0 when the reply has no calcReportId key.
        long calcReportId = 0L;
        if (jobjMsg.containsKey("calcReportId")) {
            calcReportId = jobjMsg.getLongValue("calcReportId");
        }
        String taskRecordStatus = getCalStatus(calcReportId, taskRecordId);
        // 3：失败，5：警告
        if ("3".equals(taskRecordStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
        } else if ("5".equals(taskRecordStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_WARN.getValue());
        }
        if (!CadEmptyUtils.isEmpty(calcReportId)) {
            SettleJumpPage jumpPage = new SettleJumpPage();
            jumpPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            jumpPage.setName(ResManager.loadKDString("计算报告", "ScaRestoreCalcTask_3",
                    "macc-cad-business"));
            jumpPage.setSourcepage("sca_restore_calcreport");
            jumpPage.getParam().put("id", calcReportId);
            result.getJumpPages().add(jumpPage);
        }

        // The actual cost summary link is always added. It is preset to the single org, the cost
        // account, the currency and the current period as both start and end period, and it is
        // passed as a JSON string under hpParam.
        SettleJumpPage newHeartPage = new SettleJumpPage();
        newHeartPage.setOpenType(CalcSettleEnum.OPTYPE_REPORT.getValue());
        newHeartPage.setName(ResManager.loadKDString("实际成本综合表", "ScaRestoreCalcTask_4",
                "macc-cad-business"));
        newHeartPage.setSourcepage("sca_diffresultcomprpt");
        JSONObject hpParam = new JSONObject();
        hpParam.put("orgIds", new Object[]{this.context.getOrgId()});
        hpParam.put("costaccountIds", new Object[]{this.context.getCostaccountId()});
        hpParam.put("currency", this.context.getCurrencyId());
        hpParam.put("startperiod", this.context.getPeriodId());
        hpParam.put("endperiod", this.context.getPeriodId());
        newHeartPage.getParam().put("hpParam", hpParam.toString());
        result.getJumpPages().add(newHeartPage);
        return result;
    }
}
