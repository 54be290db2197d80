/*
 * Turns the optional fourth part of a resolution entry into a constant by comparing its text with
 * each constant's text. Only NORMAL exists, so any other text, and null, gives null.
 */
package com.melsatra.sdkcamera.camera.model;

/**
 * Variants of a record resolution of the same size and frame rate. type is the optional fourth
 * part of a resolution in the capability table.
 */
public enum ResolutionType {
    NORMAL("normal");

    public final String type;

    ResolutionType(String type) {
        this.type = type;
    }

    /**
     * The variant named by this text, or null when there is none.
     */
    public static ResolutionType typeValueOf(String type) {
        for (ResolutionType resolutionType : values()) {
            // The constant's own text is the receiver of equals, so a null argument matches
            // nothing instead of throwing.
            if (resolutionType.type.equals(type)) {
                return resolutionType;
            }
        }
        return null;
    }
}
