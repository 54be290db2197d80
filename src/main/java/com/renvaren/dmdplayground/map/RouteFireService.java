package com.renvaren.dmdplayground.map;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a GPX route for active satellite fire detections in a single call.
 *
 * <h3>Data source — NASA FIRMS (Fire Information for Resource Management)</h3>
 *
 * <h3>API used</h3>
 * {@code GET https://firms.modaps.eosdis.nasa.gov/api/area/csv/{KEY}/{SOURCE}/{bbox}/{days}}
 * — returns a CSV of every active-fire detection in the given bounding box.
 * One HTTP call + one parse pass covers the full route; route filtering happens
 * client-side using equirectangular distance against the sampled polyline.
 *
 * <h3>Proximity filter</h3>
 * <ul>
 *   <li>Polyline sampled to about {@value MAX_POLYLINE_VERTICES} vertices (every Nth point).</li>
 *   <li>Any detection whose nearest polyline sample is ≤ {@value PROXIMITY_KM} km away is kept.</li>
 *   <li>Results sorted by distance (nearest first) and capped at {@value MAX_DETECTIONS}.</li>
 * </ul>
 */
public class RouteFireService {

    private static final String TAG = "RouteFires";

    /** NASA FIRMS MAP_KEY. */
    private static final String FIRMS_MAP_KEY = "YOUR_FIRMS_MAP_KEY";

    /** Satellite/instrument source string accepted by the FIRMS API. */
    private static final String FIRMS_SOURCE = "VIIRS_NOAA20_NRT";

    /** How many days of history FIRMS should return. */
    private static final int FIRMS_DAY_RANGE = 2;

    private static final int   HTTP_TIMEOUT_MS    = 12_000;
    private static final int   MAX_DETECTIONS     = 50;
    /** Maximum polyline samples used for distance calculations. */
    private static final int   MAX_POLYLINE_VERTICES = 2000;
    /** Buffer added to bounding box on each side. */
    private static final double BBOX_BUFFER_KM   = 10.0;
    private static final double PROXIMITY_KM      = 5.0;

    // ── Public API ─────────────────────────────────────────────────────────────

    public interface RouteFireCallback {
        void onFiresReady(@androidx.annotation.NonNull List<FireDetection> detections);
        void onError(@androidx.annotation.NonNull String message);
    }

    public static class FireDetection {
        public double lat;
        public double lon;
        /** UTC detection date. */
        public String acqDate;
        /** Raw UTC detection time "HHMM" (FIRMS format). */
        public String acqTime;
        /** FIRMS confidence: "l" or "low" / "n" or "nominal" / "h" or "high", or a percentage. */
        public String confidence;
        /** Fire Radiative Power in MW. */
        public double frpMw;
        /** Day/night flag from the CSV. */
        public String daynight;
        /** Satellite name from the CSV. */
        public String satellite;
        /** Distance to the nearest sampled route point in km. */
        public double distFromRouteKm;

        /** Human-readable detection date and time in UTC. */
        @androidx.annotation.NonNull
        public String formatDetectedUtc() {
            String t = acqTime != null ? acqTime.trim() : "";
            while (t.length() < 4) t = "0" + t;
            // The time is padded to four digits before the colon goes in: "930" becomes "09:30",
            // and null or blank becomes "00:00". Longer values are left as they are.
            if (t.length() == 4) t = t.substring(0, 2) + ":" + t.substring(2);
            return (acqDate != null ? acqDate : "") + " " + t + " UTC";
        }

        /** 0 = low, 1 = nominal, 2 = high — for simple severity comparisons. */
        public int confidenceLevel() {
            if (confidence == null) return 1;
            String c = confidence.trim().toLowerCase(java.util.Locale.US);
            if (c.equals("l") || c.equals("low")) return 0;
            if (c.equals("h") || c.equals("high")) return 2;
            if (c.equals("n") || c.equals("nominal")) return 1;
            try {
                int pct = Integer.parseInt(c);
                // Percentages of 80 or more map to high, 30–79 to nominal, and below 30 (negatives
                // included) to low. Null or unrecognised text counts as nominal.
                return pct >= 80 ? 2 : (pct >= 30 ? 1 : 0);
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        /** Serialises to a compact JSON object for disk cache. */
        @androidx.annotation.NonNull
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("lat",     lat);
            o.put("lon",     lon);
            // Nulls are written as "" (confidence as "n"), matching the fromJson defaults, so a
            // cache round trip replaces null fields with these values.
            o.put("acqDate", acqDate   != null ? acqDate   : "");
            o.put("acqTime", acqTime   != null ? acqTime   : "");
            o.put("confidence", confidence != null ? confidence : "n");
            o.put("frpMw",   frpMw);
            o.put("daynight", daynight != null ? daynight : "");
            o.put("satellite", satellite != null ? satellite : "");
            o.put("distFromRouteKm", distFromRouteKm);
            return o;
        }

        @androidx.annotation.NonNull
        public static FireDetection fromJson(@androidx.annotation.NonNull JSONObject o) {
            FireDetection d = new FireDetection();
            d.lat               = o.optDouble("lat", 0);
            d.lon               = o.optDouble("lon", 0);
            d.acqDate           = o.optString("acqDate", "");
            d.acqTime           = o.optString("acqTime", "");
            d.confidence        = o.optString("confidence", "n");
            d.frpMw             = o.optDouble("frpMw", 0);
            d.daynight          = o.optString("daynight", "");
            d.satellite         = o.optString("satellite", "");
            d.distFromRouteKm   = o.optDouble("distFromRouteKm", 0);
            return d;
        }
    }

    // ── Implementation ─────────────────────────────────────────────────────────

    private final Handler            mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService    executor    = Executors.newSingleThreadExecutor();

    public RouteFireService() {}

    /**
     * Fetches active fire detections from NASA FIRMS for a single bounding-box request
     * covering the route corridor, then filters by proximity to the polyline.
     */
    public void fetchRouteFires(@NonNull List<GpxPoint> points,
                                @NonNull RouteFireCallback callback) {
        if (points == null || points.size() < 2) {
            mainHandler.post(() -> callback.onError("Invalid route"));
            return;
        }

        // Samples are built on the caller's thread before queuing, so later changes to the list do
        // not affect this fetch.
        final List<double[]> samples = samplePolyline(points);

        executor.execute(() -> {
            try {
                // Compute bounding box with buffer converted to degrees.
                double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
                for (double[] s : samples) {
                    if (s[0] < minLat) minLat = s[0];
                    if (s[0] > maxLat) maxLat = s[0];
                    if (s[1] < minLon) minLon = s[1];
                    if (s[1] > maxLon) maxLon = s[1];
                }
                // There are 111.32 km per degree of latitude, so 10 km is about 0.0898°.
                double bufferLat = BBOX_BUFFER_KM / 111.32;
                double midLat    = (minLat + maxLat) / 2.0;
                // A degree of longitude shrinks with cos(latitude), and the 0.2 floor caps the
                // widening near the poles. At 45° the buffer is 10 / (111.32 × 0.707) ≈ 0.127°;
                // above about 78.5° it stays at 0.449°.
                double bufferLon = BBOX_BUFFER_KM / (111.32 * Math.max(0.2, Math.cos(Math.toRadians(midLat))));

                // The box is clamped to valid coordinate ranges, so the request never carries
                // out-of-range bounds.
                minLat = Math.max(-90.0, minLat - bufferLat);
                maxLat = Math.min( 90.0, maxLat + bufferLat);
                minLon = Math.max(-180.0, minLon - bufferLon);
                maxLon = Math.min( 180.0, maxLon + bufferLon);

                // Locale.US forces '.' as the decimal mark; a comma would clash with the
                // comma-separated box. The box order is west, south, east, north.
                String firmsUrl = String.format(Locale.US,
                        "https://firms.modaps.eosdis.nasa.gov/api/area/csv/%s/%s/%.4f,%.4f,%.4f,%.4f/%d",
                        FIRMS_MAP_KEY, FIRMS_SOURCE, minLon, minLat, maxLon, maxLat, FIRMS_DAY_RANGE);

                List<FireDetection> detections = fetchAndParseCsv(firmsUrl, samples);

                // The list is sorted before capping, so the 50 kept are the ones nearest the
                // route.
                detections.sort((a, b) -> Double.compare(a.distFromRouteKm, b.distFromRouteKm));
                if (detections.size() > MAX_DETECTIONS)
                    detections = new ArrayList<>(detections.subList(0, MAX_DETECTIONS));

                Log.d(TAG, "FIRMS: " + detections.size() + " detection(s) within " + PROXIMITY_KM + " km of route");
                final List<FireDetection> result = detections;
                // Both success and error callbacks are posted to the main thread.
                mainHandler.post(() -> callback.onFiresReady(result));

            } catch (Exception e) {
                // Any failure, including a non-200 status or a missing coordinate header, is
                // reported once through onError on the main thread.
                Log.w(TAG, "Fire fetch error: " + e.getMessage());
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    // ── CSV parsing ────────────────────────────────────────────────────────────

    /**
     * Calls the FIRMS area CSV endpoint, parses every row, filters by proximity,
     * and returns the surviving {@link FireDetection} list.
     */
    private List<FireDetection> fetchAndParseCsv(String urlStr, List<double[]> samples) throws Exception {
        List<FireDetection> out = new ArrayList<>();

        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // Connecting and reading each get up to 12 s.
        conn.setConnectTimeout(HTTP_TIMEOUT_MS);
        conn.setReadTimeout(HTTP_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "DMDPlayGround/1.0");
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 fails the whole fetch with a message such as "HTTP 403".
            if (code != 200) throw new Exception("HTTP " + code);

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            // Parse header row to locate columns by name.
            String header = reader.readLine();
            // An empty body is treated as no detections, not as an error.
            if (header == null) return out;

            Map<String, Integer> col = new HashMap<>();
            String[] headers = header.split(",");
            for (int i = 0; i < headers.length; i++) {
                // Columns are located by lower-cased header name, so reordered or extra columns do
                // not matter.
                col.put(headers[i].trim().toLowerCase(Locale.US), i);
            }
            // Without coordinate columns no row can be placed, so the whole response is rejected.
            if (!col.containsKey("latitude") || !col.containsKey("longitude")) {
                reader.close();
                throw new Exception("Unexpected FIRMS response: " + header);
            }

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) continue;
                String[] f = line.split(",");
                // A row whose coordinates or frp fail to parse is dropped on its own, and parsing
                // continues with the next line.
                try {
                    double lat = Double.parseDouble(csvGet(f, col, "latitude",  "0"));
                    double lon = Double.parseDouble(csvGet(f, col, "longitude", "0"));

                    double minDist = Double.MAX_VALUE;
                    for (double[] s : samples) {
                        double d = fastDistanceKm(lat, lon, s[0], s[1]);
                        if (d < minDist) {
                            minDist = d;
                            // Any distance under 0.2 km already passes the 5 km test, so the scan
                            // stops there. distFromRouteKm may then come from a near sample rather
                            // than the nearest one, but it is still under 0.2 km.
                            if (minDist < 0.2) break; // <200 m — already inside proximity
                        }
                    }
                    // A detection is kept only if it is within 5 km of a sampled vertex; distances
                    // are measured to vertices, not to the segments between them.
                    if (minDist > PROXIMITY_KM) continue;

                    FireDetection det = new FireDetection();
                    det.lat            = lat;
                    det.lon            = lon;
                    det.distFromRouteKm = minDist;
                    det.acqDate        = csvGet(f, col, "acq_date",  "");
                    det.acqTime        = csvGet(f, col, "acq_time",  "");
                    det.confidence     = csvGet(f, col, "confidence","n");
                    String frpStr      = csvGet(f, col, "frp",        "0");
                    det.frpMw          = frpStr.isEmpty() ? 0 : Double.parseDouble(frpStr);
                    det.daynight       = csvGet(f, col, "daynight",  "");
                    det.satellite      = csvGet(f, col, "satellite", "");
                    out.add(det);

                } catch (NumberFormatException ignored) {
                    // skip malformed rows
                }
            }
            reader.close();
        } finally {
            conn.disconnect();
        }
        return out;
    }

    /** Returns the trimmed field at the named column, or {@code fallback} if absent/empty. */
    private static String csvGet(String[] fields, Map<String, Integer> col,
                                 String name, String fallback) {
        Integer idx = col.get(name);
        // Rows with fewer fields than the header fall back to the default instead of throwing.
        if (idx == null || idx >= fields.length) return fallback;
        String v = fields[idx].trim();
        return v.isEmpty() ? fallback : v;
    }

    // ── Geometry ───────────────────────────────────────────────────────────────

    private static List<double[]> samplePolyline(@NonNull List<GpxPoint> points) {
        int total = points.size();
        List<double[]> out = new ArrayList<>(Math.min(total, MAX_POLYLINE_VERTICES));
        // The step uses integer division. 5,000 points give step 2 (2,500 samples), while 3,999
        // points give step 1 (every point), so the count can approach twice the limit.
        int step = Math.max(1, total / MAX_POLYLINE_VERTICES);
        for (int i = 0; i < total; i += step) {
            GpxPoint pt = points.get(i);
            out.add(new double[]{pt.getLat(), pt.getLon()});
        }
        // The last point is always appended, even when the loop already included it, so the route
        // end is never skipped.
        GpxPoint last = points.get(total - 1);
        out.add(new double[]{last.getLat(), last.getLon()});
        return out;
    }

    /** Fast equirectangular distance in km. */
    private static double fastDistanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLon = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        double dLat = Math.toRadians(lat2 - lat1);
        return Math.sqrt(dLon * dLon + dLat * dLat) * 6371.0;
    }
}
