package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * French Low Emission Zones ("Zones à Faibles Émissions"): a bundled dataset,
 * a weekly refresh from the data.gouv.fr consolidated national register, and
 * a point-in-polygon lookup of the zones in force at a position.
 */
public final class ZfeZones {

    private static final String TAG = "FrZfe";

    /** Bundled seed in the compact schema: shared `geoms` pool + per-zone `p`
     *  refs. Rings are flat coordinate pairs in the same order as the live
     *  feed's GeoJSON ([lng, lat]). */
    private static final String ASSET = "fr_zfe.json";

    /** Cache of the last fetched feed (the published GeoJSON resource). */
    private static final String CACHE = "fr_zfe_feed.json";
    private static final String DATASET_API =
            "https://www.data.gouv.fr/api/1/datasets/"
                    + "base-nationale-consolidee-des-zones-a-faibles-emissions/";
    /** Fallback only — the dataset API normally names the current resource URL. */
    private static final String FALLBACK_URL =
            "https://static.data.gouv.fr/resources/"
                    + "base-nationale-consolidee-des-zones-a-faibles-emissions/"
                    + "20260326-093742/aires.geojson";
    private static final String RESOURCE_NAME = "aires.geojson";
    /**
     * 7 days = 604,800,000 ms.
     */
    private static final long FEED_TTL_MS = 7L * 24 * 3600 * 1000; // weekly
    private static final String USER_AGENT = "DMDPlayGround/1.0";
    private static final int HTTP_TIMEOUT_MS = 15000;

    /** Register's bare thresholds. */
    public static final int CA_EL = 0, CA_V1 = 1, CA_V2 = 2, CA_V3 = 3,
            CA_V4 = 4, CA_V5 = 5, CA_NC = 6, CA_UNSET = -1;

    /** The hours grammar's three readings (returned by parseHours). */
    public static final int HOURS_ALWAYS = 0;   // 24/7 or Mo-Su full day
    public static final int HOURS_WINDOWED = 1; // Mo-Fr windows (weekend off)
    public static final int HOURS_UNKNOWN = 2;  // anything else

    private final Context appContext;
    private final List<Zone> all = new ArrayList<>();
    private boolean loaded;
    private String loadedEdition = "";
    /**
     * Starts at zero, so this gate never holds back the first fetchFeed call in a process.
     */
    private long feedCheckedAtMs; // last feed check in this process

    public ZfeZones(Context context) {
        // Application context so no Activity is held.
        this.appContext = context.getApplicationContext();
    }

    /** Edition currently loaded ("bundled", "cached", "feed" or the feed's edition stamp). */
    public synchronized String loadedEdition() { return loadedEdition; }

    public synchronized int zoneCount() { return all.size(); }

    /** Load bundled asset and cached feed (first call), then — once per TTL —
     *  refresh from the feed. Must be called off the main thread (network). */
    public synchronized void ensureLoaded(boolean fetchFeed) {
        // The bundled asset loads first, and a readable, non-empty cache then replaces it. An
        // empty or unreadable source leaves the previous set and edition in place.
        if (!loaded) {
            List<Zone> bundled = parseCompact(readAsset());
            if (!bundled.isEmpty()) {
                all.clear();
                all.addAll(bundled);
                loadedEdition = "bundled";
                Log.d(TAG, "bundled zones: " + all.size());
            }
            File cache = new File(cacheDir(), CACHE);
            if (cache.exists()) {
                List<Zone> cached = parseFeed(readFile(cache));
                if (!cached.isEmpty()) {
                    all.clear();
                    all.addAll(cached);
                    loadedEdition = "cached";
                    Log.d(TAG, "cached feed zones: " + all.size());
                }
            }
            // Set even when both sources gave nothing, so the asset and cache are read only once
            // per instance.
            loaded = true;
        }
        if (!fetchFeed) return;

        long now = System.currentTimeMillis();
        File cache = new File(cacheDir(), CACHE);
        // Two gates keep the fetch to at most once a week: a cache file younger than the TTL, or a
        // check already made in this process within the TTL. The second gate also covers failed
        // fetches, which leave no cache file to date.
        if (cache.exists() && now - cache.lastModified() < FEED_TTL_MS) return;
        if (now - feedCheckedAtMs < FEED_TTL_MS) return;
        // Stamped before any network work, so a failed or empty fetch is not retried until the TTL
        // has passed in this process.
        feedCheckedAtMs = now;
        refreshFromFeed(cache);
    }

    private void refreshFromFeed(File cacheFile) {
        String url = resolveResourceUrl();
        if (url == null) {
            Log.w(TAG, "resource URL unresolved; keeping " + loadedEdition + " zones");
            return;
        }
        // The same-edition skip below applies only while the bundled set is loaded. With a cached
        // set, the same edition is fetched again.
        String edition = editionOf(url);
        // Same edition as the bundled asset: fetching would reload identical data.
        if (edition != null && edition.equals(editionOf(FALLBACK_URL))
                && "bundled".equals(loadedEdition)) {
            Log.d(TAG, "feed edition " + edition + " matches the bundled asset — no fetch");
            feedCheckedAtMs = System.currentTimeMillis();
            return;
        }
        try {
            byte[] data = httpGet(url);
            List<Zone> fresh = parseFeed(data);
            if (fresh.isEmpty()) {
                Log.w(TAG, "feed parsed to 0 usable zones; keeping " + loadedEdition);
                return;
            }
            all.clear();
            all.addAll(fresh);
            // The edition is the URL's path segment before the file name.
            loadedEdition = (edition == null) ? "feed" : edition;
            // Written only after a non-empty parse, so a bad download never replaces a usable
            // cache. Writing the file also resets its age for the TTL check.
            writeCache(cacheFile, data);
            Log.d(TAG, "feed zones: " + all.size() + " edition=" + loadedEdition);
        } catch (Exception e) {
            Log.w(TAG, "feed fetch failed (" + e.getMessage()
                    + "); keeping " + loadedEdition);
        }
    }

    /** Edition stamp of a resource URL: the path segment before the file
     *  name (e.g. "20260326-093742"), or null. */
    private static String editionOf(String datafilesUrl) {
        if (datafilesUrl == null) return null;
        int slash = datafilesUrl.lastIndexOf('/');
        if (slash <= 0) return null;
        int prevSlash = datafilesUrl.lastIndexOf('/', slash - 1);
        if (prevSlash < 0) return null;
        String edition = datafilesUrl.substring(prevSlash + 1, slash);
        return edition.isEmpty() ? null : edition;
    }

    /** Zones containing the position that are in force today, keeping only
     *  the newest measure per issuer (see supersedes). */
    public synchronized Status statusAt(double lat, double lon, int bikeCa) {
        Status out = new Status();
        String today = today();
        Calendar now = Calendar.getInstance();
        List<Zone> hits = new ArrayList<>();
        for (Zone z : all) {
            if (!inForce(z, today)) continue;
            hits.add(z);
        }
        Map<String, Zone> newest = new HashMap<>();
        // Supersession runs among all in-force zones, as in mapRings, so an older zone of an
        // issuer never matches once that issuer's newer zone is in force.
        for (Zone z : hits) {
            Zone have = newest.get(z.issuer);
            if (have == null || supersedes(z, have)) newest.put(z.issuer, z);
        }
        List<Zone> active = new ArrayList<>();
        for (Zone z : newest.values()) if (z.contains(lat, lon)) active.add(z);
        if (active.isEmpty()) return out;
        // Strictest-is-first.
        Collections.sort(active, (a, b) -> {
            // A lower rank is the stricter threshold. Both parsers drop zones with an unknown
            // token, so -1 never reaches this sort. The id tie-break keeps the order, and so the
            // signature, the same from call to call.
            if (a.thresholdRank() != b.thresholdRank()) {
                return Integer.compare(a.thresholdRank(), b.thresholdRank());
            }
            return a.id.compareTo(b.id);
        });
        out.inside = true;
        out.zones.addAll(active);
        out.strictest = active.get(0);
        out.prohibited = out.strictest.prohibits(bikeCa);
        // Only the strictest zone's hours decide whether the restriction applies now.
        out.activeNow = out.strictest.activeNow(now);
        StringBuilder sig = new StringBuilder();
        // Two zones with ids A and B give "A|B|", in the sort order above.
        for (Zone z : active) sig.append(z.id).append('|');
        out.signature = sig.toString();
        return out;
    }

    /**
     * Per-issuer supersession shared by statusAt, mapRings and inForceCount:
     * the later date_debut wins; on equal starts the stricter threshold wins.
     */
    private static boolean supersedes(Zone candidate, Zone have) {
        String aStart = candidate.dateDebut != null ? candidate.dateDebut : "";
        String bStart = have.dateDebut != null ? have.dateDebut : "";
        // Zero-padded yyyy-MM-dd strings sort in date order. A missing start reads as "", which
        // loses to any dated start.
        int cmp = aStart.compareTo(bStart);
        if (cmp != 0) return cmp > 0; // strictly newer start wins
        return candidate.thresholdRank() < have.thresholdRank(); // tie: strictest
    }

    private static boolean inForce(Zone z, String today) {
        // A start after today means the zone is not yet in force. The end date is inclusive, so a
        // zone ending today still applies today.
        if (z.dateDebut != null && !z.dateDebut.isEmpty() && z.dateDebut.compareTo(today) > 0) {
            return false;
        }
        return z.dateFin == null || z.dateFin.isEmpty() || z.dateFin.compareTo(today) >= 0;
    }

    private static String today() {
        // The zero padding matters because this date is compared as a string against the
        // register's dates.
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Outer rings of the in-force, issuer-newest zones — the same zone set
     *  as statusAt. */
    public synchronized List<double[]> mapRings() {
        String today = today();
        Map<String, Zone> newest = new HashMap<>();
        for (Zone z : all) {
            if (!inForce(z, today)) continue;
            Zone have = newest.get(z.issuer);
            if (have == null || supersedes(z, have)) newest.put(z.issuer, z);
        }
        List<double[]> rings = new ArrayList<>();
        for (Zone z : newest.values()) rings.addAll(z.outerRings());
        return rings;
    }

    /** In-force issuer-newest zone count. */
    public synchronized int inForceCount() {
        String today = today();
        Map<String, Zone> newest = new HashMap<>();
        for (Zone z : all) {
            if (!inForce(z, today)) continue;
            Zone have = newest.get(z.issuer);
            if (have == null || supersedes(z, have)) newest.put(z.issuer, z);
        }
        return newest.size();
    }

    /** One zone's regulation: register attributes, parsed hours and polygons. */
    public static final class Zone {
        public final String id;
        public final String issuer;
        public final String label;
        public final String host;
        public final String critair;     // bare threshold token ("V3", "EL")
        public final String horaires;    // raw register string
        public final String dateDebut;
        public final String dateFin;
        public final String siteUrl;
        public final String arreteUrl;
        public final List<double[][]> polygons = new ArrayList<>(); // flat lng,lat rings, exterior first
        private final int thresholdRank;
        private final List<int[]> windows = new ArrayList<>(); // [startMin, endMin) windows when mode==WINDOWED
        private final int hoursMode;
        // Lazily computed on the first hit-test.
        private double[] bbox; // minLng,minLat,maxLng,maxLat

        Zone(String id, String label, String host, String critair, String horaires,
             String dateDebut, String dateFin, String siteUrl, String arreteUrl) {
            this.id = id != null ? id : "";
            int dash = this.id.indexOf("-ZFE-");
            // The issuer is the id prefix before "-ZFE-": "ABC-ZFE-02" gives "ABC". An id without
            // that marker, or one starting with it, is its own issuer.
            this.issuer = dash > 0 ? this.id.substring(0, dash) : this.id;
            this.label = label != null ? label : "";
            this.host = host != null ? host : "";
            this.critair = critair;
            this.horaires = horaires;
            this.dateDebut = dateDebut;
            this.dateFin = dateFin;
            this.siteUrl = siteUrl;
            this.arreteUrl = arreteUrl;
            this.thresholdRank = rankOf(critair);
            this.hoursMode = parseHours(horaires, windows);
        }

        /** This zone's threshold as a rank (0 EL … 5 V5, 6 NC, -1 unknown). */
        public int thresholdRank() { return thresholdRank; }

        public int hoursMode() { return hoursMode; }

        /** Whether the regulation applies at the given local time: WINDOWED
         *  zones only inside their Mo-Fr windows (weekend off), every other
         *  mode always. */
        public boolean activeNow(Calendar local) {
            // Every mode other than windowed, unknown included, counts as active.
            if (hoursMode != HOURS_WINDOWED) return true;
            int dow = local.get(Calendar.DAY_OF_WEEK);
            if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) return false;
            int min = local.get(Calendar.HOUR_OF_DAY) * 60
                    + local.get(Calendar.MINUTE);
            // Windows are half-open. An end of 24:00 is 1440, so minute 1439 (23:59) is still
            // inside.
            for (int[] w : windows) if (min >= w[0] && min < w[1]) return true;
            return false;
        }

        /** The parsed windows ([startMin, endMin) pairs) — only non-empty
         *  when hoursMode == HOURS_WINDOWED. */
        public List<int[]> windows() { return new ArrayList<>(windows); }

        /** Does this zone's regulation prohibit the bike? Unknown on either
         *  side → false. */
        public boolean prohibits(int bikeCa) {
            if (bikeCa == CA_UNSET || thresholdRank == CA_UNSET) return false;
            // A bike at the threshold class or above is prohibited. A V3 zone (3) with a V3 bike
            // gives 3 >= 3, prohibited; with a V2 bike it gives 2 >= 3, allowed. An NC bike (6) is
            // prohibited by every known threshold.
            return bikeCa >= thresholdRank;
        }

        public List<double[]> outerRings() {
            List<double[]> out = new ArrayList<>(polygons.size());
            for (double[][] poly : polygons) {
                if (poly.length > 0) out.add(poly[0]);
            }
            return out;
        }

        public boolean contains(double lat, double lng) {
            if (bbox == null) computeBbox();
            // Cheap reject before the ray cast. A zone with no rings would get an inverted box
            // (MAX..-MAX) that rejects every point.
            if (lng < bbox[0] || lng > bbox[2] || lat < bbox[1] || lat > bbox[3]) return false;
            for (double[][] poly : polygons) {
                boolean inside = false;
                for (double[] ring : poly) {
                    // Even-odd across every ring of one polygon: a point inside the exterior and
                    // inside one hole toggles twice and ends up outside.
                    if (ringCrossesOdd(ring, lng, lat)) inside = !inside;
                }
                if (inside) return true;
            }
            return false;
        }

        private synchronized void computeBbox() {
            // Rechecked under the lock, so the first contains() call fills the box only once.
            if (bbox != null) return;
            double minLng = Double.MAX_VALUE, minLat = Double.MAX_VALUE;
            double maxLng = -Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
            for (double[][] poly : polygons) {
                for (double[] ring : poly) {
                    for (int i = 0; i < ring.length; i += 2) {
                        if (ring[i] < minLng) minLng = ring[i];
                        if (ring[i] > maxLng) maxLng = ring[i];
                        if (ring[i + 1] < minLat) minLat = ring[i + 1];
                        if (ring[i + 1] > maxLat) maxLat = ring[i + 1];
                    }
                }
            }
            bbox = new double[]{minLng, minLat, maxLng, maxLat};
        }

        /** Ray cast on one flat [lng,lat,..] ring. */
        static boolean ringCrossesOdd(double[] r, double lng, double lat) {
            boolean odd = false;
            int n = r.length / 2;
            // j trails i, so the first pass tests the closing edge from the last point back to the
            // first.
            for (int i = 0, j = n - 1; i < n; j = i++) {
                double xi = r[i * 2], yi = r[i * 2 + 1];
                double xj = r[j * 2], yj = r[j * 2 + 1];
                // Only edges that straddle the point's latitude count, which also guarantees yi !=
                // yj before the division. The duplicate closing point of a GeoJSON ring forms a
                // zero-length edge that never straddles, so it adds no crossing.
                if (((yi > lat) != (yj > lat))
                        && (lng < (xj - xi) * (lat - yi) / (yj - yi) + xi)) {
                    odd = !odd;
                }
            }
            return odd;
        }
    }

    public static final class Status {
        public boolean inside;
        public boolean activeNow;
        public boolean prohibited; // for the given bike class
        public Zone strictest;
        public final List<Zone> zones = new ArrayList<>();
        /** Ids of the matched zones; stable while the same zone set contains
         *  the point. */
        public String signature = "";
    }

    /**
     * Parse the "24/7", "Mo-Su 00:00-00:00", "Mo-Fr 07:30-12:30,16:00-19:30"
     * grammar the feed uses; anything after ';' is ignored. Anything it
     * cannot read confidently is HOURS_UNKNOWN, and windows are only kept
     * when every Mo-Fr span reads as a clock range.
     */
    private static int parseHours(String horaires, List<int[]> windowsOut) {
        if (horaires == null) return HOURS_UNKNOWN;
        String h = horaires.trim();
        if (h.isEmpty()) return HOURS_UNKNOWN;
        if ("24/7".equals(h)) return HOURS_ALWAYS;
        // Text after ';' is ignored; only the part before it decides the mode.
        int semi = h.indexOf(';');
        String weekday = (semi >= 0) ? h.substring(0, semi) : h;
        weekday = weekday.trim();
        if (weekday.startsWith("Mo-Su")) {
            // Only full days (or no times at all) read as ALWAYS.
            String times = weekday.substring(5).replace(":", " ").trim();
            // Colons were turned into spaces, so "00:00-24:00" is matched as "00 00-24 00". A
            // full-day span anywhere in the value is enough.
            return (times.isEmpty()
                    || times.contains("00 00-00 00")
                    || times.contains("00 00-24 00")
                    || times.contains("00 00-23 59"))
                    ? HOURS_ALWAYS : HOURS_UNKNOWN;
        }
        if (weekday.startsWith("Mo-Fr")) {
            String spans = weekday.substring(5).trim(); // "07:30-12:30,16:00-19:30"
            boolean ok = !spans.isEmpty();
            for (String span : spans.split(",")) {
                int[] range = parseWindow(span.trim());
                // One unreadable span discards every window, so a partly read schedule is never
                // used.
                if (range == null) { ok = false; break; }
                windowsOut.add(range);
            }
            if (ok && !windowsOut.isEmpty()) return HOURS_WINDOWED;
            windowsOut.clear();
            return HOURS_UNKNOWN;
        }
        return HOURS_UNKNOWN;
    }

    /** "07:30-12:30" → [startMin, endMin), or null when it does not read as
     *  a clock range. 24:00 reads as end-of-day. */
    private static int[] parseWindow(String range) {
        int dash = range.indexOf('-');
        if (dash <= 0) return null;
        int a = parseClock(range.substring(0, dash));
        int b = parseClock(range.substring(dash + 1));
        // b > a rejects ranges that cross midnight, such as 22:00-06:00. Such a Mo-Fr value falls
        // to HOURS_UNKNOWN, and the zone then reads as active at all hours. 07:30-12:30 gives
        // [450, 750).
        return (a >= 0 && b >= 0 && b > a) ? new int[]{a, b} : null;
    }

    private static int parseClock(String hhmm) {
        String t = hhmm.trim();
        int colon = t.indexOf(':');
        if (colon <= 0) return -1;
        try {
            int hh = Integer.parseInt(t.substring(0, colon).trim());
            int mm = Integer.parseInt(t.substring(colon + 1).trim());
            // Hours up to 24 are accepted so that 24:00 can end a day.
            return (hh >= 0 && hh <= 24 && mm >= 0 && mm <= 59) ? hh * 60 + mm : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** The register's threshold tokens → rank ("V0" reads as EL). */
    public static int rankOf(String token) {
        if (token == null) return CA_UNSET;
        switch (token.trim().toUpperCase(Locale.US)) {
            case "EL": case "V0": return CA_EL;
            case "V1": return CA_V1;
            case "V2": return CA_V2;
            case "V3": return CA_V3;
            case "V4": return CA_V4;
            case "V5": return CA_V5;
            case "NC": return CA_NC;
            default: return CA_UNSET;
        }
    }

    public static String tokenOf(int rank) {
        switch (rank) {
            case CA_EL: return "EL";
            case CA_V1: return "V1";
            case CA_V2: return "V2";
            case CA_V3: return "V3";
            case CA_V4: return "V4";
            case CA_V5: return "V5";
            case CA_NC: return "NC";
            default: return "";
        }
    }

    /** Compact asset: shared geometry pool (`geoms`), per-zone rows (`z`)
     *  with a `p` geometry ref, and a `labels` table keyed by host. Rows
     *  with an unknown threshold or an unresolvable geometry are skipped. */
    private List<Zone> parseCompact(byte[] data) {
        List<Zone> out = new ArrayList<>();
        if (data == null || data.length == 0) return out;
        try {
            JSONObject root = new JSONObject(new String(data, "UTF-8"));
            JSONObject labels = root.optJSONObject("labels");
            JSONArray geoms = root.optJSONArray("geoms");
            JSONArray rows = root.optJSONArray("z");
            if (geoms == null || rows == null) return out;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String host = row.optString("h", "");
                String label = labels != null ? labels.optString(host, "") : "";
                // Compact keys: i id, c threshold, t hours, b start, e end, s site URL, a decree
                // URL, h host.
                Zone z = new Zone(row.optString("i", ""),
                        label, host, nullIfEmpty(row.optString("c", "")),
                        nullIfEmpty(row.optString("t", "")), nullIfEmpty(row.optString("b", "")),
                        nullIfEmpty(row.optString("e", "")),
                        nullIfEmpty(row.optString("s", "")), nullIfEmpty(row.optString("a", "")));
                if (z.thresholdRank() == CA_UNSET) continue;

                JSONArray polys = null;
                int p = row.optInt("p", -1);
                // A missing or out-of-range `p` leaves the row without geometry, and the row is
                // skipped.
                if (p >= 0 && p < geoms.length()) {
                    polys = geoms.optJSONArray(p);
                }
                if (polys != null) {
                    addPolygons(z, polys);
                    if (!z.polygons.isEmpty()) out.add(z);
                }
            }
        } catch (Exception e) {
            // After a parse error the zones read so far are still returned, and a non-empty
            // partial list replaces the loaded set.
            Log.w(TAG, "asset parse failed: " + e.getMessage());
        }
        return out;
    }

    /** A JSON array of polygons, each an array of flat coordinate rings. */
    private static void addPolygons(Zone z, JSONArray polsJson) throws Exception {
        for (int p = 0; p < polsJson.length(); p++) {
            JSONArray ringsJson = polsJson.optJSONArray(p);
            if (ringsJson == null) continue;
            List<double[]> rings = new ArrayList<>(ringsJson.length());
            for (int r = 0; r < ringsJson.length(); r++) {
                // getJSONArray throws on a non-array ring. That exception ends the whole asset
                // parse in parseCompact, not just this zone.
                JSONArray first = ringsJson.getJSONArray(r);
                // Eight doubles make four lng,lat points, the fewest a closed ring can have.
                double[] state = new double[first.length()];
                for (int i = 0; i < first.length(); i++) {
                    state[i] = first.getDouble(i);
                }
                // Rings with fewer than four points are dropped.
                if (state.length < 8) continue;
                rings.add(state);
            }
            if (!rings.isEmpty()) {
                z.polygons.add(rings.toArray(new double[0][]));
            }
        }
    }

    /** The live GeoJSON resource FeatureCollection. */
    private List<Zone> parseFeed(byte[] data) {
        List<Zone> out = new ArrayList<>();
        if (data == null || data.length == 0) return out;
        String today = today();
        // The feed carries no city labels. They come from the bundled asset's table, keyed by site
        // host, and that table is re-read on every parse.
        Map<String, String> labels = bundledLabels();
        try {
            JSONObject root = new JSONObject(new String(data, "UTF-8"));
            JSONArray feats = root.optJSONArray("features");
            if (feats == null) return out;
            int skippedNoRule = 0, skippedExpired = 0, skippedGeom = 0;
            for (int i = 0; i < feats.length(); i++) {
                JSONObject f = feats.optJSONObject(i);
                if (f == null) continue;
                JSONObject props = f.optJSONObject("properties");
                JSONObject geom = f.optJSONObject("geometry");
                if (props == null || geom == null) { skippedGeom++; continue; }

                // The 2-RM rule column is the crit'air threshold.
                String ca = firstNonEmpty(props, "deux_rm_critair");
                if (ca == null || rankOf(ca) == CA_UNSET) { skippedNoRule++; continue; }

                // Zones ended before today are dropped at load.
                String dateFin = day(firstNonEmpty(props, "date_fin"));
                // Expiry is judged against the day of parsing. Zones that have not started yet are
                // kept here and filtered later by inForce.
                if (dateFin != null && dateFin.compareTo(today) < 0) { skippedExpired++; continue; }

                String site = firstNonEmpty(props, "url_site", "url_site_information",
                        "url_site_informations");
                String host = hostOf(site);
                String cityLabel = host != null ? labels.get(host) : null;

                Zone z = new Zone(firstNonEmpty(props, "id"),
                        cityLabel != null ? cityLabel : "",
                        host, ca, firstNonEmpty(props, "deux_rm_horaires"),
                        day(firstNonEmpty(props, "date_debut")), dateFin,
                        site, firstNonEmpty(props, "url_arrete"));
                if (!addGeoJsonGeometry(z, geom)) {
                    skippedGeom++;
                    continue;
                }
                out.add(z);
            }
            Log.d(TAG, "feed: " + out.size() + " usable, skipped"
                    + " no-2RM-rule=" + skippedNoRule
                    + " expired=" + skippedExpired
                    + " unusable-shape=" + skippedGeom);
        } catch (Exception e) {
            // As with the asset, an error mid-file returns the zones parsed before it.
            Log.w(TAG, "feed parse failed: " + e.getMessage());
        }
        return out;
    }

    /** GeoJSON Polygon/MultiPolygon → flat [lng,lat,..] rings. A missing
     *  ring is skipped and rings under four points are dropped, but a
     *  malformed point fails the whole feature. */
    private static boolean addGeoJsonGeometry(Zone z, JSONObject geom) {
        try {
            String type = geom.optString("type", "");
            JSONArray coords = geom.optJSONArray("coordinates");
            if (coords == null) return false;
            JSONArray polygons;
            if ("Polygon".equals(type)) {
                // A lone Polygon is wrapped so both types go through the same MultiPolygon loop.
                polygons = new JSONArray();
                polygons.put(coords);
            } else if ("MultiPolygon".equals(type)) {
                polygons = coords;
            } else {
                Log.w(TAG, "zone " + z.id + ": unsupported geometry " + type);
                return false;
            }
            for (int p = 0; p < polygons.length(); p++) {
                JSONArray rings = polygons.optJSONArray(p);
                if (rings == null) continue;
                List<double[]> flat = new ArrayList<>(rings.length());
                for (int r = 0; r < rings.length(); r++) {
                    JSONArray ring = rings.optJSONArray(r);
                    if (ring == null) continue;
                    double[] ll = new double[ring.length() * 2];
                    for (int k = 0; k < ring.length(); k++) {
                        JSONArray pt = ring.optJSONArray(k);
                        // A short or missing point fails the whole feature, even if earlier
                        // polygons were already added.
                        if (pt == null || pt.length() < 2) return false;
                        ll[k * 2] = pt.getDouble(0);
                        ll[k * 2 + 1] = pt.getDouble(1);
                    }
                    // This is the same four-point minimum as the compact asset. Only the first two
                    // values of each position are read, so any altitude is ignored.
                    if (ll.length >= 8) flat.add(ll);
                }
                if (!flat.isEmpty()) {
                    z.polygons.add(flat.toArray(new double[0][]));
                }
            }
            return !z.polygons.isEmpty();
        } catch (Exception e) {
            Log.w(TAG, "zone " + z.id + " geometry failed: " + e.getMessage());
            return false;
        }
    }

    /** Host → designation, from the bundled asset only; a failure just means
     *  missing labels. */
    private Map<String, String> bundledLabels() {
        Map<String, String> out = new HashMap<>();
        try {
            JSONObject root = new JSONObject(new String(readAsset(), "UTF-8"));
            JSONObject table = root.optJSONObject("labels");
            if (table != null) {
                Iterator<String> keys = table.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    out.put(k, table.optString(k, ""));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "label table unavailable: " + e.getMessage());
        }
        return out;
    }

    /** First non-empty of several property names, or null. */
    private static String firstNonEmpty(JSONObject props, String... names) {
        for (String name : names) {
            Object val = props.opt(name);
            if (val == null || val == JSONObject.NULL) continue;
            String s = String.valueOf(val).trim();
            // A literal "null" string counts as missing, just like JSON null. Numeric values come
            // through in their string form.
            if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
        }
        return null;
    }

    private static String nullIfEmpty(String s) {
        return (s != null && !s.isEmpty()) ? s : null;
    }

    /** "2026-06-01" from "2026-06-01T00:00…" — tolerant of either shape. */
    private static String day(String iso) {
        if (iso == null) return null;
        // Keeps only the yyyy-MM-dd prefix so date comparisons work on the day alone. Shorter
        // strings pass through unchanged.
        return iso.length() >= 10 ? iso.substring(0, 10) : iso;
    }

    /** Host of a URL, lower-case; null when it does not read as one. */
    private static String hostOf(String url) {
        if (url == null) return null;
        try {
            // Without a leading "//", a bare "host/path" would parse as a path with no host. The
            // prefix makes it read as an authority.
            String u = url.contains("//") ? url : "//" + url;
            String host = new URI(u).getHost();
            // Lower-cased so the same host written in different case maps to one label key.
            return host != null ? host.toLowerCase(Locale.US) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- I/O --------------------------------------------------------------

    private byte[] readAsset() {
        try (InputStream in = appContext.getAssets().open(ASSET)) {
            return readAll(in);
        } catch (Exception e) {
            Log.w(TAG, "asset unavailable: " + e.getMessage());
            return null;
        }
    }

    /** data.gouv dataset API → the aires.geojson resource URL, else the fallback. */
    private String resolveResourceUrl() {
        try {
            byte[] data = httpGet(DATASET_API);
            JSONObject root = new JSONObject(new String(data, "UTF-8"));
            JSONArray resources = root.optJSONArray("resources");
            if (resources != null) {
                for (int i = 0; i < resources.length(); i++) {
                    JSONObject r = resources.optJSONObject(i);
                    if (r == null) continue;
                    String url = r.optString("url", "");
                    String title = r.optString("title", "");
                    // The first resource, in list order, whose title is the file name or whose URL
                    // ends with it wins.
                    if (!url.isEmpty()
                            && (RESOURCE_NAME.equalsIgnoreCase(title)
                                || url.endsWith("/" + RESOURCE_NAME))) {
                        return url;
                    }
                }
            }
            Log.w(TAG, "dataset API carried no " + RESOURCE_NAME);
        } catch (Exception e) {
            Log.w(TAG, "dataset API failed: " + e.getMessage());
        }
        // No matching resource, or any failure, falls back to the fixed URL, so this method never
        // returns null.
        return FALLBACK_URL;
    }

    private static byte[] httpGet(String urlStr) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        // Each timeout applies per request, and a refresh makes two requests.
        c.setConnectTimeout(HTTP_TIMEOUT_MS);
        c.setReadTimeout(HTTP_TIMEOUT_MS);
        c.setRequestProperty("User-Agent", USER_AGENT);
        c.setInstanceFollowRedirects(true);
        try {
            int code = c.getResponseCode();
            // Any status other than 200 throws, and callers then keep the zones already loaded.
            if (code != 200) throw new Exception("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                return readAll(in);
            }
        } finally {
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream src = in) {
            // The buffer starts at 384 KiB and grows as needed; input is read in 16 KiB chunks.
            // This method closes the stream it is given.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(393216);
            byte[] buf = new byte[16384];
            int n;
            while ((n = src.read(buf)) != -1) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
    }

    private static byte[] readFile(File f) {
        try (InputStream in = new FileInputStream(f)) {
            return readAll(in);
        } catch (Exception e) {
            Log.w(TAG, "cache read failed: " + e.getMessage());
            return null;
        }
    }

    private static void writeCache(File f, byte[] data) {
        try {
            // Creates the folder on the first write. A write failure only logs, so the in-memory
            // set is fresh while the file keeps its old age.
            File dir = f.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(data);
            }
        } catch (Exception e) {
            Log.w(TAG, "cache write failed: " + e.getMessage());
        }
    }

    private File cacheDir() {
        // Kept under the files directory rather than the cache directory, so the system does not
        // clear it when storage runs low.
        return new File(appContext.getFilesDir(), "fr_alerts");
    }
}
