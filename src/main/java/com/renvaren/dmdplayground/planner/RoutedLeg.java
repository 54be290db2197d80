/*
 * Holds one routed leg, meaning its polyline, instructions, distance and two travel times, and
 * measures a polyline as the sum of great-circle distances between consecutive points. Lists are
 * kept as given, and null becomes an immutable empty list, so the getters never return null.
 */
package com.renvaren.dmdplayground.planner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;

import java.util.Collections;
import java.util.List;

/**
 * A routed leg: the polyline, the turn-by-turn instructions, the distance and
 * the travel times. Null lists are stored as empty lists.
 */
public class RoutedLeg {

    private final List<GpxPoint> points;
    private final List<InstructionPoint> instructions;
    private final double distanceMeters;
    private final double timeSeconds;
    /** Raw router duration, or the same value as timeSeconds when not given */
    private final double rawRouterSeconds;

    public RoutedLeg(@Nullable List<GpxPoint> points,
                     @Nullable List<InstructionPoint> instructions,
                     double distanceMeters,
                     double timeSeconds) {
        this(points, instructions, distanceMeters, timeSeconds, timeSeconds);
    }

    public RoutedLeg(@Nullable List<GpxPoint> points,
                     @Nullable List<InstructionPoint> instructions,
                     double distanceMeters,
                     double timeSeconds,
                     double rawRouterSeconds) {
        // Collections.emptyList() cannot be modified, so adding to getPoints() on a leg built from
        // null throws UnsupportedOperationException.
        this.points = points == null ? Collections.emptyList() : points;
        this.instructions = instructions == null ? Collections.emptyList() : instructions;
        this.distanceMeters = distanceMeters;
        this.timeSeconds = timeSeconds;
        this.rawRouterSeconds = rawRouterSeconds;
    }

    @NonNull
    public List<GpxPoint> getPoints() {
        return points;
    }

    @NonNull
    public List<InstructionPoint> getInstructions() {
        return instructions;
    }

    public double getDistanceMeters() {
        return distanceMeters;
    }

    public double getTimeSeconds() {
        return timeSeconds;
    }

    /**
     * Raw router travel time before any profile adjustment.
     */
    public double getRawRouterSeconds() {
        return rawRouterSeconds;
    }

    /**
     * A leg built from a null or empty point list reports false here.
     */
    public boolean hasPoints() {
        return !points.isEmpty();
    }

    /** Haversine total distance across a list of GPX points. */
    public static double computeDistanceMeters(List<GpxPoint> pts) {
        // With fewer than two points there is no segment, so null, empty and single-point lists
        // all give 0.
        if (pts == null || pts.size() < 2) return 0;
        double total = 0;
        // Starting at index 1 pairs each point with the one before it, so n points add up n - 1
        // segment lengths.
        for (int i = 1; i < pts.size(); i++) {
            GpxPoint a = pts.get(i - 1);
            GpxPoint b = pts.get(i);
            total += haversine(a.getLat(), a.getLon(), b.getLat(), b.getLon());
        }
        return total;
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6_371_000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // The value a is the squared half-chord between the points, c is the central angle in
        // radians, and R * c gives metres. For example, 0.001 degree of latitude gives about 111
        // m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }
}
