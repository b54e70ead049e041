/*
 * Checks that UserAuthCenterHelper reuses one access token across repeated calls with the same
 * credentials, passes refer_url through the auth-code request, and fetches a new token once the
 * old one has expired. The host comes from an OutsideServers instance that try-with-resources
 * closes at the end.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.example.OutsideServers;
import kd.bos.sec.user.service.UserAuthCenterHelper;

/** Access token fetched, cached and renewed once it expires; the auth-code request carries refer_url. */
class UserAuthCenterTest {

    @Test
    void tokenIsCachedAndRenewedAndAuthCodeCarriesReferUrl() throws Exception {
        try (OutsideServers servers = new OutsideServers(0, 1)) {
            String host = servers.host();
            Map<String, Object> first = UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u1", "p1", host);
            Object token = ((Map<?, ?>) first.get("data")).get("access_token");
            Map<String, Object> cached = UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u1", "p1", host);
            // Matching keys and an unchanged access_token show that the second call got the cached
            // token rather than a new one.
            assertEquals(first.keySet(), cached.keySet());
            assertEquals(token, ((Map<?, ?>) cached.get("data")).get("access_token"));
            Map<String, Object> code = UserAuthCenterHelper.getAuthCodeInfo((String) token, host, "cid", "u1", "home");
            assertEquals("home", ((Map<?, ?>) code.get("data")).get("refer_url"));
            // The wait has to outlast the lifetime of the served token; a shorter one would return
            // the cached token again, and the final assertion would fail.
            Thread.sleep(1100);
            Map<String, Object> renewed = UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u1", "p1", host);
            assertNotEquals(token, ((Map<?, ?>) renewed.get("data")).get("access_token"));
        }
    }
}
