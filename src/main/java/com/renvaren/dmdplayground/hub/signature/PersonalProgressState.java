package com.renvaren.dmdplayground.hub.signature;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file's locally-tracked Personal Progress state, serializable to and from JSON.
 *
 * We track coverage against the file's sampled centerline polyline. Each sample is "covered" the
 * first time any captured GPS position comes within CenterlineSampler.COVERAGE_TOLERANCE_M.
 * `coveragePct = coveredCount / totalSamples` in percent. Threshold (default 90) is the completion
 * line checked by {@link #hasReachedThreshold}.
 *
 * <p>The bitmap is a byte[] with bit-set = covered for sample at that index.
 */
public class PersonalProgressState {

    /** Identifier of the tracked file. */
    public String fileKey;
    public String fileName;

    /** Sampled centerline path used for coverage tracking. Empty if the file has no geometry. */
    public List<double[]> centerlineSamples = new ArrayList<>();

    /** Bitpacked covered flags — bit i set ⇔ centerlineSamples[i] has been hit. */
    public byte[] coveredBitmap = new byte[0];

    /** Best coverage seen so far (0..100). */
    public double bestCoveragePct = 0.0;

    /** Accumulated ride duration in seconds. */
    public long durationSAccumulated = 0L;

    /** Time of the first GPS capture for this file. */
    public long firstCapturedAt = 0L;

    /** Time of the most recent GPS capture for this file. */
    public long lastCapturedAt = 0L;

    /** Time this file was locally marked complete; {@code 0} = not completed. */
    public long localCompletedAt = 0L;

    /** Completion threshold in percent (0..100). */
    public int threshold = 90;

    /** Last known lat/lon for this file. NaN means unknown. */
    public double lastPosLat = Double.NaN;
    public double lastPosLon = Double.NaN;
    /** Time lastPos* was last refreshed. 0 means unknown. */
    public long   lastPosTs = 0L;

    /** Set whenever a sample becomes newly covered. */
    public transient boolean coverageDirty = false;

    /**
     * Spatial grid over the centerline samples (in-memory, rebuilt at runtime — NOT serialized)
     * so {@link #markCoveredNear} only checks samples in nearby cells instead of scanning every
     * sample. Cells are ~{@link CenterlineSampler#COVERAGE_TOLERANCE_M} on a side, so a 3×3 block
     * around the driven point covers the tolerance disc.
     */
    private transient Map<Long, int[]> coverageGrid;
    /**
     * Cell size in degrees, set only by buildCoverageGrid.
     */
    private transient double gridCellDegLat;
    private transient double gridCellDegLon;
    /** centerlineSamples identity the grid was built from; null = not built. */
    private transient List<double[]> gridBuiltFrom;

    public PersonalProgressState() {}

    public PersonalProgressState(@NonNull String fileKey, @NonNull String fileName) {
        this.fileKey = fileKey;
        this.fileName = fileName;
    }

    /** True if a last position has been recorded for this file. */
    public boolean hasLastPosition() {
        return lastPosTs > 0 && !Double.isNaN(lastPosLat) && !Double.isNaN(lastPosLon);
    }

    public int totalSamples() {
        return centerlineSamples == null ? 0 : centerlineSamples.size();
    }

    public int coveredCount() {
        if (coveredBitmap == null) return 0;
        int c = 0;
        // Masking with 0xFF stops sign extension. bitCount of a negative byte promoted to int
        // would count 24 extra bits.
        for (byte b : coveredBitmap) c += Integer.bitCount(b & 0xFF);
        return c;
    }

    public double coveragePct() {
        int total = totalSamples();
        if (total == 0) return 0.0;
        return (coveredCount() * 100.0) / total;
    }

    public boolean isSampleCovered(int i) {
        if (i < 0 || coveredBitmap == null) return false;
        // Bit i lives in byte i/8 at bit i%8. For example, i=13 is byte 1, mask 0x20.
        int byteIdx = i >>> 3;
        // Samples beyond the bitmap read as uncovered.
        if (byteIdx >= coveredBitmap.length) return false;
        return (coveredBitmap[byteIdx] & (1 << (i & 7))) != 0;
    }

    /** Mark sample i covered. Returns true if this changed state (i.e. was previously unset). */
    public boolean markCovered(int i) {
        if (i < 0) return false;
        int byteIdx = i >>> 3;
        // Grows the bitmap to fit i, so a bitmap shorter than the sample list (for example, one
        // decoded from JSON) still accepts marks.
        if (coveredBitmap == null || byteIdx >= coveredBitmap.length) {
            byte[] grown = new byte[byteIdx + 1];
            if (coveredBitmap != null) System.arraycopy(coveredBitmap, 0, grown, 0, coveredBitmap.length);
            coveredBitmap = grown;
        }
        int bit = 1 << (i & 7);
        // Already set: coverageDirty is left unchanged.
        if ((coveredBitmap[byteIdx] & bit) != 0) return false;
        coveredBitmap[byteIdx] |= bit;
        coverageDirty = true;
        return true;
    }

    /** Sized init — call after centerlineSamples is set. */
    public void initBitmapForSamples() {
        // Rounds up, so 13 samples need 2 bytes. Replaces the array, clearing any previous
        // coverage.
        int bytes = (totalSamples() + 7) >>> 3;
        coveredBitmap = new byte[bytes];
    }

    public boolean hasReachedThreshold() {
        // Inclusive: with 10 samples and threshold 90, 9 covered samples are enough.
        return coveragePct() >= (double) threshold;
    }

    /**
     * Mark EVERY sample within CenterlineSampler.COVERAGE_TOLERANCE_M of (lat, lon) as covered (the
     * disc), so one position report can close a gap of several consecutive samples.
     *
     * Uses the precomputed {@link #coverageGrid} (built lazily from the centerline) so a GPS
     * point touches ~9 cells' samples instead of scanning the whole centerline. Returns true if
     * ≥1 sample was newly covered.
     */
    public boolean markCoveredNear(double lat, double lon) {
        ensureCoverageGrid();
        if (coverageGrid == null) {
            return false;
        }
        // floor keeps negative coordinates in the same cells the builder used. For example,
        // -0.0004/0.000898 gives -1, where a plain cast would give 0.
        int cLat = (int) Math.floor(lat / gridCellDegLat);
        int cLon = (int) Math.floor(lon / gridCellDegLon);
        boolean any = false;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int[] cell = coverageGrid.get(packCell(cLat + dy, cLon + dx));
                if (cell == null) {
                    continue;
                }
                // Cells only narrow the candidates. The exact haversine test below decides
                // coverage.
                for (int i : cell) {
                    if (isSampleCovered(i)) {
                        continue;
                    }
                    double[] s = centerlineSamples.get(i);
                    if (CenterlineSampler.haversineMeters(lat, lon, s[0], s[1])
                            <= CenterlineSampler.COVERAGE_TOLERANCE_M) {
                        if (markCovered(i)) {
                            any = true;
                        }
                    }
                }
            }
        }
        return any;
    }

    /** Build the coverage grid for the current centerline if it isn't built/stale. */
    private void ensureCoverageGrid() {
        // Compares list identity. Assigning a new centerlineSamples list rebuilds the grid, but
        // adding to the same list in place does not.
        if (coverageGrid != null && gridBuiltFrom == centerlineSamples) {
            return;
        }
        buildCoverageGrid();
    }

    /** (Re)build the coverage spatial grid for the current centerline. */
    private void buildCoverageGrid() {
        gridBuiltFrom = centerlineSamples;
        int n = totalSamples();
        if (n == 0) {
            coverageGrid = null;
            return;
        }
        // Cell size ≈ the tolerance, in degrees (lon scaled for latitude — small regional areas).
        double maxAbsLat = 0.0;
        for (int i = 0; i < n; i++) {
            maxAbsLat = Math.max(maxAbsLat, Math.abs(centerlineSamples.get(i)[0]));
        }
        // The cosine of the highest absolute latitude gives the widest longitude cell the track
        // needs. That keeps a cell at least the tolerance wide at every sample's latitude.
        // Example: at 60° cos=0.5, so a cell spans 100/55660 ≈ 0.0018° of longitude. The cosine is
        // floored at 0.2.
        double cos = Math.max(Math.cos(Math.toRadians(maxAbsLat)), 0.2);
        // About 111 320 m per degree of latitude, so 100 m ≈ 0.000898°.
        gridCellDegLat = CenterlineSampler.COVERAGE_TOLERANCE_M / 111_320.0;
        gridCellDegLon = CenterlineSampler.COVERAGE_TOLERANCE_M / (111_320.0 * cos);

        Map<Long, List<Integer>> buckets = new HashMap<>();
        for (int i = 0; i < n; i++) {
            double[] s = centerlineSamples.get(i);
            long key = packCell((int) Math.floor(s[0] / gridCellDegLat), (int) Math.floor(s[1] / gridCellDegLon));
            List<Integer> bucket = buckets.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                buckets.put(key, bucket);
            }
            bucket.add(i);
        }
        Map<Long, int[]> grid = new HashMap<>(buckets.size() * 2);
        for (Map.Entry<Long, List<Integer>> e : buckets.entrySet()) {
            List<Integer> idx = e.getValue();
            int[] arr = new int[idx.size()];
            for (int j = 0; j < arr.length; j++) {
                arr[j] = idx.get(j);
            }
            grid.put(e.getKey(), arr);
        }
        coverageGrid = grid;
    }

    private static long packCell(int ix, int iy) {
        // ix fills the high 32 bits. iy is masked to its low 32 bits so a negative iy does not
        // sign-extend over ix.
        return (((long) ix) << 32) ^ (iy & 0xFFFFFFFFL);
    }

    public boolean isLocallyCompleted() {
        return localCompletedAt > 0;
    }

    /** Serialize this state as a JSON object (bitmap as base64). */
    public JSONObject toJson() throws JSONException {
        // coverageDirty and the coverage grid are transient and are not written.
        JSONObject o = new JSONObject();
        o.put("file_key", fileKey);
        if (fileName != null) o.put("file_name", fileName);
        JSONArray samples = new JSONArray();
        for (double[] s : centerlineSamples) {
            JSONArray pair = new JSONArray();
            pair.put(s[0]).put(s[1]);
            samples.put(pair);
        }
        o.put("centerline_samples", samples);
        o.put("covered_bitmap", Base64.encodeToString(coveredBitmap, Base64.NO_WRAP));
        o.put("best_coverage_pct", bestCoveragePct);
        o.put("duration_s_accumulated", durationSAccumulated);
        o.put("first_captured_at", firstCapturedAt);
        o.put("last_captured_at", lastCapturedAt);
        o.put("local_completed_at", localCompletedAt);
        o.put("threshold", threshold);
        // Last position is written only when known. fromJson's NaN/0 defaults then restore the
        // unknown state.
        if (hasLastPosition()) {
            o.put("last_pos_lat", lastPosLat);
            o.put("last_pos_lon", lastPosLon);
            o.put("last_pos_ts", lastPosTs);
        }
        return o;
    }

    public static PersonalProgressState fromJson(@NonNull JSONObject o) throws JSONException {
        PersonalProgressState s = new PersonalProgressState();
        s.fileKey = o.optString("file_key", "");
        // A missing file_name reads back as an empty string, not null.
        s.fileName = o.optString("file_name", "");
        JSONArray samples = o.optJSONArray("centerline_samples");
        if (samples != null) {
            for (int i = 0; i < samples.length(); i++) {
                JSONArray pair = samples.optJSONArray(i);
                if (pair == null || pair.length() < 2) continue;
                // Missing or non-numeric coordinates read as 0.
                s.centerlineSamples.add(new double[]{pair.optDouble(0, 0), pair.optDouble(1, 0)});
            }
        }
        String bitmapB64 = o.optString("covered_bitmap", "");
        if (!bitmapB64.isEmpty()) {
            try {
                // The decoded length is not checked against the sample count. isSampleCovered and
                // markCovered accept a mismatch.
                s.coveredBitmap = Base64.decode(bitmapB64, Base64.NO_WRAP);
            } catch (IllegalArgumentException ignored) {
                // Invalid base64 resets coverage to all-uncovered.
                s.coveredBitmap = new byte[(s.totalSamples() + 7) >>> 3];
            }
        } else {
            s.coveredBitmap = new byte[(s.totalSamples() + 7) >>> 3];
        }
        s.bestCoveragePct = o.optDouble("best_coverage_pct", 0.0);
        s.durationSAccumulated = o.optLong("duration_s_accumulated", 0L);
        s.firstCapturedAt = o.optLong("first_captured_at", 0L);
        s.lastCapturedAt = o.optLong("last_captured_at", 0L);
        s.localCompletedAt = o.optLong("local_completed_at", 0L);
        s.threshold = o.optInt("threshold", 90);
        s.lastPosLat = o.optDouble("last_pos_lat", Double.NaN);
        s.lastPosLon = o.optDouble("last_pos_lon", Double.NaN);
        s.lastPosTs = o.optLong("last_pos_ts", 0L);
        return s;
    }
}
