/*
 * Carries the camera's exposure program numbers 0 to 5; no reverse lookup is defined here, so
 * turning a stored number back needs a scan of values().
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Exposure programs: automatic ones (AUTO, FULL_AUTO, ADAPTIVE), the priority modes, and
 * MANUAL.
 */
public enum Exposure {
    AUTO(0),
    FULL_AUTO(1),
    MANUAL(2),
    ISO_FIRST(3),
    SHUTTER_FIRST(4),
    ADAPTIVE(5);

    /**
     * The exposure program number the camera stores.
     */
    public final int nativeValue;

    Exposure(int nativeValue) {
        this.nativeValue = nativeValue;
    }
}
