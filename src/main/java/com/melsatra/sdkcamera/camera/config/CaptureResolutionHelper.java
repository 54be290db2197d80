/*
 * Re-exposes CaptureResolvers.RecordResolutionResolver as RecordResolutionProvider. The empty
 * subclass forwards the camera to its parent, so every resolve call works exactly as the parent's
 * does.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.insta360.basecamera.camera.BaseCamera;

/**
 * The record-resolution reader of CaptureResolvers under the name some config classes use.
 */
public final class CaptureResolutionHelper {

    private CaptureResolutionHelper() {
    }

    public static class RecordResolutionProvider extends CaptureResolvers.RecordResolutionResolver {
        public RecordResolutionProvider(BaseCamera camera) {
            super(camera);
        }
    }
}
