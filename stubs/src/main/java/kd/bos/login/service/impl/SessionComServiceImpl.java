// Stand-in for the host's SessionComServiceImpl: login sessions kept in memory per user.
package kd.bos.login.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.login.service.SessionComService;

public class SessionComServiceImpl implements SessionComService {
    private static final Map<String, Set<String>> SESSIONS = new ConcurrentHashMap<>();

    /** Logs a user in: a new session id. */
    public static String login(String userId) {
        String sessionId = UUID.randomUUID().toString();
        SESSIONS.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(sessionId);
        return sessionId;
    }

    public static Set<String> getSessions(String userId) {
        return new HashSet<>(SESSIONS.getOrDefault(userId, Set.of()));
    }

    @Override
    public boolean removeSessionByUserId(List<String> userIds) {
        boolean removed = false;
        for (String userId : userIds) {
            removed |= SESSIONS.remove(userId) != null;
        }
        return removed;
    }
}
