/*
 * Bridges the camera controller's capture callbacks to an SDK ICaptureStatusListener. Most events
 * are passed straight on to the wrapped listener. IDLE is split into an error report or a finish
 * report, and the finish paths are prefixed with the camera HTTP prefix from the
 * InstaCameraManager singleton. Sub-status and key-time-point events are accepted and dropped.
 */
package com.melsatra.sdkcamera.camera;

import android.text.TextUtils;

import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.ICameraController;
import com.melsatra.onecamera.cameranotification.NotifyCameraSubMode;
import com.melsatra.sdkcamera.camera.callback.ICaptureStatusListener;
import com.melsatra.sdkcamera.camera.model.CaptureMode;

public final class CaptureStatusListenerAdapter implements ICameraController.ICaptureStatusChangedListener {
    /**
     * Target of every forwarded event. The constructor stores it without a check, so a null
     * listener fails on the first forwarded call.
     */
    public final ICaptureStatusListener listener;

    public CaptureStatusListenerAdapter(ICaptureStatusListener listener) {
        this.listener = listener;
    }

    @Override // com.melsatra.insta360.basecamera.camera.ICameraController.ICaptureStatusChangedListener
    public final void onCaptureStatusChanged(BaseCamera.CaptureType captureType, BaseCamera.CaptureStatus captureStatus, String[] filePaths, Integer errCode, Long realDurationMs) {
        // IDLE marks the end of a capture. Statuses not listed here fall to default and are
        // ignored.
        switch (captureStatus) {
            case IDLE:
                // A non-zero errCode takes priority over any paths: the error is reported and
                // onCaptureFinish is not called. A null or zero errCode counts as success.
                if (errCode != null && errCode.intValue() != 0) {
                    this.listener.onCaptureError(errCode);
                    return;
                }
                // Prefix each path with the camera's HTTP address; an empty path drops the whole list
                if (filePaths != null) {
                    // Paths are rewritten in place in the caller's array. Example: with prefix P
                    // and paths ["/a.insv", "/b.insv"], the listener gets [P + "/a.insv", P +
                    // "/b.insv"].
                    String httpPrefix = InstaCameraManager.getInstance().getCameraHttpPrefix();
                    int i = 0;
                    while (true) {
                        if (i >= filePaths.length) {
                            break;
                        } else if (TextUtils.isEmpty(filePaths[i])) {
                            // Entries before the empty one keep their new prefix in the caller's
                            // array, but the listener receives null. A null input array also
                            // reaches onCaptureFinish as null.
                            filePaths = null;
                            break;
                        } else {
                            filePaths[i] = httpPrefix + filePaths[i];
                            i++;
                        }
                    }
                }
                this.listener.onCaptureFinish(filePaths);
                return;
            case STARTING:
                this.listener.onCaptureStarting();
                return;
            case STOPPING:
                this.listener.onCaptureStopping();
                return;
            case WORKING:
                this.listener.onCaptureWorking();
                return;
            default:
                return;
        }
    }

    @Override // com.melsatra.insta360.basecamera.camera.ICameraController.ICaptureStatusChangedListener
    public final void onCaptureCountChanged(int count) {
        this.listener.onCaptureCountChanged(count);
    }

    @Override // com.melsatra.insta360.basecamera.camera.ICameraController.ICaptureStatusChangedListener
    public final void onCaptureTimeChanged(long captureTimeMs) {
        this.listener.onCaptureTimeChanged(captureTimeMs);
    }

    @Override // com.melsatra.insta360.basecamera.camera.ICameraController.ICaptureStatusChangedListener
    public final void onCaptureSubStatusChanged(BaseCamera.CaptureSubStatus captureSubStatus, Integer subFileCount) {
    }

    @Override // com.melsatra.insta360.basecamera.camera.ICameraController.ICaptureStatusChangedListener
    public final void onCameraSubModeChanged(NotifyCameraSubMode prevSubMode, NotifyCameraSubMode currentSubMode) {
        // Logs prevSubMode's photo and video sub-modes through CaptureMode lookups. The wrapped
        // listener is not told about sub-mode changes.
        InstaCameraManager.cameraLogger.d("onCameraSubModeChanged  " + CaptureMode.photoSubModeValueOf(prevSubMode.getPhotoSubmode()));
        InstaCameraManager.cameraLogger.d("onCameraSubModeChanged  " + CaptureMode.videoSubModeValueOf(prevSubMode.getVideoSubmode()));
    }

    @Override // com.melsatra.insta360.basecamera.camera.ICameraController.ICaptureStatusChangedListener
    public final void onCaptureKeyTimePointDetailChanged(String keyTimePointDetail) {
    }
}
