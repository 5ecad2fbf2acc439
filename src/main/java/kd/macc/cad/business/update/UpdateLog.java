/*
 * Records the progress and errors of a cost-update task. It keeps its creation time, a task id and
 * a cost-type id; the last two default to 0 and should be set before write or finish is called.
 * write measures a duration from a caller-supplied start time, then saves a cad_taskexecutelog row
 * through addTaskDetail, or only logs for error type 9. Before each save, isHaveTask creates the
 * task record if it is missing. finish closes the task with status 3. addLogInfo gathers
 * UpdateLogInfo entries into a caller's list, and setSucMatCount stores a success count on the
 * task record.
 */
package kd.macc.cad.business.update;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

public class UpdateLog implements Serializable {
    private static final long serialVersionUID = 1509515669372724612L;

    private final static Log logger = LogFactory.getLog(UpdateLog.class);

    private long startTime;
    private long taskId;
    private Long costTypeId;

    /**
     * Creation time becomes the reference for getTotalTime and finish, so construct the log when
     * the measured work begins.
     */
    public UpdateLog() {
        this.startTime = System.currentTimeMillis();
        this.taskId = 0;
        this.costTypeId = 0L;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    /**
     * Success flag. It defaults to true, and the primitive-typed setter can never store null into
     * it.
     */
    private Boolean isSuc=true;

    public void setIsSuc(boolean isSuc) {
        this.isSuc = isSuc;
    }

    public boolean getIsSuc() {
        return isSuc;
    }

    /**
     * Duration is now minus the given epoch millis. For example, a start of 1000 and a current
     * time of 1250 give 250 ms. A null startTime fails on unboxing before anything is written.
     */
    public void write(int errorType, Long startTime, String catalog, String errDesc, String tipContent) {
        long duration = System.currentTimeMillis() - startTime;
        write2db(errorType, startTime, duration, catalog, errDesc, tipContent);
    }

    private void write2db(int errorType, long startTime, long duration, String catalog, String errDesc, String tipContent) {
        // type 9 is only written to the application log, not to the task detail
        if (errorType != 9) {
            // Exceptions from the lookup or save are caught and logged, so this path does not
            // throw to the caller.
            try {
                addTaskDetail(getCostTypeId(), getTaskId(), new Date(startTime), duration, errorType, catalog, errDesc, tipContent);
            } catch (Exception exp) {
                logger.error("写入日志错误", exp);
            }
        } else {
            logger.info(String.format("%s耗时%sms:%s", catalog, duration, errDesc));
        }
    }

    /**
     * Duration runs from construction, not from a caller time. The row is written with status 3
     * through TaskServiceHelper rather than the local addTaskDetail, so the task-existence check
     * is not applied here.
     */
    public void finish(String catalog, String desc) {
        long duration = getTotalTime();
        TaskServiceHelper.addTaskDetail(getCostTypeId(), getTaskId(), new Date(startTime), duration, 3, catalog, desc);
        logger.info(String.format("%s耗时%sms:%s", catalog, duration, desc));
    }

    /**
     * 插入任务明细记录单
     */
    private static void addTaskDetail(Long costTypeId, Long taskid, Date startTime, long time, int status, String name, String errDesc, String tipContent) {
        // If no task record exists, taskid is replaced by the id of a newly created task, and the
        // row links to that id.
        taskid = isHaveTask(costTypeId, taskid);
        DynamicObject tasklog = BusinessDataServiceHelper.newDynamicObject("cad_taskexecutelog");
        // Names longer than 199 characters keep only their first 199. For example, a 250-character
        // name is stored as 199.
        if (name != null && name.length() > 199) {
            tasklog.set("name", name.substring(0, 199));
        } else {
            tasklog.set("name", name);
        }
        tasklog.set("task", taskid);
        if (startTime != null) {
            tasklog.set("starttime", startTime);
            tasklog.set("timestamp", startTime.getTime());
        }
        // A zero or negative duration is stored as 1 ms.
        tasklog.set("time", time <= 0 ? 1L : time);
        // Null or empty text becomes "" so the length checks below cannot fail. errlog keeps at
        // most 1999 characters (a 2000-character text is cut to 1999), while errlog_tag keeps the
        // full text.
        errDesc = CadEmptyUtils.isEmpty(errDesc) ? "" : errDesc;
        tasklog.set("errlog", errDesc.length() < 2000 ? errDesc : errDesc.substring(0, 1999));
        tasklog.set("errlog_tag", errDesc);
        tasklog.set("content", tipContent);
        tasklog.set("status", String.valueOf(status));
        tasklog.set("createtime", new Date());
        tasklog.set("creator", RequestContext.getOrCreate().getCurrUserId());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_taskexecutelog");
        SaveServiceHelper.save(mainEntityType, new DynamicObject[] { tasklog });
    }

    /**
     * Returns a usable task id rather than a boolean. It looks up cad_calctaskrecord by id and,
     * when no row is found, creates a task under the cost type named with the localized "cost
     * update" text.
     */
    private static Long isHaveTask(Long costTypeId, Long taskid) {
        QFilter idFilter = new QFilter("id", "=", taskid);
        DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle("cad_calctaskrecord", "id,progress,status", new QFilter[] { idFilter });
        if (taskInfo == null) {
            taskid = TaskServiceHelper.createTask(costTypeId, taskid, ResManager.loadKDString("成本更新", "UpdateLog_0", "macc-cad-business"));
        }
        return taskid;
    }


    public long getTotalTime() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * 将日志信息加入列表，提示内容截断为255个字符
     */
    public void addLogInfo(List<UpdateLogInfo> logs, Long startTime, String catalog, String errorDesc, String tipContent, int runLogType) {
        UpdateLogInfo info = new UpdateLogInfo();
        info.setStartTime(startTime);
        info.setCatalog(catalog);
        info.setErrDesc(errorDesc);
        // A null tipContent throws here. Text of 255 or more characters is cut to exactly 255.
        info.setTipContent(tipContent.length() < 255 ? tipContent : tipContent.substring(0, 255));
        info.setErrorType(runLogType);
        logs.add(info);
    }

    /**
     * Does nothing if the task record is not found. Otherwise it overwrites nextpagepara with JSON
     * of the form {"successCount":n}, replacing any earlier content.
     */
    public void setSucMatCount(Integer successCount) {
        DynamicObject cao = BusinessDataServiceHelper.loadSingle(Long.valueOf(this.getTaskId()), "cad_calctaskrecord", "id,nextpagepara");
        if (cao == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("successCount", successCount);
        cao.set("nextpagepara", jsonObject.toString());
        SaveServiceHelper.update(new DynamicObject[]{cao});
    }
}
