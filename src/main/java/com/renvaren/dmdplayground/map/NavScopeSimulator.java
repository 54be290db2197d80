package com.renvaren.dmdplayground.map;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

public final class NavScopeSimulator {

    private NavScopeSimulator() {}

    // Total route length in meters
    public static final double TOTAL_LENGTH_M = 2500.0;

    // Station distances along the route (meters from start)
    public static final double[] STATION_DISTS_M = {500, 1000, 1500, 2000};

    private static final int POLYLINE_SAMPLES = 60;

    /**
     * Builds a purely synthetic GpxFile for the nav scope demo.
     * The route runs east from (startLat, startLon) for TOTAL_LENGTH_M metres.
     */
    public static GpxFile buildScopeRoute(double startLat, double startLon) {
        // The route runs along a fixed latitude, so every point below shares startLat and only the
        // longitude changes.
        final double L = TOTAL_LENGTH_M;
        final double cosLat = Math.cos(Math.toRadians(startLat));
        // Meters per degree longitude at this latitude
        final double metersPerDegree = cosLat * 111_320.0;

        // Build polyline: straight east, N+1 samples
        List<GpxPoint> polyline = new ArrayList<>(POLYLINE_SAMPLES + 1);
        for (int i = 0; i <= POLYLINE_SAMPLES; i++) {
            // The spacing is 2500 / 60 ≈ 41.67 m. Each station lands exactly on a sample: 500 m is
            // i=12 and 2000 m is i=48. i=60 gives exactly L.
            double dist = i * L / POLYLINE_SAMPLES;
            double lon = startLon + dist / metersPerDegree;
            polyline.add(new GpxPoint(startLat, lon));
        }

        // lonAt helper — returns longitude at distance d along the route
        DoubleUnaryOperator lonAt = d -> startLon + d / metersPerDegree;

        // Station 0 — 500 m: stop sign, left onto Main Street
        InstructionPoint t0 = new InstructionPoint(startLat, lonAt.applyAsDouble(STATION_DISTS_M[0]), "left");
        t0.setStopSign(true);
        t0.setRoadName("Main Street");
        // The approach point sits 25 m before the turn, west of it because the route runs east.
        t0.setApproachPoint(startLat, lonAt.applyAsDouble(STATION_DISTS_M[0] - 25));

        // Station 1 — 1000 m: give-way, right onto Oak Avenue
        InstructionPoint t1 = new InstructionPoint(startLat, lonAt.applyAsDouble(STATION_DISTS_M[1]), "right");
        t1.setGiveWay(true);
        t1.setRoadName("Oak Avenue");
        t1.setApproachPoint(startLat, lonAt.applyAsDouble(STATION_DISTS_M[1] - 25));
        List<String> t1Lanes = new ArrayList<>();
        t1Lanes.add("through");
        t1Lanes.add("right");
        t1.setLaneTurns(t1Lanes);

        // Station 2 — 1500 m: roundabout, exit 2
        InstructionPoint t2 = new InstructionPoint(startLat, lonAt.applyAsDouble(STATION_DISTS_M[2]), "Take exit 2");
        t2.setRoundaboutTurnAngleDeg(-45.0);
        t2.setRoadName("Park Boulevard");
        t2.setApproachPoint(startLat, lonAt.applyAsDouble(STATION_DISTS_M[2] - 25));

        // Station 3 — 2000 m: highway exit, exit_right, 5 lanes
        InstructionPoint t3 = new InstructionPoint(startLat, lonAt.applyAsDouble(STATION_DISTS_M[3]), "exit right");
        t3.setRoadName("I-95 N");
        t3.setRoadRef("I-95");
        t3.setJunctionRef("339");
        t3.setDestination("Newark");
        t3.setDestinationRef("I-78");
        t3.setApproachPoint(startLat, lonAt.applyAsDouble(STATION_DISTS_M[3] - 25));
        List<String> t3Lanes = new ArrayList<>();
        t3Lanes.add("through");
        t3Lanes.add("through");
        t3Lanes.add("through");
        // This single lane entry carries two turns joined by ';'.
        t3Lanes.add("through;right");
        t3Lanes.add("right");
        t3.setLaneTurns(t3Lanes);

        List<InstructionPoint> instructions = new ArrayList<>();
        instructions.add(t0);
        instructions.add(t1);
        instructions.add(t2);
        instructions.add(t3);

        // Route waypoints: start + turn points + destination
        List<GpxPoint> calcPoints = new ArrayList<>();
        // The waypoints are the start, the four turn points in instruction order, and the end: six
        // points in total.
        calcPoints.add(polyline.get(0));
        for (InstructionPoint ip : instructions) {
            calcPoints.add(new GpxPoint(ip.getLat(), ip.getLon()));
        }
        calcPoints.add(polyline.get(polyline.size() - 1));

        GpxRoute route = new GpxRoute("Nav Scope Demo", calcPoints);
        // The dense 61-point polyline becomes the calculated route, so getPolyline returns it
        // instead of the six waypoints.
        route.setCalculatedPoints(polyline);
        route.setInstructionPoints(instructions);
        route.setRoutingProfile("road-fast-all");

        GpxFile gpx = new GpxFile("Nav Scope Demo", "");
        gpx.setNavigation(true);
        gpx.getRoutes().add(route);
        return gpx;
    }

    /** Convenience: returns the full calculated polyline, or empty list. */
    public static List<GpxPoint> getPolyline(GpxFile navFile) {
        // Only the first route is read. Without a calculated route, the raw waypoints are
        // returned.
        if (navFile == null || navFile.getRoutes().isEmpty()) return new ArrayList<>();
        GpxRoute r = navFile.getRoutes().get(0);
        if (r.hasCalculatedRoute()) return r.getCalculatedPoints();
        return r.getPoints();
    }
}
