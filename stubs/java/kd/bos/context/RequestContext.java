// Stand-in for the Cosmic platform's kd.bos.context.RequestContext (written from this project's callers).
package kd.bos.context;

import kd.bos.id.ID;

/** The one process-wide request context: the signed-in user, the login org and a trace id. */
public class RequestContext {

    /**
     * All threads share this one context, unlike the platform, which keeps a context per thread.
     */
    private static volatile RequestContext current = new RequestContext();

    private long userId;
    private String userName = "";
    private long orgId;
    private String traceId = Long.toHexString(ID.genLongId());

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    /** Makes a copy of the given context the current one (a background thread taking over its caller's context). */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext();
        copy.userId = rc.userId;
        copy.userName = rc.userName;
        copy.orgId = rc.orgId;
        copy.traceId = rc.traceId;
        current = copy;
        return copy;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public void setUserId(String userId) {
        this.userId = Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** The login org id, as the code-rule service takes it. */
    public String getLoginOrg() {
        return String.valueOf(orgId);
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
