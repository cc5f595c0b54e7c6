// The stand-in (replacement) server for the hosts the app cannot reach here: the Periscope API,
// its HLS playlists and segments, the trending listing page, Twitter status pages and the Twitter
// API. It answers every request from the broadcasts held in its data folder (BroadcastStore).
package stubs.server;

import static stubs.server.BroadcastStore.flag;
import static stubs.server.BroadcastStore.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public final class ReplacementServer {
    /** The property the app reads (AppConstants.serverUrl); it also marks the JVM's shared server. */
    public static final String URL_PROPERTY = "snagscope.server";
    public static final String DATA_PROPERTY = "snagscope.server.data";
    public static final String INTERVAL_PROPERTY = "snagscope.server.segmentIntervalMillis";
    /** A string literal is interned JVM-wide, so every class loader locks this same object. */
    private static final String SHARED_LOCK = "stubs.server.ReplacementServer.shared";
    private static final String[] BROADCAST_FIELDS = {"id", "user_display_name", "username",
            "n_total_watching", "status", "channel_name", "image_url_small", "state", "is_locked", "start"};
    private static final Pattern HLS = Pattern.compile("/hls/(\\w+)/(?:master\\.m3u8|(\\w+)/(playlist\\.m3u8|\\w+\\.ts))");
    /** How many of its latest segments a live playlist lists. */
    private static final int LIVE_WINDOW = 3;
    private static final Pattern STATUS_PAGE = Pattern.compile("/[^/]+/status/(\\d+)/?");
    /** Robolectric rewrites System.currentTimeMillis in classes it loads; a Clock reads real time. */
    private static final Clock CLOCK = Clock.systemUTC();
    private static ReplacementServer sharedInThisLoader;

    private final String url;
    private final BroadcastStore store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> liveClocks = new ConcurrentHashMap<>();
    /** Request tokens of sign-ins in progress: their callback URL and the verifier they expect. */
    private final Map<String, String[]> oauthTokens = new ConcurrentHashMap<>();
    /** Set through /_control/sign-in?refuse=1: request tokens are refused, as a failed sign-in is. */
    private volatile boolean refuseSignIn;

    private ReplacementServer(String url, File dataDir, HttpServer http, ExecutorService pool) {
        this.url = url;
        this.store = new BroadcastStore(dataDir);
        this.http = http;
        this.pool = pool;
    }

    /** Serves dataDir on 127.0.0.1:port (0: any free port), first making samples if it is empty. */
    public static ReplacementServer start(int port, File dataDir) throws IOException {
        new BroadcastStore(dataDir).createSamplesIfEmpty();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        ReplacementServer server = new ReplacementServer("http://127.0.0.1:" + http.getAddress().getPort(), dataDir, http, pool);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    /**
     * The JVM's one server for tests, started over a temp folder on first use. A class loader that
     * did not start it (Robolectric's sandbox) finds it through the system properties and gets a
     * view of it (same url and data folder); the first loader's instance keeps serving.
     */
    public static ReplacementServer shared() {
        synchronized (SHARED_LOCK) {
            String known = System.getProperty(URL_PROPERTY);
            String data = System.getProperty(DATA_PROPERTY);
            ReplacementServer mine = sharedInThisLoader;
            if (mine != null && mine.url.equals(known) && (mine.http != null || answers(known))) return mine;
            if (known != null && data != null && answers(known)) {
                return sharedInThisLoader = new ReplacementServer(known, new File(data), null, null);
            }
            try {
                ReplacementServer server = start(0, Files.createTempDirectory("snagscope-server").toFile());
                System.setProperty(DATA_PROPERTY, server.dataDir().getAbsolutePath());
                System.setProperty(URL_PROPERTY, server.url);
                return sharedInThisLoader = server;
            } catch (IOException e) {
                throw new IllegalStateException("replacement server did not start", e);
            }
        }
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url + "/").openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(3000);
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    public String url() {
        return url;
    }

    public File dataDir() {
        return store.dir();
    }

    /** Stops serving; a view of a server that another class loader started leaves it running. */
    public void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            if (url.equals(System.getProperty(URL_PROPERTY))) System.clearProperty(URL_PROPERTY);
        }
    }

    /** How often a live playlist grows by one segment: by default one segment duration (1 s). */
    public static long segmentIntervalMillis() {
        return Long.getLong(INTERVAL_PROPERTY, 1000L);
    }

    /** Restarts every live playlist at one segment (by request, as the server may be another loader's). */
    public void resetLive() throws IOException {
        ((HttpURLConnection) new URL(url + "/_control/reset-live").openConnection()).getResponseCode();
    }

    /** Makes the Twitter sign-in refuse (true) or give (false) request tokens, by request as above. */
    public void refuseSignIn(boolean refuse) throws IOException {
        ((HttpURLConnection) new URL(url + "/_control/sign-in?refuse=" + (refuse ? 1 : 0)).openConnection()).getResponseCode();
    }

    /** Arguments: [port (default 8089)] [data folder (default a new temp folder)]. */
    public static void main(String[] args) throws IOException {
        File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("snagscope-server").toFile();
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, dir);
        System.out.println(server.url() + " serving " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) {
        try {
            route(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        Matcher m;
        if (path.equals("/")) { // the trending listing page
            StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><body><h1>Hot broadcasts</h1>\n");
            for (JsonObject b : store.all()) {
                html.append("<p><a href=\"https://www.pscp.tv/w/").append(id(b)).append("\">")
                        .append(text(b, "user_display_name")).append("</a></p>\n");
            }
            send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>\n"));
        } else if ((m = STATUS_PAGE.matcher(path)).matches() && store.byStatusId(m.group(1)) != null) {
            JsonObject b = store.byStatusId(m.group(1));
            send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><body><p>" + text(b, "status")
                    + "</p>\n<a href=\"https://www.pscp.tv/w/" + id(b) + "\">Watch on Periscope</a>\n</body></html>\n");
        } else if (path.startsWith("/oauth/")) {
            oauth(ex, path.substring("/oauth/".length()), q);
        } else if (path.equals("/_control/reset-live")) {
            liveClocks.clear();
            json(ex, 200, obj());
        } else if (path.equals("/_control/sign-in")) {
            refuseSignIn = "1".equals(q.get("refuse"));
            json(ex, 200, obj());
        } else if (path.startsWith("/api/v2/")) {
            periscope(ex, path.substring("/api/v2/".length()), q);
        } else if (path.equals("/1.1/broadcasts/show.json")) {
            JsonObject found = obj();
            for (String id : q.getOrDefault("ids", "").split(",")) {
                JsonObject b = store.get(id.trim());
                if (b != null) found.add(id(b), broadcast(b));
            }
            json(ex, 200, obj("broadcasts", found));
        } else if (path.startsWith("/1.1/live_video_stream/status/")) { // key: a broadcast id or status id
            String key = path.substring("/1.1/live_video_stream/status/".length());
            JsonObject b = store.get(key) != null ? store.get(key) : store.byStatusId(key);
            if (b == null) json(ex, 404, obj("error", "no such stream"));
            else json(ex, 200, obj("source", obj("location", playlistUrl(b), "status", flag(b, "live") ? "LIVE_PUBLIC" : "ENDED")));
        } else if ((m = HLS.matcher(path)).matches() && store.get(m.group(1)) != null) {
            hls(ex, store.get(m.group(1)), m.group(2), m.group(3));
        } else if (path.startsWith("/img/") && path.endsWith(".jpg") && store.get(path.substring(5, path.length() - 4)) != null) {
            send(ex, 200, "image/jpeg", store.thumbnail(path.substring(5, path.length() - 4)));
        } else {
            send(ex, 404, "text/plain", "not found\n");
        }
    }

    /**
     * The Twitter sign-in stand-in (OAuth 1.0a, as twitter4j calls it): a request token, a sign-in
     * page that hands the verifier (or, on Cancel, "denied") to the app's callback, and an access
     * token for that verifier.
     */
    private void oauth(HttpExchange ex, String step, Map<String, String> q) throws IOException {
        Map<String, String> auth = new HashMap<>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
        while (m.find()) auth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        // twitter4j sends oauth_callback and oauth_verifier as form parameters in the POST body.
        if ("POST".equals(ex.getRequestMethod())) auth.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        if (step.equals("request_token") && refuseSignIn) {
            send(ex, 401, "text/plain", "Request token refused.");
        } else if (step.equals("request_token")) {
            String token = BroadcastStore.hex(BroadcastStore.random(8));
            oauthTokens.put(token, new String[]{auth.getOrDefault("oauth_callback", ""), BroadcastStore.hex(BroadcastStore.random(8))});
            send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + BroadcastStore.hex(BroadcastStore.random(8))
                    + "&oauth_callback_confirmed=true");
        } else if (step.equals("authorize") && oauthTokens.containsKey(q.get("oauth_token"))) {
            String[] pending = oauthTokens.get(q.get("oauth_token"));
            String callback = pending[0] + (pending[0].contains("?") ? "&" : "?");
            // Cancel, as Twitter's page does, hands the app's callback "denied" and no verifier.
            send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><body><a href=\"" + callback + "oauth_token="
                    + q.get("oauth_token") + "&oauth_verifier=" + pending[1] + "\">Sign in</a>\n<a href=\"" + callback
                    + "denied=" + q.get("oauth_token") + "\">Cancel</a></body></html>\n");
        } else if (step.equals("access_token") && oauthTokens.containsKey(auth.get("oauth_token"))
                && oauthTokens.get(auth.get("oauth_token"))[1].equals(auth.get("oauth_verifier"))) {
            oauthTokens.remove(auth.get("oauth_token"));
            send(ex, 200, "text/plain", "oauth_token=1860-" + BroadcastStore.hex(BroadcastStore.random(8)) + "&oauth_token_secret="
                    + BroadcastStore.hex(BroadcastStore.random(8)) + "&user_id=1860&screen_name=snag_user");
        } else {
            send(ex, 401, "text/plain", "invalid OAuth request\n");
        }
    }

    private void periscope(HttpExchange ex, String endpoint, Map<String, String> q) throws Exception {
        JsonObject body = "POST".equals(ex.getRequestMethod()) ? BroadcastStore.GSON.fromJson(
                new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class) : null;
        if (body == null) body = obj();
        String user = text(body, "user_name");
        if (endpoint.equals("loginTwitter") && (text(body, "session_key").isEmpty() || text(body, "session_secret").isEmpty())) {
            json(ex, 401, obj("error", "missing Twitter session"));
        } else if (endpoint.equals("loginTwitter")) {
            String cookie = BroadcastStore.hex(BroadcastStore.random(16));
            sessions.put(cookie, user);
            json(ex, 200, obj("cookie", cookie, "user", obj("username", user)));
        } else if (endpoint.equals("followingBroadcastFeed") ? !sessions.containsKey(text(body, "cookie"))
                : endpoint.equals("accessVideo") && !validCookie(ex.getRequestHeaders().getFirst("Cookie"))) {
            json(ex, 401, obj("error", "unknown session"));
        } else if (endpoint.equals("followingBroadcastFeed")) {
            JsonArray feed = new JsonArray();
            List<String> followed = store.following(sessions.get(text(body, "cookie")));
            for (JsonObject b : store.all()) if (followed.contains(text(b, "username"))) feed.add(broadcast(b));
            json(ex, 200, feed);
        } else {
            boolean latest = "true".equals(q.get("latest_replay_playlist")) || "true".equals(text(body, "latest_replay_playlist"));
            broadcastEndpoint(ex, endpoint, endpoint.equals("accessVideo") ? text(body, "broadcast_id")
                    : q.getOrDefault("stream_name", q.getOrDefault("broadcast_id", q.get("token"))), latest);
        }
    }

    /** The endpoints that answer about one broadcast. */
    private void broadcastEndpoint(HttpExchange ex, String endpoint, String token, boolean latest) throws IOException {
        JsonObject b = store.get(token);
        if (b == null) {
            json(ex, 404, obj("error", "no such broadcast"));
        } else if (endpoint.equals("getBroadcastPublic")) {
            JsonElement user = b.get("user") instanceof JsonObject ? b.get("user") : obj("username", text(b, "username"));
            json(ex, 200, obj("broadcast", broadcast(b), "user", user, "n_watching", b.has("n_watching") ? b.get("n_watching") : 0));
        } else if (endpoint.equals("accessVideoPublic") || endpoint.equals("accessVideo")) {
            JsonObject access = access(b);
            // A live broadcast asked for its latest replay playlist (trackback) gets the segments so far.
            if (flag(b, "live") && latest) {
                access.addProperty("replay_url", url + "/hls/" + id(b) + "/replay/playlist.m3u8");
            }
            access.add("broadcast", broadcast(b));
            json(ex, 200, access);
        } else if (endpoint.equals("getAccessPublic")) {
            json(ex, 200, access(b));
        } else if (endpoint.equals("hlsEncryptionKey")) {
            send(ex, 200, "application/octet-stream", BroadcastStore.hex(text(b, "key")));
        } else {
            json(ex, 404, obj("error", "no such endpoint"));
        }
    }

    /** Accepts a bare session cookie, or a "name=value;..." header with one as a value. */
    private boolean validCookie(String header) {
        for (String part : header == null ? new String[0] : header.split(";")) {
            if (sessions.containsKey(part.trim()) || sessions.containsKey(part.substring(part.indexOf('=') + 1).trim())) return true;
        }
        return false;
    }

    private JsonObject access(JsonObject b) {
        String session = BroadcastStore.hex(BroadcastStore.random(12));
        boolean live = flag(b, "live");
        JsonArray cookies = new JsonArray();
        cookies.add(obj("Name", "sid", "Value", session));
        return obj("type", live ? "StreamTypeWeb" : "StreamTypeReplay", "session", session,
                "replay_url", live ? null : playlistUrl(b), "hls_url", live ? playlistUrl(b) : null,
                "https_hls_url", live ? playlistUrl(b) : null, "cookies", cookies);
    }

    private String playlistUrl(JsonObject b) {
        return url + "/hls/" + id(b) + (flag(b, "live") ? "/live/playlist.m3u8" : "/master.m3u8");
    }

    /** The API's Broadcast object: the Broadcast fields of the metadata, image url made absolute. */
    private JsonObject broadcast(JsonObject b) {
        JsonObject o = obj();
        for (String field : BROADCAST_FIELDS) if (b.has(field)) o.add(field, b.get(field));
        String image = text(b, "image_url_small");
        o.addProperty("image_url_small", image.startsWith("http") ? image : url + "/img/" + id(b) + ".jpg");
        return o;
    }

    /**
     * Master playlist (variant null: one variant per segment folder, by relative URI, "main" for the broadcast's
     * own), media playlists (a folder: replay, "live": growing, "replay": a live one so far), segments.
     */
    private void hls(HttpExchange ex, JsonObject b, String variant, String file) throws Exception {
        String id = id(b);
        if (variant == null) { // the lowest bandwidth first
            StringBuilder master = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            List<String> folders = store.variantFolders(id);
            folders.sort(Comparator.comparingLong(folder -> store.bandwidth(id, folder)));
            for (String folder : folders) {
                String resolution = BroadcastStore.resolution(store.segments(id, folder).get(0));
                master.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(store.bandwidth(id, folder))
                        .append(resolution == null ? "" : ",RESOLUTION=" + resolution)
                        .append('\n').append(folder.isEmpty() ? "main" : folder).append("/playlist.m3u8\n");
            }
            send(ex, 200, "application/vnd.apple.mpegurl", master);
            return;
        }
        boolean live = variant.equals("live") || variant.equals("replay");
        List<File> segments = store.segments(id, live || variant.equals("main") ? "" : variant);
        if (!file.endsWith(".m3u8")) {
            File f = segments.stream().filter(s -> s.getName().equals(file)).findFirst().orElse(null);
            if (f == null) send(ex, 404, "text/plain", "not found\n");
            else send(ex, 200, "video/mp2t", BroadcastStore.segmentBytes(b, f));
            return;
        }
        int shown = segments.size();
        int first = 0;
        if (live) { // the first request starts the clock; one more segment per interval
            long now = CLOCK.millis();
            long started = liveClocks.computeIfAbsent(id, k -> now);
            shown = (int) Math.min(shown, 1 + (now - started) / Math.max(1, segmentIntervalMillis()));
            // A live playlist lists only its latest segments; the replay so far lists them all.
            if (variant.equals("live")) first = Math.max(0, shown - LIVE_WINDOW);
        }
        StringBuilder pl = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        if (flag(b, "encrypted")) {
            pl.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(url).append("/api/v2/hlsEncryptionKey?stream_name=")
                    .append(id).append("\",IV=0x").append(text(b, "iv").toLowerCase()).append('\n');
        }
        for (File f : segments.subList(first, shown)) pl.append("#EXTINF:1.000,\n").append(f.getName()).append('\n');
        send(ex, 200, "application/vnd.apple.mpegurl", variant.equals("live") ? pl : pl.append("#EXT-X-ENDLIST\n"));
    }

    /** A JSON object from name, value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v != null) o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : BroadcastStore.GSON.toJsonTree(v));
        }
        return o;
    }

    private static String id(JsonObject b) {
        return text(b, "id");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void json(HttpExchange ex, int code, JsonElement body) {
        send(ex, code, "application/json; charset=utf-8", BroadcastStore.GSON.toJson(body));
    }

    /** Sends a byte[] body as is, anything else as its UTF-8 text. */
    private static void send(HttpExchange ex, int code, String type, Object body) {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException e) {
            // the client went away
        }
    }
}
