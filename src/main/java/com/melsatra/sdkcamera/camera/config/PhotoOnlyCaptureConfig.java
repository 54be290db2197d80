/*
 * Describes a camera that offers only CAPTURE_NORMAL photos. The live, video, capture-setting and
 * accelerate-frequency lists are all empty, so callers building menus from these lists get only
 * that one photo mode and the two raw choices.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.sdkcamera.camera.model.AAARule;
import com.melsatra.sdkcamera.camera.model.AccelerateFrequency;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.RawType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PhotoOnlyCaptureConfig extends CaptureSupportConfig {
    public PhotoOnlyCaptureConfig(BaseCamera camera) {
        super(camera);
    }

    @Override
    public final AAARule.Type getAAARuleType() {
        // No AAA rule type is given, so callers must cope with null here.
        return null;
    }

    @Override
    public final boolean isGestureEnable(CaptureMode captureMode) {
        return true;
    }

    @Override
    public final List getSupportLiveCaptureMode() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public final List getSupportVideoCaptureMode() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public final List getSupportPhotoCaptureMode() {
        return List.of(CaptureMode.CAPTURE_NORMAL);
    }

    @Override
    public final List getSupportCaptureSettings(CaptureMode captureMode) {
        return Collections.EMPTY_LIST;
    }

    @Override
    public final AccelerateFrequency getDefaultAccelerateFrequency(CaptureMode captureMode) {
        // SPEED_1 is the default for every mode, while the supported list below stays empty.
        return AccelerateFrequency.SPEED_1;
    }

    @Override
    public final List getSupportAccelerateFrequencyList(CaptureMode captureMode) {
        return Collections.EMPTY_LIST;
    }

    @Override
    public final List getSupportRawTypeList(CaptureMode captureMode) {
        // Raw output may be OFF or DNG, and a new list is built on each call.
        return Arrays.asList(RawType.OFF, RawType.DNG);
    }

    @Override
    public final int getRenderModelType(CaptureMode captureMode, boolean isPreview) {
        return 2;
    }

    @Override
    public final int getPreviewStabType(CaptureMode captureMode, boolean cameraWorking) {
        // Returns -1 for every mode and camera state. Other configs here return the same value
        // only while the camera is working.
        return -1;
    }

    @Override
    public final int getPreviewFileType(CaptureMode captureMode, boolean cameraWorking) {
        return 2;
    }
}
