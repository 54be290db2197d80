/*
 * Receives, per camera, the start of each set-up check, named by class.
 */
package com.melsatra.insta360.basecamera.camera;

/**
 * Told when a check of the camera set-up starts; checkName is the check's class name.
 */
public interface IBaseCameraChangedCallback {
    void onCameraCheckStart(BaseCamera camera, String checkName);
}
