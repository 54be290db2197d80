package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Road-style curve detection for the Track Nav feature.
 *
 * A buffered approach to bearing-change detection:
 *   1. Sample the track polyline at a fixed arc-length step (10 m).
 *   2. Compute the bearing of each consecutive segment, then the signed
 *      bearing change of each step (normalized to (-180, 180]).
 *   3. Smooth the per-step bearing change with a moving average so that a
 *      single sharp spike doesn't trip the detector.
 *   4. Walk the smoothed signal. When it enters a turn (rolling above
 *      {@code ENTER_DEG_PER_STEP}), emit a Curve from entry until the
 *      same-direction signal stays below {@code CONTINUE_DEG_PER_STEP}
 *      for more than {@code MAX_GAP_STEPS} steps, or an opposite-direction
 *      step reaches {@code OPPOSITE_CLOSE_DEG}.
 */
public final class TrackNavCurveDetector {

    /** Sample step along the track polyline (m). */
    private static final double SAMPLE_STEP_M = 10.0;
    /** Curve ENTRY threshold (deg/step). Higher = needs clearer start. */
    private static final double ENTER_DEG_PER_STEP = 3.5;
    /** Curve CONTINUE threshold (deg/step). A step is treated as still-
     *  curving if |bc| ≥ this in the curve's direction.
     */
    private static final double CONTINUE_DEG_PER_STEP = 2.0;
    /** Opposite-direction bearing change (deg/step) that ends a curve
     *  immediately. */
    private static final double OPPOSITE_CLOSE_DEG = 4.0;
    /** Number of consecutive sub-threshold steps tolerated inside a curve
     *  before it is considered finished.
     */
    private static final int    MAX_GAP_STEPS          = 2;
    /** Minimum total bearing change (deg) for a curve. */
    private static final double MIN_TOTAL_ANGLE_DEG    = 30.0;
    /** Smoothing window (steps, one-sided) for the bearing-change signal. */
    private static final int    SMOOTH_WINDOW_STEPS    = 2;

    /**
     * Number of extra samples included before entry and after exit in the
     * baked curve geometry.
     */
    private static final int GEOMETRY_LEAD_SAMPLES = 3;

    private TrackNavCurveDetector() {}

    /** Detects curves between the current position and position +
     *  lookAhead, walking along the track in the given direction. */
    public static List<Curve> detect(GpxProgressTracker.TunnelSnapshot snap,
                                     int direction,
                                     double currentTrackPosM,
                                     double lookAheadM) {
        // A track needs at least two points and two cumulative distances to be sampled. Anything
        // less gives Collections.emptyList(), which is immutable, so callers must not add to the
        // result.
        if (snap == null || snap.linePoints == null || snap.linePoints.size() < 2
                || snap.cumDistM == null || snap.cumDistM.length < 2) {
            return Collections.emptyList();
        }
        // The start is clamped into [0, totalLengthM], so a position off either end starts
        // sampling at that end.
        double minPos = Math.max(0.0, Math.min(snap.totalLengthM, currentTrackPosM));
        double endPos = (direction >= 0)
                ? Math.min(snap.totalLengthM, minPos + lookAheadM)
                : Math.max(0.0, minPos - lookAheadM);
        // One sample per full 10 m, plus the start: a 200 m look-ahead gives 21 samples. Near a
        // track end the span shrinks with endPos. direction multiplies the step below, so only +1
        // or -1 keeps the 10 m spacing.
        int sampleCount = (int) (Math.abs(endPos - minPos) / SAMPLE_STEP_M) + 1;
        // Five samples (a 40 m span) is the least that yields four segments and the three
        // bearing-change steps checked below.
        if (sampleCount < 5) return Collections.emptyList();

        double[] sampleLat    = new double[sampleCount];
        double[] sampleLon    = new double[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            double track = minPos + direction * i * SAMPLE_STEP_M;
            double[] ll = GpxProgressTracker.lookupCoordsAlongLine(snap, track);
            // One failed lookup abandons the whole detection rather than leave a hole in the
            // evenly spaced samples.
            if (ll == null) return Collections.emptyList();
            sampleLat[i]  = ll[0];
            sampleLon[i]  = ll[1];
        }

        // 1) Bearing on each segment (degrees, 0 = north).
        double[] segBearing = new double[sampleCount - 1];
        for (int i = 0; i < sampleCount - 1; i++) {
            segBearing[i] = bearingDeg(sampleLat[i], sampleLon[i],
                                       sampleLat[i + 1], sampleLon[i + 1]);
        }
        // 2) Bearing change per "step" (= turn at sample i+1, between
        //    segment i and segment i+1). Normalise to (-180, 180].
        int stepCount = segBearing.length - 1;
        if (stepCount < 3) return Collections.emptyList();
        double[] bc = new double[stepCount];
        for (int i = 0; i < stepCount; i++) {
            // Without normalising, a turn across north such as 350° to 10° would read -340 instead
            // of +20.
            bc[i] = normalizeDeg(segBearing[i + 1] - segBearing[i]);
        }
        // 3) Symmetric moving average, with the window clipped at the ends.
        //    Keeps the sign information so direction detection still works
        //    after smoothing.
        double[] smoothed = new double[stepCount];
        for (int i = 0; i < stepCount; i++) {
            // Near the ends the window is clipped, so fewer steps are averaged: smoothed[0] is the
            // mean of bc[0..2], while an interior step is the mean of five.
            int a = Math.max(0, i - SMOOTH_WINDOW_STEPS);
            int b = Math.min(stepCount - 1, i + SMOOTH_WINDOW_STEPS);
            double sum = 0;
            for (int j = a; j <= b; j++) sum += bc[j];
            smoothed[i] = sum / (b - a + 1);
        }

        // 4) Walk: when |smoothed| ≥ ENTER, start a curve. Continue while
        //    steps in the same sign stay at or above CONTINUE. Allow up to
        //    MAX_GAP_STEPS consecutive weaker steps; an opposite-sign step
        //    of at least OPPOSITE_CLOSE_DEG ends the curve (inflection
        //    between opposite curves).
        List<Curve> out = new ArrayList<>();
        // Ids depend on the identity of the point list, so they only match between calls made on
        // the same list instance.
        long baseId = System.identityHashCode(snap.linePoints);
        int i = 0;
        // Entry needs step i and step i+1, so the scan stops one short of the last step.
        while (i < stepCount - 1) {
            // A curve starts only on two consecutive same-sign steps, the first at least ENTER and
            // the second at least CONTINUE. A zero value has no sign and never starts one.
            if (Math.abs(smoothed[i]) < ENTER_DEG_PER_STEP
                    || Math.abs(smoothed[i + 1]) < CONTINUE_DEG_PER_STEP
                    || !sameSign(smoothed[i], smoothed[i + 1])) {
                i++;
                continue;
            }
            // Bearings grow clockwise, so a positive change is a right turn (+1) and a negative
            // one is a left turn (-1).
            int dir = smoothed[i] > 0 ? +1 : -1;
            // One-pass walk. Track max over the run WITH its argmax —
            // this index serves as the apex, while endIdx marks where
            // the curve ends.
            double max   = Math.max(Math.abs(smoothed[i]), Math.abs(smoothed[i + 1]));
            int maxIdx   = Math.abs(smoothed[i + 1]) > Math.abs(smoothed[i]) ? i + 1 : i;
            int endIdx   = i + 1;
            int gap      = 0;
            for (int k = i + 2; k < stepCount; k++) {
                double s = smoothed[k];
                // A genuine inflection — opposite sign at or above
                // OPPOSITE_CLOSE_DEG. Stop walking immediately; the
                // curve's exit is at the last good step.
                if (!sameSign(s, dir) && Math.abs(s) >= OPPOSITE_CLOSE_DEG) break;
                if (sameSign(s, dir) && Math.abs(s) >= CONTINUE_DEG_PER_STEP) {
                    if (Math.abs(s) > max) {
                        max    = Math.abs(s);
                        maxIdx = k;
                        endIdx = k;          // new max extends the curve
                    } else {
                        endIdx = k;
                    }
                    gap = 0;
                } else {
                    // Below CONTINUE, or opposite sign but smaller than
                    // OPPOSITE_CLOSE_DEG (treated the same as a dip).
                    gap++;
                    // Gap steps never move endIdx, so up to two weak trailing steps are left out
                    // of the curve. The third one stops the walk.
                    if (gap > MAX_GAP_STEPS) break;
                }
            }
            // Sum bearing change over the curve (segment-precise).
            double totalDeg = 0;
            // The total sums the raw, unsmoothed changes from step i to endIdx. A run that only
            // looks strong after smoothing is still dropped if it turns less than 30°.
            for (int k = i; k <= endIdx; k++) totalDeg += bc[k];
            double absTot = Math.abs(totalDeg);

            // A run that misses the minimum angle is discarded, yet the scan still resumes after
            // endIdx. Its steps cannot seed another curve.
            if (absTot >= MIN_TOTAL_ANGLE_DEG) {
                // Step k is the turn at sample k+1, so the curve spans samples i+1 to endIdx+1,
                // clipped to the last sample.
                int endSample = Math.min(sampleCount - 1, endIdx + 1);
                double cumEntry = minPos + direction * (i + 1) * SAMPLE_STEP_M;
                // Representative min radius from the largest local
                // bearing-change rate over the curve — we use the max
                // *absolute* smoothed value seen.
                double maxRateDegPerStep = max;
                // Radius is arc length over turn angle. For example, 5°/step is 0.0873 rad over 10
                // m, about 115 m. The 0.5° floor caps the radius near 1146 m. Because max comes
                // from the smoothed signal, it can be lower than the sharpest raw step, which
                // gives a larger radius.
                double minRadiusM = SAMPLE_STEP_M / Math.toRadians(
                        Math.max(0.5, maxRateDegPerStep));
                int difficulty = rateDifficulty(minRadiusM, absTot);
                float[] geom = buildGeometry(sampleLat, sampleLon, i + 1, endSample, sampleCount);
                // Apex — sample centred on where smoothed[] peaked,
                // not on the geometric mid-of-curve.
                int apexCenterIdx = Math.min(sampleCount - 1, maxIdx + 1);
                double apexCumM = minPos + direction * apexCenterIdx * SAMPLE_STEP_M;
                long id = baseId * 31L + Math.round(cumEntry / SAMPLE_STEP_M);
                // The id is doubled and gets +1 for right turns, so a left and a right curve from
                // the same entry sample never share an id. The length counts whole samples from
                // entry to exit: entry sample 3 and exit sample 9 give 60 m.
                out.add(new Curve(
                        id * 2 + (dir > 0 ? 1 : 0),
                        cumEntry,
                        minPos + direction * endSample * SAMPLE_STEP_M,
                        dir,
                        absTot,
                        minRadiusM,
                        (endSample - (i + 1)) * SAMPLE_STEP_M,
                        difficulty,
                        geom,
                        sampleLat[apexCenterIdx],
                        sampleLon[apexCenterIdx],
                        apexCumM));
            }
            // Continue scanning past the curve.
            i = endIdx + 1;
        }
        return out;
    }

    public static final class Curve {
        /**
         * Odd ids are right turns, even ids left turns.
         */
        public final long   id;
        /** Arc length where the road starts bending. */
        public final double entryCumM;
        /** Arc length where the curve ends. */
        public final double exitCumM;
        /** +1 right, −1 left. */
        public final int    direction;
        /** Absolute total bearing change across the curve, degrees. */
        public final double totalAngleDeg;
        /** Representative min radius from local bearing change. */
        public final double minRadiusM;
        /** Curve path length, metres. */
        public final double lengthM;
        /** 1 (gentle) ... 5 (very tight). */
        public final int    difficulty;
        /** Pre-computed geometry for the top-down path render. Rotated so
         *  the initial chord points forward, normalised into a square
         *  [0,1]² box with the aspect ratio preserved. Pairs of (x, y),
         *  with y flipped so forward is up. Empty for near-degenerate
         *  curves (< 2 usable samples). */
        public final float[] geometry;
        /** Apex = sample with the HIGHEST |bearingChange| in the smoothed
         *  signal that birthed this curve, not the geometric mid-curve
         *  position.
         */
        public final double   apexLat;
        public final double   apexLon;
        public final double   apexCumM;

        /**
         * Package-private, so only code in this package builds curves.
         */
        Curve(long id, double entryCumM, double exitCumM, int direction,
              double totalAngleDeg, double minRadiusM, double lengthM,
              int difficulty, float[] geometry,
              double apexLat, double apexLon, double apexCumM) {
            this.id = id;
            this.entryCumM = entryCumM;
            this.exitCumM = exitCumM;
            this.direction = direction;
            this.totalAngleDeg = totalAngleDeg;
            this.minRadiusM = minRadiusM;
            this.lengthM = lengthM;
            this.difficulty = difficulty;
            this.geometry = geometry;
            this.apexLat = apexLat;
            this.apexLon = apexLon;
            this.apexCumM = apexCumM;
        }
    }

    // ─── Helpers ─────────────────────────────────────────────────────────

    /**
     * Project {@code [startIdx ... endIdx]} into a local frame so the path
     * can be rendered top-down regardless of how the curve was oriented in
     * world space. The path is rotated so the chord over its first samples
     * is vertical, and it includes a small lead-in before entry and
     * lead-out after exit.
     */
    private static float[] buildGeometry(double[] sLat, double[] sLon,
                                         int startIdx, int endIdx,
                                         int totalSamples) {
        final int lead = GEOMETRY_LEAD_SAMPLES;
        // Lead-in and lead-out are clipped to the sampled range, so curves near either end get a
        // shorter margin.
        final int geomStart = Math.max(0, startIdx - lead);
        final int geomEnd   = Math.min(totalSamples - 1, endIdx + lead);
        int n = geomEnd - geomStart + 1;
        // Fewer than two points cannot define a forward axis.
        if (n < 2) return new float[0];

        // Equirectangular → local metre frame anchored at the first point.
        double lat0 = sLat[geomStart];
        double lon0 = sLon[geomStart];
        double mPerDegLat = 111_320.0;
        // A degree of longitude shrinks with cos(latitude). The scale taken at the first point is
        // used for the whole short path.
        double mPerDegLon = mPerDegLat * Math.cos(Math.toRadians(lat0));
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = (sLon[geomStart + i] - lon0) * mPerDegLon;
            y[i] = (sLat[geomStart + i] - lat0) * mPerDegLat;
        }

        // Forward axis = chord from the first point to the sample two
        // steps in (or the last one on very short paths).
        int fwdIdx = Math.min(2, n - 1);
        double fx = x[fwdIdx] - x[0];
        double fy = y[fwdIdx] - y[0];
        // The rotation below maps the chord (fx, fy) to (0, length), straight ahead on +y.
        double fAngle = Math.atan2(fx, fy);   // atan2 so "north = 0"
        double cosA = Math.cos(fAngle);
        double sinA = Math.sin(fAngle);

        // Rotate into "forward = y, cross-track = x".
        double[] xr = new double[n];
        double[] yr = new double[n];
        double minX = Double.MAX_VALUE,  maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE,  maxY = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double px = x[i] * cosA - y[i] * sinA;   // cross-track
            double py = x[i] * sinA + y[i] * cosA;   // forward
            xr[i] = px; yr[i] = py;
            if (px < minX) minX = px; if (px > maxX) maxX = px;
            if (py < minY) minY = py; if (py > maxY) maxY = py;
        }

        // Uniform-scale to fit the longest side into [0,1]² then centre
        // the short side. This preserves the path's real aspect ratio.
        double rangeX = Math.max(1e-6, maxX - minX);
        double rangeY = Math.max(1e-6, maxY - minY);
        // Example: rangeX 20 m and rangeY 80 m give inv = 1/80, so y fills [0,1], x spans 0.25 and
        // offX = 0.375 centres it.
        double inv    = 1.0 / Math.max(rangeX, rangeY);
        double offX   = (1.0 - rangeX * inv) * 0.5;
        double offY   = (1.0 - rangeY * inv) * 0.5;

        float[] out = new float[n * 2];
        for (int i = 0; i < n; i++) {
            double gx = (xr[i] - minX) * inv + offX;
            double gy = (yr[i] - minY) * inv + offY;
            out[i * 2]     = (float) gx;
            out[i * 2 + 1] = (float) (1.0 - gy);   // flip so forward = up
        }
        return out;
    }

    /** Forward azimuth from (lat1,lon1) to (lat2,lon2) in degrees
     *  ([0, 360), 0 = north). Uses the equirectangular local-frame
     *  approximation — good enough at sub-100m scales for bend detection. */
    private static double bearingDeg(double lat1, double lon1,
                                     double lat2, double lon2) {
        // The longitude difference is scaled by cos of the mean latitude, so east and north are in
        // comparable units.
        double dEast = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) * 0.5));
        double dNorth = lat2 - lat1;
        double deg = Math.toDegrees(Math.atan2(dEast, dNorth));
        // atan2 returns (-180, 180], and negative results are shifted into [0, 360).
        return deg < 0 ? deg + 360.0 : deg;
    }

    /** Normalise a bearing difference to (-180°, 180°] (signed). */
    private static double normalizeDeg(double d) {
        // Java % keeps the dividend's sign, so r lies in (-360, 360) and is folded both ways: -190
        // becomes 170 and -180 becomes 180.
        double r = d % 360;
        if (r > 180)        r -= 360;
        else if (r <= -180) r += 360;
        return r;
    }

    /**
     * Rider-facing difficulty, 1 (gentle bend) … 5 (very tight). Driven by
     * minimum radius primarily, bumped by one for bends of at least 100°
     * total and forced to 5 for bends of at least 150°.
     */
    private static int rateDifficulty(double minRadiusM, double totalAngleDeg) {
        // Example: a 70 m radius with 120° total rates 3, which is 2 from the radius plus the
        // long-bend bump.
        int byRadius;
        if      (minRadiusM < 20)  byRadius = 5;  // very tight
        else if (minRadiusM < 35)  byRadius = 4;  // tight
        else if (minRadiusM < 60)  byRadius = 3;  // tight-medium
        else if (minRadiusM < 100) byRadius = 2;  // medium-sweeper
        else                       byRadius = 1;  // gentle
        // Long, sustained bends are harder than a short blip at the same
        // radius — push the score up by one for any bend ≥ 100° total.
        if (totalAngleDeg >= 100 && byRadius < 5) byRadius++;
        // A bend of 150° or more rates 5 whatever its radius.
        if (totalAngleDeg >= 150 || minRadiusM < 20) byRadius = 5;
        return byRadius;
    }

    /**
     * Zero is neither sign, so it never matches. In the curve walk a zero step counts as a gap.
     */
    private static boolean sameSign(double a, double b) {
        return (a > 0 && b > 0) || (a < 0 && b < 0);
    }
}
