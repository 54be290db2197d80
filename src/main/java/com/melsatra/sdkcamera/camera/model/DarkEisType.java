/*
 * Wraps the camera's boolean stabilisation flag; nativeValueOf never returns null, since true maps
 * to ON and false to OFF.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Low-light stabilisation switched on or off.
 */
public enum DarkEisType {
    ON(true),
    OFF(false);

    public final boolean nativeValue;

    DarkEisType(boolean nativeValue) {
        this.nativeValue = nativeValue;
    }

    public static DarkEisType nativeValueOf(boolean nativeValue) {
        return nativeValue ? ON : OFF;
    }
}
