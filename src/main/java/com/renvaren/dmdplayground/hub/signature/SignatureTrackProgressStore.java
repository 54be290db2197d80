package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Filesystem-backed store for per-sig-track local progress.
 *
 * Layout: one JSON file per sig_track_id under
 * {@code Context.filesDir/sig_tracks/<id>.json}.
 *
 * Atomicity: writes go to a sibling {@code .tmp} file and then rename
 * over the real file. If the process dies between write and rename, a
 * non-empty .tmp whose real file is missing or empty is treated as a
 * recoverable orphan and renamed on the next load.
 */
public class SignatureTrackProgressStore {

    private static final String TAG = "SigTrackProgressStore";
    private static final String DIR_NAME = "sig_tracks";

    private final File dir;

    public SignatureTrackProgressStore(Context ctx) {
        this.dir = new File(ctx.getFilesDir(), DIR_NAME);
        // Failure is only logged; later saves then fail and return false.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Failed to create sig_tracks dir: " + dir);
        }
    }

    private File fileFor(String sigTrackId) {
        // The id becomes the file name directly, so it must be a valid file name.
        return new File(dir, sigTrackId + ".json");
    }

    /** Load the state for a single sig_track_id, or null if absent. */
    public SignatureTrackProgressState load(String sigTrackId) {
        if (sigTrackId == null || sigTrackId.isEmpty()) return null;
        File f = fileFor(sigTrackId);
        // Recovery runs before the existence check, so a save that died between write and rename
        // still loads.
        recoverFromTmp(f, new File(dir, sigTrackId + ".json.tmp"));
        if (!f.exists()) return null;
        try {
            String s = readAll(f);
            return SignatureTrackProgressState.fromJson(new JSONObject(s));
        } catch (Exception ex) {
            Log.w(TAG, "Failed to load " + f.getName() + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Persist a progress state atomically. Overwrites any existing file.
     * Returns true on success.
     */
    public boolean save(SignatureTrackProgressState state) {
        if (state == null || state.signatureTrackId == null || state.signatureTrackId.isEmpty()) {
            return false;
        }
        File target = fileFor(state.signatureTrackId);
        File tmp = new File(dir, state.signatureTrackId + ".json.tmp");
        try {
            String json = state.toJson().toString();
            writeAll(tmp, json);
            // Renaming over an existing file can fail, so the target is deleted and the rename
            // retried. A crash in that gap leaves only the .tmp file, which recoverFromTmp
            // promotes.
            if (!tmp.renameTo(target)) {
                // Rename failed; delete the existing target and try again.
                if (target.exists() && !target.delete()) {
                    Log.w(TAG, "Failed to delete existing " + target.getName() + " before rename");
                }
                if (!tmp.renameTo(target)) {
                    Log.w(TAG, "Failed to rename " + tmp.getName() + " → " + target.getName());
                    // The failed .tmp file is deleted only while the target still exists; with the
                    // target gone it holds the only copy, which a later recoverFromTmp promotes.
                    if (target.exists()) tmp.delete();
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            Log.w(TAG, "Failed to save " + target.getName() + ": " + ex.getMessage());
            tmp.delete();
            return false;
        }
    }

    /** Delete a state file. Returns true on success or if the file was already absent. */
    public boolean delete(String sigTrackId) {
        if (sigTrackId == null || sigTrackId.isEmpty()) return false;
        File f = fileFor(sigTrackId);
        if (!f.exists()) return true;
        boolean ok = f.delete();
        if (!ok) Log.w(TAG, "Failed to delete " + f.getName());
        return ok;
    }

    /** Walk the dir and return every state currently on disk. Heals any
     *  orphaned .tmp files found along the way. */
    public List<SignatureTrackProgressState> listAll() {
        List<SignatureTrackProgressState> out = new ArrayList<>();
        // Heal first — promote any .tmp without a usable sibling .json.
        File[] tmps = dir.listFiles((d, name) -> name.endsWith(".json.tmp"));
        if (tmps != null) {
            for (File tmp : tmps) {
                // Strips the 4-character ".tmp" suffix: "abc.json.tmp" becomes "abc.json".
                String sibName = tmp.getName().substring(0, tmp.getName().length() - 4);
                recoverFromTmp(new File(dir, sibName), tmp);
            }
        }
        // Listed after healing so that promoted files are included.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json") && !name.endsWith(".tmp"));
        if (files == null) return out;
        for (File f : files) {
            try {
                String s = readAll(f);
                out.add(SignatureTrackProgressState.fromJson(new JSONObject(s)));
            } catch (Exception ex) {
                // Malformed files are skipped but stay on disk.
                Log.w(TAG, "Skipping malformed " + f.getName() + ": " + ex.getMessage());
            }
        }
        return out;
    }

    /**
     * If {@code target} is missing or zero-length but {@code tmp} exists
     * and isn't empty, promote the tmp file.
     */
    private static void recoverFromTmp(File target, File tmp) {
        // A non-empty target always wins, so a leftover .tmp next to a good file is left
        // untouched.
        if ((!target.exists() || target.length() == 0)
                && tmp.exists() && tmp.length() > 0) {
            if (tmp.renameTo(target)) {
                Log.w(TAG, "Recovered " + target.getName() + " from tmp");
            }
        }
    }

    // Minimal I/O helpers.

    private static String readAll(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            // Reads at most the length seen at open; a short read yields a truncated string, which
            // then fails to parse as JSON.
            int n = (int) f.length();
            byte[] buf = new byte[n];
            int read = 0;
            while (read < n) {
                int r = in.read(buf, read, n - read);
                if (r <= 0) break;
                read += r;
            }
            return new String(buf, 0, read, StandardCharsets.UTF_8);
        }
    }

    private static void writeAll(File f, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f, false)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The sync runs before close and before the rename, so the renamed file already holds
            // the full content.
            out.getFD().sync(); // fsync so a power-cut can't lose written data
        }
    }
}
