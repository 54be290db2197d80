/*
 * Maps the camera's colour mode numbers 0 to 3 to constants; nativeValueOf scans values() in
 * order.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Colour profiles.
 */
public enum GammaMode {
    STAND(0),
    VIVID(1),
    LOG(2),
    FLAT(3);

    /**
     * The colour mode number the camera stores.
     */
    public final int nativeValue;

    GammaMode(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static GammaMode nativeValueOf(int nativeValue) {
        for (GammaMode value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // Any number outside 0 to 3, e.g. 4, ends here, so callers must check for null.
        return null;
    }
}
