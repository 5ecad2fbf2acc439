/*
 * Serializable pair of a task id and an arbitrary plugin object, plus a stop flag that starts
 * false.
 */
package kd.macc.cad.business.settle.model;

import java.io.Serializable;

public class TaskExecuteDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;

    /**
     * Typed as Object, so callers must cast it; serializing this DTO succeeds only if the stored
     * object is itself serializable.
     */
    private Object taskPlugin;

    private boolean isStop = false;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Object getTaskPlugin() {
		return taskPlugin;
	}

	public void setTaskPlugin(Object taskPlugin) {
		this.taskPlugin = taskPlugin;
	}

	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	@Override
	public String toString() {
		return "TaskExecuteDto [taskId=" + taskId + ", taskPlugin=" + taskPlugin + ", isStop=" + isStop + "]";
	}

}
