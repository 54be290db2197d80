/*
 * Maps the camera's raw capture type numbers 0 to 5 to constants; nativeValueOf scans values() and
 * gives null for other numbers, e.g. 6.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Raw and processed photo file formats; OFF takes plain photos.
 */
public enum RawType {
    /**
     * 0 is a real setting, plain photos, not an absent value.
     */
    OFF(0),
    DNG(1),
    PURESHOT(2),
    PURESHOT_RAW(3),
    INSP(4),
    INSP_RAW(5);

    /**
     * The raw capture type number the camera stores.
     */
    public final int nativeValue;

    RawType(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static RawType nativeValueOf(int nativeValue) {
        for (RawType value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        return null;
    }
}
