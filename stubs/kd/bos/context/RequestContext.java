/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.context;

/** The logged-in user, set by the caller as a login would. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private volatile long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
