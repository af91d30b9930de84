// Stand-in for the platform's request context: the current user and org, per thread, with a default set by the console.
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext defaultContext = new RequestContext(0L, 0L);

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context != null ? context : defaultContext;
    }

    public static void copyAndSet(RequestContext context) {
        CURRENT.set(new RequestContext(context.userId, context.orgId));
    }

    /** The context of every thread that has none of its own (the console's `user ID [ORG]`). */
    public static void setDefault(long userId, long orgId) {
        defaultContext = new RequestContext(userId, orgId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
