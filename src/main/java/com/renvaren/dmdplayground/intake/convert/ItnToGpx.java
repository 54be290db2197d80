package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts an ITN route file to a {@link GpxFile} in memory. The format is a
 * flat text file: one line per stop, with coordinates encoded as integers
 * scaled by 100,000:
 *
 * <pre>
 * lon|lat|name|
 * </pre>
 *
 * Every stop becomes a route point; stops with a name also become waypoints.
 */
public final class ItnToGpx {

    private static final String TAG = "Intake";
    /** Upper bound on the number of stops read from one file. */
    private static final int MAX_STOPS = 10_000;

    private ItnToGpx() {
    }

    public static ConversionResult convert(InputStream in, String fileName) {
        GpxFile out = new GpxFile(KmlToGpx.stripExtension(fileName), "itn://" + fileName);
        List<GpxPoint> stops = new ArrayList<>();

        // Closing the reader also closes the caller's stream.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // After the cap, remaining lines are dropped and the result still succeeds with
                // the first 10,000 stops.
                if (stops.size() >= MAX_STOPS) {
                    Log.w(TAG, "ITN " + fileName + " exceeds " + MAX_STOPS + " stops — truncating");
                    break;
                }
                line = line.trim();
                if (line.isEmpty()) continue;
                // Format: lon|lat|name|
                String[] parts = line.split("\\|");
                if (parts.length < 2) continue;
                // Example: "1234567|5123456|Home|" gives lon 12.34567 and lat 51.23456.
                double lon = XmlSafe.parseDouble(parts[0]) / 100_000d;
                double lat = XmlSafe.parseDouble(parts[1]) / 100_000d;
                if (!XmlSafe.validLatLon(lat, lon)) continue;
                String name = parts.length >= 3 ? parts[2].trim() : null;
                stops.add(new GpxPoint(lat, lon, 0d, 0L));
                if (name != null && !name.isEmpty()) {
                    out.getWaypoints().add(new GpxWaypoint(name, null, lat, lon, 0d));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ITN parse failed for " + fileName + ": " + e.getMessage());
            return ConversionResult.failed(ConversionResult.Failure.MALFORMED);
        }

        // Fewer than two valid stops is EMPTY, even if named waypoints were collected.
        if (stops.size() < 2) return ConversionResult.failed(ConversionResult.Failure.EMPTY);
        out.getRoutes().add(new GpxRoute(out.getName(), stops));
        Log.i(TAG, "ITN → GPX: route of " + stops.size() + " stop(s) from " + fileName);
        return ConversionResult.of(out);
    }
}
