/*
 * Collects preview settings (main and second stream resolution, preview type and audio mode)
 * through chained setters that each return this same instance, so calls can be strung together
 * before the getters are read. Audio is tri-state: until setAudioEnabled is called, isAudioEnabled
 * follows the preview type; after that call, the explicit choice wins. toString prints both the
 * raw audio mode and the resolved flag.
 */
package com.melsatra.sdkcamera.camera.preview;

import com.melsatra.sdkcamera.camera.resolution.PreviewStreamResolution;

/**
 * 预览参数建造者
 */
@Deprecated
public class PreviewParamsBuilder {

    /**
     * 视频流分辨率
     */
    private PreviewStreamResolution streamResolution;

    /**
     * 预览类型
     */
    private int previewType;

    /**
     * 音频模式: -1 跟随预览类型, 1 开启, 0 关闭
     */
    private int audioMode = -1;

    /**
     * 第二流分辨率
     */
    private PreviewStreamResolution secondStreamResolution;

    public int getPreviewType() {
        return previewType;
    }

    public PreviewStreamResolution getSecondStreamResolution() {
        return secondStreamResolution;
    }

    public PreviewStreamResolution getStreamResolution() {
        return streamResolution;
    }

    /**
     * For example, with no setAudioEnabled call, a preview type of 2 gives true and a type of 1
     * gives false. After setAudioEnabled(false), the result is false for every type.
     */
    public boolean isAudioEnabled() {
        if (audioMode == -1) {
            return previewType == 2;
        }
        return audioMode == 1;
    }

    public PreviewParamsBuilder setAudioEnabled(boolean enabled) {
        // Only -1 means "follow the preview type", and this setter writes only 1 or 0, so once it
        // is called that default cannot be restored.
        this.audioMode = enabled ? 1 : 0;
        return this;
    }

    public PreviewParamsBuilder setPreviewType(int previewType) {
        this.previewType = previewType;
        return this;
    }

    public PreviewParamsBuilder setSecondStreamResolution(PreviewStreamResolution secondStreamResolution) {
        this.secondStreamResolution = secondStreamResolution;
        return this;
    }

    public PreviewParamsBuilder setStreamResolution(PreviewStreamResolution streamResolution) {
        this.streamResolution = streamResolution;
        return this;
    }

    @Override
    public String toString() {
        return "PreviewParamsBuilder{" +
                "streamResolution=" + streamResolution +
                ", previewType=" + previewType +
                ", audioMode=" + audioMode +
                ", isAudioEnabled=" + isAudioEnabled() +
                '}';
    }
}
