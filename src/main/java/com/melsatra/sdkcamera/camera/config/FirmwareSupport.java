/*
 * Empty subclass, so calls through this name run AkikoFirmware's version bounds unchanged.
 */
package com.melsatra.sdkcamera.camera.config;

/**
 * The AKIKO firmware levels of AkikoFirmware under the name PlaneCaptureConfig uses.
 */
public final class FirmwareSupport {

    private FirmwareSupport() {
    }

    public static class FirmwareFeatureCheck extends AkikoFirmware.FirmwareFeatureCheck {
    }
}
