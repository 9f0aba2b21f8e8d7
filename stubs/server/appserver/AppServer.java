/*
 * Serves lab data read from a JSON file over a local JDK HttpServer whose threads are daemons. The
 * constructor derives each lab's building, floor and side from its area and tag, and maps beacon
 * majors and QR ids to lab ids. POST /api/ bodies carry URL-encoded JSON after "request="; a bad
 * body or bad JSON gets 400 with status false. init numbers each new device id from a shared
 * counter starting at 1. upload stores the request JSON and returns the lab of the known beacon
 * with the smallest accuracy. qr builds a page URL from the Host header, and GET /lab/ pages carry
 * any user_id query into their links.
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's server (URLConstants.SERVER_HOST), answering from a data file.
 * API: POST /api/init/, /api/map/, /api/upload/, /api/qr/ with the form body "request=" + JSON.
 * Pages: GET /lab/ and /lab/<id>/0/.
 */
public class AppServer {
    public float latestVersion;
    public boolean underMaintenance;
    /** Raw JSON bodies of the /api/upload/ requests answered, in order. */
    public final List<String> uploads = new CopyOnWriteArrayList<>();

    private final Map<Integer, JsonObject> labs = new TreeMap<>();
    private final Map<Integer, Integer> labByMajor = new TreeMap<>();
    private final Map<Integer, Integer> labByQr = new TreeMap<>();
    private final Map<String, Integer> userIds = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(1);
    private HttpServer server;

    public AppServer(Path dataFile, float latestVersion, boolean underMaintenance) {
        this.latestVersion = latestVersion;
        this.underMaintenance = underMaintenance;
        JsonObject data;
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject(); // lenient: allows the // comments
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement e : data.getAsJsonArray("labs")) {
            JsonObject in = e.getAsJsonObject();
            int area = in.get("area").getAsInt();
            String tag = in.get("tag").getAsString();
            String[] p = tag.split("_");
            int first = Integer.parseInt(p[0]);
            // Areas 0-2: the tag starts with the side (1 = left). Fusion tags (area 3) start with the
            // building; fragment_map.xml draws 10 left of 11, so 10 gets side 1 and 11 side 0.
            int side = area == 3 ? 11 - first : first;
            JsonObject lab = new JsonObject();
            lab.addProperty("id", in.get("id").getAsInt());
            lab.addProperty("name", in.get("name").getAsString());
            lab.addProperty("description", in.get("description").getAsString());
            lab.addProperty("area", area);
            lab.addProperty("building", area == 3 ? first : area * 2 + side);
            lab.addProperty("floor", Integer.parseInt(p[1]));
            lab.addProperty("side", side);
            lab.addProperty("tag", tag);
            labs.put(lab.get("id").getAsInt(), lab);
        }
        data.getAsJsonObject("beacons").entrySet().forEach(e -> labByMajor.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt()));
        data.getAsJsonObject("qr").entrySet().forEach(e -> labByQr.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt()));
    }

    /** Binds 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/api/")) {
                if (!method.equals("POST")) { send(ex, 405, "text/plain", "POST only"); return; }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String json = body.startsWith("request=") ? URLDecoder.decode(body.substring("request=".length()), StandardCharsets.UTF_8) : null;
                JsonObject res;
                try {
                    JsonObject req = JsonParser.parseString(json).getAsJsonObject(); // a missing prefix throws too
                    switch (path) {
                        case "/api/init/": res = init(req); break;
                        case "/api/map/": res = map(); break;
                        case "/api/upload/": uploads.add(json); res = upload(req); break;
                        case "/api/qr/": res = qr(req, ex.getRequestHeaders().getFirst("Host")); break;
                        default: send(ex, 404, "text/plain", "not found"); return;
                    }
                } catch (RuntimeException e) { // malformed request
                    send(ex, 400, "application/json; charset=utf-8", "{\"status\":false}");
                    return;
                }
                send(ex, 200, "application/json; charset=utf-8", res.toString());
            } else if (method.equals("GET") && path.matches("/lab/?")) {
                send(ex, 200, "text/html; charset=utf-8", labList(userIdQuery(ex)));
            } else if (method.equals("GET") && path.matches("/lab/\\d+/0/?") && labs.containsKey(Integer.valueOf(path.split("/")[2]))) {
                send(ex, 200, "text/html; charset=utf-8", labPage(labs.get(Integer.valueOf(path.split("/")[2])), userIdQuery(ex)));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        }
    }

    private JsonObject init(JsonObject req) {
        JsonObject res = new JsonObject();
        // A device that gives no id can't be told apart from the others: no user id for it.
        if (!req.has("device_id") || req.get("device_id").getAsString().isEmpty() || !req.has("version")) {
            res.addProperty("status", false);
            return res;
        }
        int userId = userIds.computeIfAbsent(req.get("device_id").getAsString(), k -> nextUserId.getAndIncrement());
        boolean outdated = req.get("version").getAsFloat() < latestVersion;
        res.addProperty("status", true);
        res.addProperty("user_id", userId);
        res.addProperty("is_outdated", outdated);
        res.addProperty("latest_version", latestVersion);
        res.addProperty("is_under_maintenance", underMaintenance);
        res.addProperty("message", underMaintenance ? "under maintenance" : outdated ? "please update to version " + latestVersion : "ok");
        return res;
    }

    private JsonObject map() {
        JsonArray list = new JsonArray();
        labs.values().forEach(list::add);
        JsonObject res = new JsonObject();
        res.addProperty("status", true);
        res.add("lab_data", list);
        return res;
    }

    private JsonObject upload(JsonObject req) {
        JsonObject nearest = null;
        if (req.has("beacons") && req.get("beacons").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("beacons")) {
                JsonObject b = e.getAsJsonObject();
                if (b.has("major") && b.has("accuracy") && labs.containsKey(labByMajor.getOrDefault(b.get("major").getAsInt(), -1))
                        && (nearest == null || b.get("accuracy").getAsDouble() < nearest.get("accuracy").getAsDouble())) nearest = b;
            }
        }
        JsonObject res = new JsonObject();
        res.addProperty("status", nearest != null);
        if (nearest == null) return res;
        JsonObject lab = labs.get(labByMajor.get(nearest.get("major").getAsInt()));
        res.addProperty("is_entered", true);
        for (String k : new String[] {"building", "floor", "side", "tag"}) res.add(k, lab.get(k));
        res.add("lab_id", lab.get("id"));
        return res;
    }

    private JsonObject qr(JsonObject req, String host) {
        Integer labId = req.has("qr_id") ? labByQr.get(req.get("qr_id").getAsInt()) : null;
        JsonObject res = new JsonObject();
        res.addProperty("status", labId != null && labs.containsKey(labId));
        if (labId != null && labs.containsKey(labId)) res.addProperty("url", "http://" + host + "/lab/" + labId + "/0/");
        return res;
    }

    private String labList(String userId) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Labs</title></head><body><h1>Labs</h1><ul>");
        for (JsonObject lab : labs.values()) {
            sb.append("<li><a href=\"/lab/").append(lab.get("id").getAsInt()).append("/0/")
              .append(userId == null ? "" : "?user_id=" + esc(userId)).append("\">")
              .append(esc(lab.get("name").getAsString())).append("</a></li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    private String labPage(JsonObject lab, String userId) {
        String name = esc(lab.get("name").getAsString());
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>" + name
                + "</h1><p>" + esc(lab.get("description").getAsString()) + "</p><p><a href=\"/lab/"
                + (userId == null ? "" : "?user_id=" + esc(userId)) + "\">Labs</a></p></body></html>";
    }

    private static String userIdQuery(HttpExchange ex) {
        String q = ex.getRequestURI().getQuery();
        Matcher m = Pattern.compile("(?:^|&)user_id=([^&]*)").matcher(q == null ? "" : q);
        return m.find() ? m.group(1) : null;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Args: [port] [latestVersion] [maintenance], defaults 8080 15 false; data from stubs/server/labs.json. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        float latest = args.length > 1 ? Float.parseFloat(args[1]) : 15f;
        boolean maintenance = args.length > 2 && Boolean.parseBoolean(args[2]);
        AppServer s = new AppServer(Path.of("stubs/server/labs.json"), latest, maintenance);
        System.out.println("AppServer listening on http://127.0.0.1:" + s.start(port) + "/");
        Thread.currentThread().join(); // server threads are daemons
    }
}
