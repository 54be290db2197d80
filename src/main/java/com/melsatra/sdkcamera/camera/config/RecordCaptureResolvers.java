/*
 * Offers CaptureResolvers.RecordResolutionResolver under another enclosing name; the nested
 * subclass adds no behaviour and hands the camera straight to the parent constructor.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.insta360.basecamera.camera.BaseCamera;

/**
 * The record-resolution reader of CaptureResolvers under the name some config classes use.
 */
public final class RecordCaptureResolvers {

    private RecordCaptureResolvers() {
    }

    public static class RecordResolutionResolver extends CaptureResolvers.RecordResolutionResolver {
        public RecordResolutionResolver(BaseCamera camera) {
            super(camera);
        }
    }
}
