package com.renvaren.dmdplayground.map;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.PreRenderedData;
import com.renvaren.dmdplayground.map.offline.DownloadedMapEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Detects speed cameras near the tracked position during GPS navigation.
 * Queries the speed_cameras table of every downloaded map that carries a
 * speed camera database. The alert distance is computed from the current
 * speed as a 50-second look-ahead (distance = speedKmh / 3.6 × 50), clamped
 * to [700 m, 2500 m].
 *
 * TWO SCHEMAS, ONE DETECTOR. Older databases carry a 6-column table
 * (`id, lat, lon, maxspeed, direction, both_ways`): geometry-only matching.
 * Databases with the enriched schema add `dir_deg / way_ref / way_name /
 * way_highway`, and this detector uses them to road-match cameras against
 * the road currently being driven. The schema is detected per open database
 * via {@code PRAGMA table_info}.
 *
 * APPROACH vs PASS BY: A camera sighting is only reported as active once a
 * second sighting of the same camera shows a decreasing distance. A camera
 * whose distance does not decrease is suppressed.
 *
 * PERFORMANCE: All DB queries run on a background HandlerThread. Checks are
 * skipped if the last one was less than a second ago and the position has
 * moved less than 20 m since then.
 */
public class SpeedCameraDetector {

    /**
     * Public methods are called on the main thread. Everything below that is not volatile, apart
     * from resultListener, is read and written only on the background thread.
     */
    private static final String TAG = "SpeedCamera";

    // ── Alert range ───────────────────────────────────────────────────────────
    private static final double MIN_ALERT_RANGE_M = 700.0;    // alert distance floor (very slow)
    private static final double MAX_ALERT_RANGE_M = 2500.0;   // alert distance cap (highway speed)
    /**
     * At 50 s the raw look-ahead drops below the 700 m floor under 50.4 km/h and reaches the 2500
     * m cap at 180 km/h.
     */
    private static final double WARNING_LEAD_TIME_S = 50.0; // target look-ahead, metres = v * 50s

    // ── Direction matching ────────────────────────────────────────────────────
    // Maximum angle between the heading and the bearing to the camera for a
    // camera to count as ahead (v1 rows / v2 rows).
    private static final double AHEAD_TOLERANCE_DEG     = 35.0;
    /**
     * The wider v2 cone is narrowed afterwards by the facing gate and by the road match or the
     * proximity checks.
     */
    private static final double AHEAD_TOLERANCE_V2_DEG  = 75.0;
    // Tolerance between a compass direction tag and the heading.
    private static final double DIRECTION_TOLERANCE_DEG = 30.0;
    // Perpendicular distance limits between the camera and the travel axis.
    private static final double ROAD_PROXIMITY_M        = 12.0;  // both-ways cameras
    /**
     * The perpendicular limits are fixed in metres, so far cameras need a tighter angle. At 300 m
     * ahead, 5 m off-axis is about 0.95°, while 20 m off-axis allows about 3.8°.
     */
    private static final double ROAD_PROXIMITY_UNTAGGED_M = 5.0; // no usable direction
    private static final double ROAD_PROXIMITY_AMBIGUOUS_M = 18.0; // compass-tagged v1 cameras
    private static final double ROAD_PROXIMITY_DIRECTED_M = 20.0;  // v2 cameras with a direction or both ways
    /**
     * Updates below this speed are dropped before reaching the background thread, so nothing is
     * posted and the overlay keeps its last state.
     */
    private static final float  MIN_SPEED_KMH           = 5.0f;  // walking pace: no popup

    // ── Same-camera identity ──────────────────────────────────────────────────
    // Two sightings are the same camera if they lie within this many metres.
    private static final double SAME_CAMERA_TOL_M       = 25.0;

    // ── Query throttling ──────────────────────────────────────────────────────
    private static final long   MIN_QUERY_INTERVAL_MS = 1000L;
    private static final double CACHE_DIST_M          = 20.0;

    // ── Camera cache ──────────────────────────────────────────────────────────
    // All cameras within CAMERA_CACHE_RADIUS_M of the position are read at
    // once and filtered in memory; the cache is refreshed once the position
    // moves CAMERA_REQUERY_DIST_M from the last refresh centre.
    private static final double CAMERA_CACHE_RADIUS_M   = 4000.0;
    /**
     * 1000 m of travel plus the 2500 m maximum look-ahead is 3500 m, which stays inside the 4000 m
     * cached box. Any camera in look-ahead range is therefore always in the cache.
     */
    private static final double CAMERA_REQUERY_DIST_M   = 1000.0;

    // ── Camera direction gating ───────────────────────────────────────────────
    // Tolerance between a camera's dir_deg facing and the heading.
    private static final double CAMERA_DIR_TOLERANCE_DEG = 60.0;

    /**
     * One degree of latitude is about 111 320 m. Longitude degrees are scaled by cos(latitude)
     * wherever this constant is used for them.
     */
    private static final double METERS_PER_DEG_LAT = 111_320.0;

    // ── Speed-camera layer state ──────────────────────────────────────────────
    private ResultListener resultListener;
    private final Supplier<File> mapDirSupplier;
    private final Supplier<List<DownloadedMapEntry>> entriesSupplier;

    private final Handler mainHandler;
    private final HandlerThread backgroundThread;
    private final Handler backgroundHandler;

    /**
     * Every add, close, clear and query over this list holds its monitor, so a database is never
     * closed while a cursor on it is open.
     */
    private final List<CameraDb> openDatabases = new ArrayList<>();
    /**
     * Volatile because onDestroy writes it on the main thread while queued background work reads
     * it.
     */
    private volatile boolean destroyed = false;

    /** Last GPS position at which a speed camera check ran, for throttling. */
    private double lastQueryLat, lastQueryLon;
    /**
     * Starts at 0. The first check is never throttled, because cachedAlert is also still null
     * then.
     */
    private long lastQueryTimeMs;

    // ── Approach vs pass-by: last reported sighting ───────────────────────────
    private SpeedCameraAlert pendingCamera;
    /**
     * Cleared by closeDatabasesInternal, so approach tracking restarts after every reload.
     */
    private SpeedCameraAlert confirmedCamera;

    // ── Camera cache (background thread only) ────────────────────────────────
    private List<CameraRow> cameraCache;
    private double cacheCenterLat;
    private double cacheCenterLon;

    // ── Current road identity (v2 schema; written from the main thread) ──────
    // null disables road-based matching and falls back to geometry-only.
    private volatile CurrentRoad currentRoad;

    // ── Outgoing results ──────────────────────────────────────────────────────
    private SpeedCameraAlert lastPostedAlert;
    /**
     * Stays null until the first full check. While it is null the throttle never skips.
     */
    private SpeedCameraAlert cachedAlert;

    public SpeedCameraDetector(Supplier<File> mapDirSupplier,
                               Supplier<List<DownloadedMapEntry>> entriesSupplier) {
        this.mapDirSupplier = mapDirSupplier;
        this.entriesSupplier = entriesSupplier;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.backgroundThread = new HandlerThread("SpeedCameraDetector");
        // The thread starts here and lives until onDestroy, so every instance owns one thread
        // until it is destroyed.
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(backgroundThread.getLooper());
        Log.d(TAG, "SpeedCameraDetector created");
    }

    /**
     * Sets the road currently being driven. Stored as a volatile reference —
     * the background thread reads it without locks. All null/empty fields
     * clear it, reverting to geometry-only matching.
     */
    public void setCurrentRoad(String ref, String name, String highway) {
        // A highway-only road is still stored. It has no ref or name, but it can still cause a
        // link/non-link MISMATCH in matchRoad.
        this.currentRoad = (ref != null && !ref.isEmpty())
                || (name != null && !name.isEmpty())
                || (highway != null && !highway.isEmpty())
                ? new CurrentRoad(ref, name, highway)
                : null;
    }

    /** The road the detector thinks you're currently driving on. */
    private static final class CurrentRoad {
        final String ref;       // e.g. "M1", "A8", "70"
        final String name;       // road name
        final String highway;    // e.g. "motorway", "service" — class, not identity

        CurrentRoad(String ref, String name, String highway) {
            this.ref = ref;
            this.name = name;
            this.highway = highway;
        }

        boolean hasIdentity() {
            return (ref != null && !ref.isEmpty()) || (name != null && !name.isEmpty());
        }
    }

    /** Result of matching a camera's road metadata against the road you're
     *  currently driving on. */
    private enum RoadMatch { MATCH, MISMATCH, UNKNOWN }

    /**
     * Compares a v2 camera row's way metadata with the current road. A shared
     * ref or name is a MATCH; differing refs/names, a link/non-link class
     * difference, or a differing road class when each side only has one
     * kind of identity is a MISMATCH; anything else is UNKNOWN.
     */
    private static RoadMatch matchRoad(CameraRow camera, CurrentRoad road) {
        // v1 rows and an unset road are always UNKNOWN, which sends them down the geometry-only
        // path.
        if (road == null || !camera.v2) return RoadMatch.UNKNOWN;

        boolean camHasRef = camera.wayRef != null && !camera.wayRef.isEmpty();
        boolean roadHasRef = road.ref != null && !road.ref.isEmpty();
        // Refs are checked first, so a shared ref is a MATCH even when the names differ. For
        // example, "A8;E52" and "e 52" share "E52".
        if (camHasRef && roadHasRef && refsIntersect(camera.wayRef, road.ref)) {
            return RoadMatch.MATCH;
        }

        boolean camHasName = camera.wayName != null && !camera.wayName.isEmpty();
        boolean roadHasName = road.name != null && !road.name.isEmpty();
        if (camHasName && roadHasName && camera.wayName.equalsIgnoreCase(road.name)) {
            return RoadMatch.MATCH;
        }

        boolean bothHaveClass = camera.wayHighway != null && !camera.wayHighway.isEmpty()
                && road.highway != null && !road.highway.isEmpty();
        // Reached only when no ref or name matched. A "_link" class on one side and a plain class
        // on the other rejects the camera.
        if (bothHaveClass && isLink(camera.wayHighway) != isLink(road.highway)) {
            return RoadMatch.MISMATCH;
        }

        // Both sides carry refs that share nothing, or both carry names that differ
        // (case-insensitively).
        if ((camHasRef && roadHasRef) || (camHasName && roadHasName)) {
            return RoadMatch.MISMATCH;
        }

        // Each side has only the other kind of identity. Example: camera ref "A8" with class
        // "primary", road name "Main St" with class "secondary" gives MISMATCH. With equal classes
        // the result is UNKNOWN.
        if (bothHaveClass && !camera.wayHighway.equalsIgnoreCase(road.highway)
                && ((camHasRef && !camHasName && roadHasName && !roadHasRef)
                || (roadHasRef && !roadHasName && camHasName && !camHasRef))) {
            return RoadMatch.MISMATCH;
        }
        return RoadMatch.UNKNOWN;
    }

    private static boolean isLink(String highway) {
        return highway != null && highway.endsWith("_link");
    }

    /** True when the two ref lists (separated by ';' or ',') share a ref. */
    private static boolean refsIntersect(String refsA, String refsB) {
        // Empty tokens on the first side, as in "A8;;", are skipped. An empty token on the second
        // side normalises to "" and cannot equal a non-empty one.
        for (String a : refsA.split("[;,]")) {
            String normA = normaliseRef(a);
            if (normA.isEmpty()) continue;
            for (String b : refsB.split("[;,]")) {
                if (normA.equals(normaliseRef(b))) return true;
            }
        }
        return false;
    }

    /** Keeps only letters and digits, upper-cased. */
    private static String normaliseRef(String ref) {
        // "M-1", "m 1" and "M1" all normalise to "M1". Non-ASCII letters and digits are kept too.
        StringBuilder sb = new StringBuilder(ref.length());
        for (int i = 0; i < ref.length(); i++) {
            char c = ref.charAt(i);
            if (Character.isLetterOrDigit(c)) sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /** One row of the within-radius camera cache. The v2 fields are -1 /
     *  null for rows read from a v1 database. */
    private static final class CameraRow {
        final double lat, lon;
        final String maxspeed;         // raw text e.g. "60" or "60 km/h"
        final String dirTrimmed;       // raw direction, trimmed + lowercased
        /**
         * Only the value 1 means both ways. Any other value is handled as one-way.
         */
        final int bothWays;
        final double numericDirDeg;    // parsed once at cache time; -1 = no angle
        final double dirDeg;           // dir_deg column; -1 = unknown
        final String wayRef;
        final String wayName;
        final String wayHighway;
        final boolean v2;              // row came from a v2 (enriched) database

        CameraRow(double lat, double lon, String maxspeed, String dirTrimmed,
                  int bothWays, double numericDirDeg, double dirDeg,
                  String wayRef, String wayName, String wayHighway, boolean v2) {
            this.lat = lat;
            this.lon = lon;
            this.maxspeed = maxspeed;
            this.dirTrimmed = dirTrimmed;
            this.bothWays = bothWays;
            this.numericDirDeg = numericDirDeg;
            this.dirDeg = dirDeg;
            this.wayRef = wayRef;
            this.wayName = wayName;
            this.wayHighway = wayHighway;
            this.v2 = v2;
        }
    }

    // Bounding-box queries for the v1 and v2 schemas. The six v1 columns
    // lead in both; the four v2 columns follow.
    private static final String BBOX_QUERY =
            "SELECT id, lat, lon, maxspeed, direction, both_ways"
                    + " FROM speed_cameras WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?";

    /**
     * Cursor columns are read by fixed index in refreshCameraCache and in the route scan, so the
     * column order here is part of that contract.
     */
    private static final String BBOX_QUERY_V2 =
            "SELECT id, lat, lon, maxspeed, direction, both_ways,"
                    + " dir_deg, way_ref, way_name, way_highway"
                    + " FROM speed_cameras WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?";

    public interface ResultListener {
        void onSpeedCameraAlert(SpeedCameraAlert alert);
    }

    public static class SpeedCameraAlert {
        public final double lat;
        public final double lon;
        public final int distanceMeters;
        public final String maxspeed;     // e.g. "60" or "40 km/h"; null if unknown
        public final boolean isActive;    // true = camera ahead; false = no alert

        public SpeedCameraAlert(double lat, double lon, int distanceMeters, String maxspeed, boolean isActive) {
            this.lat = lat;
            this.lon = lon;
            this.distanceMeters = distanceMeters;
            this.maxspeed = maxspeed;
            this.isActive = isActive;
        }

        /** Sentinel with isActive=false; signals the overlay to hide. */
        public static SpeedCameraAlert inactive() {
            // The zero coordinates carry no meaning, so consumers must check isActive first.
            return new SpeedCameraAlert(0, 0, 0, null, false);
        }
    }

    /**
     * Feed a new GPS position from the main thread.  All heavy work is posted
     * to the background thread.
     */
    public void onLocationUpdate(double lat, double lon, float bearing, float speedKmh) {
        if (destroyed) return;
        // A negative bearing means there is no heading, and the update is dropped like a slow one.
        if (speedKmh < MIN_SPEED_KMH || bearing < 0) return;
        // Checks run one at a time in post order on the single background thread.
        backgroundHandler.post(() -> checkForCameras(lat, lon, bearing, speedKmh));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Camera check (background thread)
    // ─────────────────────────────────────────────────────────────────────────

    private void checkForCameras(double lat, double lon, float bearing, float speedKmh) {
        // Checks queued before onDestroy still run after quitSafely, so the flag is read again
        // here.
        if (destroyed) return;
        long now = System.currentTimeMillis();

        // Throttle: skip if queried too recently AND barely moved
        if (now - lastQueryTimeMs < MIN_QUERY_INTERVAL_MS && cachedAlert != null) {
            // A check is skipped only when all three hold: less than 1 s since the last check, a
            // previous result exists, and the position moved less than 20 m.
            if (distanceM(lat, lon, lastQueryLat, lastQueryLon) < CACHE_DIST_M) return;
        }
        // The throttle reference moves on every check that is not skipped, independently of the
        // cache centre.
        lastQueryLat = lat;
        lastQueryLon = lon;
        lastQueryTimeMs = now;

        // Compute lookahead distance based on current speed
        double lookaheadM = computeAlertRangeM(speedKmh);

        // Refresh the in-memory camera cache only when the position has moved
        // far enough from the last refresh centre (or on the very first run).
        if (cameraCache == null || distanceM(lat, lon, cacheCenterLat, cacheCenterLon)
                >= CAMERA_REQUERY_DIST_M) {
            // cameraCache is null after a reload, so the first check after it re-reads the
            // databases.
            refreshCameraCache(lat, lon);
        }
        // null means no camera passed the filter. resolveApproachState turns that into the
        // inactive sentinel.
        SpeedCameraAlert result = filterCameraCache(lat, lon, bearing, lookaheadM);

        // Apply approach vs pass-by logic before posting
        result = resolveApproachState(result);

        cachedAlert = result;
        // Only a flip of isActive counts as a change. Distance changes are covered by the re-post
        // rule below.
        boolean changed = (lastPostedAlert == null) || (result.isActive != lastPostedAlert.isActive);
        // Always post when alert activates/deactivates; also re-post active alerts
        // so the overlay can update distance as we drive toward the camera.
        if (changed || result.isActive || (lastPostedAlert != null && lastPostedAlert.isActive)) {
            // An inactive result after an inactive post is not re-posted. The first inactive
            // result after an active one is posted exactly once.
            lastPostedAlert = result;
            postResult(result);
        }
    }

    /**
     * Apply the approach vs pass-by gate to the raw sighting.
     *
     * - null sighting (no match in range): clear both slots → popup hidden.
     * - sighting at the same position as the confirmed camera: refresh it →
     *   popup shown.
     * - matches the PENDING camera and distance is DECREASING:
     *     → promote to CONFIRMED → popup shown.
     * - matches the PENDING camera but distance is INCREASING (or equal):
     *     → suppress, update pending to the new sighting.
     * - a new position: start a fresh pending slot → suppress.
     */
    private SpeedCameraAlert resolveApproachState(SpeedCameraAlert sighting) {
        // Clearing both slots means a camera that comes back into range must be approached twice
        // again before it shows.
        if (sighting == null) {
            if (pendingCamera != null || confirmedCamera != null)
                Log.d(TAG, "approach: cleared (no camera in range)");
            pendingCamera = null;
            confirmedCamera = null;
            return SpeedCameraAlert.inactive();
        }

        // Already confirmed and this sighting is the same camera: refresh in place.
        if (confirmedCamera != null && isSameCamera(confirmedCamera, sighting)) {
            // A confirmed camera stays active while it keeps passing the filter, even if its
            // distance grows, for example through GPS jitter.
            confirmedCamera = sighting;
            return sighting;
        }

        // A camera can show no earlier than the second check after it enters range, because two
        // sightings are needed.
        if (pendingCamera != null && isSameCamera(pendingCamera, sighting)) {
            // Same camera seen again — compare distances
            if (sighting.distanceMeters < pendingCamera.distanceMeters) {
                // Distance is decreasing → approaching → promote to confirmed
                Log.d(TAG, String.format(Locale.US,
                        "approach: CONFIRMED dist %d → %d",
                        pendingCamera.distanceMeters, sighting.distanceMeters));
                confirmedCamera = sighting;
                pendingCamera = null;
                return sighting;
            } else {
                // Distance is increasing or equal → suppress
                Log.d(TAG, String.format(Locale.US,
                        "approach: SUPPRESSED dist %d → %d (not approaching)",
                        pendingCamera.distanceMeters, sighting.distanceMeters));
                // Distances are rounded to whole metres, so an equal rounded distance counts as
                // not approaching. The new sighting becomes the reference for the next comparison.
                pendingCamera = sighting;
                return SpeedCameraAlert.inactive();
            }
        } else {
            // New camera not previously tracked → suppress until approached
            Log.d(TAG, String.format(Locale.US,
                    "approach: pending sighting dist=%d (awaiting confirmation)",
                    sighting.distanceMeters));
            // A different camera replaces both slots, which drops any earlier confirmed camera.
            pendingCamera = sighting;
            confirmedCamera = null;
            return SpeedCameraAlert.inactive();
        }
    }

    /**
     * True when two sightings are the same physical camera (within
     * {@link #SAME_CAMERA_TOL_M}).
     */
    private static boolean isSameCamera(SpeedCameraAlert a, SpeedCameraAlert b) {
        // The comparison is strict (< 25 m), so two cameras closer than 25 m to each other are
        // treated as one.
        return a != null && b != null
                && distanceM(a.lat, a.lon, b.lat, b.lon) < SAME_CAMERA_TOL_M;
    }

    /**
     * Look-ahead distance = speed × WARNING_LEAD_TIME_S, clamped to
     * [MIN_ALERT_RANGE_M, MAX_ALERT_RANGE_M]. At 90 km/h (25 m/s) this
     * yields 1250 m.
     */
    public static double computeAlertRangeM(float speedKmh) {
        // Examples: 36 km/h is 10 m/s, giving 500 m, which is raised to 700 m. 200 km/h gives
        // about 2778 m, which is capped at 2500 m.
        double metersPerSecond = speedKmh / 3.6;
        double raw = metersPerSecond * WARNING_LEAD_TIME_S;
        return Math.max(MIN_ALERT_RANGE_M, Math.min(MAX_ALERT_RANGE_M, raw));
    }

    /**
     * Filters the cached cameras against the current position and heading:
     *
     *  1. Distance cap (haversine from GPS position)
     *  2. Camera must be roughly ahead of the heading
     *  3. v2 rows: facing gate, road identity, perpendicular proximity;
     *     v1 rows: direction tag and perpendicular proximity
     *  4. Nearest wins
     */
    private SpeedCameraAlert filterCameraCache(double userLat, double userLon, float heading, double lookaheadM) {
        List<CameraRow> cameras = cameraCache;
        // A null cache (before the first refresh or after a reload) and an empty cache both mean
        // no camera.
        if (cameras == null || cameras.isEmpty()) return null;
        // Read once so the whole pass uses one road, even if the main thread replaces it during
        // the loop.
        CurrentRoad road = currentRoad;

        SpeedCameraAlert closest = null;
        double closestMeters = Double.MAX_VALUE;

        for (int i = 0; i < cameras.size(); i++) {
            CameraRow camera = cameras.get(i);
            double camLat = camera.lat;
            double camLon = camera.lon;

            // 1. Distance cap
            double distM = distanceM(userLat, userLon, camLat, camLon);
            // This is straight-line haversine distance, not distance along the road.
            if (distM > lookaheadM) continue;

            // 2. Camera must be roughly in front
            double camBearing = bearingDeg(userLat, userLon, camLat, camLon);
            // Normalising makes a camera at 350° with heading 10° give -20° rather than 340°.
            double bearingDiff = normalizeAngle(camBearing - heading);
            double aheadTolerance = camera.v2 ? AHEAD_TOLERANCE_V2_DEG : AHEAD_TOLERANCE_DEG;
            if (Math.abs(bearingDiff) > aheadTolerance) continue;

            // v2-specific logic
            if (camera.v2) {
                // A one-way camera with a known facing must face our heading
                if (camera.bothWays != 1 && camera.dirDeg >= 0
                        && Math.abs(normalizeAngle(camera.dirDeg - heading)) > CAMERA_DIR_TOLERANCE_DEG) {
                    // This runs before the road match, so even a MATCH cannot override a camera
                    // facing away. Example: heading 90° and dir_deg 170° differ by 80°, which
                    // exceeds 60°, so the camera is skipped.
                    continue;
                }

                RoadMatch roadMatch = matchRoad(camera, road);
                if (roadMatch == RoadMatch.MISMATCH) continue;

                // A MATCH skips the perpendicular proximity check entirely.
                if (roadMatch == RoadMatch.MATCH) {
                    // Positively identified as your road: nearest wins.
                    if (distM < closestMeters) {
                        closestMeters = distM;
                        closest = new SpeedCameraAlert(
                                camLat, camLon, (int) Math.round(distM), camera.maxspeed, true);
                    }
                    continue;
                }

                // UNKNOWN: geometry-only, with a tighter proximity radius when
                // the row has neither a facing nor a both-ways flag.
                double perpCheck = camera.bothWays == 1 || camera.dirDeg >= 0
                        ? ROAD_PROXIMITY_DIRECTED_M
                        : ROAD_PROXIMITY_UNTAGGED_M;
                // v2 rows never consult the direction text. A facing or the both-ways flag allows
                // 20 m; otherwise the limit is 5 m.
                if (perpendicularDistanceM(userLat, userLon, heading, camLat, camLon) > perpCheck
                        || !(distM < closestMeters)) {
                    continue;
                }
                closestMeters = distM;
                closest = new SpeedCameraAlert(
                        camLat, camLon, (int) Math.round(distM), camera.maxspeed, true);
                continue;
            }

            // v1 rows: geometry-only logic.
            String dirVal = camera.dirTrimmed;
            // The flag and the text "both" are equivalent here.
            boolean bothWays = (camera.bothWays == 1) || "both".equals(dirVal);

            if (bothWays) {
                // Both carriageways — no direction gating, proximity only
                double distOnly = perpendicularDistanceM(userLat, userLon, heading, camLat, camLon);
                if (distOnly > ROAD_PROXIMITY_M) continue;
            } else if (dirVal.isEmpty() || "forward".equals(dirVal)) {
                // An empty direction and "forward" both get the tight 5 m radius with no angle
                // check.
                double distOnly = perpendicularDistanceM(userLat, userLon, heading, camLat, camLon);
                if (distOnly > ROAD_PROXIMITY_UNTAGGED_M) continue;
            } else if ("backward".equals(dirVal)) {
                // v1 cameras tagged "backward" never alert.
                continue;
            } else {
                // Compass bearing (N, NE, 45, …) parsed at cache time
                double camRoadBearing = camera.numericDirDeg;
                if (camRoadBearing < 0) {
                    // Direction unparseable: tight untagged proximity radius.
                    double distOnly = perpendicularDistanceM(userLat, userLon, heading, camLat, camLon);
                    if (distOnly > ROAD_PROXIMITY_UNTAGGED_M) continue;
                } else {
                    double dirDiff = normalizeAngle(camRoadBearing - heading);
                    // Example: with heading 80°, a tag "E" (90°) differs by 10° and passes, while
                    // "NE" (45°) differs by 35° and is skipped.
                    if (Math.abs(dirDiff) > DIRECTION_TOLERANCE_DEG) continue;
                    double proxCheck = perpendicularDistanceM(userLat, userLon, heading, camLat, camLon);
                    if (proxCheck > ROAD_PROXIMITY_AMBIGUOUS_M) continue;
                }
            }

            // The nearest camera wins across all databases and both schemas.
            if (distM < closestMeters) {
                closestMeters = distM;
                closest = new SpeedCameraAlert(camLat, camLon, (int) Math.round(distM), camera.maxspeed, true);
            }
        }
        return closest;
    }

    /**
     * Runs on the background thread. Reads all cameras in a bounding box of
     * CAMERA_CACHE_RADIUS_M around {@code (centerLat, centerLon)} from each
     * open database into {@link #cameraCache}.
     */
    private void refreshCameraCache(double centerLat, double centerLon) {
        // latRadius is about 0.0359°. At 60° latitude lonRadius is about 0.0719°.
        double latRadius = CAMERA_CACHE_RADIUS_M / METERS_PER_DEG_LAT;
        double lonRadius = CAMERA_CACHE_RADIUS_M
                / (METERS_PER_DEG_LAT * Math.max(Math.cos(Math.toRadians(centerLat)), 0.01));
        double minLat = centerLat - latRadius, maxLat = centerLat + latRadius;
        double minLon = centerLon - lonRadius, maxLon = centerLon + lonRadius;
        String[] bounds = {
                String.valueOf(minLat), String.valueOf(maxLat),
                String.valueOf(minLon), String.valueOf(maxLon)
        };
        List<CameraRow> result = new ArrayList<>();
        // Held for the whole refresh so no database can be closed mid-query.
        synchronized (openDatabases) {
            for (CameraDb db : openDatabases) {
                // The extents pre-filter skips databases outside the box. Databases with unknown
                // extents are always queried.
                if (!db.intersects(minLat, maxLat, minLon, maxLon)) continue;
                if (!db.db.isOpen()) continue;
                Cursor cursor = null;
                try {
                    cursor = db.db.rawQuery(db.v2 ? BBOX_QUERY_V2 : BBOX_QUERY, bounds);
                    while (cursor.moveToNext()) {
                        String dirRaw = cursor.getString(4);
                        // Locale.ROOT keeps lower-casing the same in every device locale, so
                        // "BOTH" always becomes "both".
                        String dirTrimmed = (dirRaw != null) ? dirRaw.trim().toLowerCase(Locale.ROOT) : "";
                        // Pre-parse the compass direction here so the filter
                        // loop doesn't call parseDirection() per update.
                        // -1 when absent or non-compass.
                        double numericDirDeg = dirTrimmed.isEmpty() || "both".equals(dirTrimmed)
                                || "forward".equals(dirTrimmed) || "backward".equals(dirTrimmed)
                                ? -1 : parseDirection(dirRaw);

                        // v1 rows keep -1 and null for the v2 fields.
                        double dirDeg = -1;
                        String wayRef = null, wayName = null, wayHighway = null;
                        if (db.v2) {
                            // The isNull check keeps a NULL facing at -1 (unknown). A 0 would
                            // instead read as due north.
                            if (!cursor.isNull(6)) dirDeg = cursor.getDouble(6);
                            // NULL text columns come back as null, which matchRoad treats as
                            // absent.
                            wayRef = cursor.getString(7);
                            wayName = cursor.getString(8);
                            wayHighway = cursor.getString(9);
                        }
                        double lat = cursor.getDouble(1);
                        double lon = cursor.getDouble(2);
                        String msRaw = cursor.getString(3);
                        int bothWays = cursor.getInt(5);
                        result.add(new CameraRow(lat, lon, msRaw, dirTrimmed, bothWays, numericDirDeg,
                                dirDeg, wayRef, wayName, wayHighway, db.v2));
                    }
                } catch (Exception e) {
                    // Rows read from this database before the error stay in the result, and the
                    // remaining databases are still queried.
                    Log.w(TAG, "Error caching speed camera DB: " + e.getMessage());
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }
        // The centre is set even if every query failed, so no new attempt happens until the
        // position moves another 1000 m.
        cameraCache = result;
        cacheCenterLat = centerLat;
        cacheCenterLon = centerLon;
        Log.d(TAG, String.format(Locale.US,
                "camera cache refreshed: %d cameras within %.0fm of %.5f,%.5f",
                result.size(), CAMERA_CACHE_RADIUS_M, centerLat, centerLon));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Geometry helpers
    // ─────────────────────────────────────────────────────────────────────────

    private static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius used with the haversine formula.
        final double R = 6_371_000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon/2) * Math.sin(dLon/2);
        // The atan2 form stays accurate at the short distances used here.
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(dLon);
        // Adding 360 and taking the remainder maps atan2's (-180, 180] range onto [0, 360).
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Normalise an angle to the range [−180, 180]. */
    private static double normalizeAngle(double deg) {
        while (deg > 180)  deg -= 360;
        while (deg < -180) deg += 360;
        // Both 180 and -180 can be returned. Every caller takes the absolute value.
        return deg;
    }

    /**
     * Perpendicular distance (metres) of the camera from the travel axis
     * through (userLat, userLon) along the heading.
     */
    private static double perpendicularDistanceM(double userLat, double userLon,
                                                  float heading,
                                                  double camLat, double camLon) {
        double camBearing = bearingDeg(userLat, userLon, camLat, camLon);
        // No normalising is needed because sin repeats every 360°. The abs makes the result
        // independent of which side the camera is on.
        double angleFromHeading = camBearing - heading;
        double distToCamera = distanceM(userLat, userLon, camLat, camLon);
        // Example: a camera 100 m away at 10° off the heading is about 17.4 m from the axis.
        return Math.abs(distToCamera * Math.sin(Math.toRadians(angleFromHeading)));
    }

    /** Compass word or numeric degrees to a bearing; -1 when unparseable. */
    private static double parseDirection(String dir) {
        if (dir == null) return -1;
        // Input is trimmed and upper-cased, so " ne " maps to 45°.
        switch (dir.trim().toUpperCase(Locale.ROOT)) {
            case "N":   return 0.0;
            case "NNE": return 22.5;
            case "NE":  return 45.0;
            case "ENE": return 67.5;
            case "E":   return 90.0;
            case "ESE": return 112.5;
            case "SE":  return 135.0;
            case "SSE": return 157.5;
            case "S":   return 180.0;
            case "SSW": return 202.5;
            case "SW":  return 225.0;
            case "WSW": return 247.5;
            case "W":   return 270.0;
            case "WNW": return 292.5;
            case "NW":  return 315.0;
            case "NNW": return 337.5;
            default:
                // Numeric fallback: "45" gives 45. A negative number parses, but callers checking
                // >= 0 treat it as having no angle.
                try { return Double.parseDouble(dir.trim()); } catch (NumberFormatException e) { return -1; }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Database management
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Reopen the speed camera databases of the current map entries.
     */
    public void reloadDatabases() {
        if (destroyed) return;
        // Posting serialises the reload with the camera checks on one thread. Checks queued
        // earlier still run against the old databases.
        backgroundHandler.post(this::doReloadDatabases);
    }

    private void doReloadDatabases() {
        // Closing first prevents repeated reloads from stacking handles. The early returns below
        // then leave no databases open.
        closeDatabasesInternal();
        // Both suppliers are called on the background thread.
        File dir = mapDirSupplier.get();
        if (dir == null || !dir.isDirectory()) {
            Log.d(TAG, "No map directory available");
            return;
        }
        List<DownloadedMapEntry> entries = entriesSupplier.get();
        if (entries == null || entries.isEmpty()) {
            Log.d(TAG, "No enabled map entries");
            return;
        }

        int dbCount = 0;
        synchronized (openDatabases) {
            for (DownloadedMapEntry entry : entries) {
                String filename = entry.getSpeedcamerasFileName();
                if (filename == null || filename.isEmpty()) continue;

                File dbFile = new File(dir, filename);
                if (!dbFile.exists()) {
                    Log.d(TAG, "Speed camera DB not found: " + filename);
                    continue;
                }
                try {
                    // NO_LOCALIZED_COLLATORS skips the locale setup that writes to
                    // android_metadata, which a read-only open could not do.
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(
                            dbFile.getAbsolutePath(), null,
                            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                    // Probe the schema so v2 rows get road matching while v1
                    // rows keep the geometry-only behaviour.
                    boolean hasV2 = hasV2Columns(db);
                    // Extents and schema are probed only here. A file replaced on disk keeps the
                    // old values until the next reload.
                    openDatabases.add(new CameraDb(db, readCameraBounds(db), hasV2));
                    dbCount++;
                    Log.d(TAG, "Opened speed camera DB: " + filename
                            + " (schema " + (hasV2 ? "v2 — road + direction" : "v1 — geometry only") + ")");
                } catch (Exception e) {
                    // A file that fails to open is skipped, and the other files still open.
                    Log.e(TAG, "Failed to open speed camera DB: " + filename + " - " + e.getMessage());
                }
            }
        }
        Log.d(TAG, "Loaded " + dbCount + " speed camera database(s)");
    }

    /**
     * Bounding box of a speed-camera database, read once at open time and
     * used to skip databases a query rect cannot intersect. A null return
     * means the extents could not be read; the database is then treated as
     * unbounded.
     */
    private static double[] readCameraBounds(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT MIN(lat), MAX(lat), MIN(lon), MAX(lon) FROM speed_cameras",
                    null);
            // An empty table returns NULL from MIN, so its database becomes unbounded. Its queries
            // still return nothing.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return new double[]{
                        cursor.getDouble(0), cursor.getDouble(1),
                        cursor.getDouble(2), cursor.getDouble(3)};
            }
        } catch (Exception e) {
            Log.w(TAG, "camera bounds read failed: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Probe whether this speed-camera database carries the v2 road columns.
     * Any query/pragma failure is treated as "v1 only".
     */
    private static boolean hasV2Columns(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(speed_cameras)", null);
            int nameCol = c.getColumnIndex("name");
            if (nameCol < 0) return false;
            boolean dirDeg = false, wayRef = false, wayName = false, wayHighway = false;
            while (c.moveToNext()) {
                String col = c.getString(nameCol);
                if ("dir_deg".equals(col)) dirDeg = true;
                else if ("way_ref".equals(col)) wayRef = true;
                else if ("way_name".equals(col)) wayName = true;
                else if ("way_highway".equals(col)) wayHighway = true;
            }
            // All four columns must exist. A partial set stays v1, so BBOX_QUERY_V2 never names a
            // missing column.
            return dirDeg && wayRef && wayName && wayHighway;
        } catch (Exception e) {
            Log.w(TAG, "camera schema probe failed: " + e.getMessage());
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    private void closeDatabasesInternal() {
        synchronized (openDatabases) {
            for (CameraDb db : openDatabases) {
                try {
                    // A close error does not stop the remaining closes, and the list is cleared
                    // regardless.
                    if (db.db.isOpen()) db.db.close();
                } catch (Exception e) {
                    Log.w(TAG, "Error closing speed camera DB: " + e.getMessage());
                }
            }
            openDatabases.clear();
        }
        // lastPostedAlert is kept, so the next post still compares against what the overlay last
        // received.
        pendingCamera = null;
        confirmedCamera = null;
        cameraCache = null;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private void postResult(SpeedCameraAlert alert) {
        // Checked both at post time and at delivery, since destroy or a listener change can happen
        // in between.
        if (resultListener != null && !destroyed) {
            mainHandler.post(() -> {
                if (resultListener != null && !destroyed)
                    resultListener.onSpeedCameraAlert(alert);
            });
        }
    }

    public void setResultListener(ResultListener listener) { this.resultListener = listener; }

    // ─── Route-time camera scan ─────────────────────────────────────────────

    /**
     * Asynchronously scans every open speed-camera database for cameras near
     * {@code points} and delivers them to {@code onResult} on the main
     * thread, as {@link PreRenderedData.Regulation} rows whose {@code dist}
     * is the route progress from the start, sorted by that distance.
     * Runs on the same background handler as the live detector.
     */
    public void scanRouteForCameras(List<GpxPoint> points,
                                    Consumer<List<PreRenderedData.Regulation>> onResult) {
        if (onResult == null) return;
        // With fewer than two points the callback runs synchronously on the caller's thread, not
        // through the main handler.
        if (points == null || points.size() < 2) {
            onResult.accept(Collections.emptyList());
            return;
        }
        // A shallow copy, so changes the caller makes to the list after this call do not affect
        // the scan.
        final List<GpxPoint> snapshot = new ArrayList<>(points);
        // After onDestroy the quit looper rejects this post, and onResult is then never called.
        backgroundHandler.post(() -> {
            List<PreRenderedData.Regulation> result;
            try {
                result = doScanRouteForCameras(snapshot);
            } catch (Exception e) {
                // Any failure yields an empty list, so a scan that runs always answers exactly
                // once.
                Log.w(TAG, "route camera scan failed: " + e.getMessage());
                result = Collections.emptyList();
            }
            final List<PreRenderedData.Regulation> out = result;
            mainHandler.post(() -> onResult.accept(out));
        });
    }

    /** Background-thread body of {@link #scanRouteForCameras}. */
    private List<PreRenderedData.Regulation> doScanRouteForCameras(List<GpxPoint> pts) {
        final int n = pts.size();
        // Cumulative along-route distance per vertex (metres).
        final double[] cumulative = new double[n];
        double minLat = pts.get(0).getLat(), maxLat = minLat;
        double minLon = pts.get(0).getLon(), maxLon = minLon;
        // cumulative[0] stays 0, so along-route distances start at the first point.
        for (int i = 1; i < n; i++) {
            GpxPoint prev = pts.get(i - 1), cur = pts.get(i);
            cumulative[i] = cumulative[i - 1]
                    + distanceM(prev.getLat(), prev.getLon(), cur.getLat(), cur.getLon());
            double la = cur.getLat(), lo = cur.getLon();
            if (la < minLat) minLat = la; else if (la > maxLat) maxLat = la;
            if (lo < minLon) minLon = lo; else if (lo > maxLon) maxLon = lo;
        }

        // One bbox over the whole route, padded by 37 m (in degrees of latitude,
        // applied to both axes).
        double pad = 37.0 / METERS_PER_DEG_LAT;
        // The pad is in latitude degrees on both axes. At 60° latitude the longitude pad covers
        // only about 18.5 m.
        final double bMinLat = minLat - pad, bMaxLat = maxLat + pad;
        final double bMinLon = minLon - pad, bMaxLon = maxLon + pad;
        final String[] qBounds = {
                String.valueOf(bMinLat), String.valueOf(bMaxLat),
                String.valueOf(bMinLon), String.valueOf(bMaxLon)};
        final List<PreRenderedData.Regulation> regs = new ArrayList<>();
        // Hold the same lock reload/destroy take so nothing can close a
        // database mid-scan.
        synchronized (openDatabases) {
            for (CameraDb db : openDatabases) {
                if (!db.intersects(bMinLat, bMaxLat, bMinLon, bMaxLon)) continue;
                Cursor cursor = null;
                try {
                    cursor = db.db.rawQuery(db.v2 ? BBOX_QUERY_V2 : BBOX_QUERY, qBounds);
                    while (cursor.moveToNext()) {
                        double lat = cursor.getDouble(1);
                        double lon = cursor.getDouble(2);
                        String maxspeed = cursor.getString(3);
                        String dirRaw = cursor.getString(4);
                        int bothWays = cursor.getInt(5);
                        // v1 rows always get -1, so only v2 rows can reach the facing gate.
                        double dirDeg = db.v2 && !cursor.isNull(6) ? cursor.getDouble(6) : -1;
                        // Every camera is snapped against every segment, so cost grows with
                        // cameras times segments.
                        Snap snap = snapToPolyline(pts, cumulative, lat, lon);
                        if (snap == null) continue;
                        // Direction and proximity gate against the route segment
                        // the camera snaps to.
                        if (cameraAppliesToRoute(dirRaw, bothWays, dirDeg, snap.bearing, snap.offsetM)) {
                            // dist is the along-route distance of the foot from the start. An
                            // unparseable maxspeed is passed as 0.
                            regs.add(new PreRenderedData.Regulation("CAMERA", lat, lon, snap.alongM,
                                    parseMaxspeedKmh(maxspeed)));
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "route camera scan (db) failed: " + e.getMessage());
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }

        // Nearest-first along the route.
        Collections.sort(regs, (a, b) -> Double.compare(a.dist, b.dist));
        // Collections.sort is stable, so cameras at equal distance keep their database and row
        // order.
        return regs;
    }

    /** Snap a lat/lon onto the nearest point of the polyline. Returns the
     *  perpendicular distance (m), the along-route distance (m) of the foot
     *  and the bearing of the segment it lies on; null if nothing matched. */
    private static Snap snapToPolyline(List<GpxPoint> pts, double[] cumulative,
                                       double lat, double lon) {
        final int n = pts.size();
        if (n < 2) return null;
        // Local equirectangular plane anchored at the query latitude.
        final double mPerDegLon = Math.max(Math.cos(Math.toRadians(lat)), 1.0e-6) * METERS_PER_DEG_LAT;
        final double mx = lon * mPerDegLon;
        final double my = lat * METERS_PER_DEG_LAT;
        double bestDist = Double.MAX_VALUE, bestAlong = 0, bestBearing = -1;
        for (int i = 1; i < n; i++) {
            GpxPoint a = pts.get(i - 1), b = pts.get(i);
            double ax = a.getLon() * mPerDegLon;
            double ay = a.getLat() * METERS_PER_DEG_LAT;
            double bx = b.getLon() * mPerDegLon;
            double by = b.getLat() * METERS_PER_DEG_LAT;
            double dx = bx - ax, dy = by - ay;
            double segLen2 = dx * dx + dy * dy;
            // A zero-length segment gets t = 0, putting the foot on its first point.
            double t = segLen2 > 1.0e-9 ? ((mx - ax) * dx + (my - ay) * dy) / segLen2 : 0;
            // Clamping keeps the foot on the segment, so a point beyond a corner snaps to the
            // vertex.
            if (t < 0) t = 0; else if (t > 1) t = 1;
            double px = ax + t * dx, py = ay + t * dy;
            double ddx = mx - px, ddy = my - py;
            double d2 = ddx * ddx + ddy * ddy;
            // The strict comparison keeps the earlier segment on ties, such as at a shared vertex,
            // along with its bearing.
            if (d2 < bestDist) {
                bestDist = d2;
                // Interpolated: t = 0.5 on a segment spanning 1000 m to 1200 m gives 1100 m.
                bestAlong = cumulative[i - 1] + t * (cumulative[i] - cumulative[i - 1]);
                bestBearing = bearingDeg(a.getLat(), a.getLon(), b.getLat(), b.getLon());
            }
        }
        // bearingDeg never returns a negative value, so -1 remains only if no distance ever
        // compared lower, for example with NaN coordinates.
        if (bestBearing < 0) return null;
        // Squared distances are compared in the loop, and the square root is taken once here.
        return new Snap(Math.sqrt(bestDist), bestAlong, bestBearing);
    }

    /** Route counterpart of {@link #filterCameraCache}'s direction gate:
     *  checks the camera against the route segment's bearing and the
     *  camera's perpendicular offset from the route. */
    private boolean cameraAppliesToRoute(String dirRaw, int bothWays, double dirDeg,
                                         double routeBearing, double perpDist) {
        String dirTrimmed = dirRaw != null ? dirRaw.trim().toLowerCase(Locale.ROOT) : "";
        boolean bothWaysAny = bothWays == 1 || "both".equals(dirTrimmed);
        // Known facing of a one-way camera gates against the route bearing.
        if (dirDeg >= 0 && !bothWaysAny) {
            if (routeBearing < 0) return perpDist <= ROAD_PROXIMITY_DIRECTED_M;
            double dd = Math.abs(normalizeAngle(dirDeg - routeBearing));
            return dd <= CAMERA_DIR_TOLERANCE_DEG && perpDist <= ROAD_PROXIMITY_DIRECTED_M;
        }
        // The same 12 m limit as the live v1 both-ways case.
        if (bothWaysAny) {
            // No direction gate; proximity still applies.
            return perpDist <= ROAD_PROXIMITY_M;
        }
        if (dirTrimmed.isEmpty()) {
            return perpDist <= ROAD_PROXIMITY_UNTAGGED_M;
        }
        if ("forward".equals(dirTrimmed)) {
            return perpDist <= ROAD_PROXIMITY_UNTAGGED_M;
        }
        // Cameras tagged "backward" never appear on the route.
        if ("backward".equals(dirTrimmed)) {
            return false;
        }
        // Unlike the live filter, v2 rows without a facing also reach these direction-text checks.
        double camBearing = parseDirection(dirRaw);
        if (camBearing >= 0 && routeBearing >= 0) {
            double bd = Math.abs(normalizeAngle(camBearing - routeBearing));
            return bd <= DIRECTION_TOLERANCE_DEG && perpDist <= ROAD_PROXIMITY_AMBIGUOUS_M;
        }
        // Direction can't be matched: tight untagged proximity radius.
        return perpDist <= ROAD_PROXIMITY_UNTAGGED_M;
    }

    // Snap result: perpendicular distance (m), along-route distance (m), and
    // the bearing of the segment the foot landed on.
    private static final class Snap {
        final double offsetM; final double alongM; final double bearing;
        Snap(double o, double a, double b) { offsetM = o; alongM = a; bearing = b; }
    }

    /** Parse leading integer digits out of a maxspeed string ("60" or "60 km/h" → 60). */
    private static int parseMaxspeedKmh(String s) {
        // Only the first run of digits counts and units are not converted. "30 mph" gives 30,
        // "50;70" gives 50, and "none" gives 0.
        if (s == null) return 0;
        int v = 0, digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') { v = v * 10 + (c - '0'); digits++; }
            else if (digits > 0) break;
        }
        return digits > 0 ? v : 0;
    }

    /** Shut down the background thread and close all databases. */
    public void onDestroy() {
        // Set first so new updates and queued result deliveries stop immediately.
        destroyed = true;
        // Posted before quitSafely, which still runs messages already queued, so the close
        // executes. In the reverse order the post would be rejected and the databases left open.
        backgroundHandler.post(this::closeDatabasesInternal);
        backgroundThread.quitSafely();
        Log.d(TAG, "SpeedCameraDetector destroyed");
    }

    private static final class CameraDb {
        final SQLiteDatabase db;
        // v2 (road-enriched) schema present in this camera DB.
        final boolean v2;
        // extents from readCameraBounds; bounded=false means
        // "unknown, treat as always-intersecting"
        final double minLat, maxLat, minLon, maxLon;
        final boolean bounded;

        CameraDb(SQLiteDatabase db, double[] bounds, boolean v2) {
            this.db = db;
            this.v2 = v2;
            if (bounds != null) {
                this.minLat = bounds[0];
                this.maxLat = bounds[1];
                this.minLon = bounds[2];
                this.maxLon = bounds[3];
                this.bounded = true;
            } else {
                // These zeros are never read, because intersects returns early when the database
                // is unbounded.
                this.minLat = this.maxLat = this.minLon = this.maxLon = 0;
                this.bounded = false;
            }
        }

        /** Whether the query rect can intersect this database's extents.
         *  Unbounded databases always return true. */
        boolean intersects(double qMinLat, double qMaxLat, double qMinLon, double qMaxLon) {
            if (!bounded) return true;
            // Edges are inclusive, so a box that only touches the extents still counts as
            // intersecting.
            return !(qMaxLat < minLat || qMinLat > maxLat
                    || qMaxLon < minLon || qMinLon > maxLon);
        }
    }
}
