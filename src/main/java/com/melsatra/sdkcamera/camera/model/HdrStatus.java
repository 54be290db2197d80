/*
 * Wraps the camera's boolean HDR flag; nativeValueOf never gives null, as true maps to ON and
 * false to OFF.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Video HDR switched on or off.
 */
public enum HdrStatus {
    ON(true),
    OFF(false);

    public final boolean nativeValue;

    HdrStatus(boolean nativeValue) {
        this.nativeValue = nativeValue;
    }

    public static HdrStatus nativeValueOf(boolean nativeValue) {
        return nativeValue ? ON : OFF;
    }
}
