/*
 * Maps the camera's self-timer delay in seconds to constants, 0 meaning none; nativeValueOf scans
 * values() linearly.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Photo self-timer delays; LATENCY_NONE shoots at once.
 */
public enum Latency {
    LATENCY_NONE(0),
    LATENCY_3(3),
    LATENCY_5(5),
    LATENCY_10(10),
    LATENCY_15(15),
    LATENCY_20(20),
    LATENCY_30(30),
    LATENCY_45(45),
    LATENCY_60(60);

    /**
     * The delay in seconds.
     */
    public final int nativeValue;

    Latency(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static Latency nativeValueOf(int nativeValue) {
        for (Latency value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // Delays off the list, e.g. 7 seconds, give null rather than LATENCY_NONE.
        return null;
    }
}
