/*
 * Both calls carry the RecordingType and the file URI, so one listener can tell a live push from a
 * local recording. Errors also carry a code, a tag, a text and a sub-code.
 */
package com.melsatra.camera.listener;

import com.melsatra.camera.InstaCameraConstants;

/**
 * End of a stream recording: done with the file written, or failed with an error.
 */
public interface ICameraLiveStateListener {
    void onRecordComplete(InstaCameraConstants.RecordingType recordingType, String fileUri);

    void onRecordError(int errCode, int errTag, String errStr, String subCode,
                       InstaCameraConstants.RecordingType recordingType, String fileUri);
}
