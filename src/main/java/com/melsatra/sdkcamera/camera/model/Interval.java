/*
 * Maps shot intervals the camera stores in milliseconds to constants; names give seconds, e.g.
 * INTERVAL_0P2 is 200 ms, and lookup scans values() linearly.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Intervals between shots of interval, timelapse and starlapse modes.
 */
public enum Interval {
    INTERVAL_0P2(200),
    INTERVAL_0P5(500),
    INTERVAL_1(1000),
    INTERVAL_2(2000),
    INTERVAL_3(3000),
    INTERVAL_4(4000),
    INTERVAL_5(5000),
    INTERVAL_10(10000),
    INTERVAL_30(30000),
    INTERVAL_60(60000),
    INTERVAL_120(120000);

    /**
     * The interval in milliseconds.
     */
    public final int nativeValue;

    Interval(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static Interval nativeValueOf(int nativeValue) {
        for (Interval value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // A value given in seconds, e.g. 5 instead of 5000, finds nothing and gives null.
        return null;
    }
}
