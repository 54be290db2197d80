/*
 * Converts camera preview events into the IPreviewStatusListener's own types. Gyro samples become
 * GyroData, exposure and frame data are wrapped, and status changes map to onIdle, onOpening,
 * onOpened or onError. OPENED is reported only after three camera options have been fetched, and
 * the camera's status is checked again at that point. The listener is called directly, with no
 * null check or thread switch, so it must be non-null and runs on whatever thread delivers the
 * event.
 */
package com.melsatra.sdkcamera.camera;

import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.ICameraController;
import com.melsatra.onestream.Gyro.OneGyroField;
import com.melsatra.sdkcamera.camera.callback.IPreviewStatusListener;
import com.melsatra.sdkcamera.camera.preview.ExposureData;
import com.melsatra.sdkcamera.camera.preview.GyroData;
import com.melsatra.sdkcamera.camera.preview.VideoData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PreviewStatusListenerAdapter implements ICameraController.IPreviewStatusChangedListener {

    public final IPreviewStatusListener listener;
    public final BaseCamera camera;

    public PreviewStatusListenerAdapter(IPreviewStatusListener listener, BaseCamera camera) {
        this.listener = listener;
        this.camera = camera;
    }

    @Override
    public final void onGyroData(List gyroItems) {
        // Each sample's accels and gyros arrays need at least three elements. A new list is built
        // on every call, so an empty input is passed on as an empty list.
        List<GyroData> gyroData = new ArrayList<>();
        for (OneGyroField oneGyroField : ((List<OneGyroField>) gyroItems)) {
            gyroData.add(new GyroData(oneGyroField.timestampMs,
                    oneGyroField.accels[0], oneGyroField.accels[1], oneGyroField.accels[2],
                    oneGyroField.gyros[0], oneGyroField.gyros[1], oneGyroField.gyros[2]));
        }
        listener.onGyroData(gyroData);
    }

    @Override
    public final void onExposureData(double timestamp, long exposuretime) {
        // ExposureData takes the exposure time first and the timestamp second, the reverse of this
        // method's parameters.
        listener.onExposureData(new ExposureData(exposuretime, timestamp));
    }

    @Override
    public final void onVideoData(byte[] data, int width, int height, long pts) {
        listener.onVideoData(new VideoData(pts, data, width, height));
    }

    @Override
    public final void onPreviewStatusChanged(BaseCamera.PreviewStatus previewStatus, int errCode) {
        if (errCode == 0) {
            switch (previewStatus) {
                case IDLE:
                    InstaCameraManager.logger.i("Preview Idle");
                    listener.onIdle();
                    break;
                case OPENING:
                    InstaCameraManager.logger.i("Preview Opening");
                    listener.onOpening();
                    break;
                case OPENED:
                    InstaCameraManager.logger.i("Preview Opened, Waiting for fetchPhotoOptions");
                    // The status is checked again after the fetch because the preview can leave
                    // OPENED while the fetch runs. Any status other than OPENED at that point,
                    // including OPENING, is reported as onIdle, and a nonzero fetch code becomes
                    // onError.
                    camera.fetchOptions(Arrays.asList(new String[]{"video_encode_type", "gyro_time_stamp", "camera_posture"}),
                            fetchErrCode -> {
                                if (fetchErrCode == 0) {
                                    if (camera.getPreviewStatus() == BaseCamera.PreviewStatus.OPENED) {
                                        InstaCameraManager.logger.i("Preview Opened, fetchPhotoOptions Success");
                                        listener.onOpened();
                                    } else {
                                        InstaCameraManager.logger.i("Preview Opened, But idle after fetchPhotoOptions");
                                        listener.onIdle();
                                    }
                                } else {
                                    InstaCameraManager.logger.i("Preview Opened, fetchPhotoOptions  Error1 " + fetchErrCode);
                                    listener.onError();
                                }
                            });
                    break;
                // Statuses other than IDLE, OPENING and OPENED produce no callback.
                default:
                    break;
            }
        } else {
            // A nonzero errCode is reported as onError whatever previewStatus holds.
            InstaCameraManager.logger.i("Preview Error " + errCode);
            listener.onError();
        }
    }
}
