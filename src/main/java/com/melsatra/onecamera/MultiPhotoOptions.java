package com.melsatra.onecamera;

/**
 * Option values of one function mode in single-sensor (one lens) shooting.
 */
public class MultiPhotoOptions extends Options {
}
