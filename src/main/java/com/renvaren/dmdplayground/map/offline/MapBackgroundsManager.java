/*
 * Manages one downloadable world-background MBTiles pack at
 * filesDir/maps/world_backgrounds.mbtiles, plus two SharedPreferences values for whether the layer
 * is shown and how opaque it is. download sets the downloading flag and hands runDownload to a
 * single worker thread, which follows redirects, resumes a partial _temp file with a Range
 * request, streams into it, checks size and the SQLite header, then replaces the destination.
 * Every listener callback is posted to the main looper. The volatile flags are shared between the
 * calling thread and the worker: cancel only raises abortRequested, which the read loop checks,
 * and delete refuses while a download runs.
 */
package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * World-background MBTiles manager — a single downloadable MBTiles pack
 * stored in filesDir/maps.
 *
 * <ul>
 *   <li><b>Resumable download.</b> Data is written to a temp file (resumed
 *       with a Range request when one exists), checked for the SQLite magic
 *       and then swapped in place of the previous file.</li>
 *   <li><b>User-toggleable + opacity.</b> Two SharedPreferences (enabled
 *       flag + 0.1–1.0 alpha) hold the layer's on/off state and opacity.</li>
 * </ul>
 *
 * <p>Filename is fixed ({@code world_backgrounds.mbtiles}).
 */
public class MapBackgroundsManager {

    private static final String TAG = "MapBackgroundsManager";

    public static final String FILENAME = "world_backgrounds.mbtiles";
    private static final String DOWNLOAD_URL =
            "https://tilehost.example/New/backgrounds/world_backgrounds.mbtiles";
    private static final String PREFS_NAME = "DMDPlayground";
    private static final String KEY_ENABLED = "world_backgrounds_enabled";
    private static final String KEY_ALPHA = "world_backgrounds_alpha";

    /** Sane floor for a real pack — anything smaller is corrupt or partial. */
    private static final long MIN_VALID_BYTES = 1L * 1024 * 1024;

    /** Extra free space required beyond the bytes still to download. */
    private static final long FREE_SPACE_MARGIN = 50L * 1024 * 1024;

    /**
     * Redirect responses one to three are followed; a fourth ends the download with the "redirect"
     * error.
     */
    private static final int MAX_REDIRECTS = 3;

    public static final float DEFAULT_ALPHA = 0.6f;
    public static final float MIN_ALPHA = 0.1f;
    public static final float MAX_ALPHA = 1.0f;

    /** Progress posts are coalesced to one per 500 ms. */
    private static final int PROGRESS_INTERVAL_MS = 500;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs queued downloads one after another, and as a daemon thread it does
     * not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BackgroundsDownload");
        t.setDaemon(true);
        return t;
    });

    /**
     * These flags are written on one thread and read on another, hence volatile; lastProgress
     * holds 0–99 while downloading and 100 after a successful swap.
     */
    private volatile boolean downloading = false;
    private volatile boolean abortRequested = false;
    private volatile int lastProgress = 0;

    public MapBackgroundsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public interface Listener {
        void onProgress(int percent);
        void onComplete(File mbtilesFile);
        void onError(String reason);
    }

    // ── Static helpers ───────────────────────────────────────────────────────

    public static File getFile(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "maps");
        // Creates the maps folder so the worker can open the _temp file inside it without a
        // missing-directory failure.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, FILENAME);
    }

    public static boolean isEnabled(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The layer counts as enabled until the user turns it off.
        return prefs.getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
           .edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static float getAlpha(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        float v = prefs.getFloat(KEY_ALPHA, DEFAULT_ALPHA);
        // Clamps on read as well, so an out-of-range stored value such as 1.5 comes back as 1.0.
        return Math.max(MIN_ALPHA, Math.min(MAX_ALPHA, v));
    }

    public static void setAlpha(Context ctx, float alpha) {
        // Clamps before storing, e.g. 0.05 is saved as 0.1.
        alpha = Math.max(MIN_ALPHA, Math.min(MAX_ALPHA, alpha));
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
           .edit().putFloat(KEY_ALPHA, alpha).apply();
    }

    /**
     * Presence check — treats any file of at least MIN_VALID_BYTES as
     * downloaded.
     */
    public boolean isDownloaded() {
        File file = getFile(context);
        return file.exists() && file.length() >= MIN_VALID_BYTES;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public int getLastProgress() {
        return lastProgress;
    }

    public long getSizeBytes() {
        return getFile(context).length();
    }

    public void cancel() {
        if (downloading) {
            abortRequested = true;
        }
    }

    public boolean delete() {
        if (downloading) return false;
        File file = getFile(context);
        // Same "_temp" path that runDownload resumes from; removing it means the next download
        // starts at byte zero.
        File tempFile = new File(file.getAbsolutePath() + "_temp");
        if (tempFile.exists()) tempFile.delete();
        // A file that was never there counts as deleted.
        boolean deleted = !file.exists() || file.delete();
        if (deleted) {
            // Reset the toggle so a re-download defaults to "on".
            setEnabled(context, true);
        }
        return deleted;
    }

    // ── Download ─────────────────────────────────────────────────────────────

    public void download(Listener listener) {
        // A second call while one is running returns without any listener callback.
        if (downloading) return;
        downloading = true;
        // Resets the shared state before queuing, so an earlier cancel cannot abort this run.
        abortRequested = false;
        lastProgress = 0;
        executor.execute(() -> {
            try {
                runDownload(listener);
            } finally {
                // Clears the flag on every exit from runDownload, including early returns and
                // exceptions.
                downloading = false;
            }
        });
    }

    private void runDownload(Listener listener) {
        File destination = getFile(context);
        File tempFile = new File(destination.getAbsolutePath() + "_temp");
        HttpURLConnection conn = null;

        try {
            // Leftover bytes from an interrupted run become the resume offset.
            long existingBytes = tempFile.exists() ? tempFile.length() : 0;

            String currentUrl = DOWNLOAD_URL;
            int redirects = 0;
            do {
                URL url = new URL(currentUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                if (existingBytes > 0) {
                    // For example, 4,194,304 bytes already on disk sends "bytes=4194304-".
                    conn.setRequestProperty("Range", "bytes=" + existingBytes + "-");
                }

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                        || responseCode == 307 || responseCode == 308) {
                    // The next loop pass requests this Location with the same Range header.
                    currentUrl = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = null;
                    if (++redirects > MAX_REDIRECTS || currentUrl == null) {
                        postError(listener, "redirect");
                        return;
                    }
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    // A 200 means the server sent the whole file despite any Range, so the offset
                    // is dropped and the temp file is overwritten rather than appended.
                    existingBytes = 0;
                    break;
                } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    // 206: the server honoured the Range, so the body continues the existing temp
                    // file.
                    break;
                } else {
                    postError(listener, "http_" + responseCode);
                    return;
                }
            } while (true);

            long remoteBytes = conn.getContentLengthLong();
            // Content length here counts only the remaining bytes, so the offset is added back; -1
            // when the length is unknown, which turns off both the space check and progress posts.
            long totalBytes = remoteBytes > 0 ? remoteBytes + existingBytes : -1;

            File parentDir = destination.getParentFile();
            long freeSpace = parentDir != null ? parentDir.getUsableSpace() : 0;
            // Needs the remaining bytes plus a 50 MiB margin: 200 MiB still to fetch requires 250
            // MiB usable. The check is skipped when usable space reads as 0.
            if (totalBytes > 0 && freeSpace > 0 && freeSpace < (totalBytes - existingBytes) + FREE_SPACE_MARGIN) {
                postError(listener, "no_space");
                return;
            }

            InputStream inputStream = conn.getInputStream();
            // Appends only when resuming after a 206.
            try (FileOutputStream out = new FileOutputStream(tempFile, existingBytes > 0)) {
                byte[] buffer = new byte[8192];
                int len;
                long totalRead = existingBytes;
                long lastPostTime = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    // Checked after each read, before writing; the partial temp file is kept, so a
                    // later download resumes from it.
                    if (abortRequested) {
                        postError(listener, REASON_ABORTED);
                        return;
                    }
                    out.write(buffer, 0, len);
                    totalRead += len;

                    long now = System.currentTimeMillis();
                    if (totalBytes > 0 && now - lastPostTime >= PROGRESS_INTERVAL_MS) {
                        // Capped at 99 so 100 appears only after the swap; 150 MB read of 300 MB
                        // gives 50.
                        lastProgress = Math.min((int) (totalRead * 100 / totalBytes), 99);
                        postProgress(listener, lastProgress);
                        lastPostTime = now;
                    }
                }
                out.flush();
            } finally {
                if (inputStream != null) inputStream.close();
            }

            // Reject any response that isn't a real MBTiles SQLite file.
            if (tempFile.length() < MIN_VALID_BYTES || !looksLikeSqlite(tempFile)) {
                // Deleting bad data keeps the next run from resuming on top of it.
                tempFile.delete();
                postError(listener, "invalid_file");
                return;
            }
            // The old pack is removed before the rename puts the verified file in its place.
            if (destination.exists() && !destination.delete()) {
                postError(listener, "swap_failed");
                return;
            }
            if (!tempFile.renameTo(destination)) {
                postError(listener, "swap_failed");
                return;
            }

            lastProgress = 100;
            Log.i(TAG, "World backgrounds downloaded: " + destination.length() + " bytes");
            // The listener receives the final destination file on the main thread.
            mainHandler.post(() -> listener.onComplete(destination));

        } catch (Exception e) {
            Log.e(TAG, "Backgrounds download failed: " + e.getMessage(), e);
            // Any exception is reported with one generic reason; the temp file stays for a later
            // resume.
            postError(listener, "exception");
        } finally {
            // Redirect handling nulls conn after disconnecting, so only the live connection is
            // closed here.
            if (conn != null) conn.disconnect();
        }
    }

    /** SQLite magic header — refuses to swap in HTML error pages etc. */
    private static boolean looksLikeSqlite(File file) {
        // Reads the first 15 bytes; a shorter file throws, which counts as not SQLite.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] buf = new byte[15];
            raf.readFully(buf);
            String s = new String(buf, StandardCharsets.US_ASCII);
            return s.startsWith("SQLite format 3");
        } catch (Exception e) {
            return false;
        }
    }

    private void postProgress(Listener listener, int percent) {
        mainHandler.post(() -> listener.onProgress(percent));
    }

    private void postError(Listener listener, String reason) {
        mainHandler.post(() -> listener.onError(reason));
    }

    /**
     * Reason sent through onError when cancel stops the read loop, letting callers tell a user
     * abort from a failure.
     */
    public static final String REASON_ABORTED = "aborted";

    /** Global switch for the world-backgrounds feature. */
    public static final boolean FEATURE_ENABLED = false;
}
