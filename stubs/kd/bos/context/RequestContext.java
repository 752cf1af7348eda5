// Stand-in for the platform's request context: one context for the process, which the host (or a
// caller standing in for it) fills with the current user and account.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static RequestContext current;

    private long currUserId;

    private String accountId;

    public static RequestContext get() {
        return current;
    }

    public static synchronized RequestContext getOrCreate() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
