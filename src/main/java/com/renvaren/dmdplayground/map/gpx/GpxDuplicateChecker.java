package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.security.MessageDigest;
import java.util.List;

/**
 * Detects duplicate GPX imports using a two-tier check:
 *
 * <ol>
 *   <li><b>Exact content match</b> – first compares the structural {@code contentFingerprint}
 *       to prune candidates, then compares an MD5 of the file's serialised GPX form,
 *       so only files with identical serialised content trigger the prompt.</li>
 *   <li><b>Same-name match</b> – detects if a file with the same filename
 *       (case-insensitive, {@code .gpx} stripped) is already in the store,
 *       even when the content has changed.</li>
 * </ol>
 */
public class GpxDuplicateChecker {

    private static final String TAG = "GpxDuplicateChecker";

    public enum DuplicateType {
        NONE,            // No duplicate detected
        EXACT_CONTENT,   // Identical serialised content
        SAME_NAME        // Same filename but different content
    }

    public static class DuplicateResult {
        public final DuplicateType type;
        /** The GpxFile in the store that matched, or null if NONE. */
        public final GpxFile existingFile;

        private DuplicateResult(DuplicateType type, GpxFile existingFile) {
            this.type = type;
            this.existingFile = existingFile;
        }
    }

    /**
     * Check whether the given GpxFile duplicates an existing file in the store.
     *
     * @param newFile   the file being imported (already fully parsed)
     * @param gpxStore  the GpxDataStore to check against
     * @return a DuplicateResult describing the match (or lack thereof)
     */
    public static DuplicateResult check(GpxFile newFile, GpxDataStore gpxStore) {
        // A null file or store reports NONE rather than failing.
        if (newFile == null || gpxStore == null) {
            return new DuplicateResult(DuplicateType.NONE, null);
        }

        String newFp = newFile.getContentFingerprint();
        List<GpxFile> allFiles = gpxStore.getAllFiles();

        // For exact content comparison, compute MD5 of the serialised GPX form.
        String newMd5 = null;

        for (GpxFile existing : allFiles) {
            // Equal fingerprints are required but not sufficient. The MD5 below confirms.
            if (!existing.getContentFingerprint().equals(newFp)) {
                continue; // Fast prune — different fingerprint can't be equal content
            }

            // Compute MD5 of existing file content (lazily, only when needed)
            String existingMd5 = computeMd5(GpxWriter.toGpxBytes(existing));

            // Lazily compute MD5 of the new file the first time we reach here
            if (newMd5 == null) {
                // computeMd5 returns null for empty bytes or a digest failure. In that case no
                // exact match is reported and this runs again for the next candidate.
                newMd5 = computeMd5(GpxWriter.toGpxBytes(newFile));
            }

            if (newMd5 != null && newMd5.equals(existingMd5)) {
                Log.d(TAG, "Exact content duplicate: " + newFile.getName()
                        + " matches " + existing.getName());
                // The first matching store entry wins, in getAllFiles order.
                return new DuplicateResult(DuplicateType.EXACT_CONTENT, existing);
            }
        }

        // Tier 2: same base name, different content
        String newBaseName = stripGpxExtension(newFile.getName());
        for (GpxFile existing : allFiles) {
            String existBase = stripGpxExtension(existing.getName());
            if (newBaseName.equalsIgnoreCase(existBase)) {
                Log.d(TAG, "Name match (different content): " + newFile.getName()
                        + " matches " + existing.getName());
                return new DuplicateResult(DuplicateType.SAME_NAME, existing);
            }
        }

        return new DuplicateResult(DuplicateType.NONE, null);
    }

    /**
     * Generate an incremented filename that doesn't collide with any file already in the store.
     * E.g. "route.gpx" → "route (2).gpx", "route (3).gpx", etc.
     *
     * @param originalName  the original filename (e.g. "route.gpx")
     * @param gpxStore      the store to check against
     * @return a unique filename (e.g. "route (2).gpx")
     */
    public static String generateUniqueName(String originalName, GpxDataStore gpxStore) {
        String base = stripGpxExtension(originalName);
        // originalName must not be null. The added extension is always lowercase, so "Trip.GPX" →
        // "Trip (2).gpx".
        String ext = originalName.toLowerCase().endsWith(".gpx") ? ".gpx" : "";

        // Try base (2).ext, base (3).ext, ... up to 99, then fall back to timestamp
        for (int i = 2; i < 100; i++) {
            String candidate = base + " (" + i + ")" + ext;
            boolean taken = false;
            for (GpxFile f : gpxStore.getAllFiles()) {
                // The store is read again for each candidate, and full names are compared ignoring
                // case.
                if (candidate.equalsIgnoreCase(f.getName())) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                return candidate;
            }
        }
        // Extremely unlikely fallback
        return base + " (" + System.currentTimeMillis() + ")" + ext;
    }

    // ── private helpers ────────────────────────────────────────────────────────

    private static String computeMd5(byte[] data) {
        if (data == null || data.length == 0) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte prints its unsigned value, so the digest becomes 32 lowercase hex
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "MD5 computation failed: " + e.getMessage());
            return null;
        }
    }

    private static String stripGpxExtension(String name) {
        if (name == null) return "";
        String lower = name.toLowerCase();
        // Only the final ".gpx", in any case, is stripped. The original casing of the base is
        // kept.
        if (lower.endsWith(".gpx")) {
            return name.substring(0, name.length() - 4);
        }
        return name;
    }
}
