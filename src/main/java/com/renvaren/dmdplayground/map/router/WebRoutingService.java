/*
 * Requests a route from a remote BRouter-style web API and hands the result back on the Android
 * main thread. calculateRoute checks connectivity and the waypoint count on the caller's thread.
 * It then queues work on a single background thread. That work builds a GET URL from the
 * fixed-point waypoints and a profile name derived from the profile path and customization flags,
 * runs it through OkHttp, and streams the GPX body through XmlPullParser. Track points become
 * route geometry and a summed distance, and recognised trkpt sym values become instruction
 * waypoints. Background outcomes reach the callback through postSuccess or postFailure on the
 * main-thread handler, and shutdown stops the executor.
 */
package com.renvaren.dmdplayground.map.router;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.router.core.OsmNodeNamed;
import com.renvaren.dmdplayground.utils.CheckInternetStatus;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.oscim.core.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Web-based routing service using a BRouter web API.
 *
 * Format: lonlats must be joined with pipe "|" as a single URL parameter
 * Example: ?lonlats=7.98,45.23|8.07,45.31|8.13,45.08&profile=road-fast-all&format=gpx
 *
 * Longitude/Latitude format: ilon = (lon + 180) * 1000000
 *                            ilat = (lat + 90) * 1000000
 *
 * Profile customization options are appended to the profile name.
 */
public class WebRoutingService {
    private static final String TAG = "WebRoutingService";
    private static final String ROUTING_API_BASE = "https://router.example/api/brouter";
    /**
     * Applied separately to the connect, read and write phases, so each phase may take up to 30
     * seconds on its own.
     */
    private static final int TIMEOUT_SECONDS = 30;

    private final OkHttpClient httpClient;
    /**
     * A single worker thread means requests run one at a time in submission order, and a second
     * calculateRoute call waits behind the first.
     */
    private final ExecutorService executor;
    /**
     * Bound to the main looper so every callback posted from the worker thread runs on the UI
     * thread.
     */
    private final Handler mainHandler;
    private final Context context;

    /**
     * Distance is in metres, as the 13.89 m/s estimate assumes, and duration is in seconds, which
     * is why it is divided by 60 for the minutes log.
     */
    public interface WebRoutingCallback {
        void onSuccess(List<GeoPoint> routeGeometry, List<InstructionWaypoint> instructions,
                       double distance, int duration);
        void onFailure(String error);
    }

    /**
     * Position of a track point that carried a recognised sym value, paired with the readable text
     * from convertSymbolToInstruction.
     */
    public static class InstructionWaypoint {
        public final double latitude;
        public final double longitude;
        public final String name;  // Instruction text: "left", "slight right", "Take exit 2", etc.

        public InstructionWaypoint(double latitude, double longitude, String name) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
        }
    }

    /**
     * The context is kept only for the connectivity check, and the HTTP client and handler are
     * created once and reused for every request.
     */
    public WebRoutingService(Context context) {
        this.context = context;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns whatever CheckInternetStatus.isConnected reports for the stored context, so this
     * checks local connectivity only and not whether the server can be reached.
     */
    public boolean isAvailable() {
        return CheckInternetStatus.isConnected(context);
    }

    public void calculateRoute(List<OsmNodeNamed> waypoints, String profilePath, Map<String, String> customizations, WebRoutingCallback callback) {
        // This check and the waypoint check call the callback directly on the caller's thread.
        // They are not posted like the later outcomes.
        if (!isAvailable()) {
            callback.onFailure("No internet connection");
            return;
        }

        if (waypoints == null || waypoints.size() < 2) {
            callback.onFailure("At least 2 waypoints required");
            return;
        }

        // Everything inside runs on the executor thread, so each result from here on has to go
        // through the main-thread post helpers.
        executor.execute(() -> {
            try {
                String url = buildRoutingUrl(waypoints, profilePath, customizations);
                Log.d(TAG, "Requesting route from: " + url);

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent", "DMD2-Android")
                        .build();

                // Try-with-resources closes the response, and with it its body, on every path,
                // including the early returns.
                try (Response response = httpClient.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        String error = "HTTP error: " + response.code();
                        Log.e(TAG, error);
                        postFailure(callback, error);
                        return;
                    }

                    // A missing body is treated as an empty string, so a null body and a blank
                    // body both end in the same failure.
                    String body = response.body() != null ? response.body().string() : "";
                    if (body.isEmpty()) {
                        postFailure(callback, "Empty response from server");
                        return;
                    }

                    // parseGpxResponse posts its own success or failure, so nothing more is done
                    // here.
                    parseGpxResponse(body, callback);
                }
            } catch (IOException e) {
                Log.e(TAG, "Network error: " + e.getMessage(), e);
                postFailure(callback, "Network error: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Routing error: " + e.getMessage(), e);
                postFailure(callback, "Routing error: " + e.getMessage());
            }
        });
    }

    /**
     * Example: two nodes with ilon 188000000 and ilat 135000000, then 188100000 and 135100000,
     * give lonlats=8.000000,45.000000|8.100000,45.100000 followed by the profile, format and
     * instruction parameters.
     */
    private String buildRoutingUrl(List<OsmNodeNamed> waypoints, String profilePath, Map<String, String> customizations) {
        StringBuilder ilonilatBuilder = new StringBuilder();

        // Build pipe-separated waypoint list
        for (int i = 0; i < waypoints.size(); i++) {
            OsmNodeNamed wp = waypoints.get(i);
            // Dividing by the double 1e6 avoids integer division, so the six decimal digits of the
            // fixed-point value survive.
            double lon = (wp.ilon / 1e6) - 180.0;
            double lat = (wp.ilat / 1e6) - 90.0;

            if (i > 0) {
                ilonilatBuilder.append("|"); // Pipe separator
            }
            // Locale.US forces a dot as the decimal separator. A comma-decimal locale would
            // collide with the comma that separates longitude from latitude.
            ilonilatBuilder.append(String.format(Locale.US, "%.6f,%.6f", lon, lat));
        }

        String profile = getProfileFromPath(profilePath, customizations);

        StringBuilder urlBuilder = new StringBuilder(ROUTING_API_BASE);
        urlBuilder.append("?lonlats=").append(ilonilatBuilder);
        urlBuilder.append("&profile=").append(profile);
        urlBuilder.append("&format=gpx");
        urlBuilder.append("&turnInstructionMode=2");

        return urlBuilder.toString();
    }

    /**
     * The lowercased path is matched by substring in a fixed order: road-fast, road-fun, offroad,
     * gpx-match, match-any. The first match wins, and a null path or no match gives road-fast-all.
     */
    private String getProfileFromPath(String profilePath, Map<String, String> customizations) {
        if (profilePath == null) {
            return "road-fast-all";
        }

        String profileLower = profilePath.toLowerCase();
        // A flag counts only when its value is exactly "1". A missing key or any other value
        // leaves it off, and a null map turns both flags off.
        boolean avoidToll = customizations != null && "1".equals(customizations.get("avoid_toll"));
        boolean avoidMotorways = customizations != null && "1".equals(customizations.get("avoid_motorways"));

        // Road Fast profiles
        if (profileLower.contains("road-fast")) {
            // Example: a path containing road-fast with avoid_toll "1" and no avoid_motorways
            // gives road-fast-avoid--tolls.
            if (avoidToll && avoidMotorways) return "road-fast-avoid--tolls--motorways";
            if (avoidToll) return "road-fast-avoid--tolls";
            if (avoidMotorways) return "road-fast-avoid--motorways";
            return "road-fast-all";
        }

        // Road Fun profiles - base name + customization suffixes
        if (profileLower.contains("road-fun")) {
            return buildRoadFunProfile(avoidToll, avoidMotorways, customizations);
        }

        // Offroad profiles - difficulty + customization suffixes
        if (profileLower.contains("offroad")) {
            return buildOffroadProfile(profileLower, customizations);
        }

        // GPX-based profiles
        if (profileLower.contains("gpx-match")) return "gpx-match-any";
        if (profileLower.contains("match-any")) return "match-any";

        // Default fallback
        return "road-fast-all";
    }

    /**
     * Chooses the base name from the two avoid flags, then appends suffixes in a fixed order.
     * Example: avoid_toll "1", avoid_primary "1" and consider_forest "0" give
     * road-fun-avoid--tolls--avdpri--noforest.
     */
    private String buildRoadFunProfile(boolean avoidToll, boolean avoidMotorways, Map<String, String> customizations) {
        StringBuilder profile = new StringBuilder();

        // Base profile name
        if (avoidToll && avoidMotorways) {
            profile.append("road-fun-avoid--tolls--motorways");
        } else if (avoidToll) {
            profile.append("road-fun-avoid--tolls");
        } else if (avoidMotorways) {
            profile.append("road-fun-avoid--motorways");
        } else {
            profile.append("road-fun-all");
        }

        // Append customization suffixes
        if (customizations != null) {
            // Avoid primary roads
            if ("1".equals(customizations.get("avoid_primary"))) {
                profile.append("--avdpri");
            }
            // Avoid secondary roads
            if ("1".equals(customizations.get("avoid_secondary"))) {
                profile.append("--avdsec");
            }
            // Consider forest (0 means avoid forest)
            if ("0".equals(customizations.get("consider_forest"))) {
                profile.append("--noforest");
            }
            // Consider town (0 means avoid town)
            if ("0".equals(customizations.get("consider_town"))) {
                profile.append("--notown");
            }
            // Consider river (1 means consider river)
            if ("1".equals(customizations.get("consider_river"))) {
                profile.append("--river");
            }
            // Avoid tertiary roads (0 means use tertiary)
            if ("0".equals(customizations.get("avoid_tertiary"))) {
                profile.append("--useter");
            }
            // Avoid urban areas (0 means use urban)
            if ("0".equals(customizations.get("avoid_urban"))) {
                profile.append("--useurb");
            }
        }

        return profile.toString();
    }

    /**
     * Difficulty comes from a substring of the path: hard is checked before medium, and anything
     * else is easy. The toll and motorway flags play no part in offroad names.
     */
    private String buildOffroadProfile(String profileLower, Map<String, String> customizations) {
        StringBuilder profile = new StringBuilder("offroad-");

        // Difficulty level
        String difficulty = "easy";
        if (profileLower != null && profileLower.contains("offroad-hard")) {
            difficulty = "hard";
        } else if (profileLower != null && profileLower.contains("offroad-medium")) {
            difficulty = "medium";
        }
        profile.append(difficulty);

        // Medium and Hard always get all avoid suffixes, Easy uses the user-set values
        if (!"medium".equals(difficulty) && !"hard".equals(difficulty)) {
            // On the easy level each suffix is added only when its key is exactly "1". Example:
            // avoid_tertiary "1" alone gives offroad-easy--avdter.
            if (customizations != null) {
                if ("1".equals(customizations.get("avoid_primary"))) {
                    profile.append("--avdpri");
                }
                if ("1".equals(customizations.get("avoid_secondary"))) {
                    profile.append("--avdsec");
                }
                if ("1".equals(customizations.get("avoid_tertiary"))) {
                    profile.append("--avdter");
                }
                if ("1".equals(customizations.get("avoid_urban"))) {
                    profile.append("--avdurb");
                }
            }
        } else {
            // Medium/Hard: all avoid options enabled
            profile.append("--avdpri--avdsec--avdter--avdurb");
        }

        return profile.toString();
    }

    /**
     * Makes a single streaming pass over the GPX text and ends with exactly one postSuccess or
     * postFailure call.
     */
    private void parseGpxResponse(String gpx, WebRoutingCallback callback) {
        try {
            List<GeoPoint> routePoints = new ArrayList<>();
            List<InstructionWaypoint> instructions = new ArrayList<>();
            double totalDistance = 0;
            int totalDuration = 0;

            // Use XmlPullParser for streaming parsing
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces off, getName returns plain tag names and attributes are looked up
            // with a null namespace.
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(gpx));

            int eventType = parser.getEventType();
            // Advances only on trkpt elements that have both attributes, so the distance is summed
            // between consecutive parsed points.
            GeoPoint lastPoint = null;

            // Track if we're inside a trkpt element
            boolean inTrkpt = false;
            double currentLat = 0;
            double currentLon = 0;
            String currentSym = null;
            // Holds the most recent start tag until a sym or trkpt end tag. The TEXT case uses it
            // to know whether text belongs to a sym element.
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();

                        if ("trkpt".equals(currentTag)) {
                            // Start of track point - extract lat/lon from attributes
                            String latStr = parser.getAttributeValue(null, "lat");
                            String lonStr = parser.getAttributeValue(null, "lon");

                            if (latStr != null && lonStr != null) {
                                // A malformed number throws NumberFormatException, and the outer
                                // catch turns it into a parse failure.
                                currentLat = Double.parseDouble(latStr);
                                currentLon = Double.parseDouble(lonStr);

                                GeoPoint point = new GeoPoint(currentLat, currentLon);
                                routePoints.add(point);

                                // Calculate distance
                                if (lastPoint != null) {
                                    totalDistance += lastPoint.sphericalDistance(point);
                                }
                                lastPoint = point;
                            }
                            // Cleared at every trkpt start so a sym from an earlier point cannot
                            // attach to this one.
                            currentSym = null; // Reset for this point
                            inTrkpt = true;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Whitespace between tags also arrives as TEXT. Trimming and the empty
                        // check stop it from replacing a real sym value.
                        if (inTrkpt && "sym".equals(currentTag)) {
                            // Extract sym value - this is the instruction type (left, right, straight, etc.)
                            String symValue = parser.getText().trim();
                            if (symValue != null && !symValue.isEmpty()) {
                                currentSym = symValue;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String endTag = parser.getName();

                        // The instruction is emitted only at the trkpt end tag, because the sym
                        // child arrives after the start tag that carried the coordinates.
                        if ("trkpt".equals(endTag)) {
                            // End of track point - check if we have a turn instruction
                            if (currentSym != null && !currentSym.isEmpty()) {
                                String instructionType = convertSymbolToInstruction(currentSym);
                                if (instructionType != null) {
                                    instructions.add(new InstructionWaypoint(
                                        currentLat, currentLon, instructionType));
                                    Log.d(TAG, "Found instruction: " + instructionType + " (sym=" + currentSym +
                                        ") at " + currentLat + "," + currentLon);
                                }
                            }
                            currentSym = null;
                            inTrkpt = false;
                        }

                        // End tags such as ele leave currentTag unchanged. This is harmless
                        // because the TEXT case acts only on sym.
                        if ("sym".equals(endTag) || "trkpt".equals(endTag)) {
                            currentTag = null;
                        }
                        break;
                }

                eventType = parser.next();
            }

            // Estimate duration from distance (assuming ~50 km/h average)
            totalDuration = (int) (totalDistance / 13.89);  // 13.89 m/s = 50 km/h

            // Checked after parsing, so a well-formed GPX with no usable trkpt still fails, and
            // the estimated duration is then discarded.
            if (routePoints.isEmpty()) {
                postFailure(callback, "No route points in GPX response");
                return;
            }

            Log.d(TAG, "Web routing success: " + routePoints.size() + " points, " +
                instructions.size() + " instructions, " +
                String.format(Locale.US, "%.2f km", totalDistance / 1000) + ", " +
                String.format(Locale.US, "%d min", totalDuration / 60));

            // Post success with route and instructions
            postSuccess(callback, routePoints, instructions, totalDistance, totalDuration);

        } catch (Exception e) {
            Log.e(TAG, "GPX parsing error: " + e.getMessage(), e);
            postFailure(callback, "Failed to parse GPX route: " + e.getMessage());
        }
    }

    /**
     * Convert BRouter GPX <sym> values to instruction keywords
     * BRouter symbols: left, right, slight_left, slight_right, keep_left, keep_right, straight, etc.
     */
    private String convertSymbolToInstruction(String sym) {
        // A null return means "no instruction", and the parser then drops the point from the
        // instruction list.
        if (sym == null) return null;

        String symLower = sym.toLowerCase();

        // Map BRouter symbols to instruction keywords
        if (symLower.equals("left")) return "left";
        if (symLower.equals("right")) return "right";
        if (symLower.equals("left_slight") || symLower.equals("slight_left")) return "slight left";
        if (symLower.equals("right_slight") || symLower.equals("slight_right")) return "slight right";
        if (symLower.equals("left_sharp") || symLower.equals("sharp_left")) return "sharp left";
        if (symLower.equals("right_sharp") || symLower.equals("sharp_right")) return "sharp right";
        if (symLower.equals("keep_left") || symLower.equals("keepleft") || symLower.equals("stay_left")) return "keep left";
        if (symLower.equals("keep_right") || symLower.equals("keepright") || symLower.equals("stay_right")) return "keep right";
        if (symLower.equals("u_turn") || symLower.equals("uturn") || symLower.equals("tu")) return "u-turn";

        // Handle roundabout symbols with exit numbers (e.g., rndb_e2, roundabout_e1, etc.)
        if (symLower.startsWith("roundabout_e") || symLower.startsWith("rndb_e")) {
            try {
                // Removes every non-digit, so rndb_e2 becomes "2" and gives Take exit 2. With no
                // digits or an exit of 0, control falls through to Take exit 1.
                String exitNumStr = symLower.replaceAll("[^0-9]", "");
                if (!exitNumStr.isEmpty()) {
                    // A digit string too large for an int throws NumberFormatException. The catch
                    // absorbs it and the method returns Take exit 1.
                    int exitNum = Integer.parseInt(exitNumStr);
                    if (exitNum >= 1) {
                        return "Take exit " + exitNum;
                    }
                }
            } catch (NumberFormatException e) {
                // If parsing fails, just default to exit 1
            }
            return "Take exit 1";
        }
        // Bare roundabout symbols carry no exit number, so they default to the first exit.
        if (symLower.equals("roundabout") || symLower.equals("rndb")) return "Take exit 1";

        // Straight/continue should not trigger a notification (continue on path)
        if (symLower.equals("straight") || symLower.equals("continue") || symLower.equals("via")
            || symLower.equals("shaping") || symLower.equals("pass_place")) {
            return null; // Don't create instruction for straight/continue
        }

        // If we don't recognize the symbol, don't create an instruction
        Log.d(TAG, "Unknown instruction symbol: " + sym);
        return null;
    }

    private void postSuccess(WebRoutingCallback callback, List<GeoPoint> points,
                            List<InstructionWaypoint> instructions, double distance, int duration) {
        // The lists are handed over by reference. This is fine because the worker thread has
        // finished parsing and returns right after posting.
        mainHandler.post(() -> callback.onSuccess(points, instructions, distance, duration));
    }

    private void postFailure(WebRoutingCallback callback, String error) {
        mainHandler.post(() -> callback.onFailure(error));
    }

    /**
     * Lets queued requests finish but rejects new ones. A later calculateRoute that passes its
     * checks would get RejectedExecutionException from execute.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
