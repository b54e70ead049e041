/*
 * Handles business events for user and user-group-user entities by ending the login sessions of
 * the users named in the event's business keys. Any other event, entity or empty key list is
 * ignored, failures are caught and logged, and the result is always null.
 */
package kd.bos.sec.user.plugin;

import com.alibaba.druid.support.logging.Log;
import com.alibaba.druid.support.logging.LogFactory;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;

public class UserDisableEventKickLoginService implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(UserDisableEventKickLoginService.class);
    public Object handleEvent(KDBizEvent evt){

        try {
            if(evt instanceof EntityEvent){
                EntityEvent entityEvent = (EntityEvent)evt;
                List<String> userIds = entityEvent.getBusinesskeys();
                String entityNumber = entityEvent.getEntityNumber();
                // Only these two entity numbers lead to sessions being removed.
                boolean isRightEntity = "bos_usergroup_user".equals(entityNumber)||"bos_user".equals(entityNumber);
                if(isRightEntity && !CollectionUtils.isEmpty(userIds)){
                    SessionComService service =new SessionComServiceImpl();
                    // The business keys are passed as the user ids whose sessions are removed;
                    // success is only logged.
                    boolean isSuccess = service.removeSessionByUserId(userIds);
                    if(isSuccess){
                        logger.info("kicking user is working.");
                    }
                }
            }
        }catch(Exception exception){
            // Every exception is swallowed and logged at info level, so the event handling never
            // fails because of it.
            logger.info("cause unknown exception, kicking user is fail from system."+exception.getMessage());
        }

        return null;
    }
}
