/*
 * Creates and updates calculation task records and writes per-step execution log rows. Statuses
 * are stored as strings: "1" running, "2" failed, "3" done. updateProgress creates a missing task
 * under the given id, so progress can be reported for an id that was never created.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算任务记录(cad_calctaskrecord)及其执行明细(cad_taskexecutelog)。任务状态：1 执行中，2 失败，3 完成
 */
public class TaskServiceHelper {

    /**
     * A taskId of 0 lets the save assign a new id.
     */
    public static Long createTask(Long costTypeId, String name) {
        return createTask(costTypeId, 0L, name);
    }

    /**
     * 新建任务记录，taskId不为空时使用该id
     */
    public static Long createTask(Long costTypeId, Long taskId, String name) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
        // A null or zero id leaves the id to the save; any other value becomes the record's id.
        if (taskId != null && taskId != 0L) {
            task.set("id", taskId);
        }
        task.set("costtype", costTypeId);
        task.set("name", name);
        task.set("progress", 0);
        task.set("status", "1");
        task.set("starttime", new Date());
        task.set("creator", RequestContext.getOrCreate().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task.getLong("id");
    }

    /**
     * 写任务执行明细，status为明细状态(2 失败，3 完成)
     */
    public static void addTaskDetail(Long costTypeId, long taskId, Date startTime, long time, int status, String name,
            String errDesc) {
        DynamicObject tasklog = BusinessDataServiceHelper.newDynamicObject("cad_taskexecutelog");
        // Names longer than 199 characters keep only the first 199.
        tasklog.set("name", name != null && name.length() > 199 ? name.substring(0, 199) : name);
        tasklog.set("task", taskId);
        tasklog.set("starttime", startTime);
        tasklog.set("timestamp", startTime.getTime());
        // A zero or negative duration is stored as 1.
        tasklog.set("time", time <= 0 ? 1L : time);
        String errlog = errDesc == null ? "" : errDesc;
        // Text of 2000 characters or more is cut to 1999 here, while errlog_tag keeps the full
        // text.
        tasklog.set("errlog", errlog.length() < 2000 ? errlog : errlog.substring(0, 1999));
        tasklog.set("errlog_tag", errlog);
        tasklog.set("status", String.valueOf(status));
        tasklog.set("createtime", new Date());
        tasklog.set("creator", RequestContext.getOrCreate().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {tasklog});
    }

    /**
     * 更新任务进度，进度100时任务完成
     */
    public static void updateProgress(Long costTypeId, long taskId, int progress) {
        // Progress 100 or more maps to status 3 and anything lower to 1, so 99 stays running.
        updateProgress(costTypeId, taskId, progress, progress >= 100 ? 3 : 1);
    }

    public static void updateProgress(Long costTypeId, long taskId, int progress, int status) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "cad_calctaskrecord");
        if (task == null) {
            // The task is created under the same id with no name and then reloaded; its status "1"
            // is overwritten below.
            createTask(costTypeId, taskId, null);
            task = BusinessDataServiceHelper.loadSingle(taskId, "cad_calctaskrecord");
        }
        task.set("progress", progress);
        task.set("status", String.valueOf(status));
        // The end time is stamped only from progress 100 up, whatever status is passed.
        if (progress >= 100) {
            task.set("endtime", new Date());
        }
        SaveServiceHelper.update(task);
    }
}
