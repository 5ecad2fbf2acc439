// Stand-in for the Cosmic platform's kd.bos.schedule.executor.AbstractTask (written from this project's callers).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

/** A scheduled task; the scheduler creates it by class name and calls execute. */
public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);
}
