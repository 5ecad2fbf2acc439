/*
 * Runs one internal settlement task. It loads the sub-task row joined with its report header and
 * returns early unless the row is waiting. It then marks the row running with the start time and
 * this instance id, builds a context from the row, and runs the step as an operation or as a
 * plugin according to the configured method. An exception or a null result becomes a failure
 * result, and the result is then handed to CalcSettleEngine.dispatchTask as a next-step dispatch
 * so the following step can be scheduled.
 */
package kd.macc.cad.business.settle;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.executor.TaskOperExecutor;
import kd.macc.cad.business.settle.executor.TaskPluginExecutor;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.DateUtils;

public class TaskExecuteHelper {

    protected static final Log logger = LogFactory.getLog(TaskExecuteHelper.class);

    //更新内部任务状态
    private static final String UPDATE_SETTLEREPORT_LOG = "update t_cad_settlereportsub set fsubstatus=?,fsubstarttime=?,fsubendtime=?,finstanceid=? where fdetailid =?";

    /**
     * 任务执行
     *
     * @param taskId 成本核算内部任务id
     */
    public static void taskExecute(Long taskId) {
        DynamicObject taskDyn = getTaskDyn(taskId);
        // Only a waiting task ("12") runs; any other status, for example running ("20") after
        // another call has picked it up, returns here without updating the row or dispatching.
        if (!CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(taskDyn.getString("substatus"))) {
            logger.info("任务未待执行状态，退出执行：{}", taskId);
            return;
        }
        // The row is switched to running before the work starts, so a later call for the same id
        // finds a non-waiting status and leaves at the check above.
        updateTask(taskId);
        CalcSettleResult result = null;
        try {
            String taskMethod = taskDyn.getString("execmethod");
            CalcSettleContext context = getCalcContext(taskDyn);
            context.setTaskId(taskId);
            context.setTaskTime(DateUtils.getCurrentSystemTime());
            // "oper" routes to TaskOperExecutor; any other method value, including "plug" or null,
            // goes to TaskPluginExecutor.
            if (CalcSettleEnum.EXEC_METHOD_OPER.getValue().equals(taskMethod)) {
                result = TaskOperExecutor.execute(taskId, taskDyn, context);
            } else {
                result = TaskPluginExecutor.execute(taskId, taskDyn, context);
            }
        } catch (Exception e) {
            result = CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    String.format(ResManager.loadKDString("操作失败：%s。", "TaskExecuteHelper_0", "macc-cad-business", new Object[0]), e.getMessage()),
                    CalcSettleHelper.getExceptionErrorInfo(e).t2);
        }
        // An executor that returns null is treated as a failure, so dispatchTask always receives a
        // status.
        if (result == null) {
            result = CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("未返回执行状态。", "TaskExecuteHelper_1", "macc-cad-business", new Object[0]), null);
        }
        // 任务调度（下一步）
        CalcSettleEngine.dispatchTask(taskDyn.getLong("id"), taskId, CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue(),result);
    }

    /**
     * 更新内部任务状态
     * @param taskId
     */
    private static void updateTask(Long taskId) {
        // Parameter order follows the SQL placeholders: status, start time, end time, instance id,
        // and then the task id for the where clause.
        Object[] paramArray = new Object[] {
                CalcSettleEnum.SETTLESUB_RUN.getValue(), new Date(), null, Instance.getInstanceId(), taskId };
        DB.execute(DBRoute.of("cal"), UPDATE_SETTLEREPORT_LOG, paramArray);
    }

    /**
     * 作业需要的上下文内容
     *
     * @param taskDyn 成本核算内部任务对象
     * @return 上下文
     */
    private static CalcSettleContext getCalcContext(DynamicObject taskDyn) {
        CalcSettleContext context = new CalcSettleContext();
        context.setOrgId(taskDyn.getLong("org"));
        context.setCostaccountId(taskDyn.getLong("costaccount"));
        context.setCostaccountNum(taskDyn.getString("costaccountnum"));
        context.setPeriodId(taskDyn.getLong("period"));
        context.setSchemeId(taskDyn.getLong("scheme"));
        context.setCalcparam(taskDyn.getString("calcparam"));
        context.setAppnum(taskDyn.getString("appnum"));
        // Currency and amount precision are looked up by cost account id, so setCostaccountId must
        // run before these two lines.
        context.setCurrencyId(CurrencyHelper.getCurrency(context.getCostaccountId()));
        context.setAmtprecision(CurrencyHelper.getAmtprecision(context.getCostaccountId()));
        context.setCosttypeid(taskDyn.getLong("costtypeid"));
        // 会计期间开始、结束时间
        Date[] date = PeriodHelper.getPeriodStartAndEndTime(context.getPeriodId());
        // When the period lookup returns null the context keeps no start or end date.
        if (date != null) {
            context.setStartDate(date[0]);
            context.setEndDate(date[1]);
        }
        return context;
    }

    /**
     * 查询成本核算内部任务对象
     * @param taskId
     * @return 成本核算内部任务对象
     */
    private static DynamicObject getTaskDyn(Long taskId) {

        // The filter is on the sub-entry id, so the single row returned carries header fields
        // together with the fields of that sub-entry, under the aliases read elsewhere in this
        // class (substatus, execmethod, calcparam and so on).
        QFilter filter = new QFilter("entryentity.subentryentity.id", "=", taskId);
        return QueryServiceHelper.queryOne("cad_settlereport",
                "id,org,costaccount,costaccount.number costaccountnum,costaccount.costtype.id costtypeid,period,taskid,scheme.id scheme,appnum,"
                        + "entryentity.subentryentity.substatus substatus,"
                        + "entryentity.subentryentity.settleitem.id settleitemid,"
                        + "entryentity.subentryentity.settleitem.method execmethod,"
                        + "entryentity.subentryentity.defaultparam_tag calcparam,"
                        + "entryentity.subentryentity.settleitem.plugin plugin,"
                        + "entryentity.subentryentity.parallel parallel,"
                        + "entryentity.subentryentity.mannulconfirm mannulconfirm",
                filter.toArray());
    }

}
