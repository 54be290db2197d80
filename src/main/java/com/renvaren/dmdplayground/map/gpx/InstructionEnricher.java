package com.renvaren.dmdplayground.map.gpx;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * Public interface for enriching instruction points with map data.
 * 
 * Usage:
 * 1. Create an InstructionEnricher instance with a tile source provider
 * 2. After parsing instructions from GPX, call enrichInstructions()
 * 3. The callback will receive the enriched instructions
 */
public class InstructionEnricher {
    
    private static final String TAG = "InstructionEnricher";
    /** Search radius for give-way / stop-sign nodes near an instruction. */
    private static final double FEATURE_SEARCH_RADIUS_METERS = 35.0;
    /** Max distance between the instruction and a give-way node for it to count at this point. */
    private static final double GIVE_WAY_RADIUS_METERS = 18.0;
    /** If a roundabout way is within this distance of a give-way node, the give-way is not applied. */
    private static final double ROUNDABOUT_SUPPRESS_METERS = 20.0;
    
    private final Handler mainHandler;
    private final ExecutorService executor;
    private final TileSourceProvider tileSourceProvider;
    
    /**
     * Interface for providing MapFileTileSource instances.
     */
    public interface TileSourceProvider {
        /**
         * Gets the list of available MapFileTileSource instances.
         * Returns null or empty list if no maps are loaded.
         */
        List<MapFileTileSource> getTileSources();
    }
    
    /**
     * Callback interface for enrichment completion.
     */
    public interface Callback {
        void onEnrichmentComplete(List<InstructionPoint> enrichedInstructions);
    }
    
    /**
     * Creates a new InstructionEnricher.
     * 
     * @param tileSourceProvider Provider for map tile sources
     */
    public InstructionEnricher(TileSourceProvider tileSourceProvider) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single worker thread means concurrent enrichInstructions calls run one after another,
        // in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.tileSourceProvider = tileSourceProvider;
    }
    
    /**
     * Enriches a list of instruction points with map data.
     * 
     * This runs asynchronously on a background thread, and the callback
     * is invoked on the main thread when complete.
     * 
     * @param instructions List of instruction points to enrich (modified in place)
     * @param callback Called when enrichment is complete
     */
    public void enrichInstructions(List<InstructionPoint> instructions, Callback callback) {
        if (instructions == null || instructions.isEmpty()) {
            if (callback != null) {
                // The callback is still posted on the main thread, receiving the same null or
                // empty list.
                mainHandler.post(() -> callback.onEnrichmentComplete(instructions));
            }
            return;
        }
        
        // From here until the callback is posted, the list is read and modified on the executor
        // thread.
        executor.execute(() -> {
            List<MapFileTileSource> tileSources = null;
            
            try {
                // An exception from the provider is logged and handled the same way as having no
                // maps.
                tileSources = tileSourceProvider.getTileSources();
            } catch (Exception e) {
                Log.e(TAG, "Failed to get tile sources: " + e.getMessage());
            }
            
            if (tileSources == null || tileSources.isEmpty()) {
                Log.w(TAG, "No tile sources available for enrichment");
                if (callback != null) {
                    // Without maps, the list is returned unchanged.
                    mainHandler.post(() -> callback.onEnrichmentComplete(instructions));
                }
                return;
            }
            
            int enrichedCount = 0;
            int alreadyEnrichedCount = 0;
            // The loop is index-based because neighbouring instructions are read for bearings and
            // for roundabout adjacency.
            for (int index = 0; index < instructions.size(); index++) {
                InstructionPoint point = instructions.get(index);
                try {
                    // Any one of these six fields makes the point count as already enriched.
                    // destinationRef is not among them.
                    boolean alreadyEnriched = point.getRoadName() != null || point.getRoadRef() != null ||
                                              point.getDestination() != null || point.getJunctionRef() != null ||
                                              point.getSurface() != null || point.getTracktype() != null;
                    // Both this and alreadyEnriched are read before any backfill, so they describe
                    // the point as it arrived.
                    boolean hasSpeedInfo = point.hasMaxSpeed();
                    
                    // Points that already carry road info and a speed limit skip the way-tag lookup,
                    // but still go through the node, approach and slight-turn passes below.
                    if (alreadyEnriched && hasSpeedInfo) {
                        alreadyEnrichedCount++;
                    } else {
                        // For roundabout instructions, query the exit point; without a recorded exit
                        // bearing, use the bearing from the entry point to the exit point.
                        double queryLat = point.getLat();
                        double queryLon = point.getLon();
                        // The bearing stays NaN unless the roundabout or onward-bearing branches
                        // below set it.
                        double queryBearing = Double.NaN;
                        if (point.getType() == InstructionPoint.InstructionType.ROUNDABOUT && point.hasExitPoint()) {
                            queryLat = point.getExitLat();
                            queryLon = point.getExitLon();
                            queryBearing = point.getExitBearing();
                            // The exit bearing may be missing. In that case the entry-to-exit
                            // bearing stands in.
                            if (Double.isNaN(queryBearing)) {
                                queryBearing = bearingDeg(point.getLat(), point.getLon(),
                                                          queryLat, queryLon);
                            }
                        }
                        // For types that use the onward heading, the road-pick bearing points at the
                        // onward point, else at the next instruction. The onward anchor, when present,
                        // is passed along as well.
                        double queryOnwardLat = Double.NaN;
                        double queryOnwardLon = Double.NaN;
                        // ROUNDABOUT is excluded by usesOnwardBearing, so this branch and the
                        // roundabout branch above never both set the bearing.
                        if (usesOnwardBearing(point.getType())) {
                            if (point.hasOnwardPoint()) {
                                queryBearing = bearingDeg(point.getLat(), point.getLon(),
                                                          point.getOnwardLat(), point.getOnwardLon());
                            } else {
                                int nextIndex = index + 1;
                                // On the last instruction with no onward point, the bearing stays
                                // NaN.
                                if (nextIndex < instructions.size()) {
                                    InstructionPoint nextPoint = instructions.get(nextIndex);
                                    queryBearing = bearingDeg(point.getLat(), point.getLon(),
                                                              nextPoint.getLat(), nextPoint.getLon());
                                }
                            }
                            if (point.hasOnwardAnchor()) {
                                queryOnwardLat = point.getOnwardAnchorLat();
                                queryOnwardLon = point.getOnwardAnchorLon();
                            }
                        }
                        // True only for EXIT_LEFT and EXIT_RIGHT.
                        boolean isExitRoundaboutNode =
                                point.getType() == InstructionPoint.InstructionType.EXIT_LEFT
                                        || point.getType() == InstructionPoint.InstructionType.EXIT_RIGHT;
                        MapPointDataExtractor.PointData data = MapPointDataExtractor.extractPointData(
                                tileSources, queryLat, queryLon, queryBearing, isExitRoundaboutNode,
                                queryOnwardLat, queryOnwardLon);
                        if (data != null) {
                            // ── Road/speed backfill from the way tags ──
                            if (data.hasRoad) {
                                Map<String, String> roadTags = data.roadTags;
                                // Road info is only filled when none was present.
                                if (!alreadyEnriched) {
                                    String name = roadTags.get("name");
                                    String ref = roadTags.get("ref");
                                    String destination = roadTags.get("destination");
                                    String destRef = roadTags.get("destination:ref");
                                    String junctionRef = roadTags.get("junction:ref");
                                    String surface = roadTags.get("surface");
                                    String tracktype = roadTags.get("tracktype");

                                    if (name != null && !name.isEmpty()) point.setRoadName(name);
                                    if (ref != null && !ref.isEmpty()) point.setRoadRef(ref);
                                    if (destination != null && !destination.isEmpty())
                                        point.setDestination(destination);
                                    if (destRef != null && !destRef.isEmpty())
                                        point.setDestinationRef(destRef);
                                    if (junctionRef != null && !junctionRef.isEmpty())
                                        point.setJunctionRef(junctionRef);
                                    if (surface != null && !surface.isEmpty())
                                        point.setSurface(surface);
                                    if (tracktype != null && !tracktype.isEmpty())
                                        point.setTracktype(tracktype);

                                    // Always written when road tags were used, so a false result
                                    // overwrites any earlier unpaved flag.
                                    point.setUnpaved(classifyUnpaved(tracktype, surface));
                                }
                                // Speed backfill independent of the road info.
                                if (!hasSpeedInfo) {
                                    // Zero means absent or unparseable, and in that case no speed
                                    // limit is stored.
                                    int kmh = parseMaxSpeedKmh(roadTags.get("maxspeed"));
                                    if (kmh > 0) {
                                        point.setMaxSpeed(kmh);
                                    }
                                }
                            }
                        }
                    }
                    
                    // ── Give-way / stop-sign node ──
                    // Looked up if either signal is missing.
                    if (!point.hasStopSign() || !point.hasGiveWay()) {
                        MapPointDataExtractor.RouteFeatures features =
                                MapPointDataExtractor.findRouteFeaturesNearby(
                                        tileSources, point.getLat(), point.getLon(), FEATURE_SEARCH_RADIUS_METERS);
                        // The stop-sign and give-way flags are only ever set to true here, never
                        // cleared.
                        if (features.hasStopSign) {
                            point.setStopSign(true);
                        }
                        if (features.hasGiveWay) {
                            // Not applied on roundabout instructions, when the node is too far from
                            // the instruction, or when a roundabout way passes near the node.
                            if (point.getType() != InstructionPoint.InstructionType.ROUNDABOUT
                                    && features.giveWayDistanceMeters <= GIVE_WAY_RADIUS_METERS
                                    && !MapPointDataExtractor.anyRoundaboutWayNear(
                                            tileSources,
                                            features.giveWayLat, features.giveWayLon,
                                            ROUNDABOUT_SUPPRESS_METERS)) {
                                point.setGiveWay(true);
                            }
                        }
                    }
                    
                    // ── Lanes and signage from the approach points ──
                    // The near approach point fills missing lanes and signage; the far approach point
                    // then fills only what is still missing.
                    if (point.hasApproachPoint()) {
                        // This is captured before the near lookup. The far lookup then asks for
                        // lanes only if the point had none to start with and the near lookup did
                        // not supply any.
                        boolean hadLaneTurns = point.hasLaneTurns();
                        boolean wantLanes = !hadLaneTurns;
                        boolean wantJunctionRef =
                                point.getJunctionRef() == null || point.getJunctionRef().isEmpty();
                        boolean wantDestinationRef =
                                point.getDestinationRef() == null || point.getDestinationRef().isEmpty();
                        boolean wantDestination =
                                point.getDestination() == null || point.getDestination().isEmpty();
                        if (!hadLaneTurns || wantJunctionRef || wantDestinationRef || wantDestination) {
                            applyApproachLookup(tileSources, point, point.getApproachLat(), point.getApproachLon(),
                                    wantLanes, wantJunctionRef, wantDestinationRef, wantDestination, true);
                        }
                        // Each later lookup flag requires both the earlier want and a value that
                        // is still empty, so the far point never overwrites anything the near
                        // point filled.
                        boolean stillWantLanes = !hadLaneTurns && !point.hasLaneTurns();
                        boolean stillWantJunctionRef = wantJunctionRef
                                && (point.getJunctionRef() == null || point.getJunctionRef().isEmpty());
                        boolean stillWantDestinationRef = wantDestinationRef
                                && (point.getDestinationRef() == null || point.getDestinationRef().isEmpty());
                        boolean stillWantDestination = wantDestination
                                && (point.getDestination() == null || point.getDestination().isEmpty());
                        if (point.hasFarApproachPoint()
                                && (stillWantLanes || stillWantJunctionRef
                                        || stillWantDestinationRef || stillWantDestination)) {
                            // The upstream-lane fallback is disabled for the far approach point.
                            applyApproachLookup(tileSources, point, point.getFarApproachLat(), point.getFarApproachLon(),
                                    stillWantLanes, stillWantJunctionRef, stillWantDestinationRef,
                                    stillWantDestination, false);
                        }
                    }
                    
                    // ── Slight-turn noise filter ──
                    // A clustered noise mark is revoked once the point turns out to be signposted.
                    boolean wasClusteredNoise = point.isClusteredNoise();
                    // Revoking first clears the slight-turn flag, so the point re-enters the
                    // eligibility block below and is logged there as kept because it is
                    // signposted.
                    if (wasClusteredNoise && SlightTurnNoiseFilter.isSignposted(point)) {
                        point.setSlightTurnNoise(false);
                        point.setClusteredNoise(false);
                        Log.d(TAG, "Slight-turn RESTORED (signposted, clustered mark revoked) at "
                                + point.getLat() + "," + point.getLon()
                                + " [dest=" + point.getDestination()
                                + " destRef=" + point.getDestinationRef()
                                + " lanes=" + point.hasLaneTurns() + "]");
                    }
                    // An eligible slight turn is dropped only when it is not signposted, the road
                    // check does not keep it, and fewer than 3 way headings meet at the point.
                    if (SlightTurnNoiseFilter.isEligible(point) && !point.isSlightTurnNoise()) {
                        // The previous point was already handled in this loop, so its road ref and
                        // name include this pass's backfill. The next point has not been handled
                        // yet, so only its type is read.
                        InstructionPoint prev = index > 0 ? instructions.get(index - 1) : null;
                        // Next to a roundabout instruction the road check is not used to keep it.
                        boolean nextIsRoundabout = index + 1 < instructions.size()
                                && instructions.get(index + 1).getType()
                                        == InstructionPoint.InstructionType.ROUNDABOUT;
                        boolean prevIsRoundabout = prev != null
                                && prev.getType() == InstructionPoint.InstructionType.ROUNDABOUT;
                        boolean adjacentToRoundabout = nextIsRoundabout || prevIsRoundabout;
                        if (SlightTurnNoiseFilter.isSignposted(point)) {
                            Log.d(TAG, "Slight-turn KEEP (signposted) at " + point.getLat() + ","
                                    + point.getLon() + " [dest=" + point.getDestination()
                                    + " destRef=" + point.getDestinationRef() + "]");
                        } else if (SlightTurnNoiseFilter.classify(
                                prev != null ? prev.getRoadRef() : null,
                                prev != null ? prev.getRoadName() : null,
                                point.getRoadRef(), point.getRoadName())
                                == SlightTurnNoiseFilter.Decision.KEEP && !adjacentToRoundabout) {
                            Log.d(TAG, "Slight-turn KEEP (road change) at " + point.getLat() + ","
                                    + point.getLon() + " [road ref=" + point.getRoadRef()
                                    + " name=" + point.getRoadName() + "]");
                        } else {
                            int degree = MapPointDataExtractor.junctionDegree(
                                    tileSources, point.getLat(), point.getLon());
                            // A negative degree is never treated as a curve, so the turn is kept.
                            if (degree >= 0 && degree < 3) {
                                point.setSlightTurnNoise(true);
                                Log.d(TAG, "Slight-turn DROP (curve, junctionDegree=" + degree
                                        + ") at " + point.getLat() + "," + point.getLon()
                                        + " [road ref=" + point.getRoadRef()
                                        + " name=" + point.getRoadName() + "]");
                            } else {
                                Log.d(TAG, "Slight-turn KEEP (junctionDegree=" + degree + ") at "
                                        + point.getLat() + "," + point.getLon()
                                        + " [road ref=" + point.getRoadRef()
                                        + " name=" + point.getRoadName() + "]");
                            }
                        }
                    }

                    if (point.isEnriched()) {
                        enrichedCount++;
                    }

                } catch (Exception e) {
                    Log.w(TAG, "Failed to enrich instruction at " +
                          point.getLat() + "," + point.getLon() + ": " + e.getMessage());
                }
            }
            
            // The denominator excludes points that skipped the way-tag lookup.
            Log.d(TAG, "Enriched " + enrichedCount + "/" + (instructions.size() - alreadyEnrichedCount) +
                  " instructions (" + alreadyEnrichedCount + " already enriched, skipped)");
            
            if (callback != null) {
                // The callback gets the same list instance, modified in place, even if some points
                // failed.
                mainHandler.post(() -> callback.onEnrichmentComplete(instructions));
            }
        });
    }

    /**
     * Reads the way at an approach point and fills the requested data on the instruction:
     * lane turns, junction:ref, destination:ref and destination. For EXIT_LEFT/EXIT_RIGHT, when
     * allowed and the approach way has no usable lanes, lanes are read from the upstream way.
     */
    private static void applyApproachLookup(List<MapFileTileSource> tileSources, InstructionPoint point,
                                             double approachLat, double approachLon, boolean wantLanes,
                                             boolean wantJRef, boolean wantDRef, boolean wantDest,
                                             boolean allowUpstreamLanes) {
        MapPointDataExtractor.PointData data =
                MapPointDataExtractor.extractPointData(tileSources, approachLat, approachLon);
        // With no way found at the approach point, the instruction is left untouched.
        if (data == null || !data.hasRoad) return;
        Map<String, String> roadTags = data.roadTags;

        if (wantLanes) {
            double bearingApproachToPoint = bearingDeg(approachLat, approachLon,
                                                       point.getLat(), point.getLon());
            // Decides whether the forward or the backward turn:lanes tag applies to travel from
            // the approach point toward the instruction.
            boolean isForward = isForwardOnWay(bearingApproachToPoint, data.closestWayBearingDeg);
            List<String> lanes = parseLaneTurns(roadTags, isForward);
            // Upstream fallback, judged against the same approach→point direction.
            if ((lanes == null || lanes.size() < 2) && allowUpstreamLanes
                    && (point.getType() == InstructionPoint.InstructionType.EXIT_LEFT
                        || point.getType() == InstructionPoint.InstructionType.EXIT_RIGHT)) {
                MapPointDataExtractor.PointData upstream = MapPointDataExtractor.findUpstreamLaneWay(
                        tileSources, approachLat, approachLon, point.getLat(), point.getLon());
                if (upstream != null && upstream.hasRoad) {
                    boolean upForward = isForwardOnWay(bearingApproachToPoint, upstream.closestWayBearingDeg);
                    // The upstream result replaces the approach-way lanes even when it parses to
                    // null.
                    lanes = parseLaneTurns(upstream.roadTags, upForward);
                }
            }
            // A single-lane list is never stored, so a point never receives lane turns with one
            // entry.
            if (lanes != null && lanes.size() >= 2) {
                point.setLaneTurns(lanes);
            }
        }
        if (wantJRef) {
            String junctionRef = roadTags.get("junction:ref");
            if (junctionRef != null && !junctionRef.isEmpty()) point.setJunctionRef(junctionRef);
        }
        if (wantDRef) {
            String destRef = roadTags.get("destination:ref");
            if (destRef != null && !destRef.isEmpty()) point.setDestinationRef(destRef);
        }
        if (wantDest) {
            String destination = roadTags.get("destination");
            if (destination != null && !destination.isEmpty()) point.setDestination(destination);
        }
    }
    
    /** Stops the background executor. Call when the enricher is no longer needed. */
    public void shutdown() {
        // Interrupts the running task and drops queued ones. Their callbacks are never posted.
        executor.shutdownNow();
    }

    /**
     * Parses the lane turn tags for the forward direction. See {@link #parseLaneTurns(Map, boolean)}.
     */
    private static List<String> parseLaneTurns(Map<String, String> roadTags) {
        return parseLaneTurns(roadTags, true);
    }

    /**
     * Parses the OSM turn:lanes tags into one entry per lane (empty entries become "none").
     * Returns null if no usable lane data.
     *
     * <p>On a one-way road ({@code oneway=yes} or {@code 1}) the plain {@code turn:lanes} tag is
     * read. On other roads {@code turn:lanes:forward} (falling back to {@code turn:lanes}) is read
     * when {@code forward} is true, else {@code turn:lanes:backward}.
     */
    private static List<String> parseLaneTurns(Map<String, String> roadTags, boolean forward) {
        if (roadTags == null) return null;

        String turnLanes;
        // Only "yes" and "1" count as one-way. Any other oneway value, including "-1", goes
        // through the forward and backward branches.
        if ("yes".equals(roadTags.get("oneway")) || "1".equals(roadTags.get("oneway"))) {
            turnLanes = roadTags.get("turn:lanes");
        } else if (forward) {
            turnLanes = roadTags.get("turn:lanes:forward");
            if (turnLanes == null || turnLanes.isEmpty()) {
                turnLanes = roadTags.get("turn:lanes");
            }
        } else {
            turnLanes = roadTags.get("turn:lanes:backward");
        }

        if (turnLanes == null || turnLanes.isEmpty()) return null;

        // The -1 limit keeps trailing empty pieces, so "left||through|" yields four lanes: left,
        // none, through, none. Lane positions therefore stay aligned with the tag.
        String[] raw = turnLanes.split("\\|", -1);
        if (raw.length == 0) return null;

        List<String> lanes = new ArrayList<>(raw.length);
        for (String piece : raw) {
            String canonical = piece == null ? "" : piece.trim();
            if (canonical.isEmpty()) canonical = "none";
            lanes.add(canonical);
        }
        return lanes;
    }

    /**
     * Whether the bearing is within 90° of the way's bearing. True when the way bearing is unknown.
     */
    private static boolean isForwardOnWay(double bearing, double closestWayBearing) {
        // An unknown way bearing is treated as forward.
        if (Double.isNaN(closestWayBearing)) return true;
        double diff = Math.abs(bearing - closestWayBearing);
        // Handles wrap-around. For example, 350° against 10° gives a difference of 340, folded to
        // 20, which counts as forward. A difference of exactly 90° also counts as forward.
        if (diff > 180.0) diff = 360.0 - diff;
        return diff <= 90.0;
    }

    /**
     * Instruction types whose road-pick bearing is taken toward the onward point.
     * ROUNDABOUT, DESTINATION and STRAIGHT don't use it.
     */
    private static boolean usesOnwardBearing(InstructionPoint.InstructionType type) {
        return type != InstructionPoint.InstructionType.ROUNDABOUT
                && type != InstructionPoint.InstructionType.DESTINATION
                && type != InstructionPoint.InstructionType.STRAIGHT;
    }

    /** Compass bearing [0,360) from (lat1,lon1) to (lat2,lon2), in degrees. */
    private static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        // Initial great-circle bearing. For example, from (0,0) to (0,1): x = sin(1°), y = 0, so
        // atan2 gives 90°, which is due east.
        double latRad  = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double dLonRad = Math.toRadians(lon2 - lon1);

        double x = Math.sin(dLonRad) * Math.cos(lat2Rad);
        double y = Math.cos(latRad) * Math.sin(lat2Rad)
                 - Math.sin(latRad) * Math.cos(lat2Rad) * Math.cos(dLonRad);

        double bearing = Math.toDegrees(Math.atan2(x, y));
        // atan2 returns values in (-180,180]. A result of -90 becomes 270.
        return bearing < 0 ? bearing + 360.0 : bearing;
    }

    /**
     * Single unpaved classification from the two OSM tags. tracktype grade2–5 is unpaved outright;
     * otherwise fall through to {@link SurfaceDataExtractor#isSurfaceUnpaved} for the surface class.
     */
    private static boolean classifyUnpaved(String tracktype, String surface) {
        if (tracktype != null) {
            switch (tracktype) {
                // grade1 and any other value fall through to the surface check.
                case "grade2": case "grade3": case "grade4": case "grade5":
                    return true;
                default: break;
            }
        }
        // With no surface tag and no unpaved tracktype, the road is classed as paved.
        return surface != null && SurfaceDataExtractor.isSurfaceUnpaved(surface);
    }

    /**
     * Parses an OSM maxspeed tag ("80", "80 km/h", "50 mph", "walk", "none", variants) to whole km/h.
     * Returns 0 when absent or unparseable.
     */
    private static int parseMaxSpeedKmh(String raw) {
        if (raw == null) return 0;
        String value = raw.trim().toLowerCase(Locale.ROOT);
        // "none" returns 0, the same as an absent tag, so no limit is stored for it.
        if (value.isEmpty() || value.equals("none")) return 0;
        // "walk" is mapped to a fixed 7 km/h.
        if (value.equals("walk")) return 7;
        try {
            if (value.endsWith("mph")) {
                double mph = Double.parseDouble(value.substring(0, value.length() - 3).trim());
                // For example, "50 mph" gives 50 × 1.609344 = 80.47, which rounds to 80.
                return (int) Math.round(mph * 1.609344);
            }
            // Strip an explicit km/h suffix if present.
            if (value.endsWith("km/h") || value.endsWith("kmh") || value.endsWith("kph")) {
                // The "km/h" suffix is four characters, while "kmh" and "kph" are three. For
                // example, "80 km/h" becomes "80".
                int unitLen = value.endsWith("km/h") ? 4 : 3;
                double kmh = Double.parseDouble(value.substring(0, value.length() - unitLen).trim());
                return (int) Math.round(kmh);
            }
            // Bare number = km/h.
            return (int) Math.round(Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
