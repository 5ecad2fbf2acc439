/*
 * Receives common costing business events and runs a settle subtask when the event type is
 * CALC_SETTLE_TASK_EXEC; events of any other type are ignored.
 */
package kd.macc.cad.business.settle.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.TaskExecuteHelper;
import kd.macc.cad.common.enums.CadCommonEventEnum;

/**
 * 成本核算公共业务事件(cad.common.busevent)订阅：事件变量 {type, json}，type 为 CALC_SETTLE_TASK_EXEC 时执行结算子任务 json.taskId
 */
public class CadCommonBusEventSubscriber {

    private static final Log logger = LogFactory.getLog(CadCommonBusEventSubscriber.class);

    public void handleEvent(String eventNumber, String variables) {
        JSONObject event = JSON.parseObject(variables);
        if (CadCommonEventEnum.CALC_SETTLE_TASK_EXEC.getValue().equals(event.getString("type"))) {
            // The json member is itself a JSON string, so it is parsed a second time to read
            // taskId.
            Long taskId = JSON.parseObject(event.getString("json")).getLong("taskId");
            logger.info("event-task-execute:{}", taskId);
            TaskExecuteHelper.taskExecute(taskId);
        }
    }
}
