/*
 * Names each payload format the intake can tell apart, and gives every constant a fixed
 * user-facing label that displayName returns unchanged.
 */
package com.renvaren.dmdplayground.intake;

import androidx.annotation.NonNull;

/**
 * What an incoming payload turned out to be, as decided by {@link IntakeSniffer}. The router
 * picks the parser, converter or viewer from it; {@link #displayName()} is the short label shown
 * to the user when a payload fails or is not supported.
 */
public enum IntakeKind {
    GPX("GPX"),
    KML("KML"),
    KMZ("KMZ"),
    GEOJSON("GeoJSON"),
    TCX("TCX"),
    FIT("FIT"),
    ITN("ITN"),
    /** CSV and TSV waypoint lists. */
    CSV("CSV"),
    PDF("PDF"),
    /** A ZIP that holds no KML; refined to {@link #KMZ} when it does. */
    ZIP("ZIP"),
    /** A photo (JPEG, PNG, HEIC), read for its EXIF position. */
    IMAGE("Photo"),
    VCARD("vCard"),
    UNKNOWN("Unknown file");

    /**
     * Set once per constant in the constructor and never changed, so displayName always returns
     * the same text.
     */
    private final String label;

    IntakeKind(String label) {
        this.label = label;
    }

    /** Short human-readable name of the format, e.g. "GeoJSON". */
    @NonNull
    public String displayName() {
        return label;
    }
}
