/*
 * Relays the result of parsing the default support configuration to an optional
 * ICaptureSupportConfigCallback. Each outcome is logged and the callback is posted to the
 * manager's handler. With a null callback, only the log entry is written.
 */
package com.melsatra.sdkcamera.camera;

import com.melsatra.sdkcamera.camera.callback.ICaptureSupportConfigCallback;
import com.melsatra.sdkcamera.camera.config.json.CameraParamsParserCallback;

public final class SupportConfigParserCallback implements CameraParamsParserCallback {

    public final InstaCameraManager manager;
    public final ICaptureSupportConfigCallback callback;

    public SupportConfigParserCallback(InstaCameraManager manager, ICaptureSupportConfigCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void onFailed(String e) {
        InstaCameraManager.logger.d("initDefaultCameraSupportConfig  failed : " + e);
        if (callback != null) {
            // The error text e reaches onFailed unchanged.
            manager.handler.post(() -> callback.onFailed(e));
        }
    }

    @Override
    public final void onSuccess() {
        InstaCameraManager.logger.d("initDefaultCameraSupportConfig  success");
        if (callback != null) {
            manager.handler.post(callback::onComplete);
        }
    }
}
