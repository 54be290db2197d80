/*
 * Turns the numeric resolution id a camera keeps per function mode into a RecordResolution. The
 * nested resolver holds one camera, and on each call it queries that camera and maps the number it
 * gets back.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.RecordResolution;

/**
 * Reads the record resolution a camera currently holds for a capture mode.
 */
public final class CaptureResolvers {

    private CaptureResolvers() {
    }

    public static class RecordResolutionResolver {
        final BaseCamera camera;

        public RecordResolutionResolver(BaseCamera camera) {
            this.camera = camera;
        }

        /**
         * The resolution stored for the mode's function mode, looked up among the live
         * resolutions for a live mode, or null when the camera stores none it knows.
         */
        public RecordResolution resolve(CaptureMode captureMode) {
            // The capture mode's nativeValue is the function-mode key that the camera's resolution
            // id is fetched under.
            int nativeValue = camera.getRecordResolutionId(captureMode.nativeValue);
            // isLiveMode picks the table the id is matched in, and null is passed as the third
            // argument.
            return RecordResolution.nativeValueOf(nativeValue, captureMode.isLiveMode(), null);
        }

        /**
         * Same as resolve.
         */
        public RecordResolution getRecordResolution(CaptureMode captureMode) {
            // Nothing is cached, so every call to either alias queries the camera again.
            return resolve(captureMode);
        }

        /**
         * Same as resolve.
         */
        public RecordResolution getCurRecordResolution(CaptureMode captureMode) {
            return resolve(captureMode);
        }
    }
}
