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
 * On-device file store for personal signature progress (one JSON file per GPX file).
 *
 * Layout:
 *   <app-files>/personal_progress/<sanitizedKey>.json
 *
 * The key is the composite key built by {@link PersonalProgressTracker}
 * (`hub:<id>` or `local:<file_id>`); we just sanitize ':' and '/' to '_' so the value is
 * usable as a filename.
 *
 * Concurrency: this class does NOT synchronize — callers are expected to serialize
 * access (the tracker does so with a single dedicated worker thread).
 */
public class PersonalProgressStore {
    private static final String TAG = "PersonalProgressStore";
    private static final String DIR_NAME = "personal_progress";
    /** Upper bound on a state file we are willing to parse. Larger files are
     *  skipped (or deleted on load) instead of being read into memory. */
    private static final long MAX_PARSE_BYTES = 8L * 1024L * 1024L;
    private final File dir;

    public PersonalProgressStore(Context context) {
        this.dir = new File(context.getFilesDir(), DIR_NAME);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.w(TAG, "Failed to create personal_progress dir: " + dir);
            }
        }
    }

    /**
     * Both ':' and '/' become '_', so "hub:12/3" is stored as "hub_12_3.json". A null key maps to
     * "_null_".
     */
    private String encodeKey(String key) {
        if (key == null) return "_null_";
        return key.replace(':', '_').replace('/', '_');
    }

    private File fileFor(String key) {
        return new File(dir, encodeKey(key) + ".json");
    }

    /** Load state for the given composite key. Returns null if no file exists or
     *  the file is malformed. NEVER throws OOM — bad files are just skipped.
     *
     *  Also surfaces any orphan {@code .tmp} sibling from a previous interrupted
     *  write. When the canonical {@code .json} is missing OR is an empty 0-byte
     *  file, the tmp is renamed into place before loading. */
    public PersonalProgressState load(String key) {
        if (key == null || key.isEmpty()) return null;
        File f = fileFor(key);
        // Recovery must run before the exists check, so a state whose only copy is an orphan tmp
        // is still found.
        recoverFromTmp(f, new File(dir, encodeKey(key) + ".json.tmp"));
        if (!f.exists()) return null;
        // The size is checked before reading so readAll never allocates more than 8 MiB. Unlike
        // listAll, load deletes the oversized file.
        if (f.length() > MAX_PARSE_BYTES) {
            Log.w(TAG, "Deleting oversized legacy state " + f.getName()
                    + " (" + f.length() + " bytes)");
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            return null;
        }
        try {
            String content = readAll(f);
            return PersonalProgressState.fromJson(new JSONObject(content));
        } catch (OutOfMemoryError oom) {
            Log.w(TAG, "OOM parsing " + f.getName() + " — skipping");
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Failed to load " + f.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /** Persist state atomically (write to .tmp, then rename). Returns true on success. */
    public boolean save(PersonalProgressState state) {
        if (state == null || state.fileKey == null || state.fileKey.isEmpty()) return false;
        File target = fileFor(state.fileKey);
        File tmp = new File(dir, encodeKey(state.fileKey) + ".json.tmp");
        try {
            writeAll(tmp, state.toJson().toString());
            // If the rename over an existing target fails, the target is deleted and the rename
            // retried. Between those steps only the .json.tmp holds the data, and recoverFromTmp
            // promotes it on the next load or listAll because the canonical file is missing.
            if (!tmp.renameTo(target)) {
                // Rename failed; delete the existing target and try once more.
                if (target.exists() && !target.delete()) {
                    Log.w(TAG, "Failed to delete existing " + target.getName());
                }
                if (!tmp.renameTo(target)) {
                    Log.w(TAG, "Failed to rename " + tmp.getName() + " → " + target.getName());
                    // Keep the tmp when the canonical file is gone so recoverFromTmp can promote it.
                    if (target.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        tmp.delete();
                    }
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to save " + target.getName() + ": " + e.getMessage());
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return false;
        }
    }

    /** Remove the on-disk state for a key. No-op if file is absent. */
    public boolean delete(String key) {
        if (key == null || key.isEmpty()) return false;
        File f = fileFor(key);
        // An absent file counts as success.
        if (!f.exists()) return true;
        boolean ok = f.delete();
        if (!ok) Log.w(TAG, "Failed to delete " + f.getName());
        return ok;
    }

    /** Load all persisted states currently on disk, skipping oversized or
     *  malformed files. */
    public List<PersonalProgressState> listAll() {
        List<PersonalProgressState> out = new ArrayList<>();
        // First, recover ANY orphan .tmp files in the directory.
        File[] tmpFiles = dir.listFiles((d, name) -> name.endsWith(".json.tmp"));
        if (tmpFiles != null) {
            for (File tmp : tmpFiles) {
                String base = tmp.getName();
                // Strips the trailing ".tmp" (4 chars), e.g. "hub_7.json.tmp" becomes
                // "hub_7.json".
                File canon = new File(dir, base.substring(0, base.length() - 4));
                recoverFromTmp(canon, tmp);
            }
        }
        // Runs after tmp recovery so that promoted files are included in this listing.
        File[] files = dir.listFiles((d, name) ->
                name.endsWith(".json") && !name.endsWith(".tmp"));
        if (files == null) return out;
        for (File f : files) {
            // Skip oversized files without calling readAll: knowing the length
            // in advance avoids allocating a buffer for a file we skip anyway.
            if (f.length() > MAX_PARSE_BYTES) {
                Log.w(TAG, "Skipping oversized legacy state " + f.getName());
                continue;
            }
            try {
                String content = readAll(f);
                out.add(PersonalProgressState.fromJson(new JSONObject(content)));
            } catch (OutOfMemoryError oom) {
                Log.w(TAG, "OOM parsing " + f.getName() + " — skipping");
            } catch (Exception e) {
                Log.w(TAG, "Skipping malformed " + f.getName() + ": " + e.getMessage());
            }
        }
        return out;
    }

    /** If the canonical .json is missing or zero-length and the .tmp sibling
     *  is non-empty, promote the tmp by renaming. Idempotent. */
    private static void recoverFromTmp(File canon, File tmp) {
        // A non-empty canonical file always wins and the tmp is left in place. A zero-length
        // canonical file counts as missing.
        if (canon.exists() && canon.length() > 0) return;
        if (!tmp.exists() || tmp.length() <= 0) return;
        if (tmp.renameTo(canon)) {
            Log.w(TAG, "Recovered " + canon.getName() + " from tmp");
        }
    }

    // ──────────────────────────────────────────────────────────

    /** Read the full file into a buffer sized to the file length and decode it as UTF-8. */
    private static String readAll(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            // The int cast cannot overflow because load and listAll reject files over
            // MAX_PARSE_BYTES (8 MiB) before calling this. The loop ends at end of stream or when
            // the buffer is full, and only the bytes actually read are decoded, so a file that
            // shrank meanwhile still decodes cleanly.
            int cap = (int) f.length();
            byte[] buf = new byte[cap];
            int total = 0;
            int n;
            while ((n = fis.read(buf, total, cap - total)) > 0) total += n;
            return new String(buf, 0, total, StandardCharsets.UTF_8);
        }
    }

    private static void writeAll(File f, String content) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f, false)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            // Forces the bytes to storage before save() renames the tmp over the canonical file,
            // so a rename never exposes a file whose contents were not yet written.
            fos.getFD().sync();
        }
    }
}
