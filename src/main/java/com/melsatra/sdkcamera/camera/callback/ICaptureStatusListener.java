package com.melsatra.sdkcamera.camera.callback;

/**
 * Progress of a capture. onCaptureFinish gets the URLs of the files written, or null.
 */
public interface ICaptureStatusListener {
    /**
     * Reports a capture moving through starting, working, stopping, then finish or error, with
     * separate updates of capture time and capture count.
     */
    void onCaptureStarting();

    void onCaptureWorking();

    void onCaptureStopping();

    void onCaptureFinish(String[] filePaths);

    void onCaptureError(int errorCode);

    void onCaptureTimeChanged(long captureTime);

    void onCaptureCountChanged(int captureCount);
}
