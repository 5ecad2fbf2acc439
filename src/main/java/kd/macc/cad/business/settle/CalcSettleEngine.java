/*
 * Starts and drives settlement runs. startSettle validates a scheme, then builds one
 * cad_settlereport per cost account, each with one entry per function type holding sub-task rows,
 * and saves and dispatches each report. Every dispatch goes through getNextTask, which takes a
 * per-report distributed lock, reloads the report and applies one transition: start, rerun one
 * row, rerun a function class, record a finished task, abort or cancel. reportUpdate then marks
 * the chosen rows waiting, derives the report status and progress, and saves. executeTasks hands
 * each chosen row to a scheduled job, a business event or a local thread, picked by a background
 * parameter. A finished task's result comes back through the same dispatchTask path, and the next
 * group starts only when every row of the current parallel group is settled.
 */
package kd.macc.cad.business.settle;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleScheme;
import kd.macc.cad.business.settle.model.SettleTask;
import kd.macc.cad.common.enums.CadCommonEventEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 待处理核算方案引擎类
 */
public class CalcSettleEngine {


    /**
     * Used here only to log dispatch failures in getNextTask before they are rethrown.
     */
    protected static final Log logger = LogFactory.getLog(CalcSettleEngine.class);

    //核算任务调度实现类
    private static final String BATCH_TASK_CLASS = "kd.macc.cad.business.settle.event.CalcSettleBatchTask";
    //最长执行日志
    private static final int MAXSIZE = 2000;


    /**
     * @param scheme 核算方案定义
     * @param appnum 业务系统标识
     * @return 发起结果 {code:"",msg:"",taskId:"", reportIds:[]}
     * @Description 发起核算方案
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, Object> startSettle(SettleScheme scheme, String appnum) {
        // The whole start is wrapped, so any exception from validation, saving or dispatch comes
        // back as an error map with code "0" and the exception message instead of propagating.
        try {
            // Returns null or empty when the scheme is valid. As a side effect it writes the
            // scheme's period id, which createSettleReport reads, so it has to run first.
            String msg = checkScheme(scheme);
            if (!StringUtils.isEmpty(msg)) {
                return getErrorMsgMap(msg);
            }

            // One generated id is shared by every report created in this call; it is stored as
            // "taskid" on each report and returned to the caller.
            long taskId = ID.genLongId();
            List<Long> reportIds = createSettleReport(scheme, taskId, appnum);
            // The list is empty when no cost account resolves to an org or no task is flagged to
            // execute; then nothing is saved or dispatched.
            if (!reportIds.isEmpty()) {
                launchSettleReport(reportIds);
                return getSuccMsgMap(ResManager.loadKDString("发起核算任务成功。", "CalcSettleEngine_15", "macc-cad-business"), taskId, reportIds);
            } else {
                return getErrorMsgMap(ResManager.loadKDString("发起核算任务失败，没有可执行的执行项，请选择后重新发起。", "CalcSettleEngine_24", "macc-cad-business"));
            }
        } catch (Exception ex) {
            return getErrorMsgMap(ex.getMessage());
        }
    }

    /**
     * @param msg 返回消息
     * @return 返回消息Map对象
     * @Description 发起结果对象
     */
    public static Map<String, Object> getErrorMsgMap(String msg) {
        // Code "0" marks failure; getSuccMsgMap uses "1", and callers tell the two apart by this
        // key.
        Map<String, Object> retMsg = new HashMap<>(10);
        retMsg.put("code", "0");
        retMsg.put("msg", msg);
        return retMsg;
    }

    /**
     * @param msg    返回消息
     * @param taskId 任务id
     * @return 返回消息Map对象
     * @Description 发起结果对象
     */
    public static Map<String, Object> getSuccMsgMap(String msg, long taskId, List<Long> reportIds) {
        // The success map also carries the launch id and the report id list, which is the shape
        // documented on startSettle.
        Map<String, Object> retMsg = new HashMap<>(10);
        retMsg.put("code", "1");
        retMsg.put("msg", msg);
        retMsg.put("taskId", taskId);
        retMsg.put("reportIds", reportIds);
        return retMsg;
    }


    /**
     * 核算调度
     * @param reportIds  核算报告id
     */
    public static void launchSettleReport(List<Long> reportIds) {
        // Each report is dispatched on its own with no current task (0L) and the start type, so
        // reports for different cost accounts do not wait on each other.
        for (Long reportId : reportIds) {
            dispatchTask(reportId, 0L, CalcSettleEnum.SETTLE_INTYPE_STARTEXEC.getValue(), null);
        }
    }

    /**
     * 核算调度
     * @param reportId  核算报告id
     * @param curTaskId 当前执行的核算报告子任务id
     * @param inType  调度类型
     */
    public static void dispatchTask(Long reportId, Long curTaskId, String inType, CalcSettleResult execResult) {
        // getNextTask holds the report lock only while it chooses and saves. The chosen rows are
        // launched after the lock is released.
        Tuple2<DynamicObject, List<DynamicObject>> taskDyns = getNextTask(reportId, curTaskId, inType, execResult);
        // t2 is null for abort, cancel and unknown types, and for a finished task that did not
        // unlock the next group. executeTasks returns at once on a null or empty list.
        executeTasks(taskDyns.t1, (List) taskDyns.t2);
    }

    /**
     * @param curTaskId 当前执行的核算报告子任务id
     * @param inType    调度类型
     * @param reportId  核算报告id
     * @return 下一执行任务
     * @Description 调度下一任务
     */
    public static Tuple2<DynamicObject, List<DynamicObject>> getNextTask(Long reportId, Long curTaskId, String inType, CalcSettleResult execResult) {
        // Stays null for the abort, cancel and unmatched types. In that case reportUpdate
        // recomputes the status from the rows instead of marking rows waiting.
        List<DynamicObject> taskDyns = null;

        // The lock name includes the report id. Concurrent dispatch calls for the same report,
        // such as two parallel tasks finishing together, are serialized, while different reports
        // proceed independently.
        String lockId = "CalcSettleNextTask-" + reportId;
        DLock lock = DLock.create(lockId, String.format(ResManager.loadKDString("核算任务调度-报告id-%s", "CalcSettleEngine_17", "macc-cad-business"), reportId));
        DynamicObject reportDyn = null;
        try {
            lock.lock();
            // Reloaded inside the lock so that each transition sees the state saved by the
            // previous dispatcher rather than a stale copy.
            reportDyn = BusinessDataServiceHelper.loadSingle(reportId, "cad_settlereport");
            // inType selects the transition. A value that matches no case leaves taskDyns null, so
            // only the status recomputation in reportUpdate runs.
            switch (inType) {
                case "1":
                    taskDyns = startRun(reportDyn);
                    break;
                case "2":
                    taskDyns = recalcNextStep(reportDyn, curTaskId);
                    break;
                case "3":
                    taskDyns = recalcNextClass(reportDyn);
                    break;
                case "4":
                    taskDyns = nextTask(reportDyn, curTaskId, execResult);
                    break;
                case "5":
                    abortCalc(reportDyn);
                    break;
                case "6":
                    cancelTaskCalc(reportDyn, curTaskId);
                    break;
            }
            // Runs for every transition, so each dispatch ends with a single save of the whole
            // report, including the row changes made by the handler above.
            reportUpdate(reportDyn, taskDyns);
        } catch (Exception e) {
            logger.error("核算任务调度报错", e);
            // Logged and then rethrown, so the report is not saved and callers see the failure;
            // the finally block still releases the lock.
            throw e;
        } finally {
            lock.close();
        }
        // reportDyn is the in-memory object that was just saved. It is passed on so executeTasks
        // can read appnum without reloading.
        return new Tuple2<DynamicObject, List<DynamicObject>>(reportDyn, taskDyns);
    }

    /**
     * @param reportDyn 核算报告
     * @param curTaskId 当前执行的核算报告子任务id
     * @Description 取消运算
     */
    private static void cancelTaskCalc(DynamicObject reportDyn, Long curTaskId) {
        // entryentity分录   subentryentity子分录
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        // The search stops at the first row whose id matches, across all function entries. The
        // cancel note is logged before the status check, but if that check throws, the exception
        // skips reportUpdate and nothing is saved.
        DynamicObject curTaskDyn = null;
        for (DynamicObject funcDyn : funcDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                if (curTaskId.equals(taskDyn.getLong("id"))) {
                    getExecutionLog(taskDyn, ResManager.loadKDString("取消运算", "CalcSettleEngine_20", "macc-cad-business"));
                    curTaskDyn = taskDyn;
                    break;
                }
            }
            if (curTaskDyn != null)
                break;
        }
        if (curTaskDyn == null)
            throw new KDBizException(ResManager.loadKDString("未找到当前任务项，请刷新后再试。", "CalcSettleEngine_4", "macc-cad-business"));

        String substatus = curTaskDyn.getString("substatus");
        // Only a row still in the waiting state can be cancelled; a running or finished row is
        // rejected.
        if (!CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(substatus)) {
            throw new KDBizException(ResManager.loadKDString("当前任务已经运行，不允许操作取消。", "CalcSettleEngine_14", "macc-cad-business"));
        }

        // The cancellation is recorded as an unconfirmed failure and fed through nextTask. The row
        // ends failed with the cancel remark, and judgeRunNext then sets the report to the failure
        // status. The next-task list that nextTask returns is discarded, so nothing new is
        // launched.
        CalcSettleResult execResult = new CalcSettleResult();
        execResult.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
        execResult.setRemark(ResManager.loadKDString("取消执行", "CalcSettleEngine_12", "macc-cad-business"));
        nextTask(reportDyn, curTaskId, execResult);
    }

    /**
     * @param reportDyn 核算报告
     * @param runDyns   需运行的报告子任务集合
     * @Description 核算报告状态更新
     */
    private static void reportUpdate(DynamicObject reportDyn, List<DynamicObject> runDyns) {
        DynamicObjectCollection entryDyns = reportDyn.getDynamicObjectCollection("entryentity");
        // A non-empty runDyns means rows were chosen to start. The report goes to running, and
        // each chosen row is reset to waiting with zero progress and with the remarks, tags and
        // jump parameters of earlier attempts cleared.
        if (!(CadEmptyUtils.isEmpty(runDyns))) {
            reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
            String currStep = null;
            for (DynamicObject taskDyn : runDyns) {
                taskDyn.set("substatus", CalcSettleEnum.SETTLESUB_WAIT.getValue());
                taskDyn.set("subprogress", 0);
                taskDyn.set("remark", "");
                taskDyn.set("remark_tag", "");
                taskDyn.set("jumpparam_tag", "");
                // Every chosen row comes from a single function entry, either one row or one group
                // from getNeedExecNextTasks, so the last row's subfunctype is the current step.
                currStep = taskDyn.getString("subfunctype");
            }
            String step = reportDyn.getString("currstep");
            reportDyn.set("currstep", currStep);
            // Moving to another step clears the report end time; staying in the same step leaves
            // it as it is here.
            if (!StringUtils.equals(currStep, step)) {
                reportDyn.set("endtime", null);
            }
        } else {
            // No rows to start: the status is derived from the rows, unless the report was
            // aborted, in which case the abort status is kept.
            String status = reportDyn.getString("status");
            if (!CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)) {
                boolean containRunTask, containWarnTask, containFailTask, containConfirmTask;
                containRunTask = containWarnTask = containFailTask = containConfirmTask = false;
                for (DynamicObject funcDyn : entryDyns) {
                    DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject taskDyn : taskDyns) {
                        String entrySubStatus = taskDyn.getString("substatus");
                        boolean confirm = taskDyn.getBoolean("confirm");
                        // Unexecuted, waiting and running rows count as still to run.
                        if (CalcSettleEnum.SETTLESUB_UNEXEC.getValue().equals(entrySubStatus) || CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(entrySubStatus)
                                || CalcSettleEnum.SETTLESUB_RUN.getValue().equals(entrySubStatus)) {
                            containRunTask = true;
                        }
                        // A row waiting for confirmation blocks the report until the user confirms
                        // it. So does a warning on a task whose exemethod is SUCCNEXT, checked on
                        // the next condition.
                        if (CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(entrySubStatus) && !confirm) {
                            containConfirmTask = true;
                        }
                        if (CalcSettleEnum.SETTLESUB_WARN.getValue().equals(entrySubStatus) && CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(taskDyn.getString("exemethod")) && !confirm) {
                            containConfirmTask = true;
                        }
                        if (CalcSettleEnum.SETTLESUB_WARN.getValue().equals(entrySubStatus)) {
                            containWarnTask = true;
                        }
                        // A confirmed failure no longer counts as failed, so the report can still
                        // finish.
                        if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(entrySubStatus) && !confirm) {
                            containFailTask = true;
                        }
                    }
                }
                // 有失败的子任务项 -》失败状态，有需要确认的子任务项 -》确认状态；没有需要运行的子任务项时：
                // 有警告的子任务项 -》警告状态，否则 -》 成功状态
                if (containFailTask) {
                    reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                } else if (containConfirmTask) {
                    reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
                } else if (!containRunTask) {
                    // Reached only when nothing is left to run; if rows remain to run without any
                    // failure or confirmation, the status is left unchanged. Example: rows
                    // [success, warning with COMPNEXT] have no fail, confirm or run, so the report
                    // gets the warning status, an end time and an empty current step.
                    if (containWarnTask) {
                        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_WARN.getValue());
                        reportDyn.set("endtime", new Date());
                    } else {
                        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
                        reportDyn.set("endtime", new Date());
                    }
                    reportDyn.set("currstep", "");
                }
            }
        }
        // Progress is recomputed and the report saved on every path, including abort and cancel.
        updateProgress(reportDyn);
        SaveServiceHelper.save(new DynamicObject[]{reportDyn});
    }

    /**
     * @param reportDyn 核算报告
     * @Description 更新核算报告进度
     */
    private static void updateProgress(DynamicObject reportDyn) {
        // Progress is the share of rows counted as complete out of all rows in all function
        // entries.
        DynamicObjectCollection entryDyns = reportDyn.getDynamicObjectCollection("entryentity");
        float total = 0;
        float comp = 0;
        for (int i = 0; i < entryDyns.size(); i++) {
            DynamicObjectCollection taskDyns = entryDyns.get(i).getDynamicObjectCollection("subentryentity");
            total += taskDyns.size();
            for (DynamicObject taskDyn : taskDyns) {
                String entrySubStatus = taskDyn.getString("substatus");
                boolean confirm = taskDyn.getBoolean("confirm");
                // Rows counted complete are: confirmed rows in confirm status, warnings with
                // COMPNEXT, warnings with SUCCNEXT once confirmed, successes, and confirmed
                // failures. Unexecuted, waiting and running rows are not counted.
                if (CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(entrySubStatus) && confirm) {
                    comp++;
                }
                if (CalcSettleEnum.SETTLESUB_WARN.getValue().equals(entrySubStatus)) {
                    if (CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(taskDyn.getString("exemethod"))) {
                        if (confirm) {
                            comp++;
                        }
                    } else if (CalcSettleEnum.EXECUTE_COMPNEXT.getValue().equals(taskDyn.getString("exemethod"))) {
                        comp++;
                    }
                }
                if (CalcSettleEnum.SETTLESUB_SUCC.getValue().equals(entrySubStatus)) {
                    comp++;
                }
                if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(entrySubStatus) && confirm) {
                    comp++;
                }
            }
        }
        // A report with no rows shows 100. Example: three rows with one success give
        // (int)(1/3*100) = 33, truncated rather than rounded.
        int process = 100;
        if (total != 0) {
            process = (int) (comp / total * 100);
        }
        reportDyn.set("progress", process);
    }

    /**
     * @param reportDyn 核算报告
     * @Description 终止核算
     */
    private static void abortCalc(DynamicObject reportDyn) {
        // Only the report status changes here. Afterwards judgeRunNext returns false for this
        // report, so nextTask hands out no further rows, and reportUpdate keeps the abort status.
        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_ABORT.getValue());
    }

    /**
     * @param reportDyn 核算报告
     * @Description 开始发起运行
     */
    private static List<DynamicObject> startRun(DynamicObject reportDyn) {
        // Records the start time, then picks the first runnable group across all function entries,
        // taken in entry order.
        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
        reportDyn.set("starttime", new Date());
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        // A null step means no step filter, so the first entry with unexecuted rows supplies the
        // group.
        return getNeedExecNextTasks(funcDyns, null);
    }

    /**
     * @param reportDyn 核算报告
     * @param curTaskId 当前执行的核算报告子任务id，为空，则查找首个执行项
     * @return 重新运行的核算报告子任务id
     * @Description 获取重新运行的核算报告子任务id
     */
    private static long getRecalcNextTaskId(DynamicObject reportDyn, Long curTaskId) {
        // Entries are scanned in order. Within one entry, an unconfirmed failure is preferred,
        // then an unconfirmed confirm-waiting row, then an unexecuted or waiting row, and the
        // first entry with any match wins. When a specific curTaskId is given, only the row with
        // that id can match.
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject funcDyn : funcDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                String substatus = taskDyn.getString("substatus");
                boolean confirm = taskDyn.getBoolean("confirm");
                if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(substatus) && !confirm && (CadEmptyUtils.isEmpty(curTaskId) || curTaskId.equals(taskDyn.getLong("id")))) {
                    return taskDyn.getLong("id");
                }
            }
            for (DynamicObject taskDyn : taskDyns) {
                String substatus = taskDyn.getString("substatus");
                boolean confirm = taskDyn.getBoolean("confirm");
                if (CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(substatus) && !confirm && (CadEmptyUtils.isEmpty(curTaskId) || curTaskId.equals(taskDyn.getLong("id")))) {
                    return taskDyn.getLong("id");
                }
            }
            for (DynamicObject taskDyn : taskDyns) {
                String substatus = taskDyn.getString("substatus");
                if ((CalcSettleEnum.SETTLESUB_UNEXEC.getValue().equals(substatus) || CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(substatus))
                        && (CadEmptyUtils.isEmpty(curTaskId) || curTaskId.equals(taskDyn.getLong("id")))) {
                    return taskDyn.getLong("id");
                }
            }
        }
        // 0 means nothing qualifies; both callers turn it into a KDBizException.
        return 0L;
    }

    /**
     * @param reportDyn 核算报告
     * @param curTaskId 当前执行的核算报告子任务id
     * @return 需重新执行的核算报告子任务集合
     * @Description 重新执行步骤，返回需重新执行的核算报告子任务集合
     */
    private static List<DynamicObject> recalcNextStep(DynamicObject reportDyn, Long curTaskId) {
        // Only the single selected row is rerun; its parallel neighbours are not added.
        long nextTaskId = getRecalcNextTaskId(reportDyn, curTaskId);
        if (CadEmptyUtils.isEmpty(Long.valueOf(nextTaskId))) throw new KDBizException(ResManager.loadKDString("未找到需要执行的子任务项，请刷新后再试。", "CalcSettleEngine_3", "macc-cad-business"));
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        List<DynamicObject> nextTasks = new ArrayList<>(10);
        for (DynamicObject funcDyn : funcDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                if (nextTaskId == taskDyn.getLong("id")) {
                    // The rerun is written to the row's execution log; reportUpdate then resets
                    // the row to waiting and clears its old remarks.
                    getExecutionLog(taskDyn, ResManager.loadKDString("重新运算", "CalcSettleEngine_21", "macc-cad-business"));
                    nextTasks.add(taskDyn);
                    break;
                }
            }
            if (!nextTasks.isEmpty())
                break;
        }
        // 未找到需要执行的子任务项，报错
        if (nextTasks.isEmpty())
            throw new KDBizException(ResManager.loadKDString("未找到需要执行的子任务项，请刷新后再试。", "CalcSettleEngine_3", "macc-cad-business"));

        // The report returns to running with its end time cleared here, because reportUpdate
        // clears endtime only when the step changes.
        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
        reportDyn.set("endtime", null);
        return nextTasks;

    }


    /**
     * @param reportDyn 核算报告
     * @return 需重新执行的核算报告子任务集合
     * @Description 重新执行当前类，返回需重新执行的核算报告子任务集合
     */
    private static List<DynamicObject> recalcNextClass(DynamicObject reportDyn) {
        // Passes 0L rather than a caller-supplied row id. The row found here only serves to locate
        // the function entry to rerun.
        long nextTaskId = getRecalcNextTaskId(reportDyn, 0L);
        if (CadEmptyUtils.isEmpty(Long.valueOf(nextTaskId))) throw new KDBizException(ResManager.loadKDString("未找到需要执行的子任务项，请刷新后再试。", "CalcSettleEngine_3", "macc-cad-business"));
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        String currStep = null;
        // Finds the function entry that holds the selected row. Every row in that entry is reset
        // to unexecuted and unconfirmed, with start and end times removed and the rerun logged.
        // Entries after it are not touched.
        for (DynamicObject funcDyn : funcDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for(DynamicObject taskDyn : taskDyns){
                if(nextTaskId == taskDyn.getLong("id")){
                    currStep = taskDyn.getString("subfunctype");
                    break;
                }
            }
            // Keeps scanning until the entry holding the selected row is found.
            if (currStep == null)
                continue;
            for(DynamicObject taskDyn : taskDyns){
                taskDyn.set("substatus", CalcSettleEnum.SETTLESTATUS_UNEXEC.getValue());
                taskDyn.set("confirm", false);
                taskDyn.set("substarttime", null);
                taskDyn.set("subendtime", null);
                getExecutionLog(taskDyn, ResManager.loadKDString("重新运算", "CalcSettleEngine_21", "macc-cad-business"));
            }
            break;
        }
        if (StringUtils.isEmpty(currStep))
            throw new KDBizException(ResManager.loadKDString("未找到需要执行的子任务项，请刷新后再试。", "CalcSettleEngine_3", "macc-cad-business"));
        // createSettleReport sets each row's subfunctype from the same key as its entry's
        // functype, so it works here as a step filter. Only the first group of the reset entry is
        // returned.
        List<DynamicObject> nextTasks = getNeedExecNextTasks(funcDyns, currStep);
        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
        reportDyn.set("endtime", null);
        return nextTasks;
    }


    /**
     * @param funcDyns 核算报告对象集合
     * @param currStep 当前步骤
     * @return 需要执行的核算报告子任务集合
     * @Description 获取需要执行的核算报告子任务集合
     */
    private static List<DynamicObject> getNeedExecNextTasks(DynamicObjectCollection funcDyns, String currStep) {
        // 需要执行的任务, 第一个任务不是并发，执行一条,是并发执行该连续并发任务
        List<DynamicObject> nextTasks = new ArrayList<>(10);
        // Entries are visited in order, limited to the one whose functype equals currStep when a
        // step is given. The first entry that yields any row ends the search.
        for (DynamicObject funcDyn : funcDyns) {
            if (StringUtils.isEmpty(currStep) || (currStep.equals(funcDyn.getString("functype")))) {
                DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
                for (int i = 0; i < taskDyns.size(); i++) {
                    DynamicObject taskDyn = taskDyns.get(i);
                    // After an unexecuted row is added, the scan stops unless the following row is
                    // flagged parallel. Example: rows A, B (parallel) and C, all unexecuted, give
                    // [A, B]; C waits for a later dispatch.
                    if (CalcSettleEnum.SETTLESTATUS_UNEXEC.getValue().equals(taskDyn.getString("substatus"))) {
                        DynamicObject nextTaskDyn = null;
                        if (i + 1 < taskDyns.size()) {
                            nextTaskDyn = taskDyns.get(i + 1);
                        }
                        nextTasks.add(taskDyn);
                        if (nextTaskDyn == null || !nextTaskDyn.getBoolean("parallel")) {
                            break;
                        }
                    }
                }
                // An entry with no unexecuted rows is skipped, so the search moves on to the next
                // function type.
                if (CadEmptyUtils.isEmpty(nextTasks))
                    continue;
                else
                    break;
            }
        }
        // Empty when nothing is left to run; reportUpdate then derives the final status.
        return nextTasks;
    }


    /**
     * @param reportDyn 核算报告
     * @param curTaskId 当前执行的核算报告子任务id
     * @param execResult 执行结果
     * @return 需重新执行的核算报告子任务集合
     * @Description 下一个需要执行的子任务集合
     */
    private static List<DynamicObject> nextTask(DynamicObject reportDyn, Long curTaskId, CalcSettleResult execResult) {
        // Locates the row together with the collection it belongs to; judgeRunNext needs that
        // collection to find the row's parallel group.
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        DynamicObject curTaskDyn = null;
        DynamicObjectCollection curTaskDyns = null;
        for (DynamicObject funcDyn : funcDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                if (curTaskId.equals(taskDyn.getLong("id"))) {
                    curTaskDyn = taskDyn;
                    curTaskDyns = taskDyns;
                    break;
                }
            }
            if (curTaskDyn != null)
                break;
        }
        if (curTaskDyn == null)
            throw new KDBizException(ResManager.loadKDString("未找到当前任务项，请刷新后再试。", "CalcSettleEngine_4", "macc-cad-business"));
        // Starts by assuming completion; progress is set back to 0 below for results that still
        // need user action.
        curTaskDyn.set("subprogress", 100);
        // A confirming result keeps the row's previous substatus and only closes the row with an
        // end time and a log entry. Any other result overwrites the status with the new one.
        curTaskDyn.set("confirm", execResult.isConfirm() ? "1" : "0");
        if (!execResult.isConfirm()) {
            // The whole result is kept on the row as JSON.
            curTaskDyn.set("jumpparam_tag", JSON.toJSONString(execResult));
            curTaskDyn.set("substatus", execResult.getStatus());
            // A failure, a confirm-wait, or a warning on a SUCCNEXT task leaves progress at 0 and
            // sets no end time, since the row still needs a rerun or confirmation. Other statuses
            // get an end time.
            if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(execResult.getStatus()) || CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(execResult.getStatus())
                    || (CalcSettleEnum.SETTLESUB_WARN.getValue().equals(execResult.getStatus()) && CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(curTaskDyn.getString("exemethod")))) {
                curTaskDyn.set("subprogress", 0);
            } else {
                curTaskDyn.set("subendtime", new Date());
            }
            // trycount grows with each non-confirming result recorded on the row, so reruns add to
            // it.
            curTaskDyn.set("trycount", curTaskDyn.getInt("trycount") + 1);
            curTaskDyn.set("remark", "");
            curTaskDyn.set("remark_tag", "");
        } else {
            curTaskDyn.set("subendtime", new Date());
            getExecutionLog(curTaskDyn, ResManager.loadKDString("确认成功", "CalcSettleEngine_22", "macc-cad-business"));
        }
        if (!StringUtils.isEmpty(execResult.getRemark())) {
            // Only the first 200 characters of the remark are kept. An empty remark leaves the
            // field as set above.
            curTaskDyn.set("remark", StringUtils.substring(execResult.getRemark(), 0, 200));
        }
        if (!StringUtils.isEmpty(execResult.getRemarkTag())) {
            curTaskDyn.set("remark_tag", execResult.getRemarkTag());
        }
        // Next rows are taken from the whole report, not just this entry, so finishing the last
        // group of one function type moves on to the next type.
        boolean isNext = judgeRunNext(reportDyn, curTaskDyns, curTaskDyn);
        if (isNext) {
            return getNeedExecNextTasks(funcDyns, null);
        } else {
            return null;
        }
    }

    private static void getExecutionLog(DynamicObject curTaskDyn, String executionlog) {
        // The new line goes before the existing log, so the newest entry comes first. The whole
        // text is then cut to MAXSIZE, which drops the oldest entries once the log grows too long.
        String userName = RequestContext.get().getUserName();
        String executionLogStr = String.format(ResManager.loadKDString("%1$s，%2$s在%3$s执行。%n%4$s", "CalcSettleEngine_28", "macc-cad-business"), executionlog, userName, DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"), curTaskDyn.getString("executionlog"));
        curTaskDyn.set("executionlog", truncateToSentence(executionLogStr, MAXSIZE));
    }

    /**
     * 截取不超过最大长度的字符串，尽量在最后一个句号处截断；没有句号时按最大长度截断
     * @param text 字符串
     * @param maxLength 最大长度
     * @return 字符串
     **/
    public static String truncateToSentence(String text, int maxLength) {
        // text must not be null. Example: with maxLength 2000 and a 2500-character text whose last
        // '。' within the first 2000 characters is at index 1849, the loop stops at 1850 and the
        // first 1850 characters are returned, ending with that '。'.
        if (text.length() <= maxLength) {
            return text;
        }
        int truncateIndex = maxLength;
        // Looks at the character just before the cut point, so the kept text ends with the full
        // stop itself.
        while (truncateIndex > 0 && text.charAt(truncateIndex - 1) != '。') {
            truncateIndex--;
        }
        // No '。' within the limit: the text is cut hard at maxLength.
        if (truncateIndex <= 0) {
            return text.substring(0, maxLength);
        } else {
            return text.substring(0, truncateIndex);
        }
    }

    /**
     * @param reportDyn 核算报告
     * @param taskDyns  当前执行的核算报数子任务项集合
     * @param curTaskDyn 当前执行的核算报数子任务项
     * @return true-可执行下个任务，false-不可再执行
     * @Description 判定是否执行下个任务
     */
    private static boolean judgeRunNext(DynamicObject reportDyn, DynamicObjectCollection taskDyns, DynamicObject curTaskDyn) {
        // An aborted report never lets nextTask hand out further rows.
        String status = reportDyn.getString("status");
        if (CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status))
            return false;

        String substatus = curTaskDyn.getString("substatus");
        boolean isConfirm = curTaskDyn.getBoolean("confirm");
        // For an unconfirmed row, a failure or confirm-wait copies the row's substatus value into
        // the report status and stops. A SUCCNEXT task that did not succeed puts the report in
        // confirm status and stops.
        if (!isConfirm) {
            if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(substatus) || CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(substatus)) {
                reportDyn.set("status", substatus);
                return false;
            }
            if (CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(curTaskDyn.getString("exemethod")) && !CalcSettleEnum.SETTLESUB_SUCC.getValue().equals(substatus)) {
                reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
                return false;
            }
        }

        // A row's group is a run of consecutive rows in which each row after the first has
        // parallel set. Example: rows A, B (parallel) and C with current row B: A and B are
        // collected, C is not parallel, so the group closes holding B and the loop stops with [A,
        // B].
        List<DynamicObject> groupTasks = new ArrayList<>(10);
        boolean curr = false;
        for (int i = 0; i < taskDyns.size(); i++) {
            DynamicObject taskDyn = taskDyns.get(i);
            // The identity comparison works because curTaskDyn was taken from this same collection
            // in nextTask.
            if (!curr && taskDyn == curTaskDyn) {
                curr = true;
            }
            DynamicObject nextDyn = null;
            if (i + 1 < taskDyns.size())
                nextDyn = taskDyns.get(i + 1);
            if (nextDyn != null && nextDyn.getBoolean("parallel")) {
                groupTasks.add(taskDyn);
            } else {
                groupTasks.add(taskDyn);
                if (curr) {
                    break;
                } else {
                    groupTasks.clear();
                }
            }
        }
        // Empty only when the current row is not in the collection. The row and the report are
        // then marked failed with an explanatory remark.
        if (groupTasks.isEmpty()) {
            curTaskDyn.set("substatus", CalcSettleEnum.SETTLESUB_FAIL.getValue());
            curTaskDyn.set("remark", ResManager.loadKDString("调度时未找到当前任务项，异常。", "CalcSettleEngine_5", "macc-cad-business"));
            reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
            return false;
        }

        // The next group starts only when every row in this group is settled: none unexecuted,
        // waiting or running, and no unconfirmed failure, confirm-wait or SUCCNEXT warning. So
        // only the call for the last parallel row to finish returns true.
        for (DynamicObject taskDyn : groupTasks) {
            String gstatus = taskDyn.getString("substatus");
            if (CalcSettleEnum.SETTLESUB_RUN.getValue().equals(gstatus) || CalcSettleEnum.SETTLESUB_UNEXEC.getValue().equals(gstatus) || CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(gstatus)) {
                return false;
            } else {
                boolean confirm = taskDyn.getBoolean("confirm");
                if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(gstatus) && !confirm) {
                    return false;
                }
                if (CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(gstatus) && !confirm) {
                    return false;
                }
                if (CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(taskDyn.getString("exemethod")) && CalcSettleEnum.SETTLESUB_WARN.getValue().equals(gstatus) && !confirm) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param reportDyn 核算报告
     * @param taskIds   核算报告子任务id集合
     * @Description 核算报告子任务调用
     */
    @SuppressWarnings("rawtypes")
    public static void executeTasks(DynamicObject reportDyn, List<DynamicObject> taskIds) {
        // A null or empty list, as returned for abort, cancel or a blocked group, means nothing to
        // launch.
        if (CadEmptyUtils.isEmpty(taskIds) || reportDyn == null)
            return;
        // The strategy comes from the background parameter settleExecStrategy and falls back to
        // the thread strategy when unset.
        String settleExecuteStrategy = CadBgParamUtils.getCadBgParamForString("settleExecStrategy", CalcSettleEnum.EXEC_TASK_THREAD.getValue());
        for (DynamicObject task : taskIds) {
            Long taskId = task.getLong("id");
            DynamicObject settleitemDyn = task.getDynamicObject("settleitem");
            boolean mannulconfirm = task.getBoolean("mannulconfirm");

            // Rows flagged mannulconfirm skip both the job and the event branch and always run
            // through executeTask.
            if (!mannulconfirm && CalcSettleEnum.EXEC_TASK_ASYNCTASK.getValue().equals(settleExecuteStrategy)) {
                String taskName = "";
                String appnum = reportDyn.getString("appnum");
                // A blank appnum falls back to "aca" as the job's app id.
                if (StringUtils.isEmpty(appnum))
                    appnum = "aca";
                if (settleitemDyn != null)
                    taskName = settleitemDyn.getString("name");
                // appnum 运行标识，默认aca
                sendTask(taskName, taskId, appnum);
            } else if (!mannulconfirm && CalcSettleEnum.EXEC_TASK_EVENT.getValue().equals(settleExecuteStrategy)) {
                JSONObject json = new JSONObject();
                json.put("type", CadCommonEventEnum.CALC_SETTLE_TASK_EXEC.getValue());
                // The event payload carries only the row id, wrapped as a JSON string.
                json.put("json", String.format("{\"taskId\":%s}", taskId));
                EventServiceHelper.triggerEventSubscribe("cad.common.busevent", json.toString());
            } else {
                // Reached for the thread strategy, for any unrecognized strategy value, and for
                // every mannulconfirm row.
                executeTask(taskId);
            }
        }
    }

    public static void executeTask(Long taskId) {
        // Queues a SettleTaskRunable for the row on the CAD settlement task type and returns
        // without waiting for it to finish.
        ThreadHelper.execute(new SettleTaskRunable(taskId), TaskType.CAD_SETTLE);
    }

    /**
     * @param taskName 核算任务名称
     * @param params   业务数据id或参数
     * @param appnum   运行标识
     * @return 定时任务id
     * @Description 后台异步任务发起
     */
    @SuppressWarnings("rawtypes")
    private static String sendTask(String taskName, Object params, String appnum) {
        // A Long goes under "paramId" as it is; anything else is serialized to JSON under "param",
        // and serialization errors are rethrown as KDBizException. executeTasks always passes a
        // Long row id.
        Map<String, Object> jobParams = new HashMap<>(10);
        try {
            if (params instanceof Long)
                jobParams.put("paramId", params);
            else
                jobParams.put("param", JSONUtils.toString(params));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // The trace id and a millisecond timestamp are added to the job name, so jobs for the same
        // task name can be told apart.
        long timestamp = System.currentTimeMillis();
        JobInfo job = new JobInfo();
        job.setRunByLang(Lang.get());
        String opName = ResManager.loadKDString("核算任务【%1$s】执行，开始执行操作人:%2$s", "CalcSettleEngine_18", "macc-cad-business");
        job.setName(String.format(opName, taskName + ",TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp,
                RequestContext.get().getUserName()));
        job.setJobType(JobType.BIZ);
        job.setParams(jobParams);// paramId,param(字符串)
        job.setAppId(appnum);	//运行标识
        // The job runs the batch task class in BATCH_TASK_CLASS as the current user and in the
        // current language.
        job.setTaskClassname(BATCH_TASK_CLASS);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        // Returns the dispatched job id; executeTasks ignores it.
        return JobClient.dispatch(job);
    }


    /**
     * @param scheme 核算方案定义
     * @param taskId 任务发起id
     * @return 核算报告id集合
     * @Description 创建核算报告
     */
    private static List<Long> createSettleReport(SettleScheme scheme, long taskId, String appnum) {
        Date date = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();

        // A cost account missing from this map gets no report and is skipped silently.
        Map<Long, Long> costaccountOrgMap = getCostaccountOrgIds(scheme.getCostaccountIds());

        // The TreeMap orders function types by their string key, which fixes the order of entries
        // and therefore the order in which steps run. Tasks not flagged to execute are dropped
        // here.
        Map<String, List<SettleTask>> functionTaskMap = new TreeMap<>();
        for (SettleTask task : scheme.getTasks()) {
            if (!task.isExecute())
                continue;
            functionTaskMap.computeIfAbsent(task.getFunctype(), t -> new ArrayList<>(10)).add(task);
        }

        List<DynamicObject> reportDyns = new ArrayList<>(10);
        // Every cost account gets its own report with the same entry and row layout, and all
        // reports share the launch id and period.
        for (Long costaccountId : scheme.getCostaccountIds()) {
            if (costaccountOrgMap.get(costaccountId) == null) {
                continue;
            }
            DynamicObject reportDyn = BusinessDataServiceHelper.newDynamicObject("cad_settlereport");
            reportDyn.set("id", ID.genLongId());
            reportDyn.set("billno", ID.genStringId());
            reportDyn.set("billstatus", "C");
            reportDyn.set("creator", userId);
            reportDyn.set("createtime", date);
            reportDyn.set("modifier", userId);
            reportDyn.set("modifytime", date);
            reportDyn.set("org", costaccountOrgMap.get(costaccountId));
            reportDyn.set("costaccount", costaccountId);
            reportDyn.set("period", scheme.getPeriodId());
            reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_UNEXEC.getValue());
            reportDyn.set("executor", userId);
            reportDyn.set("taskid", taskId);
            reportDyn.set("scheme", scheme.getSchemeId());
            reportDyn.set("appnum", appnum);
            reportDyn.set("progress", 0);
            // Entry seq starts at 0 per report and row seq at 0 per entry. Row order within an
            // entry follows the scheme's task list.
            int seq = 0;
            DynamicObjectCollection dynCols = reportDyn.getDynamicObjectCollection("entryentity");
            for (Map.Entry<String, List<SettleTask>> functionTaskEntry : functionTaskMap.entrySet()) {
                DynamicObject entry = dynCols.addNew();
                entry.set("functype", functionTaskEntry.getKey());
                entry.set("seq", seq++);
                int subseq = 0;
                DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                for (SettleTask task : functionTaskEntry.getValue()) {
                    if (!task.isExecute())
                        continue;
                    DynamicObject col = subentryentity.addNew();
                    col.set("subfunctype", functionTaskEntry.getKey());
                    col.set("settleitem", task.getSettleitem());
                    col.set("substatus", CalcSettleEnum.SETTLESUB_UNEXEC.getValue());
                    col.set("mannulconfirm", task.isMannulconfirm());
                    col.set("trycount", 0);
                    col.set("subprogress", 0);
                    // A parallel flag on a row joins it to the row before it in one group, as read
                    // by getNeedExecNextTasks and judgeRunNext.
                    col.set("parallel", task.isParallel());
                    col.set("exemethod", task.getExemethod());
                    col.set("seq", subseq++);
                    col.set("defaultparam_tag", task.getDefaultparam());
                }
            }
            // A report without entries is neither saved nor returned.
            if (!dynCols.isEmpty()) {
                reportDyns.add(reportDyn);
            }
        }
        if (!reportDyns.isEmpty()) {
            // All reports are saved in one call before any is dispatched.
            SaveServiceHelper.save(reportDyns.toArray(new DynamicObject[0]));
        }
        List<Long> reportIds = new ArrayList<>(10);
        for (DynamicObject dyn : reportDyns) {
            reportIds.add(dyn.getLong("id"));
        }
        return reportIds;
    }

    /**
     * @param scheme 待处理核算方案对象
     * @return 错误消息
     * @Description 方案检查
     */
    private static String checkScheme(SettleScheme scheme) {
        List<Long> costaccountIds = scheme.getCostaccountIds();
        // An empty or missing account list is rejected before any lookup.
        if (CadEmptyUtils.isEmpty(costaccountIds)) {
            return ResManager.loadKDString("未选择成本账簿，请确认。", "CalcSettleEngine_6", "macc-cad-business");
        }
        // Looks up each account's current period. Accounts without one are reported by name.
        // Duplicate ids make the sizes differ while no id is missing, in which case no error is
        // raised and checking continues.
        Map<Long, Long> costaccountPeriodMap = PeriodHelper.getAccountCurrentPeriod(new HashSet<>(costaccountIds));
        if (costaccountIds.size() != costaccountPeriodMap.size()) {
            Set<Long> accountErrIds = new HashSet<>(10);
            for (Long costaccountId : costaccountIds) {
                if (!costaccountPeriodMap.containsKey(costaccountId)) {
                    accountErrIds.add(costaccountId);
                }
            }
            if (!accountErrIds.isEmpty())
                return String.format(ResManager.loadKDString("成本账簿：%s未获取到当前期间，请确认是否进行初始化。", "CalcSettleEngine_7", "macc-cad-business"), getCostaccountNames(accountErrIds));
        }

        // 检查核算期间是否一致
        Long currentPeriodId = 0L;
        Map<Long, Long> costaccountPeriodErrMap = new HashMap<>(10);
        // The first account with a period sets the reference period, and each account with a
        // different period is collected. Example: accounts X and Y in period P1 and Z in P2, in
        // that order, give P1 as the reference and only Z in the message.
        for (Long costaccountId : costaccountIds) {
            Long periodId = costaccountPeriodMap.get(costaccountId);
            if (periodId == null)
                continue;
            if (CadEmptyUtils.isEmpty(currentPeriodId)) {
                currentPeriodId = periodId;
            }
            if (!currentPeriodId.equals(periodId)) {
                costaccountPeriodErrMap.put(costaccountId, periodId);
            }
        }
        // Written to the scheme even when an error is returned below; createSettleReport uses it
        // as the report period.
        scheme.setPeriodId(currentPeriodId);
        if (!costaccountPeriodErrMap.isEmpty()) {
            Map<Long, String> costaccountNameMap = costaccountName(costaccountPeriodErrMap.keySet());
            Set<Long> periodIds = new HashSet<>(costaccountPeriodErrMap.values());
            // The reference period is added so that its name is also loaded for the message.
            periodIds.add(currentPeriodId);
            Map<Long, String> periodNameMap = periodName(periodIds);
            String accountMsg = ResManager.loadKDString("成本账簿【%1$s】核算期间【%2$s】", "CalcSettleEngine_8", "macc-cad-business");
            StringBuilder msgSb = new StringBuilder();
            for (Map.Entry<Long, Long> entry : costaccountPeriodErrMap.entrySet()) {
                if (msgSb.length() > 0) {
                    msgSb.append(",");
                }
                msgSb.append(String.format(accountMsg, costaccountNameMap.get(entry.getKey()), periodNameMap.get(entry.getValue())));
            }
            return String.format(ResManager.loadKDString("%1$s与核算期间“%2$s”不一致，不能同一方案执行。", "CalcSettleEngine_19", "macc-cad-business"), msgSb.toString(), periodNameMap.get(currentPeriodId));
        }

        // 检查是否有后台在运行的核算任务
        Set<Long> runCostaccountIds = getRunningSettleReport(scheme.getCostaccountIds(), scheme.getPeriodId());
        // An account that already has a report for this period that is unexecuted, running or
        // waiting for confirmation blocks a new start.
        if (!CadEmptyUtils.isEmpty(runCostaccountIds)) {
            String accountMsg = getCostaccountNames(runCostaccountIds);
            return String.format(ResManager.loadKDString("成本账簿“%s”正在运行，不允许重复执行。", "CalcSettleEngine_11", "macc-cad-business"), accountMsg);
        }
        // null signals a valid scheme to startSettle.
        return null;
    }

    /**
     * @param costaccountIds 成本账簿id集合
     * @param periodId       期间id
     * @return 运行中的核算报告对应的成本账簿id
     * @Description 获取运行中的核算报告对应的成本账簿id
     */
    public static Set<Long> getRunningSettleReport(List<Long> costaccountIds, Long periodId) {
        Set<Long> runCostaccountIds = new HashSet<>(10);
        // Matches reports of the given accounts in the given period whose status is unexecuted,
        // running or confirm-waiting.
        QFilter filter = new QFilter("costaccount", "in", costaccountIds);
        filter.and("period", "=", periodId);
        filter.and("status", "in", new String[]{
                CalcSettleEnum.SETTLESTATUS_UNEXEC.getValue(),
                CalcSettleEnum.SETTLESTATUS_RUN.getValue(),
                CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue()});
        // The DataSet is closed by try-with-resources. An account with several matching reports
        // appears once because the result is a Set.
        try (DataSet ds = QueryServiceHelper.queryDataSet("settlereport", "cad_settlereport", "id,costaccount", filter.toArray(), null)) {
            for (Row row : ds) {
                runCostaccountIds.add(row.getLong("costaccount"));
            }
        }
        return runCostaccountIds;
    }

    /**
     * @param costaccountIds 成本账簿id集合
     * @return 成本账簿核算组织对应关系
     * @Description 获取成本账簿核算的组织id
     */
    private static Map<Long, Long> getCostaccountOrgIds(Collection<Long> costaccountIds) {
        Map<Long, Long> costaccountOrgIdMap = new HashMap<>(10);
        // Loaded through the cache. Ids that are not found are absent from the result, which
        // createSettleReport treats as having no org.
        Map<Object, DynamicObject> costaccountDynMap = BusinessDataServiceHelper.loadFromCache(costaccountIds.toArray(), "cal_bd_costaccount");
        for (DynamicObject obj : costaccountDynMap.values()) {
            costaccountOrgIdMap.put(obj.getLong("id"), obj.getLong("calorg.id"));
        }
        return costaccountOrgIdMap;
    }

    private static String getCostaccountNames(Set<Long> costaccountIds) {
        // Names are joined with a full-width comma in the map's iteration order; ids without a
        // loaded account are left out.
        Map<Long, String> costaccountNameMap = costaccountName(costaccountIds);
        StringBuilder accountMsg = new StringBuilder();
        for (String name : costaccountNameMap.values()) {
            if (accountMsg.length() > 0) {
                accountMsg.append("，");
            }
            accountMsg.append(name);
        }
        return accountMsg.toString();
    }


    /**
     * @param costaccountIds 成本账簿id集合
     * @return 成本账簿名称
     * @Description 根据成本账簿id获取成本账簿名称
     */
    private static Map<Long, String> costaccountName(Collection<Long> costaccountIds) {
        Map<Long, String> costaccountNameMap = new HashMap<>(10);
        // Ids that do not load are absent, so a lookup in the result returns null for them.
        Map<Object, DynamicObject> costaccountDynMap = BusinessDataServiceHelper.loadFromCache(costaccountIds.toArray(), "cal_bd_costaccount");
        for (DynamicObject obj : costaccountDynMap.values()) {
            costaccountNameMap.put(obj.getLong("id"), obj.getString("name"));
        }
        return costaccountNameMap;
    }

    /**
     * @param periodIds 期间id集合
     * @return 期间名称
     * @Description 根据期间id获取期间名称
     */
    private static Map<Long, String> periodName(Collection<Long> periodIds) {
        Map<Long, String> periodNameMap = new HashMap<>(10);
        // Loads periods from bd_period; the names are used only to build the mismatch message in
        // checkScheme.
        Map<Object, DynamicObject> costaccountDynMap = BusinessDataServiceHelper.loadFromCache(periodIds.toArray(), "bd_period");
        for (DynamicObject obj : costaccountDynMap.values()) {
            periodNameMap.put(obj.getLong("id"), obj.getString("name"));
        }
        return periodNameMap;
    }

}
