/*
 * Sends a route's turn instructions and track points as a JSON POST to the prerender endpoint on a
 * background thread, parses the reply into a Result and posts it to the main looper for the
 * caller's Callback. The static builders prepare the request arrays from InstructionPoint and
 * GpxPoint lists, adding nearest-point bearings and roundabout exit positions. Once a Result
 * arrives, applyEnrichment copies server fields back onto the same instruction list by index, and
 * toRegulations turns the regulation array into typed objects. The instruction list sent and the
 * one enriched must therefore keep the same order.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kliens a PHP-backend prerender végpontjához.
 */
public final class PrerenderClient {

    private static final String TAG = "PrerenderClient";
    private static final String ENDPOINT = "https://planner-hub.example/planner/prerender.php";
    /**
     * Timeouts are in milliseconds: 8 s to connect and 30 s to read the response.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 30000;

    private PrerenderClient() { }

    /**
     * Filled in on the worker thread and handed over only after the request has finished. Each
     * flag starts false.
     */
    public static final class Result {
        public boolean networkOk = false;       /** HTTP 200 + success=true */
        public boolean enrichOk = false;        /** status.enrich == "ok" */
        public boolean scanOk = false;          /** status.scan == "ok" */
        /**
         * Stays null unless the enrich status is "ok" and the response carries an instructions
         * array.
         */
        public JSONArray instructions = null;
        public JSONArray regulations = null;
    }

    /**
     * Invoked on the main looper after the request finishes or fails, with whatever the Result
     * holds by then.
     */
    public interface Callback {
        void onResult(Result result);
    }

    /**
     * Returns at once. The worker thread does the network I/O so the caller's thread is never
     * blocked.
     */
    public static void fetch(JSONArray instructions,
                             JSONArray points,
                             boolean suppress,
                             Callback callback) {
        new Thread(() -> {
            Result result = new Result();
            HttpURLConnection conn = null;
            try {
                JSONObject body = new JSONObject();
                // A null argument is replaced by an empty array, so the body always has both keys.
                body.put("instructions", instructions != null ? instructions : new JSONArray());
                body.put("points", points != null ? points : new JSONArray());
                body.put("suppress", suppress);

                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

                URL url = new URL(ENDPOINT);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");

                // Closing the stream completes the request body before getResponseCode sends the
                // request and reads the status.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }

                // Any status other than 200 leaves every flag false and both arrays null.
                int code = conn.getResponseCode();
                if (code == 200) {
                    String raw = readAll(conn.getInputStream());
                    JSONObject resp = new JSONObject(raw);
                    // A reply without a success key counts as failure.
                    if (resp.optBoolean("success", false)) {
                        result.networkOk = true;
                        JSONObject status = resp.optJSONObject("status");
                        // A missing status object yields empty strings, so neither enrich nor scan
                        // is accepted.
                        String enrichOk = status != null ? status.optString("enrich", "") : "";
                        String scanOk = status != null ? status.optString("scan", "") : "";

                        if ("ok".equals(enrichOk)) {
                            result.instructions = resp.optJSONArray("instructions");
                            // Both conditions are needed. A status of "ok" with no instructions
                            // array still leaves enrichOk false.
                            result.enrichOk = result.instructions != null;
                        }
                        if ("ok".equals(scanOk)) {
                            result.regulations = resp.optJSONArray("regulations");
                            result.scanOk = result.regulations != null;
                        }
                    } else {
                        Log.w(TAG, "prerender returned success=false");
                    }
                } else {
                    Log.w(TAG, "prerender HTTP " + code);
                }
            } catch (Exception e) {
                Log.w(TAG, "prerender failed: " + e.getMessage());
                result.networkOk = false;
            } finally {
                if (conn != null) conn.disconnect();
            }

            final Result finalResult = result;
            // Posting through a main-looper Handler lets the callback touch UI state directly.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(finalResult));
        }, "prerender-fetch").start();
    }

    /**
     * Produces one object per non-null instruction with lat, lon and type. Bearings and exit data
     * are added only when the track has at least two points.
     */
    public static JSONArray buildInstructionsJson(List<InstructionPoint> instructions,
                                                  List<GpxPoint> points) throws Exception {
        JSONArray list = new JSONArray();
        if (instructions == null) return list;
        int pointCount = points != null ? points.size() : 0;

        for (InstructionPoint ip : instructions) {
            if (ip == null) continue;
            JSONObject o = new JSONObject();
            o.put("lat", ip.getLat());
            o.put("lon", ip.getLon());
            o.put("type", ip.getType().name());

            if (pointCount >= 2) {
                // Picks the nearest track point by squared degree difference, treating lat/lon as
                // flat. This is enough for ranking, so no square root is taken.
                double bestD = Double.MAX_VALUE;
                int bestI = 0;
                for (int i = 0; i < pointCount; i++) {
                    double dlat = points.get(i).getLat() - ip.getLat();
                    double dlon = points.get(i).getLon() - ip.getLon();
                    double d = (dlat * dlat) + (dlon * dlon);
                    if (d < bestD) { bestD = d; bestI = i; }
                }
                // Indices are clamped to the ends. For example, with bestI 0 the points compared
                // are 0 and 1, giving a direction of travel through the nearest point.
                int before = Math.max(0, bestI - 1);
                int after = Math.min(pointCount - 1, bestI + 1);
                // This compares object references, so the bearing is skipped only when the same
                // GpxPoint object sits at both indices.
                if (points.get(before) != points.get(after)) {
                    o.put("bearing", bearingDeg(
                        points.get(before).getLat(), points.get(before).getLon(),
                        points.get(after).getLat(), points.get(after).getLon()
                    ));
                }

                // Walks forward until at least 15 m of track is covered or the track ends. With 6
                // m segments it stops after three steps (6, 12, 18 m), at bestI+3.
                double walk = 0;
                int i = bestI;
                while (i + 1 < pointCount && walk < 15.0) {
                    walk += GpxProgressTracker.haversineM(
                        points.get(i).getLat(), points.get(i).getLon(),
                        points.get(i + 1).getLat(), points.get(i + 1).getLon()
                    );
                    i++;
                }
                // When the nearest point is the last one, no step is taken and onwardBearing is
                // omitted.
                if (i > bestI) {
                    o.put("onwardBearing", bearingDeg(
                        ip.getLat(), ip.getLon(),
                        points.get(i).getLat(), points.get(i).getLon()
                    ));
                }

                // The same forward walk, over 50 m, marks the point used as the roundabout exit
                // position.
                if (ip.getType() == InstructionPoint.InstructionType.ROUNDABOUT) {
                    double distToExit = 0;
                    int exitI = bestI;
                    while (exitI + 1 < pointCount && distToExit < 50.0) {
                        distToExit += GpxProgressTracker.haversineM(
                            points.get(exitI).getLat(), points.get(exitI).getLon(),
                            points.get(exitI + 1).getLat(), points.get(exitI + 1).getLon()
                        );
                        exitI++;
                    }
                    if (exitI > bestI) {
                        o.put("exitLat", points.get(exitI).getLat());
                        o.put("exitLon", points.get(exitI).getLon());
                    }
                }
            }
            list.put(o);
        }
        return list;
    }

    /**
     * Emits [lat, lon] pairs. Null points are skipped, so output indices can shift relative to the
     * input list.
     */
    public static JSONArray buildPointsJson(List<GpxPoint> points) throws Exception {
        JSONArray arr = new JSONArray();
        if (points == null) return arr;
        for (GpxPoint p : points) {
            if (p == null) continue;
            JSONArray pair = new JSONArray();
            pair.put(p.getLat());
            pair.put(p.getLon());
            arr.put(pair);
        }
        return arr;
    }

    /**
     * Initial great-circle bearing in degrees. atan2 gives -180..180, and adding 360 then taking
     * the remainder maps this to 0..360. For example, -90 becomes 270.
     */
    private static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double lambda = Math.toRadians(lon2 - lon1);
        double y = Math.sin(lambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) -
            Math.sin(phi1) * Math.cos(phi2) * Math.cos(lambda);
        double theta = Math.atan2(y, x);
        return (Math.toDegrees(theta) + 360.0) % 360.0;
    }

    public static void applyEnrichment(List<InstructionPoint> instructions,
                                       JSONArray enrichment) {
        if (instructions == null || enrichment == null) return;
        // Matching is purely by index. Extra entries on either side are ignored.
        int limit = Math.min(instructions.size(), enrichment.length());

        for (int i = 0; i < limit; i++) {
            JSONObject obj = enrichment.optJSONObject(i);
            InstructionPoint ip = instructions.get(i);
            if (obj == null || ip == null) continue;

            // The isNull check keeps a JSON null from becoming the text "null". Absent or empty
            // values leave the instruction's existing field untouched.
            String road = obj.isNull("road") ? null : obj.optString("road", null);
            if (road != null && !road.isEmpty()) ip.setRoadName(road);

            String ref = obj.isNull("ref") ? null : obj.optString("ref", null);
            if (ref != null && !ref.isEmpty()) ip.setRoadRef(ref);

            String dest = obj.isNull("dest") ? null : obj.optString("dest", null);
            if (dest != null && !dest.isEmpty()) ip.setDestination(dest);

            String destRef = obj.isNull("destref") ? null : obj.optString("destref", null);
            if (destRef != null && !destRef.isEmpty()) ip.setDestinationRef(destRef);

            String jref = obj.isNull("jref") ? null : obj.optString("jref", null);
            if (jref != null && !jref.isEmpty()) ip.setJunctionRef(jref);

            // The has checks mean absent keys never overwrite the current stop-sign or give-way
            // values.
            if (obj.has("stop")) ip.setStopSign(obj.optBoolean("stop", false));
            if (obj.has("gw")) {
                boolean gw = obj.optBoolean("gw", false);
                // Give way is never set for roundabout instructions, even when the server reports
                // it.
                ip.setGiveWay(gw && ip.getType() != InstructionPoint.InstructionType.ROUNDABOUT);
            }

            if (obj.has("maxspeed")) {
                int v = obj.optInt("maxspeed", -1);
                // optInt returns -1 for a missing or non-numeric value, so only positive limits
                // are stored.
                if (v > 0) ip.setMaxSpeed(v);
            }

            String lanes = obj.isNull("lanes") ? null : obj.optString("lanes", null);
            if (lanes != null && !lanes.isEmpty()) {
                List<String> laneTurns = new ArrayList<>();
                // The limit -1 keeps trailing empty parts. For example, "left|through|" gives
                // three lanes, the last one empty.
                for (String part : lanes.split("\\|", -1)) {
                    laneTurns.add(part.trim());
                }
                ip.setLaneTurns(laneTurns);
            }
        }
    }

    /**
     * Only MAXSPEED and CAMERA entries are kept. Missing coordinates, distance or value default to
     * 0.
     */
    public static List<PreRenderedData.Regulation> toRegulations(JSONArray arr) {
        List<PreRenderedData.Regulation> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String t = o.optString("type", "");
            if (!"MAXSPEED".equals(t) && !"CAMERA".equals(t)) continue;
            out.add(new PreRenderedData.Regulation(
                t,
                o.optDouble("lat", 0),
                o.optDouble("lon", 0),
                o.optDouble("dist", 0),
                o.optInt("val", 0)
            ));
        }
        return out;
    }

    /**
     * readLine drops line breaks, so the lines are joined without them. This does not change how
     * the JSON parses.
     */
    private static String readAll(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
            new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
