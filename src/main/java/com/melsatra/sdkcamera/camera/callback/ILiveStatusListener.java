package com.melsatra.sdkcamera.camera.callback;

/**
 * Progress of a live push.
 */
public interface ILiveStatusListener {
    /**
     * Reports a live push starting, finishing or failing with a code and message, plus frame-rate
     * updates.
     */
    void onLivePushStarted();

    void onLivePushFinished();

    void onLivePushError(int errorCode, String errorMessage);

    void onLiveFpsUpdate(int fps);
}
