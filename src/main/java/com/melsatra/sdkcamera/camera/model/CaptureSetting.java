/*
 * Constants carry no fields, so a setting is known by its name and ordinal alone; the list names
 * what a mode may offer, not the values.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * The settings a capture mode can offer.
 */
public enum CaptureSetting {
    RECORD_RESOLUTION,
    PHOTO_RESOLUTION,
    EXPOSURE,
    SHUTTER,
    SHUTTER_MODE,
    ISO,
    ISO_TOP_LIMIT,
    EV,
    EV_INTERVAL,
    WB,
    AEB,
    INTERVAL,
    GAMMA_MODE,
    LATENCY,
    RAW_TYPE,
    RECORD_DURATION,
    DARK_EIS_ENABLE,
    BURST_CAPTURE,
    PANO_EXPOSURE_MODE,
    INTERNAL_SPLICING,
    HDR_STATUS,
    PHOTO_HDR_TYPE,
    LIVE_BITRATE,
    I_LOG,
    ACCELERATE_FREQUENCY
}
