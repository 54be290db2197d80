/*
 * Pairs each photo HDR mode's camera integer with the name the capability table uses, and finds a
 * mode from the camera integer.
 */
package com.melsatra.sdkcamera.camera.model.proto;

/**
 * Photo HDR modes. jsonKey is the name the capability table uses.
 */
public enum PhotoHdrType {
    HDR_OFF(0, "OFF"),
    HDR_ON(1, "ON"),
    HDR_AEB(2, "AEB");

    public final int nativeValue;
    public final String jsonKey;

    PhotoHdrType(int nativeValue, String jsonKey) {
        this.nativeValue = nativeValue;
        this.jsonKey = jsonKey;
    }

    /**
     * The mode with this camera value, or null when there is none.
     */
    public static PhotoHdrType nativeValueOf(int nativeValue) {
        // Linear search by camera value only; values other than 0, 1 and 2 give null.
        for (PhotoHdrType type : values()) {
            if (type.nativeValue == nativeValue) {
                return type;
            }
        }
        return null;
    }
}
