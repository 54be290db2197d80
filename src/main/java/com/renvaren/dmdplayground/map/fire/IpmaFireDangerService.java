/*
 * Loads IPMA's per-municipality fire danger file and answers queries on levels, counts and the
 * nearest municipality. ensureLoaded fills the shared maps through parse, trying a fresh disk
 * copy, then the network, then an expired disk copy. The query methods read those maps under the
 * same instance lock, so callers run ensureLoaded first and read -1, null or empty results as no
 * data. parse swaps the levels, reference points and forecast day together, and only after the
 * whole file succeeds.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * IPMA daily fire danger (RCM, "risco de incêndio") per municipality, from the IPMA open
 * data file for today. Levels 1..5: Reduzido, Moderado, Elevado, Muito Elevado, Máximo.
 *
 * Loading goes memory → disk cache ({@code files/pt_alerts/ipma_rcm.json}, 3 h) → network
 * → stale disk copy when offline. Blocking; call off the main thread.
 */
public class IpmaFireDangerService {
    private static final String TAG = "PtIpmaRcm";

    private static final String RCM_URL =
            "https://api.ipma.pt/open-data/forecast/meteorology/rcm/rcm-d0.json";
    private static final String CACHE = "ipma_rcm.json";
    /**
     * Three hours is 10,800,000 ms. The same limit applies to the memory copy and to the disk
     * file's age.
     */
    private static final long TTL_MS = 3 * 60 * 60 * 1000L;

    /** Nearest municipality at or above a level, for the startup briefing. */
    public static class NearZone {
        public String dico;
        /** Municipality name, or null when unknown. */
        public String name;
        public int level;
        /** Distance to the municipality's reference point, km. */
        public double distanceKm;
        public double lat, lon;
    }

    /**
     * Maps dico to its RCM level 1..5. It stays empty until the first successful parse.
     */
    private final Map<String, Integer> levels = new HashMap<>();
    /** dico → [lat, lon] reference point from the same file. */
    private final Map<String, double[]> centroids = new HashMap<>();
    private String dataPrev = "";
    /**
     * Time of the last successful parse, not of the data. A file 2 h old read from disk is
     * therefore trusted in memory for 3 more hours.
     */
    private long loadedAtMs = 0;
    /**
     * Set when the current data came from an expired disk file, which makes ensureLoaded try again
     * on every call.
     */
    private boolean fromStaleCache = false;

    public IpmaFireDangerService() {}

    /** Loads today's levels; false when no data at all is available. */
    public synchronized boolean ensureLoaded(Context context, boolean allowNetwork) {
        final long now = System.currentTimeMillis();
        // Memory is reused only when it is non-empty, under three hours old and not stale.
        if (!levels.isEmpty() && now - loadedAtMs < TTL_MS && !fromStaleCache) return true;
        final File cache = new File(new File(context.getFilesDir(), "pt_alerts"), CACHE);
        if (cache.exists() && now - cache.lastModified() < TTL_MS) {
            // If the fresh file fails to parse, the network is tried next.
            if (parse(PtFeedFetch.readFile(TAG, cache), false)) return true;
        }
        if (allowNetwork) {
            try {
                byte[] data = PtFeedFetch.httpGet(RCM_URL, "application/json");
                if (parse(data, false)) {
                    // Written only after a good parse, so a broken reply never replaces a good file.
                    PtFeedFetch.writeFile(TAG, cache, data);
                    Log.d(TAG, "RCM loaded: " + levels.size() + " municipalities, day " + dataPrev);
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "RCM fetch failed: " + e.getMessage());
            }
        }
        // An expired disk file is the last resort, and parse marks the loaded state as stale.
        if (cache.exists() && parse(PtFeedFetch.readFile(TAG, cache), true)) {
            Log.d(TAG, "RCM using STALE cache");
            return true;
        }
        // If every source failed, data from an earlier load still counts as success.
        // fromStaleCache then keeps its old value.
        return !levels.isEmpty();
    }

    /** {"dataPrev": day, "local": {dico: {"data": {"rcm": n}, "latitude": .., "longitude": ..}}}. */
    private boolean parse(byte[] json, boolean stale) {
        if (json == null || json.length == 0) return false;
        // Built in locals first, so a failure partway leaves the current maps untouched.
        Map<String, Integer> lv = new HashMap<>();
        Map<String, double[]> pos = new HashMap<>();
        String day;
        try {
            JSONObject root = new JSONObject(new String(json, "UTF-8"));
            day = root.optString("dataPrev", "");
            JSONObject local = root.optJSONObject("local");
            if (local == null) return false;
            Iterator<String> keys = local.keys();
            while (keys.hasNext()) {
                String dico = keys.next();
                JSONObject entry = local.optJSONObject(dico);
                if (entry == null) continue;
                JSONObject data = entry.optJSONObject("data");
                // When a nested data object exists, only its rcm is read. Otherwise the entry's
                // own rcm is used, and -1 stands for missing.
                int rcm = data != null ? data.optInt("rcm", -1) : entry.optInt("rcm", -1);
                // Only the five RCM levels are kept.
                if (rcm < 1 || rcm > 5) continue;
                lv.put(dico, rcm);
                double lat = entry.optDouble("latitude", Double.NaN);
                double lon = entry.optDouble("longitude", Double.NaN);
                // A municipality with a level but no coordinates still counts for levels and
                // counts, but the distance methods never find it.
                if (!Double.isNaN(lat) && !Double.isNaN(lon)) pos.put(dico, new double[]{lat, lon});
            }
        } catch (Exception e) {
            Log.w(TAG, "RCM parse failed: " + e.getMessage());
            return false;
        }
        // A file with no valid level is a failure, so it neither replaces the data nor gets
        // written to disk.
        if (lv.isEmpty()) return false;
        // Levels, reference points and metadata are replaced together. parse runs only from
        // synchronized ensureLoaded.
        levels.clear();
        levels.putAll(lv);
        centroids.clear();
        centroids.putAll(pos);
        dataPrev = day;
        loadedAtMs = System.currentTimeMillis();
        fromStaleCache = stale;
        return true;
    }

    /** Forecast day of the loaded data ("yyyy-MM-dd"), or "" before the first load. */
    public synchronized String getDataPrev() { return dataPrev; }

    public synchronized boolean isFromStaleCache() { return fromStaleCache; }

    /** Level 1..5 for a municipality, -1 when unknown. */
    public synchronized int levelForDico(String dico) {
        // A null dico and an unknown dico both give -1.
        Integer v = dico == null ? null : levels.get(dico);
        return v == null ? -1 : v;
    }

    /** Copy of every dico → level. */
    public synchronized Map<String, Integer> levelsSnapshot() { return new HashMap<>(levels); }

    /** Number of municipalities at exactly this level. */
    public synchronized int countAtLevel(int level) {
        int n = 0;
        // v == level unboxes v, so the numbers are compared rather than the Integer objects.
        for (Integer v : levels.values()) if (v != null && v == level) n++;
        return n;
    }

    /** Municipalities at or above a level, sorted by dico. */
    public synchronized List<String> dicosAtOrAbove(int level) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : levels.entrySet()) {
            if (e.getValue() != null && e.getValue() >= level) out.add(e.getKey());
        }
        // Sorted as strings. With four-digit codes that is numeric order, e.g. 0303 before 1106.
        Collections.sort(out);
        return out;
    }

    /** Municipality whose reference point is nearest; null with no data. */
    public synchronized String nearestDico(double lat, double lon) {
        String best = null;
        double bestKm = Double.MAX_VALUE;
        for (Map.Entry<String, double[]> e : centroids.entrySet()) {
            // Plain minimum scan. A tie keeps whichever entry the HashMap returned first.
            double d = distanceKm(lat, lon, e.getValue()[0], e.getValue()[1]);
            if (d < bestKm) { bestKm = d; best = e.getKey(); }
        }
        return best;
    }

    /** Municipality name from the concelho outlines, or null when unknown. */
    public String nameForDico(Context context, String dico) {
        if (dico == null) return null;
        // Only municipalities listed in ConcelhoBoundaries get a name.
        for (ConcelhoBoundaries.Concelho c : ConcelhoBoundaries.load(context)) {
            if (dico.equals(c.dico)) return c.nome;
        }
        return null;
    }

    /** Nearest municipality at or above {@code minLevel}; null when none. */
    public NearZone nearestZoneAtOrAbove(Context context, double lat, double lon, int minLevel) {
        NearZone best = null;
        // Only the scan holds the lock. The name lookup below runs after the lock is released.
        synchronized (this) {
            for (Map.Entry<String, Integer> e : levels.entrySet()) {
                if (e.getValue() == null || e.getValue() < minLevel) continue;
                double[] p = centroids.get(e.getKey());
                // Levels without a reference point are skipped.
                if (p == null) continue;
                double d = distanceKm(lat, lon, p[0], p[1]);
                // A new NearZone is made each time a closer candidate appears, so the last one
                // kept is the nearest.
                if (best == null || d < best.distanceKm) {
                    best = new NearZone();
                    best.dico = e.getKey();
                    best.level = e.getValue();
                    best.distanceKm = d;
                    best.lat = p[0];
                    best.lon = p[1];
                }
            }
        }
        if (best != null) best.name = nameForDico(context, best.dico);
        return best;
    }

    /**
     * English label per RCM level. Any value outside 1..5, including -1 from levelForDico, gives
     * Unknown.
     */
    public static String levelNameEn(int level) {
        switch (level) {
            case 1: return "Low";
            case 2: return "Moderate";
            case 3: return "High";
            case 4: return "Very High";
            case 5: return "Maximum";
            default: return "Unknown";
        }
    }

    /** Muito Elevado (4) and Máximo (5) close art.68-C APPS zones to circulation. */
    public static boolean levelProhibits(int level) {
        // Levels 4 and 5 give true, while 1..3 and the unknown value -1 give false.
        return level >= 4;
    }

    /** Equirectangular approximation, 6371 km radius. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // East-west distance shrinks with the cosine of the mean latitude. For example, 0.1° of
        // longitude at 38.7° N is 0.001745 rad × 0.780 × 6371 ≈ 8.7 km.
        double dx = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double dy = Math.toRadians(lat2 - lat1);
        // Straight-line distance on that flat projection, scaled by the radius; 0.1° of latitude
        // is about 11.1 km.
        return Math.sqrt(dx * dx + dy * dy) * 6371.0;
    }
}
