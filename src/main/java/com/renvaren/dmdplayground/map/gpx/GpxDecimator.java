package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Centralised decimator for imported GPX. Applies two steps in order:
 *
 *   <ol>
 *     <li>Douglas-Peucker with a 1 m linear tolerance, applied per connected
 *         segment / per route. Never crosses a segment boundary, so multi-segment
 *         tracks stay split.</li>
 *     <li>Hard point cap (default 120 000). If the total point count is over the
 *         cap after step 1, equal-stride decimation reduces to the cap. First +
 *         last points are always preserved. Already-under-cap files are a no-op.</li>
 *   </ol>
 */
public final class GpxDecimator {

    /** Linear perpendicular-distance tolerance for Douglas-Peucker (metres). */
    public static final double DP_TOLERANCE_METERS = 1.0;

    /** Hard cap on points per imported file after both passes. */
    public static final int HARD_MAX_POINTS = 120_000;

    /** Point count above which a file is considered oversized. */
    public static final int OVERSIZED_POINT_THRESHOLD = 50_000;

    private GpxDecimator() {}

    /**
     * Run DP + hard cap on every segment / route of {@code file}, in-place.
     * Returns the new total point count. Heavy work, best run off the UI thread.
     *
     * @param file file to decimate; tracks/routes are mutated in place
     * @return total points after decimation
     */
    public static int decimateInPlace(GpxFile file) {
        return decimateInPlace(file, DP_TOLERANCE_METERS, HARD_MAX_POINTS);
    }

    /**
     * Variant with explicit tolerance + cap.
     */
    public static int decimateInPlace(GpxFile file, double toleranceMeters, int hardCap) {
        if (file == null) return 0;
        // Nothing to do on an empty file. The return value is always the post-pass total.
        int rawTotal = file.getTotalPointCount();
        if (rawTotal == 0) return 0;

        // Pass 1 → DP per segment / per route.
        for (GpxTrack track : file.getTracks()) {
            for (List<GpxPoint> segment : track.getSegments()) {
                // DP runs on each list separately, so segment and route endpoints are never merged
                // or dropped.
                simplifyInPlace(segment, toleranceMeters);
            }
        }
        for (GpxRoute route : file.getRoutes()) {
            simplifyInPlace(route.getPoints(), toleranceMeters);
            simplifyInPlace(route.getCalculatedPoints(), toleranceMeters);
        }

        // Pass 2 → hard cap on the now-DP-reduced total.
        int afterDp = file.getTotalPointCount();
        // A cap below 2 disables pass 2, since a thinned list must still hold both endpoints.
        if (hardCap < 2 || afterDp <= hardCap) {
            return afterDp;
        }
        // Ceiling division. With 250 000 points and a cap of 120 000 the stride is 3, keeping
        // about 83 334 points plus the last point of each list.
        int stride = (afterDp + hardCap - 1) / hardCap;
        if (stride < 2) return afterDp;
        for (GpxTrack track : file.getTracks()) {
            for (List<GpxPoint> segment : track.getSegments()) {
                strideInPlace(segment, stride);
            }
        }
        for (GpxRoute route : file.getRoutes()) {
            strideInPlace(route.getPoints(), stride);
            strideInPlace(route.getCalculatedPoints(), stride);
        }
        return file.getTotalPointCount();
    }

    /**
     * Standalone Douglas-Peucker on a list using metric distances. The input list
     * is mutated in place. No-op for lists smaller than 3 or non-positive tolerance.
     */
    private static void simplifyInPlace(List<GpxPoint> points, double toleranceMeters) {
        int n = points == null ? 0 : points.size();
        if (n < 3 || toleranceMeters <= 0.0) return;

        // Project lat/lon to a local metric plane once (cheap equirectangular),
        // then run iterative Douglas-Peucker without per-step Math.toRadians.
        double lat0 = points.get(0).getLat();
        // 111 320 m is one degree at the equator. Longitude scale is fixed at the first point's
        // latitude, which holds for locally compact lists.
        double metersPerDegreeLon = 111_320.0 * Math.cos(Math.toRadians(lat0));
        double metersPerDegreeLat = 111_320.0;

        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            xs[i] = points.get(i).getLon() * metersPerDegreeLon;
            ys[i] = points.get(i).getLat() * metersPerDegreeLat;
        }

        boolean[] keep = dpKeepMask(xs, ys, toleranceMeters);

        // Compact in place: build filtered list and clear+addAll for simplicity.
        List<GpxPoint> kept = new ArrayList<>(n / 4 + 2);
        for (int i = 0; i < n; i++) {
            if (keep[i]) kept.add(points.get(i));
        }
        points.clear();
        points.addAll(kept);
    }

    /**
     * Standalone Douglas–Peucker for lat/lon lists; returns a new list when decimation applies,
     * or the same {@code points} instance when the list is &lt;3 points, tolerance ≤ 0, or DP
     * keeps every vertex (nothing removed).
     */
    public static List<GeoPoint> dpDecimateGeo(List<GeoPoint> points, double toleranceMeters) {
        int n = points == null ? 0 : points.size();
        if (n < 3 || toleranceMeters <= 0.0) return points;

        // The projection here is the same as in simplifyInPlace, so both paths keep the same
        // indices for the same tolerance.
        double lat0 = points.get(0).getLatitude();
        double metersPerDegreeLon = 111_320.0 * Math.cos(Math.toRadians(lat0));
        double metersPerDegreeLat = 111_320.0;

        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            xs[i] = points.get(i).getLongitude() * metersPerDegreeLon;
            ys[i] = points.get(i).getLatitude() * metersPerDegreeLat;
        }

        boolean[] keep = dpKeepMask(xs, ys, toleranceMeters);
        int keepCount = 0;
        for (boolean k : keep) {
            if (k) keepCount++;
        }
        // Returning the same instance lets callers detect "nothing removed" by identity.
        if (keepCount >= n) {
            return points;
        }

        List<GeoPoint> kept = new ArrayList<>(keepCount);
        for (int i = 0; i < n; i++) {
            if (keep[i]) kept.add(points.get(i));
        }
        return kept;
    }

    /** Mark which indices survive Douglas-Peucker (endpoints always kept). */
    private static boolean[] dpKeepMask(double[] xs, double[] ys, double toleranceMeters) {
        int count = xs.length;
        boolean[] keep = new boolean[count];
        if (count == 0) return keep;

        // Iterative DP using an explicit stack of (start, end) ranges so very long
        // tracks don't blow the call stack like the recursive form would.
        keep[0] = true;
        // With one point, both writes hit index 0. Endpoints are marked before any range is
        // examined.
        keep[count - 1] = true;
        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, count - 1});

        while (!stack.isEmpty()) {
            int[] range = stack.pop();
            int start = range[0];
            int end = range[1];
            // A range with no interior point has nothing to test.
            if (end - start < 2) continue;

            double x0 = xs[start];
            double y0 = ys[start];
            double x1 = xs[end];
            double y1 = ys[end];
            double dx = x1 - x0;
            double dy = y1 - y0;
            double segLenSq = dx * dx + dy * dy;
            // Zero-length baseline (e.g. a closed loop): rank points by distance to the start.
            boolean degenerate = segLenSq < 1e-9;

            // Rank by the unnormalised cross product; divide only for the winner.
            double maxD = -1;
            int maxIdx = -1;
            for (int i = start + 1; i < end; i++) {
                double d;
                if (degenerate) {
                    d = Math.hypot(xs[i] - x0, ys[i] - y0);
                } else {
                    // |cross| / |baseline| is the perpendicular distance to the baseline's line.
                    // The divisor is constant within a range, so the ranking needs no division.
                    d = Math.abs((xs[i] - x0) * dy - (ys[i] - y0) * dx);
                }
                if (d > maxD) {
                    maxD = d;
                    maxIdx = i;
                }
            }
            if (maxIdx == -1) continue;

            double maxDist = degenerate ? maxD : maxD / Math.sqrt(segLenSq);
            if (maxDist > toleranceMeters) {
                keep[maxIdx] = true;
                // The child ranges share maxIdx as an endpoint, which is already marked kept.
                stack.push(new int[]{start, maxIdx});
                stack.push(new int[]{maxIdx, end});
            }
        }
        return keep;
    }

    /**
     * Equal-stride thinning. Keeps every {@code stride}-th point plus the first
     * and last point so endpoints stay exact.
     */
    private static void strideInPlace(List<GpxPoint> points, int stride) {
        if (points == null || stride < 2) return;
        int n = points.size();
        // Lists of one or two points are left whole so endpoints survive.
        if (n <= 2) return;

        List<GpxPoint> kept = new ArrayList<>(n / stride + 2);
        for (int i = 0; i < n; i += stride) {
            kept.add(points.get(i));
        }
        // Always include the terminal point so polyline endpoints stay correct.
        if (kept.get(kept.size() - 1) != points.get(n - 1)) {
            kept.add(points.get(n - 1));
        }
        points.clear();
        points.addAll(kept);
    }

}
