/*
 * Runnable wrapper that runs one internal settlement task, chosen by its id, through
 * TaskExecuteHelper.taskExecute on whatever thread executes it.
 */
package kd.macc.cad.business.settle;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SettleTaskRunable implements Runnable {

    protected static final Log logger = LogFactory.getLog(SettleTaskRunable.class);

    private Long taskId = 0L;

    public SettleTaskRunable(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
        TaskExecuteHelper.taskExecute(taskId);
    }

}
