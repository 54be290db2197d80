/*
 * Fixes the ONEX2 answers that CaptureSupportConfig asks its subclasses for: the old 3A rule, the
 * old capture control flow rather than the new one, settings read from the JSON capability table,
 * and one render model for every mode.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.sdkcamera.camera.model.AAARule;
import com.melsatra.sdkcamera.camera.model.CaptureMode;

/**
 * Capture settings of the ONEX2 whose media offset does not start with "2_" (OneX2CaptureConfig
 * takes those). Like OneX2CaptureConfig it keeps the old 3A rule and render model 2; its modes and
 * settings come from the capability table loaded into CameraParamsParser.
 */
public final class OneX2CaptureConfig2 extends CaptureSupportConfig {
    public OneX2CaptureConfig2(BaseCamera camera) {
        super(camera);
    }

    @Override
    public final AAARule.Type getAAARuleType() {
        return AAARule.Type.OLD;
    }

    @Override
    public final boolean supportNewCaptureControlFlow() {
        return false;
    }

    @Override
    public final boolean supportGetParamsFromJson() {
        return true;
    }

    @Override
    public final int getRenderModelType(CaptureMode captureMode, boolean isPreview) {
        // Both arguments are ignored, so preview and capture render with model 2 alike.
        return 2;
    }
}
