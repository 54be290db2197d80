/*
 * A plain holder: the constructor stores every argument unchanged, and callers read the public
 * final fields directly. Arrays are stored by reference, not copied, so their contents stay shared
 * with whoever built the playlist. DynsVideoLayer, by contrast, is fully mutable, with public
 * non-final fields that can be changed after construction.
 */
package com.melsatra.graphicpath.insmedia.previewer2;

/**
 * A deserialized cube playlist (CPL): the segments to load and drop, render settings and the
 * video layers.
 */
public class CubePlaylist {

    /**
     * One video layer: a slice grid of the stitched video, or a projected layer.
     */
    public static class DynsVideoLayer {
        public int sliceGridCol;
        public int sliceGridRow;
        public float resizeRate;
        public long bitrate;
        public int projectType;
        public int width;
        public int height;
    }

    /**
     * Segments to load and segments to drop arrive as two separate key arrays. Nothing here checks
     * them, so either may be null or empty.
     */
    public final String[] updatedSegmentKeys;
    public final String[] deletedSegmentKeys;
    public final String apiToken;
    public final int stabMode;
    public final int renderVideoResolution;
    public final boolean colorPlusEnabled;
    public final boolean isDynstereo;
    /**
     * Kept as a double so fractional milliseconds survive, like IdxTimed.timeMs.
     */
    public final double totalDurationMs;
    public final int[] dynsStitchResolution;
    public final int sphereScale;
    public final int cropHeight;
    public final DynsVideoLayer[] dynsVideoLayers;
    /**
     * Uses the same DynsVideoLayer type as dynsVideoLayers but is held in its own array, so code
     * that walks the main layers does not see these.
     */
    public final DynsVideoLayer[] extraLayers;

    public CubePlaylist(String[] updatedSegmentKeys, String[] deletedSegmentKeys, String apiToken, int stabMode,
                        int renderVideoResolution, boolean colorPlusEnabled, boolean isDynstereo,
                        double totalDurationMs, int[] dynsStitchResolution, int sphereScale, int cropHeight,
                        DynsVideoLayer[] dynsVideoLayers, DynsVideoLayer[] extraLayers) {
        this.updatedSegmentKeys = updatedSegmentKeys;
        this.deletedSegmentKeys = deletedSegmentKeys;
        this.apiToken = apiToken;
        this.stabMode = stabMode;
        this.renderVideoResolution = renderVideoResolution;
        this.colorPlusEnabled = colorPlusEnabled;
        this.isDynstereo = isDynstereo;
        this.totalDurationMs = totalDurationMs;
        this.dynsStitchResolution = dynsStitchResolution;
        this.sphereScale = sphereScale;
        this.cropHeight = cropHeight;
        this.dynsVideoLayers = dynsVideoLayers;
        this.extraLayers = extraLayers;
    }
}
