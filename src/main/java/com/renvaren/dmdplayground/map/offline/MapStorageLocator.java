package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single source of truth for which directory is the active offline-map save root.
 *
 * <h3>Storage modes</h3>
 * <ul>
 *   <li>{@value #MODE_INTERNAL} (default): {@code Android/data/<pkg>/files/Maps/}
 *       (or the app's internal files dir when no external dir exists).</li>
 *   <li>{@value #MODE_SD}: {@code <ext-sd>/Android/data/<pkg>/files/Maps/}.</li>
 * </ul>
 *
 * <h3>Caching</h3>
 * Resolved root paths are cached for {@value #ROOT_CACHE_TTL_MS} ms so repeated
 * calls do not probe the storage volumes each time.
 */
public final class MapStorageLocator {

    private static final String TAG = "MapStorageLocator";
    private static final String PREFS_NAME = "DMDPlayground_Maps";
    private static final String KEY_MODE = "map_storage_mode";
    private static final String MAPS_SUBDIR = "Maps";

    public static final String MODE_INTERNAL = "internal";
    public static final String MODE_SD = "sd";

    /** Window during which {@link #getActiveMapRoot(Context)} reuses the cached root. */
    private static final long ROOT_CACHE_TTL_MS = 5_000;

    private MapStorageLocator() {
    }

    public static String getMode(Context context) {
        return prefs(context).getString(KEY_MODE, MODE_INTERNAL);
    }

    public static void setMode(Context context, String mode) {
        // Any value other than MODE_SD is stored as internal. The cache is dropped so the next
        // call resolves again under the new mode.
        if (!MODE_SD.equals(mode)) mode = MODE_INTERNAL;
        prefs(context).edit().putString(KEY_MODE, mode).apply();
        invalidate();
    }

    public static boolean isSdActive(Context context) {
        return MODE_SD.equals(getMode(context));
    }

    /** Force the next call to recompute the root. */
    public static void invalidate() {
        resolvedRoot = null;
    }

    /**
     * Returns the directory where new map files should be created per the
     * current storage mode. Falls back to internal if SD is selected but no
     * eligible card is present. Never returns {@code null}.
     *
     * <p><b>Threading.</b> A fresh cached value is returned immediately. When
     * the cache is stale and the caller is on the main thread, a refresh is
     * started on a background executor and the previous cached value is
     * returned. Otherwise the root is resolved synchronously.
     */
    public static File getActiveMapRoot(Context context) {
        String mode = getMode(context);
        ResolvedRoot cached = resolvedRoot;
        // The cache only applies to the mode it was resolved under. After a mode change the root
        // is resolved synchronously, even on the main thread.
        if (cached != null && cached.mode.equals(mode)) {
            long age = SystemClock.elapsedRealtime() - cached.resolvedAt;
            // elapsedRealtime is monotonic, so wall-clock changes cannot extend or cut the TTL.
            if (age < ROOT_CACHE_TTL_MS) return cached.root;
            // Stale: refresh asynchronously if we're on the main thread so the
            // UI doesn't stall on the external-storage lookup.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Only the caller that flips the flag queues a refresh. Concurrent stale callers
                // just get the old root.
                if (refreshInFlight.compareAndSet(false, true)) {
                    // The task keeps the application context, not the caller's context.
                    Context app = context.getApplicationContext();
                    try {
                        REFRESH.execute(() -> {
                            try {
                                resolveActiveMapRoot(app);
                            } catch (Throwable t) {
                                Log.w(TAG, "root refresh failed: " + t.getMessage());
                            } finally {
                                refreshInFlight.set(false);
                            }
                        });
                    } catch (Throwable ignored) {
                        // If the executor rejects the task, the flag is cleared so a later call
                        // can retry.
                        refreshInFlight.set(false);
                    }
                }
                return cached.root;
            }
        }
        // Also reached with an empty cache, so the very first call on the main thread blocks on
        // the volume probe.
        return resolveActiveMapRoot(context);
    }

    private static File resolveActiveMapRoot(Context context) {
        // The mode is re-read so the cached snapshot carries the mode actually used.
        String mode = getMode(context);
        File root;
        if (MODE_SD.equals(mode)) {
            File sdRoot = getSdMapRoot(context);
            if (sdRoot != null) {
                root = sdRoot;
            } else {
                Log.w(TAG, "SD storage selected but no usable card mounted — falling back to internal");
                root = getInternalMapRoot(context);
            }
        } else {
            root = getInternalMapRoot(context);
        }
        // The internal fallback is cached under SD mode too, so a card inserted within the TTL is
        // not seen until the cache expires or is invalidated.
        resolvedRoot = new ResolvedRoot(root, mode, SystemClock.elapsedRealtime());
        return root;
    }

    /** {@code Android/data/<pkg>/files/Maps/}, or under the internal files dir if unavailable. Never null. */
    public static File getInternalMapRoot(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, MAPS_SUBDIR);
        // The result of mkdirs is not checked. A directory that failed to create is still
        // returned, and isRootUsable rejects it.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Returns the {@code Android/data/<pkg>/files/} root on a removable,
     * non-emulated external volume. If none qualifies, returns the first other
     * mounted, writable non-primary volume, or {@code null} if there is none.
     *
     * <p>Iterates {@link Context#getExternalFilesDirs(String)}, skipping the
     * primary external files dir. Any failure while querying the volumes is
     * treated as "no SD usable".
     */
    public static File getSdFilesDir(Context context) {
        try {
            File primary = context.getExternalFilesDir(null);
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs == null) return null;
            File removableFallback = null;
            for (File d : dirs) {
                if (d == null) continue;
                // Paths are compared so the primary volume is never returned as SD.
                if (primary != null && d.getAbsolutePath().equals(primary.getAbsolutePath())) continue;
                String state;
                try { state = Environment.getExternalStorageState(d); }
                catch (Exception e) { state = null; }
                if (!Environment.MEDIA_MOUNTED.equals(state)) continue;
                try { if (!d.exists()) d.mkdirs(); }
                catch (Exception ignored) { /* canWrite() below will reject this dir */ }
                // Runs after mkdirs so a volume whose files dir does not exist yet is not rejected
                // for that reason alone.
                if (!d.canWrite()) continue;
                try {
                    // Removable and non-emulated is preferred. If that query throws, the volume
                    // can still serve as the fallback.
                    if (Environment.isExternalStorageRemovable(d)
                            && !Environment.isExternalStorageEmulated(d)) return d;
                } catch (Exception ignored) {
                }
                // The first mounted, writable non-primary volume is kept in case none qualifies as
                // removable.
                if (removableFallback == null) removableFallback = d;
            }
            return removableFallback;
        } catch (Exception e) {
            // Treat as "no SD usable right now" rather than crashing the caller.
            Log.w(TAG, "getSdFilesDir failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Diagnostic: returns a one-line-per-volume dump of what
     * {@link Context#getExternalFilesDirs(String)} and
     * {@link Environment#getExternalStorageState(File)} report, with the
     * exception message appended if the probe fails.
     */
    public static String describeVolumes(Context context) {
        StringBuilder sb = new StringBuilder();
        try {
            File primary = context.getExternalFilesDir(null);
            sb.append("primary=").append(primary == null ? "null" : primary.getAbsolutePath());
            File[] dirs = context.getExternalFilesDirs(null);
            sb.append(", entries=").append(dirs == null ? 0 : dirs.length);
            if (dirs == null) return sb.toString();
            for (int i = 0; i < dirs.length; i++) {
                File d = dirs[i];
                sb.append("\n  [").append(i).append("] ");
                if (d == null) { sb.append("null"); continue; }
                sb.append(d.getAbsolutePath());
                String state;
                try { state = Environment.getExternalStorageState(d); }
                catch (Exception e) { state = "err"; }
                sb.append(" state=").append(state);
                try { sb.append(" removable=").append(Environment.isExternalStorageRemovable(d)); }
                catch (Exception e) { sb.append(" removable=err"); }
                try { sb.append(" emulated=").append(Environment.isExternalStorageEmulated(d)); }
                catch (Exception e) { sb.append(" emulated=err"); }
                try { sb.append(" canWrite=").append(d.canWrite()); }
                catch (Exception e) { sb.append(" canWrite=err"); }
            }
        } catch (Exception e) {
            sb.append(" describeVolumes failed: ").append(e.getMessage());
        }
        return sb.toString();
    }

    /** {@code <ext-sd>/Android/data/<pkg>/files/Maps/} or {@code null}. */
    public static File getSdMapRoot(Context context) {
        File base = getSdFilesDir(context);
        if (base == null) return null;
        File dir = new File(base, MAPS_SUBDIR);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static boolean isSdAvailable(Context context) {
        return getSdFilesDir(context) != null;
    }

    /** True when the user selected SD but no SD card is mounted right now. */
    public static boolean isSdFallbackActive(Context context) {
        // Probes the volumes on every call. The root cache is not used here.
        return MODE_SD.equals(getMode(context)) && getSdFilesDir(context) == null;
    }

    /** Sanity check used by callers before scanning a saved root for files. */
    public static boolean isRootUsable(File root) {
        if (root == null) return false;
        String abs = root.getAbsolutePath();
        // A path under "/dev/null" is rejected even though isDirectory alone would also refuse it.
        if (abs.startsWith("/dev/null")) return false;
        return root.isDirectory();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Single-threaded background executor used for the async root refresh
     * triggered from {@link #getActiveMapRoot(Context)}.
     */
    private static final ExecutorService REFRESH =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "map-root-refresh");
            // A daemon thread, so a pending refresh does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });

    /** Guards {@link #REFRESH} so only one async refresh runs at a time. */
    private static final AtomicBoolean refreshInFlight =
        new AtomicBoolean(false);

    /**
     * Volatile and immutable, so readers on any thread see root, mode and time from a single
     * resolve.
     */
    private static volatile ResolvedRoot resolvedRoot;

    private static final class ResolvedRoot {
        final File root;
        final String mode;
        final long resolvedAt;

        ResolvedRoot(File root, String mode, long resolvedAt) {
            this.root = root;
            this.mode = mode;
            this.resolvedAt = resolvedAt;
        }
    }
}
