/*
 * Wraps a single resolution value in a public final field that only the constructor sets.
 */
package com.melsatra.onecamera.cameraresponse;

/**
 * The camera's answer about its in-camera rendered (wide-angle) video: subRes is the record
 * resolution value of the rendered video.
 */
public class RenderVlpRes {

    public final int subRes;

    public RenderVlpRes(int subRes) {
        this.subRes = subRes;
    }
}
