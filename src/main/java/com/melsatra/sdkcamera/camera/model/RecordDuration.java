/*
 * Maps durations the camera stores in seconds to constants named in minutes, e.g. DURATION_5M is
 * 300; lookup scans values() linearly.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Record durations, e.g. the length of a loop recording.
 */
public enum RecordDuration {
    DURATION_1M(60),
    DURATION_3M(180),
    DURATION_5M(300),
    DURATION_10M(600),
    DURATION_15M(900),
    DURATION_20M(1200),
    DURATION_25M(1500),
    DURATION_30M(1800);

    /**
     * The duration in seconds.
     */
    public final int nativeValue;

    RecordDuration(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static RecordDuration nativeValueOf(int nativeValue) {
        for (RecordDuration value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // A value given in minutes, e.g. 5, finds nothing and gives null.
        return null;
    }
}
