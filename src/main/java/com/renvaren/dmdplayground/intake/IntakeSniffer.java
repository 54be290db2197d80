package com.renvaren.dmdplayground.intake;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Pure-logic file type detection for the import pipeline. Given some bytes,
 * a filename and/or a MIME type, decide which parser the file is destined
 * for.
 *
 * <p>Deliberately <b>not</b> Android-dependent (no {@code Context}, no
 * {@code Uri}, no framework classes beyond logging):
 * <ul>
 *   <li>content detection reads bytes, never file names or providers, so it
 *       works identically for a staged cache file or a spooled download;</li>
 *   <li>extension detection is best-effort and lower priority — a file
 *       named {@code roadbook.pdf} whose bytes say «ZIP» is treated as a
 *       misnamed ZIP;</li>
 *   <li>MIME detection is last-resort.</li>
 * </ul>
 * Sniffing operates on already-staged plain {@link File}s via {@link #sniffFile}.
 */
public final class IntakeSniffer {

    private static final String TAG = "Intake";

    /** Bytes peeked for content detection. */
    public static final int PEEK_BYTES = 2048;

    private IntakeSniffer() {}

    /**
     * Best guess at the file type: content first, then extension, then MIME.
     * Any argument may be null.
     */
    @NonNull
    public static IntakeKind sniff(@Nullable byte[] head, @Nullable String fileName,
                                   @Nullable String mimeType) {
        // Content wins over name and MIME, so a file called roadbook.pdf whose bytes start with
        // "PK" comes back as ZIP. Extension and MIME are consulted only when the bytes give no
        // answer.
        IntakeKind k = fromContent(head);
        if (k != IntakeKind.UNKNOWN) return k;
        k = fromExtension(IntakeStaging.extensionOf(fileName));
        if (k != IntakeKind.UNKNOWN) return k;
        return fromMime(mimeType);
    }

    /**
     * Sniff a staged cache file: peeks the head bytes, and disambiguates
     * ZIP into KMZ or plain ZIP.
     */
    @NonNull
    public static IntakeKind sniffFile(@Nullable File file, @Nullable String mimeType) {
        if (file == null || !file.isFile()) return IntakeKind.UNKNOWN;
        IntakeKind k = sniff(readHead(file), file.getName(), mimeType);
        // Only a byte-level or name-level ZIP verdict reopens the file to look inside. A KMZ whose
        // bytes say "PK" lands here, not in fromExtension, and stays ZIP unless it holds a .kml
        // entry.
        if (k == IntakeKind.ZIP) k = refineZip(file);
        return k;
    }

    // --- Tier 1: byte signature --------------------------------------------

    /** Detect the kind from the first bytes. Returns UNKNOWN when undecided. */
    @NonNull
    public static IntakeKind fromContent(@Nullable byte[] head) {
        // Heads shorter than four bytes, including the empty array from a failed read, decide
        // nothing here, so sniff falls back to extension and MIME.
        if (head == null || head.length < 4) return IntakeKind.UNKNOWN;

        // PDF "%PDF"
        if (head[0] == 0x25 && head[1] == 0x50 && head[2] == 0x44 && head[3] == 0x46) {
            return IntakeKind.PDF;
        }
        // ZIP (APK too): "PK\x03\x04"
        if (head[0] == 0x50 && head[1] == 0x4B && head[2] == 0x03 && head[3] == 0x04) {
            // APKs and other ZIP-based containers share this signature and also come out as ZIP.
            return IntakeKind.ZIP;
        }
        // JPEG: FF D8 FF
        if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) {
            return IntakeKind.IMAGE;
        }
        // PNG: 89 50 4E 47
        if ((head[0] & 0xFF) == 0x89 && head[1] == 0x50 && head[2] == 0x4E && head[3] == 0x47) {
            return IntakeKind.IMAGE;
        }
        // FIT: header length byte (0x0C, 0x0E) + ".FIT" at offset 8
        if (head.length >= 12
                && (head[0] == 0x0C || head[0] == 0x0E)
                && head[8] == 0x2E && head[9] == 0x46 && head[10] == 0x49 && head[11] == 0x54) {
            // The FIT test needs at least 12 bytes, so a shorter head skips it and goes on to the
            // text checks.
            return IntakeKind.FIT;
        }

        // Text formats — decide from the first real content.
        String text = asText(head);
        if (text.isEmpty()) return IntakeKind.UNKNOWN;
        // The XML prolog, comments and DOCTYPE are skipped so the root element is what gets
        // compared. A construct not closed within the peeked bytes yields "" and therefore
        // UNKNOWN.
        String t = stripLeadingNoise(text);
        if (t.startsWith("BEGIN:VCARD")) return IntakeKind.VCARD;
        if (t.startsWith("<")) {
            String root = rootElementName(t);
            if (root != null) {
                switch (root) {
                    case "gpx":                   return IntakeKind.GPX;
                    case "kml":                   return IntakeKind.KML;
                    // Root names arrive lowercased with any prefix removed, so "<gpx:GPX" matches
                    // "gpx".
                    case "trainingcenterdatabase":return IntakeKind.TCX;
                    default:                      return IntakeKind.UNKNOWN;
                }
            }
            // XML with an unlisted root is left UNKNOWN rather than guessed. ITN and CSV are never
            // detected from content at all.
            return IntakeKind.UNKNOWN;
        }
        if (t.startsWith("{") || t.startsWith("[")) {
            // Matching is a case-insensitive substring search over the peeked text only. A key
            // beyond the first PEEK_BYTES is not seen, and any JSON that quotes "coordinates" or
            // "geometry" counts as GeoJSON.
            String probe = t.toLowerCase(Locale.ROOT);
            if (probe.contains("\"featurecollection\"") || probe.contains("\"feature\"")
                    || probe.contains("\"linestring\"") || probe.contains("\"multilinestring\"")
                    || probe.contains("\"geometry\"") || probe.contains("\"coordinates\"")) {
                return IntakeKind.GEOJSON;
            }
        }
        return IntakeKind.UNKNOWN;
    }

    /**
     * A ZIP is a KMZ when it holds any {@code .kml} entry; otherwise it
     * stays a ZIP.
     */
    @NonNull
    public static IntakeKind refineZip(@NonNull File file) {
        // Entry names are compared lowercased at any depth, so "files/Doc.KML" makes the archive a
        // KMZ.
        try (ZipFile zf = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName().toLowerCase(Locale.ROOT);
                if (name.endsWith(".kml")) return IntakeKind.KMZ;
            }
        } catch (Exception e) {
            // An archive that cannot be opened or listed stays ZIP rather than becoming UNKNOWN.
            Log.w(TAG, "refineZip failed for " + file.getName() + ": " + e.getMessage());
        }
        return IntakeKind.ZIP;
    }

    // --- Tier 2: extension (lower priority — files lie) ----------------------

    @NonNull
    public static IntakeKind fromExtension(@Nullable String ext) {
        // Expects the form produced by extensionOf: a leading dot and lowercase. "gpx" or ".GPX"
        // give UNKNOWN.
        if (ext == null || ext.isEmpty()) return IntakeKind.UNKNOWN;
        switch (ext) {
            case ".gpx":     return IntakeKind.GPX;
            case ".itn":     return IntakeKind.ITN;
            case ".kml":     return IntakeKind.KML;
            case ".kmz":     return IntakeKind.KMZ;
            case ".geojson": return IntakeKind.GEOJSON;
            case ".tcx":     return IntakeKind.TCX;
            case ".fit":     return IntakeKind.FIT;
            case ".csv":
            case ".tsv":     return IntakeKind.CSV;
            case ".pdf":     return IntakeKind.PDF;
            case ".zip":     return IntakeKind.ZIP;
            case ".vcf":     return IntakeKind.VCARD;
            case ".jpg":
            case ".jpeg":
            case ".png":
            // HEIC has no byte signature above, so it is recognised only by extension or MIME.
            case ".heic":    return IntakeKind.IMAGE;
            default:         return IntakeKind.UNKNOWN;
        }
    }

    // --- Tier 3: MIME (last resort) ------------------------------------------

    /** First match wins; parameters after ';' are ignored. */
    @NonNull
    public static IntakeKind fromMime(@Nullable String mime) {
        if (mime == null) return IntakeKind.UNKNOWN;
        String m = mime.toLowerCase(Locale.ROOT).trim();
        int semi = m.indexOf(';');
        // Example: " Text/CSV; charset=utf-8" becomes "text/csv". A string starting with ';' is
        // kept whole because semi must be greater than 0.
        if (semi > 0) m = m.substring(0, semi).trim();

        if (m.equals("application/gpx+xml") || m.equals("application/gpx")
                || m.equals("text/gpx") || m.equals("application/vnd.google-earth.gpx")) {
            return IntakeKind.GPX;
        }
        if (m.equals("application/vnd.google-earth.kml+xml") || m.equals("application/kml")) {
            return IntakeKind.KML;
        }
        if (m.equals("application/vnd.google-earth.kmz") || m.equals("application/kmz")) {
            return IntakeKind.KMZ;
        }
        if (m.equals("application/geo+json")) return IntakeKind.GEOJSON;
        if (m.equals("application/vnd.garmin.tcx+xml")) return IntakeKind.TCX;
        if (m.equals("application/vnd.ant.fit")) return IntakeKind.FIT;
        if (m.equals("text/csv") || m.equals("text/tab-separated-values")) return IntakeKind.CSV;
        if (m.equals("application/pdf") || m.equals("application/x-pdf")) return IntakeKind.PDF;
        if (m.equals("text/vcard") || m.equals("text/x-vcard")) return IntakeKind.VCARD;
        if (m.equals("application/zip")) return IntakeKind.ZIP;
        if (m.startsWith("image/")) return IntakeKind.IMAGE;
        return IntakeKind.UNKNOWN;
    }

    // --- internals -----------------------------------------------------------

    /** Reads up to {@link #PEEK_BYTES} bytes from the file's head. Never throws. */
    @NonNull
    private static byte[] readHead(@NonNull File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[PEEK_BYTES];
            int n = 0;
            int r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
            // A full buffer is returned as is. A shorter file is trimmed so the array length
            // equals the bytes actually read.
            if (n == buf.length) return buf;
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        } catch (Exception e) {
            Log.w(TAG, "readHead failed for " + file.getName() + ": " + e.getMessage());
            // The empty array makes fromContent return UNKNOWN, leaving the decision to extension
            // and MIME.
            return new byte[0];
        }
    }

    /** UTF-8 text view of the bytes (UTF-8 BOM skipped). */
    @NonNull
    private static String asText(@NonNull byte[] head) {
        int off = 0;
        // Skip a UTF-8 BOM if present.
        if (head.length >= 3 && (head[0] & 0xFF) == 0xEF
                && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) off = 3;
        try {
            return new String(head, off, head.length - off, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Removes leading whitespace, XML prolog/comments/DOCTYPE, returns the first real content. */
    @NonNull
    private static String stripLeadingNoise(@NonNull String s) {
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) break;
            // The loop repeats, so several prologs and comments in a row are skipped. "<!--" is
            // tested before the generic "<!" because a DOCTYPE ends at the first '>', while a
            // comment runs to "-->".
            if (s.startsWith("<?", i)) {
                int end = s.indexOf("?>", i);
                if (end < 0) return "";
                i = end + 2;
            } else if (s.startsWith("<!--", i)) {
                int end = s.indexOf("-->", i);
                if (end < 0) return "";
                i = end + 3;
            } else if (s.startsWith("<!", i)) {
                int end = s.indexOf('>', i);
                if (end < 0) return "";
                i = end + 1;
            } else break;
        }
        return i >= s.length() ? "" : s.substring(i);
    }

    /** Root element name of an XML document starting at {@code t[0] == '<'}, namespace stripped, lowercased. */
    @Nullable
    private static String rootElementName(@NonNull String t) {
        if (!t.startsWith("<")) return null;
        int i = 1;
        int st = i;
        while (i < t.length()) {
            char c = t.charAt(i);
            // The name ends at '>', '/' or whitespace, so "<kml xmlns=...>" yields "kml".
            if (c == '>' || c == '/' || Character.isWhitespace(c)) break;
            i++;
        }
        if (i >= t.length() && i - st == 0) return null;
        String tag = t.substring(st, i);
        int colon = tag.indexOf(':');
        if (colon >= 0) tag = tag.substring(colon + 1);
        tag = tag.trim().toLowerCase(Locale.ROOT);
        // "<>" and "</x>" give an empty name and so null.
        return tag.isEmpty() ? null : tag;
    }
}
