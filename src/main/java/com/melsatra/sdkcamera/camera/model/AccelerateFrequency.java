/*
 * Maps timelapse speed-up factors stored by the camera to constants; lookup is a linear scan over
 * values().
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Playback speed-ups of timelapse modes; SPEED_AUTO lets the camera choose.
 */
public enum AccelerateFrequency {
    /**
     * 0 is a real value here, meaning automatic, not a missing setting.
     */
    SPEED_AUTO(0),
    SPEED_1(1),
    SPEED_6(6);

    /**
     * The speed-up factor, 0 for automatic.
     */
    public final int nativeValue;

    AccelerateFrequency(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static AccelerateFrequency nativeValueOf(int nativeValue) {
        for (AccelerateFrequency value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // Returned for factors not declared, e.g. 2, so callers must check for null.
        return null;
    }
}
