// Stand-in for the host's SessionComService: ends login sessions.
package kd.bos.login.service;

import java.util.List;

public interface SessionComService {
    boolean removeSessionByUserId(List<String> userIds);
}
