package com.renvaren.dmdplayground.hub.signature;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.PreRenderedData;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a GPX into the sampled centerline polyline the phone uses to track coverage progress.
 * A centerline that grows past {@link #MAX_CENTERLINE_SAMPLES} is dropped (an empty sample list is
 * returned) and a warning is logged.
 */
public final class CenterlineSampler {

    private static final String TAG = "CenterlineSampler";

    /** Resample step along the centerline (m). */
    public static final double SAMPLE_INTERVAL_M = 50.0;
    /**
     * "Covered" tolerance (m) — a driven GPS point marks any centerline sample within this of it.
     */
    public static final double COVERAGE_TOLERANCE_M = 100.0;
    /**
     * Maximum centerline samples. Above this the sampler gives up and returns an empty list, so no
     * client-side coverage tracking happens for that track.
     */
    public static final int MAX_CENTERLINE_SAMPLES = 25000;
    /**
     * Max consecutive input-vertex gap to treat as a real straight segment (m). A larger gap is taken
     * as a recording discontinuity and is not interpolated across.
     */
    public static final double MAX_INPUT_SEGMENT_M = 250.0;
    /** Minimum spacing (m) between kept breadcrumb trail points. */
    public static final double TRAIL_DEDUP_SPACING_M = 25.0;
    /** Cap on the number of kept breadcrumb trail points. */
    public static final int TRAIL_MAX_POINTS = 10000;

    private CenterlineSampler() {
    }

    /**
     * Flatten a GPX into its raw geometry vertices as {@code {lat, lon}}: every trackpoint of every
     * track segment plus each route's path — its calculated points when available, else its
     * pre-rendered calculated points, else its raw route points.
     */
    @NonNull
    public static List<double[]> flatten(@Nullable GpxFile file) {
        // Tracks are appended before routes. flatten(List) gives the same vertex order only
        // because snapshotPointLists also adds tracks first, then routes.
        List<double[]> pts = new ArrayList<>();
        if (file == null) {
            return pts;
        }
        if (file.getTracks() != null) {
            for (GpxTrack t : file.getTracks()) {
                if (t == null || t.getSegments() == null) continue;
                for (List<GpxPoint> seg : t.getSegments()) {
                    if (seg == null) continue;
                    for (GpxPoint p : seg) {
                        if (p == null) continue;
                        pts.add(new double[]{p.getLat(), p.getLon()});
                    }
                }
            }
        }
        if (file.getRoutes() != null) {
            for (GpxRoute r : file.getRoutes()) {
                if (r == null) continue;
                List<GpxPoint> path = routeCenterlineGeometry(r);
                if (path == null) continue;
                for (GpxPoint p : path) {
                    if (p == null) continue;
                    pts.add(new double[]{p.getLat(), p.getLon()});
                }
            }
        }
        return pts;
    }

    /**
     * Snapshot a GPX's point lists piece by piece, <em>without</em> flattening them into one
     * cloud: one copied list per non-empty track segment, then one per route path (same route
     * geometry choice as {@link #flatten(GpxFile)}).
     *
     * <p>Returns an empty list when the file is null or has no points.
     */
    @NonNull
    public static List<List<GpxPoint>> snapshotPointLists(@Nullable GpxFile file) {
        List<List<GpxPoint>> lists = new ArrayList<>();
        if (file == null) {
            return lists;
        }
        if (file.getTracks() != null) {
            for (GpxTrack t : file.getTracks()) {
                if (t == null || t.getSegments() == null) continue;
                for (List<GpxPoint> seg : t.getSegments()) {
                    if (seg == null || seg.isEmpty()) continue;
                    lists.add(new ArrayList<>(seg));
                }
            }
        }
        if (file.getRoutes() != null) {
            for (GpxRoute r : file.getRoutes()) {
                if (r == null) continue;
                List<GpxPoint> path = routeCenterlineGeometry(r);
                if (path == null || path.isEmpty()) continue;
                lists.add(new ArrayList<>(path));
            }
        }
        return lists;
    }

    /**
     * Flatten per-piece snapshots (see {@link #snapshotPointLists}) to {@code {lat, lon}}
     * vertices in the same order {@link #flatten(GpxFile)} would produce. Returns a fresh list.
     */
    @NonNull
    public static List<double[]> flatten(@Nullable List<List<GpxPoint>> lists) {
        if (lists == null) {
            return new ArrayList<>();
        }
        int n = 0;
        for (List<GpxPoint> l : lists) {
            if (l != null) n += l.size();
        }
        // Presized to the total point count. Null points inside a list are still skipped, so the
        // final size can be smaller.
        List<double[]> pts = new ArrayList<>(n);
        for (List<GpxPoint> l : lists) {
            if (l == null) continue;
            for (GpxPoint p : l) {
                if (p == null) continue;
                pts.add(new double[]{p.getLat(), p.getLon()});
            }
        }
        return pts;
    }

    /**
     * Route path preference: calculated points only when there are at least two, then pre-rendered
     * calculated points, then raw route points. Returns null when none has points, so callers skip
     * the route.
     */
    @Nullable
    private static List<GpxPoint> routeCenterlineGeometry(@NonNull GpxRoute route) {
        List<GpxPoint> calculated = route.getCalculatedPoints();
        if (calculated != null && calculated.size() >= 2) {
            return calculated;
        }

        PreRenderedData preRendered = route.getPreRendered();
        if (preRendered != null && preRendered.hasCalculatedPoints()) {
            return preRendered.getCalculatedPoints();
        }

        List<GpxPoint> routePoints = route.getPoints();
        if (routePoints != null && !routePoints.isEmpty()) {
            return routePoints;
        }
        return null;
    }

    /** Resample the vertex polyline at {@link #SAMPLE_INTERVAL_M}; see {@link #sample(List, double)}. */
    @NonNull
    public static List<double[]> sample(@NonNull List<double[]> verts) {
        return sample(verts, SAMPLE_INTERVAL_M);
    }

    /**
     * Resample the vertex polyline to a uniform {@code stepMeters} spacing. Always emits the first
     * vertex; then walks segment by segment, emitting a linearly-interpolated point each time the
     * walked distance crosses a multiple of {@code stepMeters} (spacing continues across segment
     * joins). The final vertex is NOT forced, so all samples are (near-)equidistant. A segment
     * longer than {@link #MAX_INPUT_SEGMENT_M} is not interpolated: its end vertex is kept and the
     * spacing restarts from it. Returns an empty list if more than {@link #MAX_CENTERLINE_SAMPLES}
     * samples accumulate.
     */
    @NonNull
    public static List<double[]> sample(@NonNull List<double[]> verts, double stepMeters) {
        List<double[]> out = new ArrayList<>();
        // Fewer than two vertices gives no samples at all, not even the first vertex. A zero or
        // negative step would keep remaining from ever moving past the walked distance.
        if (verts == null || verts.size() < 2 || stepMeters <= 0) {
            return out;
        }
        out.add(new double[]{verts.get(0)[0], verts.get(0)[1]});

        // Walked distance of the next sample, and walked distance at the start of the current segment.
        double remaining = stepMeters;
        double traversed = 0.0;
        double lat0 = verts.get(0)[0];
        double lon0 = verts.get(0)[1];

        for (int i = 1; i < verts.size(); i++) {
            // Checked before each vertex is consumed, so exactly MAX_CENTERLINE_SAMPLES is still
            // accepted. Once over, everything is discarded rather than truncated.
            if (out.size() > MAX_CENTERLINE_SAMPLES) {
                Log.w(TAG, "Centerline exceeds " + MAX_CENTERLINE_SAMPLES + " samples — track too large for "
                        + "client-side signature tracking; skipping (server still judges any POST)");
                return new ArrayList<>();
            }
            double lat1 = verts.get(i)[0];
            double lon1 = verts.get(i)[1];
            double seg = haversineMeters(lat0, lon0, lat1, lon1);
            // Repeated vertices give a zero-length segment. Skipping them keeps the division by
            // seg below from dividing by zero.
            if (seg <= 0) {
                lat0 = lat1;
                lon0 = lon1;
                continue;
            }
            // For example, after a 400 m jump the end vertex is emitted as a sample, and the next
            // interpolated point lands 50 m past it instead of on the old spacing.
            if (seg > MAX_INPUT_SEGMENT_M) {
                // Gap too large to interpolate across: keep the vertex and restart the spacing from it.
                out.add(new double[]{lat1, lon1});
                remaining = stepMeters;
                traversed = 0.0;
                lat0 = lat1;
                lon0 = lon1;
                continue;
            }
            // remaining is the walked distance of the next sample. Example with step 50: a 120 m
            // first segment emits at f=50/120 and f=100/120, leaving remaining=150 and
            // traversed=120. A following 40 m segment then emits at f=(150-120)/40=0.75.
            while (remaining <= traversed + seg) {
                double f = (remaining - traversed) / seg;
                // Interpolates linearly in lat/lon degrees, treating distance along the segment as
                // proportional to f.
                out.add(new double[]{lat0 + (lat1 - lat0) * f, lon0 + (lon1 - lon0) * f});
                remaining += stepMeters;
            }
            traversed += seg;
            lat0 = lat1;
            lon0 = lon1;
        }
        return out;
    }

    /** Haversine great-circle distance in metres on a spherical earth. */
    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        final double r = EARTH_RADIUS_M;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 form of the haversine, equal to 2·asin(√a) for a in 0..1.
        return r * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Earth radius used by {@link #haversineMeters}. */
    public static final double EARTH_RADIUS_M = 6_371_000.0;
}
