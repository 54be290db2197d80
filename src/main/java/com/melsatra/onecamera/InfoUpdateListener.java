/*
 * Callback interface for a live push: implementers get generic info changes as a type, a value and
 * an extra object.
 */
package com.melsatra.onecamera;

/**
 * Notifications of a live push: camera info changes, the push having started, and the frame
 * rate of the pushed stream.
 */
public interface InfoUpdateListener {
    void onCameraInfoNotify(int type, int value, Object info);

    void onLivePushStarted(String url);

    void onRecordFpsUpdate(int fps);
}
