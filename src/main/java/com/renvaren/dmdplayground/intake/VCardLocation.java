package com.renvaren.dmdplayground.intake;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Extracts a usable location from a {@code .vcf} contact card. A card may
 * carry only an {@code ADR} (street address), only a {@code GEO} tag, or
 * both; all of these are handled here, without external libraries.
 *
 * <p>Reading is bounded (first chunk of the file only) and defensive: a
 * malformed vCard yields {@code null}, never an exception.</p>
 */
public final class VCardLocation {

    private static final String TAG = "Intake";
    /** Bounded read: a contact card is tiny; never slurp an arbitrary file. */
    private static final int MAX_LINES = 2_000;

    /** Location data found in a vCard. */
    public static final class Result {
        /** {lat, lon} when a GEO tag parsed; null when only the address was present. */
        public final double[] latLon;
        /** Joined, human-readable address lines; null if GEO-only. */
        public final String address;
        /** FN (display name) when present, else null. */
        public final String name;

        Result(@Nullable double[] latLon, @Nullable String address, @Nullable String name) {
            this.latLon = latLon;
            this.address = address;
            this.name = name;
        }
    }

    private VCardLocation() {
        // static utility
    }

    /**
     * Parses {@code file} as a vCard. Returns null when the file is unreadable
     * or carries neither a GEO nor a usable ADR.
     */
    @Nullable
    public static Result read(@Nullable File file) {
        // A null, a missing file or a directory returns null before any read is attempted.
        if (file == null || !file.isFile()) {
            return null;
        }
        double[] latLon = null;
        String address = null;
        String name = null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            int read = 0;
            // The counter advances only after a line was read, so at most MAX_LINES lines are
            // examined and anything beyond is left unread.
            while ((line = reader.readLine()) != null && read++ < MAX_LINES) {
                // Locale.ROOT keeps property names matching on devices whose default locale
                // changes letter case, such as Turkish dotted and dotless i.
                String upper = line.toUpperCase(Locale.ROOT);
                // The first FN and the first ADR win, but each GEO line replaces the previous
                // value, so the last GEO line decides.
                if (upper.startsWith("FN:") && name == null) {
                    name = valueAfterColon(line);
                } else if (upper.startsWith("GEO")) {
                    latLon = parseGeo(valueAfterColon(line));
                } else if (upper.startsWith("ADR") && address == null) {
                    address = formatAdr(valueAfterColon(line));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "vCard read failed for " + file.getName() + ": " + e.getMessage());
            return null;
        }
        // A result needs a GEO position or a non-empty address; a name alone is not enough.
        if (latLon == null && (address == null || address.isEmpty())) {
            Log.i(TAG, "vCard " + file.getName() + " carries no address or GEO tag");
            return null;
        }
        return new Result(latLon, address, name);
    }

    /** Text after the first colon, e.g. {@code "FN:Shop: Main St"} → {@code "Shop: Main St"}. */
    @NonNull
    private static String valueAfterColon(@NonNull String line) {
        int i = line.indexOf(':');
        // A trailing colon or no colon at all yields "", which the parsers below treat as absent.
        return (i >= 0 && i < line.length() - 1) ? line.substring(i + 1).trim() : "";
    }

    /* GEO value forms accepted: "geo:46.1234,11.5678" | "46.1234;11.5678" | "46.1234,11.5678" */
    @Nullable
    private static double[] parseGeo(@NonNull String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        String v = value.trim();
        if (v.toLowerCase(Locale.ROOT).startsWith("geo:")) {
            v = v.substring(4);
        }
        // Splitting on both ';' and ',' covers "lat;lon" and "lat,lon"; parts beyond the second,
        // such as the ";u=10" in "geo:46.1,11.5;u=10", are ignored.
        String[] parts = v.split("[;,]");
        if (parts.length < 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            // An out-of-range value rejects the whole GEO rather than being clamped.
            if (lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) {
                return null;
            }
            return new double[]{lat, lon};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Flattens a vCard ADR structured value ({@code ;}-separated PO box,
     * extended, street, locality, region, postcode, country) into a
     * single-line human-readable address.
     */
    @Nullable
    private static String formatAdr(@NonNull String adr) {
        if (adr == null || adr.isEmpty()) {
            return null;
        }
        // Limit -1 keeps empty fields so positions stay fixed, e.g. ";;Main St
        // 1;Town;;12345;Country" becomes "Main St 1, Town, 12345, Country".
        String[] fields = adr.split(";", -1);
        StringBuilder out = new StringBuilder();
        // Skip the PO-box and extended fields at the front.
        for (int i = 2; i < fields.length; i++) {
            // vCard escapes commas and semicolons with a backslash; these become plain characters
            // again.
            String f = fields[i].replace("\\,", ",").replace("\\;", ";").trim();
            if (f.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(f);
        }
        return out.length() == 0 ? null : out.toString();
    }
}
