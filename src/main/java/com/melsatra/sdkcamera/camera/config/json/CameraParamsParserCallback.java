/*
 * Two outcome hooks; onFailed carries the failure text, onSuccess nothing.
 */
package com.melsatra.sdkcamera.camera.config.json;

/**
 * Result of CameraParamsParser.initCameraParams, reported on the main thread.
 */
public interface CameraParamsParserCallback {
    void onSuccess();

    void onFailed(String message);
}
