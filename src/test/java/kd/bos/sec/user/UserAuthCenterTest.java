package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.sec.user.service.UserAuthCenterHelper;

/** Access token fetched, signed and cached; the auth-code request carries refer_url (J55). */
class UserAuthCenterTest {

    static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], java.net.URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return params;
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void tokenIsSignedAndCachedAndAuthCodeCarriesReferUrl() throws Exception {
        AtomicInteger tokenCalls = new AtomicInteger();
        Set<String> badSignatures = new HashSet<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clouderp/access_token", exchange -> {
            Map<String, String> p = query(exchange.getRequestURI().getRawQuery());
            String signed = "cid" + "secret" + p.get("uid") + p.get("prod_inst_code") + p.get("timestamp");
            if (!sha1(signed).equalsIgnoreCase(p.get("signiture"))) {
                badSignatures.add(p.get("signiture"));
            }
            tokenCalls.incrementAndGet();
            reply(exchange, "{\"data\":{\"access_token\":\"tok-" + p.get("uid") + "\",\"expires_in\":3600}}");
        });
        server.createContext("/auth/user/auth_code", exchange -> reply(exchange, "{\"data\":{\"auth_code\":\"c1\",\"refer\":\""
            + query(exchange.getRequestURI().getRawQuery()).get("refer_url") + "\"}}"));
        server.start();
        try {
            String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Map<String, Object> first = UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u1", "p1", host);
            Map<String, Object> cached = UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u1", "p1", host);
            assertEquals(1, tokenCalls.get());
            assertEquals(Set.of(), badSignatures);
            assertEquals("tok-u1", ((Map<?, ?>) first.get("data")).get("access_token"));
            assertEquals("tok-u1", cached.get("access_token"));
            Map<String, Object> code = UserAuthCenterHelper.getAuthCodeInfo("tok-u1", host, "cid", "u1", "home");
            assertEquals("home", ((Map<?, ?>) code.get("data")).get("refer"));
        } finally {
            server.stop(0);
        }
    }
}
