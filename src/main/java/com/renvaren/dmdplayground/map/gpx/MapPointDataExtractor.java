/*
 * Answers location queries against offline vector map files: the nearest road and POI around a
 * fix, stop and give-way nodes nearby, the lane-tagged way feeding into the current road, how many
 * road branches meet at the nearest node, and whether a roundabout is close. Each map query opens
 * one reader per MapFileTileSource through SafeMapFileReader.openAll and skips readers whose
 * bounding box lacks the point. It reads the tile range covering a square search box and closes
 * all readers in a finally block, so no reader outlives a single call. Candidates are measured in
 * Mercator pixels at zoom 19 (zoom 17 for POIs) and converted to meters with metersPerPixelAtZoom,
 * or measured with spherical or flat-earth distance. A read failure in one source is logged and
 * the search continues with the next source; only constants are kept between calls.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.PointOfInterest;
import org.oscim.tiling.source.mapfile.Way;

/**
 * Extracts key/value information for the closest road (Way) and the closest POI
 * to a given geographic coordinate, using an offline vtm map (.map) tile source.
 */
public class MapPointDataExtractor {

    private static final String TAG = "MapPointData";

    /**
     * Road candidates farther than this from the query point are dropped; at zoom 19 on the
     * equator (about 0.2986 m per pixel) 50 m becomes a box half-width of about 167 pixels.
     */
    private static final double ROAD_SEARCH_RADIUS_METERS = 50.0;
    /**
     * POI search radius, checked with spherical distance; at zoom 17 on the equator (about 1.194 m
     * per pixel) it becomes a box half-width of about 84 pixels.
     */
    private static final double POI_SEARCH_RADIUS_METERS = 100.0;
    // Window (m) beyond the closest road within which forked candidates compete.
    private static final double FORK_TIE_METERS = 15.0;
    // Max distance (m) from the anchor for a candidate to count as the way we came along.
    private static final double ONWARD_ANCHOR_ON_WAY_M = 10.0;

    /**
     * Half-width of the square box read for junction analysis; the snap limit below is what
     * decides whether a node is used at all.
     */
    private static final double JUNCTION_SEARCH_RADIUS_METERS = 30.0;
    /**
     * The nearest ring vertex must lie within this many meters of the query point, otherwise
     * junctionDegreeFromRings returns -1.
     */
    private static final double JUNCTION_SNAP_METERS = 12.0;
    /**
     * Two outgoing bearings from the same ring that are closer than this count as one branch;
     * bearings from different rings are never merged.
     */
    private static final double JUNCTION_MERGE_DEGREES = 25.0;
    private static final double JUNCTION_MIN_SEG_METERS = 0.5;        // skip micro-segments AND degenerate (coincident) nodes for bearing calc
    /**
     * A *_link ring with any segment this close to the query point lifts a degree below 3 up to 3.
     */
    private static final double JUNCTION_RAMP_NEAR_METERS = 12.0;
    /**
     * Ring vertices within this distance of the snapped node are treated as the node itself, so
     * slightly offset copies of a shared vertex in crossing ways still contribute bearings.
     */
    private static final double JUNCTION_NODE_EPS_METERS = 2.0;

    /** Simple value object for discovered point data. */
    public static class PointData {
        public final double latitude;
        public final double longitude;

        /**
         * Trimmed tag map of the chosen way in the map's tag order, or null; an empty map also
         * makes hasRoad false.
         */
        public final Map<String, String> roadTags;
        /**
         * Meters from the query point to the chosen way: Double.MAX_VALUE when no way was within
         * the radius, 0.0 when there were no sources or readers, and always 0.0 in
         * findUpstreamLaneWay results.
         */
        public final double roadDistanceMeters;
        public final boolean hasRoad;
        // Bearing of the closest segment of the closest way (degrees, 0=N, CW).
        public final double closestWayBearingDeg;

        /**
         * Trimmed tags of the nearest POI or null; poiDistanceMeters follows the same MAX_VALUE /
         * 0.0 convention as the road distance.
         */
        public final Map<String, String> poiTags;
        public final double poiDistanceMeters;
        public final boolean hasPoi;

        public PointData(double lat, double lon,
                         Map<String, String> roadTags, double roadDist,
                         double closestWayBearingDeg,
                         Map<String, String> poiTags, double poiDist) {
            this.latitude = lat;
            this.longitude = lon;
            this.roadTags = roadTags;
            this.roadDistanceMeters = roadDist;
            // hasRoad and hasPoi are derived rather than passed in, so a way whose tags all trim
            // to blank reports no road even though a distance is set.
            this.hasRoad = (roadTags != null && !roadTags.isEmpty());
            this.closestWayBearingDeg = closestWayBearingDeg;

            this.poiTags = poiTags;
            this.poiDistanceMeters = poiDist;
            this.hasPoi = (poiTags != null && !poiTags.isEmpty());
        }
    }

    /**
     * Internal triple returned by findClosestRoad; null stands for no qualifying way rather than
     * an empty instance.
     */
    private static class RoadResult {
        final Map<String, String> tags;
        final double distanceMeters;
        final double bearingDeg;
        RoadResult(Map<String, String> tags, double distanceMeters, double bearingDeg) {
            this.tags = tags; this.distanceMeters = distanceMeters; this.bearingDeg = bearingDeg;
        }
    }

    /**
     * Internal pair returned by findClosestPoi; null stands for no POI within the radius.
     */
    private static class PoiResult {
        final Map<String, String> tags;
        final double distanceMeters;
        PoiResult(Map<String, String> tags, double distanceMeters) {
            this.tags = tags;
            this.distanceMeters = distanceMeters;
        }
    }

    /**
     * Compute the nearest road Way and nearest POI around (lat, lon) using the provided map sources.
     */
    public static PointData extractPointData(List<MapFileTileSource> sources, double lat, double lon) {
        // Delegates down the overload chain; a NaN direction means plain nearest-way selection and
        // also turns off the anchor rule, which only runs inside the direction tie-break.
        return extractPointData(sources, lat, lon, Double.NaN);
    }

    /**
     * Variant with a movement direction used to tie-break forked road candidates.
     *
     * @param direction movement bearing in degrees; NaN → closest road wins
     */
    public static PointData extractPointData(List<MapFileTileSource> sources,
                                             double lat,
                                             double lon,
                                             double direction) {
        // Ramp preference off; the anchor pair is added as NaN by the next overload.
        return extractPointData(sources, lat, lon, direction,
                /* preferRamps */ false);
    }

    /**
     * Variant with a movement direction and ramp preference.
     *
     * @param preferRamps when true, *_link ways are preferred among the
     *                    candidates within {@link #FORK_TIE_METERS} of the closest
     */
    public static PointData extractPointData(List<MapFileTileSource> sources,
                                             double lat,
                                             double lon,
                                             double direction,
                                             boolean preferRamps) {
        // A NaN anchor pair makes anchorUsable false in findClosestRoad.
        return extractPointData(sources, lat, lon, direction, preferRamps,
                Double.NaN, Double.NaN);
    }

    /**
     * Full overload: tie-breaks forked way candidates (see {@link #findClosestRoad}).
     *
     * @param direction     movement bearing in degrees; NaN → no tie-break
     * @param preferRamps   when true, *_link ways are preferred in the tie-break
     * @param anchorLat     previous fix latitude; NaN pair → anchor rule off
     * @param anchorLon     previous fix longitude (see anchorLat)
     */
    public static PointData extractPointData(List<MapFileTileSource> sources,
                                             double lat,
                                             double lon, 
                                             double direction, 
                                             boolean preferRamps, 
                                             double anchorLat, 
                                             double anchorLon) {
        // With no sources nothing is opened: tags are null, distances 0.0 and bearing NaN, so
        // hasRoad and hasPoi are both false.
        if (sources == null || sources.isEmpty()) {
            return new PointData(lat, lon, null, 0.0, Double.NaN, null, 0.0);
        }

        // One set of readers serves both the road and the POI search; the finally block closes
        // them on every exit, including the early return below.
        java.util.List<SafeMapFileReader> readers = SafeMapFileReader.openAll(sources);
        try {
            if (readers.isEmpty()) {
                Log.d(TAG, "No map readers could be opened for point data extraction");
                return new PointData(lat, lon, null, 0.0, Double.NaN, null, 0.0);
            }

            // Direction, ramp preference and anchor only change which of several nearby ways is
            // chosen, never whether a way is found at all.
            RoadResult rr = findClosestRoad(readers, lat, lon, ROAD_SEARCH_RADIUS_METERS,
                    direction, preferRamps, anchorLat, anchorLon);
            Map<String, String> closestRoadTags = null;
            // Defaults kept when no road is found: MAX_VALUE distance and NaN bearing, with null
            // tags so hasRoad is false.
            double roadDist = Double.MAX_VALUE;
            double wayBearing = Double.NaN;
            if (rr != null) {
                closestRoadTags = rr.tags;
                roadDist = rr.distanceMeters;
                wayBearing = rr.bearingDeg;
            }

            Map<String, String> closestPoiTags = null;
            double poiDist = Double.MAX_VALUE;
            // The POI search does not depend on the road result and uses its own zoom and radius.
            PoiResult pr = findClosestPoi(readers, lat, lon, POI_SEARCH_RADIUS_METERS);
            if (pr != null) {
                closestPoiTags = pr.tags;
                poiDist = pr.distanceMeters;
            }

            return new PointData(lat, lon, closestRoadTags, roadDist, wayBearing, closestPoiTags, poiDist);
        } finally {
            SafeMapFileReader.closeAll(readers);
        }
    }

    /**
     * Result of findRouteFeaturesNearby; the give-way fields describe only the closest
     * highway=give_way node and hold NaN / MAX_VALUE when there is none.
     */
    public static class RouteFeatures {
        public final boolean hasStopSign;
        public final boolean hasGiveWay;
        public final double  giveWayLat;
        public final double  giveWayLon;
        public final double  giveWayDistanceMeters;

        /**
         * Shared instance returned for no sources, no readers, or no matching node within the
         * radius; its isEmpty is true.
         */
        public static final RouteFeatures EMPTY =
                new RouteFeatures(false, false, Double.NaN, Double.NaN, Double.MAX_VALUE);

        public RouteFeatures(boolean hasStopSign, boolean hasGiveWay,
                             double giveWayLat, double giveWayLon,
                             double giveWayDistanceMeters) {
            this.hasStopSign           = hasStopSign;
            this.hasGiveWay            = hasGiveWay;
            this.giveWayLat            = giveWayLat;
            this.giveWayLon            = giveWayLon;
            this.giveWayDistanceMeters = giveWayDistanceMeters;
        }

        public boolean isEmpty() { return !hasStopSign && !hasGiveWay; }
    }

    /**
     * Scan POI tiles near (lat, lon) for highway=stop and highway=give_way
     * nodes within {@code radius} meters; the closest give-way is reported.
     */
    public static RouteFeatures findRouteFeaturesNearby(
            List<MapFileTileSource> sources, double lat, double lon, double radius) {
        if (sources == null || sources.isEmpty()) return RouteFeatures.EMPTY;
        // Readers are opened per call and closed in the finally block even if scanRouteFeatures
        // throws.
        java.util.List<SafeMapFileReader> readers = SafeMapFileReader.openAll(sources);
        try {
            if (readers.isEmpty()) return RouteFeatures.EMPTY;
            return scanRouteFeatures(readers, lat, lon, radius);
        } finally {
            SafeMapFileReader.closeAll(readers);
        }
    }

    private static RouteFeatures scanRouteFeatures(
            java.util.List<SafeMapFileReader> readers, double lat, double lon, double radius) {
        // Zoom 17, matching findClosestPoi; the box half-width comes from the zoom-17 meters per
        // pixel, about 1.194 m at the equator.
        byte rfzoom = 17;
        long mapSize = MercatorProjection.getMapSize(rfzoom);
        double px = MercatorProjection.longitudeToPixelX(lon, mapSize);
        double py = MercatorProjection.latitudeToPixelY(lat, mapSize);
        double mpp = metersPerPixelAtZoom(lat, rfzoom);
        // At least one pixel, so a zero or tiny radius still reads the tile under the point.
        // Example: radius 30 m at latitude 0 gives 30 / 1.194 ≈ 25 px.
        double pxDelta = Math.max(1.0, radius / mpp);
        int tMinX = MercatorProjection.pixelXToTileX(px - pxDelta, rfzoom);
        int tMaxX = MercatorProjection.pixelXToTileX(px + pxDelta, rfzoom);
        int tMinY = MercatorProjection.pixelYToTileY(py - pxDelta, rfzoom);
        int tMaxY = MercatorProjection.pixelYToTileY(py + pxDelta, rfzoom);
        Tile tileMin = new Tile(tMinX, tMinY, rfzoom);
        Tile tileMax = new Tile(tMaxX, tMaxY, rfzoom);
        GeoPoint gp = new GeoPoint(lat, lon);
        boolean hasStop = false;
        double  giveWayLat = Double.NaN, giveWayLon = Double.NaN;
        double  giveWayDist = Double.MAX_VALUE;
        for (SafeMapFileReader r : readers) {
            if (r == null) continue;
            org.oscim.core.BoundingBox bb = r.getBoundingBox();
            // A source whose bounding box does not contain the point is skipped entirely, even if
            // the search box reaches into it.
            if (bb == null || !bb.contains(gp)) continue;
            try {
                MapReadResult rr = r.readMapData(tileMin, tileMax);
                if (rr == null || rr.pointOfInterests == null || rr.pointOfInterests.isEmpty()) continue;
                for (PointOfInterest poi : rr.pointOfInterests) {
                    if (poi == null || poi.position == null || poi.tags == null) continue;
                    // The tile range is a square, so this exact spherical distance removes POIs in
                    // the box corners that lie beyond the radius.
                    double d = gp.sphericalDistance(poi.position);
                    if (d > radius) continue;
                    // Only highway tags matter; one POI can count as both stop and give-way, and
                    // every stop inside the radius sets the same flag. All sources are scanned,
                    // with no early exit.
                    for (Tag t : poi.tags) {
                        if (t == null || !"highway".equals(t.key)) continue;
                        if ("stop".equals(t.value)) {
                            hasStop = true;
                        } else if ("give_way".equals(t.value) && d < giveWayDist) {
                            giveWayDist = d;
                            giveWayLat  = poi.position.getLatitude();
                            giveWayLon  = poi.position.getLongitude();
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Map read error (route features): " + e.getMessage());
            }
        }
        // hasGiveWay is derived from giveWayLat being set, which happens only after a give-way
        // passed the radius check.
        if (!hasStop && Double.isNaN(giveWayLat)) return RouteFeatures.EMPTY;
        return new RouteFeatures(hasStop, !Double.isNaN(giveWayLat),
                giveWayLat, giveWayLon, giveWayDist);
    }

    /**
     * No direction and no ramp preference: the result is simply the nearest highway way, subject
     * to the 3 m early exit.
     */
    private static RoadResult findClosestRoad(List<SafeMapFileReader> readers,
                                              double lat,
                                              double lon,
                                              double radiusMeters) {
        return findClosestRoad(readers, lat, lon, radiusMeters,
                Double.NaN, false /* preferRamps default off */);
    }

    /**
     * @param preferRamps
     *   When true, *_link ways are preferred among the candidates within
     *   {@link #FORK_TIE_METERS} of the closest.
     */
    private static RoadResult findClosestRoad(List<SafeMapFileReader> readers,
                                              double lat,
                                              double lon,
                                              double radiusMeters,
                                              double direction,
                                              boolean preferRamps) {
        // Adds a NaN anchor pair, which disables the anchor stage of the tie-break.
        return findClosestRoad(readers, lat, lon, radiusMeters,
                direction, preferRamps, Double.NaN, Double.NaN);
    }

    /**
     * Find the closest road Way within {@code radiusMeters} of the given coordinate.
     *
     * @param direction
     *   Movement bearing in degrees, or NaN. When set, candidates within
     *   {@link #FORK_TIE_METERS} of the closest compete by anchor distance
     *   and bearing agreement instead of plain distance.
     * @param anchorLat
     *   Previous fix latitude, or NaN. When both anchor coordinates are set,
     *   candidates within {@link #ONWARD_ANCHOR_ON_WAY_M} of the anchor are
     *   preferred: the one closest to the anchor wins, and within 5 m of
     *   each other the better bearing agreement wins.
     * @return tag map, distance in meters and segment bearing of the chosen way; or null if none found
     */
    private static RoadResult findClosestRoad(List<SafeMapFileReader> readers,
                                              double lat,
                                              double lon,
                                              double radiusMeters,
                                              double direction,
                                              boolean preferRamps,
                                              double anchorLat,
                                              double anchorLon) {
        // Zoom 19 gives fine pixel geometry, about 0.2986 m per pixel at the equator; distances
        // are computed in pixels and converted with metersPerPixel at the query latitude.
        byte rzoom = 19;
        long mapSize = MercatorProjection.getMapSize(rzoom);

        double px = MercatorProjection.longitudeToPixelX(lon, mapSize);
        double py = MercatorProjection.latitudeToPixelY(lat, mapSize);
        double mpp = metersPerPixel(lat);
        // Half-width of the tile box in pixels. Example: 50 m at latitude 45 gives 50 / (0.2986 ×
        // 0.707) ≈ 237 px.
        double pxDelta = Math.max(1.0, radiusMeters / mpp);

        // Both anchor coordinates must be numbers; the anchor pixel values are only read when
        // anchorUsable is true.
        boolean anchorUsable = !Double.isNaN(anchorLat) && !Double.isNaN(anchorLon);
        double anchorPx = anchorUsable ? MercatorProjection.longitudeToPixelX(anchorLon, mapSize) : 0.0;
        double anchorPy = anchorUsable ? MercatorProjection.latitudeToPixelY(anchorLat, mapSize) : 0.0;

        double px0 = px - pxDelta;
        double px1 = px + pxDelta;
        double py0 = py - pxDelta;
        double py1 = py + pxDelta;
        if (anchorUsable) {
            // Widen the box around the anchor too, so ways passing the
            // previous fix enter the candidate list.
            double tiedPx = FORK_TIE_METERS / mpp;
            // The box only grows; each way still has to pass the radius check against the current
            // point, so widening only brings extra tiles into the read.
            px0 = Math.min(px0, anchorPx - tiedPx);
            px1 = Math.max(px1, anchorPx + tiedPx);
            py0 = Math.min(py0, anchorPy - tiedPx);
            py1 = Math.max(py1, anchorPy + tiedPx);
        }

        // The pixel box becomes tile indexes at the same zoom; tileMin and tileMax are the corners
        // of the range read from each source.
        int minTileX = MercatorProjection.pixelXToTileX(px0, rzoom);
        int maxTileX = MercatorProjection.pixelXToTileX(px1, rzoom);
        int minTileY = MercatorProjection.pixelYToTileY(py0, rzoom);
        int maxTileY = MercatorProjection.pixelYToTileY(py1, rzoom);

        Tile tileMin = new Tile(minTileX, minTileY, rzoom);
        Tile tileMax = new Tile(maxTileX, maxTileY, rzoom);

        // Nearest qualifying way over all sources so far; it stays the answer unless the tie-break
        // below picks another candidate.
        Way closestWay = null;
        double closestDist = Double.MAX_VALUE;

        // Collect nearby road candidates for the forked-path tie-break
        boolean usingDirection = !Double.isNaN(direction);
        // Both lists stay index-aligned, entry i of tiedBoxDists being the distance of candidate
        // i; they are null without a direction and only used under usingDirection.
        java.util.List<Way> tiedBoxCandidates = usingDirection ? new java.util.ArrayList<>() : null;
        java.util.List<Double> tiedBoxDists = usingDirection ? new java.util.ArrayList<>() : null;

        GeoPoint gp = new GeoPoint(lat, lon);

        for (SafeMapFileReader r : readers) {
            if (r == null) continue;
            org.oscim.core.BoundingBox bb = r.getBoundingBox();
            if (bb == null || !bb.contains(gp)) continue;

            try {
                MapReadResult rr = r.readMapData(tileMin, tileMax);
                if (rr == null || rr.ways == null || rr.ways.isEmpty()) {
                    continue;
                }

                for (Way w : rr.ways) {
                    if (w == null) continue;
                    // hasHighwayTag matches any key containing the substring, so highway:* keys
                    // also qualify.
                    if (!hasHighwayTag(w.tags)) continue;

                    // Distance in zoom-19 pixels to the nearest segment, scaled by the query
                    // latitude; e.g. 100 px at the equator is about 29.9 m.
                    double bestPixelDistance = minDistancePixelsToWay(px, py, w, mapSize);
                    double bestDistanceMeters = bestPixelDistance * mpp;
                    if (bestDistanceMeters > radiusMeters) continue;

                    // Strict less-than: among equally near ways the first one read stays closest.
                    if (bestDistanceMeters < closestDist) {
                        closestDist = bestDistanceMeters;
                        closestWay = w;
                    }
                    // With a direction every way within the radius is kept, because the tie window
                    // is measured from the final closest distance, which is only known after all
                    // sources are read.
                    if (usingDirection) {
                        tiedBoxCandidates.add(w);
                        tiedBoxDists.add(bestDistanceMeters);
                    } else if (closestDist <= 3.0) {
                        // no direction info — early exit on first good match
                        break;
                    }
                }

            } catch (Exception e) {
                Log.w(TAG, "Map read error (road): " + e.getMessage());
                // continue to next source
            }

            // Without a direction, a way within 3 m ends the search: the inner break stops this
            // source's way loop and this break skips the remaining sources, so a nearer way read
            // later is not considered.
            if (!usingDirection && closestDist <= 3.0) break;
        }
        // No highway way within the radius in any readable source.
        if (closestWay == null) return null;

        // With a direction, choose among the candidates within FORK_TIE_METERS
        // of the closest: first by closeness to the anchor, then (preferRamps)
        // link ways by bearing agreement, then any way whose bearing agrees
        // within 90 degrees.
        if (usingDirection && tiedBoxCandidates.size() > 1) {
            // The tie-break runs only with a direction and at least two candidates; its three
            // stages are tried in order, each later one only if the earlier ones chose nothing.
            // bestDistForScore carries the chosen way's own distance so the reported distance
            // matches the way returned.
            Way bestWay = null;
            double bestDistForScore = 0;
            if (anchorUsable) {
                // Meters per pixel at the anchor's latitude, since this distance is measured
                // around the anchor rather than the current point.
                double anchorMpp = metersPerPixel(anchorLat);
                double bestAnchorDist = Double.MAX_VALUE;
                double bestScore = Double.MAX_VALUE;
                for (int i = 0; i < tiedBoxCandidates.size(); i++) {
                    double d = tiedBoxDists.get(i);
                    // Tie window: candidates farther than the closest distance plus 15 m are
                    // ignored. Example: closest 4 m admits candidates up to 19 m.
                    if (d > closestDist + FORK_TIE_METERS) continue;
                    Way w = tiedBoxCandidates.get(i);
                    // With preferRamps, the anchor stage considers only *_link ways.
                    if (preferRamps && !isLinkHighway(w.tags)) continue;
                    double anchorDist = minDistancePixelsToWay(anchorPx, anchorPy, w, mapSize) * anchorMpp;
                    // Only ways passing within 10 m of the previous fix count as the way being
                    // travelled.
                    if (anchorDist > ONWARD_ANCHOR_ON_WAY_M) continue;
                    double wayBearing = computeClosestSegmentBearing(px, py, w, mapSize);
                    // Score is the undirected bearing difference to the movement direction, 0 to
                    // 90 for bearings in 0..360; a way without a usable segment gets 180, so it
                    // loses any comparison against a way that has a bearing.
                    double score = Double.isNaN(wayBearing)
                            ? 180.0 : bearingDiffBidirectional(direction, wayBearing);
                    // A candidate wins if it is more than 5 m closer to the anchor, or within 5 m
                    // of the current best's anchor distance with a lower score. Example: A at 2 m
                    // score 30, then B at 6 m score 5: |6 − 2| = 4 ≤ 5 and 5 < 30, so B wins. The
                    // outcome can depend on candidate order.
                    if (bestWay == null || anchorDist < bestAnchorDist - 5.0
                            || (Math.abs(anchorDist - bestAnchorDist) <= 5.0 && score < bestScore)) {
                        bestWay = w;
                        bestScore = score;
                        bestAnchorDist = anchorDist;
                        bestDistForScore = d;
                    }
                }
            }
            // Ramp stage, run when the anchor stage chose nothing: among link ways in the tie
            // window the lowest score wins, and equal scores go to the nearer way.
            if (bestWay == null && preferRamps) {
                double bestScore = Double.MAX_VALUE;
                double bestRampDist = Double.MAX_VALUE;
                for (int i = 0; i < tiedBoxCandidates.size(); i++) {
                    double d = tiedBoxDists.get(i);
                    if (d > closestDist + FORK_TIE_METERS) continue;
                    Way w = tiedBoxCandidates.get(i);
                    if (!isLinkHighway(w.tags)) continue;
                    double wayBearing = computeClosestSegmentBearing(px, py, w, mapSize);
                    double score = Double.isNaN(wayBearing)
                            ? 180.0 : bearingDiffBidirectional(direction, wayBearing);
                    if (score < bestScore || (score == bestScore && d < bestRampDist)) {
                        bestWay = w;
                        bestScore = score;
                        bestRampDist = d;
                        bestDistForScore = d;
                    }
                }
            }
            // Last stage, any highway type: the lowest score up to 90 wins, and ways with no
            // computable bearing are skipped. If this also chooses nothing, the nearest way
            // stands.
            if (bestWay == null) {
                double bestScore = Double.MAX_VALUE;
                for (int i = 0; i < tiedBoxCandidates.size(); i++) {
                    double d = tiedBoxDists.get(i);
                    if (d > closestDist + FORK_TIE_METERS) continue;
                    Way w = tiedBoxCandidates.get(i);
                    double wayBearing = computeClosestSegmentBearing(px, py, w, mapSize);
                    if (Double.isNaN(wayBearing)) continue;
                    double score = bearingDiffBidirectional(direction, wayBearing);
                    if (score <= 90.0 && score < bestScore) {
                        bestWay = w;
                        bestDistForScore = d;
                        bestScore = score;
                    }
                }
            }
            if (bestWay != null) {
                closestWay = bestWay;
                closestDist = bestDistForScore;
            }
        }

        // Convert Way tags into a string map the writer can use directly
        Map<String, String> tagMap = new LinkedHashMap<>();
        // Keys and values are trimmed and blank ones dropped; LinkedHashMap keeps the map's tag
        // order, and a repeated key keeps its first position but takes the later value.
        for (Tag t : closestWay.tags) {
            if (t == null || t.key == null || t.value == null) continue;
            String k = t.key.trim();
            String v = t.value.trim();
            if (k.isEmpty() || v.isEmpty()) continue;
            tagMap.put(k, v);
        }

        // Bearing of the chosen way's segment nearest the current point, in the way's node order;
        // NaN when the way has no ring with two points.
        double bearing = computeClosestSegmentBearing(px, py, closestWay, mapSize);
        return new RoadResult(tagMap, closestDist, bearing);
    }

    /**
     * Find the road way carrying turn lanes that leads upstream into the way
     * at (lat, lon), given the previous fix {@code prevLat/prevLon}.
     *
     * <p>Procedure:
     * <ol>
     *   <li>Find the closest highway way within 50 m of the current point.</li>
     *   <li>From that way's geometry, take the endpoint that is
     *       <i>farther</i> from the previous GPS fix — the upstream end.</li>
     *   <li>Among the other highway ways in the same window, keep those that
     *       (a) are not the current way,
     *       (b) have at least one node within 2 m of that farther endpoint,
     *       (c) carry {@code turn:lanes} on their tag list.</li>
     *   <li>Return the one whose bearing best agrees with the arrival
     *       bearing (at most 45°), or a PointData without road tags.</li>
     * </ol>
     */
    public static PointData findUpstreamLaneWay(List<MapFileTileSource> sources,
                                                double lat, double lon,
                                                double prevLat, double prevLon) {
        // Every miss returns this: no tags, zero distances and NaN bearing, so hasRoad is false.
        PointData fallback = new PointData(lat, lon, null, 0.0, Double.NaN, null, 0.0);
        if (sources == null || sources.isEmpty()) return fallback;

        java.util.List<SafeMapFileReader> readers = SafeMapFileReader.openAll(sources);
        try {
            // Same zoom-19 pixel frame as findClosestRoad, with a fixed 50 m search half-width.
            byte z = 19;
            long mapSize = MercatorProjection.getMapSize(z);
            double px       = MercatorProjection.longitudeToPixelX(lon, mapSize);
            double py       = MercatorProjection.latitudeToPixelY(lat, mapSize);
            double metersPP = metersPerPixel(lat);
            double pxSearch = Math.max(1.0, 50.0 / metersPP);

            int minTX = MercatorProjection.pixelXToTileX(px - pxSearch, z);
            int maxTX = MercatorProjection.pixelXToTileX(px + pxSearch, z);
            int minTY = MercatorProjection.pixelYToTileY(py - pxSearch, z);
            int maxTY = MercatorProjection.pixelYToTileY(py + pxSearch, z);
            Tile tMin = new Tile(minTX, minTY, z);
            Tile tMax = new Tile(maxTX, maxTY, z);

            GeoPoint curPoint = new GeoPoint(lat, lon);
            double bestAngle = Double.MAX_VALUE;

            // Candidate pool: every highway way within 50 m of the current point.
            java.util.List<Way> candidates = new java.util.ArrayList<>();
            // Every highway way within 50 m is collected; the nearest becomes roadWay, the way at
            // the current point, and no early exit applies here.
            double closestDist = Double.MAX_VALUE;
            Way roadWay = null;

            for (SafeMapFileReader r : readers) {
                if (r == null) continue;
                org.oscim.core.BoundingBox bb = r.getBoundingBox();
                if (bb == null || !bb.contains(curPoint)) continue;
                try {
                    MapReadResult rr = r.readMapData(tMin, tMax);
                    if (rr == null || rr.ways == null) continue;
                    for (Way w : rr.ways) {
                        // Ways without geometry are skipped here, so every candidate has geoPoints
                        // for the later scans.
                        if (w == null || w.geoPoints == null) continue;
                        if (!hasHighwayTag(w.tags)) continue;
                        double pixelDist = minDistancePixelsToWay(px, py, w, mapSize);
                        double meterDist = pixelDist * metersPP;
                        if (meterDist > 50.0) continue;
                        candidates.add(w);
                        if (meterDist < closestDist) {
                            closestDist = meterDist;
                            roadWay = w;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Map read error (upstream lane): " + e.getMessage());
                }
            }
            if (roadWay == null) return fallback;

            // Upstream = farther endpoint on `roadWay` from prev GPS fix.
            GeoPoint upstream = farEndpoint(roadWay, prevLat, prevLon);
            // Null when roadWay's first ring has fewer than two points or a null endpoint.
            if (upstream == null) return fallback;

            // Arrival bearing: from the previous fix to the current one.
            double arrivalBearing = bearingDeg(prevLat, prevLon, lat, lon);

            // Pixel position of the upstream endpoint; each lane way's bearing is taken at its
            // segment nearest this point, not nearest the current fix.
            double upX = MercatorProjection.longitudeToPixelX(upstream.getLongitude(), mapSize);
            double upY = MercatorProjection.latitudeToPixelY(upstream.getLatitude(), mapSize);

            // Scan candidates for a way that both (a) touches `upstream`
            // within 2 m and (b) carries turn:lanes.
            Way bestLanes = null;
            for (Way w : candidates) {
                if (w == roadWay) continue;
                if (w.tags == null) continue;
                if (!hasTurnLanes(w.tags)) continue;
                if (!sharesNode(w, upstream)) continue;
                double wayBearing = computeClosestSegmentBearing(upX, upY, w, mapSize);
                if (Double.isNaN(wayBearing)) continue;
                // If the arrival bearing is NaN, for instance from a NaN previous fix, diff is
                // NaN, both comparisons below fail and no way is chosen. Identical fixes give
                // atan2(0, 0) = 0, so the arrival bearing is then north.
                double diff = bearingDiffBidirectional(arrivalBearing, wayBearing);
                // Unlike the road tie-break, a lane way must agree within 45°, in either direction
                // of travel.
                if (diff > 45.0) continue;
                // Strict less-than keeps the first of equally aligned candidates.
                if (diff < bestAngle) {
                    bestAngle = diff;
                    bestLanes = w;
                }
            }
            if (bestLanes == null) return fallback;

            // Same trimming and ordering rules as the road tag map.
            Map<String, String> tagMap = new LinkedHashMap<>();
            for (Tag t : bestLanes.tags) {
                if (t == null || t.key == null || t.value == null) continue;
                String k = t.key.trim();
                String v = t.value.trim();
                if (k.isEmpty() || v.isEmpty()) continue;
                tagMap.put(k, v);
            }
            double bearing = computeClosestSegmentBearing(upX, upY, bestLanes, mapSize);
            // The distance is 0.0 and no POI is attached; only the lane way's tags and bearing are
            // meaningful.
            return new PointData(lat, lon, tagMap, 0.0, bearing, null, 0.0);
        } finally {
            SafeMapFileReader.closeAll(readers);
        }
    }

    /** Endpoint of the way's first ring that is farther from {@code fixLat/fixLon}. */
    private static GeoPoint farEndpoint(Way way, double fixLat, double fixLon) {
        // Only the first ring is considered, and ties go to the head. Example: a fix 30 m from the
        // head and 120 m from the tail returns the tail.
        if (way == null || way.geoPoints == null || way.geoPoints.length == 0) return null;
        GeoPoint[] pts = way.geoPoints[0];
        if (pts == null || pts.length < 2) return null;
        GeoPoint head = pts[0];
        GeoPoint tail = pts[pts.length - 1];
        if (head == null || tail == null) return null;
        GeoPoint fix = new GeoPoint(fixLat, fixLon);
        return (fix.sphericalDistance(head) >= fix.sphericalDistance(tail)) ? head : tail;
    }

    /** Approximate co-location — within 2 m of any geoPoint on the way. */
    private static boolean sharesNode(Way way, GeoPoint anchor) {
        // Every vertex of every ring is tested against the 2 m limit; a single match is enough.
        if (way == null || way.geoPoints == null || anchor == null) return false;
        for (GeoPoint[] poly : way.geoPoints) {
            if (poly == null) continue;
            for (GeoPoint gp : poly) {
                if (gp == null) continue;
                if (anchor.sphericalDistance(gp) <= 2.0) return true;
            }
        }
        return false;
    }

    /** Does the tag list carry {@code turn:lanes} (or any of its variants)? */
    private static boolean hasTurnLanes(List<Tag> tags) {
        // Exact key match only: turn:lanes and its forward and backward forms; other suffixed keys
        // do not count.
        if (tags == null) return false;
        for (Tag t : tags) {
            if (t == null || t.key == null) continue;
            if (t.key.equals("turn:lanes")
                    || t.key.equals("turn:lanes:forward")
                    || t.key.equals("turn:lanes:backward")) {
                return true;
            }
        }
        return false;
    }

    /** Minimum difference between two bearings on a compass, ignoring direction. */
    private static double bearingDiffBidirectional(double a, double b) {
        // diff is the plain angle between a and b folded into 0..180; diffRev2 is the angle
        // between a and the reverse of b. For bearings in 0..360 the two add up to 180, so the
        // result lies in 0..90. Example: a = 10, b = 200: diff = 170, diffRev2 = 10, result 10.
        double diff = Math.abs(a - b);
        if (diff > 180.0) diff = 360.0 - diff;
        // Reverse of b wrapped below 360, e.g. 200 + 180 = 380 becomes 20.
        double diffRev = b + 180.0;
        if (diffRev >= 360.0) diffRev -= 360.0;
        double diffRev2 = Math.abs(a - diffRev);
        if (diffRev2 > 180.0) diffRev2 = 360.0 - diffRev2;
        return Math.min(diff, diffRev2);
    }

    /** Bearing of the closest geometric segment of a way from (px, py). NaN if none. */
    private static double computeClosestSegmentBearing(double px, double py, Way way, long mapSize) {
        // Scans every segment of every ring in squared pixels, keeping the endpoints of the
        // nearest; the bearing uses those geographic endpoints in node order, so a way stored the
        // other way round gives the reverse bearing, which is why callers compare with
        // bearingDiffBidirectional.
        if (way == null || way.geoPoints == null) return Double.NaN;
        double best = Double.MAX_VALUE;
        GeoPoint a = null, b = null;
        for (int i = 0; i < way.geoPoints.length; i++) {
            GeoPoint[] segPoints = way.geoPoints[i];
            if (segPoints == null || segPoints.length < 2) continue;
            double ax = MercatorProjection.longitudeToPixelX(segPoints[0].getLongitude(), mapSize);
            double ay = MercatorProjection.latitudeToPixelY(segPoints[0].getLatitude(), mapSize);
            for (int j = 1; j < segPoints.length; j++) {
                double bx = MercatorProjection.longitudeToPixelX(segPoints[j].getLongitude(), mapSize);
                double by = MercatorProjection.latitudeToPixelY(segPoints[j].getLatitude(), mapSize);
                double dist = pointToSegmentDistanceSq(px, py, ax, ay, bx, by);
                // Strict less-than: of two equally near segments, the first in ring order wins.
                if (dist < best) {
                    best = dist;
                    a = segPoints[j - 1];
                    b = segPoints[j];
                }
                // The current end becomes the next segment's start, so each vertex is projected
                // once per ring.
                ax = bx;
                ay = by;
            }
        }
        if (a == null || b == null) return Double.NaN;
        return bearingDeg(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    /** Initial bearing in degrees from north, clockwise. Returns 0–360. */
    private static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        // Great-circle initial bearing via atan2. Example: from (0, 0) to (0, 1) gives y = sin 1°
        // and x = 0, so 90 (east); from (0, 0) to (−1, 0) gives y = 0 and x < 0, so 180 (south).
        double lat1r = Math.toRadians(lat1);
        double lat2r = Math.toRadians(lat2);
        double dLonR = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLonR) * Math.cos(lat2r);
        double x = Math.cos(lat1r) * Math.sin(lat2r)
                 - Math.sin(lat1r) * Math.cos(lat2r) * Math.cos(dLonR);
        double br = Math.toDegrees(Math.atan2(y, x));
        // atan2 yields −180..180; negative values are shifted so the result lies in 0..360.
        return br < 0 ? br + 360 : br;
    }

    // ---------------------------------------------------------------------------
    // Junction topology
    // ---------------------------------------------------------------------------

    /**
     * Estimate the road degree of the map node nearest {@code (lat, lon)}.
     *
     * <ul>
     *   <li>-1 unknown (no map data, or no node within {@link #JUNCTION_SNAP_METERS})</li>
     *   <li>2 through-point on a single carriageway</li>
     *   <li>3 T/Y junction, or a link road running nearby</li>
     *   <li>4 crossing</li>
     * </ul>
     *
     * <p>Counts distinct bearings leaving the snapped node; bearings from the
     * same ring within {@link #JUNCTION_MERGE_DEGREES} count once.
     */
    public static int junctionDegree(List<MapFileTileSource> sources, double lat, double lon) {
        // No sources gives -1 at once; otherwise the readers are opened, analysed and closed in
        // finally, and an empty reader list also yields -1.
        if (sources == null || sources.isEmpty()) return -1;
        java.util.List<SafeMapFileReader> readers = SafeMapFileReader.openAll(sources);
        try {
            return computeJunctionDegree(readers, lat, lon);
        } finally {
            SafeMapFileReader.closeAll(readers);
        }
    }

    private static int computeJunctionDegree(List<SafeMapFileReader> readers,
                                             double lat,
                                             double lon) {
        if (readers == null || readers.isEmpty()) return -1;
        byte z = 19;
        long mapSize = MercatorProjection.getMapSize(z);
        double px = MercatorProjection.longitudeToPixelX(lon, mapSize);
        double py = MercatorProjection.latitudeToPixelY(lat, mapSize);
        // Box half-width from the 30 m search radius at zoom 19; geometry read beyond 30 m can
        // still contribute rings, but only a vertex within 12 m can become the node.
        double radiusPx = Math.max(1.0, JUNCTION_SEARCH_RADIUS_METERS
                / metersPerPixelAtZoom(lat, z));
        int minTX = MercatorProjection.pixelXToTileX(px - radiusPx, z);
        int maxTX = MercatorProjection.pixelXToTileX(px + radiusPx, z);
        int minTY = MercatorProjection.pixelYToTileY(py - radiusPx, z);
        int maxTY = MercatorProjection.pixelYToTileY(py + radiusPx, z);
        Tile tMin = new Tile(minTX, minTY, z);
        Tile tMax = new Tile(maxTX, maxTY, z);
        GeoPoint target = new GeoPoint(lat, lon);

        // rings and linkFlags are filled in step, so index r in both describes the same ring; a
        // way with several rings adds several entries carrying the same flag.
        java.util.List<GeoPoint[]> rings = new java.util.ArrayList<>();
        java.util.List<Boolean> linkFlags = new java.util.ArrayList<>();
        for (SafeMapFileReader r : readers) {
            if (r == null) continue;
            org.oscim.core.BoundingBox bb = r.getBoundingBox();
            if (bb == null || !bb.contains(target)) continue;
            try {
                MapReadResult rr = r.readMapData(tMin, tMax);
                if (rr == null || rr.ways == null) continue;
                for (Way w : rr.ways) {
                    if (w == null || w.geoPoints == null) continue;
                    // Only the whitelisted highway types enter the analysis, so footways or paths
                    // meeting the road do not raise the degree.
                    if (!isRoutableHighway(w.tags)) continue;
                    boolean linkWay = isLinkHighway(w.tags);
                    for (GeoPoint[] ring : w.geoPoints) {
                        if (ring == null || ring.length < 2) continue;
                        rings.add(ring);
                        linkFlags.add(linkWay);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Map read error (junction): " + e.getMessage());
            }
        }
        return junctionDegreeFromRings(rings, linkFlags, lat, lon);
    }

    /**
     * Core of {@link #computeJunctionDegree}, working on raw geometry rings.
     * {@code rings} = geometry rings near the target; {@code linkFlags}
     * parallels it and marks rings of *_link ways.
     *
     * @return estimated degree, or -1 when no node is within
     *         {@link #JUNCTION_SNAP_METERS}
     */
    static int junctionDegreeFromRings(java.util.List<GeoPoint[]> rings,
                                       java.util.List<Boolean> linkFlags,
                                       double lat,
                                       double lon) {
        // Package-visible so it can run on hand-built rings; it snaps to a node, collects outgoing
        // bearings, merges them into branches, counts them, then applies the link-road override.
        if (rings == null || rings.isEmpty()) return -1;
        GeoPoint target = new GeoPoint(lat, lon);

        // Snap to the nearest ring node.
        GeoPoint node = null;
        // The nearest vertex of any ring by spherical distance becomes the node; the first of
        // equally near vertices wins.
        double snapBest = Double.MAX_VALUE;
        for (GeoPoint[] ring : rings) {
            for (GeoPoint gp : ring) {
                if (gp == null) continue;
                double d = target.sphericalDistance(gp);
                if (d < snapBest) {
                    snapBest = d;
                    node = gp;
                }
            }
        }
        // Too far from any vertex, for instance mid-segment on a long road: -1 instead of a count.
        if (node == null || snapBest > JUNCTION_SNAP_METERS) return -1;

        // Collect outgoing bearings vertex-by-vertex: a ring through the
        // node contributes BOTH of its neighbouring segments. Each bearing
        // keeps its ring index for the merge below.
        java.util.List<Double> bearings = new java.util.ArrayList<>();
        java.util.List<Integer> ringIndexOfBearing = new java.util.ArrayList<>();
        // Each vertex matching the node yields bearings to its previous and next neighbours, so a
        // mid-ring node gives two and a ring end gives one. Example: two straight roads crossing
        // at the node give four bearings; a road ending on a through-road gives three.
        for (int r = 0; r < rings.size(); r++) {
            GeoPoint[] ring = rings.get(r);
            for (int i = 0; i < ring.length; i++) {
                GeoPoint gp = ring[i];
                // Vertices of other rings within 2 m of the node stand for the same junction
                // point.
                if (gp == null || node.sphericalDistance(gp) > JUNCTION_NODE_EPS_METERS) continue;
                if (i - 1 >= 0) {
                    addNodeBearing(bearings, ringIndexOfBearing, node, ring[i - 1], r);
                }
                if (i + 1 < ring.length) {
                    addNodeBearing(bearings, ringIndexOfBearing, node, ring[i + 1], r);
                }
            }
        }
        // Bearings from the same ring within JUNCTION_MERGE_DEGREES of each
        // other count as one branch.
        java.util.List<Double> clusterBearing = new java.util.ArrayList<>();
        java.util.List<Integer> clusterRing = new java.util.ArrayList<>();
        // Greedy clustering in collection order: each bearing joins the first earlier cluster of
        // the same ring within 25°, else it starts a new cluster. The wrap fold makes 355 and 10
        // differ by 15, so they merge.
        for (int b = 0; b < bearings.size(); b++) {
            boolean merged = false;
            for (int k = 0; k < clusterBearing.size(); k++) {
                if (!clusterRing.get(k).equals(ringIndexOfBearing.get(b))) continue;
                double diff = Math.abs(bearings.get(b) - clusterBearing.get(k));
                if (diff > 180.0) diff = 360.0 - diff;
                if (diff <= JUNCTION_MERGE_DEGREES) {
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                clusterBearing.add(bearings.get(b));
                clusterRing.add(ringIndexOfBearing.get(b));
            }
        }
        // Each cluster is one branch. A through-point on one ring gives bearings about 180° apart,
        // which do not merge, so the degree is 2.
        int degree = clusterBearing.size();
        // A link road running close by makes it a junction even when the
        // node itself looks like a through-point.
        if (degree < 3 && anyLinkRingNear(rings, linkFlags, lat, lon)) {
            // The override only raises degrees 0 to 2 to 3; a count of 3 or more is returned
            // unchanged.
            return 3;
        }
        return degree;
    }

    /** Add the bearing from {@code node} to {@code neighbour}, skipping missing and near-coincident neighbours. */
    private static void addNodeBearing(java.util.List<Double> bearings,
                                       java.util.List<Integer> ringIdx,
                                       GeoPoint node,
                                       GeoPoint neighbour,
                                       int ringIndex) {
        // Neighbours under 0.5 m away are skipped because the bearing between near-coincident
        // points is not meaningful; the bearing and its ring index are appended together so the
        // two lists stay aligned.
        if (neighbour == null) return;
        if (node.sphericalDistance(neighbour) < JUNCTION_MIN_SEG_METERS) return;
        bearings.add(bearingDeg(node.getLatitude(), node.getLongitude(),
                neighbour.getLatitude(), neighbour.getLongitude()));
        ringIdx.add(ringIndex);
    }

    /** True when some link ring has a segment within
     *  {@link #JUNCTION_RAMP_NEAR_METERS} of (lat, lon). */
    private static boolean anyLinkRingNear(java.util.List<GeoPoint[]> rings,
                                           java.util.List<Boolean> linkFlags,
                                           double lat,
                                           double lon) {
        // Measures from the query point, not from the snapped node, with the flat-earth segment
        // distance; linkFlags must be at least as long as rings, and a null flag counts as false.
        for (int r = 0; r < rings.size(); r++) {
            if (!Boolean.TRUE.equals(linkFlags.get(r))) continue;
            GeoPoint[] ring = rings.get(r);
            for (int i = 1; i < ring.length; i++) {
                GeoPoint a = ring[i - 1];
                GeoPoint b = ring[i];
                if (a == null || b == null) continue;
                if (pointToSegmentMeters(lat, lon, a, b) <= JUNCTION_RAMP_NEAR_METERS) {
                    return true;
                }
            }
        }
        return false;
    }

    /** highway=*_link tag check. */
    private static boolean isLinkHighway(List<Tag> tags) {
        // The first highway tag with a non-null value decides; later highway tags are not
        // examined.
        if (tags == null) return false;
        for (Tag t : tags) {
            if (t == null || !"highway".equals(t.key) || t.value == null) continue;
            return t.value.endsWith("_link");
        }
        return false;
    }

    /**
     * Whitelist of highway values counted by the junction topology check;
     * paths, footways and the like are ignored.
     */
    private static boolean isRoutableHighway(List<Tag> tags) {
        // Likewise the first highway tag with a value decides; values not listed, such as service
        // or footway, give false.
        if (tags == null) return false;
        for (Tag t : tags) {
            if (t == null || t.key == null || t.value == null) continue;
            if (!"highway".equals(t.key)) continue;
            switch (t.value) {
                case "motorway":
                case "motorway_link":
                case "trunk":
                case "trunk_link":
                case "primary":
                case "primary_link":
                case "secondary":
                case "secondary_link":
                case "tertiary":
                case "tertiary_link":
                case "residential":
                case "unclassified":
                case "living_street":
                case "road":
                case "track":
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------
    // Roundabout topology
    // ---------------------------------------------------------------------------

    /**
     * Does any {@code junction=roundabout} (or {@code junction=circular})
     * way carry a segment within {@code radiusMeters} of ({@code lat}, {@code lon})?
     *
     * @param radiusMeters maximum distance from the point to a roundabout way segment
     */
    public static boolean anyRoundaboutWayNear(List<MapFileTileSource> sources,
                                               double lat,
                                               double lon,
                                               double radiusMeters) {
        // NaN coordinates give false before any reader is opened.
        if (sources == null || sources.isEmpty()
                || Double.isNaN(lat) || Double.isNaN(lon)) {
            return false;
        }
        java.util.List<SafeMapFileReader> readers = SafeMapFileReader.openAll(sources);
        try {
            return scanRoundaboutWayNear(readers, lat, lon, radiusMeters);
        } finally {
            SafeMapFileReader.closeAll(readers);
        }
    }

    private static boolean scanRoundaboutWayNear(List<SafeMapFileReader> readers,
                                                 double lat,
                                                 double lon,
                                                 double radiusMeters) {
        if (readers == null || readers.isEmpty()) return false;
        byte z = 19;
        long mapSize = MercatorProjection.getMapSize(z);
        double px = MercatorProjection.longitudeToPixelX(lon, mapSize);
        double py = MercatorProjection.latitudeToPixelY(lat, mapSize);
        // The box is padded 5 m beyond the radius before conversion, so segments near the radius
        // edge still fall in the tiles read. Example: radius 20 m at the equator gives 25 / 0.2986
        // ≈ 84 px.
        double radiusPx = Math.max(1.0, (radiusMeters + 5.0) / metersPerPixelAtZoom(lat, z));
        int minTX = MercatorProjection.pixelXToTileX(px - radiusPx, z);
        int maxTX = MercatorProjection.pixelXToTileX(px + radiusPx, z);
        int minTY = MercatorProjection.pixelYToTileY(py - radiusPx, z);
        int maxTY = MercatorProjection.pixelYToTileY(py + radiusPx, z);
        Tile tMin = new Tile(minTX, minTY, z);
        Tile tMax = new Tile(maxTX, maxTY, z);
        GeoPoint target = new GeoPoint(lat, lon);
        for (SafeMapFileReader r : readers) {
            if (r == null) continue;
            org.oscim.core.BoundingBox bb = r.getBoundingBox();
            if (bb == null || !bb.contains(target)) continue;
            try {
                MapReadResult rr = r.readMapData(tMin, tMax);
                if (rr == null || rr.ways == null) continue;
                for (Way w : rr.ways) {
                    if (w == null || w.geoPoints == null) continue;
                    if (!isRoundaboutWay(w.tags)) continue;
                    for (GeoPoint[] ring : w.geoPoints) {
                        if (ring == null || ring.length < 1) continue;
                        // A single-vertex ring is tested as a point with spherical distance.
                        if (ring.length == 1) {
                            GeoPoint gp = ring[0];
                            if (gp != null && target.sphericalDistance(gp) <= radiusMeters) {
                                return true;
                            }
                            continue;
                        }
                        // Each consecutive vertex pair is a segment; a hit returns at once without
                        // reading the remaining sources, and the caller's finally still closes
                        // every reader.
                        for (int i = 1; i < ring.length; i++) {
                            GeoPoint a = ring[i - 1];
                            GeoPoint b = ring[i];
                            if (a == null || b == null) continue;
                            if (pointToSegmentMeters(lat, lon, a, b) <= radiusMeters) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Map read error (roundabout): " + e.getMessage());
            }
        }
        return false;
    }

    /** junction=roundabout / junction=circular check. */
    private static boolean isRoundaboutWay(List<Tag> tags) {
        // The first junction tag decides, whatever its value.
        if (tags == null) return false;
        for (Tag t : tags) {
            if (t == null || !"junction".equals(t.key)) continue;
            return "roundabout".equals(t.value) || "circular".equals(t.value);
        }
        return false;
    }

    /** Distance (m) from (lat, lon) to the geographic segment a→b, flat-earth. */
    private static double pointToSegmentMeters(double lat, double lon,
                                               GeoPoint a, GeoPoint b) {
        // Degrees become local meters at 111320 m per degree, with longitude shrunk by the cosine
        // of the query latitude; at latitude 60 a degree of longitude is about 55660 m.
        double meterLon = 111320.0 * Math.cos(Math.toRadians(lat));
        double meterLat = 111320.0;
        double apx = lon * meterLon;
        double apy = lat * meterLat;
        double ax = a.getLongitude() * meterLon;
        double ay = a.getLatitude() * meterLat;
        double bx = b.getLongitude() * meterLon;
        double by = b.getLatitude() * meterLat;
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // Projection parameter onto a→b, clamped to 0..1 so the nearest point stays on the
        // segment; a segment with squared length below 1e-9 (about 3e-5 m long) is treated as
        // point a.
        double t = (len2 < 1e-9) ? 0.0 : ((apx - ax) * dx + (apy - ay) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        double cx = ax + t * dx - apx;
        double cy = ay + t * dy - apy;
        return Math.sqrt(cx * cx + cy * cy);
    }

    private static PoiResult findClosestPoi(List<SafeMapFileReader> readers,
                                            double lat,
                                            double lon,
                                            double radiusMeters) {
        // Zoom 17 for POIs; at the equator about 1.194 m per pixel, so 100 m becomes about 84 px.
        byte poiZoom = 17;
        long mapSize = MercatorProjection.getMapSize(poiZoom);

        double px = MercatorProjection.longitudeToPixelX(lon, mapSize);
        double py = MercatorProjection.latitudeToPixelY(lat, mapSize);
        double mpp = metersPerPixelAtZoom(lat, poiZoom);
        double pxDelta = Math.max(1.0, radiusMeters / mpp);

        int minTileX = MercatorProjection.pixelXToTileX(px - pxDelta, poiZoom);
        int maxTileX = MercatorProjection.pixelXToTileX(px + pxDelta, poiZoom);
        int minTileY = MercatorProjection.pixelYToTileY(py - pxDelta, poiZoom);
        int maxTileY = MercatorProjection.pixelYToTileY(py + pxDelta, poiZoom);

        Tile tileMin = new Tile(minTileX, minTileY, poiZoom);
        Tile tileMax = new Tile(maxTileX, maxTileY, poiZoom);

        PointOfInterest closest = null;
        double closestDist = Double.MAX_VALUE;

        GeoPoint gp = new GeoPoint(lat, lon);

        for (SafeMapFileReader r : readers) {
            if (r == null) continue;
            org.oscim.core.BoundingBox bb = r.getBoundingBox();
            if (bb == null || !bb.contains(gp)) continue;

            try {
                MapReadResult rr = r.readMapData(tileMin, tileMax);
                if (rr == null || rr.pointOfInterests == null || rr.pointOfInterests.isEmpty()) {
                    continue;
                }

                for (PointOfInterest poi : rr.pointOfInterests) {
                    if (poi == null || poi.position == null) continue;
                    double d = gp.sphericalDistance(poi.position);
                    // A POI must be within the radius and strictly nearer than the best so far, so
                    // POIs in the box corners are cut and the first of equally near POIs wins.
                    if (d < closestDist && d <= radiusMeters) {
                        closestDist = d;
                        closest = poi;
                    }
                }

            } catch (Exception e) {
                Log.w(TAG, "Map read error (POI): " + e.getMessage());
                // continue to next source
            }
        }

        if (closest == null) return null;

        Map<String, String> tagMap = new LinkedHashMap<>();
        // Same trimming and ordering rules as the road tag map.
        for (Tag t : closest.tags) {
            if (t == null || t.key == null || t.value == null) continue;
            String k = t.key.trim();
            String v = t.value.trim();
            if (k.isEmpty() || v.isEmpty()) continue;
            tagMap.put(k, v);
        }

        return new PoiResult(tagMap, closestDist);
    }

    /**
     * Shorthand for the zoom-19 scale used by the road and lane searches.
     */
    private static double metersPerPixel(double latitude) {
        return metersPerPixelAtZoom(latitude, 19);
    }

    /**
     * Approximate meters-per-pixel at the given latitude and zoom (tile size 256px).
     */
    private static double metersPerPixelAtZoom(double latitudeDeg, int zoom) {
        double earthRadiusMeters = 6378137.0; // Earth's radius
        double latRad = Math.toRadians(latitudeDeg);
        // Equator circumference over the world width in pixels, scaled by cos(latitude). Example:
        // zoom 19 at latitude 0 gives 40075016.7 / (256 × 524288) ≈ 0.2986 m; at latitude 60 it is
        // half, ≈ 0.1493 m.
        double groundRes = (2.0 * Math.PI * earthRadiusMeters * Math.cos(latRad)) / (256.0 * (1L << zoom));
        return groundRes;
    }

    private static boolean hasHighwayTag(List<Tag> tags) {
        // Null or empty tag lists are rejected before the key scan.
        if (tags == null || tags.isEmpty()) return false;
        for (Tag t : tags) {
            if (t == null || t.key == null) continue;
            // Allow common combos like highway, highway:*, highway=*
            if (t.key.contains("highway")) return true;
        }
        return false;
    }

    /**
     * Minimum pixel distance from (px, py) to any segment of the way;
     * returns early once within one pixel.
     */
    private static double minDistancePixelsToWay(double px, double py, Way way, long mapSize) {
        // Works in squared pixels and takes the root once at the end. The first vertex of each
        // ring is measured on its own, so a single-point ring still gets a distance. Returns as
        // soon as the squared distance is at most 1, i.e. within one pixel, about 0.3 m at zoom 19
        // on the equator; a way with no points yields a huge value that fails any radius test.
        double best = Double.MAX_VALUE;
        if (way == null || way.geoPoints == null) return Double.MAX_VALUE;
        for (int i = 0; i < way.geoPoints.length; i++) {
            GeoPoint[] segPoints = way.geoPoints[i];
            if (segPoints == null || segPoints.length == 0) continue;
            double ax = MercatorProjection.longitudeToPixelX(segPoints[0].getLongitude(), mapSize);
            double ay = MercatorProjection.latitudeToPixelY(segPoints[0].getLatitude(), mapSize);
            best = Math.min(best, distanceSq(px, py, ax, ay));
            for (int j = 1; j < segPoints.length; j++) {
                double bx = MercatorProjection.longitudeToPixelX(segPoints[j].getLongitude(), mapSize);
                double by = MercatorProjection.latitudeToPixelY(segPoints[j].getLatitude(), mapSize);
                double dist = pointToSegmentDistanceSq(px, py, ax, ay, bx, by);
                if (dist < best) best = dist;
                if (best <= 1.0) return Math.sqrt(best);
                // The current end becomes the next segment's start.
                ax = bx;
                ay = by;
            }
        }
        return Math.sqrt(best);
    }

    private static double pointToSegmentDistanceSq(double px, double py,
                                                   double ax, double ay,
                                                   double bx, double by) {
        // Projects p onto a→b, clamps to the segment and returns the squared distance. Example: a
        // = (0, 0), b = (10, 0): p = (5, 3) gives t = 0.5, nearest (5, 0), result 9; p = (−4, 3)
        // gives t = −0.4 → 0, nearest a, result 25.
        double abx = bx - ax;
        double aby = by - ay;
        double apx = px - ax;
        double apy = py - ay;

        double abLen2 = abx * abx + aby * aby;
        // Zero-length segment: distance to the single point, avoiding a division by zero.
        if (abLen2 <= 0.0) {
            return distanceSq(px, py, ax, ay);
        }

        double t = (apx * abx + apy * aby) / abLen2;
        if (t < 0.0) t = 0.0;
        else if (t > 1.0) t = 1.0;

        double cx = ax + t * abx;
        double cy = ay + t * aby;
        return distanceSq(px, py, cx, cy);
    }

    /**
     * Convert a tag value into readable text.
     * Example: "parking_entrance" -> "Parking Entrance"
     */
    public static String humanizeTagValue(String raw) {
        // Null and empty input are returned as given.
        if (raw == null || raw.isEmpty()) return raw;
        String s = raw.replace('_', ' ');
        // Underscores become spaces and runs of whitespace split the words; each word's first
        // character is upper-cased and the rest kept, so "motorway_LINK" becomes "Motorway LINK".
        String[] parts = s.split("\\s+");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) b.append(' ');
            String p = parts[i];
            // Empty parts come only from leading whitespace; the separator is appended before this
            // check, so such input gives output starting with a space.
            if (p.isEmpty()) continue;
            b.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) b.append(p.substring(1));
        }
        return b.toString();
    }

    /**
     * Convert a tag key into readable text.
     * Example: "parking:lane" -> "Parking Lane"
     */
    public static String humanizeTagKey(String raw) {
        if (raw == null || raw.isEmpty()) return raw;
        // handle colons and underscores
        String s = raw.replace(':', ' ').replace('_', ' ');
        return humanizeTagValue(s);
    }

    /**
     * Squared Euclidean distance; callers compare squares and take the root only when a length is
     * needed.
     */
    private static double distanceSq(double ax, double ay, double bx, double by) {
        double dx = ax - bx;
        double dy = ay - by;
        return dx * dx + dy * dy;
    }
}
