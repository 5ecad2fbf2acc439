/*
 * Background loop that polls running tasks for their progress and writes it to the sub-task table.
 * Callers get the shared instance from getInstance, add TaskExecuteDto entries holding a task
 * object, and run the loop on a thread. About every two seconds each queued task is asked for
 * getProgress, directly for an ICalcSettleTask or by reflection otherwise, and entries marked stop
 * are dropped on the next pass. The loop ends once the queue stays empty for ten seconds or an
 * exception escapes, and it then sets taskProgressThreadRun back to false.
 */
package kd.macc.cad.business.settle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.model.TaskExecuteDto;

/**
 * 核算任务进度读取线程
 *
 */
public class TaskProgressRunable implements Runnable {

    protected static final Log logger = LogFactory.getLog(TaskExecuteHelper.class);

    // 更新内部任务进度
    private static final String UPDATE_SETTLEREPORT_PROGRESS = "update t_cad_settlereportsub set fsubprogress=? where fdetailid =?";

    /**
     * A synchronized list because entries are added from other threads while the loop reads it;
     * the loop iterates over array snapshots rather than over the list itself.
     */
    private List<TaskExecuteDto> taskProgressDtos = Collections.synchronizedList(new ArrayList<TaskExecuteDto>(10));

    public final AtomicBoolean taskProgressThreadRun = new AtomicBoolean(false);

    /**
     * Volatile so the double-checked lazy creation in getInstance publishes a fully built object
     * to other threads.
     */
    private volatile static TaskProgressRunable instance;
    
    private TaskProgressRunable() {}

	public void addTaskDto(TaskExecuteDto task) {
		// Caps the queue at 50 entries; an entry added beyond that is dropped without notice and
		// gets no progress updates.
		if(instance.taskProgressDtos.size() < 50) {
			instance.taskProgressDtos.add(task);
		}
	}
	
	public static TaskProgressRunable getInstance() {
		if(instance == null) {
			synchronized (TaskProgressRunable.class) {
				if(instance == null) {
					instance = new TaskProgressRunable();
				}
			}
		}
		return instance;
	}

    @Override
    public void run() {
        try {
            while (true) {
                // With an empty queue the loop waits 10 s and checks once more; if it is still
                // empty the loop ends, so entries added later are polled only once the loop is run
                // again.
                if (taskProgressDtos.isEmpty()) {
                    this.threadSleep(10000);
                    if (taskProgressDtos.isEmpty()) { break; }
                }
                // 需要删除的
                List<TaskExecuteDto> needDels = new ArrayList<>(10);
                TaskExecuteDto[] dtos = taskProgressDtos.toArray(new TaskExecuteDto[0]);
                for (TaskExecuteDto executeDto : dtos) {
                    // Stopped entries are removed before polling; an entry stopped during this
                    // pass (null task or failed reflection) is removed on the next pass.
                    if (executeDto.isStop()) {
                        needDels.add(executeDto);
                    }
                }
                if(!needDels.isEmpty()) {
                	for (TaskExecuteDto dto : needDels) {
						taskProgressDtos.remove(dto);
					}
                    dtos = taskProgressDtos.toArray(new TaskExecuteDto[0]);
                }
                for (TaskExecuteDto dto : dtos) {
                    int progress = 0;
                    Object task = dto.getTaskPlugin();
                    // A null task marks the entry stopped and writes no progress for it.
                    if (task == null) {
                        dto.setStop(true);
                    } else {
                        if (task instanceof ICalcSettleTask) {
                            //计算进度
                            progress = ((ICalcSettleTask) task).getProgress();
                        } else {
                            try {
                                // A task that does not implement the interface needs a public
                                // no-argument getProgress returning an Integer; if the lookup or
                                // call fails, the entry is stopped but progress 0 is still written
                                // below for this pass.
                                Method getProgressMf = task.getClass().getMethod("getProgress");
                                progress = (Integer) getProgressMf.invoke(task);
                            } catch (Exception e) {
                                logger.error("获取进度值失败：", e);
                                dto.setStop(true);
                            }
                        }
                        updateTask(progress, dto.getTaskId());
                    }
                }
                this.threadSleep(2000);
            }
        } catch (Exception e) {
            logger.error("任务执行存在异常：", e);
        }finally {
            taskProgressThreadRun.set(false);
        }
    }

    /**
     * An interruption is logged and swallowed; the exception clears the interrupt status, so the
     * loop carries on.
     */
    private void threadSleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
            logger.error("进度中断失败：", ex);
        }
    }

    /**
     * Clamps progress to the range 0 to 100, so 130 is stored as 100 and -5 as 0.
     */
    private void updateTask(int progress, long taskId) {
        if(progress < 0) {
            progress = 0;
        }
        if(progress > 100) {
            progress = 100;
        }
        Object[] paramArray = new Object[] { progress, taskId };
        DB.execute(DBRoute.of("cal"), UPDATE_SETTLEREPORT_PROGRESS, paramArray);
    }

}
