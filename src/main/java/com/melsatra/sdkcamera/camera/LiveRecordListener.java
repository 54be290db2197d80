/*
 * Relays the end or failure of a live recording to an optional ILiveStatusListener through the
 * manager's handler. It keeps the camera it was registered on so that completion can detach the
 * live listeners from that camera.
 */
package com.melsatra.sdkcamera.camera;

import com.melsatra.camera.InstaCameraConstants;
import com.melsatra.camera.listener.ICameraLiveStateListener;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.sdkcamera.camera.callback.ILiveStatusListener;

public final class LiveRecordListener implements ICameraLiveStateListener {

    public final InstaCameraManager manager;
    public final ILiveStatusListener listener;
    public final BaseCamera camera;

    public LiveRecordListener(InstaCameraManager manager, ILiveStatusListener listener, BaseCamera camera) {
        this.manager = manager;
        this.listener = listener;
        this.camera = camera;
    }

    @Override
    public final void onRecordComplete(InstaCameraConstants.RecordingType recordingType, String fileUri) {
        InstaCameraManager.logger.i("onLiveRecordComplete " +
                " recordingType: " + recordingType + "  s: " + fileUri);
        if (listener != null) {
            manager.handler.post(listener::onLivePushFinished);
        }
        // Runs right after the post and does not wait for onLivePushFinished to execute. The
        // camera field must be non-null here. The error path does not detach, so after an error
        // the camera keeps this listener.
        camera.setLiveListener(null, null);
    }

    @Override
    public final void onRecordError(int errCode, int errTag, String errStr, String subCode, InstaCameraConstants.RecordingType recordingType, String fileUri) {
        InstaCameraManager.logger.i("onLiveRecordError " +
                " err: " + errCode + "  recordingType: " + recordingType + "  desc: " + subCode);
        if (listener != null) {
            // Only errCode and subCode reach the listener; errTag, errStr and fileUri are dropped.
            manager.handler.post(() -> listener.onLivePushError(errCode, subCode));
        }
    }
}
