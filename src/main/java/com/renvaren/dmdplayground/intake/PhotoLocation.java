/*
 * Extracts a photo's GPS position and caption from its EXIF data. read opens the file with
 * ExifInterface and passes it to latLong, which fetches the four GPS tags, converts each
 * coordinate through dmsToDegrees and rational, applies the hemisphere refs and range-checks the
 * result. Each failure along that path becomes NaN or null, so callers of read only ever test for
 * null. The class holds no state.
 */
package com.renvaren.dmdplayground.intake;

import android.media.ExifInterface;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Reads the GPS position (and caption) embedded in a photo's EXIF, with the
 * sign of lat/lon taken from the N/S/E/W refs.
 */
public final class PhotoLocation {

    private static final String TAG = "Intake";

    private PhotoLocation() {}

    /**
     * Immutable holder for signed decimal degrees, already range-checked by latLong, plus a
     * caption that is null rather than blank.
     */
    public static final class Result {
        public final double  lat;
        public final double  lon;
        @Nullable public final String description;   // EXIF ImageDescription

        Result(double lat, double lon, @Nullable String description) {
            this.lat = lat; this.lon = lon; this.description = description;
        }
    }

    /** Position + caption of a staged photo file, or null when it has none. */
    @Nullable
    public static Result read(@Nullable File file) {
        if (file == null || !file.isFile()) return null;
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            double[] ll = latLong(exif);
            if (ll == null) {
                Log.i(TAG, "Photo " + file.getName() + " has no GPS EXIF tag");
                return null;
            }
            // An exact 0,0 pair is treated as a missing fix, not a real place, so it yields null
            // like an absent tag.
            if (ll[0] == 0 && ll[1] == 0) {
                Log.i(TAG, "Photo " + file.getName() + " has a null-island GPS tag — ignoring");
                return null;
            }
            String desc = exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
            // A whitespace-only caption is normalized to null, so callers need only a null check.
            if (desc != null && desc.trim().isEmpty()) desc = null;
            return new Result(ll[0], ll[1], desc);
        } catch (Exception e) {
            Log.w(TAG, "EXIF read failed for " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /** {@code [lat, lon]} with N/S/E/W refs applied, null when unparseable. */
    @Nullable
    private static double[] latLong(@NonNull ExifInterface exif) {
        String latStr  = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String latRef  = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String lonStr  = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String lonRef  = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        if (latStr == null || lonStr == null) return null;

        double lat = dmsToDegrees(latStr);
        double lon = dmsToDegrees(lonStr);
        // NaN here means a component had fewer than three parts, was non-numeric or had a zero
        // denominator.
        if (Double.isNaN(lat) || Double.isNaN(lon)) return null;
        // Only "S" and "W" flip the sign; a missing or other ref leaves the value positive.
        if ("S".equalsIgnoreCase(latRef)) lat = -lat;
        if ("W".equalsIgnoreCase(lonRef)) lon = -lon;
        // The check runs after the sign flip, so values beyond ±90 latitude or ±180 longitude are
        // rejected as corrupt.
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) return null;
        return new double[]{ lat, lon };
    }

    /**
     * Parses GPS DMS exif strings of rationals, e.g. {@code "44/1,38/1,1234/100"},
     * into decimal degrees; NaN when unparseable.
     */
    private static double dmsToDegrees(@NonNull String dms) {
        try {
            String[] parts = dms.split(",");
            if (parts.length < 3) return Double.NaN;
            double deg = rational(parts[0]);
            double min = rational(parts[1]);
            double sec = rational(parts[2]);
            if (!Double.isNaN(deg) && !Double.isNaN(min) && !Double.isNaN(sec)) {
                // Example: "44/1,38/1,1234/100" gives 44 + 38/60 + 12.34/3600 ≈ 44.636761.
                return deg + min / 60.0 + sec / 3600.0;
            }
        } catch (Exception ignored) {
            // fall through → NaN
        }
        return Double.NaN;
    }

    private static double rational(@NonNull String rational) {
        String[] nd = rational.trim().split("/");
        try {
            // A part without a slash is parsed as a plain decimal.
            if (nd.length == 1) return Double.parseDouble(nd[0]);
            double den = Double.parseDouble(nd[1]);
            // A zero denominator returns NaN instead of an infinite value.
            if (den == 0) return Double.NaN;
            return Double.parseDouble(nd[0]) / den;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
