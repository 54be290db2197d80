package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.oscim.core.GeoPoint;

/**
 * Pure geometry module for detecting self-intersections (routes crossing themselves)
 * and cross-intersections (routes from different GPX files crossing each other).
 * <p>
 * All distances in meters. Radius parameters (RmetersM) also in meters.
 * Uses haversine distances + a SpatialGrid for neighbor lookups.
 * <p>
 * Consumes GeoPoint lists as input.
 */
public class OverlapDetector {

    private static final String TAG = "OverlapDetector";

    /** Default intersection detection radius in meters. */
    public static final double INTERSECTION_RADIUS_M = 50.0;

    /** Maximum bearing difference (degrees) for same-direction classification. */
    private static final double SAME_DIRECTION_THRESHOLD_DEG = 90.0;

    // ========== MODEL ==========

    /**
     * Represents a single detected intersection point between track arms.
     */
    public static class IntersectionPoint {
        /** File path of the parent GPX file for arm A. */
        public final String armAFileId;
        /** Leaf track ID of arm A. */
        public final String armATrackId;
        /** Index in arm A's GpxPoint list. */
        public final int armAIdx;
        /** Start of arm A's overlap window (inclusive). */
        public final int armAStartIdx;
        /** End of arm A's overlap window (inclusive). */
        public final int armAEndIdx;
        /** Geographic location of arm A's center point. */
        public final GeoPoint armACenter;
        /** Bearing at arm A's center point (degrees from north). */
        public final float armABearing;

        /** File path of the parent GPX file for arm B. */
        public final String armBFileId;
        /** Leaf track ID of arm B. */
        public final String armBTrackId;
        /** Index in arm B's GpxPoint list. */
        public final int armBIdx;
        /** Start of arm B's overlap window (inclusive). */
        public final int armBStartIdx;
        /** End of arm B's overlap window (inclusive). */
        public final int armBEndIdx;
        /** Geographic location of arm B's center point. */
        public final GeoPoint armBCenter;
        /** Bearing at arm B's center point (degrees from north). */
        public final float armBBearing;

        public IntersectionPoint(String armAFileId, String armATrackId,
                                 int armAIdx, int armAStartIdx, int armAEndIdx,
                                 GeoPoint armACenter, float armABearing,
                                 String armBFileId, String armBTrackId,
                                 int armBIdx, int armBStartIdx, int armBEndIdx,
                                 GeoPoint armBCenter, float armBBearing) {
            this.armAFileId = armAFileId;
            this.armATrackId = armATrackId;
            this.armAIdx = armAIdx;
            this.armAStartIdx = armAStartIdx;
            this.armAEndIdx = armAEndIdx;
            this.armACenter = armACenter;
            this.armABearing = armABearing;
            this.armBFileId = armBFileId;
            this.armBTrackId = armBTrackId;
            this.armBIdx = armBIdx;
            this.armBStartIdx = armBStartIdx;
            this.armBEndIdx = armBEndIdx;
            this.armBCenter = armBCenter;
            this.armBBearing = armBBearing;
        }
    }

    /**
     * Input container mapping a track's geometry to its metadata.
     */
    public static class TrackGeometry {
        /** File path of the parent GPX file. */
        public final String fileId;
        /** Leaf track ID. */
        public final String trackId;
        /** Ordered list of geometry points. */
        public final List<GeoPoint> points;
        /** Track color from GPX metadata (ARGB int, e.g. Color.RED). */
        public final int trackColor;

        public TrackGeometry(String fileId, String trackId, List<GeoPoint> points, int trackColor) {
            this.fileId = fileId;
            this.trackId = trackId;
            this.points = points;
            this.trackColor = trackColor;
        }
    }

    // ========== PUBLIC API ==========

    /**
     * Detect self-intersections: points on the same track where the track crosses itself.
     *
     * @param geometry the track geometry to analyze
     * @param RmetersM    detection radius in meters
     * @param MmeterAlongTrackM minimum along-track distance for non-adjacent points
     * @return list of IntersectionPoints where the track crosses itself (empty if none)
     */
    public static List<IntersectionPoint> detectSelfIntersections(
            TrackGeometry geometry, double RmetersM, double MmeterAlongTrackM) {
        List<IntersectionPoint> intersections = new ArrayList<>();

        List<GeoPoint> points = geometry.points;
        // Tracks with fewer than 10 points are returned with no intersections; the grid is never
        // built for them.
        if (points == null || points.size() < 10) {
            return intersections;
        }

        // Build cumulative distance array
        double[] cumDist = buildCumulativeDistance(points);

        // Build spatial grid for quick neighbor lookups
        double cellSizeDeg = metersToDegApprox(RmetersM) / minCosLat(points);
        SpatialGrid grid = new SpatialGrid(cellSizeDeg);
        for (int i = 0; i < points.size(); i++) {
            grid.insert(0, i, points.get(i));  // trackIndex=0 for single-track
        }

        // Mark points that are within R of another non-adjacent point
        boolean[] isOverlap = new boolean[points.size()];
        int adjacencyThreshold = 20;  // points within 20 indices are considered adjacent

        for (int i = 0; i < points.size(); i++) {
            GeoPoint ptI = points.get(i);
            List<int[]> neighbors = grid.getNeighbors(ptI);

            for (int[] neighbor : neighbors) {
                int j = neighbor[1];
                if (j == i) continue;
                // Samples within 20 indices of each other are close in space just because they are
                // consecutive, so they would otherwise flag every point as an overlap.
                if (Math.abs(i - j) < adjacencyThreshold) continue;  // skip adjacent points

                // Check physical distance in meters
                double physDist = haversineM(ptI.getLatitude(), ptI.getLongitude(),
                        points.get(j).getLatitude(), points.get(j).getLongitude());
                if (physDist > RmetersM) continue;

                // Check along-track distance from i to j
                double alongTrackDist = Math.abs(cumDist[i] - cumDist[j]);
                // The along-track distance check works alongside the index check, so a short
                // detour is not reported even when it spans many closely spaced samples.
                if (alongTrackDist < MmeterAlongTrackM) continue;

                // Both points are marked, so the mask records each side of the meeting no matter
                // which point found the other.
                isOverlap[i] = true;
                isOverlap[j] = true;
            }
        }

        // Extract contiguous overlap spans and detect arm pairs
        List<int[]> spans = extractOverlapSpans(isOverlap, points.size());
        // Span endpoints count as meeting if they are up to twice the detection radius apart; with
        // R = 50 this is 100 m.
        double intersectionGap = 2.0 * RmetersM;

        boolean[] mergedAway = new boolean[spans.size()];

        for (int i = 0; i < spans.size(); i++) {
            for (int j = i + 1; j < spans.size(); j++) {
                int[] spanA = spans.get(i);
                int[] spanB = spans.get(j);

                // Distance from A's end to B's start
                double dist1 = haversineM(points.get(spanA[1]).getLatitude(), points.get(spanA[1]).getLongitude(),
                        points.get(spanB[0]).getLatitude(), points.get(spanB[0]).getLongitude());
                // Distance from A's start to B's end
                double dist2 = haversineM(points.get(spanA[0]).getLatitude(), points.get(spanA[0]).getLongitude(),
                        points.get(spanB[1]).getLatitude(), points.get(spanB[1]).getLongitude());

                // The two end checks are independent, so one pair of spans can produce two
                // intersections.
                if (dist1 <= intersectionGap) {
                    // The end of span A is paired with the start of span B; buildSelfIntersection
                    // then puts the lower index into arm A.
                    IntersectionPoint ip = buildSelfIntersection(geometry, points, cumDist, spanA[1], spanB[0]);
                    intersections.add(ip);
                    mergedAway[i] = true;
                    mergedAway[j] = true;
                }
                if (dist2 <= intersectionGap) {
                    IntersectionPoint ip = buildSelfIntersection(geometry, points, cumDist, spanA[0], spanB[1]);
                    intersections.add(ip);
                    mergedAway[i] = true;
                    mergedAway[j] = true;
                }
            }
        }

        return intersections;
    }

    /**
     * Detect cross-intersections between multiple tracks.
     * Only intersections whose arms do not run in the same direction are reported.
     *
     * @param tracks list of trackGeometry entries to compare
     * @param RmetersM  detection radius in meters
     * @return list of IntersectionPoints between different tracks
     */
    public static List<IntersectionPoint> detectCrossIntersections(
            List<TrackGeometry> tracks, double RmetersM) {
        List<IntersectionPoint> intersections = new ArrayList<>();

        if (tracks == null || tracks.size() < 2) {
            return intersections;
        }

        // Build spatial grid over all points from all tracks
        double minCos = 1.0;
        for (TrackGeometry tg : tracks) {
            minCos = Math.min(minCos, minCosLat(tg.points));
        }
        double cellSizeDeg = metersToDegApprox(RmetersM) / minCos;
        SpatialGrid grid = new SpatialGrid(cellSizeDeg);

        for (int t = 0; t < tracks.size(); t++) {
            List<GeoPoint> points = tracks.get(t).points;
            if (points == null) continue;
            for (int i = 0; i < points.size(); i++) {
                grid.insert(t, i, points.get(i));
            }
        }

        // For each track, find points that are near another track
        boolean[][] isOverlap = new boolean[tracks.size()][];
        for (int t = 0; t < tracks.size(); t++) {
            isOverlap[t] = new boolean[tracks.get(t).points.size()];
        }

        for (int t = 0; t < tracks.size(); t++) {
            List<GeoPoint> points = tracks.get(t).points;
            if (points == null) continue;

            for (int i = 0; i < points.size(); i++) {
                GeoPoint ptI = points.get(i);
                List<int[]> neighbors = grid.getNeighbors(ptI);

                for (int[] neighbor : neighbors) {
                    int otherTrack = neighbor[0];
                    // Neighbours on the same track are skipped; self-crossings come only from
                    // detectSelfIntersections.
                    if (otherTrack == t) continue;  // skip same track

                    GeoPoint ptOther = tracks.get(otherTrack).points.get(neighbor[1]);
                    double dist = haversineM(ptI.getLatitude(), ptI.getLongitude(),
                            ptOther.getLatitude(), ptOther.getLongitude());
                    if (dist <= RmetersM) {
                        isOverlap[t][i] = true;
                        isOverlap[otherTrack][neighbor[1]] = true;
                    }
                }
            }
        }

        // Extract overlap spans per track and group into arm pairs
        // For each pair of tracks, find overlap spans from track A that match track B
        List<int[]>[] trackSpans = new List[tracks.size()];
        double[][] trackCumDist = new double[tracks.size()][];

        for (int t = 0; t < tracks.size(); t++) {
            // Spans and cumulative distances are computed once per track and reused for every pair
            // of tracks.
            trackSpans[t] = extractOverlapSpans(isOverlap[t], tracks.get(t).points.size());
            trackCumDist[t] = buildCumulativeDistance(tracks.get(t).points);
        }

        // Find intersections between pairs of tracks
        double intersectionGap = 2.0 * RmetersM;

        for (int ta = 0; ta < tracks.size(); ta++) {
            // Starting tb at ta + 1 compares each unordered pair of tracks once; arm A is always
            // the track with the lower index.
            for (int tb = ta + 1; tb < tracks.size(); tb++) {
                TrackGeometry trackA = tracks.get(ta);
                TrackGeometry trackB = tracks.get(tb);
                List<GeoPoint> pointsA = trackA.points;
                List<GeoPoint> pointsB = trackB.points;

                // For each overlap span of A, check if it matches any span of B
                for (int[] spanA : trackSpans[ta]) {
                    for (int[] spanB : trackSpans[tb]) {
                        // Check start-of-span proximity (start of A near start of B)
                        double dist1 = haversineM(pointsA.get(spanA[0]).getLatitude(), pointsA.get(spanA[0]).getLongitude(),
                                pointsB.get(spanB[0]).getLatitude(), pointsB.get(spanB[0]).getLongitude());

                        // Unlike the self case, this compares start with start and end with end.
                        if (dist1 <= intersectionGap) {
                            // Compute bearings and classify
                            float bearingA = computeSmoothedBearing(pointsA, spanA[0], spanA[1]);
                            float bearingB = computeSmoothedBearing(pointsB, spanB[0], spanB[1]);

                            // Arms running within 90 degrees of each other are treated as a shared
                            // stretch, not a crossing, and are dropped.
                            if (!isSameDirection(bearingA, bearingB)) {
                                IntersectionPoint ip = buildCrossIntersection(
                                        trackA, pointsA, trackCumDist[ta], spanA[0],
                                        trackB, pointsB, trackCumDist[tb], spanB[0]);
                                intersections.add(ip);
                            }
                        }

                        // Check end-of-span proximity (end of A near end of B)
                        double dist2 = haversineM(pointsA.get(spanA[1]).getLatitude(), pointsA.get(spanA[1]).getLongitude(),
                                pointsB.get(spanB[1]).getLatitude(), pointsB.get(spanB[1]).getLongitude());

                        if (dist2 <= intersectionGap) {
                            // These bearings use the same span as the start check, so the values
                            // are the same.
                            float bearingA = computeSmoothedBearing(pointsA, spanA[0], spanA[1]);
                            float bearingB = computeSmoothedBearing(pointsB, spanB[0], spanB[1]);

                            if (!isSameDirection(bearingA, bearingB)) {
                                IntersectionPoint ip = buildCrossIntersection(
                                        trackA, pointsA, trackCumDist[ta], spanA[1],
                                        trackB, pointsB, trackCumDist[tb], spanB[1]);
                                intersections.add(ip);
                            }
                        }
                    }
                }
            }
        }

        return intersections;
    }

    // ========== PRIVATE HELPERS ==========

    /**
     * Extract contiguous overlap spans from a boolean mask.
     * Bridges gaps up to MAX_BRIDGE_GAP points within a single span.
     */
    private static List<int[]> extractOverlapSpans(boolean[] isOverlap, int totalPoints) {
        List<int[]> spans = new ArrayList<>();
        // A run of up to 5 false points is bridged inside a span, and a 6th ends it. Example: T T
        // F F T F F F F F F gives a span from 0 to 4.
        final int MAX_BRIDGE_GAP = 5;

        int i = 0;
        while (i < totalPoints) {
            if (!isOverlap[i]) {
                i++;
                continue;
            }

            int spanStart = i;
            int spanEnd = i;
            int consecutiveGap = 0;

            for (int j = i; j < totalPoints; j++) {
                if (isOverlap[j]) {
                    spanEnd = j;
                    consecutiveGap = 0;
                } else {
                    consecutiveGap++;
                    // Trailing false points are never added to the span; spanEnd stays on the last
                    // true point.
                    if (consecutiveGap > MAX_BRIDGE_GAP) break;
                }
            }

            // A span must cover at least 4 indices (end - start >= 3). Shorter spans are dropped.
            if (spanEnd - spanStart >= 3) {
                spans.add(new int[]{spanStart, spanEnd});
            }
            // Scanning resumes after spanEnd, so spans never overlap.
            i = spanEnd + 1;
        }

        return spans;
    }

    /**
     * Build a self-intersection between two endpoints of the same track.
     */
    private static IntersectionPoint buildSelfIntersection(TrackGeometry geometry, List<GeoPoint> points,
                                                            double[] cumDist, int armAEnd, int armBStart) {
        // Arm A always holds the lower track index, whichever argument it came from.
        int armAIdx = Math.min(armAEnd, armBStart);
        int armBIdx = Math.max(armAEnd, armBStart);

        // Compute overlap ranges using a fixed along-track distance
        int armAStart = findBalancedRange(cumDist, armAIdx, INTERSECTION_RADIUS_M)[0];
        int armAEndR = findBalancedRange(cumDist, armAIdx, INTERSECTION_RADIUS_M)[1];
        int armBStartR = findBalancedRange(cumDist, armBIdx, INTERSECTION_RADIUS_M)[0];
        int armBEndR = findBalancedRange(cumDist, armBIdx, INTERSECTION_RADIUS_M)[1];

        GeoPoint armACenterPt = points.get(armAIdx);
        float bearingA = computeBearingAtIndex(points, armAIdx);
        GeoPoint armBCenterPt = points.get(armBIdx);
        float bearingB = computeBearingAtIndex(points, armBIdx);

        return new IntersectionPoint(
                geometry.fileId, geometry.trackId, armAIdx,
                armAStart, armAEndR,
                armACenterPt, bearingA,
                geometry.fileId, geometry.trackId, armBIdx,
                armBStartR, armBEndR,
                armBCenterPt, bearingB
        );
    }

    /**
     * Build a cross-intersection between endpoints of two different tracks.
     */
    private static IntersectionPoint buildCrossIntersection(TrackGeometry trackA, List<GeoPoint> pointsA, double[] cumDistA, int armAEnd,
                                                             TrackGeometry trackB, List<GeoPoint> pointsB, double[] cumDistB, int armBStart) {
        // No reordering happens here: the arms belong to different tracks, so A stays on the first
        // track.
        int armAIdxR = armAEnd;
        int armBIdxR = armBStart;

        int[] rangesA = findBalancedRange(cumDistA, armAIdxR, INTERSECTION_RADIUS_M);
        int[] rangesB = findBalancedRange(cumDistB, armBIdxR, INTERSECTION_RADIUS_M);

        GeoPoint armACenterPt = pointsA.get(armAIdxR);
        float bearingA = computeBearingAtIndex(pointsA, armAIdxR);
        GeoPoint armBCenterPt = pointsB.get(armBIdxR);
        float bearingB = computeBearingAtIndex(pointsB, armBIdxR);

        return new IntersectionPoint(
                trackA.fileId, trackA.trackId, armAIdxR,
                rangesA[0], rangesA[1],
                armACenterPt, bearingA,
                trackB.fileId, trackB.trackId, armBIdxR,
                rangesB[0], rangesB[1],
                armBCenterPt, bearingB
        );
    }

    /**
     * Find a balanced range by trying both directions and picking the shorter one.
     */
    private static int[] findBalancedRange(double[] cumDist, int centerIdx, double radius) {
        // Each side stops at the first index at least radius metres away along the track, or at
        // the track end if that distance is never reached.
        int beforeStart = findIndexAtDistance(cumDist, centerIdx, radius, false);
        int afterEnd = findIndexAtDistance(cumDist, centerIdx, radius, true);

        double targetDistBefore = cumDist[centerIdx] - cumDist[beforeStart];
        double targetDistAfter = cumDist[afterEnd] - cumDist[centerIdx];
        // The shorter side sets the half-width, so the window is roughly symmetric. Example: 52 m
        // behind but only 30 m ahead before the track ends gives balancedHalf = 30, and the start
        // moves to the first point at least 30 m behind.
        double balancedHalf = Math.min(targetDistBefore, targetDistAfter);

        int balancedStart, balancedEnd;
        if (targetDistBefore <= targetDistAfter) {
            balancedStart = beforeStart;
            balancedEnd = findIndexAtDistance(cumDist, centerIdx, balancedHalf, true);
        } else {
            balancedEnd = afterEnd;
            balancedStart = findIndexAtDistance(cumDist, centerIdx, balancedHalf, false);
        }

        return new int[]{balancedStart, balancedEnd};
    }

    /**
     * Walk outward until along-track distance reaches target.
     */
    public static int findIndexAtDistance(double[] cumDist, int centerIdx, double targetDist, boolean forward) {
        // Precondition: centerIdx is within cumDist. A target of 0 returns the neighbouring index,
        // because the first step already satisfies dist >= 0.
        double targetCum = cumDist[centerIdx];
        int step = forward ? 1 : -1;
        int limit = forward ? cumDist.length - 1 : 0;

        for (int i = centerIdx + step; forward ? i <= limit : i >= limit; i += step) {
            double dist = forward ? cumDist[i] - targetCum : targetCum - cumDist[i];
            if (dist >= targetDist) {
                return i;
            }
        }
        // If the target is never reached, the result is the track end in that direction; from
        // index 0 going backward it is 0 itself.
        return forward ? cumDist.length - 1 : 0;
    }

    /**
     * Check if two bearings are in the same general direction (angular diff < 90 degrees).
     */
    private static boolean isSameDirection(float bearingA, float bearingB) {
        double diff = Math.abs(bearingA - bearingB);
        // Wraps the difference into 0..180. Example: 350 and 10 give 340, which becomes 20, so
        // they count as the same direction.
        if (diff > 180) diff = 360 - diff;
        // A difference of exactly 90 degrees counts as a different direction.
        return diff < SAME_DIRECTION_THRESHOLD_DEG;
    }

    /**
     * Compute a smoothed bearing over a span, using interior points for long spans.
     */
    private static float computeSmoothedBearing(List<GeoPoint> points, int startIdx, int endIdx) {
        int windowPoints = endIdx - startIdx;
        // When start and end are the same point or adjacent points, the local bearing at startIdx
        // is used instead.
        if (windowPoints < 2) {
            // Span too short for a direction between its endpoints
            return computeBearingAtIndex(points, startIdx);
        }
        if (windowPoints < 10) {
            // For small spans, just use direct endpoints
            return computeBearing(points.get(startIdx), points.get(endIdx));
        }

        // Use interior points to avoid noise at the exact edges
        int innerStart = startIdx + windowPoints / 5;
        int innerEnd = endIdx - windowPoints / 5;
        return computeBearing(points.get(innerStart), points.get(innerEnd));
    }

    /**
     * Compute bearing at a single point index (pointing forward along the track).
     */
    static float computeBearingAtIndex(List<GeoPoint> points, int idx) {
        // The last point uses its incoming segment. A single-point list gives 0.
        if (idx < points.size() - 1) {
            return computeBearing(points.get(idx), points.get(idx + 1));
        } else if (idx > 0) {
            return computeBearing(points.get(idx - 1), points.get(idx));
        }
        return 0f;
    }

    /**
     * Initial great-circle bearing (degrees from north, 0-360).
     */
    public static float computeBearing(GeoPoint from, GeoPoint to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());

        double dlon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double y = Math.sin(dlon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2)
                - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dlon);

        // atan2 returns -180..180; adding 360 and taking the remainder maps it to 0..360. Example:
        // -90 becomes 270.
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /**
     * Build cumulative along-track distance array in meters.
     */
    static double[] buildCumulativeDistance(List<GeoPoint> points) {
        double[] cumDist = new double[points.size()];
        // Callers must pass at least one point; with an empty list this assignment throws
        // ArrayIndexOutOfBoundsException.
        cumDist[0] = 0.0;
        for (int i = 1; i < points.size(); i++) {
            double d = haversineM(
                    points.get(i - 1).getLatitude(), points.get(i - 1).getLongitude(),
                    points.get(i).getLatitude(), points.get(i).getLongitude()
            );
            cumDist[i] = cumDist[i - 1] + d;
        }
        return cumDist;
    }

    /**
     * Haversine distance in meters between two lat/lon pairs.
     */
    static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius; movePoint uses the same value, so distances and offsets agree.
        final double R = 6371000.0;  // Earth radius in meters
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    /**
     * Approximate a meter distance as a decimal-degree distance for SpatialGrid cell sizing.
     * At most latitudes, 1 degree ~ 111,000m. Not exact but adequate for grid purposes.
     */
    private static double metersToDegApprox(double meters) {
        // Uses a flat 111 km per degree. Example: 50 m gives about 0.00045 degrees per grid cell.
        return meters / 111000.0;
    }

    /**
     * Smallest cosine of latitude over the points, so longitude cells span at least the radius.
     */
    private static double minCosLat(List<GeoPoint> points) {
        double minCos = 1.0;
        if (points == null) return minCos;
        for (GeoPoint p : points) {
            minCos = Math.min(minCos, Math.cos(Math.toRadians(p.getLatitude())));
        }
        return minCos;
    }

    // ========== OFFSET ARM GEOMETRY ==========

    /**
     * Compute offset points for rendering parallel display lines.
     */
    public static List<GeoPoint> computeOffsetPoints(List<GeoPoint> rawPoints, double offsetMeters) {
        // Null or single-point input is returned as the same reference, not a copy.
        if (rawPoints == null || rawPoints.size() < 2) {
            return rawPoints;
        }

        List<GeoPoint> offsetPoints = new ArrayList<>(rawPoints.size());

        for (int i = 0; i < rawPoints.size(); i++) {
            double bearing;

            if (i > 0 && i < rawPoints.size() - 1) {
                double backBearing = computeBearing(rawPoints.get(i - 1), rawPoints.get(i));
                double fwdBearing = computeBearing(rawPoints.get(i), rawPoints.get(i + 1));
                // Interior points average the incoming and outgoing bearings so the offset sits on
                // the bisector of the corner.
                bearing = averageBearings(backBearing, fwdBearing);
            } else if (i < rawPoints.size() - 1) {
                bearing = computeBearing(rawPoints.get(i), rawPoints.get(i + 1));
            } else {
                bearing = computeBearing(rawPoints.get(i - 1), rawPoints.get(i));
            }

            // Right-hand perpendicular
            double perpBearing = (bearing + 90) % 360;
            GeoPoint p0 = movePoint(rawPoints.get(i), perpBearing, offsetMeters);
            offsetPoints.add(p0);
        }

        return offsetPoints;
    }

    private static GeoPoint movePoint(GeoPoint pt, double bearingDeg, double distanceMeters) {
        final double R = 6371000.0;
        double lat = Math.toRadians(pt.getLatitude());
        double lon = Math.toRadians(pt.getLongitude());
        double bearingRad = Math.toRadians(bearingDeg);
        double angularDistance = distanceMeters / R;

        // Spherical destination-point formula using the same Earth radius as haversineM.
        double lat2 = Math.asin(Math.sin(lat) * Math.cos(angularDistance)
                + Math.cos(lat) * Math.sin(angularDistance) * Math.cos(bearingRad));
        double lon2 = lon + Math.atan2(Math.sin(bearingRad) * Math.sin(angularDistance) * Math.cos(lat),
                Math.cos(angularDistance) - Math.sin(lat) * Math.sin(lat2));

        return new GeoPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    private static double averageBearings(double a, double b) {
        double aRad = Math.toRadians(a);
        double bRad = Math.toRadians(b);
        // Averaging unit vectors handles the wrap at north. Example: 350 and 10 average to 0, not
        // 180.
        double x = Math.cos(aRad) + Math.cos(bRad);
        double y = Math.sin(aRad) + Math.sin(bRad);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    // ========== SPATIAL GRID ==========

    /**
     * Lightweight spatial grid for neighbor lookups.
     * Packs (latitude cell, longitude cell) into long keys via bit manipulation.
     */
    static class SpatialGrid {
        private final double cellSize;
        private final Map<Long, List<int[]>> cells;

        SpatialGrid(double cellSize) {
            this.cellSize = cellSize;
            this.cells = new HashMap<>();
        }

        /**
         * Insert a point into the grid.
         *
         * @param trackIndex index of the track (0 for self-intersection)
         * @param pointIndex index of the point within the track
         * @param pt          the geometry point
         */
        void insert(int trackIndex, int pointIndex, GeoPoint pt) {
            long key = cellKey(pt.getLatitude(), pt.getLongitude());
            List<int[]> cell = cells.get(key);
            if (cell == null) {
                cell = new ArrayList<>();
                cells.put(key, cell);
            }
            // Each entry is {trackIndex, pointIndex}; the callers read them back in that order.
            cell.add(new int[]{trackIndex, pointIndex});
        }

        /**
         * Get all neighbor points within the 3x3 cell block around the given point.
         *
         * @param pt the point to search around
         * @return list of [trackIndex, pointIndex] pairs (may include points from other tracks)
         */
        List<int[]> getNeighbors(GeoPoint pt) {
            List<int[]> neighbors = new ArrayList<>();

            // Must use the same floor-based cell maths as cellKey. Plain truncation would send
            // negative coordinates to a different cell, since floor(-0.3) is -1 but (int) -0.3 is
            // 0.
            int gx = (int) Math.floor(pt.getLatitude() / cellSize);
            int gy = (int) Math.floor(pt.getLongitude() / cellSize);

            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    long key = packKey(gx + dx, gy + dy);
                    List<int[]> cell = cells.get(key);
                    if (cell != null) {
                        // The result includes the query point itself and points from its own
                        // track; callers filter them out.
                        neighbors.addAll(cell);
                    }
                }
            }

            return neighbors;
        }

        private long cellKey(double lat, double lon) {
            int gx = (int) Math.floor(lat / cellSize);
            int gy = (int) Math.floor(lon / cellSize);
            return packKey(gx, gy);
        }

        private static long packKey(int gx, int gy) {
            // The low half is masked so a negative longitude cell does not sign-extend over the
            // latitude bits. Example: gx = 1, gy = -1 gives 0x00000001FFFFFFFF; without the mask
            // the key would be -1 for any gx.
            return ((long) gx << 32) | (((long) gy) & 0xFFFFFFFFL);
        }
    }
}
