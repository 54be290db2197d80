package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Converts a KMZ archive (zipped KML) to a {@link GpxFile} in memory.
 *
 * <p>The canonical KML inside a KMZ is {@code doc.kml}, but an archive may
 * use a different name, a nested folder, or hold more than one KML. The
 * strategy here handles all of those:</p>
 * <ol>
 *   <li>Walk the zip, collect every entry whose path ends in {@code .kml}
 *       (case-insensitive).</li>
 *   <li>Sort so entries ending in {@code doc.kml} come first when
 *       present.</li>
 *   <li>Convert each entry independently with {@link KmlToGpx} and merge
 *       the resulting tracks / routes / waypoints into one output file,
 *       using the ZIP filename as the {@code <name>}.</li>
 * </ol>
 *
 * <p>Hard caps: 64 KML entries per archive and 128 MB of uncompressed KML
 * across all of them, to bound an adversarial or corrupt zip's
 * decompression bomb.</p>
 */
public final class KmzToGpx {

    private static final String TAG = "Intake";

    /** Hard ceilings to bound a malicious or corrupt zip's decompression bomb. */
    private static final int MAX_KML_ENTRIES = 64;
    private static final long MAX_KML_BYTES = 128L * 1024 * 1024;

    private KmzToGpx() {
    }

    public static ConversionResult convert(File file, String fileName) {
        // Collect KML entries up front so we can sort + bound the work.
        List<String> kmlEntries = new ArrayList<>();
        long totalUncompressed = 0L;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                // Directories are skipped. A folder whose name ends in ".kml" is not treated as a
                // KML.
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (!name.toLowerCase(Locale.ROOT).endsWith(".kml")) continue;
                // getSize is -1 when the archive does not record it. Such entries add nothing to
                // the byte total.
                long size = e.getSize();
                if (size > 0) totalUncompressed += size;
                kmlEntries.add(name);
                // The check runs after adding, so the 65th KML entry rejects the whole archive as
                // MALFORMED.
                if (kmlEntries.size() > MAX_KML_ENTRIES || totalUncompressed > MAX_KML_BYTES) {
                    Log.w(TAG, "KMZ " + fileName + " exceeds entry/size limits — refusing");
                    return ConversionResult.failed(ConversionResult.Failure.MALFORMED);
                }
            }

            if (kmlEntries.isEmpty()) {
                return ConversionResult.failed(ConversionResult.Failure.EMPTY);
            }

            // doc.kml first, then the rest alphabetically — a stable, predictable merge order.
            Collections.sort(kmlEntries, (a, b) -> {
                boolean ad = a.toLowerCase(Locale.ROOT).endsWith("doc.kml");
                boolean bd = b.toLowerCase(Locale.ROOT).endsWith("doc.kml");
                if (ad != bd) return ad ? -1 : 1;
                return a.compareToIgnoreCase(b);
            });

            GpxFile merged = new GpxFile(KmlToGpx.stripExtension(fileName), "kmz://" + fileName);
            ConversionResult.Failure lastFailure = null;
            for (String entryName : kmlEntries) {
                ZipEntry entry = zip.getEntry(entryName);
                if (entry == null) continue;
                try (InputStream stream = zip.getInputStream(entry)) {
                    // Each sub-result is named after its entry. Unnamed placemarks therefore fall
                    // back to the entry stem, such as "files/doc", not the ZIP name.
                    ConversionResult sub = KmlToGpx.convert(stream, entryName);
                    if (sub.isSuccess() && sub.file != null) {
                        merged.getTracks().addAll(sub.file.getTracks());
                        merged.getRoutes().addAll(sub.file.getRoutes());
                        merged.getWaypoints().addAll(sub.file.getWaypoints());
                    } else {
                        // Only the last failure is kept, and it is reported only if no entry
                        // produced anything.
                        lastFailure = sub.failure;
                    }
                }
            }

            if (merged.getTracks().isEmpty()
                    && merged.getWaypoints().isEmpty()
                    && merged.getRoutes().isEmpty()) {
                return ConversionResult.failed(lastFailure != null
                        ? lastFailure : ConversionResult.Failure.EMPTY);
            }
            Log.i(TAG, "KMZ → GPX: merged " + kmlEntries.size() + " KML entr(ies) from " + fileName);
            return ConversionResult.of(merged);
        } catch (Exception e) {
            // Zip and I/O errors from any entry abandon the whole archive as MALFORMED, even if
            // earlier entries converted.
            Log.e(TAG, "KMZ read failed for " + fileName + ": " + e.getMessage(), e);
            return ConversionResult.failed(ConversionResult.Failure.MALFORMED);
        }
    }
}
