/*
 * Gives named accessors to the string keys of an OptionValues map holding one function mode's
 * capture settings. Every getter calls the inherited get with a fixed key, and every setter calls
 * put with that same key, so each getter and its same-named setter always address one entry.
 * Storage and lookup happen in OptionValues. Values go in and come out as Object, with no type or
 * range check here. The two exposure setters are the only methods that write several keys in one
 * call.
 */
package com.melsatra.onecamera;

/**
 * The option values of one function mode (e.g. "record_resolution",
 * "video_exposure_options-iso"). Each getter returns the value of one key, null when the camera
 * did not report it; each setter sets it.
 */
public class PhotoOptions extends OptionValues {

    public Object getPhotoHdrType() {
        return get("photo_hdr_type");
    }

    public Object getBurstCaptureNum() {
        return get("burst_capture_num");
    }

    public Object getBurstCaptureTime() {
        return get("burst_capture_time");
    }

    public Object getAEBCaptureNum() {
        return get("aeb_capture_num");
    }

    public Object getPanoExposureMode() {
        return get("pano_exposure_mode");
    }

    public Object getCacheCaptureNum() {
        return get("cache_capture_num");
    }

    public Object getCacheCaptureEnable() {
        return get("cache_capture_enable");
    }

    public Object getChannel() {
        return get("channel");
    }

    public Object getRawCaptureType() {
        return get("raw_capture_type");
    }

    public Object getFlowStateEnable() {
        return get("flowstate_enable");
    }

    public Object getFlowStateLevel() {
        return get("flowstate_level");
    }

    public Object getPureVideoEnhanceType() {
        return get("pure_video_enhance_type");
    }

    public Object getColorRecoverySwitch() {
        return get("color_recovery_switch");
    }

    public Object getVideoSelfieMode() {
        return get("video_selfie_mode");
    }

    /**
     * The key is record_resolution, not one named after video resolution, and setVideoResolution
     * writes it too. Code that reads the raw map must use record_resolution.
     */
    public Object getVideoResolution() {
        return get("record_resolution");
    }

    public Object getRecordDuration() {
        return get("record_duration");
    }

    public Object getVideoBitrate() {
        return get("video_bitrate");
    }

    public Object getP3Switch() {
        return get("p3_switch");
    }

    public Object getMacroLensSwitch() {
        return get("macrolens_switch");
    }

    public Object getFaceOptimizeMode() {
        return get("face_optimize_mode");
    }

    public Object getFlowstateHorizonEnable() {
        return get("flowstate_horizon_enable");
    }

    public Object getFlowStateVideoEnable() {
        return get("flowstate_video_enable");
    }

    /**
     * flow_state_level_by_cv5 is a different key from flowstate_level, which getFlowStateLevel
     * reads, so the two levels are stored and read independently.
     */
    public Object getFlowStateLevelByCv5() {
        return get("flow_state_level_by_cv5");
    }

    public Object getILogSwitchStatus() {
        return get("i_log_switch");
    }

    public Object getVideoISOTopLimit() {
        return get("video_iso_top_limit");
    }

    /**
     * Reads log_mode_enable, which is a separate key from i_log_switch (read by
     * getILogSwitchStatus). The two values are kept apart and neither one sets the other.
     */
    public Object getGammaMode() {
        return get("log_mode_enable");
    }

    public Object getDarkEisEnable() {
        return get("dark_eis_enable");
    }

    public Object getPreviewSportLevel() {
        return get("preview_sport_level");
    }

    /**
     * The method name repeats Mode, but the key has it only once: preview_sport_mode_enable.
     */
    public Object getPreviewSportModeModeEnable() {
        return get("preview_sport_mode_enable");
    }

    public Object getPreviewMctfEnable() {
        return get("preview_mctf_enable");
    }

    public Object getAccelerateFrequency() {
        return get("accelerate_frequency");
    }

    public Object getRenderDistortionCorrection() {
        return get("render_distortion_correction");
    }

    public Object getRenderVlpEuler() {
        return get("render_vlp_euler");
    }

    public Object getRenderVlpAction() {
        return get("render_vlp_action");
    }

    /**
     * render_vlp_fov and render_vlp_fov#1 are two distinct keys. Writing the selected field of
     * view leaves the fixed one untouched, and the reverse holds too.
     */
    public Object getRenderVlpSelectFov() {
        return get("render_vlp_fov");
    }

    /**
     * The "#1" suffix is part of the key string, so a lookup under render_vlp_fov alone never
     * returns this value.
     */
    public Object getRenderVlpFixedFov() {
        return get("render_vlp_fov#1");
    }

    public Object getFovType() {
        return get("fov_type");
    }

    public Object getRenderVlpRes() {
        return get("render_vlp_res");
    }

    /**
     * Despite the RenderVlp name, this reads ptz_fov_factor, a key outside the render_vlp_ group.
     */
    public Object getRenderVlpZoom() {
        return get("ptz_fov_factor");
    }

    public Object getPhotoSelfTimer() {
        return get("photo_self_timer");
    }

    /**
     * LIVEPHOTO_MODE is the only key in this class spelled in upper case. Any code using the raw
     * key must spell it the same way.
     */
    public Object getLivePhotoMode() {
        return get("LIVEPHOTO_MODE");
    }

    public Object getMeteringEnable() {
        return get("metering_enable");
    }

    public Object getStarLapseExportType() {
        return get("starlapse_export_type");
    }

    /**
     * The program, ISO and shutter parts are read one key at a time, but they can only be written
     * together through setVideoExposureOption.
     */
    public Object getVideoExposureOptionProgram() {
        return get("video_exposure_options-program");
    }

    public Object getVideoExposureOptionISO() {
        return get("video_exposure_options-iso");
    }

    public Object getVideoExposureOptionShutter() {
        return get("video_exposure_options-shutter_speed");
    }

    /**
     * The still keys use the still_exposure_options- prefix, so they never overlap the
     * video_exposure_options- keys. Still and video exposure are held separately.
     */
    public Object getStillExposureOptionProgram() {
        return get("still_exposure_options-program");
    }

    public Object getStillExposureOptionISO() {
        return get("still_exposure_options-iso");
    }

    public Object getStillExposureOptionShutter() {
        return get("still_exposure_options-shutter_speed");
    }

    public Object getExposureBias() {
        return get("exposure_bias");
    }

    public Object getFlicker() {
        return get("flicker");
    }

    public Object getWhiteBalance() {
        return get("white_balance");
    }

    public Object getWhiteBalanceValue() {
        return get("white_balance_value");
    }

    /**
     * The name says un-damage zoom, but the key read is double_zoom.
     */
    public Object getUnDamageZoomEnable() {
        return get("double_zoom");
    }

    public Object getZoomScale() {
        return get("zoom_scale");
    }

    public Object getFocalLengthValue() {
        return get("focal_length_value");
    }

    public Object getAEMeterMode() {
        return get("meter_mode");
    }

    public Object getAEManualMeterWeight() {
        return get("manual_meter_weights");
    }

    /**
     * Reads photo_size_id, which is a separate entry from photo_resolution (read by
     * getPhotoResolution).
     */
    public Object getPhotoSize() {
        return get("photo_size_id");
    }

    /**
     * Reads limit_time. This entry is distinct from max_rec_time and remaining_time, which
     * getMaxRecTime and getRemainingTime read.
     */
    public Object getResRecLimit() {
        return get("limit_time");
    }

    public Object getRemainingTime() {
        return get("remaining_time");
    }

    public Object getPhotoResolution() {
        return get("photo_resolution");
    }

    public Object getSharpness() {
        return get("sharpness");
    }

    public Object getContrast() {
        return get("contrast");
    }

    public Object getBrightness() {
        return get("brightness");
    }

    public Object getHdrSwitchStatus() {
        return get("hdr_switch_status");
    }

    public Object getSaturation() {
        return get("saturation");
    }

    /**
     * max_rec_time is its own key, separate from limit_time, even though both methods are named
     * after recording limits.
     */
    public Object getMaxRecTime() {
        return get("max_rec_time");
    }

    public Object getHue() {
        return get("hue");
    }

    public Object getBeautySwitch() {
        return get("beauty_switch");
    }

    public Object getBeautyInfo() {
        return get("beauty_info");
    }

    /**
     * The method says Extern, but the key it reads is p3_extend_param.
     */
    public Object getP3ExternParam() {
        return get("p3_extend_param");
    }

    /**
     * Each setter hands its argument to put unchanged. Nothing here checks the value's type, or
     * whether the current function mode uses the key at all.
     */
    public void setPhotoHdrType(Object value) {
        put("photo_hdr_type", value);
    }

    public void setBurstCaptureNum(Object value) {
        put("burst_capture_num", value);
    }

    public void setBurstCaptureTime(Object value) {
        put("burst_capture_time", value);
    }

    public void setAEBCaptureNum(Object value) {
        put("aeb_capture_num", value);
    }

    public void setPanoExposureMode(Object value) {
        put("pano_exposure_mode", value);
    }

    public void setCacheCaptureNum(Object value) {
        put("cache_capture_num", value);
    }

    public void setCacheCaptureEnable(Object value) {
        put("cache_capture_enable", value);
    }

    public void setChannel(Object value) {
        put("channel", value);
    }

    public void setRawCaptureType(Object value) {
        put("raw_capture_type", value);
    }

    public void setFlowStateEnable(Object value) {
        put("flowstate_enable", value);
    }

    public void setFlowStateLevel(Object value) {
        put("flowstate_level", value);
    }

    public void setPureVideoEnhanceType(Object value) {
        put("pure_video_enhance_type", value);
    }

    public void setColorRecoverySwitch(Object value) {
        put("color_recovery_switch", value);
    }

    public void setVideoSelfieMode(Object value) {
        put("video_selfie_mode", value);
    }

    /**
     * Writes record_resolution, the same key getVideoResolution reads.
     */
    public void setVideoResolution(Object value) {
        put("record_resolution", value);
    }

    public void setRecordDuration(Object value) {
        put("record_duration", value);
    }

    public void setVideoBitrate(Object value) {
        put("video_bitrate", value);
    }

    public void setP3Switch(Object value) {
        put("p3_switch", value);
    }

    public void setMacroLensSwitch(Object value) {
        put("macrolens_switch", value);
    }

    public void setFaceOptimizeMode(Object value) {
        put("face_optimize_mode", value);
    }

    public void setFlowstateHorizonEnable(Object value) {
        put("flowstate_horizon_enable", value);
    }

    public void setFlowStateVideoEnable(Object value) {
        put("flowstate_video_enable", value);
    }

    public void setFlowStateLevelByCv5(Object value) {
        put("flow_state_level_by_cv5", value);
    }

    public void setILogSwitchStatus(Object value) {
        put("i_log_switch", value);
    }

    public void setVideoISOTopLimit(Object value) {
        put("video_iso_top_limit", value);
    }

    /**
     * Writes log_mode_enable. The i_log_switch entry is left as it was.
     */
    public void setGammaMode(Object value) {
        put("log_mode_enable", value);
    }

    public void setDarkEisEnable(Object value) {
        put("dark_eis_enable", value);
    }

    public void setPreviewSportLevel(Object value) {
        put("preview_sport_level", value);
    }

    public void setPreviewSportModeModeEnable(Object value) {
        put("preview_sport_mode_enable", value);
    }

    public void setPreviewMctfEnable(Object value) {
        put("preview_mctf_enable", value);
    }

    public void setAccelerateFrequency(Object value) {
        put("accelerate_frequency", value);
    }

    public void setRenderDistortionCorrection(Object value) {
        put("render_distortion_correction", value);
    }

    public void setRenderVlpEuler(Object value) {
        put("render_vlp_euler", value);
    }

    public void setRenderVlpAction(Object value) {
        put("render_vlp_action", value);
    }

    public void setRenderVlpSelectFov(Object value) {
        put("render_vlp_fov", value);
    }

    /**
     * Writes only the "#1" key. The render_vlp_fov entry set by setRenderVlpSelectFov keeps its
     * value.
     */
    public void setRenderVlpFixedFov(Object value) {
        put("render_vlp_fov#1", value);
    }

    public void setFovType(Object value) {
        put("fov_type", value);
    }

    public void setRenderVlpRes(Object value) {
        put("render_vlp_res", value);
    }

    /**
     * Writes ptz_fov_factor, the key getRenderVlpZoom reads.
     */
    public void setRenderVlpZoom(Object value) {
        put("ptz_fov_factor", value);
    }

    public void setPhotoSelfTimer(Object value) {
        put("photo_self_timer", value);
    }

    /**
     * The upper-case LIVEPHOTO_MODE key must match getLivePhotoMode exactly, or the value written
     * here would not be read back.
     */
    public void setLivePhotoMode(Object value) {
        put("LIVEPHOTO_MODE", value);
    }

    public void setMeteringEnable(Object value) {
        put("metering_enable", value);
    }

    public void setStarLapseExportType(Object value) {
        put("starlapse_export_type", value);
    }

    /**
     * Always overwrites all three video exposure keys, in the order program, ISO, shutter. To
     * change only one part, first read the other two through the video getters and pass them back.
     * Otherwise whatever is passed for those parts replaces them.
     */
    public void setVideoExposureOption(Object program, Object iso, Object shutter) {
        put("video_exposure_options-program", program);
        put("video_exposure_options-iso", iso);
        put("video_exposure_options-shutter_speed", shutter);
    }

    /**
     * Works like setVideoExposureOption, but on the still_exposure_options- keys. All three are
     * always written, and the video exposure entries are left unchanged.
     */
    public void setStillExposureOption(Object program, Object iso, Object shutter) {
        put("still_exposure_options-program", program);
        put("still_exposure_options-iso", iso);
        put("still_exposure_options-shutter_speed", shutter);
    }

    public void setExposureBias(Object value) {
        put("exposure_bias", value);
    }

    public void setFlicker(Object value) {
        put("flicker", value);
    }

    public void setWhiteBalance(Object value) {
        put("white_balance", value);
    }

    public void setWhiteBalanceValue(Object value) {
        put("white_balance_value", value);
    }

    /**
     * Writes double_zoom, the key getUnDamageZoomEnable reads.
     */
    public void setUnDamageZoomEnable(Object value) {
        put("double_zoom", value);
    }

    public void setZoomScale(Object value) {
        put("zoom_scale", value);
    }

    public void setFocalLengthValue(Object value) {
        put("focal_length_value", value);
    }

    public void setAEMeterMode(Object value) {
        put("meter_mode", value);
    }

    public void setAEManualMeterWeight(Object value) {
        put("manual_meter_weights", value);
    }

    /**
     * Writes photo_size_id. photo_resolution is a separate key and is set only by
     * setPhotoResolution.
     */
    public void setPhotoSize(Object value) {
        put("photo_size_id", value);
    }

    /**
     * Writes limit_time, not max_rec_time. Use setMaxRecTime for that key.
     */
    public void setResRecLimit(Object value) {
        put("limit_time", value);
    }

    public void setRemainingTime(Object value) {
        put("remaining_time", value);
    }

    public void setPhotoResolution(Object value) {
        put("photo_resolution", value);
    }

    public void setSharpness(Object value) {
        put("sharpness", value);
    }

    public void setContrast(Object value) {
        put("contrast", value);
    }

    public void setBrightness(Object value) {
        put("brightness", value);
    }

    public void setHdrSwitchStatus(Object value) {
        put("hdr_switch_status", value);
    }

    public void setSaturation(Object value) {
        put("saturation", value);
    }

    public void setMaxRecTime(Object value) {
        put("max_rec_time", value);
    }

    public void setHue(Object value) {
        put("hue", value);
    }

    public void setBeautySwitch(Object value) {
        put("beauty_switch", value);
    }

    public void setBeautyInfo(Object value) {
        put("beauty_info", value);
    }

    /**
     * Writes p3_extend_param, the key that getP3ExternParam reads.
     */
    public void setP3ExternParam(Object value) {
        put("p3_extend_param", value);
    }
}
