/*
 * Maps the bracket frame counts the camera stores to constants and back; nativeValueOf scans
 * values() in declaration order.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Exposure bracketing by number of frames.
 */
public enum AEB {
    AEB_3(3),
    AEB_5(5),
    AEB_7(7),
    AEB_9(9);

    /**
     * The number of frames in the bracket.
     */
    public final int nativeValue;

    AEB(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static AEB nativeValueOf(int nativeValue) {
        for (AEB value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // Reached for any count not declared, e.g. 4 or 0, so callers must check for null.
        return null;
    }
}
