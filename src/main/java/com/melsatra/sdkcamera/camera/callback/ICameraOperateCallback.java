package com.melsatra.sdkcamera.camera.callback;

/**
 * Result of a camera operation; onCameraConnectError when there is no camera to run it on.
 */
public interface ICameraOperateCallback {
    /**
     * Exactly one of these three outcomes reports how a single requested operation ended.
     */
    void onSuccessful();

    void onFailed();

    void onCameraConnectError();
}
