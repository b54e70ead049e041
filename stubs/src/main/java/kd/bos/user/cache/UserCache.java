// Stand-in for the host's UserCache: the main-org id cached per user, in a map.
package kd.bos.user.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserCache {
    private static final Map<String, Object> MAIN_ORG_IDS = new ConcurrentHashMap<>();

    public static void updateUserMainOrgIdCache(String userId, Object mainOrgId) {
        if (mainOrgId == null) {
            MAIN_ORG_IDS.remove(userId);
        } else {
            MAIN_ORG_IDS.put(userId, mainOrgId);
        }
    }
}
