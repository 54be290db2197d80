/*
 * Maps bracket spacing stored in tenths of an EV to constants from 0.3 to 4 EV; nativeValueOf
 * scans values() linearly.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * EV spacing between the frames of an exposure bracket.
 */
public enum EVInterval {
    EV_INTERVAL_3(3),
    EV_INTERVAL_5(5),
    EV_INTERVAL_6(6),
    EV_INTERVAL_7(7),
    EV_INTERVAL_10(10),
    EV_INTERVAL_13(13),
    EV_INTERVAL_16(16),
    EV_INTERVAL_20(20),
    EV_INTERVAL_23(23),
    EV_INTERVAL_26(26),
    EV_INTERVAL_30(30),
    EV_INTERVAL_33(33),
    EV_INTERVAL_36(36),
    EV_INTERVAL_40(40);

    /**
     * The spacing in tenths of an EV, e.g. 10 for 1 EV.
     */
    public final int nativeValue;

    EVInterval(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static EVInterval nativeValueOf(int nativeValue) {
        for (EVInterval value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // Any other number gives null, e.g. 15 for 1.5 EV, which is not declared, or 0.
        return null;
    }
}
