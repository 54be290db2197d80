/*
 * Maps ISO numbers the camera stores to constants in third-stop steps from 100 to 3200, plus 0 for
 * automatic; lookup is a linear scan.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * ISO sensitivities; ISO_AUTO lets the camera choose.
 */
public enum ISO {
    ISO_AUTO(0),
    ISO_100(100),
    ISO_125(125),
    ISO_160(160),
    ISO_200(200),
    ISO_250(250),
    ISO_320(320),
    ISO_400(400),
    ISO_500(500),
    ISO_640(640),
    ISO_800(800),
    ISO_1000(1000),
    ISO_1250(1250),
    ISO_1600(1600),
    ISO_2000(2000),
    ISO_2500(2500),
    ISO_3200(3200);

    /**
     * The ISO value, 0 for automatic.
     */
    public final int nativeValue;

    ISO(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static ISO nativeValueOf(int nativeValue) {
        for (ISO value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // Values off the list give null, e.g. 150 or 6400, not the nearest ISO.
        return null;
    }
}
