package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.Way;

/**
 * Extracts road surface data from loaded mapsforge .map files along GPX tracks.
 *
 * <p>Samples along the track at regular intervals (~30 m), finds the closest
 * road way in the map data, and reads its OSM tags (surface, tracktype,
 * smoothness, highway). Consecutive samples with the same result are merged
 * into segments.
 *
 * <p>Uses a single shared executor that serialises all extraction jobs.
 * A running extraction stops early when its thread is interrupted
 * ({@link Thread#interrupted()} checks).
 */
public class SurfaceDataExtractor {

    private static final String TAG = "SurfaceExtract";
    private static final double SAMPLE_INTERVAL_METERS = 30.0; // sample every ~30 m
    private static final double SEARCH_RADIUS_METERS = 80.0;    // search for roads within 80 m
    private static final double MERGE_GAP_THRESHOLD_M = 150.0;   // paved gaps < 150 m are bridged into unpaved segments
    private static final int MAX_CONNECTING_ROAD_SAMPLES = 5;  // segments with this many samples or fewer are "connecting roads"
    private static final int MIN_SAMPLES_FOR_CHANGE = 5;       // runs shorter than this are smoothed to the surrounding type

    /** Mapsforge Mercator zoom level for road-level data. */
    private static final byte FIND_ROAD_ZOOM = 19;

    /* ---- shared exclusive executor ---- */

    private static volatile ExecutorService executor = createExecutor();

    private static ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, TAG);
            // The thread is a daemon, so a pending extraction does not keep the process alive, and
            // it runs at minimum priority so it yields to other threads.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    /** Submit a task to the shared extraction executor. */
    public static synchronized void execute(Runnable task) {
        // A shut-down executor is replaced on the next submit. Tasks already accepted by the old
        // executor still finish there and can run at the same time as tasks on the new one.
        if (executor.isShutdown()) {
            executor = createExecutor();
        }
        executor.execute(task);
    }

    /** Shut down the shared executor. */
    public static synchronized void shutdown() {
        // shutdown() rejects new tasks but lets queued and running tasks finish. A running
        // extraction stops early only if its thread is interrupted.
        executor.shutdown();
    }

    /* ------------------------------------------------------------------ */
    /*  Data classes                                                       */
    /* ------------------------------------------------------------------ */

    private static class Sample {
        final int pointIndex;
        final String surface;      // OSM 'surface' tag or null
        final String highway;      // OSM 'highway' tag or null
        final String tracktype;    // OSM 'tracktype' tag or null
        final String smoothness;   // OSM 'smoothness' tag or null
        final boolean isPaved;     // true = paved, false = unpaved

        Sample(int pointIndex, String surface, String highway, String tracktype,
               String smoothness, boolean isPaved) {
            this.pointIndex = pointIndex;
            this.surface = surface;
            this.highway = highway;
            this.tracktype = tracktype;
            this.smoothness = smoothness;
            this.isPaved = isPaved;
        }
    }

    /**
     * Parsed road way data used internally during matching.
     */
    private static class RoadData {
        final String highway;
        final String surface;
        final String tracktype;
        final String smoothness;

        RoadData(String highway, String surface, String tracktype, String smoothness) {
            this.highway = highway;
            this.surface = surface;
            this.tracktype = tracktype;
            this.smoothness = smoothness;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Filtering                                                          */
    /* ------------------------------------------------------------------ */

    public static List<MapFileTileSource> filterRelevantSources(
            List<MapFileTileSource> sources, List<GeoPoint> points) {

        List<MapFileTileSource> relevant = new ArrayList<>();
        // Fewer than two points yields an empty list, matching the two-point minimum in
        // extractSurfaceSegments.
        if (sources == null || sources.isEmpty() || points == null || points.size() < 2) return relevant;

        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;

        for (GeoPoint p : points) {
            double lat = p.getLatitude();
            double lon = p.getLongitude();
            if (lat < minLat) minLat = lat;
            if (lat > maxLat) maxLat = lat;
            if (lon < minLon) minLon = lon;
            if (lon > maxLon) maxLon = lon;
        }

        for (MapFileTileSource src : sources) {
            // Sources without map info or bounds are skipped rather than assumed relevant.
            if (src == null || src.getMapInfo() == null || src.getMapInfo().boundingBox == null) continue;
            BoundingBox bb = src.getMapInfo().boundingBox;
            // The test compares the track's bounding box with each map's box. A map counts when
            // any part of the two boxes overlaps, even if the track itself never enters the map.
            if (bb.getMaxLatitude() < minLat || bb.getMinLatitude() > maxLat
                    || bb.getMaxLongitude() < minLon || bb.getMinLongitude() > maxLon) continue;
            relevant.add(src);
        }
        return relevant;
    }

    /* ------------------------------------------------------------------ */
    /*  Extraction (main entry point)                                      */
    /* ------------------------------------------------------------------ */

    public static List<SurfaceSegment> extractSurfaceSegments(
            List<GeoPoint> points, List<MapFileTileSource> sources) {

        List<SurfaceSegment> segments = new ArrayList<>();
        if (points == null || points.size() < 2 || sources == null || sources.isEmpty()) return segments;

        /* Build sample indices: start + ~every 30 m + end */
        List<Integer> sampleIndices = new ArrayList<>();
        List<GeoPoint> samplePoints = new ArrayList<>();
        double cumDist = Double.MAX_VALUE;
        GeoPoint prev = null;
        for (int i = 0; i < points.size(); i++) {
            GeoPoint p = points.get(i);
            if (prev != null) cumDist += prev.sphericalDistance(p);
            // A sample is taken at the first point whose distance since the last sample reaches 30
            // m, so spacing is at least 30 m and grows with sparse points. Points 12 m apart give
            // a sample every third point, 36 m apart. The last point is always sampled, however
            // close it is to the previous sample.
            if (i == 0 || i == points.size() - 1 || cumDist >= SAMPLE_INTERVAL_METERS) {
                sampleIndices.add(i);
                samplePoints.add(p);
                cumDist = 0.0;
            }
            prev = p;
        }

        // Thread.interrupted() clears the interrupt flag, so after any early return on
        // interruption the thread no longer reports itself as interrupted.
        if (sampleIndices.isEmpty() || Thread.interrupted()) return segments;

        /* Sample each point; cancelable via thread interruption */
        List<Sample> samples = new ArrayList<>();
        int samplesWithFoundRoad = 0;

        /* ---- open all readers once for the entire batch ---- */
        List<SafeMapFileReader> readers = SafeMapFileReader.openAll(sources);
        // The finally block closes the readers on every path, including interruption and the early
        // returns.
        try {
            /* Guard: if no readers could be opened, skip extraction entirely */
            if (readers.isEmpty()) {
                Log.d(TAG, "No map readers could be opened for surface extraction");
                return segments;
            }

            for (int s = 0; s < sampleIndices.size(); s++) {
                if (Thread.interrupted()) {
                    return segments;
                }

                GeoPoint gp = samplePoints.get(s);
                int idx = sampleIndices.get(s);

                RoadData roadData = findClosestRoad(readers, gp.getLatitude(), gp.getLongitude(), SEARCH_RADIUS_METERS);

                String surface = null, highway = null, tracktype = null, smoothness = null;
                boolean isPaved;

                if (roadData != null) {
                    surface = roadData.surface;
                    highway = roadData.highway;
                    tracktype = roadData.tracktype;
                    smoothness = roadData.smoothness;
                    boolean unpaved = isUnpaved(tracktype, surface, highway);
                    isPaved = !unpaved;
                    // Only real road hits are counted; carried-forward samples are not. A track
                    // without any hit is therefore rejected below.
                    samplesWithFoundRoad++;

                    if (unpaved) {
                        Log.d(TAG, String.format(Locale.US, "Sample[%d] @ %.5f,%.5f: hw=%s sfc=%s tt=%s sm=%s paved=%b",
                                idx, gp.getLatitude(), gp.getLongitude(), highway, surface, tracktype, smoothness, isPaved));
                    }
                } else if (!samples.isEmpty()) {
                    /* No road found at this sample: carry forward the previous sample's type. */
                    Sample last = samples.get(samples.size() - 1);
                    // Carried values chain, so a run of misses repeats the last road found,
                    // including its highway.
                    surface = last.surface;
                    highway = last.highway;
                    tracktype = last.tracktype;
                    smoothness = last.smoothness;
                    isPaved = last.isPaved;

                    Log.d(TAG, String.format(Locale.US,
                            "Sample[%d] @ %.5f,%.5f: NO ROAD FOUND — carrying forward prev (hw=%s paved=%b)",
                            idx, gp.getLatitude(), gp.getLongitude(), highway, isPaved));
                } else {
                    /* No road AND no previous sample (first sample with no data): default to paved. */
                    isPaved = true;
                    Log.d(TAG, String.format(Locale.US,
                            "Sample[%d] @ %.5f,%.5f: NO ROAD FOUND (first sample) — assuming paved",
                            idx, gp.getLatitude(), gp.getLongitude()));
                }

                // pointIndex is the index into points, so segment boundaries built below are point
                // indices. A first sample with no road has highway == null, which step 4 of
                // mergeShortSegments can later absorb.
                samples.add(new Sample(idx, surface, highway, tracktype, smoothness, isPaved));
            }

            /* Guard: if no samples found any road data, report nothing instead of all-paved data */
            if (samplesWithFoundRoad == 0) {
                Log.w(TAG, "No road data under ANY of " + sampleIndices.size()
                        + " samples — reporting unknown rather than paved (not cached)");
                return segments;
            }
        } finally {
            SafeMapFileReader.closeAll(readers);
        }

        if (samples.isEmpty()) return segments;

        /* ---- smooth short paved/unpaved runs ---- */
        smoothPavedTransitions(samples);

        /* ---- merge consecutive samples with same surface type into segments ---- */
        Sample prevSample = samples.get(0);
        int segStart = 0;
        int segSampleCount = 1;

        for (int i = 1; i < samples.size(); i++) {
            Sample cur = samples.get(i);
            // The boundary is the midpoint of the two samples' track indices, rounded down by
            // integer division. Samples at points 10 and 15 split at 12, and the next segment
            // starts at that same index, so adjacent segments share their boundary point.
            int segEnd = (prevSample.pointIndex + cur.pointIndex) / 2;

            // highway is not compared, so samples that differ only in highway stay in one segment.
            // That segment is then labelled with the highway of its last sample.
            if (cur.isPaved != prevSample.isPaved
                    || !strEquals(cur.tracktype, prevSample.tracktype)
                    || !strEquals(cur.surface, prevSample.surface)
                    || !strEquals(cur.smoothness, prevSample.smoothness)) {

                segments.add(new SurfaceSegment(segStart, segEnd,
                        prevSample.surface, prevSample.highway,
                        prevSample.tracktype, prevSample.smoothness,
                        prevSample.isPaved, segSampleCount));
                segStart = segEnd;
                segSampleCount = 1;
            } else {
                segSampleCount++;
            }
            prevSample = cur;
        }

        /* Last segment */
        segments.add(new SurfaceSegment(segStart, points.size() - 1,
                prevSample.surface, prevSample.highway,
                prevSample.tracktype, prevSample.smoothness,
                prevSample.isPaved, segSampleCount));

        mergeShortSegments(segments, points);
        return segments;
    }

    /* ------------------------------------------------------------------ */
    /*  Flicker smoothing                                                  */
    /* ------------------------------------------------------------------ */

    /**
     * Smooth paved/unpaved {@code isPaved} runs that are shorter than
     * {@link #MIN_SAMPLES_FOR_CHANGE}. A short run is flipped to the neighbouring
     * type when it is surrounded by the opposite type on both sides, or when it
     * sits at the start or end of the track next to the opposite type.
     */
    private static void smoothPavedTransitions(List<Sample> samples) {
        // Lists with fewer than MIN_SAMPLES_FOR_CHANGE samples are left untouched. Because the
        // list then has at least 5 samples, a run spanning the whole list is never short, so no
        // short run touches both the start and the end.
        if (samples.size() < MIN_SAMPLES_FOR_CHANGE) return;

        int i = 0;
        while (i < samples.size()) {
            boolean currentPaved = samples.get(i).isPaved;
            int runStart = i;

            // The inner loop always advances at least once, so the outer loop terminates.
            while (i < samples.size() && samples.get(i).isPaved == currentPaved) {
                i++;
            }
            int runLen = i - runStart;

            if (runLen < MIN_SAMPLES_FOR_CHANGE) {
                boolean prevPaved = (runStart > 0)
                        ? samples.get(runStart - 1).isPaved
                        : currentPaved;

                boolean nextPaved = (i < samples.size())
                        ? samples.get(i).isPaved
                        : currentPaved;

                boolean paved = currentPaved;
                boolean isIsolated = (prevPaved != paved)
                        && (nextPaved != paved);

                /* Short run at the START of the track */
                boolean isStartTransient = (runStart == 0)
                        && (nextPaved != paved);

                /* Short run at the END of the track */
                boolean isEndTransient   = (i == samples.size())
                        && (prevPaved != paved);

                if (isIsolated || isStartTransient || isEndTransient) {
                    // Each case requires the chosen neighbour to differ from the run, so newPaved
                    // always ends up as !currentPaved. Only isPaved is flipped and the tags stay
                    // as sampled, so a flipped sample can carry surface=gravel with isPaved=true.
                    boolean newPaved = isIsolated ? (prevPaved != paved ? nextPaved : prevPaved)
                            : isStartTransient ? nextPaved
                            : prevPaved;
                    // Flipped samples are written in place, and i already points past the run. The
                    // next run then sees the flipped value as its predecessor, so it is no longer
                    // isolated on that side.
                    for (int j = runStart; j < runStart + runLen; j++) {
                        Sample s = samples.get(j);
                        samples.set(j, new Sample(s.pointIndex, s.surface, s.highway,
                                s.tracktype, s.smoothness, newPaved));
                    }
                    Log.d(TAG, "Smoothed " + runLen + " "
                            + (currentPaved ? "paved" : "unpaved") + " samples at index "
                            + runStart + " → " + (newPaved ? "paved" : "unpaved"));
                }
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Short-segment merging                                              */
    /* ------------------------------------------------------------------ */

    /**
     * After merging samples into segments, apply four post-merge fixes:
     *
     * <ol>
     *   <li><b>Island removal</b>: absorbs small wrong-type segments (fewer than
     *       {@link #MIN_SAMPLES_FOR_CHANGE} samples) sandwiched between two opposite-type
     *       neighbours</li>
     *   <li><b>Gap bridging</b>: paved segments between two unpaved segments whose total
     *       length is less than {@link #MERGE_GAP_THRESHOLD_M} metres are merged into the
     *       surrounding unpaved segments</li>
     *   <li><b>Connecting-road absorption</b>: segments with at most
     *       {@link #MAX_CONNECTING_ROAD_SAMPLES} samples between two neighbours of the same
     *       type and the same surface/tracktype/smoothness are absorbed</li>
     *   <li><b>No-road absorption</b>: short segments without a highway tag are absorbed
     *       into a preceding segment of the same isPaved state that has one</li>
     * </ol>
     */
    private static void mergeShortSegments(List<SurfaceSegment> segments, List<GeoPoint> points) {
        // Every step needs a prev, mid and next segment, so fewer than three segments are returned
        // unchanged.
        if (segments.size() < 3) return;

        /* ---- step 1: island removal ---- */
        for (int i = segments.size() - 2; i >= 1; i--) {
            // Each merge removes two entries, so after stepping down to i - 1 the index i + 1 can
            // lie past the end; this check skips that slot. Walking backwards keeps the unvisited
            // lower indices stable.
            if (i + 1 >= segments.size()) continue;
            SurfaceSegment prev = segments.get(i - 1);
            SurfaceSegment mid  = segments.get(i);
            SurfaceSegment next = segments.get(i + 1);

            if (mid.isPaved != prev.isPaved
                    && mid.isPaved != next.isPaved
                    && mid.sampleCount < MIN_SAMPLES_FOR_CHANGE) {

                // The merged segment keeps prev's tags but extends to next.endIdx. next's surface,
                // tracktype and smoothness are dropped even when they differ from prev's.
                segments.set(i - 1, new SurfaceSegment(
                        prev.startIdx, next.endIdx,
                        prev.surface, prev.highway,
                        prev.tracktype, prev.smoothness, prev.isPaved,
                        prev.sampleCount + mid.sampleCount + next.sampleCount));
                // next is removed before mid so that index i + 1 still refers to next at the
                // moment it is removed.
                segments.remove(i + 1);
                segments.remove(i);

                Log.d(TAG, "Island removal: absorbed " + mid.sampleCount + "-sample "
                        + (mid.isPaved ? "paved" : "unpaved") + " island at idx "
                        + mid.startIdx + "-" + mid.endIdx);
            }
        }

        if (segments.size() < 3) return;

        /* ---- step 2: gap bridging via actual distance ----
         * Paved segments shorter than MERGE_GAP_THRESHOLD_M metres between two unpaved
         * segments are merged into the surrounding unpaved segments.
         */
        for (int i = segments.size() - 2; i >= 1; i--) {
            if (i + 1 >= segments.size()) continue;
            SurfaceSegment prev = segments.get(i - 1);
            SurfaceSegment mid  = segments.get(i);
            SurfaceSegment next = segments.get(i + 1);

            /* Only bridge: paved island between two non-paved segments */
            if (!mid.isPaved || prev.isPaved || next.isPaved) continue;

            /* Compute actual distance of this gap */
            double gapDist = 0;
            // Distance is summed along the track between the segment's boundary indices, which are
            // midpoints between samples. For example, indices 40 to 44 with points 12 m apart give
            // 48 m, which is below 150 m, so the gap is bridged.
            int si = Math.max(0, mid.startIdx), ei = Math.min(points.size() - 1, mid.endIdx);
            for (int k = si; k < ei && k < points.size() - 1; k++) {
                gapDist += points.get(k).sphericalDistance(points.get(k + 1));
            }
            if (gapDist < MERGE_GAP_THRESHOLD_M) {
                segments.set(i - 1, new SurfaceSegment(
                        prev.startIdx, next.endIdx,
                        prev.surface, prev.highway,
                        prev.tracktype, prev.smoothness, prev.isPaved,
                        prev.sampleCount + mid.sampleCount + next.sampleCount));
                segments.remove(i + 1);
                segments.remove(i);
                Log.d(TAG, "Gap merge: bridged " + String.format(java.util.Locale.US, "%.0fm", gapDist)
                        + " paved gap at idx " + mid.startIdx + "-" + mid.endIdx);
            }
        }

        /* ---- step 3: connecting-road absorption ----
         * Short segments (≤ MAX_CONNECTING_ROAD_SAMPLES) lying between two segments with
         * the same isPaved state and the same surface/tracktype/smoothness are absorbed
         * into the preceding neighbour, together with the following one.
         *
         * Passes repeat until no more merges happen, because each pass may expose new
         * candidates.
         */
        {
            boolean merged = true;
            // Each merge removes two segments, so the passes end once a pass merges nothing or
            // fewer than three segments remain.
            while (merged && segments.size() >= 3) {
                merged = false;
                for (int i = segments.size() - 2; i >= 1; i--) {
                    if (i + 1 >= segments.size()) continue;
                    SurfaceSegment prev = segments.get(i - 1);
                    SurfaceSegment mid  = segments.get(i);
                    SurfaceSegment next = segments.get(i + 1);

                    // mid here has the same isPaved state as both neighbours. Only the neighbours'
                    // tags are compared with each other, and mid's own tags are dropped on merge.
                    if (mid.sampleCount > MAX_CONNECTING_ROAD_SAMPLES) continue;
                    if (mid.isPaved != prev.isPaved) continue;
                    if (mid.isPaved != next.isPaved) continue;

                    /* Verify surface/tracktype/smoothness fingerprint matches across both neighbours */
                    boolean surfaceMatch   = strEquals(prev.surface,   next.surface);
                    boolean tracktypeMatch = strEquals(prev.tracktype, next.tracktype);
                    boolean smoothnessMatch= strEquals(prev.smoothness, next.smoothness);
                    if (!surfaceMatch || !tracktypeMatch || !smoothnessMatch) continue;

                    segments.set(i - 1, new SurfaceSegment(
                            prev.startIdx, next.endIdx,
                            prev.surface, prev.highway,
                            prev.tracktype, prev.smoothness, prev.isPaved,
                            prev.sampleCount + mid.sampleCount + next.sampleCount));
                    segments.remove(i + 1);
                    segments.remove(i);

                    Log.d(TAG, "Connecting road absorption: absorbed " + mid.sampleCount
                            + "-sample segment (hw=" + mid.highway + " sfc=" + mid.surface
                            + ") between same-type neighbors at idx " + mid.startIdx + "-" + mid.endIdx);
                    merged = true;
                }
            }
        }

        /* ---- step 4: no-road absorption ----
         * Short segments (fewer than MIN_SAMPLES_FOR_CHANGE samples) without a highway tag
         * are absorbed into the preceding segment when that one has a highway tag and the
         * same isPaved state. The first segment is never absorbed.
         */
        for (int i = segments.size() - 1; i >= 1; i--) {
            SurfaceSegment seg = segments.get(i);
            SurfaceSegment prev = segments.get(i - 1);

            // Iteration runs backwards, and a merged segment keeps prev's non-null highway, so it
            // is never absorbed again. Of several consecutive null-highway segments, only the
            // first one after a tagged segment is absorbed.
            if (seg.sampleCount >= MIN_SAMPLES_FOR_CHANGE) continue;
            if (seg.highway != null) continue;
            if (prev.highway == null) continue;

            /* Only absorb when both segments have the same isPaved state */
            if (seg.isPaved != prev.isPaved) continue;

            /* Absorb into PREVIOUS segment: keep prev's data, extend its endIdx and
             * increase its sampleCount. */
            segments.set(i - 1, new SurfaceSegment(
                    prev.startIdx, seg.endIdx,
                    prev.surface, prev.highway,
                    prev.tracktype, prev.smoothness, prev.isPaved,
                    prev.sampleCount + seg.sampleCount));
            segments.remove(i);

            Log.d(TAG, "No-road absorption: absorbed " + seg.sampleCount
                    + "-sample null-highway segment at idx " + seg.startIdx + "-" + seg.endIdx);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Road lookup (per sample)                                           */
    /* ------------------------------------------------------------------ */

    /**
     * Find the closest road (way with highway tag) near the given position
     * by querying all open map readers for ALL ways in the tile area,
     * then picking the one with the smallest distance to the query point.
     */
    private static RoadData findClosestRoad(List<SafeMapFileReader> readers,
                                            double lat, double lon, double radiusMeters) {
        if (readers == null || readers.isEmpty()) return null;

        byte zoom = FIND_ROAD_ZOOM;
        long mapScale = MercatorProjection.getMapSize(zoom);
        double px = MercatorProjection.longitudeToPixelX(lon, mapScale);
        double py = MercatorProjection.latitudeToPixelY(lat, mapScale);

        // The divisor is 256 × 2^19. distPx * mpp is only in metres while it equals mapScale for
        // FIND_ROAD_ZOOM. At the equator mpp ≈ 0.299 m, so the 80 m radius is about 268 px; at
        // latitude 60° it is about 536 px.
        double mpp = metersPerPixel(lat);
        // At least 1 px, so the tile range never collapses to nothing.
        double radiusPixels = Math.max(1.0, radiusMeters / mpp);

        int leftTileX = MercatorProjection.pixelXToTileX(px - radiusPixels, zoom);
        int rightTileX = MercatorProjection.pixelXToTileX(px + radiusPixels, zoom);
        int topTileY = MercatorProjection.pixelYToTileY(py - radiusPixels, zoom);
        int bottomTileY = MercatorProjection.pixelYToTileY(py + radiusPixels, zoom);

        Tile upperLeft = new Tile(leftTileX, topTileY, zoom);
        Tile lowerRight = new Tile(rightTileX, bottomTileY, zoom);

        GeoPoint queryPoint = new GeoPoint(lat, lon);
        double minDistMeters = Double.MAX_VALUE;
        Way bestWay = null;

        /* ---- tile-based query: read ALL ways in the tile area, find closest ---- */
        for (SafeMapFileReader reader : readers) {
            if (reader == null) continue;
            BoundingBox mapBounds = reader.getBoundingBox();
            // Only readers whose bounds contain the query point are read. A road in a neighbouring
            // map that lies inside the search radius is not considered.
            if (mapBounds == null || !mapBounds.contains(queryPoint)) continue;

            // A read failure in one reader is logged, and the remaining readers are still queried.
            try {
                MapReadResult result = reader.readMapData(upperLeft, lowerRight);
                if (result == null || result.ways == null || result.ways.isEmpty()) continue;

                for (Way way : result.ways) {
                    if (way == null || !hasHighwayTag(way.tags)) continue;

                    double distPx = minDistancePixelsToWay(px, py, way, mapScale);
                    // Distance is measured in Mercator pixels and converted with the scale at the
                    // query latitude; the distances involved stay within the search radius.
                    double distM = distPx * mpp;

                    // The tile range covers a square around the point, so ways in its corners that
                    // lie beyond the radius are rejected here.
                    if (distM < minDistMeters && distM <= radiusMeters) {
                        minDistMeters = distM;
                        bestWay = way;
                    }

                    /* Early exit: found a way within 3m */
                    if (minDistMeters <= 3.0) break;
                }
            } catch (Exception e) {
                Log.w(TAG, "Map read error: " + e.getMessage());
            }

            if (minDistMeters <= 3.0) break;
        }

        if (bestWay == null) return null;

        String surface = null, tracktype = null, smoothness = null, highway = null;
        for (Tag tag : bestWay.tags) {
            // Tags with a missing key or value are skipped. normalizeValue maps blank values to
            // null, so the RoadData fields are either null or non-empty lowercase strings.
            if (tag == null || tag.key == null || tag.value == null) continue;
            switch (tag.key) {
                case "surface":    surface = normalizeValue(tag.value); break;
                case "tracktype":  tracktype = normalizeValue(tag.value); break;
                case "smoothness": smoothness = normalizeValue(tag.value); break;
                case "highway":    highway = normalizeValue(tag.value); break;
            }
        }
        return new RoadData(highway, surface, tracktype, smoothness);
    }

    /* ------------------------------------------------------------------ */
    /*  Paved/unpaved classification                                       */
    /* ------------------------------------------------------------------ */

    /**
     * Decide whether an OSM way is "unpaved", evaluated in this priority order:
     * <ol>
     *   <li><b>tracktype</b> grade2–5 → unpaved; grade1 → unpaved only if the surface
     *       tag is a known unpaved value</li>
     *   <li><b>surface</b> is a known unpaved value → unpaved, otherwise paved</li>
     *   <li>No surface, but highway type is a known PAVED road category
     *       (residential, primary, tertiary, etc.) → paved; any other highway → unpaved</li>
     *   <li>No informative tags at all → unpaved</li>
     * </ol>
     */
    static boolean isUnpaved(String tracktype, String surface, String highway) {
        /* Check tracktype FIRST: grade2–5 = unpaved. */
        if (tracktype != null && !tracktype.isEmpty()) {
            // A tracktype value outside grade1–grade5 falls through to the surface check. grade1
            // without a surface counts as paved, and grade1 with an unknown surface also counts as
            // paved through isSurfaceUnpaved's default.
            switch (tracktype) {
                case "grade2":
                case "grade3":
                case "grade4":
                case "grade5":
                    return true;
                case "grade1":
                    if (surface == null || surface.isEmpty()) return false;
                    return isSurfaceUnpaved(surface);
            }
        }

        /* Check surface tag. */
        if (surface != null && !surface.isEmpty()) {
            return isSurfaceUnpaved(surface);
        }

        /* No surface value — use highway type as a soft classification. */
        if (highway != null && !highway.isEmpty()) {
            // The highway type is reached only when surface is missing or empty. For example,
            // highway=track with no tracktype and no surface counts as unpaved.
            switch (highway) {
                case "motorway":
                case "trunk":
                case "primary":
                case "secondary":
                case "tertiary":
                case "motorway_link":
                case "trunk_link":
                case "primary_link":
                case "secondary_link":
                case "tertiary_link":
                case "residential":
                case "living_street":
                case "unclassified":
                case "service":
                case "pedestrian":
                case "bus_guideway":
                    return false; // paved
                default:
                    return true; // path, track, footway, etc. → unpaved
            }
        }

        /* No tags at all — default to unpaved. */
        return true;
    }

    /**
     * Unknown surface values count as paved, whereas a way with no informative tags counts as
     * unpaved in isUnpaved.
     */
    static boolean isSurfaceUnpaved(String surface) {
        if (surface == null) return false; // unknown → don't classify from surface alone

        /* Normalize: trim whitespace, lowercase, keep only the part before the first ';'
         * e.g. "asphalt;chipseal" → "asphalt" */
        String s = surface.trim().toLowerCase(Locale.ROOT);
        int semicolon = s.indexOf(';');
        // A value that starts with ';' gives index 0, so it is not split and falls to the default
        // branch as paved.
        if (semicolon > 0) s = s.substring(0, semicolon).trim();

        switch (s) {
            /* ---- unpaved ---- */
            case "unpaved":
            case "gravel":
            case "fine_gravel":
            case "compacted":
            case "dirt":
            case "ground":
            case "earth":
            case "soil":
            case "mud":
            case "sand":
            case "clay":
            case "grass":
            case "grass_paver":
            case "rock":
            case "bare_rock":
            case "stepping_stones":
            case "pebblestone":
            case "rocky":
            case "ice":
            case "shells":
            case "woodchips":
            case "salt":
            case "snow":
                return true;

            /* ---- paved ---- */
            case "paved":
            case "cobblestone":
            case "cobblestone:flattened":
            case "sett":
            case "metal":
            case "wood":
            case "unhewn_cobblestone":
            case "plastic":
            case "concrete:plates":
            case "concrete:lanes":
            case "artificial_turf":
            case "acrylic":
            case "tartan":
            case "rubber":
            case "carpet":
            case "chipseal":
            case "asphalt":
            case "concrete":
            case "paving_stones:lanes":
            case "bricks":
            case "tiles":
            case "paving_stones":
            case "fibre_reinforced_polymer_grate":
            case "metal_grid":
                return false;

            /* ---- unknown value — log it and treat it as paved ---- */
            default:
                Log.d(TAG, "Unknown surface value '" + s + "' — assuming paved");
                return false;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Helpers                                                            */
    /* ------------------------------------------------------------------ */

    private static double metersPerPixel(double latitude) {
        /* Earth circumference at this latitude divided by the map size in pixels at zoom 19 */
        return (Math.cos(Math.toRadians(latitude)) * 2.0 * Math.PI * 6378137.0) / 134217728.0;
    }

    private static boolean hasHighwayTag(List<Tag> tags) {
        if (tags == null || tags.isEmpty()) return false;
        for (Tag tag : tags) {
            if (tag == null || tag.key == null) continue;
            // Matching with contains() also accepts keys that have text around "highway". The tag
            // loop in findClosestRoad reads only the exact key, so a chosen way can still yield
            // highway == null.
            if (tag.key.contains("highway")) return true;
        }
        return false;
    }

    private static double minDistancePixelsToWay(double px, double py, Way way, long mapSize) {
        double bestSq = Double.MAX_VALUE;
        if (way == null || way.geoPoints == null) return Double.MAX_VALUE;

        // geoPoints holds one or more polylines, and the nearest distance over all of them wins.
        // The first vertex is measured on its own so that a single-point polyline still counts.
        for (int seg = 0; seg < way.geoPoints.length; seg++) {
            if (way.geoPoints[seg] == null || way.geoPoints[seg].length == 0) continue;

            double ax = MercatorProjection.longitudeToPixelX(way.geoPoints[seg][0].getLongitude(), mapSize);
            double ay = MercatorProjection.latitudeToPixelY(way.geoPoints[seg][0].getLatitude(), mapSize);
            bestSq = Math.min(bestSq, distanceSq(px, py, ax, ay));

            for (int i = 1; i < way.geoPoints[seg].length; i++) {
                double bx = MercatorProjection.longitudeToPixelX(way.geoPoints[seg][i].getLongitude(), mapSize);
                double by = MercatorProjection.latitudeToPixelY(way.geoPoints[seg][i].getLatitude(), mapSize);
                double d = pointToSegmentDistanceSq(px, py, ax, ay, bx, by);
                if (d < bestSq) bestSq = d;
                // At 1 px or less (about 0.3 m at the equator at this zoom), nothing closer
                // matters, so the search stops.
                if (bestSq <= 1.0) return Math.sqrt(bestSq); // within 1px
                ax = bx; ay = by;
            }
        }
        return Math.sqrt(bestSq);
    }

    /**
     * Normalise an OSM tag value for comparison.
     * Trims whitespace, lowercases, and keeps only the part before the first ';'
     * (e.g. "asphalt;chipseal" → "asphalt"). Returns null for empty values.
     */
    private static String normalizeValue(String value) {
        if (value == null) return null;
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        /* Strip everything from the first ';' on */
        int semicolon = trimmed.indexOf(';');
        // As in isSurfaceUnpaved, a value that starts with ';' is kept whole.
        if (semicolon > 0) trimmed = trimmed.substring(0, semicolon).trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** Null-safe String equality check. Returns true if both are null or both equal. */
    private static boolean strEquals(String a, String b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    private static double pointToSegmentDistanceSq(double px, double py,
                                                   double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double pdx = px - ax, pdy = py - ay;
        double len2 = dx * dx + dy * dy;
        // A zero-length segment has no direction, so the distance to a is used.
        if (len2 <= 0.0) return distanceSq(px, py, ax, ay);
        double t = (pdx * dx + pdy * dy) / len2;
        // Clamping t keeps the foot point on the segment rather than on the infinite line. A point
        // beyond b gives t > 1 and is measured to b.
        if (t < 0) t = 0; else if (t > 1) t = 1;
        return distanceSq(px, py, ax + t * dx, ay + t * dy);
    }

    private static double distanceSq(double ax, double ay, double bx, double by) {
        double dx = ax - bx, dy = ay - by;
        return dx * dx + dy * dy;
    }
}
