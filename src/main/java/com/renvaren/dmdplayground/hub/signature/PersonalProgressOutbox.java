package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent FIFO queue of Personal Progress ride POSTs not yet acknowledged by the server.
 * Each entry is keyed by file_key; a newer entry for the same file_key replaces the older one.
 *
 * Entries are stored in a file, so they survive app closure and process death. A single-thread
 * executor keeps file access serialised off the caller's thread. Capped at MAX_ENTRIES — the oldest
 * entries are dropped first.
 *
 * Entry shape (JSON): { file_key, hub_gpx_id, file_name, gps_track, duration_s_accumulated,
 *   first_captured_at, last_captured_at, threshold }
 * hub_gpx_id is optional and omitted when null or empty; file_name is omitted when null.
 */
public final class PersonalProgressOutbox {

    private static final String FILE_NAME = "pp_ride_outbox.json";
    private static final int MAX_ENTRIES = 200;

    private final File file;
    private final List<JSONObject> entries = new ArrayList<>();
    /**
     * One thread runs tasks in submission order, so the load queued by the constructor finishes
     * before any write scheduled afterwards. A write therefore cannot replace the file before it
     * is read. Daemon, so it does not keep the process alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PPOutboxIO");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    private final AtomicBoolean flushQueued = new AtomicBoolean(false);

    public PersonalProgressOutbox(@NonNull Context context) {
        this.file = new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
        // Load on the IO thread so the constructor never reads the disk on the caller's thread.
        // load() merges under the same lock the mutators use and skips file_keys already present.
        io.execute(this::load);
    }

    @NonNull
    public static JSONObject entry(@NonNull String fileKey,
            @Nullable String hubGpxId,
            @Nullable String fileName,
            @NonNull JSONArray gpsTrack,
            long durationSAccumulated,
            long firstCapturedAt,
            long lastCapturedAt,
            int threshold) {
        JSONObject o = new JSONObject();
        try {
            o.put("file_key", fileKey);
            if (hubGpxId != null && !hubGpxId.isEmpty()) o.put("hub_gpx_id", hubGpxId);
            if (fileName != null) o.put("file_name", fileName);
            o.put("gps_track", gpsTrack);
            o.put("duration_s_accumulated", durationSAccumulated);
            o.put("first_captured_at", firstCapturedAt);
            o.put("last_captured_at", lastCapturedAt);
            o.put("threshold", threshold);
        } catch (Exception ignored) {
            // JSONObject put with String/long/int/JSONArray doesn't throw.
        }
        return o;
    }

    /** Append, dropping any prior rows for the same file_key (latest report wins). */
    public void enqueue(@NonNull JSONObject e) {
        synchronized (this) {
            // An entry without file_key is dropped silently and never persisted.
            String fileKey = e.optString("file_key", "");
            if (fileKey.isEmpty()) return;
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (fileKey.equals(entries.get(i).optString("file_key", ""))) {
                    entries.remove(i);
                }
            }
            entries.add(e);
            // Index 0 is the oldest entry, so overflow evicts from the front. For example, with
            // 200 distinct keys queued, the next new key drops the first.
            while (entries.size() > MAX_ENTRIES) {
                entries.remove(0);
            }
            // save() only schedules a write. Calling it under the lock means the write's copy sees
            // this change or a later one.
            save();
        }
    }

    /** Drop all entries matching file_key. */
    public synchronized void remove(@NonNull String fileKey) {
        boolean changed = false;
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (fileKey.equals(entries.get(i).optString("file_key", ""))) {
                entries.remove(i);
                changed = true;
            }
        }
        // Nothing is written when no entry matched.
        if (changed) save();
    }

    @NonNull
    public synchronized List<JSONObject> snapshot() {
        // Copies the list only. The JSONObjects are shared with the outbox, so mutating one
        // changes the queued entry.
        return new ArrayList<>(entries);
    }

    private void load() {
        if (!file.exists()) return;
        // Parse outside the lock, then merge under it, skipping file_keys already present.
        List<JSONObject> loaded = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) > 0) baos.write(buf, 0, n);
            JSONArray arr = new JSONArray(new String(baos.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Rows that are not objects or lack file_key are discarded.
                if (o != null && !o.optString("file_key", "").isEmpty()) {
                    loaded.add(o);
                }
            }
        } catch (Exception e) {
            // Unreadable or corrupt outbox — start empty.
        }
        if (loaded.isEmpty()) return;
        synchronized (this) {
            for (JSONObject o : loaded) {
                String key = o.optString("file_key", "");
                boolean dup = false;
                for (JSONObject existing : entries) {
                    if (key.equals(existing.optString("file_key", ""))) {
                        dup = true;
                        break;
                    }
                }
                // A key already in memory was enqueued after construction and is newer, so the
                // disk copy is skipped. Loaded rows go after in-memory ones, and MAX_ENTRIES is
                // not re-applied here.
                if (!dup) entries.add(o);
            }
        }
    }

    /** Schedule an asynchronous write of the entries on the IO thread. The flushQueued guard
     * collapses concurrent calls into one pending write; the entries are copied under the lock
     * on the IO thread before writing, so the live list is never iterated during the write. The
     * data goes to a temp file first and is then renamed over the outbox file. */
    private void save() {
        // If a write is already queued, it copies the entries when it runs, so it also picks up
        // this change.
        if (!flushQueued.compareAndSet(false, true)) return;
        io.execute(() -> {
            final List<JSONObject> snapshot;
            synchronized (this) {
                // Cleared under the mutators' lock, before copying. A mutation after the copy sees
                // false and queues another write.
                flushQueued.set(false);
                snapshot = new ArrayList<>(entries);
            }
            JSONArray arr = new JSONArray();
            for (JSONObject o : snapshot) arr.put(o);
            byte[] bytes = arr.toString().getBytes(StandardCharsets.UTF_8);
            File tmp = new File(file.getParentFile(), FILE_NAME + ".tmp");
            try {
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    fos.write(bytes);
                    // Forces the temp file to disk before the rename, so the outbox is not
                    // replaced by a partly written file.
                    fos.getFD().sync();
                }
                // If the rename fails, the outbox file is overwritten in place, which is not
                // atomic.
                if (!tmp.renameTo(file)) {
                    try (FileOutputStream fos2 = new FileOutputStream(file)) {
                        fos2.write(bytes);
                    }
                }
            } catch (Exception ignored) {
                // Persistence is best-effort; entries remain in memory.
            } finally {
                // Remove any leftover temp file.
                if (tmp.exists() && !tmp.delete()) tmp.deleteOnExit();
            }
        });
    }
}
