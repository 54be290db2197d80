package com.melsatra.onecamera;

/**
 * Option values of one function mode (e.g. "record_resolution", "video_exposure_options-iso").
 */
public class PhotoOptions extends Options {
}
