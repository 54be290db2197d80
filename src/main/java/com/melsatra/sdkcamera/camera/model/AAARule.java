/*
 * Groups the 3A rule kinds that each capture config returns from getAAARuleType, e.g. OLD for
 * OneX2CaptureConfig2 and NEW_FROM_X3 for the X4 and X5 configs.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Rules for when the manual 3A controls (shutter, ISO, white balance) apply.
 */
public final class AAARule {

    private AAARule() {
    }

    /**
     * OLD puts no restriction on the exposure program; the others allow the controls only in
     * the priority and manual programs (and, for AUTO_M_APART and NEW_FROM_X3, in AUTO; for
     * NEW_FROM_RS in AUTO with an ISO top limit).
     */
    public enum Type {
        OLD,
        AUTO_M_APART,
        NEW_FROM_X3,
        NEW_FROM_RS
    }
}
