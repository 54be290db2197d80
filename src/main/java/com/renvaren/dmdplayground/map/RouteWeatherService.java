/*
 * Splits a GPX route into forecast checkpoints and collects hourly weather for each one at its
 * estimated arrival time. fetchRouteWeather validates the route, then a background task places a
 * checkpoint every 100 km plus the destination and timestamps each from a clamped average speed.
 * It fetches every checkpoint from the weather proxy in parallel on a shared three-thread pool,
 * waits up to 15 seconds, and posts the results to the main thread sorted by distance. The static
 * helpers turn weather code, temperature, gust and hourly amounts into warning text, labels,
 * colors, pin kinds and severities. They share one priority order, so the helpers must be changed
 * together. shutdown() interrupts any running work.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches weather forecast at regular intervals along the route.
 * Uses the weather proxy API.
 * Checkpoints every 100 km from start to destination.
 * Each checkpoint fetches weather forecasted for the user's estimated ETA.
 */
public class RouteWeatherService {

    private static final String TAG = "RouteWeather";

    /**
     * Spacing of intermediate checkpoints along the route; for example, a 1000 km route gets
     * points at 100 through 900 km plus the destination, ten in all.
     */
    private static final double CHECKPOINT_INTERVAL_KM = 100.0;
    /**
     * Bounds for the ETA speed: a reported 200 km/h becomes 160 and 5 km/h becomes 10, while zero
     * or a negative value falls back to the assumed 60 km/h.
     */
    private static final double MIN_AVG_SPEED_KMH      = 10.0;
    private static final double MAX_AVG_SPEED_KMH      = 160.0;
    private static final double ASSUMED_AVG_SPEED_KMH  = 60.0;
    /**
     * Applied separately to connect and to reads, so one slow request can outlast the 15-second
     * batch wait in fetchRouteWeather.
     */
    private static final int    HTTP_TIMEOUT_MS         = 8000;
    /**
     * Inclusive limits compared against the rounded integer temperature: 3 °C and below counts as
     * ice risk, 35 °C and above as heat.
     */
    private static final int    ICE_RISK_TEMP_C    = 3;
    private static final int    HEAT_TEMP_C        = 35;
    /**
     * Gusts from 50 to 69 km/h rank as strong wind; 70 km/h and above rank as dangerous and
     * outrank most precipitation in every classifier.
     */
    private static final int    WIND_WARNING_KMH   = 50;
    private static final int    WIND_DANGER_KMH    = 70;
    // Danger-pin trigger thresholds
    private static final double THUNDER_CAPE       = 500.0;
    /**
     * The CAPE storm signal needs both this precipitation rate and THUNDER_CAPE; high CAPE with no
     * rain does not raise a storm pin.
     */
    private static final double THUNDER_PRECIP_MM_H = 1.0;
    /**
     * Any hourly precipitation at or above this rate yields a heavy-rain pin whatever the weather
     * code.
     */
    private static final double HEAVY_RAIN_MM_H    = 8.0;
    /**
     * Fog needs visibility above zero and at most this value, because 0 is what a missing
     * visibility entry becomes.
     */
    private static final double FOG_VISIBILITY_M   = 500.0;
    // Minimum snowfall (cm over the hour) to plot a snow pin.
    private static final double SNOWFALL_CM        = 0.1;

    /**
     * Pin kind identifiers returned by getPinKind and matched by the switch statements in
     * getPinSeverity and getPinColor.
     */
    public static final String KIND_STORM        = "storm";
    public static final String KIND_WIND         = "wind";
    public static final String KIND_SNOW         = "snow";
    public static final String KIND_HEAVY_RAIN   = "heavy_rain";
    public static final String KIND_ICE          = "ice";
    public static final String KIND_HEAT         = "heat";
    public static final String KIND_FOG          = "fog";
    public static final String KIND_FREEZING_RAIN = "freezing_rain";

    /**
     * One forecast result per checkpoint. The constructor fixes the location, the core weather and
     * the derived warning. The forecast detail fields stay mutable and start at 0 until
     * fetchCheckpointWeather or fromJson assigns them.
     */
    public static class RouteWeatherCheckpoint {
        public final double distanceKm;
        public final double lat;
        public final double lon;
        public final int    weatherCode;
        public final int    tempCelsius;
        public final int    windGustKmh;
        public final String arrivalTime;       // formatted time of day
        public final String label;
        /**
         * Computed once from code, temperature and gust when the forecast is fetched; it is stored
         * here and not recomputed.
         */
        public final boolean isBadWeather;
        /**
         * Null when no warning applies; this English text is independent of getDisplayCondition,
         * which builds its own localized wording.
         */
        public final String warningText;
        public final boolean isDestination;

        // Forecast values used to classify the danger pin.
        // 0 when unavailable — see getPinKind().
        public double precipMmH;      // hourly precipitation, mm/h
        public double snowfallCm;     // hourly snowfall, cm
        public double visibilityM;    // hourly visibility, m
        public int    windSpeedKmh;   // hourly mean wind speed, km/h
        public double cape;           // CAPE, J/kg (0 if unsupported)
        public long   arrivalTimeMs;  // estimated arrival at this checkpoint (epoch ms)

        /**
         * Leaves precipMmH, snowfallCm, visibilityM, windSpeedKmh, cape and arrivalTimeMs at 0;
         * callers assign them afterwards.
         */
        public RouteWeatherCheckpoint(double distanceKm, double lat, double lon,
                                      int weatherCode, int tempCelsius, int windGustKmh,
                                      String arrivalTime, String label,
                                      boolean isBadWeather, String warningText,
                                      boolean isDestination) {
            this.distanceKm = distanceKm; this.lat = lat; this.lon = lon;
            this.weatherCode = weatherCode; this.tempCelsius = tempCelsius;
            this.windGustKmh = windGustKmh; this.arrivalTime = arrivalTime;
            this.label = label; this.isBadWeather = isBadWeather;
            this.warningText = warningText; this.isDestination = isDestination;
        }

        /**
         * Which danger pin to plot for this forecast, or null if none.
         * Storm is checked first (most severe).
         */
        public String getPinKind() {
            // Uses the stored values only; windSpeedKmh plays no part in choosing the pin.
            return RouteWeatherService.getPinKind(weatherCode, tempCelsius, windGustKmh,
                    precipMmH, snowfallCm, visibilityM, cape);
        }

        /** Severity bucket (0..2) for this checkpoint's pin. */
        public int getPinSeverity() {
            // Reclassifies the kind on every call, so a change to a detail field shows up here at
            // once.
            return RouteWeatherService.getPinSeverity(getPinKind(), windGustKmh);
        }

        /** Serialize to JSON. */
        public JSONObject toJson() throws JSONException {
            // Writes null arrivalTime and label as empty strings and omits warningText when it is
            // null, so fromJson restores the null on round trip.
            JSONObject obj = new JSONObject();
            obj.put("distanceKm", distanceKm);
            obj.put("lat", lat);
            obj.put("lon", lon);
            obj.put("weatherCode", weatherCode);
            obj.put("tempCelsius", tempCelsius);
            obj.put("windGustKmh", windGustKmh);
            obj.put("arrivalTime", arrivalTime != null ? arrivalTime : "");
            obj.put("label", label != null ? label : "");
            obj.put("isBadWeather", isBadWeather);
            if (warningText != null) obj.put("warningText", warningText);
            obj.put("isDestination", isDestination);
            obj.put("precipMmH", precipMmH);
            obj.put("snowfallCm", snowfallCm);
            obj.put("visibilityM", visibilityM);
            obj.put("windSpeedKmh", windSpeedKmh);
            obj.put("cape", cape);
            obj.put("arrivalTimeMs", arrivalTimeMs);
            return obj;
        }

        /** Deserialize from JSON. */
        public static RouteWeatherCheckpoint fromJson(JSONObject obj) {
            // Any missing key falls back to 0, an empty string or false; a missing visibility
            // therefore comes back as 0, which getPinKind treats as unavailable.
            RouteWeatherCheckpoint cp = new RouteWeatherCheckpoint(
                    obj.optDouble("distanceKm", 0),
                    obj.optDouble("lat", 0),
                    obj.optDouble("lon", 0),
                    obj.optInt("weatherCode", 0),
                    obj.optInt("tempCelsius", 0),
                    obj.optInt("windGustKmh", 0),
                    obj.optString("arrivalTime", ""),
                    obj.optString("label", ""),
                    obj.optBoolean("isBadWeather", false),
                    obj.has("warningText") ? obj.optString("warningText", null) : null,
                    obj.optBoolean("isDestination", false));
            cp.precipMmH = obj.optDouble("precipMmH", 0);
            cp.snowfallCm = obj.optDouble("snowfallCm", 0);
            cp.visibilityM = obj.optDouble("visibilityM", 0);
            cp.windSpeedKmh = obj.optInt("windSpeedKmh", 0);
            cp.cape = obj.optDouble("cape", 0);
            cp.arrivalTimeMs = obj.optLong("arrivalTimeMs", 0);
            return cp;
        }
    }

    /**
     * Both methods are always invoked on the main thread through mainHandler; each path of a fetch
     * request that reaches the pool posts one of them.
     */
    public interface RouteWeatherCallback {
        void onError(String message);
        void onWeatherReady(List<RouteWeatherCheckpoint> checkpoints);
    }

    /**
     * Bound to the main looper so callbacks can touch UI state, even when they are raised from
     * pool threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One pool serves both the coordinating task and the per-checkpoint fetches; while the
     * coordinator blocks on the latch, at most two fetches for that request run at once.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Fetch weather at regular checkpoints along the route.
     * Calculates expected arrival times based on average speed, then fetches
     * weather for each checkpoint's location at the expected arrival hour.
     *
     * @param avgSpeedKmh average speed from route calculation (used for ETA)
     */
    public void fetchRouteWeather(List<GpxPoint> waypoints, double totalDistanceKm,
                                  double avgSpeedKmh, RouteWeatherCallback callback) {
        // Rejects the request before any thread work; the error is still posted rather than called
        // directly, so the callback thread stays the main thread. totalDistanceKm is used only as
        // a fallback length.
        if (waypoints == null || waypoints.size() < 2 || totalDistanceKm <= 0) {
            mainHandler.post(() -> callback.onError("Invalid route"));
            return;
        }

        // Coordinator task: it computes checkpoints, fans out the fetches and then waits for them
        // on this pool thread.
        executor.execute(() -> {
            try {
                List<CheckpointInfo> checkpoints = computeCheckpoints(waypoints, totalDistanceKm, avgSpeedKmh);
                if (checkpoints.isEmpty()) {
                    mainHandler.post(() -> callback.onError("No checkpoints"));
                    return;
                }

                Log.d(TAG, "Fetching weather for " + checkpoints.size() + " checkpoints");

                // Fetch threads add to this list as they finish, in arbitrary order, under a lock
                // on the list itself; the result is sorted by distance before delivery.
                List<RouteWeatherCheckpoint> results = new ArrayList<>();
                // Counted down in each fetch's finally block, so a failed fetch or a null result
                // still releases the wait rather than stalling it for the full timeout.
                CountDownLatch latch = new CountDownLatch(checkpoints.size());

                for (CheckpointInfo cp : checkpoints) {
                    executor.execute(() -> {
                        try {
                            RouteWeatherCheckpoint result = fetchCheckpointWeather(cp);
                            // A null result comes from a non-200 HTTP status; that checkpoint is
                            // simply absent from the delivered list.
                            if (result != null) {
                                synchronized (results) {
                                    results.add(result);
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Weather fetch failed for " + cp.label + ": " + e.getMessage());
                        } finally {
                            latch.countDown();
                        }
                    });
                }

                // Bounded wait for the whole batch. Fetches still running after 15 seconds
                // continue on the pool, and anything they add after the snapshot below is never
                // delivered.
                boolean completed = latch.await(15, TimeUnit.SECONDS);
                // Snapshot before handing to callback — prevents ConcurrentModificationException
                // if a timed-out fetch thread is still running when we get here
                List<RouteWeatherCheckpoint> snapshot;
                synchronized (results) {
                    snapshot = new ArrayList<>(results);
                }
                // An error is reported only when the wait timed out with nothing collected; a
                // partial list counts as success.
                if (!completed && snapshot.isEmpty()) {
                    Log.w(TAG, "Weather fetch timed out with 0 checkpoints");
                    mainHandler.post(() -> callback.onError("Weather fetch timed out"));
                    return;
                }
                // Partial delivery: for example, 6 of 10 checkpoints returned in time are passed
                // on, with a warning logged.
                if (!completed) {
                    Log.w(TAG, "Weather fetch timed out — delivering " + snapshot.size() + "/" + checkpoints.size() + " checkpoints");
                }

                // Sort by distance
                snapshot.sort((a, b) -> Double.compare(a.distanceKm, b.distanceKm));

                Log.d(TAG, "Weather ready: " + snapshot.size() + " checkpoints");
                // The callback receives its own copy, so later additions by lingering fetch
                // threads cannot affect it.
                mainHandler.post(() -> callback.onWeatherReady(snapshot));

            } catch (Exception e) {
                // Catches failures in checkpoint computation and the InterruptedException thrown
                // when shutdownNow interrupts the latch wait; the message passed to onError may be
                // null.
                Log.e(TAG, "Route weather error: " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void shutdown() {
        // Interrupts running tasks and discards queued checkpoint fetches; an interrupted
        // coordinator reports through onError.
        executor.shutdownNow();
    }

    // ── Internal: checkpoint computation with ETA-based time ──

    private static class CheckpointInfo {
        /**
         * Plain work item that carries a checkpoint's position, label and ETA from
         * computeCheckpoints to fetchCheckpointWeather.
         */
        double distanceKm;
        double lat, lon;
        String label;
        boolean isDestination;
        long arrivalTimeMs;  // expected arrival epoch millis
    }

    /**
     * Produces intermediate checkpoints at whole multiples of the interval plus a final
     * destination entry, each with an arrival time measured from one shared "now".
     */
    private List<CheckpointInfo> computeCheckpoints(List<GpxPoint> waypoints,
                                                      double totalDistanceKm, double avgSpeedKmh) {
        List<CheckpointInfo> checkpoints = new ArrayList<>();
        // Read once, so that all ETAs in a batch share the same start instant.
        long nowMs = System.currentTimeMillis();
        double speedForEta = avgSpeedKmh > 0
                ? Math.max(MIN_AVG_SPEED_KMH, Math.min(MAX_AVG_SPEED_KMH, avgSpeedKmh))
                : ASSUMED_AVG_SPEED_KMH;

        // Calculate cumulative distance at each waypoint
        double[] cumDist = new double[waypoints.size()];
        // cumDist[i] holds the great-circle length of the route, in km, from the first waypoint to
        // waypoint i, summed segment by segment.
        cumDist[0] = 0;
        for (int i = 1; i < waypoints.size(); i++) {
            GpxPoint prev = waypoints.get(i - 1);
            GpxPoint curr = waypoints.get(i);
            cumDist[i] = cumDist[i - 1] + haversineKm(
                    prev.getLat(), prev.getLon(), curr.getLat(), curr.getLon());
        }

        // The length measured from the points is preferred; totalDistanceKm is used only when the
        // points give zero length. For example, with all points identical and totalDistanceKm 250,
        // the 100 and 200 km targets find no segment and only the destination remains.
        double routeLength = cumDist[cumDist.length - 1];
        if (routeLength <= 0) routeLength = totalDistanceKm;

        // Start point is skipped
        // Intermediate checkpoints
        for (double targetDist = CHECKPOINT_INTERVAL_KM;
             targetDist < routeLength - 10;
             targetDist += CHECKPOINT_INTERVAL_KM) {

            // Targets run 100, 200, and so on while they stay more than 10 km short of the end; a
            // 305 km route gets 100 and 200, and 300 is left to the destination at 305.
            double[] pos = interpolateAtDistance(waypoints, cumDist, targetDist);
            // A null position means the target lies beyond the measured points, which is possible
            // only when routeLength came from totalDistanceKm.
            if (pos == null) continue;

            CheckpointInfo cp = new CheckpointInfo();
            cp.distanceKm = targetDist;
            cp.lat = pos[0];
            cp.lon = pos[1];
            cp.label = UnitUtils.distance(targetDist);
            // Hours times 3,600,000 gives milliseconds; for example, 200 km at 80 km/h is 2.5 h,
            // or 9,000,000 ms after nowMs.
            long etaMs = (long)(targetDist / speedForEta * 3600 * 1000);
            cp.arrivalTimeMs = nowMs + etaMs;
            checkpoints.add(cp);
        }

        // Destination
        GpxPoint dest = waypoints.get(waypoints.size() - 1);
        // Always appended, using the last waypoint's exact coordinates and the full route length
        // as its distance.
        CheckpointInfo destCp = new CheckpointInfo();
        destCp.distanceKm = routeLength;
        destCp.lat = dest.getLat();
        destCp.lon = dest.getLon();
        destCp.label = "Destination";
        destCp.isDestination = true;
        long destEtaMs = (long)(routeLength / speedForEta * 3600 * 1000);
        destCp.arrivalTimeMs = nowMs + destEtaMs;
        checkpoints.add(destCp);

        return checkpoints;
    }

    /**
     * Finds the first segment whose end reaches the target, then interpolates linearly in latitude
     * and longitude degrees. For example, with cumDist values of 80 and 130 around a 100 km
     * target, frac is 20/50 = 0.4 along that segment. A zero-length segment gives frac 0, which
     * returns its start point.
     */
    private double[] interpolateAtDistance(List<GpxPoint> waypoints,
                                            double[] cumDist, double targetDist) {
        for (int i = 0; i < cumDist.length - 1; i++) {
            if (cumDist[i + 1] >= targetDist) {
                double segLen = cumDist[i + 1] - cumDist[i];
                double frac = segLen > 0 ? (targetDist - cumDist[i]) / segLen : 0;
                GpxPoint p1 = waypoints.get(i);
                GpxPoint p2 = waypoints.get(i + 1);
                return new double[] {
                        p1.getLat() + (p2.getLat() - p1.getLat()) * frac,
                        p1.getLon() + (p2.getLon() - p1.getLon()) * frac
                };
            }
        }
        // Reached only when the target exceeds the last cumulative distance.
        return null;
    }

    // ── Internal: weather fetch via proxy ──

    private RouteWeatherCheckpoint fetchCheckpointWeather(CheckpointInfo cp) throws Exception {
        // Locale.US keeps the dot as the decimal separator in the coordinates on any device
        // locale; four decimals place the point to about 11 m.
        String urlStr = String.format(Locale.US,
                "https://app.weatherproxy.example/api/weather.php"
                        + "?latitude=%.4f&longitude=%.4f"
                        + "&hourly=temperature_2m,weather_code,wind_gusts_10m,wind_speed_10m,"
                        + "precipitation,snowfall,visibility,cape"
                        + "&temperature_unit=celsius&wind_speed_unit=kmh"
                        + "&timezone=auto&forecast_days=2",
                cp.lat, cp.lon);

        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(HTTP_TIMEOUT_MS);
        conn.setReadTimeout(HTTP_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "DMDPlayGround/1.0");

        try {
            // Any status other than 200 drops the checkpoint by returning null; the finally block
            // still disconnects.
            int httpCode = conn.getResponseCode();
            if (httpCode != 200) {
                Log.w(TAG, "HTTP " + httpCode + " for " + cp.label);
                return null;
            }

            // Lines are joined without separators, which does not change how the JSON parses.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            JSONObject json = new JSONObject(sb.toString());
            // time, temperature_2m and weather_code are mandatory, and a missing one throws and
            // fails this checkpoint. The other series are optional and default to 0.
            JSONObject hourly = json.getJSONObject("hourly");
            JSONArray times = hourly.getJSONArray("time");
            JSONArray temps = hourly.getJSONArray("temperature_2m");
            JSONArray weatherCodes = hourly.getJSONArray("weather_code");
            JSONArray windGusts = hourly.optJSONArray("wind_gusts_10m");
            JSONArray windSpeeds = hourly.optJSONArray("wind_speed_10m");
            JSONArray precip = hourly.optJSONArray("precipitation");
            JSONArray snow = hourly.optJSONArray("snowfall");
            JSONArray vis = hourly.optJSONArray("visibility");
            JSONArray capeArr = hourly.optJSONArray("cape");

            // Find the hour matching the checkpoint's expected arrival time
            Calendar arrivalCal = Calendar.getInstance();
            // Uses the device's default time zone to split the ETA into calendar fields.
            arrivalCal.setTimeInMillis(cp.arrivalTimeMs);
            // Minutes are truncated, so an arrival at 14:45 looks for the 14:00 slot of the hourly
            // series.
            String targetTime = String.format(Locale.US,
                    "%04d-%02d-%02dT%02d:00",
                    arrivalCal.get(Calendar.YEAR),
                    arrivalCal.get(Calendar.MONTH) + 1,
                    arrivalCal.get(Calendar.DAY_OF_MONTH),
                    arrivalCal.get(Calendar.HOUR_OF_DAY));

            // An exact match wins. Otherwise the last entry that sorts at or before the target is
            // kept, so an ETA beyond the forecast window uses the latest hour. If every entry is
            // later than the target, index stays at the first hour.
            int index = 0;
            for (int i = 0; i < times.length(); i++) {
                if (times.getString(i).equals(targetTime)) { index = i; break; }
                // Fallback: find closest hour that doesn't exceed target
                if (times.getString(i).compareTo(targetTime) <= 0) index = i;
            }

            int code = weatherCodes.getInt(index);
            // Rounded to the nearest integer, so 3.4 °C becomes 3 and already triggers the
            // ice-risk threshold.
            int temp = (int) Math.round(temps.getDouble(index));
            // Each optional value becomes 0 when its series is absent, shorter than the chosen
            // index, or not numeric at that index.
            int gust = windGusts != null && index < windGusts.length()
                    ? (int) Math.round(windGusts.optDouble(index, 0)) : 0;
            int windSp = windSpeeds != null && index < windSpeeds.length()
                    ? (int) Math.round(windSpeeds.optDouble(index, 0)) : 0;
            double precipVal = precip != null && index < precip.length() ? precip.optDouble(index, 0) : 0;
            double snowVal = snow != null && index < snow.length() ? snow.optDouble(index, 0) : 0;
            double visVal = vis != null && index < vis.length() ? vis.optDouble(index, 0) : 0;
            double capeVal = capeArr != null && index < capeArr.length() ? capeArr.optDouble(index, 0) : 0;

            // Format arrival time for display
            String arrivalTimeStr = UnitUtils.formatTimeOfDay(arrivalCal.getTimeInMillis());

            // Only code, temperature and gust feed the flag and the warning text; precipitation,
            // snowfall, visibility and CAPE affect only the pin kind.
            boolean badWeather = isBadWeather(code, temp, gust);
            String warningText = getWarningText(code, temp, gust);

            RouteWeatherCheckpoint result = new RouteWeatherCheckpoint(cp.distanceKm, cp.lat, cp.lon,
                    code, temp, gust, arrivalTimeStr, cp.label, badWeather, warningText, cp.isDestination);
            result.precipMmH = precipVal;
            result.snowfallCm = snowVal;
            result.visibilityM = visVal;
            result.windSpeedKmh = windSp;
            result.cape = capeVal;
            // Copied so the stored checkpoint keeps its arrival instant for serialization.
            result.arrivalTimeMs = cp.arrivalTimeMs;
            return result;

        } finally {
            // Runs on every exit, including the null return and exceptions thrown while reading or
            // parsing.
            conn.disconnect();
        }
    }

    // ── Warning logic ──

    public static String getWarningText(int weatherCode, int tempCelsius, int windGustKmh) {
        // The first matching rule wins. The hail codes are tested before the general 95-and-up
        // test that would also catch them. Wind of 70 km/h or more outranks every precipitation
        // code, so code 63 with 75 km/h gusts reads "Dangerous winds (75 km/h)". Temperature is
        // reached only when no earlier rule matches, so code 61 at 0 °C reads "Rain".
        if (weatherCode == 96 || weatherCode == 99) return "Thunderstorm with hail";
        if (weatherCode >= 95) return "Thunderstorm";
        if (windGustKmh >= WIND_DANGER_KMH) return "Dangerous winds (" + windGustKmh + " km/h)";
        if (weatherCode == 66 || weatherCode == 67) return "Freezing rain";
        if (weatherCode >= 85 && weatherCode <= 86) return "Snow showers";
        if (weatherCode >= 71 && weatherCode <= 77) return "Snow";
        if (weatherCode >= 63 && weatherCode <= 65) return "Heavy rain";
        if (weatherCode >= 80 && weatherCode <= 82) return "Rain showers";
        if (windGustKmh >= WIND_WARNING_KMH) return "Strong winds (" + windGustKmh + " km/h)";
        if (weatherCode >= 51 && weatherCode <= 62) return "Rain";
        if (tempCelsius <= ICE_RISK_TEMP_C) return "Ice risk (" + tempCelsius + "\u00B0C)";
        if (tempCelsius >= HEAT_TEMP_C) return "High heat (" + tempCelsius + "\u00B0C)";
        if (weatherCode >= 45 && weatherCode <= 48) return "Fog";
        return null;
    }

    /**
     * Localized counterpart that keeps the same order and thresholds, formatting speed and
     * temperature through UnitUtils; it must be edited together with the English version.
     */
    public static String getWarningText(Context ctx, int weatherCode, int tempCelsius, int windGustKmh) {
        if (weatherCode == 96 || weatherCode == 99) return ctx.getString(R.string.route_weather_warn_thunder_hail);
        if (weatherCode >= 95) return ctx.getString(R.string.route_weather_warn_thunderstorm);
        if (windGustKmh >= WIND_DANGER_KMH) return ctx.getString(R.string.route_weather_warn_dangerous_winds, UnitUtils.speed(windGustKmh));
        if (weatherCode == 66 || weatherCode == 67) return ctx.getString(R.string.route_weather_warn_freezing_rain);
        if (weatherCode >= 85 && weatherCode <= 86) return ctx.getString(R.string.route_weather_warn_snow_showers);
        if (weatherCode >= 71 && weatherCode <= 77) return ctx.getString(R.string.route_weather_warn_snow);
        if (weatherCode >= 63 && weatherCode <= 65) return ctx.getString(R.string.route_weather_warn_heavy_rain);
        if (weatherCode >= 80 && weatherCode <= 82) return ctx.getString(R.string.route_weather_warn_rain_showers);
        if (windGustKmh >= WIND_WARNING_KMH) return ctx.getString(R.string.route_weather_warn_strong_winds, UnitUtils.speed(windGustKmh));
        if (weatherCode >= 51 && weatherCode <= 62) return ctx.getString(R.string.route_weather_warn_rain);
        if (tempCelsius <= ICE_RISK_TEMP_C) return ctx.getString(R.string.route_weather_warn_ice_risk, UnitUtils.temperature(tempCelsius));
        if (tempCelsius >= HEAT_TEMP_C) return ctx.getString(R.string.route_weather_warn_high_heat, UnitUtils.temperature(tempCelsius));
        if (weatherCode >= 45 && weatherCode <= 48) return ctx.getString(R.string.route_weather_warn_fog);
        return null;
    }

    /**
     * The cascading upper bounds form ranges: 0 is clear; 1–3 cloudy; 4–48 fog; 49–65 rain except
     * 66/67 freezing rain; 66–77 snow; 78–82 showers; 83–86 snow; 96/99 hail; 87–99 storm.
     * Negative codes land in the 1–3 branch, and codes above 99 fall back to cloudy.
     */
    public static String getConditionLabel(Context ctx, int weatherCode) {
        if (weatherCode == 0) return ctx.getString(R.string.route_weather_cond_clear);
        if (weatherCode <= 3) return ctx.getString(R.string.route_weather_cond_cloudy);
        if (weatherCode <= 48) return ctx.getString(R.string.route_weather_warn_fog);
        if (weatherCode == 66 || weatherCode == 67) return ctx.getString(R.string.route_weather_warn_freezing_rain);
        if (weatherCode <= 65) return ctx.getString(R.string.route_weather_warn_rain);
        if (weatherCode <= 77) return ctx.getString(R.string.route_weather_warn_snow);
        if (weatherCode <= 82) return ctx.getString(R.string.route_weather_cond_showers);
        if (weatherCode <= 86) return ctx.getString(R.string.route_weather_warn_snow);
        if (weatherCode == 96 || weatherCode == 99) return ctx.getString(R.string.route_weather_cond_hail);
        if (weatherCode <= 99) return ctx.getString(R.string.route_weather_cond_storm);
        return ctx.getString(R.string.route_weather_cond_cloudy);
    }

    /** Short condition label for the dialog row — shows active warnings instead of bare WMO labels. */
    public static String getDisplayCondition(Context ctx, RouteWeatherCheckpoint cp) {
        // An active warning always replaces the plain condition label; for example, clear sky at
        // 36 °C shows the high-heat text.
        String warning = getWarningText(ctx, cp.weatherCode, cp.tempCelsius, cp.windGustKmh);
        if (warning != null) return warning;
        return getConditionLabel(ctx, cp.weatherCode);
    }

    /** Translucent ARGB color for a checkpoint's condition, following the warning priority. */
    public static int getConditionColor(RouteWeatherCheckpoint cp) {
        // Follows the getWarningText priority without a separate hail case. The alpha byte rises
        // from 0x40 to 0x70 with severity, and codes 2–3 get their own tint ahead of the default.
        if (cp.weatherCode >= 95) return 0x70CC0000;
        if (cp.windGustKmh >= WIND_DANGER_KMH) return 0x70AA0000;
        if (cp.weatherCode == 66 || cp.weatherCode == 67) return 0x70880044;
        if ((cp.weatherCode >= 71 && cp.weatherCode <= 77)
                || (cp.weatherCode >= 85 && cp.weatherCode <= 86)) return 0x60993300;
        if (cp.weatherCode >= 63 && cp.weatherCode <= 65) return 0x60CC6600;
        if (cp.weatherCode >= 80 && cp.weatherCode <= 82) return 0x60BB5500;
        if (cp.windGustKmh >= WIND_WARNING_KMH) return 0x60997700;
        if (cp.weatherCode >= 51 && cp.weatherCode <= 62) return 0x50888800;
        if (cp.tempCelsius <= ICE_RISK_TEMP_C) return 0x50336699;
        if (cp.tempCelsius >= HEAT_TEMP_C) return 0x60AA5500;
        if (cp.weatherCode >= 45 && cp.weatherCode <= 48) return 0x50777700;
        if (cp.weatherCode >= 2 && cp.weatherCode <= 3) return 0x40336633;
        return 0x40225522;
    }

    /**
     * Classify a forecast into at most one danger pin, or null.
     *
     * Order (most severe wins): storm → dangerous wind → freezing rain → snow →
     * heavy rain → strong wind → ice → heat → fog.
     *
     * Storm uses WMO thunderstorm codes (95-99); high CAPE combined with active
     * precipitation is a secondary storm signal.
     *
     * @return one of KIND_STORM / KIND_WIND / KIND_FREEZING_RAIN / KIND_SNOW /
     *         KIND_HEAVY_RAIN / KIND_ICE / KIND_HEAT / KIND_FOG, or null when no event is forecast.
     */
    public static String getPinKind(int weatherCode, int tempCelsius, int windGustKmh,
                                     double precipMmH, double snowfallCm, double visibilityM, double cape) {
        // WMO thunderstorm codes.
        if (weatherCode >= 95 && weatherCode <= 99) return KIND_STORM;
        // Lightning hazard via CAPE + active precipitation.
        if (cape >= THUNDER_CAPE && precipMmH >= THUNDER_PRECIP_MM_H) return KIND_STORM;
        // Checked after both storm tests, so a thunderstorm with 80 km/h gusts is still a storm
        // pin.
        if (windGustKmh >= WIND_DANGER_KMH) return KIND_WIND;
        // Freezing rain (WMO 66/67) is checked before snow, heavy rain and ice.
        if (weatherCode == 66 || weatherCode == 67) return KIND_FREEZING_RAIN;
        // Snowfall alone triggers this, so a code-3 hour with 0.2 cm of snow still gets a snow
        // pin.
        if ((weatherCode >= 71 && weatherCode <= 77) || (weatherCode >= 85 && weatherCode <= 86)
                || snowfallCm >= SNOWFALL_CM) return KIND_SNOW;
        // Rain showers 80–82 count as heavy rain here, as does any rate of 8 mm/h or more.
        if ((weatherCode >= 63 && weatherCode <= 65) || (weatherCode >= 80 && weatherCode <= 82)
                || precipMmH >= HEAVY_RAIN_MM_H) return KIND_HEAVY_RAIN;
        // Only gusts of 50–69 km/h reach this check; 70 and above returned earlier.
        if (windGustKmh >= WIND_WARNING_KMH) return KIND_WIND;
        // Checked after all precipitation kinds, so 0 °C with a snow code yields snow rather than
        // ice.
        if (tempCelsius <= ICE_RISK_TEMP_C) return KIND_ICE;
        if (tempCelsius >= HEAT_TEMP_C) return KIND_HEAT;
        // Fog has the lowest priority; a visibility of 0 is excluded because missing data is
        // stored as 0.
        if ((weatherCode >= 45 && weatherCode <= 48)
                || (visibilityM > 0 && visibilityM <= FOG_VISIBILITY_M)) return KIND_FOG;
        return null;
    }

    /**
     * Severity bucket for a pin: 0 for no pin, 2 for storm/snow/freezing-rain,
     * 2 for wind once gusts reach danger level, otherwise 1.
     */
    public static int getPinSeverity(String kind, int windGustKmh) {
        // A null kind means no pin and returns 0. Heavy rain, ice, heat and fog all return 1, and
        // the gust argument matters only for wind.
        if (kind == null) return 0;
        switch (kind) {
            case KIND_STORM:
            case KIND_SNOW:
            case KIND_FREEZING_RAIN:
                return 2;
            case KIND_WIND:
                return windGustKmh >= WIND_DANGER_KMH ? 2 : 1;
            default:
                return 1;
        }
    }

    /**
     * Pin marker color (ARGB) per pin type. Kinds without their own color
     * (including wind) use the default grey.
     */
    public static int getPinColor(String kind) {
        // Wind and null share the default grey, and freezing rain and ice share cyan.
        if (kind == null) return 0xFF94A3B8;
        switch (kind) {
            case KIND_STORM:         return 0xFFA855F7; // purple
            case KIND_SNOW:          return 0xFFE0F2FE; // light white
            case KIND_HEAVY_RAIN:    return 0xFF3B82F6; // blue
            case KIND_FREEZING_RAIN: return 0xFF06B6D4; // cyan
            case KIND_ICE:           return 0xFF06B6D4; // cyan
            case KIND_HEAT:          return 0xFFF97316; // orange
            case KIND_FOG:           return 0xFFCBD5E1; // light grey
            default:                 return 0xFF94A3B8;
        }
    }

    /**
     * Great-circle distance on a sphere with a 6371 km mean radius, using the atan2 form; one
     * degree of latitude comes to about 111.2 km.
     */
    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Tested independently of getWarningText and uses contiguous code ranges; 51–67, for example,
     * includes the freezing-rain codes. Any gust of 50 km/h or more, or any temperature of 3 °C or
     * below or 35 °C or above, sets the flag.
     */
    public static boolean isBadWeather(int weatherCode, int tempCelsius, int windGustKmh) {
        return windGustKmh >= WIND_WARNING_KMH
                || tempCelsius <= ICE_RISK_TEMP_C
                || tempCelsius >= HEAT_TEMP_C
                || (weatherCode >= 45 && weatherCode <= 48)
                || (weatherCode >= 51 && weatherCode <= 67)
                || (weatherCode >= 71 && weatherCode <= 77)
                || (weatherCode >= 80 && weatherCode <= 86)
                || (weatherCode >= 95 && weatherCode <= 99);
    }
}
