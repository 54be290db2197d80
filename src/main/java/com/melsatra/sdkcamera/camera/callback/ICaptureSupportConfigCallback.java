package com.melsatra.sdkcamera.camera.callback;

/**
 * Result of loading the capture support config of the connected camera.
 */
public interface ICaptureSupportConfigCallback {
    /**
     * Reports the end of a support-config load: success, or failure with a message.
     */
    void onComplete();

    void onFailed(String message);
}
