/*
 * Scheduler entry point that reads the task id from the "paramId" job parameter and passes it to
 * TaskExecuteHelper, which runs the task.
 */
package kd.macc.cad.business.settle.event;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.macc.cad.business.settle.TaskExecuteHelper;

/**
 * 操作任务执行入口
 */
public class CalcSettleBatchTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CalcSettleBatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) {
        //获取任务参数
        Long taskId = Long.valueOf(paramMap.get("paramId").toString());
        // The id is parsed from the parameter's string form, so a missing key or non-numeric value
        // throws before logging.
        logger.info("task-execute:{}",taskId);
        TaskExecuteHelper.taskExecute(taskId);
    }
}
