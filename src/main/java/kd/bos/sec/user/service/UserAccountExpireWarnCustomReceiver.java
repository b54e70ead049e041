/*
 * Picks the ids of the bos_user records from the objects an early warning fired on, so each listed
 * user account receives its own warning.
 */
package kd.bos.sec.user.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;

/**
 * 人员账号预警接收人处理类
 *
 */
public class UserAccountExpireWarnCustomReceiver implements IEarlyWarnCustomReceiver {

    @Override
    public List<Long> getReceiverIds(EarlyWarnContext earlyWarnContext, DynamicObject[] dynamicObjects) {

        List<Long> userIds = new ArrayList<>();
        // An object with a null type or any other entity type is skipped, and an empty array
        // yields an empty list.
        for (DynamicObject userObj : dynamicObjects) {
            if (userObj.getDynamicObjectType() != null && "bos_user".equals(userObj.getDynamicObjectType().getName())) {
                userIds.add(userObj.getLong("id"));
            }
        }
        return userIds;
    }
}
