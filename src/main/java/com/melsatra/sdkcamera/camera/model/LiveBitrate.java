/*
 * Maps live-stream bitrates of 2 to 8 Mbit/s, in steps of 2, to constants; lookup scans values()
 * linearly.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Live-stream bitrates.
 */
public enum LiveBitrate {
    BITRATE2(2),
    BITRATE4(4),
    BITRATE6(6),
    BITRATE8(8);

    /**
     * The bitrate in Mbit/s, the digits of the value in the capability table.
     */
    public final int nativeValue;

    LiveBitrate(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static LiveBitrate nativeValueOf(int nativeValue) {
        for (LiveBitrate value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // Odd or larger numbers, e.g. 5 or 10, give null.
        return null;
    }
}
