package kd.bos.sec.user.task;

import kd.bos.context.RequestContext;
import kd.bos.sec.user.utils.UserOperationUtils;

public class SynDingTalkTask implements Runnable{


    @Override
    public void run() {
        // The property name is the tenant id plus "_dingding_login_type". Only the value "email",
        // in any letter case, selects synDingEmail; an unset property falls through to synDing.
        String methodSync = System.getProperty(RequestContext.get().getTenantId()+ "_dingding_login_type");
        if( "email".equalsIgnoreCase(methodSync)) {
            UserOperationUtils.synDingEmail();
        }else {
            UserOperationUtils.synDing();
        }
    }

    /**
     * For example, account id 100 gives "100-SynDingTalk-".
     */
    public static String getCacheKeyPrefix(){//cache key prefix scoped to the current account
        return RequestContext.get().getAccountId()+"-SynDingTalk-";
    }

}
