/*
 * Wraps the ad network's HTTP API in blocking calls that all go through send. send builds the URL
 * from the trimmed base and the path, adds the server-id and bearer-token headers, and posts any
 * body as JSON through the shared Gson. Any answer outside 2xx becomes an IOException. One
 * HttpClient is reused for every call, and the same ten-second limit bounds both connecting and
 * each request.
 */
package com.pelnedex.plugin;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

/** The ad network's HTTP API. Every call names the server and carries its connection token. */
public final class PelnedexApiClient {
    /** Also writes the offline queues, so times read back the way the API gets them. */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class,
                    (JsonSerializer<Instant>) (value, type, context) -> new JsonPrimitive(value.toString()))
            .registerTypeAdapter(Instant.class,
                    (JsonDeserializer<Instant>) (json, type, context) -> Instant.parse(json.getAsString()))
            .create();
    /**
     * Bounds connecting in the client and also each whole request in send.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final String baseUrl;
    private final String serverId;
    private final String token;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public PelnedexApiClient(String baseUrl, String serverId, String token) {
        // Trailing slashes are stripped because every path starts with one: a base ending in
        // "/api//" becomes "/api", so "/v1/snapshot" joins with a single slash.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.serverId = serverId;
        this.token = token;
    }

    /**
     * True only when neither the server id nor the token is blank; it sends nothing itself.
     */
    public boolean configured() {
        return !serverId.isBlank() && !token.isBlank();
    }

    public BannerSnapshot fetchSnapshot() throws IOException, InterruptedException {
        return GSON.fromJson(text(send("GET", "/v1/snapshot", null)), BannerSnapshot.class);
    }

    /**
     * The path is appended to the base like the fixed paths, so it gets the same headers and the
     * same error handling.
     */
    public byte[] downloadMaterial(String downloadPath) throws IOException, InterruptedException {
        return send("GET", downloadPath, null);
    }

    /** Gives the API's reply as text; placedBannerIds is null before the first refresh and then left out. */
    public String heartbeat(int online, List<String> playerKeys, String version, Instant observedAt,
            List<String> placedBannerIds) throws IOException, InterruptedException {
        // A local record fixes the JSON field names, and Gson leaves null fields out by default,
        // which is how a null placedBannerIds goes missing from the body.
        record Heartbeat(int online, List<String> playerKeys, String version, Instant observedAt,
                List<String> placedBannerIds) {}
        return text(send("POST", "/v1/heartbeat",
                new Heartbeat(online, playerKeys, version, observedAt, placedBannerIds)));
    }

    public void sendHeartbeatHistory(List<HeartbeatSample> samples) throws IOException, InterruptedException {
        // The samples are wrapped as {"samples": [...]}, and the reply body is ignored.
        send("POST", "/v1/heartbeat/history", Map.of("samples", samples));
    }

    /** Gives how many of the events the API rejected. */
    public int sendEvents(List<PluginEvent> events) throws IOException, InterruptedException {
        JsonObject reply = JsonParser.parseString(text(send("POST", "/v1/events", Map.of("events", events))))
                .getAsJsonObject();
        // A reply without a rejected field counts as none rejected.
        return reply.has("rejected") ? reply.get("rejected").getAsInt() : 0;
    }

    public void saveAnchor(BannerAnchor anchor) throws IOException, InterruptedException {
        // The code is URL-encoded so that a slash or a space in it stays inside one path segment.
        send("PUT", "/v1/anchors/" + URLEncoder.encode(anchor.code(), StandardCharsets.UTF_8), anchor);
    }

    public void clearAnchor(String code) throws IOException, InterruptedException {
        send("DELETE", "/v1/anchors/" + URLEncoder.encode(code, StandardCharsets.UTF_8), null);
    }

    // An answer other than 2xx throws with the API's own message, which the callers log or show.
    private byte[] send(String method, String path, Object body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(TIMEOUT)
                .header("X-Server-Id", serverId)
                .header("Authorization", "Bearer " + token)
                .method(method, body == null
                        ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        // Only requests with a body declare JSON; GET and DELETE go out with an empty body and no
        // content type.
        if (body != null) request.header("Content-Type", "application/json");
        HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 304 gives 3 and
        // throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("API ответил " + response.statusCode() + ": " + errorText(response.body()));
        }
        return response.body();
    }

    private static String errorText(byte[] body) {
        String text = text(body).trim();
        try {
            // A body that is not JSON throws a parse error, and JSON that is not an object, such
            // as an array, throws an illegal-state error; both fall back to the raw text.
            JsonObject reply = JsonParser.parseString(text).getAsJsonObject();
            if (reply.has("error")) return reply.get("error").getAsString();
        } catch (JsonParseException | IllegalStateException notJson) {
            // The body is shown as it came.
        }
        return text;
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }
}
