/*
 * Saves and loads a roadbook's note strokes as one JSON file per key under the app's internal
 * files directory. Load, save and clear all turn the key into a file name through fileFor, and an
 * empty or null key makes each of them do nothing or return an empty list. Oversized, empty or
 * malformed files, missing fields and zero-point strokes yield fewer strokes or none rather than
 * an exception, and write failures are only logged.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists annotation/note strokes for a roadbook to internal app storage, keyed by a
 * roadbook key. A truncated/garbage file returns an empty list instead of throwing.
 */
public class RoadbookNotesStore {

    private static final String TAG = "RoadbookNotes";
    private static final String DIR = "roadbook_notes";

    /** Doc-coordinate (pre-scroll-offset) polyline with its style. */
    public static class Stroke {
        public int color;          // ARGB
        public float widthDp;      // device-independent stroke width
        public float[] xs;         // document-coordinate x, same length as ys
        public float[] ys;         // document-coordinate y

        /**
         * Starting with empty arrays gives size() 0 and leaves no array null.
         */
        public Stroke() { this.xs = new float[0]; this.ys = new float[0]; }
        public Stroke(int color, float widthDp, float[] xs, float[] ys) {
            this.color = color;
            this.widthDp = widthDp;
            // Null arrays become empty, so this constructor never leaves xs or ys null.
            this.xs = xs == null ? new float[0] : xs;
            this.ys = ys == null ? new float[0] : ys;
        }
        /**
         * Point count is the shorter array, so a mismatched pair is read only up to its common
         * length.
         */
        int size() { return Math.min(xs.length, ys.length); }
    }

    private final Context context;

    public RoadbookNotesStore(Context context) {
        // Keeps the application context instead of the caller's context.
        this.context = context.getApplicationContext();
    }

    public List<Stroke> load(String roadbookKey) {
        List<Stroke> out = new ArrayList<>();
        if (roadbookKey == null) return out;
        File f = fileFor(roadbookKey);
        // No file yet for this key means no notes, not an error.
        if (f == null || !f.isFile()) return out;
        try {
            byte[] raw = readAll(f);
            // An empty read covers both a zero-length file and one over MAX_NOTES_BYTES.
            if (raw.length == 0) return out;
            String json = new String(raw, StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.optJSONArray("strokes");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Stroke s = new Stroke();
                // Missing fields fall back to the same color and width the overlay starts with.
                s.color = o.optInt("color", 0xFFFF3B30);
                s.widthDp = (float) o.optDouble("widthDp", 4.0);
                JSONArray xa = o.optJSONArray("xs");
                JSONArray ya = o.optJSONArray("ys");
                // If either array is missing the stroke has no points; otherwise the shorter
                // length wins, e.g. 5 xs and 3 ys give 3 points.
                int n = (xa != null && ya != null) ? Math.min(xa.length(), ya.length()) : 0;
                s.xs = new float[n];
                s.ys = new float[n];
                for (int j = 0; j < n; j++) {
                    s.xs[j] = (float) xa.optDouble(j, 0);
                    s.ys[j] = (float) ya.optDouble(j, 0);
                }
                // Zero-point strokes are dropped, matching what save skips.
                if (n > 0) out.add(s);
            }
        } catch (Exception e) {
            Log.w(TAG, "load failed for " + roadbookKey + " — returning empty", e);
            // On any failure the partly filled list is discarded, so a bad file yields no strokes
            // at all.
            return new ArrayList<>();
        }
        return out;
    }

    public void save(String roadbookKey, List<Stroke> strokes) {
        if (roadbookKey == null) return;
        // Saving nothing deletes the file instead of writing an empty document.
        if (strokes == null || strokes.isEmpty()) {
            clear(roadbookKey);
            return;
        }
        File f = fileFor(roadbookKey);
        if (f == null) return;
        try {
            File dir = f.getParentFile();
            // Creates the notes directory on first save; if it still cannot be made, opening the
            // file throws and the save is only logged.
            if (dir != null && !dir.exists()) dir.mkdirs();
            JSONObject root = new JSONObject();
            JSONArray arr = new JSONArray();
            for (Stroke s : strokes) {
                // Null and zero-point strokes are skipped; a list of only such strokes writes an
                // empty strokes array.
                if (s == null || s.size() == 0) continue;
                JSONObject o = new JSONObject();
                o.put("color", s.color);
                o.put("widthDp", s.widthDp);
                JSONArray xa = new JSONArray();
                JSONArray ya = new JSONArray();
                int n = s.size();
                for (int i = 0; i < n; i++) {
                    xa.put(s.xs[i]);
                    ya.put(s.ys[i]);
                }
                o.put("xs", xa);
                o.put("ys", ya);
                arr.put(o);
            }
            root.put("strokes", arr);
            // FileOutputStream truncates the existing file, so each save replaces the whole
            // document.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Errors are logged and swallowed; the caller gets no signal that notes were not
            // written.
            Log.w(TAG, "save failed for " + roadbookKey, e);
        }
    }

    public void clear(String roadbookKey) {
        if (roadbookKey == null) return;
        File f = fileFor(roadbookKey);
        // A missing file is a no-op.
        if (f != null && f.isFile()) f.delete();
    }

    private File fileFor(String roadbookKey) {
        String fn = sanitize(roadbookKey);
        // Every char maps to exactly one char, so only an empty key sanitizes to nothing and gets
        // no file.
        if (fn.isEmpty()) return null;
        File dir = new File(context.getFilesDir(), DIR);
        return new File(dir, fn + ".json");
    }

    private static String sanitize(String raw) {
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Keeps ASCII letters, digits, '_' and '-'; every other char, including '/' and '.',
            // becomes '_'. Example: "trip 1/a.gpx" becomes "trip_1_a_gpx", so distinct keys can
            // share a file.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        String s = sb.toString();
        // Capped at 200 chars, giving at most 205 with ".json"; keys whose first 200 sanitized
        // chars match share a file.
        if (s.length() > 200) s = s.substring(0, 200);
        return s;
    }

    /** OOM-guard: refuse absurdly large files and return empty instead of throwing. */
    private static final long MAX_NOTES_BYTES = 8L * 1024L * 1024L;

    /**
     * Files over MAX_NOTES_BYTES (8 MiB, 8,388,608 bytes) are not read, and the empty result makes
     * load return no strokes; the size is checked before the file is opened.
     */
    private static byte[] readAll(File f) throws Exception {
        long len = f.length();
        if (len > MAX_NOTES_BYTES) return new byte[0];
        try (FileInputStream fis = new FileInputStream(f);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = fis.read(buf)) != -1) baos.write(buf, 0, r);
            return baos.toByteArray();
        }
    }
}
