/*
 * A stateless static lookup. It asks the camera for the numeric exposure program of a function
 * mode, then maps that number back to an Exposure constant by scanning the enum.
 */
package com.melsatra.sdkcamera.camera.config;

import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.melsatra.sdkcamera.camera.model.Exposure;

/**
 * Reads the exposure program a camera currently holds for a capture mode.
 */
public final class ExposureResolvers {

    private ExposureResolvers() {
    }

    public static class ExposureResolver {

        /**
         * The exposure program stored for this function mode (the video one for a video mode),
         * or null when the camera stores none it knows.
         */
        public static Exposure resolveExposure(CaptureMode captureMode, BaseCamera camera, int functionMode) {
            // captureMode contributes only its video-or-still flag here. The function mode is
            // passed separately, so a caller can read a program stored under a different function
            // mode.
            int nativeValue = camera.getExposureProgram(functionMode, captureMode.isVideoMode());
            // The scan runs in declaration order, so if two constants shared a native value, the
            // first one declared would be returned.
            for (Exposure exposure : Exposure.values()) {
                if (exposure.nativeValue == nativeValue) {
                    return exposure;
                }
            }
            return null;
        }

        /**
         * Same as resolveExposure.
         */
        public static Exposure resolve(CaptureMode captureMode, BaseCamera camera, int functionMode) {
            return resolveExposure(captureMode, camera, functionMode);
        }
    }
}
