/*
 * Keeps live-streaming parameters in a native object that the constructor creates and that is
 * freed by release or, failing that, by finalize. Each typed accessor maps one setting to a fixed
 * string key. Integer settings go through the 32-bit int calls and the RTMP address through the
 * string calls. Values pass to native code unchanged, with no range or null checks in Java, and
 * getters read back whatever the native object holds for the key.
 */
package com.melsatra.onecamera;

import com.melsatra.utils.LogUtils;

/**
 * 直播时相机推流的数据参数
 */
public class CameraLiveOptions {

    static {
        // Class initialization loads the native libraries, so they are present before the
        // constructor calls nativeCreate.
        OneDriver.NativeLibsLoader.load();
    }

    private static final String TAG = "CameraLiveOptions";

    /**
     * Not assigned by Java code; only native methods, which are handed this object, can read or
     * set it.
     */
    private long mNativeInstance;

    private enum State {
        Working,
        Release
    }

    /**
     * Becomes Release only after nativeRelease returns. finalize checks it to decide whether to
     * free the native object.
     */
    private State mState = State.Working;

    public CameraLiveOptions() {
        LogUtils.cLogUtils.log("D", TAG, "Options create");
        nativeCreate();
    }

    public void release() {
        LogUtils.cLogUtils.log("I", TAG, "release");
        nativeRelease();
        mState = State.Release;
    }

    @Override
    protected void finalize() throws Throwable {
        if (mState != State.Release) {
            release();
        } else {
            LogUtils.cLogUtils.log("E", TAG, "finalize(): CameraLiveOptions already released");
        }
        super.finalize();
    }

    /**
     * 相机推流的分辨率
     */
    public void setResolution(int resolution) {
        nativeSetInt32("option_resolution", resolution);
    }

    public int getResolution() {
        return nativeGetInt32("option_resolution");
    }

    /**
     * 是否自动降码率
     */
    public void setAutoBitrateEnable(int enable) {
        // Takes an int rather than a boolean and stores it as-is under option_enable_auto_bitrate.
        nativeSetInt32("option_enable_auto_bitrate", enable);
    }

    public int getAutoBitrateEnable() {
        return nativeGetInt32("option_enable_auto_bitrate");
    }

    /**
     * 视频码率
     */
    public void setVideoBitrate(int bitrate) {
        nativeSetInt32("option_prefer_video_bitrate", bitrate);
    }

    public int getVideoBitrate() {
        return nativeGetInt32("option_prefer_video_bitrate");
    }

    /**
     * 音频码率
     */
    public void setAudioBitrate(int bitrate) {
        nativeSetInt32("option_prefer_audio_bitrate", bitrate);
    }

    public int getAudioBitrate() {
        return nativeGetInt32("option_prefer_audio_bitrate");
    }

    /**
     * 视频编码器
     */
    public void setVideoEncoder(int videoEncoder) {
        nativeSetInt32("option_video_encoder", videoEncoder);
    }

    public int getVideoEncoder() {
        return nativeGetInt32("option_video_encoder");
    }

    /**
     * 音频编码器
     */
    public void setAudioEncoder(int audioEncoder) {
        nativeSetInt32("option_audio_encoder", audioEncoder);
    }

    public int getAudioEncoder() {
        return nativeGetInt32("option_audio_encoder");
    }

    /**
     * 推流平台
     */
    public void setPlatform(int platform) {
        nativeSetInt32("option_platform", platform);
    }

    public int getPlatform() {
        return nativeGetInt32("option_platform");
    }

    /**
     * 推流平台地址
     */
    public void setRtmpAddress(String rtmpAddress) {
        // The only string-valued setting here, so it goes through nativeSetString instead of the
        // int32 path.
        nativeSetString("option_rtmp_address", rtmpAddress);
    }

    public String getRtmpAddress() {
        return nativeGetString("option_rtmp_address");
    }

    private native void nativeCreate();

    private native void nativeRelease();

    private native void nativeSetInt32(String key, int value);

    private native int nativeGetInt32(String key);

    private native void nativeSetInt64(String key, long value);

    private native long nativeGetInt64(String key);

    private native void nativeSetString(String key, String value);

    private native String nativeGetString(String key);

    private native void nativeSetBoolean(String key, boolean value);

    private native boolean nativeGetBoolean(String key);

    private native double nativeGetDouble(String key);

    private native void nativeSetStrings(String key, String[] value);

    private native String[] nativeGetStrings(String key);
}
