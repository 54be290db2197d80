package com.renvaren.dmdplayground.map.gpx;

/**
 * A contiguous slice of a GPX track with its OSM road attributes.
 */
public class SurfaceSegment {
    /**
     * Adding or renaming a field means updating toJson and fromJson in SurfaceCacheStore. Raising
     * its CACHE_VERSION discards entries written in the old shape.
     */
    public final int startIdx;
    public final int endIdx;
    public final String surface;     // raw OSM surface tag, or null
    public final String highway;     // OSM highway tag, or null
    public final String tracktype;   // raw OSM tracktype tag, or null
    public final String smoothness;  // raw OSM smoothness tag, or null
    public final boolean isPaved;    // true = paved surface, false = unpaved
    /**
     * Defaults to 1 when read from a cached entry that lacks it.
     */
    public final int sampleCount;    // number of samples in this segment

    public SurfaceSegment(int startIdx, int endIdx, String surface, String highway, String tracktype, String smoothness, boolean isPaved, int sampleCount) {
        this.startIdx = startIdx;
        this.endIdx = endIdx;
        this.surface = surface;
        this.highway = highway;
        this.tracktype = tracktype;
        this.smoothness = smoothness;
        this.isPaved = isPaved;
        this.sampleCount = sampleCount;
    }
}
