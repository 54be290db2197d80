/*
 * Fixes the X5 answers that CaptureSupportConfig asks for: the X3-style 3A rule, the new capture
 * control flow, settings read from the JSON table, and a render model that depends on the capture
 * mode and the preview flag.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.sdkcamera.camera.model.AAARule;
import com.melsatra.sdkcamera.camera.model.CaptureMode;

/**
 * Capture settings of the X5 in its usual (dual-sensor) mode; in single-sensor mode the factory
 * picks StandardCaptureConfig instead. Modes, resolutions and settings come from the capability
 * table loaded into CameraParamsParser.
 */
public final class X5CaptureConfig extends CaptureSupportConfig {
    public X5CaptureConfig(BaseCamera camera) {
        super(camera);
    }

    @Override
    public final AAARule.Type getAAARuleType() {
        return AAARule.Type.NEW_FROM_X3;
    }

    @Override
    public final boolean supportNewCaptureControlFlow() {
        return true;
    }

    @Override
    public final boolean supportGetParamsFromJson() {
        return true;
    }

    /**
     * Example: RECORD_NORMAL gives 20 when isPreview is true and 4 when false; SELFIE_RECORD gives
     * 2 whatever the flag.
     */
    @Override
    public final int getRenderModelType(CaptureMode captureMode, boolean isPreview) {
        // SELFIE_RECORD always gets 2. Other modes get 20 in preview and 4 otherwise.
        return captureMode == CaptureMode.SELFIE_RECORD ? 2 : isPreview ? 20 : 4;
    }
}
