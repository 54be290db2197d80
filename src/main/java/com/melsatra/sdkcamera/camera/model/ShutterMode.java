/*
 * Maps the sport-mode level the camera stores to one of three constants through a linear search.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Sport shutter modes, which keep the shutter short in automatic exposure.
 */
public enum ShutterMode {
    AUTO(0),
    SPORT(1),
    FASTER(2);

    /**
     * The sport mode level the camera stores.
     */
    public final int nativeValue;

    ShutterMode(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * The constant with this camera value, or null when there is none.
     */
    public static ShutterMode nativeValueOf(int nativeValue) {
        // A level other than 0, 1 or 2, for example 3, matches no constant and gives null.
        for (ShutterMode value : values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        return null;
    }
}
