package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Portugal-only fire-restriction / forest-sensitive-zone checks, combining:
 *
 *   • IPMA fire-danger levels per municipality (see {@link IpmaFireDangerService}).
 *   • ICNF APPS zones (see {@link AppsRepository}).
 *
 * This service gives the index data — a "do-not-set-off-here" flag and the daily
 * fire-danger level — not a legal ban ruling.
 *
 * Coverage: strictly mainland Portugal (bbox {@link #PT_MIN_LAT}…). Outside PT
 * nothing is evaluated ({@link Status#NOT_APPLICABLE}).
 *
 * Network: {@code allowNetwork} is passed through to the data sources; when data
 * is missing and nothing usable is available the verdict is {@link Status#UNKNOWN}.
 *
 * Threading: blocking work runs on an internal single-thread executor; callbacks
 * are posted to the main looper.
 */
public class PortugalFireRestrictionService {
    private static final String TAG = "PtFire";

    // Mainland Portugal bounding box (islands excluded).
    private static final double PT_MIN_LAT = 36.85, PT_MAX_LAT = 42.20;
    private static final double PT_MIN_LON = -9.65, PT_MAX_LON = -6.15;

    /** Route sampling: minimum spacing between samples, in km. */
    private static final double SAMPLE_SPACING_KM = 0.040;
    /** Hard cap on route samples. */
    private static final int MAX_SAMPLES = 6000;
    /** Hard cap on reported zones (defends degenerate routes). */
    private static final int MAX_ZONES = 200;

    /**
     * Declaration order is not the ranking; severity() decides which status wins when zones
     * overlap or a route is aggregated.
     */
    public enum Status {
        /** Outside mainland Portugal — not evaluated. */
        NOT_APPLICABLE,
        /** Inside PT but no protected forest zone (per open data). */
        OUTSIDE_APPS,
        /** Inside an APPS zone but not an art.68-C zone — info only. */
        INSIDE_APPS_INFO,
        /** Needed data missing — no verdict. */
        UNKNOWN,
        /** Art.68-C zone, today's RCM level does not prohibit it. */
        ALLOWED_TODAY,
        /** Art.68-C zone, today's RCM level prohibits it. */
        PROHIBITED
    }

    /** Verdict for a single point. */
    public static class PointResult {
        /**
         * Stays UNKNOWN only when evaluatePoint returns on the nothing-usable branch; every other
         * path overwrites it.
         */
        public Status status = Status.UNKNOWN;
        /** The strongest matched zone; null when no zone matched. */
        @Nullable public Zone zone;
        /** Day of the fire-danger data. */
        @NonNull public String dataDay = "";
        /** True when the verdict rests on stale cached data. */
        public boolean fromStaleCache;
        /** True when some data was missing, so zones or levels may be incomplete. */
        public boolean partial;

        @NonNull
        public String describe() {
            if (zone == null) return status.name();
            return status + " — " + zone.municipio + " (" + zone.dico + "), level " + zone.rcmLevel
                    + " " + IpmaFireDangerService.levelNameEn(zone.rcmLevel)
                    + ", APPS \"" + zone.nomeApps + "\"";
        }
    }

    /** One matched APPS zone (route results may contain several). */
    public static class Zone {
        public String dico, municipio, distrito, nomeApps, perigosidade;
        public boolean art68c;
        public int rcmLevel;                    // IPMA level today (-1 unknown)
        public Status status;                   // per-zone verdict
        /** Route results: index of the first route point seen inside the zone (-1 for points). */
        public int pointIndex = -1;
        public double lat, lon;
    }

    /** Aggregate verdict over a route. */
    public static class RouteResult {
        public Status overall = Status.UNKNOWN;
        @NonNull public final List<Zone> zones = new ArrayList<>();
        @NonNull public String dataDay = "";
        public boolean fromStaleCache;
        public boolean partial;
        /**
         * Counts per-zone verdicts, so it can be non-zero even when zones were cut off by
         * MAX_ZONES.
         */
        public int prohibitedCount() {
            int n = 0;
            for (Zone z : zones) if (z.status == Status.PROHIBITED) n++;
            return n;
        }
    }

    public interface PointCallback {
        void onResult(@NonNull PointResult result);
        void onError(@NonNull String message);
    }

    public interface RouteCallback {
        void onResult(@NonNull RouteResult result);
        void onError(@NonNull String message);
    }

    private final Context appContext;
    private final IpmaFireDangerService ipma;
    private final AppsRepository apps;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker means point and route checks run one at a time, in submission order, so a
     * long route delays later point checks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public PortugalFireRestrictionService(@NonNull Context context,
                                          @NonNull IpmaFireDangerService ipma,
                                          @NonNull AppsRepository apps) {
        // Keeps the application context so a queued task does not hold an Activity alive.
        this.appContext = context.getApplicationContext();
        this.ipma = ipma;
        this.apps = apps;
    }

    public PortugalFireRestrictionService(@NonNull Context context) {
        this(context, new IpmaFireDangerService(), new AppsRepository());
    }

    // ==================== Public API ====================

    public void checkPoint(double lat, double lon, @NonNull PointCallback callback) { checkPoint(lat, lon, true, callback); }

    public void checkPoint(double lat, double lon, boolean allowNetwork, @NonNull PointCallback callback) {
        executor.execute(() -> {
            try {
                final PointResult r = evaluatePoint(appContext, lat, lon, allowNetwork);
                mainHandler.post(() -> callback.onResult(r));
            } catch (Exception e) {
                Log.w(TAG, "checkPoint error: " + e.getMessage());
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void checkRoute(@Nullable List<GpxPoint> points, @NonNull RouteCallback callback) { checkRoute(points, true, callback); }

    public void checkRoute(@Nullable List<GpxPoint> points, boolean allowNetwork, @NonNull RouteCallback callback) {
        // The empty-route error is still posted, so callers always get the callback asynchronously
        // on the main thread.
        if (points == null || points.isEmpty()) { mainHandler.post(() -> callback.onError("Empty route")); return; }
        // snapshot so callers can't mutate the list under us
        final List<GpxPoint> copy = new ArrayList<>(points);
        executor.execute(() -> {
            try {
                final RouteResult r = evaluateRoute(appContext, copy, allowNetwork);
                mainHandler.post(() -> callback.onResult(r));
            } catch (Exception e) {
                Log.w(TAG, "checkRoute error: " + e.getMessage());
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Releases the worker thread. */
    public void shutdown() { executor.shutdownNow(); }

    // ==================== Point verdict ====================

    /** Blocking point verdict; call off the main thread. */
    @NonNull
    public PointResult evaluatePoint(@NonNull Context context, double lat, double lon, boolean allowNetwork) {
        final PointResult out = new PointResult();
        // Returns before any data loading, so points outside the box never touch the network or
        // the caches.
        if (!appliesTo(lat, lon)) { out.status = Status.NOT_APPLICABLE; return out; }

        final boolean rcmReady = ipma.ensureLoaded(context, allowNetwork);
        // Read only after ensureLoaded, so the day and stale flag describe the data just loaded.
        out.dataDay = ipma.getDataPrev();
        out.fromStaleCache = ipma.isFromStaleCache();

        final Set<Long> cells = new TreeSet<>();
        cells.add(AppsRepository.cellKey(lat, lon));
        final AppsRepository.CellData cell = apps.polygonsForCells(context, cells, allowNetwork);
        out.fromStaleCache |= cell.anyStale;
        out.partial = cell.anyMissing || !rcmReady;

        // UNKNOWN only when all three hold. With polygons but no RCM data, art.68-C zones become
        // UNKNOWN one by one. With every cell loaded and empty, the result is OUTSIDE_APPS even
        // without RCM data.
        if (!rcmReady && cell.polygons.isEmpty() && cell.anyMissing) {
            out.status = Status.UNKNOWN;   // nothing usable
            return out;
        }
        // Strongest (most severe) zone wins if polygons overlap.
        Zone best = null;
        for (AppsPolygon p : cell.polygons) {
            // contains takes (lon, lat), x before y; swapping them silently misses every zone.
            if (!p.contains(lon, lat)) continue;
            final Zone z = buildZone(p, lat, lon, rcmReady);
            // Strict > keeps the first polygon when severities tie.
            if (best == null || severity(z.status) > severity(best.status)) best = z;
        }
        if (best == null) {
            out.status = Status.OUTSIDE_APPS;   // no containing zone
        } else {
            out.status = best.status;
            out.zone = best;
        }
        return out;
    }

    // ==================== Route verdict ====================

    /** Blocking route verdict; call off the main thread. */
    @NonNull
    public RouteResult evaluateRoute(@NonNull Context context, @NonNull List<GpxPoint> route, boolean allowNetwork) {
        final RouteResult out = new RouteResult();
        final List<double[]> pts = densify(route);   // [lat, lon]
        final List<double[]> inPT = new ArrayList<>();
        // Samples outside mainland Portugal are dropped here. Zone.pointIndex indexes this
        // filtered, densified list, not the caller's route.
        for (double[] p : pts) if (appliesTo(p[0], p[1])) inPT.add(p);
        if (inPT.isEmpty()) { out.overall = Status.NOT_APPLICABLE; return out; }

        final boolean rcmReady = ipma.ensureLoaded(context, allowNetwork);
        out.dataDay = ipma.getDataPrev();
        out.fromStaleCache = ipma.isFromStaleCache();

        final Set<Long> cells = new TreeSet<>();
        // A TreeSet removes duplicate cells, so each cell is requested once however many samples
        // fall in it.
        for (double[] p : inPT) cells.add(AppsRepository.cellKey(p[0], p[1]));
        final AppsRepository.CellData cell = apps.polygonsForCells(context, cells, allowNetwork);
        out.fromStaleCache |= cell.anyStale;
        out.partial = cell.anyMissing || !rcmReady;
        if (!rcmReady && cell.polygons.isEmpty() && cell.anyMissing) { out.overall = Status.UNKNOWN; return out; }

        // Spatial index over the candidate polygons keeps per-sample work small.
        final Map<Long, List<AppsPolygon>> grid = indexByCell(cell.polygons);
        // Insertion order follows the route, so zones come out in the order they are first
        // entered.
        final Map<String, Zone> hit = new LinkedHashMap<>();   // polygon id -> zone
        // A route inside Portugal that enters no zone reports OUTSIDE_APPS.
        Status overall = Status.OUTSIDE_APPS;
        for (int i = 0; i < inPT.size(); i++) {
            final double[] p = inPT.get(i);
            final List<AppsPolygon> bucket = grid.get(AppsRepository.cellKey(p[0], p[1]));
            if (bucket == null) continue;
            for (AppsPolygon poly : bucket) {
                // Polygons without an id are keyed by dico plus hashCode, so each is still
                // reported once.
                final String key = poly.id != null ? poly.id : (poly.dico + "@" + poly.hashCode());
                // Each zone is recorded once, at its first containing sample; later samples in it
                // are skipped before the costly contains test.
                if (hit.containsKey(key)) continue;
                if (!poly.contains(p[1], p[0])) continue;
                final Zone z = buildZone(poly, p[0], p[1], rcmReady);
                z.pointIndex = i;
                hit.put(key, z);
                if (severity(z.status) > severity(overall)) overall = z.status;
                // The inner break only leaves this bucket; the check after the loop stops the
                // outer scan.
                if (hit.size() >= MAX_ZONES) {
                    Log.w(TAG, "Route hit zone cap (" + MAX_ZONES + ") — extra zones dropped");
                    break;
                }
            }
            if (hit.size() >= MAX_ZONES) break;
        }
        out.zones.addAll(hit.values());
        out.overall = overall;
        Log.d(TAG, "Route: " + out.zones.size() + " APPS zone(s), overall=" + overall
                + ", prohibited=" + out.prohibitedCount() + ", stale=" + out.fromStaleCache);
        return out;
    }

    @NonNull
    private Zone buildZone(@NonNull AppsPolygon p, double lat, double lon, boolean rcmReady) {
        final Zone z = new Zone();
        z.dico = p.dico;
        z.municipio = p.municipio;
        z.distrito = p.distrito;
        z.nomeApps = p.nomeApps;
        z.perigosidade = p.perigosidade;
        z.art68c = p.art68c;
        z.lat = lat;
        z.lon = lon;
        // -1 marks a missing level, which turns an art.68-C zone into UNKNOWN below.
        z.rcmLevel = rcmReady ? ipma.levelForDico(p.dico) : -1;
        // Zones without art.68-C are informational whatever today's level is.
        if (!p.art68c) {
            z.status = Status.INSIDE_APPS_INFO;
        } else if (z.rcmLevel == -1) {
            z.status = Status.UNKNOWN;
        } else if (IpmaFireDangerService.levelProhibits(z.rcmLevel)) {
            z.status = Status.PROHIBITED;
        } else {
            z.status = Status.ALLOWED_TODAY;
        }
        return z;
    }

    // ==================== Geometry helpers ====================

    private static int severity(@NonNull Status s) {
        // ALLOWED_TODAY outranks UNKNOWN, so a route with one allowed zone and one unverifiable
        // zone reports ALLOWED_TODAY overall. NOT_APPLICABLE ranks lowest.
        switch (s) {
            case PROHIBITED: return 5;
            case ALLOWED_TODAY: return 4;
            case UNKNOWN: return 3;
            case INSIDE_APPS_INFO: return 2;
            case OUTSIDE_APPS: return 1;
            default: return 0;
        }
    }

    /** Places each polygon into every 0.2° grid cell its bbox touches, for cheap lookups. */
    @NonNull
    private static Map<Long, List<AppsPolygon>> indexByCell(@NonNull List<AppsPolygon> polygons) {
        final double step = 0.2;
        final Map<Long, List<AppsPolygon>> grid = new HashMap<>();
        for (AppsPolygon p : polygons) {
            // The +90 and +180 offsets keep indices non-negative. For lat 38.7 and lon -9.1: i =
            // floor(128.7/0.2) = 643, j = floor(170.9/0.2) = 854, key = 64300854. j stays at most
            // 1800, below the 100000 multiplier, so keys never collide.
            final long i0 = (long) Math.floor((p.minLat + 90.0) / step);
            final long i1 = (long) Math.floor((p.maxLat + 90.0) / step);
            final long j0 = (long) Math.floor((p.minLon + 180.0) / step);
            final long j1 = (long) Math.floor((p.maxLon + 180.0) / step);
            // A polygon is added to every cell its bbox spans, so a sample in any of those cells
            // finds it.
            for (long i = i0; i <= i1; i++) for (long j = j0; j <= j1; j++) {
                final long key = i * 100_000L + j;
                List<AppsPolygon> bucket = grid.get(key);
                if (bucket == null) { bucket = new ArrayList<>(); grid.put(key, bucket); }
                bucket.add(p);
            }
        }
        return grid;
    }

    /**
     * Densifies a route into [lat,lon] samples (endpoints included), spaced
     * SAMPLE_SPACING_KM apart, or wider for long routes to stay near MAX_SAMPLES.
     */
    @NonNull
    private static List<double[]> densify(@NonNull List<GpxPoint> route) {
        final List<double[]> out = new ArrayList<>();
        if (route.isEmpty()) return out;
        if (route.size() == 1) { out.add(new double[]{route.get(0).getLat(), route.get(0).getLon()}); return out; }
        double total = 0;
        for (int i = 1; i < route.size(); i++) {
            total += fastDistanceKm(route.get(i - 1).getLat(), route.get(i - 1).getLon(),
                    route.get(i).getLat(), route.get(i).getLon());
        }
        // Up to 240 km (6000 × 0.040) samples stay 40 m apart. A 400 km route gets 400/6000 ≈ 66.7
        // m spacing.
        final double spacing = Math.max(SAMPLE_SPACING_KM, total / (double) MAX_SAMPLES);
        final double lat0 = route.get(0).getLat(), lon0 = route.get(0).getLon();
        out.add(new double[]{lat0, lon0});
        for (int i = 1; i < route.size(); i++) {
            final double aLat = route.get(i - 1).getLat(), aLon = route.get(i - 1).getLon();
            final double bLat = route.get(i).getLat(), bLon = route.get(i).getLon();
            final double segKm = fastDistanceKm(aLat, aLon, bLat, bLon);
            // A zero-length segment gives 0 steps, so the division below never runs with segKm =
            // 0.
            final int steps = (int) Math.floor(segKm / spacing);
            for (int s = 1; s <= steps; s++) {
                final double f = (s * spacing) / segKm;
                // Stops a rounded-up last step from repeating or overshooting endpoint b, which is
                // added next.
                if (f >= 1.0) break;
                out.add(new double[]{aLat + (bLat - aLat) * f, aLon + (bLon - aLon) * f});
            }
            out.add(new double[]{bLat, bLon});
            // Checked only after whole segments and counts only interpolated samples (the i + 1
            // route points added so far are excluded), so every route point is always kept.
            if (out.size() - (i + 1) > MAX_SAMPLES + 8) return out;   // hard cap (defensive)
        }
        return out;
    }

    /**
     * Equirectangular approximation with a 6371 km mean radius; it is adequate for short segments.
     * 0.01° of latitude comes to about 1.11 km.
     */
    private static double fastDistanceKm(double lat1, double lon1, double lat2, double lon2) {
        final double meanLat = Math.toRadians((lat1 + lat2) / 2.0);
        final double dx = Math.toRadians(lon2 - lon1) * Math.cos(meanLat);
        final double dy = Math.toRadians(lat2 - lat1);
        return 6371.0 * Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Bounds are inclusive; points exactly on the box edge count as Portugal.
     */
    public static boolean appliesTo(double lat, double lon) {
        return lat >= PT_MIN_LAT && lat <= PT_MAX_LAT && lon >= PT_MIN_LON && lon <= PT_MAX_LON;
    }
}
