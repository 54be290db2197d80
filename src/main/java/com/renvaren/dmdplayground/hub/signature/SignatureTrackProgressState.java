package com.renvaren.dmdplayground.hub.signature;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-track persisted state for a rider's local coverage on a curated
 * signature track. One JSON file per sig_track_id under
 * {@code filesDir/sig_tracks/<id>.json}.
 *
 * Granularity is binary (covered / NOT covered) per centerline sample.
 */
public class SignatureTrackProgressState {

    /** Coverage threshold for the local (client-side) path. */
    public static final double LOCAL_POST_THRESHOLD_PCT = 30.0;

    // sig_track id this state corresponds to (redundant with file name —
    // kept for self-describing JSON when debugging on disk).
    public String signatureTrackId;
    /** Track name. May be empty. */
    public String trackName;

    // ── Centerline accounting ─────────────────────────────────────────────
    // One [lat, lng] row per centerline sample.
    public List<double[]> centerlineSamples = new ArrayList<>();
    // One bit per sample; bit i = 1 means sample i is covered.
    // This is the wire format too — toJson base64-encodes it.
    public byte[] coveredBitmap = new byte[0];
    /** Best coverage % seen since the state was created. Diagnostic. */
    public double bestCoveragePct = 0;

    // ── Rider trail ───────────────────────────────────────────────────────
    // Each entry is a flat array of trail values.
    public List<double[]> riderTrail = new ArrayList<>();

    // ── Per-lap metadata ─────────────────────────────────────────────────
    public long durationSAccumulated = 0;
    /**
     * 0 means unset; the completion queue sends capturedAt only when this is above 0.
     */
    public long firstCapturedAt = 0;
    public long lastCapturedAt = 0;
    public long lastPostAttemptAt = 0;

    public long serverCompletedAt = 0;
    public int serverThreshold = 80;

    // ── Constructor + accessors ───────────────────────────────────────────
    public SignatureTrackProgressState() {}

    public SignatureTrackProgressState(String signatureTrackId, String trackName) {
        this.signatureTrackId = signatureTrackId;
        this.trackName = trackName;
    }

    public int totalSamples() { return centerlineSamples == null ? 0 : centerlineSamples.size(); }

    public int coveredCount() {
        if (coveredBitmap == null) return 0;
        int n = 0;
        for (byte b : coveredBitmap) {
            // Popcount across the byte.
            n += Integer.bitCount(b & 0xff);
        }
        return n;
    }

    public double coveragePct() {
        int total = totalSamples();
        if (total == 0) return 0;
        // Example: 120 covered of 400 samples gives 30.0%, which meets LOCAL_POST_THRESHOLD_PCT.
        // Bits past totalSamples, such as those set by a grown bitmap, still count here.
        return (coveredCount() * 100.0) / total;
    }

    public boolean isSampleCovered(int sampleIdx) {
        if (sampleIdx < 0 || coveredBitmap == null) return false;
        // Bit layout is least-significant-bit first: byte = index / 8, mask = 1 << (index % 8).
        // For example, sample 10 is byte 1, mask 0x04.
        int byteIdx = sampleIdx >>> 3;
        if (byteIdx >= coveredBitmap.length) return false;
        int bit = 1 << (sampleIdx & 7);
        return (coveredBitmap[byteIdx] & bit) != 0;
    }

    /**
     * Mark a sample covered. Grows the bitmap if the sample index is past
     * the current length — defensive against the coverage tracker being
     * called before initBitmapForSamples() ran. Returns true if this call
     * actually flipped a 0 bit to 1.
     */
    public boolean markCovered(int sampleIdx) {
        if (sampleIdx < 0) return false;
        int byteIdx = sampleIdx >>> 3;
        if (coveredBitmap == null || byteIdx >= coveredBitmap.length) {
            // Grows to exactly byteIdx + 1 bytes; marking sample 20 on an empty bitmap yields 3
            // bytes.
            byte[] grown = new byte[byteIdx + 1];
            if (coveredBitmap != null) System.arraycopy(coveredBitmap, 0, grown, 0, coveredBitmap.length);
            coveredBitmap = grown;
        }
        int bit = 1 << (sampleIdx & 7);
        if ((coveredBitmap[byteIdx] & bit) != 0) return false; // already covered
        coveredBitmap[byteIdx] |= bit;
        return true;
    }

    /** Replace the coveredBitmap with an empty one sized for totalSamples().
     *  Call once after centerlineSamples is populated and before any
     *  markCovered() calls. Clears any existing bits. */
    public void initBitmapForSamples() {
        // Rounds up to whole bytes: 17 samples need 3 bytes, and 0 samples need 0 bytes.
        int needed = (totalSamples() + 7) >>> 3;
        coveredBitmap = new byte[needed];
    }

    public boolean hasReachedLocalThreshold() {
        return coveragePct() >= LOCAL_POST_THRESHOLD_PCT;
    }

    public boolean hasReachedServerThreshold() {
        // The default of 80 holds until a server response overwrites serverThreshold.
        return coveragePct() >= serverThreshold;
    }

    public boolean isServerCompleted() {
        // 0 means not completed; any positive timestamp counts as completed.
        return serverCompletedAt > 0;
    }

    // ── JSON serialisation ────────────────────────────────────────────────

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("signature_track_id", signatureTrackId);
        if (trackName != null) o.put("track_name", trackName);

        // Centerline samples — [lat, lng] pairs.
        JSONArray cs = new JSONArray();
        for (double[] s : centerlineSamples) {
            JSONArray p = new JSONArray();
            // Each sample needs at least two values. Android's JSONArray.put(double) rejects NaN
            // and infinity, so a non-finite coordinate makes toJson throw.
            p.put(s[0]).put(s[1]);
            cs.put(p);
        }
        o.put("centerline_samples", cs);

        // Bitmap base64-encoded.
        o.put("covered_bitmap", Base64.encodeToString(coveredBitmap, Base64.NO_WRAP));
        o.put("best_coverage_pct", bestCoveragePct);

        JSONArray tr = new JSONArray();
        for (double[] entry : riderTrail) {
            JSONArray inner = new JSONArray();
            for (double v : entry) inner.put(v);
            tr.put(inner);
        }
        o.put("rider_trail", tr);
        o.put("duration_s_accumulated", durationSAccumulated);
        o.put("first_captured_at", firstCapturedAt);
        o.put("last_captured_at", lastCapturedAt);
        o.put("last_post_attempt_at", lastPostAttemptAt);
        o.put("server_completed_at", serverCompletedAt);
        o.put("server_threshold", serverThreshold);
        return o;
    }

    public static SignatureTrackProgressState fromJson(JSONObject o) throws JSONException {
        SignatureTrackProgressState s = new SignatureTrackProgressState();
        s.signatureTrackId = o.optString("signature_track_id", "");
        // A missing name reads back as an empty string, not null.
        s.trackName = o.optString("track_name", "");

        JSONArray cs = o.optJSONArray("centerline_samples");
        if (cs != null) {
            for (int i = 0; i < cs.length(); i++) {
                JSONArray p = cs.optJSONArray(i);
                // Rows with fewer than two values are dropped; non-numeric entries become 0.
                if (p != null && p.length() >= 2) {
                    s.centerlineSamples.add(new double[] {
                            p.optDouble(0, 0), p.optDouble(1, 0)
                    });
                }
            }
        }
        String bits = o.optString("covered_bitmap", "");
        if (!bits.isEmpty()) {
            try {
                // The decoded length is not checked against the sample count. Out-of-range reads
                // return false, and markCovered grows the array as needed.
                s.coveredBitmap = Base64.decode(bits, Base64.NO_WRAP);
            } catch (IllegalArgumentException iae) {
                // Corrupt base64 — start over with an empty bitmap.
                s.coveredBitmap = new byte[(s.totalSamples() + 7) >>> 3];
            }
        } else {
            s.coveredBitmap = new byte[(s.totalSamples() + 7) >>> 3];
        }
        s.bestCoveragePct = o.optDouble("best_coverage_pct", 0);

        JSONArray tr = o.optJSONArray("rider_trail");
        if (tr != null) {
            for (int i = 0; i < tr.length(); i++) {
                JSONArray inner = tr.optJSONArray(i);
                // Trail entries shorter than two values are dropped, so a round trip can lose such
                // entries.
                if (inner != null && inner.length() >= 2) {
                    double[] flat = new double[inner.length()];
                    for (int j = 0; j < inner.length(); j++) flat[j] = inner.optDouble(j, 0);
                    s.riderTrail.add(flat);
                }
            }
        }
        s.durationSAccumulated = o.optLong("duration_s_accumulated", 0);
        s.firstCapturedAt = o.optLong("first_captured_at", 0);
        s.lastCapturedAt = o.optLong("last_captured_at", 0);
        s.lastPostAttemptAt = o.optLong("last_post_attempt_at", 0);
        s.serverCompletedAt = o.optLong("server_completed_at", 0);
        s.serverThreshold = o.optInt("server_threshold", 80);
        return s;
    }
}
