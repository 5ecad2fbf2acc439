/*
 * Runs a task once on the platform thread pool named after the task type's enum constant name.
 */
package kd.macc.cad.common.thread;

import kd.bos.threads.ThreadPools;

/**
 * 按任务类型提交后台线程
 */
public class ThreadHelper {

    public static void execute(Runnable task, TaskType taskType) {
        ThreadPools.executeOnce(taskType.name(), task);
    }
}
