// Stand-in for the host's HttpClientUtils: real HTTP GET and form POST through java.net.http, returning the response body.
package kd.bos.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

public class HttpClientUtils {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    public static String get(String url) {
        return get(url, null, null);
    }

    // The params are appended to the URL as an encoded query.
    public static String get(String url, Map<String, String> headers, Map<String, Object> params) {
        String query = encode(params);
        String target = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(target)).timeout(TIMEOUT).GET();
        try {
            return send(builder, headers);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The params are sent as a form-encoded body.
    public static String post(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(encode(params), StandardCharsets.UTF_8));
        return send(builder, headers);
    }

    private static String send(HttpRequest.Builder builder, Map<String, String> headers) throws IOException {
        if (headers != null) {
            headers.forEach(builder::setHeader);
        }
        try {
            return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private static String encode(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        return params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
