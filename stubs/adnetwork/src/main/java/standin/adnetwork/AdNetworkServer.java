// Stand-in for the ad network's API server (stubs/adnetwork), not the network's own code: an HTTP server on
// 127.0.0.1 that answers the plug-in's calls from a data file of placements and ads, keeps anchors in
// anchors.json beside that file, records heartbeats and events, and prints one line for each call.
package standin.adnetwork;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AdNetworkServer {
    /** Event types taken: the plug-in's impression kinds and clicks. */
    private static final Set<String> EVENT_TYPES = Set.of("PASS", "GAZE", "CLICK");
    private static final Gson GSON = new Gson();

    private final Path folder;
    private final JsonObject data;
    private final JsonObject anchors;
    private final Set<String> eventIds = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    /** What the plug-in has delivered, for a look from tests. */
    public final List<JsonObject> heartbeats = new CopyOnWriteArrayList<>();
    public final List<JsonObject> history = new CopyOnWriteArrayList<>();
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();
    public final List<Integer> eventBatches = new CopyOnWriteArrayList<>();

    public AdNetworkServer(int port, Path dataFile) throws IOException {
        folder = dataFile.toAbsolutePath().getParent();
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        Path anchorsFile = folder.resolve("anchors.json");
        anchors = Files.exists(anchorsFile)
                ? JsonParser.parseString(Files.readString(anchorsFile)).getAsJsonObject() : new JsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        AdNetworkServer server = new AdNetworkServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Рекламная сеть (заглушка) слушает http://127.0.0.1:" + server.start());
    }

    /** Starts serving and gives the port, which the system picks when 0 was asked for. */
    public int start() {
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public JsonObject anchor(String code) {
        return anchors.getAsJsonObject(code);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String note;
        byte[] body;
        try {
            String serverId = exchange.getRequestHeaders().getFirst("X-Server-Id");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (!data.get("serverId").getAsString().equals(serverId)
                    || !("Bearer " + data.get("connectionToken").getAsString()).equals(authorization)) {
                status = 401;
                note = "неверный server-id или токен";
                body = error(note);
            } else if (method.equals("GET") && path.startsWith("/v1/materials/")) {
                JsonObject ad = find(data.getAsJsonArray("ads"), "materialId", tail(path));
                if (ad == null) {
                    status = 404;
                    note = "материал не найден";
                    body = error(note);
                } else {
                    body = Files.readAllBytes(folder.resolve(ad.get("image").getAsString()));
                    note = body.length + " байт";
                }
            } else {
                JsonObject request = method.equals("GET") || method.equals("DELETE") ? new JsonObject()
                        : JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                                StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject reply = new JsonObject();
                note = route(method, path, request, reply);
                if (reply.has("error")) status = reply.remove("status").getAsInt();
                body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException error) {
            status = 400;
            note = "неверный запрос: " + error.getMessage();
            body = error(note);
        }
        System.out.println(method + " " + path + " -> " + status + " " + note);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // Fills the reply; an error reply carries "error" and "status". Gives the note for the printed line.
    private String route(String method, String path, JsonObject request, JsonObject reply) throws IOException {
        String call = method + " " + path;
        if (call.equals("GET /v1/snapshot")) {
            JsonArray placements = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("placements")) {
                JsonObject placement = element.getAsJsonObject().deepCopy();
                placement.add("anchor", anchors.get(placement.get("code").getAsString()));
                placements.add(placement);
            }
            JsonArray ads = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("ads")) {
                JsonObject ad = element.getAsJsonObject().deepCopy();
                ad.remove("image");
                ad.addProperty("downloadPath", "/v1/materials/" + ad.get("materialId").getAsString());
                ads.add(ad);
            }
            reply.add("placements", placements);
            reply.add("ads", ads);
            return "мест: " + placements.size() + ", объявлений: " + ads.size();
        }
        if (call.equals("POST /v1/heartbeat")) {
            heartbeats.add(request);
            reply.addProperty("accepted", true);
            reply.addProperty("online", request.get("online").getAsInt());
            return "онлайн " + request.get("online") + ", игроки " + request.get("playerKeys")
                    + ", баннеры " + request.get("placedBannerIds");
        }
        if (call.equals("POST /v1/heartbeat/history")) {
            JsonArray samples = request.getAsJsonArray("samples");
            samples.forEach(sample -> history.add(sample.getAsJsonObject()));
            reply.addProperty("accepted", samples.size());
            return "история heartbeat: " + samples.size();
        }
        if (call.equals("POST /v1/events")) {
            int accepted = 0;
            int duplicates = 0;
            int rejected = 0;
            List<String> types = new ArrayList<>();
            JsonArray batch = request.getAsJsonArray("events");
            for (JsonElement element : batch) {
                JsonObject event = element.getAsJsonObject();
                if (!eventIds.add(event.get("eventId").getAsString())) {
                    duplicates++;
                } else if (!EVENT_TYPES.contains(event.get("type").getAsString())
                        || find(data.getAsJsonArray("placements"), "id", event.get("placementId").getAsString()) == null) {
                    rejected++;
                } else {
                    accepted++;
                    events.add(event);
                    types.add(event.get("type").getAsString());
                }
            }
            eventBatches.add(batch.size());
            reply.addProperty("accepted", accepted);
            reply.addProperty("duplicates", duplicates);
            reply.addProperty("rejected", rejected);
            return "события: принято " + accepted + " " + types + ", повторов " + duplicates + ", отклонено " + rejected;
        }
        if (path.startsWith("/v1/anchors/") && (method.equals("PUT") || method.equals("DELETE"))) {
            String code = tail(path);
            if (find(data.getAsJsonArray("placements"), "code", code) == null) {
                reply.addProperty("error", "рекламное место " + code + " не найдено");
                reply.addProperty("status", 404);
                return reply.get("error").getAsString();
            }
            if (method.equals("PUT")) anchors.add(code, request); else anchors.remove(code);
            Files.writeString(folder.resolve("anchors.json"), GSON.toJson(anchors));
            reply.addProperty("code", code);
            return (method.equals("PUT") ? "место отмечено: " : "место очищено: ") + code;
        }
        reply.addProperty("error", "нет такого вызова");
        reply.addProperty("status", 404);
        return "нет такого вызова";
    }

    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            if (value.equals(item.get(field).getAsString())) return item;
        }
        return null;
    }

    private static String tail(String path) {
        return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
    }

    private static byte[] error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        return GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
    }
}
