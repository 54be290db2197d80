/*
 * Re-exposes CaptureResolvers.RecordResolutionResolver as RecordResolutionReader. The subclass
 * adds no behaviour and only forwards the camera to the parent constructor.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.insta360.basecamera.camera.BaseCamera;

/**
 * The record-resolution reader of CaptureResolvers under the name some config classes use.
 */
public final class CameraSettingReaders {

    private CameraSettingReaders() {
    }

    public static class RecordResolutionReader extends CaptureResolvers.RecordResolutionResolver {
        public RecordResolutionReader(BaseCamera camera) {
            super(camera);
        }
    }
}
