// Stand-in for the ad SDK's ad server (an ad service, not reachable here): a plain HTTP server on
// loopback that answers the SDK's config and ad fetch (/ad), ad check (/chk), beacons and clicks (/bc),
// error reports (/err, /ander), user attributes (/mua) and the ads' trackers (/tr/...) from its own small
// data (adserver/apps.json: apps and their slots; adserver/ads.json: the ads) and serves the ads' media
// (adserver/media). Each request is printed as one line and kept in a list tests read.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdServer {
    private static final String DATA = "/adserver/";
    // The SDK's codes for the cached ad operations that set when the ad may next play and that
    // delete it.
    private static final int PLAYABLE = 1;
    private static final int DELETE = 2;

    /** One request as the server took it and answered it. */
    public static final class Request {
        /** ads, check, media, beacon, click, tracker, error, report, attributes, landing or unknown. */
        public final String kind;
        public final String path;
        public final Map<String, String> params;
        public final String body;
        public final int status;

        Request(String kind, String path, Map<String, String> params, String body, int status) {
            this.kind = kind;
            this.path = path;
            this.params = params;
            this.body = body;
            this.status = status;
        }

        @Override
        public String toString() {
            return kind + " " + status + " " + path + (params.isEmpty() ? "" : " " + params)
                    + (body.isEmpty() ? "" : " body " + body.replaceAll("\\s+", " "));
        }
    }

    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(String text) {
            return new Answer(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Answer empty(int status) {
            return new Answer(status, "text/plain", new byte[0]);
        }
    }

    /** Every request, in the order they came. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final JSONObject apps;
    private final JSONObject ads;
    private final Random random = new Random();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private AdServer(int port) throws IOException, JSONException {
        apps = new JSONObject(new String(resource("apps.json"), StandardCharsets.UTF_8));
        ads = new JSONObject(new String(resource("ads.json"), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on the loopback port given, or on a free one for 0. */
    public static AdServer start(int port) throws IOException {
        try {
            return new AdServer(port);
        } catch (JSONException e) {
            throw new IOException("adserver data: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the SDK's server setting (com.elvovia.ad.server). */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Starts the server on the port given as the first argument (0 or none: a free one). */
    public static void main(String[] args) throws IOException {
        AdServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("adserver at " + server.url());
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = AdServer.class.getResourceAsStream(DATA + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int at = pair.indexOf('=');
            params.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8),
                    at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String kind = kind(path, params);
        Answer answer;
        try {
            answer = answer(kind, path, params, base, exchange.getRequestHeaders().getFirst("Range"));
        } catch (JSONException | RuntimeException e) {
            answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        Request request = new Request(kind, path, params, body, answer.status);
        requests.add(request);
        System.out.println("adserver " + request);
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        answer.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private static String kind(String path, Map<String, String> params) {
        switch (path) {
            case "/ad": return "ads";
            case "/chk": return "check";
            case "/bc":
                // a redirect beacon (bc=1) or the click URL the SDK opens (tp: 3, redirect)
                return "1".equals(params.get("bc")) || "3".equals(params.get("tp")) ? "click" : "beacon";
            case "/err": return "error";
            case "/ander": return "report";
            case "/mua": return "attributes";
            default:
                String top = path.indexOf('/', 1) > 0 ? path.substring(1, path.indexOf('/', 1)) : "";
                switch (top) {
                    case "media": return "media";
                    case "tr": return "tracker";
                    case "landing": return "landing";
                    default: return "unknown";
                }
        }
    }

    private Answer answer(String kind, String path, Map<String, String> params, String base, String range)
            throws IOException, JSONException {
        String name = path.substring(path.indexOf('/', 1) + 1);
        switch (kind) {
            case "ads": return ads(params, base);
            case "check": return check(params);
            case "click": return click(params, base);
            case "attributes": return Answer.empty(apps.has(params.getOrDefault("i", "")) ? 200 : 403);
            case "media": return media(name, range);
            case "landing":
                String page = "<html><body><h1>" + name + "</h1><p>the advertiser's page</p></body></html>";
                return new Answer(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            case "unknown": return Answer.empty(404);
            default: return Answer.empty(200);
        }
    }

    /**
     * The app's config (all its slots), the ads of the slots that take one of the formats asked ("af")
     * but those the SDK holds ("cc"), each slot's ad weights, and for each held ad a delete when it is
     * no longer served, else leave to play again. An unknown app is refused (403); an app with no ad
     * for the formats asked gets an empty body (no fill).
     */
    private Answer ads(Map<String, String> params, String base) throws JSONException {
        JSONObject app = apps.optJSONObject(params.getOrDefault("i", ""));
        if (app == null) {
            return Answer.empty(403);
        }
        Set<String> asked = new HashSet<>(Arrays.asList(params.getOrDefault("af", "").split(",")));
        Set<String> held = new HashSet<>(Arrays.asList(params.getOrDefault("cc", "").split(",")));
        JSONArray configs = new JSONArray();
        JSONArray weights = new JSONArray();
        Map<String, JSONArray> slotsOfAd = new LinkedHashMap<>();
        JSONArray slots = app.getJSONArray("slots");
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            configs.put(new JSONObject().put("i", slot.getString("id")).put("f", slot.getJSONArray("formats"))
                    .put("chk", slot.optBoolean("check")).putOpt("df", slot.optJSONObject("playback")));
            if (!takesAny(slot, asked)) {
                continue;
            }
            JSONArray slotWeights = new JSONArray();
            JSONArray slotAds = slot.getJSONArray("ads");
            for (int a = 0; a < slotAds.length(); a++) {
                JSONObject entry = slotAds.getJSONObject(a);
                JSONObject ad = ads.getJSONObject(entry.getString("ad"));
                slotWeights.put(new JSONObject().put("a", ad.getInt("cm")).put("av", ad.getInt("cmv"))
                        .put("c", ad.getInt("cr")).put("s", entry.optInt("weight", 1)));
                if (!slotsOfAd.containsKey(entry.getString("ad"))) {
                    slotsOfAd.put(entry.getString("ad"), new JSONArray());
                }
                slotsOfAd.get(entry.getString("ad")).put(new JSONObject().put("s", slot.getString("id"))
                        .put("c", entry.getInt("content")));
            }
            weights.put(new JSONObject().put("i", slot.getString("id")).put("s", slotWeights));
        }
        if (slotsOfAd.isEmpty()) {
            return Answer.json("");
        }
        JSONArray items = new JSONArray();
        Set<String> served = new HashSet<>();
        for (Map.Entry<String, JSONArray> entry : slotsOfAd.entrySet()) {
            JSONObject ad = ads.getJSONObject(entry.getKey());
            served.add(ad.getInt("cm") + "-" + ad.getInt("cmv") + "-" + ad.getInt("cr"));
            if (!held.contains(ad.getInt("cm") + "-" + ad.getInt("cmv") + "-" + ad.getInt("cr"))) {
                JSONObject item = (JSONObject) absolute(ad, base);
                items.put(item.put("ots", entry.getKey()).put("ts", System.currentTimeMillis())
                        .put("scfg", entry.getValue()));
            }
        }
        JSONArray operations = new JSONArray();
        for (String id : held) {
            String[] parts = id.split("-");
            if (parts.length == 3) {
                // no frequency cap: a held ad still served may play again from now on
                JSONObject operation = served.contains(id)
                        ? new JSONObject().put("t", PLAYABLE).put("npt", 0) : new JSONObject().put("t", DELETE);
                operations.put(operation.put("a", Integer.parseInt(parts[0]))
                        .put("av", Integer.parseInt(parts[1])).put("c", Integer.parseInt(parts[2])));
            }
        }
        JSONObject config = new JSONObject().put("ds", configs).put("sn", true);
        return Answer.json(new JSONObject().put("ads", items).put("mcfg", config).put("cc", operations)
                .put("ss", weights).toString());
    }

    /**
     * Picks, by the slot's weights, one of the ads the SDK holds complete ("ads": a.av.c.type.state.id,
     * state 1) that the slot serves. Unknown app: 403; unknown slot or a format it lacks: 404; none of
     * its ads held: an empty body (no fill).
     */
    private Answer check(Map<String, String> params) throws JSONException {
        JSONObject app = apps.optJSONObject(params.getOrDefault("i", ""));
        if (app == null) {
            return Answer.empty(403);
        }
        JSONObject slot = null;
        JSONArray slots = app.getJSONArray("slots");
        for (int i = 0; i < slots.length(); i++) {
            if (slots.getJSONObject(i).getString("id").equals(params.get("sl"))) {
                slot = slots.getJSONObject(i);
            }
        }
        if (slot == null || !takesAny(slot, Collections.singleton(params.get("af")))) {
            return Answer.empty(404);
        }
        Set<String> held = new HashSet<>();
        for (String ad : params.getOrDefault("ads", "").split(",")) {
            String[] parts = ad.split("\\.");
            if (parts.length >= 5 && parts[4].equals("1")) {
                held.add(parts[0] + "." + parts[1] + "." + parts[2]);
            }
        }
        List<JSONObject> candidates = new ArrayList<>();
        int total = 0;
        JSONArray slotAds = slot.getJSONArray("ads");
        for (int a = 0; a < slotAds.length(); a++) {
            JSONObject ad = ads.getJSONObject(slotAds.getJSONObject(a).getString("ad"));
            if (held.contains(ad.getInt("cm") + "." + ad.getInt("cmv") + "." + ad.getInt("cr"))) {
                candidates.add(slotAds.getJSONObject(a));
                total += slotAds.getJSONObject(a).optInt("weight", 1);
            }
        }
        if (candidates.isEmpty()) {
            return Answer.json("");
        }
        int pick = random.nextInt(total);
        JSONObject chosen = candidates.get(0);
        for (JSONObject candidate : candidates) {
            chosen = candidate;
            pick -= candidate.optInt("weight", 1);
            if (pick < 0) {
                break;
            }
        }
        JSONObject ad = ads.getJSONObject(chosen.getString("ad"));
        return Answer.json(new JSONObject().put("ad", new JSONObject().put("a", ad.getInt("cm"))
                .put("av", ad.getInt("cmv")).put("c", ad.getInt("cr"))).toString());
    }

    /** A click beacon sends the browser on to its target ("to"), else to the ad's own ("au"), if any. */
    private Answer click(Map<String, String> params, String base) throws JSONException {
        JSONObject ad = ads.optJSONObject(params.getOrDefault("t", ""));
        String target = params.containsKey("to") ? params.get("to")
                : ad != null && ad.has("au") ? (String) absolute(ad.getString("au"), base) : null;
        if (target == null) {
            return Answer.empty(200);
        }
        Answer answer = Answer.empty(302);
        answer.headers.put("Location", target);
        return answer;
    }

    /** A media file, whole or from a "bytes=N-" range on (206). */
    private static Answer media(String name, String range) throws IOException {
        byte[] data = name.contains("/") ? null : resource("media/" + name);
        if (data == null) {
            return Answer.empty(404);
        }
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        if (range == null || !range.matches("bytes=\\d+-")) {
            return new Answer(200, type, data);
        }
        int from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from >= data.length) {
            return Answer.empty(416);
        }
        Answer answer = new Answer(206, type, Arrays.copyOfRange(data, from, data.length));
        answer.headers.put("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        return answer;
    }

    /** Whether the slot takes one of the format codes given. */
    private static boolean takesAny(JSONObject slot, Set<String> formats) throws JSONException {
        JSONArray codes = slot.getJSONArray("formats");
        for (int i = 0; i < codes.length(); i++) {
            if (formats.contains(codes.get(i).toString())) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the data with each path ("/...") made a URL on this server. */
    private static Object absolute(Object value, String base) throws JSONException {
        if (value instanceof String && ((String) value).startsWith("/")) {
            return base + value;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                copy.put(absolute(((JSONArray) value).get(i), base));
            }
            return copy;
        }
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, absolute(((JSONObject) value).get(key), base));
            }
            return copy;
        }
        return value;
    }
}
