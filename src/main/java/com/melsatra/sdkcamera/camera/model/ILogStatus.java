/*
 * Wraps the camera's boolean I-Log flag; nativeValueOf never returns null, mapping true to ON and
 * false to OFF.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * I-Log colour recording switched on or off.
 */
public enum ILogStatus {
    ON(true),
    OFF(false);

    public final boolean nativeValue;

    ILogStatus(boolean nativeValue) {
        this.nativeValue = nativeValue;
    }

    public static ILogStatus nativeValueOf(boolean nativeValue) {
        return nativeValue ? ON : OFF;
    }
}
