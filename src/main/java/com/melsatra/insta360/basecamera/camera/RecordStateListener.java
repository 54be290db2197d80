/*
 * Receives the results of one recording start and relays them to the controller's live-state
 * listener, clearing the controller's recording flag. It keeps every start parameter, so when the
 * encoder fails to open (error -57011103) without soft encoding, it can restart the same recording
 * through startRecordInternal with the last argument set to true. On that path it marks itself
 * inactive, so any completion it receives later is ignored.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.camera.InstaCameraConstants;
import com.melsatra.camera.listener.ICameraLiveStateListener;

public final class RecordStateListener implements
        ICameraLiveStateListener {

    /**
     * Only onRecordComplete checks this flag, and only the retry branch clears it.
     */
    public boolean active;
    public final BaseCameraController controller;
    /**
     * When true, the encoder-open error is not retried and is reported like any other error.
     */
    public final boolean softEncode;
    public final int videoWidth;
    public final int videoHeight;
    public final int bitrate;
    public final int frameRate;
    public final String outputPath;
    public final int encodeMode;
    public final long startTime;
    public final boolean audioEnabled;
    public final boolean stabilizationEnabled;

    public RecordStateListener(BaseCameraController controller, boolean softEncode,
                               int videoWidth, int videoHeight, int bitrate, int frameRate,
                               String outputPath, int encodeMode, long startTime,
                               boolean audioEnabled, boolean stabilizationEnabled) {
        this.controller = controller;
        this.softEncode = softEncode;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.outputPath = outputPath;
        this.encodeMode = encodeMode;
        this.startTime = startTime;
        this.audioEnabled = audioEnabled;
        this.stabilizationEnabled = stabilizationEnabled;
        active = true;
    }

    @Override
    public void onRecordComplete(InstaCameraConstants.RecordingType recordingType, String fileUri) {
        // After a retry, completions that reach this listener neither clear isRecording nor reach
        // the outer listener.
        if (!active) {
            return;
        }
        controller.isRecording = false;
        if (controller.liveStateListener != null) {
            controller.liveStateListener.onRecordComplete(recordingType, fileUri);
        }
    }

    @Override
    public void onRecordError(int errCode, int errTag, String errStr, String subCode,
                              InstaCameraConstants.RecordingType recordingType, String fileUri) {
        if (errCode == -57011103 && !softEncode) {
            // Encoder failed to open: retry once with software encoding
            BaseCameraController.logger.se("onRecordError open encoder failed, try again enableSoftEncode");
            // Cleared before resetRecord and the restart, so a completion delivered here
            // afterwards cannot mark the restarted recording as finished.
            active = false;
            controller.resetRecord();
            // Passes the stored size, bitrate, frame rate, path, mode, start time, audio and
            // stabilization values unchanged, and only the last argument becomes true. On this
            // path isRecording is left as it was, and the outer listener never learns of the
            // error.
            controller.startRecordInternal(
                    videoWidth, videoHeight, bitrate, frameRate, outputPath, encodeMode, startTime,
                    audioEnabled, stabilizationEnabled, true);
        } else {
            // Any other error, or this one when already soft encoding, ends the recording. The
            // flag is cleared and the state reset before the outer listener hears of it.
            controller.isRecording = false;
            controller.resetRecord();
            if (controller.liveStateListener != null) {
                controller.liveStateListener.onRecordError(
                        errCode, errTag, errStr, subCode, recordingType, fileUri);
            }
        }
    }
}
