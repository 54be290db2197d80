/*
 * Forwards live-stream notifications to an optional ILiveStatusListener by posting each call to
 * manager.handler instead of invoking it on the notifying thread. Camera info notifications are
 * only logged.
 */
package com.melsatra.sdkcamera.camera;

import com.melsatra.onecamera.InfoUpdateListener;
import com.melsatra.sdkcamera.camera.callback.ILiveStatusListener;

public final class LiveInfoUpdateListener implements InfoUpdateListener {

    public final InstaCameraManager manager;
    public final ILiveStatusListener listener;

    public LiveInfoUpdateListener(InstaCameraManager manager, ILiveStatusListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onCameraInfoNotify(int type, int value, Object info) {
        InstaCameraManager.logger.i("onLiveCameraInfoNotify " +
                " i: " + type + "  i1: " + value + "  o: " + info);
    }

    @Override
    public final void onLivePushStarted(String url) {
        InstaCameraManager.logger.i("onLivePushStarted " + " " + url);
        if (listener != null) {
            // The push URL is logged but not passed on, so the listener learns only that pushing
            // started.
            manager.handler.post(listener::onLivePushStarted);
        }
    }

    @Override
    public final void onRecordFpsUpdate(int fps) {
        InstaCameraManager.logger.i("onLiveRecordFpsUpdate " + " " + fps);
        if (listener != null) {
            // The lambda captures fps, so the posted task delivers the value received in this
            // call.
            manager.handler.post(() -> listener.onLiveFpsUpdate(fps));
        }
    }
}
