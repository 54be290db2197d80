/*
 * Adds named getters and setters for four keys over the inherited OptionValues map. The getters
 * return the stored object or null, and the key strings are the same as those in
 * OneDriverInfo.MultiVideoOptions.
 */
package com.melsatra.onecamera;

/**
 * The option values of one function mode in single-sensor (one lens) shooting.
 */
public class MultiPhotoOptions extends OptionValues {

    public Object getVisionType() {
        return get("vision_type");
    }

    public Object getDimensionType() {
        return get("dimension_type");
    }

    public Object getResolution() {
        return get("resolution");
    }

    public Object getFlowState() {
        return get("photography_flowstate");
    }

    public void setVisionType(Object value) {
        put("vision_type", value);
    }

    public void setDimensionType(Object value) {
        put("dimension_type", value);
    }

    public void setResolution(Object value) {
        put("resolution", value);
    }

    /**
     * Stores whatever value it is given, false or null included, under the same key that
     * getFlowState reads.
     */
    public void enableFlowState(Object value) {
        put("photography_flowstate", value);
    }
}
