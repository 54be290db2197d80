/*
 * Each request is read whole in handle, wrapped in a Request that parses a multipart or JSON body,
 * and routed by path under one shared lock, so all handlers run one at a time over the in-memory
 * maps. A handler either returns a JSON object, which is sent with status 200, or returns null
 * after writing its own response (GPX, images, files, routing answers). A thrown HubError becomes
 * its status with success false, and any other exception becomes 500. Before routing, failNext
 * counters can fail matching paths. Logins issue random access and refresh tokens mapped to a user
 * id, and changes bump per-user versions read by /sync-cursor.
 */
package hubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the hub backend and the other HTTPS servers the app calls (not part of the app).
 *
 * One HTTPS server on this machine answers every {@code *.example} host of the code (see
 * {@link HubSetup#HOSTS}); the app reaches it unchanged through the JVM's hosts file and trust store.
 * It keeps real state in memory: accounts, access and refresh tokens, my GPX folders and files
 * (content in {@code <dataDir>/gpx}), my locations, custom map layers, share links and a change
 * cursor; public GPX and locations for Discover, the feed (a post per public GPX) with likes,
 * comments, notifications and blocks, and signature tracks (public GPX marked
 * {@code signature_track}) with completions, ratings, comments and reports; services, news,
 * videos and events from {@code <dataDir>/content/<kind>.json} with event attendance and article
 * comments; "navigate to" destinations a portal POST sets and the app's answer clears.
 * Uploaded images go to {@code <dataDir>/www/uploads}. Any other GET is served as a file
 * from {@code <dataDir>/www/<host>/<path>} or {@code <dataDir>/www/<path>} (a directory serves its
 * {@code index.json}). Licence and subscription checks always answer "not licensed". The routing
 * servers' {@code /api/brouter} is answered by {@link BRouterService}.
 */
public final class HubServer {

    private static final String API = "/api/ios";
    private static final String FILE_HOST = "https://hub.example";

    private HttpsServer server;
    private ExecutorService pool;
    private File dataDir;
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();

    private int nextId = 1;
    private final Map<String, User> usersByEmail = new LinkedHashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();   // token -> user id
    private final Map<String, String> refreshTokens = new HashMap<>();  // refresh token -> user id
    private final List<String> resetRequests = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, JsonObject> positions = new HashMap<>();  // user id -> last location update
    private final Map<String, String> inviteLinks = new HashMap<>();   // invite link token -> group id

    /** One account with its own library. */
    private static final class User {
        String id, name, email, password, createdAt;
        final Map<Integer, Folder> folders = new LinkedHashMap<>();
        final Map<String, Gpx> gpx = new LinkedHashMap<>();
        final Map<String, JsonObject> locations = new LinkedHashMap<>();
        final Map<String, JsonObject> shareLinks = new LinkedHashMap<>();
        JsonArray customLayers = new JsonArray();
        long gpxVersion, locationsVersion, layersVersion;
        final Map<Integer, JsonObject> profileSlots = new LinkedHashMap<>();
        final Map<Integer, Long> profileSlotVersion = new HashMap<>();
        long profileVersion;
        final Map<String, JsonObject> progress = new LinkedHashMap<>();
    }

    private static final class Folder {
        int id;
        String name;
        Integer parentId;
    }

    private static final class Gpx {
        String id, title, description = "", color = "", createdAt;
        Integer folderId;
        boolean showOnMap, isPublic;
        long modified;
        JsonObject details = new JsonObject();
        String image1Url, image2Url;
        double distanceKm, firstLat, firstLon;
        int tracks, routes, waypoints;
    }

    /** A riders' group with its members, invites, chat, shared GPX and locations, events and map drawings. */
    private static final class Group {
        String id, name, description = "", imageUrl = "", ownerId, createdAt;
        final Map<String, String[]> members = new LinkedHashMap<>();  // membership id -> {user id, role, joined_at}
        final Map<String, String[]> invites = new LinkedHashMap<>();  // invite id -> {user id, invited by}
        final List<JsonObject> chat = new ArrayList<>();
        final Map<String, Integer> lastRead = new HashMap<>();
        final Map<String, JsonObject> sharedGpx = new LinkedHashMap<>();  // shared id -> {id, gpx_id, title, url, ...}
        final JsonArray sharedLocations = new JsonArray();
        final JsonArray events = new JsonArray();
        final Map<String, JsonObject> drawings = new LinkedHashMap<>();  // drawing id -> drawing
        String activeGpxUrl;
    }

    /** Thrown by a handler to answer with an error status and {error, error_code}. */
    private static final class HubError extends RuntimeException {
        final int code;
        final String errorCode;
        /** The device that holds the account, for a device conflict. */
        String activeDeviceName;

        HubError(int code, String message, String errorCode) {
            super(message);
            this.code = code;
            this.errorCode = errorCode;
        }
    }

    private static HubServer shared;

    /**
     * The one server of this JVM on port 443, where the app's URLs (no port) arrive; started on the
     * first call, so the start class and several test classes can share it.
     */
    public static synchronized HubServer startShared(File dataDir) throws Exception {
        if (shared == null) {
            HubServer s = new HubServer();
            s.start(443, dataDir);
            shared = s;
        }
        return shared;
    }

    /** Starts listening on the loopback address at port (443 for the app's URLs); data lives in dataDir. */
    public synchronized void start(int port, File dataDir) throws Exception {
        this.dataDir = dataDir;
        new File(dataDir, "gpx").mkdirs();
        new File(dataDir, "www/uploads").mkdirs();
        String trust = System.getProperty("javax.net.ssl.trustStore");
        File keyDir = trust != null ? new File(trust).getAbsoluteFile().getParentFile() : dataDir;
        HubSetup.ensure(keyDir);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(keyDir, HubSetup.SERVER_STORE))) {
            ks.load(in, HubSetup.STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, HubSetup.STORE_PASSWORD.toCharArray());
        SSLContext ssl = tlsContext();
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(QueryEscapingTls.wrap(ssl)));
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    /**
     * Conscrypt's TLS when it is on the class path (Robolectric brings it and puts it first among the
     * security providers), else the JDK's. The JDK's own engine fails once Conscrypt is first: it
     * asks the first provider for EC parameters of curves Conscrypt does not know.
     */
    private static SSLContext tlsContext() throws Exception {
        try {
            Provider conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt")
                    .getMethod("newProvider").invoke(null);
            return SSLContext.getInstance("TLS", conscrypt);
        } catch (ClassNotFoundException e) {
            return SSLContext.getInstance("TLS");
        }
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
        pool = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The data folder; files under {@code www/<host>/<path>} are served to GETs. */
    public File getDataDir() {
        return dataDir;
    }

    /** Ends every access token (refresh tokens stay), so the next call gets 401 token_expired. */
    public void expireAccessTokens() {
        synchronized (lock) {
            accessTokens.clear();
        }
    }

    /** Content reports received through /report, oldest first. */
    public List<JsonObject> getReports() {
        synchronized (lock) {
            return new ArrayList<>(reports);
        }
    }

    /** Addresses for which a password reset was asked. */
    public List<String> getResetRequests() {
        synchronized (lock) {
            return new ArrayList<>(resetRequests);
        }
    }

    // ── Dispatch ─────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            Request r = new Request(ex, host, path, method, query, body);
            JsonObject out;
            synchronized (lock) {
                out = route(r);
            }
            if (out != null) send(ex, 200, out);
        } catch (HubError e) {
            JsonObject err = new JsonObject();
            err.addProperty("success", false);
            err.addProperty("error", e.getMessage());
            if (e.errorCode != null) err.addProperty("error_code", e.errorCode);
            if (e.activeDeviceName != null) err.addProperty("active_device_name", e.activeDeviceName);
            send(ex, e.code, err);
        } catch (Exception e) {
            JsonObject err = new JsonObject();
            err.addProperty("success", false);
            err.addProperty("error", "Server error: " + e);
            send(ex, 500, err);
        } finally {
            ex.close();
        }
    }

    private static final class Request {
        final HttpExchange ex;
        final String host, path, method;
        final Map<String, String> query;
        final byte[] body;
        Map<String, Part> parts;
        JsonObject json;

        Request(HttpExchange ex, String host, String path, String method, Map<String, String> query, byte[] body) {
            this.ex = ex;
            this.host = host;
            this.path = path;
            this.method = method;
            this.query = query;
            this.body = body;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parts = parseMultipart(type, body);
            } else if (body.length > 0) {
                try {
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    json = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                } catch (RuntimeException notJson) {
                    json = new JsonObject();
                }
            }
            if (json == null) json = new JsonObject();
        }

        /** A field of the JSON body, a multipart text part or a query parameter. */
        String field(String key) {
            if (parts != null && parts.containsKey(key) && parts.get(key).fileName == null) {
                return new String(parts.get(key).data, StandardCharsets.UTF_8);
            }
            JsonElement e = json.get(key);
            if (e != null && !e.isJsonNull()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            return query.get(key);
        }

        boolean has(String key) {
            return (parts != null && parts.containsKey(key)) || json.has(key) || query.containsKey(key);
        }

        String bearer() {
            String a = ex.getRequestHeaders().getFirst("Authorization");
            if (a != null && a.startsWith("Bearer ")) return a.substring(7).trim();
            return ex.getRequestHeaders().getFirst("X-User-Token");
        }
    }

    private JsonObject route(Request r) throws IOException {
        String p = r.path;
        checkFailure(p);
        if (p.startsWith("/api/license.php")) return notLicensed();
        if (p.startsWith("/api/subscription.php")) {
            if ("report".equals(r.query.get("action"))) return ok();
            JsonObject o = notLicensed();
            o.addProperty("has_subscription", false);
            return o;
        }
        if (p.startsWith(API + "/")) {
            return api(r, p.substring(API.length()));
        }
        if (p.equals("/api/profile-settings-catalog.php")) {
            auth(r);
            JsonObject o = ok();
            o.addProperty("accepted", true);
            return o;
        }
        if (p.equals("/api/profile-version.php")) {
            JsonObject o = ok();
            o.addProperty("version", auth(r).profileVersion);
            return o;
        }
        if (p.equals("/api/profile-sync.php")) return profileSync(r, auth(r));
        if (p.equals("/api/profile-photo.php")) return profilePhoto(r, auth(r));
        if (p.startsWith("/api/personal-progress-sync")) return personalProgress(r, auth(r));
        if (p.startsWith("/api/signature-track-")) return signatureTrack(r, auth(r), p);
        if (p.equals("/api/lora_relay.php")) {
            // A rider heard only over LoRa, relayed by a group member: stored as that rider's position.
            auth(r);
            String who = r.field("relay_user_id");
            if (who == null || !usersById.containsKey(who)) throw new HubError(404, "Unknown rider", null);
            JsonObject pos = new JsonObject();
            pos.addProperty("share_location", true);
            pos.addProperty("location", r.field("lat") + "," + r.field("lon"));
            pos.addProperty("speed", Double.parseDouble(String.valueOf(r.field("speed"))));
            pos.addProperty("help", Boolean.parseBoolean(r.field("needs_help")));
            pos.addProperty("last_update", r.has("position_epoch_ms") ? Long.parseLong(r.field("position_epoch_ms")) : System.currentTimeMillis());
            pos.addProperty("received_ms", System.currentTimeMillis());
            positions.put(who, pos);
            return ok();
        }
        if (p.equals("/api/brouter")) {
            BRouterService.answer(r.ex, dataDir, r.query);
            return null;
        }
        if ("GET".equals(r.method) || "HEAD".equals(r.method)) {
            serveFile(r);
            return null;
        }
        throw new HubError(404, "Not found", null);
    }

    private final Map<String, JsonObject> navDestinations = new HashMap<>();  // user id -> destination sent from the portal

    private JsonObject api(Request r, String p) throws IOException {
        switch (p) {
            case "/auth/login": return login(r);
            case "/auth/register": return register(r);
            case "/auth/refresh": return refresh(r);
            case "/auth/forgot-password": return forgotPassword(r);
            default: break;
        }
        User u = auth(r);
        JsonObject open = publicApi(r, u, p);
        if (open != null) return open;
        if (p.equals("/user/me")) {
            JsonObject o = ok();
            o.add("data", userJson(u));
            return o;
        }
        if (p.equals("/my-gpx")) return "GET".equals(r.method) ? myGpxGet(r, u) : myGpxPost(r, u);
        Matcher m = Pattern.compile("^/gpx/([^/]+)/content$").matcher(p);
        if (m.matches()) {
            sendGpx(r, u, URLDecoder.decode(m.group(1), "UTF-8"));
            return null;
        }
        if (p.equals("/roadbook")) {
            JsonObject o = ok();
            String action = r.field("action");
            // The rider's roadbooks are the entries of <dataDir>/roadbooks/index.json (none when absent).
            File rbIndex = new File(dataDir, "roadbooks/index.json");
            if ("list".equals(action)) o.add("roadbooks", rbIndex.isFile()
                    ? JsonParser.parseString(new String(Files.readAllBytes(rbIndex.toPath()), StandardCharsets.UTF_8)) : new JsonArray());
            if ("list_collected".equals(action)) o.add("roadbooks", new JsonArray());
            return o;
        }
        Matcher rbm = Pattern.compile("^/roadbook/([^/.]+)/content$").matcher(p);
        File rbFile = rbm.matches() ? new File(dataDir, "roadbooks/" + rbm.group(1) + ".gpx") : null;
        if (rbFile != null && rbFile.isFile()) {
            r.ex.getResponseHeaders().set("Content-Type", "application/gpx+xml");
            sendBytes(r.ex, 200, Files.readAllBytes(rbFile.toPath()));
            return null;
        }
        if (p.startsWith("/roadbook/")) throw new HubError(404, "Roadbook not found", null);
        if (p.equals("/my-locations")) return "GET".equals(r.method) ? myLocationsGet(r, u) : myLocationsPost(r, u);
        if (p.equals("/custom-layers")) {
            JsonObject o = ok();
            if ("POST".equals(r.method)) {
                JsonArray layers = r.json.has("layers") && r.json.get("layers").isJsonArray()
                        ? r.json.getAsJsonArray("layers") : new JsonArray();
                u.customLayers = layers;
                u.layersVersion++;
                o.addProperty("count", layers.size());
            } else {
                o.add("layers", u.customLayers);
            }
            return o;
        }
        if (p.equals("/sync-cursor")) {
            JsonObject cursor = new JsonObject();
            cursor.addProperty("gpx", u.gpxVersion);
            cursor.addProperty("locations", u.locationsVersion);
            cursor.addProperty("custom_layers", u.layersVersion);
            JsonObject data = new JsonObject();
            data.add("cursor", cursor);
            JsonObject o = ok();
            o.add("data", data);
            return o;
        }
        if (p.equals("/groups") || p.startsWith("/groups/")) return groupsApi(r, u, p);
        if (p.equals("/location-update")) {
            JsonObject d = r.json.has("data") && r.json.get("data").isJsonObject() ? r.json.getAsJsonObject("data") : r.json;
            JsonObject pos = positions.containsKey(u.id) ? positions.get(u.id) : new JsonObject();
            // One device posts for an account: another device is refused while the holder shared
            // within the last minute, unless it claims the account (force_claim).
            if (pos.has("device_id") && d.has("device_id") && !pos.get("device_id").equals(d.get("device_id"))
                    && pos.has("share_location") && pos.get("share_location").getAsBoolean()
                    && System.currentTimeMillis() - pos.get("received_ms").getAsLong() < 60_000L
                    && !(d.has("force_claim") && d.get("force_claim").getAsBoolean())) {
                HubError conflict = new HubError(409, "device_conflict", null);
                if (pos.has("device_name")) conflict.activeDeviceName = pos.get("device_name").getAsString();
                throw conflict;
            }
            for (Map.Entry<String, JsonElement> e : d.entrySet()) pos.add(e.getKey(), e.getValue());
            pos.addProperty("received_ms", System.currentTimeMillis());
            positions.put(u.id, pos);
            return ok();
        }
        if (p.equals("/report")) {
            String reason = r.field("reason");
            if (r.field("content_type") == null || r.field("content_id") == null || reason == null) {
                throw new HubError(400, "content_type, content_id and reason are required", null);
            }
            JsonObject rep = r.json.deepCopy();
            rep.addProperty("reporter_id", u.id);
            rep.addProperty("created_at", iso(System.currentTimeMillis()));
            reports.add(rep);
            return message("Report submitted. Thank you.");
        }
        if (p.equals("/navigate-to")) {
            // The portal sets a destination (action "set"); the app's answer to it clears it.
            JsonObject o = ok();
            JsonObject dest = navDestinations.get(u.id);
            if ("GET".equals(r.method)) {
                JsonObject data = new JsonObject();
                data.addProperty("has_destination", dest != null);
                if (dest != null) data.add("destination", dest);
                o.add("data", data);
            } else if ("set".equals(r.field("action"))) {
                dest = new JsonObject();
                dest.addProperty("id", String.valueOf(nextId++));
                dest.addProperty("lat", Double.parseDouble(r.field("lat")));
                dest.addProperty("lng", Double.parseDouble(r.field("lng")));
                dest.addProperty("name", r.field("name") == null ? "" : r.field("name"));
                navDestinations.put(u.id, dest);
                o.add("destination", dest);
            } else if (dest != null && dest.get("id").getAsString().equals(r.field("destination_id"))) {
                navDestinations.remove(u.id);
            }
            return o;
        }
        throw new HubError(404, "Not found", null);
    }

    // ── Discover, social and signature tracks (public content) ───────────────

    private final Map<String, java.util.Set<String>> postLikes = new HashMap<>();        // post id -> user ids
    private final Map<String, List<JsonObject>> postComments = new HashMap<>();          // post or article id -> comments
    private final Map<String, java.util.Set<String>> gpxCollections = new HashMap<>();   // gpx id -> user ids
    private final Map<String, java.util.Set<String>> locationFavourites = new HashMap<>(); // location id -> user ids
    private final Map<String, List<JsonObject>> notifications = new HashMap<>();         // user id -> notifications
    private final Map<String, JsonObject> completions = new HashMap<>();                 // user id + ":" + track id
    private final Map<String, JsonObject> trackRatings = new HashMap<>();                // user id + ":" + track id
    private final Map<String, List<JsonObject>> trackComments = new HashMap<>();         // track id -> comments
    private final Map<String, java.util.Set<String>> trackRiders = new HashMap<>();      // track id -> riding user ids
    private final List<JsonObject> trackReports = new ArrayList<>();
    private final Map<String, int[]> failures = new LinkedHashMap<>();                   // path prefix -> {status, count}
    private final Map<String, java.util.Set<String>> blocked = new HashMap<>();          // user id -> user ids they block
    private final Map<String, java.util.Set<String>> eventAttendees = new HashMap<>();   // event id -> attending user ids

    /**
     * The next {@code times} requests whose path starts with {@code pathPrefix} answer
     * {@code status} (an outage of that endpoint), for tests of the app's retries.
     */
    public void failNext(String pathPrefix, int status, int times) {
        synchronized (lock) {
            failures.put(pathPrefix, new int[]{status, times});
        }
    }

    /** Signature-track completions the server has taken, for tests. */
    public List<JsonObject> getCompletions() {
        synchronized (lock) {
            return new ArrayList<>(completions.values());
        }
    }

    private void checkFailure(String path) {
        for (Map.Entry<String, int[]> e : failures.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getValue()[1] > 0) {
                e.getValue()[1]--;
                throw new HubError(e.getValue()[0], "Service unavailable", null);
            }
        }
    }

    /** The public hub: Discover lists and details, the feed with likes and comments, collections. */
    private JsonObject publicApi(Request r, User u, String p) throws IOException {
        boolean get = "GET".equals(r.method);
        Matcher m;
        if (p.equals("/gpx") && get) {
            List<JsonObject> items = new ArrayList<>();
            for (Gpx g : publicGpx(false)) items.add(publicGpxJson(g, u));
            return page(r, items);
        }
        if ((m = Pattern.compile("^/gpx/([^/]+)$").matcher(p)).matches() && get) {
            Gpx g = findGpx(URLDecoder.decode(m.group(1), "UTF-8"), u);
            JsonObject o = ok();
            o.add("data", publicGpxJson(g, u));
            return o;
        }
        if (p.equals("/signature-tracks") && get) {
            List<JsonObject> items = new ArrayList<>();
            for (Gpx g : publicGpx(true)) items.add(trackJson(g, u));
            return page(r, items);
        }
        if ((m = Pattern.compile("^/signature-tracks/([^/]+)$").matcher(p)).matches() && get) {
            Gpx g = findGpx(URLDecoder.decode(m.group(1), "UTF-8"), u);
            JsonObject o = ok();
            o.add("data", trackDetailJson(g, u));
            return o;
        }
        if (p.equals("/locations") && get) {
            List<JsonObject> items = new ArrayList<>();
            for (User owner : usersById.values()) {
                for (JsonObject l : owner.locations.values()) {
                    if (l.has("is_public") && l.get("is_public").getAsBoolean()) items.add(publicLocationJson(owner, l));
                }
            }
            return page(r, items);
        }
        if ((m = Pattern.compile("^/locations/([^/]+)$").matcher(p)).matches() && get) {
            String id = URLDecoder.decode(m.group(1), "UTF-8");
            for (User owner : usersById.values()) {
                JsonObject l = owner.locations.get(id);
                if (l != null && (owner == u || (l.has("is_public") && l.get("is_public").getAsBoolean()))) {
                    JsonObject o = ok();
                    o.add("data", publicLocationJson(owner, l));
                    return o;
                }
            }
            throw new HubError(404, "Location not found", null);
        }
        // Services, news, videos and events are the items of <dataDir>/content/<kind>.json (none: empty).
        if ((m = Pattern.compile("^/(services|news|videos|events)(?:/([^/]+))?$").matcher(p)).matches() && get) {
            List<JsonObject> items = content(m.group(1));
            if (m.group(2) == null) return page(r, items);
            for (JsonObject item : items) {
                if (URLDecoder.decode(m.group(2), "UTF-8").equals(str(item, "id"))) {
                    JsonObject o = ok();
                    o.add("data", item);
                    return o;
                }
            }
            throw new HubError(404, "Not found", null);
        }
        if (p.equals("/event-attendance")) {
            String id = r.field("event_id");
            JsonObject event = null;
            for (JsonObject e : content("events")) if (id != null && id.equals(str(e, "id"))) event = e;
            if (event == null) throw new HubError(404, "Event not found", null);
            java.util.Set<String> going = eventAttendees.computeIfAbsent(id, k -> new TreeSet<>());
            int fromFile = event.get("attendee_count").getAsInt() - going.size();
            if ("toggle".equals(r.field("action")) && !going.remove(u.id)) going.add(u.id);
            JsonObject o = ok();
            o.addProperty("attending", going.contains(u.id));
            o.addProperty("count", fromFile + going.size());
            return o;
        }
        if ((m = Pattern.compile("^/users/([^/]+)/block$").matcher(p)).matches()) {
            String other = URLDecoder.decode(m.group(1), "UTF-8");
            if (!usersById.containsKey(other) || other.equals(u.id)) throw new HubError(404, "User not found", null);
            java.util.Set<String> mine = blocked.computeIfAbsent(u.id, k -> new TreeSet<>());
            if ("DELETE".equals(r.method)) mine.remove(other); else mine.add(other);
            return message("DELETE".equals(r.method) ? "User unblocked" : "User blocked");
        }
        if (p.equals("/feed") && get) {
            // Posts of users blocked either way are left out.
            List<JsonObject> items = new ArrayList<>();
            List<Gpx> all = publicGpx(false);
            for (int i = all.size() - 1; i >= 0; i--) {
                User owner = ownerOf(all.get(i));
                if (blocked.getOrDefault(u.id, new TreeSet<>()).contains(owner.id)
                        || blocked.getOrDefault(owner.id, new TreeSet<>()).contains(u.id)) continue;
                items.add(postJson(all.get(i), u));
            }
            return page(r, items);
        }
        if (p.equals("/feed/like")) {
            String postId = r.field("post_id");
            User owner = postOwner(postId);
            java.util.Set<String> likes = postLikes.computeIfAbsent(postId, k -> new TreeSet<>());
            boolean liked = !likes.remove(u.id);
            if (liked) {
                likes.add(u.id);
                if (!owner.id.equals(u.id)) notify(owner, u, "like", postId);
            }
            JsonObject o = ok();
            o.addProperty("liked", liked);
            o.addProperty("like_count", likes.size());
            return o;
        }
        if (p.equals("/feed/comments") && get) {
            postOwner(r.field("post_id"));
            return comments(r.field("post_id"));
        }
        if (p.equals("/feed/comment")) {
            String postId = r.field("post_id");
            User owner = postOwner(postId);
            addComment(postId, u, r.field("content"));
            if (!owner.id.equals(u.id)) notify(owner, u, "comment", postId);
            return ok();
        }
        if (p.equals("/comments")) {
            String key = r.field("article_type") + ":" + r.field("article_id");
            if (get) return comments(key);
            addComment(key, u, r.field("content") != null ? r.field("content") : r.field("comment"));
            return ok();
        }
        if (p.equals("/feed-notifications")) {
            List<JsonObject> mine = notifications.computeIfAbsent(u.id, k -> new ArrayList<>());
            if (!get) {
                for (JsonObject n : mine) n.addProperty("is_read", true);
                return ok();
            }
            JsonObject o = ok();
            JsonArray arr = new JsonArray();
            for (int i = mine.size() - 1; i >= 0; i--) arr.add(mine.get(i));
            o.add("notifications", arr);
            return o;
        }
        if (p.equals("/gpx-collection")) {
            String id = r.field("gpx_id");
            findGpx(id, u);
            java.util.Set<String> set = gpxCollections.computeIfAbsent(id, k -> new TreeSet<>());
            if ("toggle".equals(r.field("action")) && !set.remove(u.id)) set.add(u.id);
            JsonObject o = ok();
            o.addProperty("in_collection", set.contains(u.id));
            o.addProperty("count", set.size());
            return o;
        }
        if (p.equals("/favorite-locations")) {
            String id = r.field("location_id");
            java.util.Set<String> set = locationFavourites.computeIfAbsent(id, k -> new TreeSet<>());
            String action = r.field("action");
            if ("add".equals(action)) set.add(u.id);
            else if ("remove".equals(action)) set.remove(u.id);
            JsonObject o = ok();
            o.addProperty("in_favorites", set.contains(u.id));
            return o;
        }
        return null;
    }

    /**
     * The items of {@code <dataDir>/content/<kind>.json} (a JSON array; none when absent), with the
     * attendance and article comments kept here added to their counts.
     */
    private List<JsonObject> content(String kind) throws IOException {
        File f = new File(dataDir, "content/" + kind + ".json");
        List<JsonObject> out = new ArrayList<>();
        if (!f.isFile()) return out;
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                .getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            String id = str(o, "id");
            if ("events".equals(kind)) {
                o.addProperty("attendee_count", (o.has("attendee_count") ? o.get("attendee_count").getAsInt() : 0)
                        + eventAttendees.getOrDefault(id, new TreeSet<>()).size());
            }
            if ("news".equals(kind)) {
                o.addProperty("comment_count", (o.has("comment_count") ? o.get("comment_count").getAsInt() : 0)
                        + postComments.getOrDefault("news:" + id, new ArrayList<>()).size());
            }
            out.add(o);
        }
        return out;
    }

    /** Public GPX of every account (only signature tracks when asked), oldest first. */
    private List<Gpx> publicGpx(boolean signatureOnly) {
        List<Gpx> out = new ArrayList<>();
        for (User owner : usersById.values()) {
            for (Gpx g : owner.gpx.values()) {
                if (!g.isPublic) continue;
                if (signatureOnly && !isSignatureTrack(g)) continue;
                out.add(g);
            }
        }
        return out;
    }

    private static boolean isSignatureTrack(Gpx g) {
        JsonElement e = g.details.get("signature_track");
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    /** One's own GPX, or a public one of another account. */
    private Gpx findGpx(String id, User u) {
        if (id != null && u.gpx.containsKey(id)) return u.gpx.get(id);
        for (User owner : usersById.values()) {
            Gpx g = id == null ? null : owner.gpx.get(id);
            if (g != null && g.isPublic) return g;
        }
        throw new HubError(404, "GPX file not found", null);
    }

    private User ownerOf(Gpx g) {
        for (User owner : usersById.values()) if (owner.gpx.get(g.id) == g) return owner;
        return null;
    }

    private JsonObject publicGpxJson(Gpx g, User viewer) {
        User owner = ownerOf(g);
        JsonObject o = gpxJson(owner, g);
        o.addProperty("user_id", owner.id);
        o.addProperty("user_name", owner.name);
        java.util.Set<String> saves = gpxCollections.get(g.id);
        o.addProperty("save_count", saves == null ? 0 : saves.size());
        List<JsonObject> c = postComments.get("gpx-" + g.id);
        o.addProperty("comment_count", c == null ? 0 : c.size());
        if (isSignatureTrack(g)) o.addProperty("signature_track_id", g.id);
        return o;
    }

    private JsonObject trackJson(Gpx g, User viewer) {
        User owner = ownerOf(g);
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("title", g.title);
        o.addProperty("summary", g.description);
        o.addProperty("owner_name", owner.name);
        o.addProperty("distance_km", Math.round(g.distanceKm * 100) / 100.0);
        java.util.Set<String> riders = trackRiders.get(g.id);
        o.addProperty("ridden_count", riders == null ? 0 : riders.size());
        JsonObject done = completions.get(viewer.id + ":" + g.id);
        if (done != null) {
            JsonObject c = new JsonObject();
            c.add("coverage_pct", done.get("coverage_pct"));
            c.add("best_coverage_pct", done.get("best_coverage_pct"));
            c.add("completed", done.get("completed"));
            c.add("completed_at", done.get("completed_at"));
            o.add("my_completion", c);
        }
        double q = 0;
        int n = 0;
        for (Map.Entry<String, JsonObject> e : trackRatings.entrySet()) {
            if (!e.getKey().endsWith(":" + g.id)) continue;
            q += e.getValue().get("quality").getAsInt();
            n++;
        }
        o.addProperty("rating_avg", n == 0 ? 0 : q / n);
        o.addProperty("rating_count", n);
        return o;
    }

    /** The detail shape of a signature track: the list's figures under owner{}, gpx{} and stats{}. */
    private JsonObject trackDetailJson(Gpx g, User viewer) {
        JsonObject list = trackJson(g, viewer);
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "title", "summary", "my_completion"}) if (list.has(k)) o.add(k, list.get(k));
        o.addProperty("gpx_id", g.id);
        o.addProperty("created_at", g.createdAt);
        User owner = ownerOf(g);
        JsonObject ownerJson = new JsonObject();
        ownerJson.addProperty("id", owner.id);
        ownerJson.addProperty("name", owner.name);
        o.add("owner", ownerJson);
        JsonObject gpx = gpxJson(owner, g);
        JsonObject gpxPart = new JsonObject();
        for (String k : new String[]{"country", "continent", "difficulty", "distance_km", "off_road_percentage",
                "first_point_lat", "first_point_lon", "tracks_count", "routes_count", "waypoints_count", "image1_url"}) {
            if (gpx.has(k)) gpxPart.add(k, gpx.get(k));
        }
        o.add("gpx", gpxPart);
        JsonObject stats = new JsonObject();
        java.util.Set<String> saves = gpxCollections.get(g.id);
        stats.addProperty("collected_count", saves == null ? 0 : saves.size());
        for (String k : new String[]{"ridden_count", "rating_avg", "rating_count"}) stats.add(k, list.get(k));
        o.add("stats", stats);
        return o;
    }

    private JsonObject publicLocationJson(User owner, JsonObject l) {
        JsonObject o = l.deepCopy();
        o.addProperty("user_id", owner.id);
        o.addProperty("user_name", owner.name);
        java.util.Set<String> favs = locationFavourites.get(l.get("id").getAsString());
        o.addProperty("save_count", favs == null ? 0 : favs.size());
        return o;
    }

    /** A feed post is the publication of a public GPX: "gpx-" + its id. */
    private JsonObject postJson(Gpx g, User viewer) {
        User owner = ownerOf(g);
        String id = "gpx-" + g.id;
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", "gpx");
        o.addProperty("user_id", owner.id);
        o.addProperty("user_name", owner.name);
        o.addProperty("content", g.description);
        o.addProperty("reference_title", g.title);
        java.util.Set<String> likes = postLikes.get(id);
        o.addProperty("like_count", likes == null ? 0 : likes.size());
        o.addProperty("is_liked", likes != null && likes.contains(viewer.id));
        List<JsonObject> c = postComments.get(id);
        o.addProperty("comment_count", c == null ? 0 : c.size());
        o.addProperty("is_own", owner == viewer);
        o.addProperty("created_at", g.createdAt);
        return o;
    }

    private User postOwner(String postId) {
        if (postId != null && postId.startsWith("gpx-")) {
            for (User owner : usersById.values()) {
                Gpx g = owner.gpx.get(postId.substring(4));
                if (g != null && g.isPublic) return owner;
            }
        }
        throw new HubError(404, "Post not found", null);
    }

    private JsonObject comments(String key) {
        JsonArray arr = new JsonArray();
        for (JsonObject c : postComments.getOrDefault(key, new ArrayList<>())) arr.add(c);
        JsonObject o = ok();
        o.add("comments", arr);
        return o;
    }

    private void addComment(String key, User u, String text) {
        if (text == null || text.trim().isEmpty()) throw new HubError(400, "Comment is empty", null);
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(nextId++));
        c.addProperty("user_id", u.id);
        c.addProperty("user_name", u.name);
        c.addProperty("content", text.trim());
        c.addProperty("created_at", iso(System.currentTimeMillis()));
        postComments.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
    }

    private void notify(User to, User from, String type, String postId) {
        JsonObject n = new JsonObject();
        n.addProperty("id", String.valueOf(nextId++));
        n.addProperty("type", type);
        n.addProperty("post_id", postId);
        n.addProperty("user_name", from.name);
        n.addProperty("is_read", false);
        n.addProperty("created_at", iso(System.currentTimeMillis()));
        notifications.computeIfAbsent(to.id, k -> new ArrayList<>()).add(n);
    }

    /** One page of a list: ?page (from 1) and ?per_page (10), with has_more; ?country and ?continent filter. */
    private static JsonObject page(Request r, List<JsonObject> all) {
        for (String key : new String[]{"country", "continent"}) {
            String want = r.query.get(key);
            if (want == null || want.isEmpty()) continue;
            List<JsonObject> kept = new ArrayList<>();
            for (JsonObject o : all) {
                if (o.has(key) && o.get(key).isJsonPrimitive() && want.equalsIgnoreCase(o.get(key).getAsString())) kept.add(o);
            }
            all = kept;
        }
        Integer page = intOrNull(r.query.get("page"));
        Integer per = intOrNull(r.query.get("per_page"));
        int p = page == null || page < 1 ? 1 : page;
        int n = per == null || per < 1 ? 10 : per;
        JsonArray items = new JsonArray();
        for (int i = (p - 1) * n; i < Math.min(all.size(), p * n); i++) items.add(all.get(i));
        JsonObject o = ok();
        o.add("items", items);
        o.addProperty("has_more", p * n < all.size());
        o.addProperty("total", all.size());
        return o;
    }

    /**
     * Signature-track completion, ratings, comments, reports and ride presence. Coverage is
     * measured the app's way: the track's line sampled every 50 m, a sample covered by a ride
     * point within 100 m; 80 % completes it.
     */
    private JsonObject signatureTrack(Request r, User u, String p) throws IOException {
        String trackId = r.field("signature_track_id") != null ? r.field("signature_track_id") : r.field("track_id");
        if (trackId == null) throw new HubError(400, "signature_track_id is required", null);
        Gpx g = findGpx(trackId, u);
        if (!isSignatureTrack(g)) throw new HubError(404, "Not a signature track", null);
        String key = u.id + ":" + g.id;
        String action = r.field("action");
        JsonObject o = ok();
        if (p.startsWith("/api/signature-track-completion")) {
            if ("reset".equals(action)) {
                completions.remove(key);
                return o;
            }
            JsonArray ride = r.json.has("gps_track") && r.json.get("gps_track").isJsonArray()
                    ? r.json.getAsJsonArray("gps_track") : new JsonArray();
            List<double[]> samples = sampleLine(new String(Files.readAllBytes(gpxFile(g.id).toPath()),
                    StandardCharsets.UTF_8));
            int covered = 0;
            for (double[] s : samples) {
                for (JsonElement e : ride) {
                    JsonArray pt = e.getAsJsonArray();
                    if (haversineKm(s[0], s[1], pt.get(0).getAsDouble(), pt.get(1).getAsDouble()) <= 0.1) {
                        covered++;
                        break;
                    }
                }
            }
            double pct = samples.isEmpty() ? 0 : 100.0 * covered / samples.size();
            JsonObject prev = completions.get(key);
            double best = Math.max(pct, prev == null ? 0 : prev.get("best_coverage_pct").getAsDouble());
            boolean completed = best >= 80;
            o.addProperty("coverage_pct", pct);
            o.addProperty("best_coverage_pct", best);
            o.addProperty("threshold", 80);
            o.addProperty("completed", completed);
            if (completed) {
                o.addProperty("completed_at", prev != null && prev.has("completed_at") && !prev.get("completed_at").isJsonNull()
                        ? prev.get("completed_at").getAsLong() : System.currentTimeMillis() / 1000);
            } else {
                o.add("completed_at", JsonNull.INSTANCE);
            }
            o.addProperty("sample_count", samples.size());
            o.addProperty("covered_count", covered);
            JsonObject stored = o.deepCopy();
            stored.addProperty("user_id", u.id);
            stored.addProperty("signature_track_id", g.id);
            completions.put(key, stored);
            trackRiders.computeIfAbsent(g.id, k -> new TreeSet<>()).add(u.id);
            return o;
        }
        if (p.startsWith("/api/signature-track-reports")) {
            JsonObject rep = r.json.deepCopy();
            rep.addProperty("reporter_id", u.id);
            String id = String.valueOf(nextId++);
            rep.addProperty("report_id", id);
            trackReports.add(rep);
            o.addProperty("report_id", id);
            return o;
        }
        if (p.startsWith("/api/signature-track-ratings")) {
            if ("submit".equals(action)) {
                JsonObject rating = new JsonObject();
                rating.addProperty("quality", intOrNull(r.field("quality")));
                rating.addProperty("difficulty", intOrNull(r.field("difficulty")));
                trackRatings.put(key, rating);
            }
            if (trackRatings.containsKey(key)) o.add("rating", trackRatings.get(key));
            double q = 0, d = 0;
            int n = 0;
            for (Map.Entry<String, JsonObject> e : trackRatings.entrySet()) {
                if (!e.getKey().endsWith(":" + g.id)) continue;
                q += e.getValue().get("quality").getAsInt();
                d += e.getValue().get("difficulty").getAsInt();
                n++;
            }
            JsonObject agg = new JsonObject();
            agg.addProperty("avg_quality", n == 0 ? 0 : q / n);
            agg.addProperty("avg_difficulty", n == 0 ? 0 : d / n);
            agg.addProperty("count", n);
            o.add("aggregates", agg);
            return o;
        }
        if (p.startsWith("/api/signature-track-comments")) {
            List<JsonObject> list = trackComments.computeIfAbsent(g.id, k -> new ArrayList<>());
            if ("add".equals(action)) {
                JsonObject c = new JsonObject();
                c.addProperty("_id", String.valueOf(nextId++));
                c.addProperty("user_id", u.id);
                c.addProperty("body", r.field("body"));
                c.addProperty("_created", System.currentTimeMillis() / 1000);
                JsonObject author = new JsonObject();
                author.addProperty("displayname", u.name);
                c.add("author", author);
                JsonArray images = new JsonArray();
                if (r.parts != null) {
                    for (Map.Entry<String, Part> e : r.parts.entrySet()) {
                        if (e.getValue().fileName == null) continue;
                        String name = "sigtrack_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
                        Files.write(new File(dataDir, "www/uploads/" + name).toPath(), e.getValue().data);
                        JsonObject img = new JsonObject();
                        img.addProperty("url", FILE_HOST + "/uploads/" + name);
                        images.add(img);
                    }
                }
                c.add("images", images);
                list.add(c);
                o.add("comment", c);
                return o;
            }
            JsonArray arr = new JsonArray();
            for (int i = list.size() - 1; i >= 0; i--) arr.add(list.get(i));
            o.add("comments", arr);
            o.addProperty("hasMore", false);
            o.addProperty("total", list.size());
            return o;
        }
        if (p.startsWith("/api/signature-track-session")) {
            java.util.Set<String> riding = trackRiders.computeIfAbsent("session:" + g.id, k -> new TreeSet<>());
            if ("end".equals(action)) riding.remove(u.id); else riding.add(u.id);
            o.addProperty("active_count", riding.size());
            return o;
        }
        throw new HubError(404, "Not found", null);
    }

    /** The track and route lines of a GPX, one point every 50 m along them (gaps over 250 m not filled). */
    private static List<double[]> sampleLine(String xml) {
        List<double[]> out = new ArrayList<>();
        Matcher m = POINT.matcher(xml);
        double[] last = null;
        while (m.find()) {
            String kind = m.group(1) != null ? m.group(1) : m.group(4);
            if ("wpt".equals(kind)) continue;
            double lat = Double.parseDouble(m.group(1) != null ? m.group(2) : m.group(6));
            double lon = Double.parseDouble(m.group(1) != null ? m.group(3) : m.group(5));
            if (last == null) {
                out.add(new double[]{lat, lon});
            } else if (haversineKm(last[0], last[1], lat, lon) > 0.25) {
                // A gap over 250 m is a break in the line, not a straight piece of it.
                out.add(new double[]{lat, lon});
            } else {
                double km = haversineKm(last[0], last[1], lat, lon);
                int steps = Math.max(1, (int) Math.ceil(km / 0.05));
                for (int i = 1; i <= steps; i++) {
                    double f = (double) i / steps;
                    out.add(new double[]{last[0] + (lat - last[0]) * f, last[1] + (lon - last[1]) * f});
                }
            }
            last = new double[]{lat, lon};
        }
        return out;
    }

    // ── Auth ─────────────────────────────────────────────────────────────────

    private JsonObject login(Request r) {
        String email = norm(r.field("email"));
        String password = r.field("password");
        if (email.isEmpty() || password == null || password.isEmpty()) {
            throw new HubError(400, "Email and password are required", "missing_fields");
        }
        User u = usersByEmail.get(email);
        if (u == null || !u.password.equals(password)) {
            throw new HubError(401, "Invalid email or password", "invalid_credentials");
        }
        return session(u);
    }

    private JsonObject register(Request r) {
        String name = r.field("name");
        String email = norm(r.field("email"));
        String password = r.field("password");
        if (name == null || name.trim().isEmpty() || email.isEmpty() || password == null || password.isEmpty()) {
            throw new HubError(400, "Name, email and password are required", "missing_fields");
        }
        if (!email.contains("@")) throw new HubError(400, "Invalid email address", "invalid_email");
        if (!password.equals(r.field("confirm_password"))) {
            throw new HubError(400, "Passwords do not match", "password_mismatch");
        }
        if (usersByEmail.containsKey(email)) {
            throw new HubError(409, "An account with this email already exists", "email_taken");
        }
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.name = name.trim();
        u.email = email;
        u.password = password;
        u.createdAt = iso(System.currentTimeMillis());
        usersByEmail.put(email, u);
        usersById.put(u.id, u);
        return session(u);
    }

    private JsonObject refresh(Request r) {
        String rt = r.field("refresh_token");
        String userId = rt == null ? null : refreshTokens.remove(rt);
        User u = userId == null ? null : usersById.get(userId);
        if (u == null) throw new HubError(401, "Invalid refresh token", "refresh_invalid");
        return session(u);
    }

    private JsonObject forgotPassword(Request r) {
        String email = norm(r.field("email"));
        if (email.isEmpty() || !email.contains("@")) {
            throw new HubError(400, "Please enter a valid email address", "invalid_email");
        }
        resetRequests.add(email);
        JsonObject o = ok();
        o.addProperty("message", "If an account exists for " + email + ", a reset link has been sent.");
        return o;
    }

    private JsonObject session(User u) {
        String token = newToken();
        String refresh = newToken();
        accessTokens.put(token, u.id);
        refreshTokens.put(refresh, u.id);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("refresh_token", refresh);
        data.add("user", userJson(u));
        JsonObject o = ok();
        o.add("data", data);
        return o;
    }

    private User auth(Request r) {
        String token = r.bearer();
        if (token == null || token.isEmpty() || "null".equals(token)) {
            throw new HubError(401, "Authentication required", "token_missing");
        }
        String id = accessTokens.get(token);
        if (id == null) throw new HubError(401, "Token expired", "token_expired");
        User u = usersById.get(id);
        if (u == null) throw new HubError(401, "User not found", "user_not_found");
        return u;
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.add("avatar", JsonNull.INSTANCE);
        o.addProperty("gpx_count", u.gpx.size());
        o.addProperty("locations_count", u.locations.size());
        o.addProperty("followers_count", 0);
        o.addProperty("following_count", 0);
        o.addProperty("created_at", u.createdAt);
        o.addProperty("is_premium", false);
        return o;
    }

    // ── My GPX ───────────────────────────────────────────────────────────────

    private JsonObject myGpxGet(Request r, User u) {
        String action = r.query.get("action");
        if ("list_loaded".equals(action)) {
            List<Gpx> shown = new ArrayList<>();
            for (Gpx g : u.gpx.values()) if (g.showOnMap) shown.add(g);
            return listShape(u, null, new ArrayList<>(), shown);
        }
        if ("get_tags".equals(action)) {
            TreeSet<String> tags = new TreeSet<>();
            for (Gpx g : u.gpx.values()) {
                String t = str(g.details, "tags");
                if (t != null) for (String s : t.split(",")) if (!s.trim().isEmpty()) tags.add(s.trim());
            }
            JsonObject o = ok();
            JsonArray arr = new JsonArray();
            for (String t : tags) arr.add(t);
            o.add("tags", arr);
            return o;
        }
        if ("check_keywords".equals(action)) {
            JsonObject o = ok();
            o.add("matched", new JsonArray());
            o.addProperty("message", "");
            return o;
        }
        String search = r.query.get("search");
        Integer folderId = intOrNull(r.query.get("folder_id"));
        if (folderId != null && !u.folders.containsKey(folderId)) throw new HubError(404, "Folder not found", null);
        List<Folder> folders = new ArrayList<>();
        List<Gpx> files = new ArrayList<>();
        if (search != null && !search.isEmpty()) {
            String s = search.toLowerCase(Locale.ROOT);
            for (Folder f : u.folders.values()) if (f.name.toLowerCase(Locale.ROOT).contains(s)) folders.add(f);
            for (Gpx g : u.gpx.values()) if (g.title.toLowerCase(Locale.ROOT).contains(s)) files.add(g);
        } else {
            for (Folder f : u.folders.values()) if (eq(f.parentId, folderId)) folders.add(f);
            for (Gpx g : u.gpx.values()) if (eq(g.folderId, folderId)) files.add(g);
        }
        return listShape(u, folderId, folders, files);
    }

    private JsonObject listShape(User u, Integer current, List<Folder> folders, List<Gpx> files) {
        JsonObject o = ok();
        JsonArray fa = new JsonArray();
        for (Folder f : folders) fa.add(folderJson(u, f));
        JsonArray ga = new JsonArray();
        for (Gpx g : files) ga.add(gpxJson(u, g));
        JsonArray bc = new JsonArray();
        for (Integer id = current; id != null; ) {
            Folder f = u.folders.get(id);
            if (f == null) break;
            JsonObject b = new JsonObject();
            b.addProperty("id", f.id);
            b.addProperty("name", f.name);
            bc.add(b);
            id = f.parentId;
        }
        JsonArray crumbs = new JsonArray();
        for (int i = bc.size() - 1; i >= 0; i--) crumbs.add(bc.get(i));
        o.add("folders", fa);
        o.add("files", ga);
        o.add("breadcrumb", crumbs);
        if (current == null) o.add("currentFolder", JsonNull.INSTANCE); else o.addProperty("currentFolder", current);
        return o;
    }

    private JsonObject folderJson(User u, Folder f) {
        int folderCount = 0, fileCount = 0;
        for (Folder c : u.folders.values()) if (eq(c.parentId, f.id)) folderCount++;
        for (Gpx g : u.gpx.values()) if (eq(g.folderId, f.id)) fileCount++;
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        if (f.parentId == null) o.add("parent_id", JsonNull.INSTANCE); else o.addProperty("parent_id", f.parentId);
        o.addProperty("folder_count", folderCount);
        o.addProperty("file_count", fileCount);
        o.add("icon", JsonNull.INSTANCE);
        return o;
    }

    private JsonObject gpxJson(User u, Gpx g) {
        JsonObject o = g.details.deepCopy();
        o.addProperty("id", g.id);
        if (g.folderId == null) o.add("folder_id", JsonNull.INSTANCE); else o.addProperty("folder_id", String.valueOf(g.folderId));
        o.addProperty("title", g.title);
        o.addProperty("description", g.description);
        o.addProperty("color", g.color);
        o.addProperty("show_on_map", g.showOnMap);
        o.addProperty("is_public", g.isPublic);
        o.addProperty("allow_download", true);
        o.addProperty("distance_km", Math.round(g.distanceKm * 100) / 100.0);
        o.addProperty("tracks_count", g.tracks);
        o.addProperty("routes_count", g.routes);
        o.addProperty("waypoints_count", g.waypoints);
        o.addProperty("first_point_lat", g.firstLat);
        o.addProperty("first_point_lon", g.firstLon);
        o.addProperty("created_at", g.createdAt);
        o.addProperty("updated_at", iso(g.modified * 1000));
        o.addProperty("_modified", g.modified);
        o.addProperty("owner_id", u.id);
        o.addProperty("owner_name", u.name);
        if (g.image1Url != null) o.addProperty("image1_url", g.image1Url);
        if (g.image2Url != null) o.addProperty("image2_url", g.image2Url);
        return o;
    }

    private JsonObject myGpxPost(Request r, User u) throws IOException {
        String action = r.field("action");
        if (action == null) throw new HubError(400, "Missing action", null);
        switch (action) {
            case "create_folder": {
                String name = r.field("name");
                if (name == null || name.trim().isEmpty()) throw new HubError(400, "Folder name is required", null);
                Integer parent = intOrNull(r.field("parent_id"));
                if (parent != null && !u.folders.containsKey(parent)) throw new HubError(404, "Parent folder not found", null);
                Folder f = new Folder();
                f.id = nextId++;
                f.name = name.trim();
                f.parentId = parent;
                u.folders.put(f.id, f);
                u.gpxVersion++;
                JsonObject o = ok();
                JsonObject fo = new JsonObject();
                fo.addProperty("id", f.id);
                fo.addProperty("name", f.name);
                o.add("folder", fo);
                o.addProperty("folder_id", f.id);
                o.addProperty("message", "Folder created");
                return o;
            }
            case "rename_folder": {
                Folder f = folder(u, r.field("folder_id"));
                String name = r.field("name");
                if (name == null || name.trim().isEmpty()) throw new HubError(400, "Folder name is required", null);
                f.name = name.trim();
                u.gpxVersion++;
                return message("Folder renamed");
            }
            case "delete_folder": {
                Folder f = folder(u, r.field("folder_id"));
                deleteFolder(u, f.id);
                u.gpxVersion++;
                return message("Folder deleted");
            }
            case "delete": {
                Gpx g = gpx(u, r.field("gpx_id"));
                u.gpx.remove(g.id);
                gpxFile(g.id).delete();
                new File(dataDir, "gpx/" + g.id + ".prerendered.json").delete();
                u.gpxVersion++;
                return message("File deleted");
            }
            case "save_prerendered": {
                Gpx g = gpx(u, r.field("gpx_id"));
                String routes = r.json.has("prerendered_routes") ? r.json.get("prerendered_routes").toString() : "[]";
                Files.write(new File(dataDir, "gpx/" + g.id + ".prerendered.json").toPath(),
                        routes.getBytes(StandardCharsets.UTF_8));
                touch(u, g);
                JsonObject o = ok();
                o.addProperty("server_modified", g.modified);
                return o;
            }
            case "move_item": {
                String type = r.field("item_type");
                Integer target = intOrNull(r.field("target_folder_id"));
                if (target != null && !u.folders.containsKey(target)) throw new HubError(404, "Target folder not found", null);
                if ("folder".equals(type)) {
                    Folder f = folder(u, r.field("item_id"));
                    for (Integer t = target; t != null; t = u.folders.get(t).parentId) {
                        if (t == f.id) throw new HubError(400, "Cannot move a folder into itself", null);
                    }
                    f.parentId = target;
                } else {
                    Gpx g = gpx(u, r.field("item_id"));
                    g.folderId = target;
                    touch(u, g);
                }
                u.gpxVersion++;
                return message("Moved");
            }
            case "toggle_show_on_map": {
                Gpx g = gpx(u, r.field("gpx_id"));
                g.showOnMap = Boolean.parseBoolean(r.field("show_on_map")) || "1".equals(r.field("show_on_map"));
                touch(u, g);
                return message("Updated");
            }
            case "set_color": {
                Gpx g = gpx(u, r.field("gpx_id"));
                g.color = r.field("color") == null ? "" : r.field("color");
                touch(u, g);
                return message("Color updated");
            }
            case "update_details": {
                Gpx g = gpx(u, r.field("gpx_id"));
                for (Map.Entry<String, JsonElement> e : r.json.entrySet()) {
                    String k = e.getKey();
                    if (k.equals("action") || k.equals("gpx_id")) continue;
                    if (k.equals("title")) g.title = e.getValue().getAsString();
                    else if (k.equals("description")) g.description = e.getValue().getAsString();
                    else if (k.equals("is_public")) g.isPublic = e.getValue().getAsBoolean();
                    else g.details.add(k, e.getValue());
                }
                touch(u, g);
                return message("Details saved");
            }
            case "generate_share_link": {
                Gpx g = gpx(u, r.field("gpx_id"));
                String token = newToken().substring(0, 16);
                JsonObject link = new JsonObject();
                link.addProperty("token", token);
                link.addProperty("gpx_id", g.id);
                link.addProperty("share_url", FILE_HOST + "/share/" + token);
                link.addProperty("download_mode", Boolean.parseBoolean(r.field("download_mode")));
                for (String k : new String[]{"available_from", "link_expires", "access_expires",
                        "max_collections", "max_downloads_per_user"}) {
                    Long v = longOrNull(r.field(k));
                    if (v == null) link.add(k, JsonNull.INSTANCE); else link.addProperty(k, v);
                }
                link.addProperty("collected_count", 0);
                link.addProperty("created_at", System.currentTimeMillis() / 1000);
                link.addProperty("status", "active");
                u.shareLinks.put(token, link);
                JsonObject o = ok();
                o.addProperty("share_url", link.get("share_url").getAsString());
                return o;
            }
            case "list_share_links": {
                String id = r.field("gpx_id");
                JsonArray arr = new JsonArray();
                for (JsonObject l : u.shareLinks.values()) if (l.get("gpx_id").getAsString().equals(id)) arr.add(l);
                JsonObject o = ok();
                o.add("links", arr);
                return o;
            }
            case "revoke_share_link": {
                if (u.shareLinks.remove(r.field("token")) == null) throw new HubError(404, "Link not found", null);
                return ok();
            }
            case "community_collection":
                return listShape(u, null, new ArrayList<>(), new ArrayList<>());
            case "community_collection_count": {
                JsonObject o = ok();
                o.addProperty("count", 0);
                return o;
            }
            case "list_collected": {
                JsonObject o = ok();
                o.add("gpx_files", new JsonArray());
                return o;
            }
            case "remove_from_collection":
            case "set_collected_show_on_map":
            case "remove_collected":
                throw new HubError(404, "Not in your collection", null);
            case "upload":
            case "replace_file": {
                Part file = r.parts == null ? null : r.parts.get("gpx_file");
                if (file == null || file.data.length == 0) throw new HubError(400, "No GPX file received", null);
                String xml = new String(file.data, StandardCharsets.UTF_8);
                if (!xml.contains("<gpx")) throw new HubError(400, "Not a GPX file", null);
                Gpx g;
                if ("replace_file".equals(action)) {
                    g = gpx(u, r.field("gpx_id"));
                } else {
                    Integer folderId = intOrNull(r.field("folder_id"));
                    if (folderId != null && !u.folders.containsKey(folderId)) throw new HubError(404, "Folder not found", null);
                    g = new Gpx();
                    g.id = String.valueOf(nextId++);
                    g.folderId = folderId;
                    g.createdAt = iso(System.currentTimeMillis());
                    String name = file.fileName == null ? "track.gpx" : file.fileName;
                    g.title = name.replaceFirst("(?i)\\.gpx$", "");
                    u.gpx.put(g.id, g);
                }
                Files.write(gpxFile(g.id).toPath(), file.data);
                analyse(g, xml);
                touch(u, g);
                JsonObject o = ok();
                o.addProperty("gpx_id", g.id);
                o.addProperty("_modified", g.modified);
                return o;
            }
            case "upload_gpx_image": {
                Gpx g = gpx(u, r.field("gpx_id"));
                String url = saveImage(r, "gpx_" + g.id);
                if ("1".equals(r.field("is_primary"))) g.image1Url = url; else g.image2Url = url;
                touch(u, g);
                JsonObject o = ok();
                o.addProperty("image_url", url);
                return o;
            }
            default:
                throw new HubError(400, "Unknown action: " + action, null);
        }
    }

    private void deleteFolder(User u, int id) {
        for (Folder c : new ArrayList<>(u.folders.values())) if (eq(c.parentId, id)) deleteFolder(u, c.id);
        for (Gpx g : new ArrayList<>(u.gpx.values())) {
            if (eq(g.folderId, id)) {
                u.gpx.remove(g.id);
                gpxFile(g.id).delete();
            }
        }
        u.folders.remove(id);
    }

    private void sendGpx(Request r, User u, String id) throws IOException {
        Gpx g = u.gpx.get(id);
        if (g == null) {
            for (User other : usersById.values()) {
                Gpx o = other.gpx.get(id);
                if (o != null && o.isPublic) g = o;
            }
        }
        File f = g == null ? null : gpxFile(g.id);
        if (f == null || !f.isFile()) throw new HubError(404, "GPX file not found", null);
        r.ex.getResponseHeaders().set("Content-Type", "application/gpx+xml");
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + g.id + ".gpx\"");
        sendBytes(r.ex, 200, Files.readAllBytes(f.toPath()));
    }

    private File gpxFile(String id) {
        return new File(dataDir, "gpx/" + id + ".gpx");
    }

    private void touch(User u, Gpx g) {
        g.modified = Math.max(System.currentTimeMillis() / 1000, g.modified + 1);
        u.gpxVersion++;
    }

    private static final Pattern POINT = Pattern.compile(
            "<(trkpt|rtept|wpt)\\b[^>]*?\\blat=\"([-0-9.]+)\"[^>]*?\\blon=\"([-0-9.]+)\"|"
                    + "<(trkpt|rtept|wpt)\\b[^>]*?\\blon=\"([-0-9.]+)\"[^>]*?\\blat=\"([-0-9.]+)\"");

    /** Counts tracks, routes and waypoints, and measures the track and route lines. */
    private static void analyse(Gpx g, String xml) {
        g.tracks = count(xml, "<trk>") + count(xml, "<trk ");
        g.routes = count(xml, "<rte>") + count(xml, "<rte ");
        g.waypoints = count(xml, "<wpt ");
        g.distanceKm = 0;
        boolean first = true;
        double lastLat = 0, lastLon = 0;
        String lastKind = null;
        Matcher m = POINT.matcher(xml);
        while (m.find()) {
            String kind = m.group(1) != null ? m.group(1) : m.group(4);
            double lat = Double.parseDouble(m.group(1) != null ? m.group(2) : m.group(6));
            double lon = Double.parseDouble(m.group(1) != null ? m.group(3) : m.group(5));
            if (first) {
                g.firstLat = lat;
                g.firstLon = lon;
                first = false;
            }
            if (!"wpt".equals(kind) && kind.equals(lastKind)) g.distanceKm += haversineKm(lastLat, lastLon, lat, lon);
            lastKind = kind;
            lastLat = lat;
            lastLon = lon;
        }
        Matcher name = Pattern.compile("<name>([^<]*)</name>").matcher(xml);
        if (g.title == null || g.title.isEmpty()) g.title = name.find() ? name.group(1).trim() : "Track " + g.id;
    }

    private static int count(String s, String needle) {
        int n = 0;
        for (int i = s.indexOf(needle); i >= 0; i = s.indexOf(needle, i + 1)) n++;
        return n;
    }

    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Folder folder(User u, String id) {
        Integer i = intOrNull(id);
        Folder f = i == null ? null : u.folders.get(i);
        if (f == null) throw new HubError(404, "Folder not found", null);
        return f;
    }

    private Gpx gpx(User u, String id) {
        Gpx g = id == null ? null : u.gpx.get(id);
        if (g == null) throw new HubError(404, "GPX file not found", null);
        return g;
    }

    // ── My locations ─────────────────────────────────────────────────────────

    private static final String[] LOCATION_FIELDS = {"title", "description", "warnings", "latitude", "longitude",
            "main_category", "ground", "crowded", "country", "continent", "address", "region", "tags", "phone",
            "website", "youtube", "category", "best_time", "vehicle", "is_public", "show_on_map"};

    private JsonObject myLocationsGet(Request r, User u) {
        String action = r.query.get("action");
        if ("get_tags".equals(action)) {
            TreeSet<String> tags = new TreeSet<>();
            for (JsonObject l : u.locations.values()) {
                String t = str(l, "tags");
                if (t != null) for (String s : t.split(",")) if (!s.trim().isEmpty()) tags.add(s.trim());
            }
            JsonArray arr = new JsonArray();
            for (String t : tags) arr.add(t);
            JsonObject o = ok();
            o.add("tags", arr);
            return o;
        }
        if ("check_duplicates".equals(action)) {
            double lat = Double.parseDouble(r.query.get("lat"));
            double lng = Double.parseDouble(r.query.get("lng"));
            String exclude = r.query.get("exclude_id");
            JsonArray nearby = new JsonArray();
            for (JsonObject l : u.locations.values()) {
                if (l.get("id").getAsString().equals(exclude)) continue;
                double d = haversineKm(lat, lng, l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble());
                if (d <= 0.5) {
                    JsonObject n = new JsonObject();
                    n.addProperty("title", str(l, "title"));
                    n.addProperty("distance_km", Math.round(d * 1000) / 1000.0);
                    nearby.add(n);
                }
            }
            JsonObject o = ok();
            o.add("nearby", nearby);
            return o;
        }
        JsonArray arr = new JsonArray();
        if (!"1".equals(r.query.get("show_favorites"))) {
            for (JsonObject l : u.locations.values()) arr.add(l);
        }
        JsonObject o = ok();
        o.add("locations", arr);
        return o;
    }

    private JsonObject myLocationsPost(Request r, User u) throws IOException {
        String action = r.field("action");
        if (action == null) throw new HubError(400, "Missing action", null);
        switch (action) {
            case "create": {
                if (!r.has("latitude") || !r.has("longitude")) throw new HubError(400, "Latitude and longitude are required", null);
                JsonObject l = new JsonObject();
                String id = String.valueOf(nextId++);
                l.addProperty("id", id);
                l.addProperty("show_on_map", true);
                l.addProperty("is_owned", true);
                l.addProperty("created_at", iso(System.currentTimeMillis()));
                copyLocationFields(r.json, l);
                l.addProperty("updated_at", iso(System.currentTimeMillis()));
                u.locations.put(id, l);
                u.locationsVersion++;
                JsonObject o = ok();
                o.addProperty("id", id);
                o.add("location", l);
                return o;
            }
            case "update": {
                JsonObject l = location(u, r.field("location_id") != null ? r.field("location_id") : r.field("id"));
                copyLocationFields(r.json, l);
                l.addProperty("updated_at", iso(System.currentTimeMillis()));
                u.locationsVersion++;
                JsonObject o = ok();
                o.add("location", l);
                return o;
            }
            case "delete": {
                JsonObject l = location(u, r.field("location_id"));
                u.locations.remove(l.get("id").getAsString());
                u.locationsVersion++;
                return message("Location deleted");
            }
            case "toggle_show_on_map": {
                JsonObject l = location(u, r.field("location_id"));
                String v = r.field("show_on_map");
                l.addProperty("show_on_map", Boolean.parseBoolean(v) || "1".equals(v));
                u.locationsVersion++;
                return message("Updated");
            }
            case "upload_image": {
                JsonObject l = location(u, r.field("location_id"));
                String url = saveImage(r, "loc_" + l.get("id").getAsString());
                boolean primary = "1".equals(r.field("is_primary"));
                JsonArray images = l.has("images") && l.get("images").isJsonArray() ? l.getAsJsonArray("images") : new JsonArray();
                images.add(url);
                l.add("images", images);
                if (primary) l.addProperty("thumbnail", url);
                u.locationsVersion++;
                JsonObject o = ok();
                o.addProperty("image_url", url);
                return o;
            }
            default:
                throw new HubError(400, "Unknown action: " + action, null);
        }
    }

    private static void copyLocationFields(JsonObject from, JsonObject to) {
        for (String k : LOCATION_FIELDS) {
            if (from.has(k)) to.add(k, from.get(k));
        }
    }

    private JsonObject location(User u, String id) {
        JsonObject l = id == null ? null : u.locations.get(id);
        if (l == null) throw new HubError(404, "Location not found", null);
        return l;
    }

    private String saveImage(Request r, String prefix) throws IOException {
        Part img = r.parts == null ? null : r.parts.get("image");
        if (img == null || img.data.length == 0) throw new HubError(400, "No image received", null);
        String name = prefix + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
        Files.write(new File(dataDir, "www/uploads/" + name).toPath(), img.data);
        return FILE_HOST + "/uploads/" + name;
    }

    // ── Groups ───────────────────────────────────────────────────────────────

    private JsonObject groupsApi(Request r, User u, String p) throws IOException {
        String[] seg = p.substring(1).split("/");
        if (seg.length == 2 && seg[1].equals("unread-chat")) {
            int total = 0;
            JsonArray arr = new JsonArray();
            for (Group g : groups.values()) {
                if (membershipOf(g, u) == null) continue;
                int unread = unread(g, u);
                total += unread;
                JsonObject o = new JsonObject();
                o.addProperty("group_id", g.id);
                o.addProperty("unread_count", unread);
                arr.add(o);
            }
            JsonObject o = ok();
            o.addProperty("total_unread", total);
            o.add("groups", arr);
            return o;
        }
        if (seg.length == 1) {
            if ("GET".equals(r.method)) {
                JsonArray owned = new JsonArray(), member = new JsonArray(), invites = new JsonArray();
                for (Group g : groups.values()) {
                    if (u.id.equals(g.ownerId)) owned.add(groupJson(g));
                    else if (membershipOf(g, u) != null) member.add(groupJson(g));
                    for (Map.Entry<String, String[]> e : g.invites.entrySet()) {
                        if (!e.getValue()[0].equals(u.id)) continue;
                        JsonObject inv = new JsonObject();
                        inv.addProperty("id", e.getKey());
                        inv.addProperty("group_id", g.id);
                        inv.addProperty("group_name", g.name);
                        User by = usersById.get(e.getValue()[1]);
                        inv.addProperty("invited_by_name", by == null ? "" : by.name);
                        invites.add(inv);
                    }
                }
                JsonObject o = ok();
                o.add("owned_groups", owned);
                o.add("member_groups", member);
                o.add("pending_invites", invites);
                return o;
            }
            return groupsAction(r, u);
        }
        Group g = groups.get(seg[1]);
        if (g == null) throw new HubError(404, "Group not found", null);
        String mine = membershipOf(g, u);
        if (mine == null) throw new HubError(403, "You are not a member of this group", null);
        if (seg.length == 2) return "GET".equals(r.method) ? groupDetail(g, u, mine) : groupAction(r, u, g, mine);
        if (seg.length == 3 && seg[2].equals("chat")) return groupChat(r, u, g);
        if (seg.length == 3 && seg[2].equals("gpx") && "share_gpx".equals(r.field("action"))) return shareGpx(r, u, g);
        if (seg.length == 3 && seg[2].equals("drawings")) return groupDrawings(r, u, g, mine);
        throw new HubError(404, "Not found", null);
    }

    private JsonObject groupsAction(Request r, User u) {
        String action = r.field("action");
        if ("create_group".equals(action)) {
            String name = r.field("name");
            if (name == null || name.trim().isEmpty()) throw new HubError(400, "Group name is required", null);
            Group g = new Group();
            g.id = String.valueOf(nextId++);
            g.name = name.trim();
            if (r.field("description") != null) g.description = r.field("description");
            if (r.field("image_url") != null) g.imageUrl = r.field("image_url");
            g.ownerId = u.id;
            g.createdAt = iso(System.currentTimeMillis());
            g.members.put(String.valueOf(nextId++), new String[]{u.id, "owner", g.createdAt});
            groups.put(g.id, g);
            JsonObject o = ok();
            o.add("group", groupJson(g));
            return o;
        }
        if ("update_group".equals(action) || "delete_group".equals(action)) {
            Group g = groups.get(r.field("group_id"));
            if (g == null) throw new HubError(404, "Group not found", null);
            if (!u.id.equals(g.ownerId)) throw new HubError(403, "Only the owner can change this group", null);
            if ("delete_group".equals(action)) {
                groups.remove(g.id);
                return message("Group deleted");
            }
            if (r.field("name") != null) g.name = r.field("name");
            if (r.field("description") != null) g.description = r.field("description");
            if (r.field("image_url") != null) g.imageUrl = r.field("image_url");
            return message("Group updated");
        }
        if ("leave_group".equals(action)) {
            String ms = r.field("membership_id");
            for (Group g : groups.values()) {
                String[] m = g.members.get(ms);
                if (m != null && m[0].equals(u.id)) {
                    if (u.id.equals(g.ownerId)) throw new HubError(400, "The owner cannot leave; delete the group instead", null);
                    g.members.remove(ms);
                    return message("You left the group");
                }
            }
            throw new HubError(404, "Membership not found", null);
        }
        if ("accept_invite".equals(action) || "reject_invite".equals(action)) {
            String id = r.field("invite_id");
            for (Group g : groups.values()) {
                String[] inv = g.invites.get(id);
                if (inv != null && inv[0].equals(u.id)) {
                    g.invites.remove(id);
                    if ("reject_invite".equals(action)) return message("Invite declined");
                    g.members.put(String.valueOf(nextId++), new String[]{u.id, "member", iso(System.currentTimeMillis())});
                    return message("You joined " + g.name);
                }
            }
            throw new HubError(404, "Invite not found", null);
        }
        if ("preview_invite_link".equals(action) || "join_invite_link".equals(action)) {
            Group g = groups.get(String.valueOf(inviteLinks.get(r.field("token"))));
            if (g == null) throw new HubError(404, "Invite link not found", null);
            boolean already = membershipOf(g, u) != null;
            JsonObject o = ok();
            JsonObject inv = "join_invite_link".equals(action) ? o : new JsonObject();
            inv.addProperty("group_id", g.id);
            inv.addProperty("group_name", g.name);
            inv.addProperty("already_member", already);
            if (inv != o) {
                inv.addProperty("token", r.field("token"));
                inv.addProperty("member_count", g.members.size());
                o.add("invite", inv);
            } else if (!already) {
                g.members.put(String.valueOf(nextId++), new String[]{u.id, "member", iso(System.currentTimeMillis())});
            }
            return o;
        }
        throw new HubError(400, "Unknown action: " + action, null);
    }

    private JsonObject groupAction(Request r, User u, Group g, String mine) {
        String action = r.field("action");
        boolean admin = !"member".equals(g.members.get(mine)[1]);
        if ("generate_invite_link".equals(action)) {
            if (!admin) throw new HubError(403, "Only admins can make invite links", null);
            String token = UUID.randomUUID().toString().replace("-", "");
            inviteLinks.put(token, g.id);
            JsonObject link = new JsonObject();
            link.addProperty("id", String.valueOf(nextId++));
            link.addProperty("token", token);
            link.addProperty("share_url", "https://hub.navapp.example/api/group-join.php?t=" + token);
            JsonObject o = ok();
            o.add("link", link);
            return o;
        }
        if ("invite_member".equals(action)) {
            if (!admin) throw new HubError(403, "Only admins can invite", null);
            User to = usersByEmail.get(norm(r.field("email")));
            if (to == null) throw new HubError(404, "No user with this email", null);
            if (membershipOf(g, to) != null) throw new HubError(409, "Already a member", null);
            g.invites.put(String.valueOf(nextId++), new String[]{to.id, u.id});
            return message("Invite sent to " + to.name);
        }
        if ("remove_member".equals(action) || "change_role".equals(action)) {
            if (!admin) throw new HubError(403, "Only admins can manage members", null);
            String[] m = g.members.get(r.field("membership_id"));
            if (m == null) throw new HubError(404, "Member not found", null);
            if ("owner".equals(m[1])) throw new HubError(400, "The owner cannot be changed", null);
            if ("remove_member".equals(action)) {
                g.members.remove(r.field("membership_id"));
                return message("Member removed");
            }
            m[1] = r.field("role");
            return message("Role changed");
        }
        if ("set_active_gpx".equals(action)) {
            if (!admin) throw new HubError(403, "Only admins can set the group's GPX", null);
            JsonObject shared = g.sharedGpx.get(r.field("shared_id"));
            if (shared == null) throw new HubError(404, "Shared GPX not found", null);
            g.activeGpxUrl = shared.get("url").getAsString();
            return message("Active GPX set");
        }
        if ("share_location".equals(action)) {
            JsonObject l = location(u, r.field("location_id"));
            JsonObject o = sharedBy(u, "location_id", l.get("id").getAsString(), str(l, "title"));
            o.add("latitude", l.get("latitude"));
            o.add("longitude", l.get("longitude"));
            return kept(g.sharedLocations, "shared_location", o);
        }
        if ("create_event".equals(action)) {
            if (r.field("title") == null || r.field("date") == null) throw new HubError(400, "Title and date are required", null);
            JsonObject e = sharedBy(u, "date", r.field("date"), r.field("title"));
            e.addProperty("description", r.field("description"));
            e.addProperty("link_url", r.field("link_url"));
            return kept(g.events, "event", e);
        }
        throw new HubError(400, "Unknown action: " + action, null);
    }

    /** Keeps the row in the group's list and answers {success, key: row}. */
    private static JsonObject kept(JsonArray list, String key, JsonObject row) {
        list.add(row);
        JsonObject o = ok();
        o.add(key, row);
        return o;
    }

    /** A new group row with its id, one key, a title and who added it when. */
    private JsonObject sharedBy(User u, String key, String value, String title) {
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId++);
        o.addProperty(key, value);
        o.addProperty("title", title == null ? "" : title);
        o.addProperty("shared_by", u.id);
        o.addProperty("shared_by_name", u.name);
        o.addProperty("created_at", iso(System.currentTimeMillis()));
        return o;
    }

    /** Shares one of the rider's hub GPX files: the group keeps its own copy, served from the uploads. */
    private JsonObject shareGpx(Request r, User u, Group g) throws IOException {
        Gpx gpx = u.gpx.get(String.valueOf(r.field("gpx_id")));
        if (gpx == null || !gpxFile(gpx.id).isFile()) throw new HubError(404, "GPX file not found", null);
        JsonObject shared = null;
        for (JsonObject s : g.sharedGpx.values()) if (s.get("gpx_id").getAsString().equals(gpx.id)) shared = s;
        if (shared == null || !r.has("idempotent")) {
            shared = sharedBy(u, "gpx_id", gpx.id, gpx.title);
            String name = "group_" + g.id + "_" + shared.get("id").getAsInt() + ".gpx";
            Files.copy(gpxFile(gpx.id).toPath(), new File(dataDir, "www/uploads/" + name).toPath());
            shared.addProperty("url", FILE_HOST + "/uploads/" + name);
            g.sharedGpx.put(shared.get("id").getAsString(), shared);
        }
        JsonObject o = ok();
        o.add("shared_gpx", shared);
        return o;
    }

    /** The group's map drawings: every member may draw; a drawing is deleted by its author or an admin. */
    private JsonObject groupDrawings(Request r, User u, Group g, String mine) {
        boolean admin = !"member".equals(g.members.get(mine)[1]);
        if ("GET".equals(r.method)) {
            JsonArray arr = new JsonArray();
            for (JsonObject d : g.drawings.values()) {
                JsonObject o = d.deepCopy();
                o.addProperty("can_delete", admin || u.id.equals(str(d, "shared_by")));
                arr.add(o);
            }
            JsonObject o = ok();
            o.add("drawings", arr);
            o.addProperty("can_create", true);
            return o;
        }
        String action = r.field("action");
        if ("save".equals(action)) {
            if (r.field("drawing_type") == null || !r.json.has("drawing_data")) throw new HubError(400, "drawing_type and drawing_data are required", null);
            JsonObject d = sharedBy(u, "drawing_type", r.field("drawing_type"), r.field("title"));
            d.add("drawing_data", r.json.get("drawing_data"));
            d.addProperty("color", r.field("color"));
            d.addProperty("description", r.field("description"));
            g.drawings.put(d.get("id").getAsString(), d);
            JsonObject o = ok();
            o.add("drawing", d.deepCopy());
            o.getAsJsonObject("drawing").addProperty("can_delete", true);
            return o;
        }
        if ("delete".equals(action)) {
            JsonObject d = g.drawings.get(r.field("drawing_id"));
            if (d == null) throw new HubError(404, "Drawing not found", null);
            if (!admin && !u.id.equals(str(d, "shared_by"))) throw new HubError(403, "Not your drawing", null);
            g.drawings.remove(r.field("drawing_id"));
            return message("Drawing deleted");
        }
        throw new HubError(400, "Unknown action: " + action, null);
    }

    private JsonObject groupDetail(Group g, User u, String mine) {
        JsonArray members = new JsonArray();
        for (Map.Entry<String, String[]> e : g.members.entrySet()) {
            User m = usersById.get(e.getValue()[0]);
            if (m == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id);
            o.addProperty("membership_id", e.getKey());
            o.addProperty("user_id", m.id);
            o.addProperty("name", m.name);
            o.add("avatar", JsonNull.INSTANCE);
            o.addProperty("role", e.getValue()[1]);
            o.addProperty("joined_at", e.getValue()[2]);
            JsonObject pos = positions.get(m.id);
            boolean sharing = pos != null && pos.has("share_location") && pos.get("share_location").getAsBoolean();
            long received = pos == null ? 0L : pos.get("received_ms").getAsLong();
            o.addProperty("is_active", received > System.currentTimeMillis() - 5 * 60_000L);
            o.addProperty("is_sharing_location", sharing);
            o.addProperty("needs_help", pos != null && pos.has("help") && pos.get("help").getAsBoolean());
            String[] ll = sharing && pos.has("location") ? pos.get("location").getAsString().split(",") : null;
            if (ll != null && ll.length == 2) {
                o.addProperty("latitude", Double.parseDouble(ll[0].trim()));
                o.addProperty("longitude", Double.parseDouble(ll[1].trim()));
                double speed = pos.has("speed") ? pos.get("speed").getAsDouble() : 0;
                o.addProperty("speed", String.valueOf(Math.round(speed * 3.6)));
            } else {
                o.add("latitude", JsonNull.INSTANCE);
                o.add("longitude", JsonNull.INSTANCE);
            }
            long at = pos != null && pos.has("last_update") ? pos.get("last_update").getAsLong() : 0L;
            o.addProperty("last_update_millis", at);
            o.addProperty("position_epoch_ms", at);
            members.add(o);
        }
        JsonArray pending = new JsonArray();
        for (Map.Entry<String, String[]> e : g.invites.entrySet()) {
            User to = usersById.get(e.getValue()[0]);
            JsonObject o = new JsonObject();
            o.addProperty("id", e.getKey());
            o.addProperty("user_id", e.getValue()[0]);
            o.addProperty("name", to == null ? "" : to.name);
            o.addProperty("email", to == null ? "" : to.email);
            pending.add(o);
        }
        JsonObject o = ok();
        o.add("group", groupJson(g));
        o.addProperty("user_role", g.members.get(mine)[1]);
        o.addProperty("user_membership_id", mine);
        o.add("members", members);
        o.add("pending_invites", pending);
        JsonArray shared = new JsonArray();
        for (JsonObject s : g.sharedGpx.values()) shared.add(s);
        o.add("shared_gpx", shared);
        o.add("shared_locations", g.sharedLocations);
        o.add("events", g.events);
        o.addProperty("active_gpx_url", g.activeGpxUrl);
        o.addProperty("active_gpx_checked", true);
        return o;
    }

    private JsonObject groupChat(Request r, User u, Group g) {
        if ("GET".equals(r.method)) {
            Integer limit = intOrNull(r.query.get("limit"));
            Integer before = intOrNull(r.query.get("before_id"));
            List<JsonObject> older = new ArrayList<>();
            for (JsonObject m : g.chat) if (before == null || m.get("id").getAsInt() < before) older.add(m);
            int n = limit == null ? older.size() : Math.min(limit, older.size());
            JsonArray msgs = new JsonArray();
            for (JsonObject m : older.subList(older.size() - n, older.size())) msgs.add(m);
            JsonObject o = ok();
            o.add("messages", msgs);
            o.addProperty("total_count", g.chat.size());
            o.addProperty("unread_count", unread(g, u));
            o.addProperty("has_more", n < older.size());
            return o;
        }
        String action = r.field("action");
        if ("send_message".equals(action)) {
            String text = r.field("message");
            if (text == null || text.trim().isEmpty()) throw new HubError(400, "Message is empty", null);
            JsonObject m = new JsonObject();
            m.addProperty("id", nextId++);
            m.addProperty("user_id", u.id);
            m.addProperty("user_name", u.name);
            m.addProperty("message", text);
            m.addProperty("created_at", iso(System.currentTimeMillis()));
            g.chat.add(m);
            JsonObject o = ok();
            o.add("message", m);
            return o;
        }
        if ("mark_read".equals(action)) {
            Integer last = intOrNull(r.field("last_message_id"));
            g.lastRead.put(u.id, last == null ? 0 : last);
            return message("Marked as read");
        }
        Integer id = intOrNull(r.field("message_id"));
        JsonObject found = null;
        for (JsonObject m : g.chat) if (id != null && m.get("id").getAsInt() == id) found = m;
        if (found == null) throw new HubError(404, "Message not found", null);
        if (!found.get("user_id").getAsString().equals(u.id)) throw new HubError(403, "Not your message", null);
        if ("edit_message".equals(action)) {
            found.addProperty("message", r.field("message"));
            JsonObject o = ok();
            o.add("message", found);
            return o;
        }
        if ("delete_message".equals(action)) {
            g.chat.remove(found);
            return message("Message deleted");
        }
        throw new HubError(400, "Unknown action: " + action, null);
    }

    private static String membershipOf(Group g, User u) {
        for (Map.Entry<String, String[]> e : g.members.entrySet()) if (e.getValue()[0].equals(u.id)) return e.getKey();
        return null;
    }

    private static int unread(Group g, User u) {
        int last = g.lastRead.getOrDefault(u.id, 0);
        int n = 0;
        for (JsonObject m : g.chat) {
            if (m.get("id").getAsInt() > last && !m.get("user_id").getAsString().equals(u.id)) n++;
        }
        return n;
    }

    private static JsonObject groupJson(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name);
        o.addProperty("description", g.description);
        o.addProperty("image_url", g.imageUrl);
        o.addProperty("member_count", g.members.size());
        o.addProperty("created_at", g.createdAt);
        return o;
    }

    // ── Profile sync ─────────────────────────────────────────────────────────

    /** Stores each sent slot bundle that is newer than the stored one; answers with every slot changed since lastSeenVersion. */
    private JsonObject profileSync(Request r, User u) {
        long lastSeen = r.json.has("lastSeenVersion") ? r.json.get("lastSeenVersion").getAsLong() : 0L;
        JsonArray sent = r.json.has("slots") && r.json.get("slots").isJsonArray() ? r.json.getAsJsonArray("slots") : new JsonArray();
        for (JsonElement e : sent) {
            if (!e.isJsonObject()) continue;
            JsonObject b = e.getAsJsonObject();
            int slot = b.has("slotId") ? b.get("slotId").getAsInt() : -1;
            if (slot < 0) continue;
            JsonObject old = u.profileSlots.get(slot);
            long at = b.has("updatedAt") ? b.get("updatedAt").getAsLong() : 0L;
            long oldAt = old != null && old.has("updatedAt") ? old.get("updatedAt").getAsLong() : -1L;
            if (at >= oldAt) {
                u.profileSlots.put(slot, b.deepCopy());
                u.profileSlotVersion.put(slot, ++u.profileVersion);
            }
        }
        JsonArray slots = new JsonArray();
        for (Map.Entry<Integer, JsonObject> e : u.profileSlots.entrySet()) {
            if (u.profileSlotVersion.get(e.getKey()) > lastSeen) slots.add(e.getValue());
        }
        JsonObject o = ok();
        o.addProperty("version", u.profileVersion);
        o.add("slots", slots);
        return o;
    }

    private JsonObject profilePhoto(Request r, User u) throws IOException {
        Integer slot = intOrNull(r.query.get("slot"));
        if (slot == null) throw new HubError(400, "slot is required", null);
        File f = new File(dataDir, "profile/" + u.id + "_" + slot + ".png");
        if ("POST".equals(r.method)) {
            if (r.body.length == 0) throw new HubError(400, "Empty photo", null);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), r.body);
            JsonObject o = ok();
            try {
                byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(r.body);
                StringBuilder sig = new StringBuilder();
                for (byte b : d) sig.append(String.format("%02x", b));
                o.addProperty("photoSig", sig.toString());
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            return o;
        }
        if (!f.isFile()) throw new HubError(404, "No photo", null);
        r.ex.getResponseHeaders().set("Content-Type", "image/png");
        sendBytes(r.ex, 200, Files.readAllBytes(f.toPath()));
        return null;
    }

    // ── Personal progress ────────────────────────────────────────────────────

    /** Keeps one row per file_key; coverage is the share of the hub track's points within 50 m of a ridden point. */
    private JsonObject personalProgress(Request r, User u) throws IOException {
        String action = r.field("action");
        String key = r.field("file_key");
        if ("list".equals(action)) {
            JsonArray rows = new JsonArray();
            for (JsonObject row : u.progress.values()) rows.add(row);
            JsonObject o = ok();
            o.add("rows", rows);
            return o;
        }
        if (key == null || key.isEmpty()) throw new HubError(400, "file_key is required", null);
        if ("delete".equals(action)) {
            u.progress.remove(key);
            return ok();
        }
        if (!"sync".equals(action)) throw new HubError(400, "Unknown action: " + action, null);
        JsonArray track = r.json.has("gps_track") && r.json.get("gps_track").isJsonArray()
                ? r.json.getAsJsonArray("gps_track") : new JsonArray();
        if (track.size() < 2) throw new HubError(400, "gps_track needs at least 2 points", null);
        List<double[]> ridden = new ArrayList<>();
        for (JsonElement e : track) {
            JsonArray pt = e.getAsJsonArray();
            ridden.add(new double[]{pt.get(0).getAsDouble(), pt.get(1).getAsDouble()});
        }
        List<double[]> route = new ArrayList<>();
        String hubId = r.field("hub_gpx_id");
        Gpx g = hubId == null ? null : u.gpx.get(hubId);
        if (g != null && gpxFile(g.id).isFile()) {
            Matcher m = POINT.matcher(new String(Files.readAllBytes(gpxFile(g.id).toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                if ("wpt".equals(m.group(1) != null ? m.group(1) : m.group(4))) continue;
                route.add(new double[]{Double.parseDouble(m.group(1) != null ? m.group(2) : m.group(6)),
                        Double.parseDouble(m.group(1) != null ? m.group(3) : m.group(5))});
            }
        }
        if (route.isEmpty()) route = ridden;
        int covered = 0;
        for (double[] p : route) {
            for (double[] q : ridden) {
                if (haversineKm(p[0], p[1], q[0], q[1]) <= 0.05) {
                    covered++;
                    break;
                }
            }
        }
        double pct = Math.round(covered * 1000.0 / route.size()) / 10.0;
        JsonObject row = u.progress.containsKey(key) ? u.progress.get(key) : new JsonObject();
        int threshold = r.json.has("threshold") ? r.json.get("threshold").getAsInt() : 90;
        double best = Math.max(pct, row.has("best_coverage_pct") ? row.get("best_coverage_pct").getAsDouble() : 0);
        row.addProperty("file_key", key);
        row.addProperty("hub_gpx_id", hubId == null ? "" : hubId);
        row.addProperty("file_name", r.field("file_name") == null ? "" : r.field("file_name"));
        row.addProperty("total_samples", route.size());
        row.addProperty("covered_count", covered);
        row.addProperty("best_coverage_pct", best);
        for (String k : new String[]{"duration_s_accumulated", "first_captured_at", "last_captured_at"}) {
            Long v = longOrNull(r.field(k));
            row.addProperty(k, v == null ? 0L : v);
        }
        if (best >= threshold && !row.has("local_completed_at")) {
            row.addProperty("local_completed_at", System.currentTimeMillis() / 1000);
        }
        row.addProperty("threshold", threshold);
        double[] last = ridden.get(ridden.size() - 1);
        JsonObject lp = new JsonObject();
        lp.addProperty("lat", last[0]);
        lp.addProperty("lon", last[1]);
        lp.addProperty("ts", System.currentTimeMillis() / 1000);
        row.add("last_position", lp);
        u.progress.put(key, row);
        return ok();
    }

    // ── Files from the folder ────────────────────────────────────────────────

    private void serveFile(Request r) throws IOException {
        String rel = URLDecoder.decode(r.path, "UTF-8");
        if (rel.contains("..")) throw new HubError(400, "Bad path", null);
        File www = new File(dataDir, "www");
        File[] candidates = {new File(www, r.host + rel), new File(www, rel)};
        for (File f : candidates) {
            // A directory serves its index.html (a listing, as a static server would), else its index.json.
            if (f.isDirectory()) f = new File(f, new File(f, "index.html").isFile() ? "index.html" : "index.json");
            if (f.isFile()) {
                String n = f.getName().toLowerCase(Locale.ROOT);
                String type = n.endsWith(".json") ? "application/json" : n.endsWith(".html") ? "text/html" : n.endsWith(".jpg") ? "image/jpeg"
                        : n.endsWith(".png") ? "image/png" : n.endsWith(".gpx") ? "application/gpx+xml"
                        : "application/octet-stream";
                r.ex.getResponseHeaders().set("Content-Type", type);
                sendBytes(r.ex, 200, Files.readAllBytes(f.toPath()));
                return;
            }
        }
        throw new HubError(404, "Not found", null);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject message(String m) {
        JsonObject o = ok();
        o.addProperty("message", m);
        return o;
    }

    private static JsonObject notLicensed() {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("valid", false);
        o.addProperty("licensed", false);
        o.addProperty("error", "not licensed");
        return o;
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String norm(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String iso(long millis) {
        return java.time.Instant.ofEpochMilli(millis).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    }

    private static boolean eq(Integer a, Integer b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Integer intOrNull(String s) {
        if (s == null || s.isEmpty() || "null".equals(s)) return null;
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            throw new HubError(400, "Bad number: " + s, null);
        }
    }

    private static Long longOrNull(String s) {
        if (s == null || s.isEmpty() || "null".equals(s)) return null;
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            try {
                q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException ignored) {
                // UTF-8 is always there.
            }
        }
        return q;
    }

    private static final class Part {
        String fileName;
        byte[] data;
    }

    private static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next delimiter
            Part p = new Part();
            p.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (fm.find()) p.fileName = fm.group(1);
            String name = null;
            while (nm.find()) {
                if (nm.start() == 0 || headers.charAt(nm.start() - 1) != 'e') name = nm.group(1);
            }
            if (name != null) parts.put(name, p);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int code, JsonObject o) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        sendBytes(ex, code, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, byte[] data) throws IOException {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }
}
