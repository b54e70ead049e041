// Stand-in for the outside servers: the Ding, Wxqyh and WeLink user directories and the auth centre, played over HTTP
// on 127.0.0.1 with the JDK's server; main starts it and prints the settings that point the project at it.
package kd.bos.example;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OutsideServers implements AutoCloseable {
    private static final String[] DIRECTORIES = {"ding", "wxqyh", "welink"};
    private final HttpServer server;
    private final int tokenSeconds;
    // directory -> match value (phone or email) -> number of the user holding it
    private final Map<String, Map<String, String>> directories = new HashMap<>();
    // issued access token -> end of its validity (ms)
    private final Map<String, Long> tokens = new HashMap<>();

    /** Starts on the given port (0: any free port); access tokens last tokenSeconds. */
    public OutsideServers(int port, int tokenSeconds) throws IOException {
        this.tokenSeconds = tokenSeconds;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String directory : DIRECTORIES) {
            server.createContext("/" + directory + "/user/sync", exchange -> reply(exchange, sync(directory, params(exchange))));
        }
        server.createContext("/clouderp/access_token", exchange -> reply(exchange, accessToken()));
        server.createContext("/auth/user/auth_code", exchange -> reply(exchange, authCode(params(exchange))));
        server.start();
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The system properties that point the directory syncs here. */
    public Map<String, String> properties() {
        Map<String, String> properties = new LinkedHashMap<>();
        for (String directory : DIRECTORIES) {
            properties.put(directory + ".url", host() + directory + "/");
        }
        return properties;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private String sync(String directory, Map<String, String> params) {
        Map<String, String> held = directories.computeIfAbsent(directory, key -> new HashMap<>());
        JSONArray users = JSON.parseArray(params.get("users"));
        for (int i = 0; i < users.size(); i++) {
            String value = users.getJSONObject(i).getString(params.get("match"));
            String number = users.getJSONObject(i).getString("number");
            String holder = held.putIfAbsent(value, number);
            if (holder != null && !holder.equals(number)) {
                return result(1, value + " is held by user " + holder, null);
            }
        }
        return result(0, "ok", null);
    }

    private String accessToken() {
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + tokenSeconds * 1000L);
        return result(0, "ok", new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", tokenSeconds));
    }

    private String authCode(Map<String, String> params) {
        Long validUntil = tokens.get(params.get("access_token"));
        if (validUntil == null || validUntil < System.currentTimeMillis()) {
            return result(40001, "invalid access_token", null);
        }
        return result(0, "ok", new JSONObject().fluentPut("auth_code", UUID.randomUUID().toString())
            .fluentPut("refer_url", params.get("refer_url")));
    }

    private static String result(int errcode, String errmsg, JSONObject data) {
        return new JSONObject().fluentPut("errcode", errcode).fluentPut("errmsg", errmsg).fluentPut("data", data).toJSONString();
    }

    /** Query and form-body parameters of a request. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        OutsideServers servers = new OutsideServers(args.length > 0 ? Integer.parseInt(args[0]) : 0, 7200);
        servers.properties().forEach((key, value) -> System.out.println("-D" + key + "=" + value));
        System.out.println("auth centre host (passed by the caller): " + servers.host());
    }
}
