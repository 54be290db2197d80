/*
 * Turns GPS positions into a debounced speed-limit reading by reading road ways from offline map
 * files around each position, and scans whole route polylines for points where the mapped limit
 * changes. Location updates and scans are posted to one private HandlerThread. There, findBestRoad
 * picks the best-scoring way, its maxspeed is parsed, and a hit streak must reach a count and
 * duration set by how far the value falls in trust or speed before it replaces the confirmed
 * value. The confirmed, pending, place and reader caches are touched only by tasks on that thread,
 * and results reach the listener through the main looper. onDestroy closes the readers and stops
 * the thread, and later calls are ignored.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.SafeMapFileReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.PointOfInterest;
import org.oscim.tiling.source.mapfile.Way;

/**
 * Offline-map speed limit detector.
 *
 * Produces speed-limit signals only from offline map tile reading.
 */
public class SpeedLimitDetector {

    /**
     * Log tag used by every log call in the class, from verbose candidate traces up to warnings.
     */
    private static final String TAG = "SpeedLimit";

    // ─── Tuning constants ─────────────────────────────────────────────────────

    /**
     * Road ways must pass within this distance of the driver (metres).
     */
    private static final double ROAD_SEARCH_RADIUS_M = 35.0;

    /**
     * Compile-time switch for the per-candidate Log.v line in findBestRoad; while false, the
     * string building inside that branch never runs.
     */
    private static final boolean DEBUG_VERBOSE = false;

    /** Max GPS move before the cache is invalidated (metres). */
    private static final double CACHE_DIST_M = 10.0;

    /**
     * Place refresh distance. City/suburb/town/village/hamlet is location-level
     * and changes slowly, so refresh only after meaningful movement.
     */
    private static final double PLACE_REFRESH_DIST_M = 1000.0;

    /** Maximum age of the cached place label (ms). */
    private static final long PLACE_CACHE_TTL_MS = 120_000L;

    /** Nearby place search radius for city/town/village resolution. */
    private static final double PLACE_SEARCH_RADIUS_M = 5_000.0;

    /**
     * How long a confirmed value stays in cache (ms).
     */
    private static final long CACHE_TTL_MS = 2_500L;

    /** Minimum ms between offline map reads to avoid overloading the reader. */
    private static final long MIN_READ_INTERVAL_MS = 1_000L;

    /**
     * Hits needed to confirm a normal transition, a soft downgrade and a hard downgrade.
     */
    private static final int REQUIRED_ROAD_HITS = 3;
    /**
     * A soft downgrade needs 5 counted hits plus SOFT_DOWNGRADE_MIN_MS of stability. Reads happen
     * at most once per MIN_READ_INTERVAL_MS, so 5 hits take at least 4 s.
     */
    private static final int REQUIRED_ROAD_HITS_DOWNGRADE_SOFT = 5;
    /**
     * A hard downgrade, from a maxspeed tag to a TRUST_NONE source such as the plain "fallback" of
     * a miss, needs 7 hits and FALLBACK_DOWNGRADE_MIN_MS, so at least 6 s of reads.
     */
    private static final int REQUIRED_ROAD_HITS_DOWNGRADE_HARD = 7;

    /** Minimum metres between two hits that count as a new road pass. */
    private static final double MIN_DISTANCE_BETWEEN_HITS_M = 5.0;

    /**
     * Soft downgrades must be stable for at least this long.
     */
    private static final long SOFT_DOWNGRADE_MIN_MS = 2_500L;

    /**
     * Score penalty (metres) for candidates on a different level than the
     * confirmed road (bridge/tunnel/layer vs. ground), so the road on the
     * driver's own level wins the selection.
     */
    private static final double BRIDGE_LAYER_PENALTY_M = 80.0;

    /**
     * Candidates that are the same (by road id) as the already confirmed road
     * get this many metres of "stickiness", so the car's own road stays
     * selected unless a crossing/parallel road is clearly closer.
     */
    private static final double STICKY_ROAD_BONUS_M = 10.0;

    /**
     * When a bearing is used, roads whose direction differs from it by more
     * than this many degrees get a large distance penalty, so
     * bearing-consistent candidates win.
     */
    private static final double SCAN_BEARING_ALIGN_DEG = 50.0;
    /**
     * Added to the score, not the distance, so a misaligned road at 1 m (score 1001) loses to an
     * aligned one at 34 m. When no aligned road is inside ROAD_SEARCH_RADIUS_M, the best
     * misaligned road is still chosen.
     */
    private static final double SCAN_BEARING_MISALIGN_PENALTY_M = 1_000.0;

    /** Spacing (metres) between samples when scanning a route for speed-limit changes. */
    private static final double SCAN_STRIDE_M = 45.0;
    /**
     * Minimum distance between consecutive accepted change-points, so quickly
     * alternating values do not emit change markers right next to each other.
     */
    private static final double SCAN_MIN_SPACING_M = 40.0;
    /** Safety cap on samples per scan. Scan stops early if reached. */
    private static final int SCAN_MAX_SAMPLES = 1_500;

    // ─── Public result types ──────────────────────────────────────────────────

    /** Final result emitted to UI. */
    public static class SpeedLimitResult {
        /** Speed limit in km/h, or -1 if unknown. */
        public final int limitKmh;
        /**
         * Source of the value, e.g. "maxspeed", "fallback-highway-..." or "unknown".
         */
        public final String source;
        /**
         * The value has been stable long enough to display.
         */
        public final boolean isConfirmed;
        /** Road name or null. */
        public final String roadName;
        /** Road reference such as MN8/A1, or null. */
        public final String roadRef;
        /** Resolved place label (city/suburb/town/village/hamlet), or null. */
        public final String place;
        /** Resolved place type (city/suburb/town/village/hamlet), or null. */
        public final String placeType;
        /**
         * Raw highway, tracktype and surface values of the chosen way, copied unchanged from its
         * tags; each is null when the way lacks that tag.
         */
        public final String highway;
        public final String tracktype;
        public final String surface;

        /**
         * Package-private, so only the detector builds results. Every field is final, so a result
         * cannot change after it has been posted to the main thread.
         */
        SpeedLimitResult(int limitKmh,
                 String source,
                 boolean isConfirmed,
                 String roadName,
                 String roadRef,
                 String place,
                 String placeType,
                 String highway,
                 String tracktype,
                 String surface) {
            this.limitKmh    = limitKmh;
            this.source      = source;
            this.isConfirmed = isConfirmed;
            this.roadName    = roadName;
            this.roadRef     = roadRef;
            this.place       = place;
            this.placeType   = placeType;
            this.highway     = highway;
            this.tracktype   = tracktype;
            this.surface     = surface;
        }

        /**
         * Posted while nothing has been confirmed: limit -1, source "unknown", not confirmed, and
         * every road and place field null.
         */
        static SpeedLimitResult unknown() {
            return new SpeedLimitResult(-1, "unknown", false, null, null, null, null, null, null, null);
        }
    }

    /**
     * Return type of resolveSpeedLimit; limitKmh is -1 exactly when fromTag is false.
     */
    public static class ResolvedLimit {
        public final int limitKmh;
        /** true = value came from a real maxspeed tag; false = no source found. */
        public final boolean fromTag;

        public ResolvedLimit(int limitKmh, boolean fromTag) {
            this.limitKmh  = limitKmh;
            this.fromTag   = fromTag;
        }
    }

    /**
     * Called on the main thread, because postResult wraps every delivery in a post to the main
     * looper.
     */
    public interface ResultListener { void onSpeedLimitUpdate(SpeedLimitResult result); }

    /**
     * Lightweight callback for a route-wide speed-limit scan. Distances, lats and
     * lons are metres/degrees along the given polyline (start -> end) where the
     * sampled maxspeed in effect changes. Metres run 0..total route length.
     */
    public interface SpeedLimitScanListener {
        /**
         * Called on the detector's background thread with four parallel arrays of equal length,
         * one entry per accepted change point in route order. All are empty when the input arrays
         * are null, shorter than 2 or of unequal length. It is not called at all if shutdown
         * begins during the scan.
         */
        void onScanned(String fileName,
                               double[] changeDistancesM,
                               double[] changeLats,
                               double[] changeLons,
                               int[] limitsKmh);
    }

    // ─── Supplier ─────────────────────────────────────────────────────────────

    private final Supplier<List<MapFileTileSource>> tileSourcesSupplier;
    /**
     * Holds the application context derived from the one passed in, rather than the caller's own
     * context.
     */
    private final Context context;

    // ─── Threading ────────────────────────────────────────────────────────────

    private final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Single worker thread. Location updates, route scans and reader cleanup are all posted to it,
     * so they run one at a time and never touch the cached fields or readerCache concurrently.
     * onDestroy sets both fields to null.
     */
    private HandlerThread backgroundThread;
    private Handler       backgroundHandler;
    /**
     * Set from any thread and read on the main thread inside postResult. Copying it to a local
     * there means a listener cleared before delivery is not called.
     */
    private ResultListener       resultListener;

    // ─── Committed (confirmed) state ─────────────────────────────────────────

    private int     cachedLimitKmh  = -1;
    /**
     * Committed state: the last confirmed limit and source, plus where and when it was confirmed.
     * Step 1 of computeSpeedLimit serves from these fields, and classifyTransition compares each
     * new candidate against cachedSource and cachedLimitKmh.
     */
    private String  cachedSource    = "unknown";
    private boolean cachedConfirmed = false;   // true once a value has been confirmed
    private double  cachedLat       = Double.NaN;
    private double  cachedLon       = Double.NaN;
    private long    cachedAtMs      = 0L;
    /**
     * Time of the last live map read. Route scans neither update nor check it, so scans and live
     * reads do not throttle each other.
     */
    private long    lastReadAtMs    = 0L;

    // Confirmed road metadata
    private String  cachedRoadName  = null;
    /**
     * Road metadata copied from the pending fields at confirmation and repeated in every posted
     * result.
     */
    private String  cachedRoadRef   = null;
    private String  cachedHighway   = null;
    private String  cachedTracktype = null;
    private String  cachedSurface   = null;
    /**
     * Id of the road found by the latest live read, or null after a miss. Together with
     * pendingSource, it decides whether the next read continues the streak.
     */
    private String  lastDetectedRoadId  = null;
    /**
     * Counted hits for the current candidate. A read on the same road adds one only after
     * MIN_DISTANCE_BETWEEN_HITS_M of movement from lastHitLat/lastHitLon, so a stationary car
     * keeps its count.
     */
    private int     consecutiveRoadHits = 0;          // how many stable hits for this road
    private double  lastHitLat          = Double.NaN;
    private double  lastHitLon          = Double.NaN;
    /**
     * Latest candidate awaiting confirmation. These fields are overwritten on every live read,
     * same road or not, and copied into the cached fields when the streak qualifies.
     */
    private int     pendingLimitKmh  = -1;
    private String  pendingSource    = "unknown";
    private String  pendingRoadName  = null;
    private String  pendingRoadRef   = null;
    private String  pendingHighway   = null;
    private String  pendingTracktype = null;
    private String  pendingSurface   = null;
    /**
     * Set only when a new candidate starts, so pendingStableForMs measures how long the same road
     * has been seen, not how long its current value has.
     */
    private long    pendingFirstSeenMs = 0L;
    /**
     * Id and level of the last confirmed road. findBestRoad reads them to give that road a sticky
     * bonus and to penalise candidates on another level. The defaults (null, not bridge, not
     * tunnel, layer 0) mean no stickiness and a ground-level preference.
     */
    private String  confirmedRoadId  = null;
    private boolean confirmedRoadIsBridge = false;
    private boolean confirmedRoadIsTunnel = false;
    private int confirmedRoadLayer = 0;

    // City/town/suburb place cache (slower-changing area label)
    private String cachedPlaceName = null;
    /**
     * Place label cache, refreshed by updatePlaceCache after PLACE_CACHE_TTL_MS or
     * PLACE_REFRESH_DIST_M of movement. NaN coordinates mean no lookup has completed yet.
     */
    private String cachedPlaceType = null;
    private double cachedPlaceLat = Double.NaN;
    private double cachedPlaceLon = Double.NaN;
    private long cachedPlaceAtMs = 0L;

    // Keep MapFileTileSource as cache key (stable object identity in the renderer)
    private final java.util.Map<MapFileTileSource, SafeMapFileReader> readerCache = new IdentityHashMap<>();
    /**
     * Set by onDestroy on the caller's thread and read on the worker thread, hence volatile.
     * Queued computations return at once, and a running scan stops at its next loop check without
     * calling its listener.
     */
    private volatile boolean shuttingDown = false;

    /**
     * Starts the worker HandlerThread immediately, so each detector owns a running thread until
     * onDestroy is called.
     */
    public SpeedLimitDetector(Context context,
                              Supplier<List<MapFileTileSource>> tileSourcesSupplier) {
        this.context             = context.getApplicationContext();
        this.tileSourcesSupplier = tileSourcesSupplier;
        backgroundThread = new HandlerThread("SpeedLimitDetector");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * The close-and-clear task is posted before quitSafely, which still delivers messages already
     * queued. The readers are therefore closed on the worker thread after any queued location or
     * scan tasks, and those tasks return early because shuttingDown is already true.
     */
    public void onDestroy() {
        shuttingDown = true;
        if (backgroundThread != null) {
            if (backgroundHandler != null) {
                backgroundHandler.post(() -> {
                    for (SafeMapFileReader reader : readerCache.values()) {
                        try { reader.close(); } catch (Exception ignored) {}
                    }
                    readerCache.clear();
                });
            }
            backgroundThread.quitSafely();
            // With the handler set to null, later onLocationUpdate and scanRouteForSpeedLimits
            // calls return without posting.
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    // ─── Public input ─────────────────────────────────────────────────────────

    public void onLocationUpdate(double lat, double lon, float bearingDeg) {
        // Returns silently once onDestroy has run. The work itself is posted, so callers on the
        // main thread never block on map reads.
        if (backgroundHandler == null) return;
        backgroundHandler.post(() -> computeSpeedLimit(lat, lon, bearingDeg));
    }

    public void onLocationUpdate(double lat, double lon) {
        // With a NaN bearing, resolveDirectionalMaxspeed takes the lower of the forward and
        // backward limits on ways that carry directional tags.
        onLocationUpdate(lat, lon, Float.NaN);
    }

    /**
     * Scans the given route polyline for offline-map speed-limit changes and
     * delivers them (distances, positions and limits) to the listener on the
     * background thread. Safe to call from any thread.
     */
    public void scanRouteForSpeedLimits(String fileName,
                                        double[] lats,
                                        double[] lons,
                                        double[] cumulativeDistances,
                                        SpeedLimitScanListener listener) {
        // A null listener drops the request, because the results would have nowhere to go.
        if (backgroundHandler == null || listener == null) return;
        backgroundHandler.post(() ->
                doScanRouteForSpeedLimits(fileName, lats, lons, cumulativeDistances, listener));
    }

    private void doScanRouteForSpeedLimits(String fileName,
                                           double[] lats,
                                           double[] lons,
                                           double[] cumulativeDistances,
                                           SpeedLimitScanListener listener) {
        // During shutdown the listener is not called at all, unlike invalid input, which receives
        // empty arrays.
        if (shuttingDown) return;
        if (lats == null || lats.length < 2 || lons == null || cumulativeDistances == null
                || lons.length != lats.length || cumulativeDistances.length != lats.length) {
            listener.onScanned(fileName,
                    new double[0], new double[0], new double[0], new int[0]);
            return;
        }

        List<Double> changeDists = new ArrayList<>();
        List<Double> changeLats  = new ArrayList<>();
        List<Double> changeLons  = new ArrayList<>();
        List<Integer> changeLimits = new ArrayList<>();

        // lastLimit is the latest valid sampled value, whether or not it was accepted. -1 means no
        // valid sample yet, so the first positive limit always becomes a change point.
        int lastLimit = -1;
        double nextSampleDistance = 0;
        int sampleCount = 0;
        // Starting far below zero lets the first change pass the spacing test wherever it lies.
        double lastAcceptedChangeDistance = -1e9;
        for (int i = 0; i < lats.length && sampleCount < SCAN_MAX_SAMPLES; i++) {
            if (shuttingDown) return;
            // Samples once the cumulative distance reaches the next stride mark, and always at the
            // last point. Example with distances 0, 20, 50, 70, 100: samples at 0 (next mark 45),
            // at 50 (next mark 95) and at 100.
            if (cumulativeDistances[i] < nextSampleDistance && i != lats.length - 1) continue;
            nextSampleDistance = cumulativeDistances[i] + SCAN_STRIDE_M;
            sampleCount++;

            // The heading follows the polyline: toward the next point, or from the previous point
            // at the end. Two identical consecutive points give atan2(0, 0), so bearing 0.
            float heading = Float.NaN;
            if (i + 1 < lats.length) {
                heading = (float) bearingDeg(lats[i], lons[i], lats[i + 1], lons[i + 1]);
            } else if (i > 0) {
                heading = (float) bearingDeg(lats[i - 1], lons[i - 1], lats[i], lons[i]);
            }

            int limitKmh = querySpeedLimitKmh(lats[i], lons[i], heading);
            // Unknown samples are skipped without resetting lastLimit, so 50, unknown, 50 along
            // the route yields a single change point.
            if (limitKmh <= 0 || limitKmh == lastLimit) continue;

            // The first valid sample always records the starting limit.
            if (lastLimit < 0 || (cumulativeDistances[i] - lastAcceptedChangeDistance) >= SCAN_MIN_SPACING_M) {
                changeDists.add(cumulativeDistances[i]);
                changeLats.add(lats[i]);
                changeLons.add(lons[i]);
                changeLimits.add(limitKmh);
                lastAcceptedChangeDistance = cumulativeDistances[i];
            }
            lastLimit = limitKmh;
        }

        // Reaching the cap ends the loop, so points after the 1500th sample are never examined.
        if (sampleCount >= SCAN_MAX_SAMPLES) {
            Log.w(TAG, "Speed-limit scan hit sample cap (" + SCAN_MAX_SAMPLES
                    + ") for file " + fileName + " — coverage is partial.");
        }

        if (shuttingDown) return;
        // Unboxes the four parallel lists into arrays of equal length for the listener.
        double[] outDist = new double[changeDists.size()];
        double[] outLat  = new double[changeDists.size()];
        double[] outLon  = new double[changeDists.size()];
        int[] outLimit  = new int[changeDists.size()];
        for (int k = 0; k < outDist.length; k++) {
            outDist[k]  = changeDists.get(k);
            outLat[k]   = changeLats.get(k);
            outLon[k]   = changeLons.get(k);
            outLimit[k] = changeLimits.get(k);
        }
        listener.onScanned(fileName, outDist, outLat, outLon, outLimit);
    }

    /** Offline-map lookup without caching/confirmation -- route-scan-safe. */
    private int querySpeedLimitKmh(double lat, double lon, float bearingDeg) {
        // useBearing=true lets findBestRoad penalise roads misaligned with the polyline heading.
        // Any non-positive limit, including a fallback-highway hit without a usable tag, becomes
        // -1. The candidate scoring still reads the live confirmed-road fields, so a scan's road
        // choice can shift with the road currently confirmed for the driver.
        RoadLimitResult osm = trySpeedLimitFromOfflineMap(lat, lon, bearingDeg, true);
        if (osm != null && osm.limitKmh > 0) return osm.limitKmh;
        return -1;
    }

    private static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        // Initial great-circle bearing from point 1 to point 2, with 0 = north and 90 = east,
        // normalised to [0, 360). Example: (0, 0) to (0, 1) gives y = sin 1° and x = 0, so 90.
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaLambda = Math.toRadians(lon2 - lon1);
        double y = Math.sin(deltaLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2)
                - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    // ─── Core computation ─────────────────────────────────────────────────────

    private void computeSpeedLimit(double lat, double lon, float bearingDeg) {
        // Runs on the worker thread for each location update, in order: serve from the confirmed
        // cache, throttle, read the map, extend or restart the hit streak, then confirm or hold.
        // It posts only on confirmation, on a place refresh from cache, or as unknown while
        // nothing positive is confirmed.
        if (shuttingDown) return;
        long now = System.currentTimeMillis();

        // ── 1. Location cache: nearby within TTL → only refresh the place label ──
        if (cachedLimitKmh > 0
                && !Double.isNaN(cachedLat)
                && (now - cachedAtMs) <= CACHE_TTL_MS
                && haversineM(cachedLat, cachedLon, lat, lon) <= CACHE_DIST_M) {
            // Inside the cache window there is no map read and the streak is untouched; only the
            // place label may be refreshed. Example: a limit confirmed 1 s ago and 6 m away
            // qualifies, but 3 s ago or 12 m away falls through to a read. A confirmed limit of -1
            // never qualifies.
            maybePostFromCache(lat, lon, now);
            return;
        }

        // ── 2. Throttle to avoid overloading the reader ──────────────────────
        if (now - lastReadAtMs < MIN_READ_INTERVAL_MS) return;
        // Updates arriving within MIN_READ_INTERVAL_MS of the last read are dropped, not deferred,
        // so that position is never evaluated.
        lastReadAtMs = now;

        // ── 3. Always read fresh from offline map for this GPS position ───────
        int rawLimit   = -1;
        // Defaults after a miss: limit -1, source "fallback" (TRUST_NONE) and a null road id.
        // isSamePendingCandidate matches on this pair, so repeated misses form a streak.
        String rawSource  = "fallback";
        String hitRoadId        = null;
        String hitRoadName      = null;
        String hitRoadRef       = null;
        String hitHighway       = null;
        String hitTracktype     = null;
        String hitSurface       = null;
        boolean hitIsBridge = false;
        boolean hitIsTunnel = false;
        int hitLayer = 0;

        // Offline map
        RoadLimitResult osm = trySpeedLimitFromOfflineMap(lat, lon, bearingDeg, false);
        // A non-null result always carries a non-null roadId, since buildRoadId returns at least
        // "unknown". Its limit is -1 when only a highway tag was found.
        if (osm != null) {
            rawLimit      = osm.limitKmh;
            rawSource     = osm.source;
            hitRoadId     = osm.roadId;
            hitRoadName   = osm.roadName;
            hitRoadRef    = osm.roadRef;
            hitHighway    = osm.highway;
            hitTracktype  = osm.tracktype;
            hitSurface    = osm.surface;
            hitIsBridge   = osm.isBridge;
            hitIsTunnel   = osm.isTunnel;
            hitLayer      = osm.layer;
        }

        // ── 4. Track streak per road ───────────────────────────────────────────
        boolean sameRoad = isSamePendingCandidate(hitRoadId, rawSource);
        // A continuing streak only refreshes the pending values. pendingFirstSeenMs keeps its
        // start time, so the stable duration keeps growing.
        if (sameRoad) {
            // Same road: only count if we moved a little (not just jitter)
            double distMoved = haversineM(lastHitLat, lastHitLon, lat, lon);
            // Example: two positions 3 m apart on the same road leave the count unchanged and keep
            // the old anchor. The next position is then measured from the older point and counts
            // once it is 5 m or more away.
            if (distMoved >= MIN_DISTANCE_BETWEEN_HITS_M) {
                consecutiveRoadHits++;
                lastHitLat = lat;
                lastHitLon = lon;
            }
            pendingLimitKmh = rawLimit;
            pendingSource   = rawSource;
            pendingRoadName = hitRoadName;
            pendingRoadRef  = hitRoadRef;
            pendingHighway  = hitHighway;
            pendingTracktype = hitTracktype;
            pendingSurface   = hitSurface;
        } else {
            // New road segment: reset counter
            lastDetectedRoadId  = hitRoadId;  // null when no road was found
            consecutiveRoadHits = 1;
            lastHitLat          = lat;
            lastHitLon          = lon;
            pendingLimitKmh     = rawLimit;
            pendingSource       = rawSource;
            pendingRoadName     = hitRoadName;
            pendingRoadRef      = hitRoadRef;
            pendingHighway      = hitHighway;
            pendingTracktype    = hitTracktype;
            pendingSurface      = hitSurface;
            pendingFirstSeenMs  = now;
        }

        // ── 5. Determine if transition is a downgrade ──────────────────────────
        TransitionSeverity severity = classifyTransition(cachedSource, cachedLimitKmh, rawSource, rawLimit);
        int requiredHits = requiredHitsForSeverity(severity);
        long requiredDurationMs = timeRequiredForSeverity(severity);
        long pendingStableForMs = now - pendingFirstSeenMs;
        boolean isSoftDowngrade = severity != TransitionSeverity.NORMAL;

        // Both the hit count and the stable duration must be met: NORMAL needs 3 hits and no
        // duration, soft needs 5 hits and 2500 ms, hard needs 7 hits and 5000 ms. The streak is
        // not reset after confirming, so each later qualifying read on the same road confirms and
        // posts again once the cache window has lapsed.
        if (consecutiveRoadHits >= requiredHits && pendingStableForMs >= requiredDurationMs) {
            if (isSoftDowngrade) {
                Log.d(TAG, "  " + severity + " CONFIRMED after " + consecutiveRoadHits + " hits / " + pendingStableForMs + " ms: " + cachedSource + "=" + cachedLimitKmh + " km/h → " + rawSource + "=" + rawLimit + " km/h");
            } else {
                Log.d(TAG, "  CONFIRMED after " + consecutiveRoadHits + " hits: " + rawSource + "=" + rawLimit + " km/h");
            }
            // A fallback-highway candidate with limit -1 can be committed here too. It is posted
            // as confirmed, but step 1 will not serve it from cache because cachedLimitKmh is not
            // positive.
            cachedLimitKmh  = pendingLimitKmh;
            cachedSource    = pendingSource;
            cachedConfirmed = true;
            cachedLat       = lat;
            cachedLon       = lon;
            cachedAtMs      = now;
            cachedRoadName  = pendingRoadName;
            cachedRoadRef   = pendingRoadRef;
            cachedHighway   = pendingHighway;
            cachedTracktype = pendingTracktype;
            cachedSurface   = pendingSurface;
            confirmedRoadId = lastDetectedRoadId;
            // The level flags come from the current read. That read is the pending road, because
            // the streak only grows when the ids match.
            confirmedRoadIsBridge = hitIsBridge;
            confirmedRoadIsTunnel = hitIsTunnel;
            confirmedRoadLayer = hitLayer;
            // Refresh city/suburb/town cache opportunistically (location-level value).
            updatePlaceCache(lat, lon, cachedAtMs);

            // Carries whatever the place cache holds after the refresh, which is null when no
            // place was found or no file covered the position.
            postResult(new SpeedLimitResult(cachedLimitKmh, cachedSource, true, cachedRoadName, cachedRoadRef,
                    cachedPlaceName, cachedPlaceType, cachedHighway, cachedTracktype, cachedSurface));
            return;
        } else if (isSoftDowngrade && cachedLimitKmh > 0) {
            // Log only: the confirmed value stays and nothing is posted, so the UI keeps showing
            // the higher-trust or higher value.
            Log.d(TAG, "  " + severity + " BLOCKED: keeping " + cachedSource + "=" + cachedLimitKmh + " km/h (pending " + rawSource + "=" + rawLimit + " has " + consecutiveRoadHits + " hits / " + pendingStableForMs + " ms, need " + requiredHits + " / " + requiredDurationMs + " ms)");
        }

        // ── 6. Not confirmed yet ───────────────────────────────────────────────
        // Without a confirmed value report unknown; otherwise keep the last confirmed one.
        if (cachedLimitKmh <= 0) {
            // Once any positive value has been confirmed, unconfirmed reads post nothing and the
            // UI keeps the last result.
            postResult(SpeedLimitResult.unknown());
        }
    }

    /**
     * Posts from cache only when the place label is due for refresh; otherwise the UI already
     * holds an identical result. Due means older than PLACE_CACHE_TTL_MS, never filled, or more
     * than PLACE_REFRESH_DIST_M from where it was taken. The posted result repeats the cached road
     * data and is marked confirmed.
     */
    private void maybePostFromCache(double lat, double lon, long nowMs) {
        boolean placeExpired = (nowMs - cachedPlaceAtMs) > PLACE_CACHE_TTL_MS
                || Double.isNaN(cachedPlaceLat)
                || haversineM(cachedPlaceLat, cachedPlaceLon, lat, lon) > PLACE_REFRESH_DIST_M;
        if (!placeExpired) return;

        updatePlaceCache(lat, lon, nowMs);

        postResult(new SpeedLimitResult(cachedLimitKmh, cachedSource, true, cachedRoadName, cachedRoadRef,
            cachedPlaceName, cachedPlaceType, cachedHighway, cachedTracktype, cachedSurface));
    }

    // ─── Offline reading ──────────────────────────────────────────────────────

    private List<SafeMapFileReader> getRelevantReaders(double lat, double lon) {
        // Queries the supplier on every call, so the set of map files can change between reads.
        // Cached readers whose source object is no longer supplied are closed and removed, matched
        // by identity as in readerCache. A null or empty supply closes all of them.
        List<MapFileTileSource> sources = tileSourcesSupplier.get();
        if (sources == null) sources = Collections.emptyList();

        if (!readerCache.isEmpty()) {
            Set<MapFileTileSource> sourceSet = Collections.newSetFromMap(new IdentityHashMap<>());
            sourceSet.addAll(sources);
            Iterator<java.util.Map.Entry<MapFileTileSource, SafeMapFileReader>> iterator = readerCache.entrySet().iterator();
            while (iterator.hasNext()) {
                java.util.Map.Entry<MapFileTileSource, SafeMapFileReader> entry = iterator.next();
                if (!sourceSet.contains(entry.getKey())) {
                    try { entry.getValue().close(); } catch (Exception ignored) {}
                    iterator.remove();
                }
            }
        }

        if (sources.isEmpty()) return Collections.emptyList();

        GeoPoint driverPos = new GeoPoint(lat, lon);
        List<SafeMapFileReader> result = new ArrayList<>(2);
        for (MapFileTileSource ts : sources) {
            if (ts == null) continue;
            if (ts.getMapInfo() == null || ts.getMapInfo().boundingBox == null) continue;
            // Only files whose bounding box contains the position are used. A file without map
            // info or a bounding box is skipped.
            if (!ts.getMapInfo().boundingBox.contains(driverPos)) continue;
            SafeMapFileReader reader = readerCache.get(ts);
            if (reader == null) {
                // Readers open lazily and are cached per source object. A failed open caches
                // nothing, so it is retried on the next call.
                reader = SafeMapFileReader.open(ts);
                if (reader == null) continue;
                readerCache.put(ts, reader);
            }
            result.add(reader);
        }
        // The order follows the supplier's list. findBestRoad keeps the first of equal scores, so
        // an earlier file wins ties.
        return result;
    }

    /**
     * Reads the offline map at the driver's current position.
     */
    private RoadLimitResult trySpeedLimitFromOfflineMap(double lat, double lon, float bearingDeg, boolean useBearing) {
        // Returns null when no file covers the position, no highway way lies within
        // ROAD_SEARCH_RADIUS_M, the chosen way has no highway value and no parseable maxspeed, or
        // the read throws. useBearing affects only the candidate penalty; the forward/backward tag
        // choice always uses the raw bearingDeg.
        List<SafeMapFileReader> readers = getRelevantReaders(lat, lon);
        if (readers.isEmpty()) return null;

        // -1 disables the bearing penalty in findBestRoad, which applies it only to bearings of 0
        // or more.
        double effectiveBearing = useBearing ? bearingDeg : -1.0;

        try {
            ClosestRoad road = findBestRoad(readers, lat, lon, effectiveBearing);
            if (road == null) return null;

            String hwType = road.highway;
            String tagSpeed = road.maxspeed;
            String nearestVia = road.roadName;
            String nearestRef = road.roadRef;
            String nearestTracktype = road.tracktype;
            String nearestSurface = road.surface;
            // Built from the same first-token name and ref that findBestRoad used for its sticky
            // check, so a confirmed id matches the same way on the next read.
            String roadId = buildRoadId(road.way, nearestVia, nearestRef, hwType);
            String effectiveMaxspeed = resolveDirectionalMaxspeed(tagSpeed, road.maxspeedForward,
                    road.maxspeedBackward, bearingDeg, road.waySegmentBearingDeg);

            if (effectiveMaxspeed != null) {
                // Example: a chosen value of "50 mph" parses to 80 and is returned with source
                // "maxspeed". An unparseable value such as "signals" falls through to the highway
                // fallback.
                int kmh = parseMaxSpeedValueKmh(effectiveMaxspeed);
                if (kmh > 0) {
                    return new RoadLimitResult(kmh, "maxspeed", roadId, nearestVia,
                            nearestRef, hwType, nearestTracktype, nearestSurface, road.isBridge, road.isTunnel, road.layer);
                }
                Log.d(TAG, "  maxspeed tag present but unparseable: \"" + effectiveMaxspeed + "\"");
            }

            if (hwType != null && !hwType.trim().isEmpty()) {
                // No hard-coded assumption: if we cannot read maxspeed, keep unknown
                // and preserve road id/name/ref for UI display only.
                return new RoadLimitResult(-1, "fallback-highway-" + hwType, roadId,
                        nearestVia, nearestRef, hwType, nearestTracktype, nearestSurface, road.isBridge, road.isTunnel, road.layer);
            }

            return null;
        } catch (Exception e) {
            Log.w(TAG, "Map speed limit lookup failed: " + e.getMessage());
            return null;
        }
    }

    /** Finds the best-scoring highway way within ROAD_SEARCH_RADIUS_M metres. */
    private ClosestRoad findBestRoad(List<SafeMapFileReader> readers,
                                     double lat, double lon, double droppingPinBearing) {
        // Works in zoom-19 Mercator pixels. At the equator a pixel is about 0.30 m, so the 35 m
        // radius is about 117 px and the query spans at most two 256-px tiles per axis. At 60°
        // latitude the radius is about 234 px and spans up to three tiles per axis.
        byte zoom = (byte) 19;
        long mapSize = MercatorProjection.getMapSize(zoom);
        double dropPx = MercatorProjection.longitudeToPixelX(lon, mapSize);
        double dropPy = MercatorProjection.latitudeToPixelY(lat, mapSize);
        double metersPerPx = metersPerPixel(lat);
        double radiusPx = Math.max(1, ROAD_SEARCH_RADIUS_M / metersPerPx);

        int tx1 = MercatorProjection.pixelXToTileX(dropPx - radiusPx, zoom);
        int tx2 = MercatorProjection.pixelXToTileX(dropPx + radiusPx, zoom);
        int ty1 = MercatorProjection.pixelYToTileY(dropPy - radiusPx, zoom);
        int ty2 = MercatorProjection.pixelYToTileY(dropPy + radiusPx, zoom);
        Tile upperLeft  = new Tile(tx1, ty1, zoom);
        Tile lowerRight = new Tile(tx2, ty2, zoom);
        GeoPoint driverGeo = new GeoPoint(lat, lon);

        double bestDist = Double.MAX_VALUE;
        ClosestRoad closest = null;
        for (SafeMapFileReader reader : readers) {
            if (reader == null) continue;
            BoundingBox box = reader.getBoundingBox();
            if (box == null || !box.contains(driverGeo)) continue;

            try {
                MapReadResult readResult = reader.readMapData(upperLeft, lowerRight);
                if (readResult == null || readResult.ways == null || readResult.ways.isEmpty()) {
                    continue;
                }

                for (Way way : readResult.ways) {
                    // Only ways carrying a highway key become candidates; all other ways are
                    // ignored.
                    if (way == null || !hasHighwayTag(way.tags)) continue;

                    double distPx = minDistancePixelsToWay(dropPx, dropPy, way, mapSize);
                    double distM = distPx * metersPerPx;
                    // The cut uses the real distance before any score adjustment, so no bonus can
                    // bring in a road beyond 35 m.
                    if (distM > ROAD_SEARCH_RADIUS_M) continue;

                    String highway = null;
                    String tagMaxspeed = null;
                    String tagMaxspeedForward = null;
                    String tagMaxspeedBackward = null;
                    String viaName = null;
                    String refCode = null;
                    String tracktype = null;
                    String surface = null;
                    boolean bridge = false;
                    boolean tunnel = false;
                    int layer = 0;
                    for (Tag tag : way.tags) {
                        if (tag == null || tag.key == null) continue;
                        switch (tag.key) {
                            case "highway":
                                highway = tag.value;
                                break;
                            case "maxspeed":
                                tagMaxspeed = tag.value;
                                break;
                            case "maxspeed:forward":
                                tagMaxspeedForward = tag.value;
                                break;
                            case "maxspeed:backward":
                                tagMaxspeedBackward = tag.value;
                                break;
                            case "name":
                                // name and ref keep only their first ';'-separated token, the same
                                // values buildRoadId receives later.
                                viaName = firstRoadToken(tag.value);
                                break;
                            case "ref":
                                refCode = firstRoadToken(tag.value);
                                break;
                            case "tracktype":
                                tracktype = tag.value;
                                break;
                            case "surface":
                                surface = tag.value;
                                break;
                            case "bridge":
                                // Any bridge or tunnel value other than "no", compared
                                // case-insensitively, marks the way.
                                if (tag.value != null && !"no".equalsIgnoreCase(tag.value)) {
                                    bridge = true;
                                }
                                break;
                            case "tunnel":
                                if (tag.value != null && !"no".equalsIgnoreCase(tag.value)) {
                                    tunnel = true;
                                }
                                break;
                            case "layer":
                                try {
                                    // A non-numeric or missing layer value keeps the default 0.
                                    layer = Integer.parseInt(tag.value);
                                } catch (Exception ignored) {
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    double segmentBearingDeg = closestSegmentBearingDeg(dropPx, dropPy, way, mapSize);

                    // Selection score (lower = better). While on a ground road, off-ground
                    // candidates are penalised; while on a bridge, ground candidates are.
                    double score = distM;
                    // Example on a confirmed ground road: a bridge at 5 m scores 85 and loses to a
                    // ground road at 30 m scoring 30.
                    if (!confirmedRoadIsBridge && !confirmedRoadIsTunnel && confirmedRoadLayer == 0) {
                        if (bridge || tunnel || layer != 0) score += BRIDGE_LAYER_PENALTY_M;
                    }
                    // When the confirmed road is a bridge, candidates that are neither bridges nor
                    // on a nonzero layer get the same penalty. A confirmed tunnel or nonzero layer
                    // that is not a bridge triggers neither penalty.
                    if (confirmedRoadIsBridge && !bridge && layer == 0) {
                        // We're on a bridge vs. something on the ground: keep it there.
                        score += BRIDGE_LAYER_PENALTY_M;
                    }
                    // Small sticky bonus for the road we're already considered to be on,
                    // so a geometrically crowded area doesn't keep flipping roads.
                    if (confirmedRoadId != null) {
                        // Example: the confirmed road at 15 m scores 5 and beats another road at 8
                        // m, but at 25 m (score 15) it loses. Scores can go below zero; only their
                        // order matters.
                        String roadId = buildRoadId(way, viaName, refCode, highway);
                        if (confirmedRoadId.equals(roadId)) score -= STICKY_ROAD_BONUS_M;
                    }
                    // Bearing consistency: if a bearing is used, prefer roads whose
                    // direction matches it within SCAN_BEARING_ALIGN_DEG (either way along the road).
                    if (droppingPinBearing >= 0 && !Double.isNaN(segmentBearingDeg)) {
                        // Folding deltas above 90° ignores direction of travel along the way. A
                        // bearing of 0° matches a way drawn at 170° (delta 10) but not one at 100°
                        // (delta 80, penalised). A NaN bearing never passes the test for 0 or
                        // more.
                        double delta = Math.abs(angularDeltaDeg(droppingPinBearing, segmentBearingDeg));
                        if (delta > 90.0) delta = 180.0 - delta;
                        if (delta > SCAN_BEARING_ALIGN_DEG) {
                            score += SCAN_BEARING_MISALIGN_PENALTY_M;
                        }
                    }

                    // Strict less-than keeps the first of equal scores across readers and ways.
                    if (score < bestDist) {
                        bestDist = score;
                        if (DEBUG_VERBOSE) {
                            Log.v(TAG, "  way hw=\"" + highway + "\" dist=" + (int) distM
                                    + "m score=" + (int) score
                                    + " ms=\"" + tagMaxspeed + "\" msfwd=\"" + tagMaxspeedForward
                                    + "\" msbwd=\"" + tagMaxspeedBackward
                                    + "\" seg=" + (Double.isNaN(segmentBearingDeg) ? "?" : (int) segmentBearingDeg)
                                    + " bridge=" + bridge + " tunnel=" + tunnel + " layer=" + layer
                                    + " bearingDrop=" + (droppingPinBearing >= 0 ? (int) droppingPinBearing : -1)
                                    + " name=\"" + viaName + "\" ref=\"" + refCode + "\"");
                        }
                        closest = new ClosestRoad(way, distM, highway, tagMaxspeed,
                                tagMaxspeedForward, tagMaxspeedBackward, segmentBearingDeg,
                                viaName, refCode, tracktype, surface, bridge, tunnel, layer);
                    }
                }
            } catch (Exception e) {
                // A failed read of one file is logged and skipped. Candidates already found in
                // earlier files are kept.
                Log.v(TAG, "Map read error: " + e.getMessage());
            }
        }
        return closest;
    }

    /**
     * Lower rank is preferred, and village and suburb share rank 3. Null returns 99 and any other
     * type 50, which updatePlaceCache treats as not a place.
     */
    private static int placeRank(String placeType) {
        if (placeType == null) return 99;
        String t = placeType.toLowerCase(Locale.ROOT);
        switch (t) {
            case "city": return 1;
            case "town": return 2;
            case "village": return 3;
            case "suburb": return 3;
            case "hamlet": return 4;
            case "neighbourhood": return 5;
            case "locality": return 6;
            default: return 50;
        }
    }

    private void updatePlaceCache(double lat, double lon, long nowMs) {
        // Same tests as maybePostFromCache. Negating < also treats a NaN distance as expired.
        boolean placeExpired = Double.isNaN(cachedPlaceLat)
                || (nowMs - cachedPlaceAtMs) >= PLACE_CACHE_TTL_MS
                || !(haversineM(cachedPlaceLat, cachedPlaceLon, lat, lon) < PLACE_REFRESH_DIST_M);
        if (!placeExpired) return;

        List<SafeMapFileReader> readers = getRelevantReaders(lat, lon);
        // With no covering file nothing is stored, not even the time, so the next call tries
        // again.
        if (readers.isEmpty()) return;

        try {
            // A zoom-14 pixel is about 9.55 m at the equator, so the 5 km radius is about 523 px
            // and the query can cover up to five 256-px tiles per axis.
            byte zoom = 14; // coarse area-level query for place labels
            long mapSize = MercatorProjection.getMapSize(zoom);
            double dropPx = MercatorProjection.longitudeToPixelX(lon, mapSize);
            double dropPy = MercatorProjection.latitudeToPixelY(lat, mapSize);
            double metersPerPx = Math.cos(Math.toRadians(lat)) * 2 * Math.PI * 6_378_137.0
                    / (256 * Math.pow(2, zoom));
            double radiusPx = Math.max(1, PLACE_SEARCH_RADIUS_M / metersPerPx);

            int tx1 = MercatorProjection.pixelXToTileX(dropPx - radiusPx, zoom);
            int tx2 = MercatorProjection.pixelXToTileX(dropPx + radiusPx, zoom);
            int ty1 = MercatorProjection.pixelYToTileY(dropPy - radiusPx, zoom);
            int ty2 = MercatorProjection.pixelYToTileY(dropPy + radiusPx, zoom);
            Tile upperLeft = new Tile(tx1, ty1, zoom);
            Tile lowerRight = new Tile(tx2, ty2, zoom);

            GeoPoint driverGeo = new GeoPoint(lat, lon);
            double bestScore = Double.MAX_VALUE;
            String bestName = null;
            String bestPlace = null;

            for (SafeMapFileReader reader : readers) {
                if (reader == null) continue;
                try {
                    MapReadResult readResult = reader.readNamedItems(upperLeft, lowerRight);
                    if (readResult == null || readResult.pointOfInterests == null || readResult.pointOfInterests.isEmpty()) {
                        continue;
                    }

                    for (PointOfInterest poi : readResult.pointOfInterests) {
                        if (poi == null || poi.position == null || poi.tags == null) continue;
                        String place = null;
                        String name = null;
                        for (Tag tag : poi.tags) {
                            if (tag == null || tag.key == null) continue;
                            if ("place".equals(tag.key)) {
                                place = tag.value;
                            } else if ("name".equals(tag.key)) {
                                name = tag.value;
                            }
                        }
                        if (place == null || name == null) continue;

                        int rank = placeRank(place);
                        // Ranks of 50 or more drop unknown place types before any distance work.
                        if (rank >= 50) continue;
                        double distM = driverGeo.sphericalDistance(poi.position);
                        if (distM > PLACE_SEARCH_RADIUS_M) continue;
                        // Each rank step costs 250 m. Example: a city 3000 m away scores 3250 and
                        // a village 500 m away scores 1250, so the village wins.
                        double score = distM + (rank * 250.0);
                        if (score < bestScore) {
                            bestScore = score;
                            bestName = name;
                            bestPlace = place;
                        }
                    }
                } catch (Exception e) {
                    Log.v(TAG, "Map read error (place): " + e.getMessage());
                }
            }

            // Written even when nothing was found, so a null label stays cached until the TTL or
            // distance test expires instead of being retried on every call.
            cachedPlaceName = bestName;
            cachedPlaceType = bestPlace;
            cachedPlaceLat = lat;
            cachedPlaceLon = lon;
            cachedPlaceAtMs = nowMs;
        } catch (Exception e) {
            Log.w(TAG, "Place lookup failed: " + e.getMessage());
        }
    }

    // ─── Value parsing ────────────────────────────────────────────────────────

    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d{1,3})");

    /**
     * Parses an OSM maxspeed tag value into km/h.
     *
     * Handled formats:
     *   "50"        → 50
     *   "50 mph"    → 80
     *   "signals"   → -1 (unknown)
     *   "variable"  → -1 (unknown)
     *   "none"      → -1
     *   "walk"      → 5 (walking speed)
     *   null/blank  → -1
     */
    public static int parseMaxSpeedValueKmh(String raw) {
        // Keyword tests run before the digit search, so keywords win: "50;signals" returns -1.
        // Matching is on lowercased text, so "MPH" converts too.
        if (raw == null) return -1;
        String lower = raw.trim().toLowerCase(Locale.ROOT);

        // Signal-controlled or variable limits have no fixed value
        if (lower.contains("signals") || lower.contains("variable")) return -1;
        if (lower.contains("none"))    return -1;
        if (lower.contains("walk"))    return 5;

        // Takes the first run of one to three digits anywhere in the text, so a value with no
        // digits gives -1.
        Matcher m = NUMBER_PATTERN.matcher(lower);
        if (!m.find()) return -1;
        int value;
        try {
            value = Integer.parseInt(Objects.requireNonNull(m.group(1)));
        } catch (Exception e) { return -1; }
        // A zero value, as in "0", is treated as unknown.
        if (value <= 0) return -1;

        // Example: "30 mph" gives round(48.28) = 48.
        if (lower.contains("mph")) return (int) Math.round(value * 1.60934);
        return value;
    }

    /**
     * Maps a source string onto the ordering used by classifyTransition: "maxspeed" is 3, any
     * "fallback-highway-" prefix 2, null, empty or "unknown" 0, and anything else, including the
     * plain "fallback" of a miss, 1.
     */
    private static int sourceTrust(String source) {
        if (source == null || source.isEmpty() || "unknown".equals(source)) {
            return TRUST_UNKNOWN;
        }
        if ("maxspeed".equals(source)) {
            return TRUST_MAXSPEED;
        }
        if (source.startsWith("fallback-highway-")) {
            return TRUST_HIGHWAY_FALLBACK;
        }
        return TRUST_NONE;
    }

    /**
     * Only the order of these values matters. Unknown is lowest, so leaving the initial "unknown"
     * state is never a trust downgrade.
     */
    private static final int TRUST_UNKNOWN = 0;
    private static final int TRUST_NONE = 1;
    private static final int TRUST_HIGHWAY_FALLBACK = 2;
    private static final int TRUST_MAXSPEED = 3;
    /**
     * Minimum stable time for a HARD_DOWNGRADE, twice SOFT_DOWNGRADE_MIN_MS.
     */
    private static final long FALLBACK_DOWNGRADE_MIN_MS = 5_000L;

    /**
     * Sets how much evidence a pending candidate needs before it replaces the confirmed value;
     * requiredHitsForSeverity and timeRequiredForSeverity turn it into numbers.
     */
    private enum TransitionSeverity {
        NORMAL,
        SOFT_DOWNGRADE,
        HARD_DOWNGRADE
    }

    private static TransitionSeverity classifyTransition(String currentSource, int currentLimit,
                                                         String pendingSource, int pendingLimit) {
        // Examples: maxspeed to fallback-highway is SOFT, maxspeed to the plain "fallback" is
        // HARD, and fallback-highway to "fallback" is SOFT. When trust does not fall, 100 to 70
        // km/h (a drop of 30) is SOFT, 100 to 80 is NORMAL, and any increase is NORMAL.
        int currentTrust = sourceTrust(currentSource);
        int pendingTrust = sourceTrust(pendingSource);

        // Trust/source hierarchy only: maxspeed > highway-fallback > no-speed.
        if (pendingTrust < currentTrust) {
            if (currentTrust == TRUST_MAXSPEED && pendingTrust == TRUST_NONE) {
                return TransitionSeverity.HARD_DOWNGRADE;
            }
            // Soft transitions require stronger stability evidence.
            return TransitionSeverity.SOFT_DOWNGRADE;
        }

        // Same trust: large speed drops require stronger confirmation.
        if (currentLimit > 0 && pendingLimit > 0 && (currentLimit - pendingLimit) >= VALUE_DOWNGRADE_THRESHOLD_KMH) {
            return TransitionSeverity.SOFT_DOWNGRADE;
        }

        return TransitionSeverity.NORMAL;
    }

    /**
     * The hit count grows with severity: 3 for NORMAL, 5 for soft and 7 for hard.
     */
    private static int requiredHitsForSeverity(TransitionSeverity severity) {
        switch (severity) {
            case SOFT_DOWNGRADE:
                return REQUIRED_ROAD_HITS_DOWNGRADE_SOFT;
            case HARD_DOWNGRADE:
                // Dropping from a maxspeed tag to no usable road needs the most evidence.
                return REQUIRED_ROAD_HITS_DOWNGRADE_HARD;
            case NORMAL:
            default:
                return REQUIRED_ROAD_HITS;
        }
    }

    /**
     * NORMAL needs no minimum duration; its timing comes only from the hit count and the read
     * throttle.
     */
    private static long timeRequiredForSeverity(TransitionSeverity severity) {
        switch (severity) {
            case SOFT_DOWNGRADE:
                return SOFT_DOWNGRADE_MIN_MS;
            case HARD_DOWNGRADE:
                return FALLBACK_DOWNGRADE_MIN_MS;
            case NORMAL:
            default:
                return 0L;
        }
    }

    /**
     * A found road continues the streak only if its id equals the previous read's id. Two misses
     * in a row (null id) continue it when the source also matches the pending one, such as
     * "fallback" twice. A miss after a road, or a road after a miss, starts a new streak.
     */
    private boolean isSamePendingCandidate(String roadId, String source) {
        String previousRoadId = lastDetectedRoadId;
        if (roadId != null) {
            return roadId.equals(previousRoadId);
        }
        return previousRoadId == null && source != null && source.equals(pendingSource);
    }

    /**
     * A drop in km/h at which a same-trust change counts as a soft downgrade; 30 or more, so 80 to
     * 50 qualifies.
     */
    private static final int VALUE_DOWNGRADE_THRESHOLD_KMH = 30;

    /**
     * Builds an identity key from the trimmed ref, name and highway plus the way's first point
     * rounded to four decimals. Example: ref A1, name Main St, highway primary and first point
     * 47.123456, 19.987654 give "ref:A1|name:Main St|hw:primary|geo:47.1235,19.9877". Two ways of
     * one street with different first points get different ids.
     */
    private static String buildRoadId(Way way, String roadName, String ref, String highway) {
        StringBuilder sb = new StringBuilder();
        if (ref != null && !ref.trim().isEmpty()) {
            sb.append("ref:").append(ref.trim());
        }
        if (roadName != null && !roadName.trim().isEmpty()) {
            if (sb.length() > 0) sb.append("|");
            sb.append("name:").append(roadName.trim());
        }
        if (highway != null && !highway.trim().isEmpty()) {
            if (sb.length() > 0) sb.append("|");
            sb.append("hw:").append(highway.trim());
        }
        if (way.geoPoints != null && way.geoPoints.length > 0 && way.geoPoints[0] != null && way.geoPoints[0].length > 0) {
            GeoPoint p = way.geoPoints[0][0];
            if (p != null) {
                double latRounded = Math.round(p.getLatitude() * 10_000d) / 10_000d;
                double lonRounded = Math.round(p.getLongitude() * 10_000d) / 10_000d;
                if (sb.length() > 0) sb.append("|");
                sb.append("geo:").append(latRounded).append(",").append(lonRounded);
            }
        }
        if (sb.length() > 0) return sb.toString();
        // Reached only when the way has no usable ref, name, highway or first point, so all such
        // ways share this id.
        return "unknown";
    }

    // ─── Public static helper ─────────────────────────────────────────────────

    public static ResolvedLimit resolveSpeedLimit(Context context,
                                                  String maxspeedTag, String highwayType) {
        // Only maxspeedTag decides the result: a positive parse gives fromTag true, and anything
        // else gives -1 and false.
        if (maxspeedTag != null) {
            int fromSigns = parseMaxSpeedValueKmh(maxspeedTag);
            if (fromSigns > 0) return new ResolvedLimit(fromSigns, true);
        }

        return new ResolvedLimit(-1, false);
    }

    // ─── Geometry helpers ────────────────────────────────────────────────────

    private static double metersPerPixel(double lat) {
        // Ground size of one zoom-19 Mercator pixel at this latitude, using the WGS84 equatorial
        // radius: about 0.2986 m at the equator and half that at 60°.
        int tileSize = 256;
        byte zoom    = 19;
        return Math.cos(Math.toRadians(lat)) * 2 * Math.PI * 6_378_137.0
                / (tileSize * Math.pow(2, zoom));
    }

    /**
     * OSM values can look like "Hamilton Avenue;AL-41" when multiple names exist.
     * Use the first token so display stays concise and matches "name" semantics.
     */
    private static String firstRoadToken(String raw) {
        // The first token is trimmed, but a value without ';' is returned as is. Example: ";A1"
        // has an empty first token, so the raw value is returned unchanged.
        if (raw == null) return null;
        int sep = raw.indexOf(';');
        if (sep >= 0) {
            String cut = raw.substring(0, sep).trim();
            if (!cut.isEmpty()) return cut;
        }
        return raw;
    }

    private static boolean hasHighwayTag(List<Tag> tags) {
        // Only the key is checked. A highway tag with a null or blank value still passes, but such
        // a way gets no highway fallback in trySpeedLimitFromOfflineMap.
        if (tags == null || tags.isEmpty()) return false;
        for (Tag tag : tags) {
            if (tag != null && tag.key != null && "highway".equals(tag.key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Squared, so callers compare distances without square roots until the final result.
     */
    private static double distanceSq(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    private static double minDistancePixelsToWay(double dropPx, double dropPy, Way way, long mapSize) {
        // geoPoints holds one point array per part, and the result is the pixel distance to the
        // nearest point of any part. A single-point part counts by that point alone, and an empty
        // way returns Double.MAX_VALUE, which the radius cut rejects. Once a distance of 1 px or
        // less is found, it is returned without checking the remaining segments.
        double minSq = Double.MAX_VALUE;
        if (way == null || way.geoPoints == null) return Double.MAX_VALUE;
        for (int side = 0; side < way.geoPoints.length; side++) {
            if (way.geoPoints[side] == null || way.geoPoints[side].length == 0) continue;
            double px1 = MercatorProjection.longitudeToPixelX(way.geoPoints[side][0].getLongitude(), mapSize);
            double py1 = MercatorProjection.latitudeToPixelY(way.geoPoints[side][0].getLatitude(), mapSize);
            minSq = Math.min(minSq, distanceSq(dropPx, dropPy, px1, py1));
            for (int pt = 1; pt < way.geoPoints[side].length; pt++) {
                double px2 = MercatorProjection.longitudeToPixelX(way.geoPoints[side][pt].getLongitude(), mapSize);
                double py2 = MercatorProjection.latitudeToPixelY(way.geoPoints[side][pt].getLatitude(), mapSize);
                double sq = pointToSegmentDistanceSq(dropPx, dropPy, px1, py1, px2, py2);
                if (sq < minSq) minSq = sq;
                if (minSq <= 1) return Math.sqrt(minSq);
                px1 = px2;
                py1 = py2;
            }
        }
        return Math.sqrt(minSq);
    }

    /** Squared distance (pixel space) from a point to a segment. */
    private static double pointToSegmentDistanceSq(double px, double py,
                                                   double sx, double sy,
                                                   double ex, double ey) {
        // Projects the point onto the segment's line and clamps t to [0, 1], so beyond either end
        // the distance is to that endpoint. Example: point (5, 3) with segment (0,0)-(10,0) gives
        // t = 0.5, nearest point (5, 0) and result 9. A zero-length segment uses the start point.
        double dx = ex - sx;
        double dy = ey - sy;
        double lenSq = dx * dx + dy * dy;
        if (lenSq <= 0.0) {
            return distanceSq(px, py, sx, sy);
        }
        double t = ((px - sx) * dx + (py - sy) * dy) / lenSq;
        if (t < 0.0) t = 0.0;
        else if (t > 1.0) t = 1.0;
        double nearestX = sx + t * dx;
        double nearestY = sy + t * dy;
        return distanceSq(px, py, nearestX, nearestY);
    }

    /**
     * Bearing (degrees, 0-360) of the way segment nearest to the given point,
     * using the same per-segment projection as {@link #minDistancePixelsToWay}.
     * Returns {@link Double#NaN} if the way has no usable geometry.
     */
    private static double closestSegmentBearingDeg(double px, double py, Way way, long mapSize) {
        // Picks the nearest segment as minDistancePixelsToWay does, but without the early exit,
        // and converts its drawn direction to a compass bearing. Pixel y grows southward, hence
        // -dy: dx 0, dy -10 points north (0°) and dx 10, dy 0 points east (90°). Parts with fewer
        // than two points are skipped.
        if (way == null || way.geoPoints == null) return Double.NaN;
        double minSq = Double.MAX_VALUE;
        double bestDx = 0;
        double bestDy = 0;
        boolean found = false;
        for (int side = 0; side < way.geoPoints.length; side++) {
            if (way.geoPoints[side] == null || way.geoPoints[side].length < 2) continue;
            double px1 = MercatorProjection.longitudeToPixelX(way.geoPoints[side][0].getLongitude(), mapSize);
            double py1 = MercatorProjection.latitudeToPixelY(way.geoPoints[side][0].getLatitude(), mapSize);
            for (int pt = 1; pt < way.geoPoints[side].length; pt++) {
                double px2 = MercatorProjection.longitudeToPixelX(way.geoPoints[side][pt].getLongitude(), mapSize);
                double py2 = MercatorProjection.latitudeToPixelY(way.geoPoints[side][pt].getLatitude(), mapSize);
                double sq = pointToSegmentDistanceSq(px, py, px1, py1, px2, py2);
                if (sq < minSq) {
                    minSq = sq;
                    bestDx = px2 - px1;
                    bestDy = py2 - py1;
                    found = true;
                }
                px1 = px2;
                py1 = py2;
            }
        }
        if (!found || (bestDx == 0.0 && bestDy == 0.0)) return Double.NaN;
        double bearing = Math.toDegrees(Math.atan2(bestDx, -bestDy));
        if (bearing < 0.0) bearing += 360.0;
        return bearing;
    }

    /**
     * Picks the maxspeed value that applies to the driver. When directional tags
     * exist and both bearings are known, the forward tag is used when the driver
     * travels along the way direction and the backward tag otherwise; the plain
     * tag fills in for a missing directional one.
     */
    static String resolveDirectionalMaxspeed(String maxspeed, String maxspeedForward,
                                             String maxspeedBackward,
                                             float driverBearingDeg, double wayBearingDeg) {
        // Examples: forward "70" and backward "50" with no bearing give "50", the lower. With a
        // bearing, a driver at 10° on a way drawn at 350° (delta 20) takes forward, and a driver
        // at 180° on a way at 0° takes backward. Forward "70" alone with plain "50" and no bearing
        // compares 70 with 50 and gives "50".
        if (maxspeedForward == null && maxspeedBackward == null) {
            return maxspeed;
        }
        if (Float.isNaN(driverBearingDeg) || Double.isNaN(wayBearingDeg)) {
            // No driver bearing or no usable way bearing: prefer the lower parseable
            // value of forward/backward/plain.
            String f = maxspeedForward != null ? maxspeedForward : maxspeed;
            String b = maxspeedBackward != null ? maxspeedBackward : maxspeed;
            int fv = parseMaxSpeedValueKmh(f);
            int bv = parseMaxSpeedValueKmh(b);
            if (fv > 0 && bv > 0) return fv > bv ? b : f;
            if (fv > 0) return f;
            if (bv > 0) return b;
            // When neither side parses, returns the plain tag, or forward when plain is absent.
            // The caller then logs a non-null value as unparseable and falls back to the highway
            // source.
            return maxspeed != null ? maxspeed : maxspeedForward;
        }
        double delta = Math.abs(angularDeltaDeg(driverBearingDeg, wayBearingDeg));
        // A difference within 90° either side counts as travelling the way's drawn direction;
        // exactly 90° picks forward.
        if (delta <= 90.0) {
            return maxspeedForward != null ? maxspeedForward : maxspeed;
        }
        return maxspeedBackward != null ? maxspeedBackward : maxspeed;
    }

    /**
     * Great-circle distance in metres on a sphere of radius 6,371,000 m. Any NaN input gives NaN
     * and every comparison with NaN is false, so callers that must treat a missing point as far
     * away check isNaN or negate their comparison.
     */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat/2)*Math.sin(dLat/2)
                + Math.cos(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon/2)*Math.sin(dLon/2);
        return 6_371_000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    }

    private static double angularDeltaDeg(double a, double b) {
        // Signed difference a - b folded into [-180, 180). Example: for a 10 and b 350, (10 - 350
        // + 540) % 360 = 200, minus 180 gives 20.
        return ((a - b + 540.0) % 360.0) - 180.0;
    }

    private void postResult(SpeedLimitResult result) {
        // Returns early with no listener. Otherwise it posts to the main looper and re-reads the
        // listener there, so a listener removed after posting is not called. Results arrive in
        // posting order.
        if (resultListener == null) return;
        mainHandler.post(() -> {
            ResultListener listener = resultListener;
            if (listener != null) listener.onSpeedLimitUpdate(result);
        });
    }

    /**
     * Outcome of one map lookup. The limit is -1 with a "fallback-highway-" source when the road
     * has no usable maxspeed.
     */
    private static class RoadLimitResult {
        final int limitKmh;
        final String source;
        final String roadId;
        final String roadName;
        final String roadRef;
        final String highway;
        final String tracktype;
        final String surface;
        final boolean isBridge;
        final boolean isTunnel;
        final int layer;

        RoadLimitResult(int limit, String src, String id, String name, String ref, String hw, String track,
                        String surf, boolean bridge, boolean tunnel, int lyr) {
            limitKmh = limit;
            source = src;
            roadId = id;
            roadName = name;
            roadRef = ref;
            highway = hw;
            tracktype = track;
            surface = surf;
            isBridge = bridge;
            isTunnel = tunnel;
            layer = lyr;
        }
    }

    /**
     * Winning candidate from findBestRoad with its raw tags; distanceMeters is the real distance,
     * not the adjusted score it won with.
     */
    private static class ClosestRoad {
        final Way way;
        final double distanceMeters;
        final String highway;
        final String maxspeed;
        final String maxspeedForward;
        final String maxspeedBackward;
        final double waySegmentBearingDeg;
        final String roadName;
        final String roadRef;
        final String tracktype;
        final String surface;
        final boolean isBridge;
        final boolean isTunnel;
        final int layer;

        ClosestRoad(Way way, double distanceMeters, String highway, String maxspeed,
                    String maxspeedForward, String maxspeedBackward, double waySegmentBearingDeg,
                    String roadName, String roadRef, String tracktype, String surface,
                    boolean isBridge, boolean isTunnel, int layer) {
            this.way = way;
            this.distanceMeters = distanceMeters;
            this.highway = highway;
            this.maxspeed = maxspeed;
            this.maxspeedForward = maxspeedForward;
            this.maxspeedBackward = maxspeedBackward;
            this.waySegmentBearingDeg = waySegmentBearingDeg;
            this.roadName = roadName;
            this.roadRef = roadRef;
            this.tracktype = tracktype;
            this.surface = surface;
            this.isBridge = isBridge;
            this.isTunnel = isTunnel;
            this.layer = layer;
        }
    }
}
