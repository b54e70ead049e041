// Stand-in for the host's RequestContext: one process-wide current context (user, tenant, account, language) that a run can change.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * One instance shared by all threads, unlike the host, which keeps a separate current context
     * for each thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private volatile long currUserId = Long.parseLong(System.getProperty("ctx.userid", "1"));
    private volatile String tenantId = "tenant";
    private volatile String accountId = "account";
    private volatile Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
