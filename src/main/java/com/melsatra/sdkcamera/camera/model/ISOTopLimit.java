/*
 * Maps the camera's stored ISO ceiling to constants; 0 means unlimited and the others double from
 * 400 to 3200.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Upper ISO limits for automatic exposure; ISO_TOP_LIMIT_AUTO sets none.
 */
public enum ISOTopLimit {
    ISO_TOP_LIMIT_AUTO(0),
    ISO_TOP_LIMIT_400(400),
    ISO_TOP_LIMIT_800(800),
    ISO_TOP_LIMIT_1600(1600),
    ISO_TOP_LIMIT_3200(3200);

    /**
     * The highest ISO allowed, 0 for no limit.
     */
    public final int nativeValue;

    ISOTopLimit(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static ISOTopLimit nativeValueOf(int nativeValue) {
        for (ISOTopLimit value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        // Other numbers, e.g. 200 or 1000, give null rather than the nearest limit.
        return null;
    }
}
