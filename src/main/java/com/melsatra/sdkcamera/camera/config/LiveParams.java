/*
 * Groups the live-stream value types of a capture mode: an enum of how the live picture is
 * produced, and an immutable size holder whose four values are fixed at construction.
 */
package com.melsatra.sdkcamera.camera.config;

/**
 * Live-stream parameters of a capture mode.
 */
public final class LiveParams {

    private LiveParams() {
    }

    /**
     * How the live picture is made: stitched panorama, flat picture, captured panorama, or none
     * (recording modes).
     */
    public enum LiveType {
        PANO_STITCH,
        PLANE,
        PANO_CAPTURE,
        OTHER_RECORDING
    }

    /**
     * The frame size of the live stream, with the two values the caller passed along (the screen
     * size for most configs).
     */
    public static class LiveParamsSize {
        public final int width;
        public final int height;
        public final int screenWidth;
        public final int screenHeight;

        /**
         * No value is checked, so zero or negative sizes are stored exactly as given.
         */
        public LiveParamsSize(int width, int height, int screenWidth, int screenHeight) {
            this.width = width;
            this.height = height;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
        }
    }
}
