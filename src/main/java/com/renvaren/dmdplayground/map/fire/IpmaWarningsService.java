package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IPMA weather warnings for mainland Portugal, one entry per warning area (district),
 * type and time window. Positions come from IPMA's district list, so a warning is
 * "near" when its area's reference point lies within the given radius.
 *
 * Warnings are cached for 30 min and the area list for 30 days under
 * {@code files/pt_alerts/}; a stale copy is used when offline. Blocking; call off the
 * main thread.
 */
public class IpmaWarningsService {
    private static final String TAG = "PtIpmaWarn";

    private static final String WARNINGS_URL =
            "https://api.ipma.pt/open-data/forecast/warnings/warnings_www.json";
    private static final String AREAS_URL =
            "https://api.ipma.pt/open-data/distrits-islands.json";
    private static final String WARNINGS_CACHE = "ipma_warnings.json";
    private static final String AREAS_CACHE = "ipma_areas.json";
    private static final long WARNINGS_TTL_MS = 30 * 60 * 1000L;
    private static final long AREAS_TTL_MS = 30L * 24 * 3600 * 1000;

    /** One warning of one area. */
    public static class Warning {
        /** IPMA awareness type, e.g. "Tempo Quente", "Precipitação". */
        public String type;
        public String areaName;
        /** "green", "yellow", "orange" or "red". */
        public String levelId;
        /** 1 green .. 4 red. */
        public int severity;
        public long startMs;
        private String areaId;
        private long endMs;
    }

    private final List<Warning> warnings = new ArrayList<>();
    /** idAreaAviso → [lat, lon]. */
    private final Map<String, double[]> areaPos = new HashMap<>();
    private final Map<String, String> areaNames = new HashMap<>();
    private long loadedAtMs = 0;
    private boolean fromStaleCache = false;

    public IpmaWarningsService() {}

    /** Loads the area list and the current warnings; false when no warnings data is available. */
    public synchronized boolean ensureLoaded(Context context, boolean allowNetwork) {
        final File dir = new File(context.getFilesDir(), "pt_alerts");
        final long now = System.currentTimeMillis();
        if (areaPos.isEmpty()) {
            byte[] areas = load(new File(dir, AREAS_CACHE), AREAS_URL, AREAS_TTL_MS, allowNetwork, true);
            if (areas != null) parseAreas(areas);
        }
        if (loadedAtMs > 0 && now - loadedAtMs < WARNINGS_TTL_MS && !fromStaleCache) return true;
        final File cache = new File(dir, WARNINGS_CACHE);
        if (cache.exists() && now - cache.lastModified() < WARNINGS_TTL_MS) {
            if (parseWarnings(PtFeedFetch.readFile(TAG, cache), false)) return true;
        }
        if (allowNetwork) {
            try {
                byte[] data = PtFeedFetch.httpGet(WARNINGS_URL, "application/json");
                if (parseWarnings(data, false)) {
                    PtFeedFetch.writeFile(TAG, cache, data);
                    Log.d(TAG, "warnings loaded: " + warnings.size());
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "warnings fetch failed: " + e.getMessage());
            }
        }
        if (cache.exists() && parseWarnings(PtFeedFetch.readFile(TAG, cache), true)) {
            Log.d(TAG, "warnings using STALE cache");
            return true;
        }
        return loadedAtMs > 0;
    }

    /** Fresh cache, else network (written back), else any cache copy; null when none. */
    private static byte[] load(File cache, String url, long ttl, boolean allowNetwork, boolean keepStale) {
        if (cache.exists() && System.currentTimeMillis() - cache.lastModified() < ttl) {
            byte[] d = PtFeedFetch.readFile(TAG, cache);
            if (d != null && d.length > 0) return d;
        }
        if (allowNetwork) {
            try {
                byte[] d = PtFeedFetch.httpGet(url, "application/json");
                new JSONObject(new String(d, "UTF-8")).getJSONArray("data");
                PtFeedFetch.writeFile(TAG, cache, d);
                return d;
            } catch (Exception e) {
                Log.w(TAG, "fetch failed (" + url + "): " + e.getMessage());
            }
        }
        return keepStale && cache.exists() ? PtFeedFetch.readFile(TAG, cache) : null;
    }

    /** {"data": [{"idAreaAviso", "local", "latitude", "longitude"}]}. */
    private void parseAreas(byte[] json) {
        try {
            JSONObject root = new JSONObject(new String(json, "UTF-8"));
            JSONArray data = root.optJSONArray("data");
            if (data == null) return;
            for (int i = 0; i < data.length(); i++) {
                JSONObject a = data.optJSONObject(i);
                if (a == null) continue;
                String id = a.optString("idAreaAviso", "");
                double lat = a.optDouble("latitude", Double.NaN);
                double lon = a.optDouble("longitude", Double.NaN);
                if (id.isEmpty() || Double.isNaN(lat) || Double.isNaN(lon)) continue;
                // The first entry of an area is its reference point.
                if (!areaPos.containsKey(id)) {
                    areaPos.put(id, new double[]{lat, lon});
                    areaNames.put(id, a.optString("local", id));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "areas parse failed: " + e.getMessage());
        }
    }

    /** [{"awarenessTypeName", "idAreaAviso", "awarenessLevelID", "startTime", "endTime"}]. */
    private boolean parseWarnings(byte[] json, boolean stale) {
        if (json == null || json.length == 0) return false;
        List<Warning> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(new String(json, "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Warning w = new Warning();
                w.type = o.optString("awarenessTypeName", "");
                w.areaId = o.optString("idAreaAviso", "");
                w.levelId = o.optString("awarenessLevelID", "");
                w.severity = severityOf(w.levelId);
                w.startMs = parseTime(o.optString("startTime", ""));
                w.endMs = parseTime(o.optString("endTime", ""));
                String name = areaNames.get(w.areaId);
                w.areaName = name != null ? name : w.areaId;
                out.add(w);
            }
        } catch (Exception e) {
            Log.w(TAG, "warnings parse failed: " + e.getMessage());
            return false;
        }
        warnings.clear();
        warnings.addAll(out);
        loadedAtMs = System.currentTimeMillis();
        fromStaleCache = stale;
        return true;
    }

    public synchronized boolean isFromStaleCache() { return fromStaleCache; }

    /** Current warnings at {@code minLevel} or above whose area lies within the radius. */
    public synchronized List<Warning> warningsNear(double lat, double lng, double radiusKm, int minLevel) {
        List<double[]> one = new ArrayList<>(1);
        one.add(new double[]{lat, lng});
        return warningsForRoute(one, radiusKm, minLevel);
    }

    /**
     * Current warnings at {@code minLevel} or above whose area lies within the radius of any
     * [lat, lon] point; one entry per area and type, keeping the most severe window.
     */
    public synchronized List<Warning> warningsForRoute(List<double[]> points, double radiusKm, int minLevel) {
        final long now = System.currentTimeMillis();
        final Map<String, Warning> best = new LinkedHashMap<>();
        for (Warning w : warnings) {
            if (w.severity < minLevel) continue;
            // Windows already over are skipped; a missing end time keeps the warning.
            if (w.endMs > 0 && w.endMs < now) continue;
            double[] pos = areaPos.get(w.areaId);
            if (pos == null || !anyWithin(points, pos, radiusKm)) continue;
            String key = w.areaId + "|" + w.type;
            Warning have = best.get(key);
            if (have == null || w.severity > have.severity) best.put(key, w);
        }
        return new ArrayList<>(best.values());
    }

    private static boolean anyWithin(List<double[]> points, double[] pos, double radiusKm) {
        for (double[] p : points) {
            if (distanceKm(p[0], p[1], pos[0], pos[1]) <= radiusKm) return true;
        }
        return false;
    }

    private static int severityOf(String levelId) {
        String l = levelId == null ? "" : levelId.toLowerCase(Locale.US);
        if (l.contains("red")) return 4;
        if (l.contains("orange")) return 3;
        if (l.contains("yellow")) return 2;
        if (l.contains("green")) return 1;
        return 0;
    }

    /** "2026-07-01T12:00:00" in Lisbon time → epoch ms; 0 when unreadable. */
    private static long parseTime(String s) {
        if (s == null || s.length() < 19) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("Europe/Lisbon"));
            return f.parse(s.substring(0, 19)).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dx = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double dy = Math.toRadians(lat2 - lat1);
        return Math.sqrt(dx * dx + dy * dy) * 6371.0;
    }
}
