// Stand-in for the Cosmic platform's kd.bos.schedule.executor.JobClient (written from this project's callers).
package kd.bos.schedule.executor;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.threads.ThreadPools;

/** Runs a dispatched job in this process: the named task class on its own thread, as the job's user. */
public class JobClient {

    private static final Log logger = LogFactory.getLog(JobClient.class);

    public static String dispatch(JobInfo job) {
        String jobId = ID.genStringId();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create task " + job.getTaskClassname(), e);
        }
        RequestContext caller = RequestContext.get();
        Thread thread = new Thread(ThreadPools.tracked(() -> {
            RequestContext rc = RequestContext.copyAndSet(caller);
            rc.setUserId(String.valueOf(job.getRunByUserId()));
            logger.info("job {} start: {}", jobId, job.getName());
            try {
                task.execute(rc, job.getParams() == null ? new HashMap<>() : job.getParams());
                logger.info("job {} done", jobId);
            } catch (RuntimeException e) {
                logger.error("job " + jobId + " failed", e);
            }
        }), "job-" + jobId);
        thread.start();
        return jobId;
    }
}
