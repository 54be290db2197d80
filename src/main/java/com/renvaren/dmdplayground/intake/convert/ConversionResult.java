package com.renvaren.dmdplayground.intake.convert;

import androidx.annotation.NonNull;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

/**
 * Outcome of a converter run: either a {@link GpxFile} or a reason the file
 * cannot enter the pipeline (empty container, network-link-only KML, or
 * malformed input). Kept as a tiny value class rather than exceptions so
 * callers can branch without try/catch at every call site.
 */
public final class ConversionResult {
    public enum Failure { EMPTY, NETWORK_LINK_ONLY, MALFORMED }

    public final GpxFile file;       // non-null on success
    public final Failure failure;    // non-null on failure

    /**
     * Private, so only the two factories create instances, and exactly one of file and failure is
     * non-null.
     */
    private ConversionResult(GpxFile file, Failure failure) {
        this.file = file;
        this.failure = failure;
    }

    public static ConversionResult of(@NonNull GpxFile file) {
        return new ConversionResult(file, null);
    }

    public static ConversionResult failed(@NonNull Failure failure) {
        return new ConversionResult(null, failure);
    }

    /**
     * Success is decided by file alone; failure is null whenever this returns true.
     */
    public boolean isSuccess() {
        return file != null;
    }
}
