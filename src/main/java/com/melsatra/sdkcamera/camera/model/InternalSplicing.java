/*
 * Wraps the camera's boolean stitching flag; nativeValueOf never returns null, because true maps
 * to ON and false to OFF.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * In-camera stitching switched on or off.
 */
public enum InternalSplicing {
    ON(true),
    OFF(false);

    public final boolean nativeValue;

    InternalSplicing(boolean nativeValue) {
        this.nativeValue = nativeValue;
    }

    public static InternalSplicing nativeValueOf(boolean nativeValue) {
        return nativeValue ? ON : OFF;
    }
}
