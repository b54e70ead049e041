// Stand-in for the host's UserHistoryUtils: writes a bos_user_history row (a copy of the user's fields) per user.
package kd.bos.org.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserHistoryUtils {

    public static void saveUserHistory(List<Long> userIds) {
        saveUserHistory(userIds, true);
    }

    public static void saveUserHistory(List<Long> userIds, boolean isUpdate) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Long userId : userIds) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            if (user != null) {
                DynamicObject history = newHistory(userId, false);
                copy(user, history);
                rows.add(history);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public static void saveUserDeleteHistory(List<Long> userIds) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Long userId : userIds) {
            rows.add(newHistory(userId, true));
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static DynamicObject newHistory(Long userId, boolean deleted) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("bos_user_history");
        history.setLoaded("user", userId);
        history.set("isdelete", deleted);
        history.set("createtime", new Date());
        return history;
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        for (DynamicProperty property : to.getDynamicObjectType().getPropertyList()) {
            String name = property.getName();
            if (name.equals(to.getDynamicObjectType().getPrimaryKeyName()) || "user".equals(name)
                || !from.containsProperty(name)) {
                continue;
            }
            if (property instanceof EntryProp) {
                for (DynamicObject row : from.getDynamicObjectCollection(name)) {
                    copy(row, to.getDynamicObjectCollection(name).addNew());
                }
            } else if (property.getSqlType() != null) {
                to.set(name, from.get(name));
            }
        }
    }
}
