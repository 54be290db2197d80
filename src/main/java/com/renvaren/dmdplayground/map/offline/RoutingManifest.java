/*
 * Keeps the routing manifest in two places: a volatile in-memory Snapshot, and the raw JSON with
 * its fetch time in SharedPreferences. The constructor restores the stored copy.
 * getCachedOrRefresh hands out that copy and, when it is missing or stale, starts
 * refreshInBackground, which runs fetchSync on a daemon thread. fetchSync downloads and parses
 * first and only then replaces both copies, so a failed or malformed fetch leaves the last good
 * manifest in place. parse turns absent JSON fields into null, 0, "" or an empty set instead of
 * failing.
 */
package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Routing-data manifest served next to the {@code .rd5} tiles. It tells the app where the
 * routing tiles live, which tiles exist, which {@code lookups.dat} the tiles were built
 * against, and the oldest routing engine that can read them.
 *
 * <p>Expected JSON:
 * <pre>
 * {
 *   "engine_min": "1.7.8",
 *   "lookups": { "version": 10, "md5": "&lt;32 hex&gt;", "url": "https://…/lookups.dat" },
 *   "rd5":     { "base_url": "https://…/routing/", "files": ["E5_N45.rd5", …] }
 * }
 * </pre>
 *
 * <p>The last good manifest is kept in SharedPreferences, so {@link #getCachedOrRefresh()} can
 * answer at once (also on the main thread) and refresh in the background when the copy is old.
 * {@link #fetchSync()} always asks the server and blocks.
 */
public class RoutingManifest {

    private static final String TAG = "RoutingManifest";

    /** Served beside the default rd5 folder of {@link BRouterGridUtils#ROUTING_BASE_URL}. */
    private static final String MANIFEST_URL = "https://routing-host.example/routing/manifest.json";

    /** Version of the offline routing engine built into the app. */
    public static final String ENGINE_VERSION = "1.7.8";

    private static final String PREFS_NAME = "routing_manifest";
    private static final String KEY_JSON = "json";
    private static final String KEY_FETCHED_AT = "fetched_at";

    /** A cached manifest older than this is refreshed in the background. */
    private static final long REFRESH_AFTER_MS = 6L * 60 * 60 * 1000;

    /** Parsed manifest. Fields are never changed after parsing. */
    public static class Snapshot {
        /** Prefix the rd5 file names are appended to; ends with '/'. */
        public String rd5BaseUrl;
        /** Tile names on the server ("E5_N45.rd5"); empty = not listed. */
        public Set<String> rd5Files = Collections.emptySet();
        /**
         * Full URL of lookups.dat, or null when the manifest gives none or an empty one.
         */
        public String lookupsUrl;
        /** Lowercase hex md5 of lookups.dat; "" when the manifest gives none. */
        public String lookupsMd5 = "";
        public int lookupsVersion;
        /** Oldest engine version that reads the data; null = any. */
        public String engineMin;

        /** True when the built-in engine ({@link #ENGINE_VERSION}) is at least {@link #engineMin}. */
        public boolean engineSatisfies() {
            // Example: an engineMin of "1.8" fails against ENGINE_VERSION "1.7.8", while "1.7.8"
            // or "1.7" passes; a blank value always passes.
            if (engineMin == null || engineMin.trim().isEmpty()) return true;
            return compareVersions(ENGINE_VERSION, engineMin.trim()) >= 0;
        }
    }

    private final Context context;
    private final Object lock = new Object();
    /**
     * Volatile so that a snapshot stored by the background fetch is seen by readers on other
     * threads; cachedAt is written right after it.
     */
    private volatile Snapshot cached;
    private volatile long cachedAt;
    /**
     * Guarded by lock; true while a background refresh thread is running.
     */
    private boolean refreshRunning;

    public RoutingManifest(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        SharedPreferences prefs = prefs();
        String json = prefs.getString(KEY_JSON, null);
        if (json != null) {
            try {
                // A stored copy that no longer parses is ignored, leaving cached null so the first
                // read triggers a fetch.
                cached = parse(json);
                cachedAt = prefs.getLong(KEY_FETCHED_AT, 0L);
            } catch (Exception e) {
                Log.w(TAG, "Cached manifest unreadable: " + e.getMessage());
            }
        }
    }

    /**
     * Non-blocking. Returns the last good manifest (null when none was ever fetched) and starts a
     * background fetch when there is none or it is older than {@link #REFRESH_AFTER_MS}.
     */
    public Snapshot getCachedOrRefresh() {
        Snapshot snap = cached;
        // A stale copy is still returned; the refreshed one is only seen by a later call.
        if (snap == null || System.currentTimeMillis() - cachedAt > REFRESH_AFTER_MS) {
            refreshInBackground();
        }
        return snap;
    }

    /** Blocking network fetch. Call off the main thread. Null = no manifest could be had. */
    public Snapshot fetchSync() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
            // Waits up to 8 s to connect and 15 s on a read; a timeout ends in the catch and
            // returns null.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Cache-Control", "no-cache");
            int code = conn.getResponseCode();
            // Any final status other than 200 counts as no manifest and leaves the cache as it
            // was.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Manifest HTTP " + code);
                return null;
            }
            String json;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                json = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            // Parsing comes before any store, so malformed JSON throws into the catch and neither
            // the memory copy nor the stored one changes.
            Snapshot snap = parse(json);
            long now = System.currentTimeMillis();
            cached = snap;
            cachedAt = now;
            // The raw text is stored, not the Snapshot, and the next constructor parses it again.
            prefs().edit().putString(KEY_JSON, json).putLong(KEY_FETCHED_AT, now).apply();
            return snap;
        } catch (Exception e) {
            Log.w(TAG, "Manifest fetch failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * At most one refresh runs at a time. Its result is returned by the next call (and applied
     * to the rd5 grid by the next app start).
     */
    private void refreshInBackground() {
        synchronized (lock) {
            // A caller arriving while a refresh runs returns at once and starts nothing.
            if (refreshRunning) return;
            refreshRunning = true;
        }
        Thread t = new Thread(() -> {
            try {
                fetchSync();
            } finally {
                synchronized (lock) {
                    refreshRunning = false;
                }
            }
        }, "routing-manifest");
        t.setDaemon(true);
        t.start();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static Snapshot parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        Snapshot s = new Snapshot();
        String engineMin = o.optString("engine_min", "");
        // An absent or empty engine_min becomes null, which engineSatisfies treats as any engine.
        s.engineMin = engineMin.isEmpty() ? null : engineMin;

        JSONObject lookups = o.optJSONObject("lookups");
        if (lookups != null) {
            s.lookupsVersion = lookups.optInt("version", 0);
            // Trimmed and lower-cased so it can be compared directly with a lowercase hex digest.
            s.lookupsMd5 = lookups.optString("md5", "").trim().toLowerCase(java.util.Locale.ROOT);
            String url = lookups.optString("url", "");
            s.lookupsUrl = url.isEmpty() ? null : url;
        }

        JSONObject rd5 = o.optJSONObject("rd5");
        if (rd5 != null) {
            String base = rd5.optString("base_url", "");
            // Example: a base of "…/routing" becomes "…/routing/", so file names can be appended
            // directly.
            if (!base.isEmpty() && !base.endsWith("/")) base = base + "/";
            s.rd5BaseUrl = base.isEmpty() ? null : base;
            JSONArray files = rd5.optJSONArray("files");
            if (files != null) {
                Set<String> names = new HashSet<>();
                for (int i = 0; i < files.length(); i++) {
                    // Empty entries are dropped and duplicates collapse in the set; without a
                    // files array, rd5Files stays the empty default.
                    String name = files.optString(i, "");
                    if (!name.isEmpty()) names.add(name);
                }
                s.rd5Files = Collections.unmodifiableSet(names);
            }
        }
        return s;
    }

    /** Compares dotted version strings numerically ("1.7.10" &gt; "1.7.8"); non-digits count as 0. */
    static int compareVersions(String a, String b) {
        // Example: "1.7.10" against "1.7.8" compares 1, then 7, then 10 with 8, and returns a
        // positive value; "1.8" equals "1.8.0" because a missing part counts as 0.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int va = i < pa.length ? leadingInt(pa[i]) : 0;
            int vb = i < pb.length ? leadingInt(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    private static int leadingInt(String part) {
        int v = 0;
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            // Only the leading digits count: "8-beta" gives 8 and "rc1" gives 0.
            if (c < '0' || c > '9') break;
            v = v * 10 + (c - '0');
            // Stops once the value passes 100000, so a long run of digits cannot overflow int:
            // "1234567" gives 123456.
            if (v > 100000) break;
        }
        return v;
    }
}
