/*
 * Turns a delimited text table into a GpxFile of waypoints, one per data row whose latitude and
 * longitude cells parse. convert reads the header once, chooses the separator with
 * detectSeparator, splits the header with split and finds the coordinate and optional name columns
 * with indexOfAny; each later row is split the same way and its coordinate cells go through
 * parseNumber. The outcome is a ConversionResult: a file with at least one waypoint, EMPTY when
 * there is no header, no coordinate columns or no usable row, and MALFORMED when reading throws.
 */
package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import androidx.annotation.NonNull;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * CSV tables with latitude/longitude columns become GPX waypoints.
 * Separator auto-detected from the header row; both . and , decimal
 * styles accepted.
 */
public final class CsvToGpx {

    private static final String TAG = "Intake";
    /**
     * Cap on data lines read; the counter rises for every line, blank and rejected ones included,
     * so the loop stops after this many whatever they contain.
     */
    private static final int MAX_ROWS = 50_000;

    /**
     * Candidate header names, compared by indexOfAny after lower-casing and dropping quotes,
     * spaces and underscores, so a header cell "Lat DD" or "LAT_DD" matches "lat_dd".
     */
    private static final String[] LAT_KEYS = {"lat", "latitude", "lat_dd", "y", "ycoord", "y_coord", "breite"};
    private static final String[] LON_KEYS = {"lon", "lng", "long", "longitude", "lon_dd", "x", "xcoord", "x_coord", "lange"};
    private static final String[] NAME_KEYS = {"name", "title", "label", "poi", "description", "desc", "ort", "nome"};

    private CsvToGpx() {
        // static utility
    }

    @NonNull
    public static ConversionResult convert(@NonNull InputStream input, @NonNull String fileName) {
        String displayName = KmlToGpx.stripExtension(fileName);
        GpxFile out = new GpxFile(displayName, "csv://" + fileName);

        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String header = reader.readLine();
            if (header == null) {
                return ConversionResult.failed(ConversionResult.Failure.EMPTY);
            }
            // Without this, a BOM in front of the first column name would keep that name from
            // matching any key in indexOfAny.
            if (!header.isEmpty() && header.charAt(0) == '\ufeff') {
                header = header.substring(1); // strip a UTF-8 BOM
            }
            char sep = detectSeparator(header);
            String[] columns = split(header, sep);
            int latIdx = indexOfAny(columns, LAT_KEYS);
            int lonIdx = indexOfAny(columns, LON_KEYS);
            int nameIdx = indexOfAny(columns, NAME_KEYS);
            // A table lacking either coordinate column is reported as EMPTY rather than MALFORMED,
            // since no row in it can become a waypoint.
            if (latIdx < 0 || lonIdx < 0) {
                Log.w(TAG, "CSV " + fileName + " has no recognisable lat/lon columns");
                return ConversionResult.failed(ConversionResult.Failure.EMPTY);
            }

            String line;
            int rows = 0;
            while ((line = reader.readLine()) != null && rows++ < MAX_ROWS) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] fields = split(line, sep);
                // Rows too short to reach both coordinate columns are skipped instead of indexed
                // out of range; the name column is checked on its own below because it may lie
                // further right.
                if (fields.length <= Math.max(latIdx, lonIdx)) {
                    continue;
                }
                double lat = parseNumber(fields[latIdx]);
                double lon = parseNumber(fields[lonIdx]);
                // A row whose pair fails validLatLon is dropped alone; a blank cell reaches this
                // check as NaN from parseNumber.
                if (!XmlSafe.validLatLon(lat, lon)) {
                    continue;
                }
                String name = nameIdx >= 0 && fields.length > nameIdx
                        ? fields[nameIdx].trim() : null;
                // A missing or blank name falls back to the row counter, so the third data line
                // becomes "Waypoint 3", with blank and rejected lines counted.
                out.getWaypoints().add(new GpxWaypoint(
                        name == null || name.isEmpty() ? "Waypoint " + rows : name,
                        null, lat, lon, 0));
            }
        } catch (Exception e) {
            // Any exception while reading, including I/O errors from the stream, makes the whole
            // file MALFORMED and discards waypoints gathered so far.
            Log.e(TAG, "CSV parse failed for " + fileName + ": " + e.getMessage());
            return ConversionResult.failed(ConversionResult.Failure.MALFORMED);
        }

        if (out.getWaypoints().isEmpty()) {
            return ConversionResult.failed(ConversionResult.Failure.EMPTY);
        }
        Log.i(TAG, "CSV → GPX: " + out.getWaypoints().size()
                + " waypoint(s) from " + fileName);
        return ConversionResult.of(out);
    }

    /**
     * Counts each candidate in the header: tab wins only when it strictly outnumbers both others,
     * and a tie between semicolons and commas goes to comma. For "name;lat;lon" the counts are 2
     * semicolons and 0 commas, giving ';'.
     */
    private static char detectSeparator(@NonNull String header) {
        int semis = count(header, ';');
        int commas = count(header, ',');
        int tabs = count(header, '\t');
        if (tabs > semis && tabs > commas) {
            return '\t';
        }
        return semis > commas ? ';' : ',';
    }

    private static int count(@NonNull String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    /** Splits a CSV line honouring simple double-quote escaping. */
    @NonNull
    private static String[] split(@NonNull String line, char sep) {
        // A quote toggles a state in which the separator is kept as text, and a doubled quote
        // inside quotes yields one literal quote; quote characters are otherwise not copied. With
        // ',' the line "a,b" in quotes followed by ,1 gives the fields a,b and 1, and a trailing
        // separator leaves a final empty field because the last field is always added.
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else {
                    inQuotes = !inQuotes;
                }
            } else if (c == sep && !inQuotes) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    /**
     * Returns the first column, scanning left to right, whose normalised name equals any key, so
     * column order rather than key order decides between two matches; -1 means none.
     */
    private static int indexOfAny(@NonNull String[] cols, @NonNull String[] keys) {
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i].trim().toLowerCase(Locale.ROOT)
                    .replace("\"", "").replace(" ", "").replace("_", "");
            for (String k : keys) {
                if (col.equals(k.replace("_", ""))) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static double parseNumber(@NonNull String raw) {
        if (raw == null) {
            return Double.NaN;
        }
        String v = raw.trim().replace("\"", "");
        if (v.isEmpty()) {
            return Double.NaN;
        }
        // Decimal comma: no dot present and a comma present → treat the
        // comma as the decimal separator.
        if (!v.contains(".") && v.contains(",")) {
            v = v.replace(',', '.');
        }
        // Example: "46,25" has no dot, so it becomes "46.25"; "1,234.5" keeps its comma because a
        // dot is present.
        return XmlSafe.parseDouble(v);
    }
}
