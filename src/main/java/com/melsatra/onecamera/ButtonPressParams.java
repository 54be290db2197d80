/*
 * Wraps a native object that holds button-press settings as 32-bit integers under fixed string
 * keys. The constructor creates the native side, each getter and setter forwards to it, and
 * release frees it. finalize calls release if the owner never did.
 */
package com.melsatra.onecamera;

import com.melsatra.utils.LogUtils;

public class ButtonPressParams {

    static {
        // Runs once at class initialization, so the native libraries are loaded before the
        // constructor calls nativeCreate.
        OneDriver.NativeLibsLoader.load();
    }

    private static final String TAG = "ButtonPressParans";

    /**
     * Never assigned in Java; only the native methods, which receive this object, can use it.
     */
    private long mNativeInstance;

    private enum State {
        Working,
        Release
    }

    private State mState = State.Working;

    public ButtonPressParams() {
        nativeCreate();
    }

    public void release() {
        LogUtils.cLogUtils.log("I", TAG, "release");
        nativeRelease();
        mState = State.Release;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases only if release has not been called yet; otherwise it only logs an error-level
        // message.
        if (mState != State.Release) {
            release();
        } else {
            LogUtils.cLogUtils.log("E", TAG, "finalize(): ButtonPressParams already released");
        }
        super.finalize();
    }

    public void setButtonParamRecordResolution(int buttonParamRecordResolution) {
        nativeSetInt32("button_param_record_resolution", buttonParamRecordResolution);
    }

    public int getButtonParamRecordResolution() {
        return nativeGetInt32("button_param_record_resolution");
    }

    public void setButtonParamLapseTime(int buttonParamLapseTime) {
        nativeSetInt32("button_param_lapse_time", buttonParamLapseTime);
    }

    public int getButtonParamLapseTime() {
        return nativeGetInt32("button_param_lapse_time");
    }

    public void setRecLimitTime(int recLimitTime) {
        nativeSetInt32("rec_limit_time", recLimitTime);
    }

    public int getRecLimitTime() {
        return nativeGetInt32("rec_limit_time");
    }

    private native void nativeCreate();

    private native void nativeRelease();

    private native void nativeSetInt32(String key, int value);

    private native int nativeGetInt32(String key);

}
