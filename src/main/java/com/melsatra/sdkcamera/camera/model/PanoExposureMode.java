/*
 * Maps the camera's individual-exposure mode numbers 0 to 3 to constants; nativeValueOf scans
 * values() in declaration order.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Exposure of the two lenses of a panorama: shared (OFF), or set per lens.
 */
public enum PanoExposureMode {
    OFF(0),
    ON(1),
    LIGHT(2),
    LSOLATED(3);

    /**
     * The individual-exposure mode number the camera stores.
     */
    public final int nativeValue;

    PanoExposureMode(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static PanoExposureMode nativeValueOf(int nativeValue) {
        for (PanoExposureMode value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // Returned for any number outside 0 to 3, e.g. 4, so callers must check for it.
        return null;
    }
}
