/*
 * Downloads the current civil-protection occurrences as JSON, keeps the active ones in memory and
 * answers distance queries on them. ensureLoaded tries, in order, fresh in-memory data, a cache
 * file younger than five minutes, the network (writing a good response to the cache) and finally
 * the cache file at any age. Each successful parse replaces the whole list. Every public method
 * locks the instance, so a query sees either the old list or the new one, never a mix.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ANEPC civil-protection occurrences (rural fires) in Portugal, as republished in open
 * JSON by fogos.pt: position, nature, municipality, status and the means engaged.
 *
 * Cached for 5 min under {@code files/pt_alerts/anepc_fires.json}; a stale copy is used
 * when offline. Blocking; call off the main thread.
 */
public class AnepcIncidentsService {
    private static final String TAG = "PtAnepc";

    private static final String FIRES_URL = "https://api.fogos.pt/new/fires";
    private static final String CACHE = "anepc_fires.json";
    /**
     * Five minutes, applied both to the in-memory copy and to the cache file's modification time.
     */
    private static final long TTL_MS = 5 * 60 * 1000L;

    /** One occurrence. */
    public static class Incident {
        public double lat, lng;
        /** Nature of the occurrence, e.g. "Mato", "Povoamento". */
        public String natureza;
        public String concelho;
        /** ANEPC status text, e.g. "Em Curso", "Em Resolução". */
        public String status;
        /** Ground staff engaged. */
        public int man;
        /** Aerial means engaged. */
        public int aerial;
        /** 2 ordinary, 3 with aerial means or 50+ staff, 4 flagged important. */
        public int severity;
    }

    private final List<Incident> incidents = new ArrayList<>();
    /**
     * Zero means nothing has been parsed yet; fromStaleCache marks data that came from an expired
     * cache file.
     */
    private long loadedAtMs = 0;
    private boolean fromStaleCache = false;

    public AnepcIncidentsService() {}

    /** Loads the current occurrences; false when no data is available. */
    public synchronized boolean ensureLoaded(Context context, boolean allowNetwork) {
        final long now = System.currentTimeMillis();
        // Data from a stale file never passes this check, so every call after a stale load tries
        // the cache and the network again.
        if (loadedAtMs > 0 && now - loadedAtMs < TTL_MS && !fromStaleCache) return true;
        final File cache = new File(new File(context.getFilesDir(), "pt_alerts"), CACHE);
        if (cache.exists() && now - cache.lastModified() < TTL_MS) {
            // A fresh file that fails to parse falls through to the network.
            if (parse(PtFeedFetch.readFile(TAG, cache), false)) return true;
        }
        if (allowNetwork) {
            try {
                byte[] data = PtFeedFetch.httpGet(FIRES_URL, "application/json");
                // The cache is written only after a successful parse, so a response that cannot be
                // parsed never replaces a good file.
                if (parse(data, false)) {
                    PtFeedFetch.writeFile(TAG, cache, data);
                    Log.d(TAG, "incidents loaded: " + incidents.size());
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "incidents fetch failed: " + e.getMessage());
            }
        }
        // Last resort: the cache file at any age, with the data marked stale.
        if (cache.exists() && parse(PtFeedFetch.readFile(TAG, cache), true)) {
            Log.d(TAG, "incidents using STALE cache");
            return true;
        }
        // If every source failed, older in-memory data still counts as available.
        return loadedAtMs > 0;
    }

    /** {"success": true, "data": [{lat, lng, natureza, concelho, status, man, aerial, important, active}]}. */
    private boolean parse(byte[] json, boolean stale) {
        if (json == null || json.length == 0) return false;
        List<Incident> out = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(new String(json, "UTF-8"));
            JSONArray data = root.optJSONArray("data");
            // A missing data array counts as failure and leaves the previous list untouched.
            if (data == null) return false;
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.optJSONObject(i);
                if (o == null) continue;
                // Closed, concluded and false-alarm occurrences are not active.
                if (!o.optBoolean("active", true)) continue;
                // An entry without an "active" field counts as active; the status is matched
                // lowercased on word stems, so for example "Em Conclusão" is dropped.
                String status = o.optString("status", "");
                String s = status.toLowerCase(Locale.ROOT);
                if (s.contains("encerrad") || s.contains("conclus") || s.contains("falso")) continue;
                double lat = o.optDouble("lat", Double.NaN);
                double lng = o.optDouble("lng", Double.NaN);
                // Entries with missing coordinates, or with a latitude within 0.01 of zero, are
                // skipped.
                if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) < 0.01) continue;
                Incident f = new Incident();
                f.lat = lat;
                f.lng = lng;
                f.natureza = o.optString("natureza", "");
                f.concelho = o.optString("concelho", "");
                f.status = status;
                f.man = o.optInt("man", 0);
                f.aerial = o.optInt("aerial", 0);
                // Example: 30 staff with 1 aircraft gives 3, 60 staff with none gives 3, 20 staff
                // gives 2, and the important flag overrides both to give 4.
                if (o.optBoolean("important", false)) f.severity = 4;
                else if (f.aerial > 0 || f.man >= 50) f.severity = 3;
                else f.severity = 2;
                out.add(f);
            }
        } catch (Exception e) {
            Log.w(TAG, "incidents parse failed: " + e.getMessage());
            // Any error discards the partial list and keeps the earlier incidents.
            return false;
        }
        incidents.clear();
        incidents.addAll(out);
        // Load time is the parse time, not the file's age, so reloading a fresh file starts a new
        // five-minute window.
        loadedAtMs = System.currentTimeMillis();
        fromStaleCache = stale;
        return true;
    }

    public synchronized boolean isFromStaleCache() { return fromStaleCache; }

    /** Every active occurrence. */
    public synchronized List<Incident> activeFires() { return new ArrayList<>(incidents); }

    /** Active occurrences within {@code km} of a point. */
    public synchronized List<Incident> incidentsNear(double lat, double lng, double km) {
        List<Incident> out = new ArrayList<>();
        for (Incident f : incidents) {
            // The boundary counts as near: a distance exactly equal to km is included.
            if (distanceKm(lat, lng, f.lat, f.lng) <= km) out.add(f);
        }
        return out;
    }

    /** Active occurrences within {@code km} of any [lat, lon] route point, each once. */
    public synchronized List<Incident> incidentsForRoute(List<double[]> points, double km) {
        List<Incident> out = new ArrayList<>();
        for (Incident f : incidents) {
            for (double[] p : points) {
                // The break stops at the first close point, so each incident appears once, in list
                // order.
                if (distanceKm(p[0], p[1], f.lat, f.lng) <= km) { out.add(f); break; }
            }
        }
        return out;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // Equirectangular approximation: the longitude difference is shrunk by the cosine of the
        // mean latitude, then Pythagoras is applied on a 6371 km sphere; one degree of latitude
        // gives about 111.2 km.
        double dx = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double dy = Math.toRadians(lat2 - lat1);
        return Math.sqrt(dx * dx + dy * dy) * 6371.0;
    }
}
