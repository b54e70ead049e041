// Stand-in for the host's UserServiceHelper: the default password of new users (a random one here), positions of
// departments, main positions, and the partner users of orgs, read from and written to the tables.
package kd.bos.servicehelper.user;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserServiceHelper {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

    public static String getUserDefaultPsw() {
        StringBuilder password = new StringBuilder("Kd@");
        for (int i = 0; i < 9; i++) {
            password.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return password.toString();
    }

    /** The positions of each department. */
    public static Map<Long, Set<Long>> getPositionIdsByDptId(List<Long> dptIds) {
        Map<Long, Set<Long>> result = new HashMap<>();
        for (DynamicObject position : BusinessDataServiceHelper.loadList("bos_position",
            new QFilter("dpt", "in", dptIds).toArray(), null)) {
            result.computeIfAbsent(position.getLong("dpt.id"), k -> new HashSet<>()).add(position.getLong("id"));
        }
        return result;
    }

    /** Makes each given position the only main position of its department; per department "save成功。" or the error. */
    public static Map<Long, String> setMainPositionByDptIds(Map<Long, Long> dptToPosition) {
        Map<Long, String> result = new HashMap<>();
        for (Map.Entry<Long, Long> entry : dptToPosition.entrySet()) {
            List<DynamicObject> positions = BusinessDataServiceHelper.loadList("bos_position",
                new QFilter("dpt", "=", entry.getKey()).toArray(), null);
            boolean found = false;
            for (DynamicObject position : positions) {
                boolean main = position.getLong("id") == entry.getValue();
                found |= main;
                position.set("ismainposition", main);
            }
            if (found) {
                SaveServiceHelper.save(positions.toArray(new DynamicObject[0]));
            }
            result.put(entry.getKey(), found ? "save成功。" : "岗位不在该部门下。");
        }
        return result;
    }

    /** Users holding a partner (category "2") type with a position in one of the orgs. */
    public static Set<Long> getAllPartnerUsersOfOrg(List<Long> orgIds, boolean includeSub, boolean onlyEnable) {
        // includeSub is ignored in this stub; the platform also takes the users of sub-orgs when
        // it is true.
        QFilter filter = new QFilter("entryentity.dpt", "in", orgIds).and("usertypes.fbasedataid.category", "=", "2");
        if (onlyEnable) {
            filter.and("enable", "=", Boolean.TRUE);
        }
        Set<Long> userIds = new HashSet<>();
        for (DynamicObject user : BusinessDataServiceHelper.loadList("bos_user", filter.toArray(), null)) {
            userIds.add(user.getLong("id"));
        }
        return userIds;
    }
}
