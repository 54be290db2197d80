package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;

/**
 * Pre-flight check used by callers that are about to load a large
 * allocation. NOT polling-based — each call site must explicitly ask
 * whether it should proceed or abort.
 *
 * <p>Two thresholds:
 * <ul>
 *   <li><b>SAFE</b> &gt; {@link #WARN_THRESHOLD_BYTES} free — proceed silently.</li>
 *   <li><b>WARN</b> between {@link #BLOCK_THRESHOLD_BYTES} and {@link #WARN_THRESHOLD_BYTES}
 *       — proceed but show a warning toast.</li>
 *   <li><b>BLOCK</b> &lt; {@link #BLOCK_THRESHOLD_BYTES} — abort and show a toast.</li>
 * </ul>
 *
 * <p>The "free" figure is computed from {@link Runtime#maxMemory()}
 * minus the currently-used heap.
 *
 * <p>Native allocations are NOT visible to Runtime, so real headroom can
 * be lower than this calculation suggests.
 */
public final class MemoryGuard {

    private static final String TAG = "MemoryGuard";

    /** Below this much free heap, refuse to start a load. */
    private static final long BLOCK_THRESHOLD_BYTES = 20L * 1024 * 1024;
    /** Below this much free heap, start the load but warn the user. */
    private static final long WARN_THRESHOLD_BYTES = 60L * 1024 * 1024;

    /**
     * Minimum interval between repeated toasts of the same level. WARN and
     * BLOCK keep separate timestamps so they don't suppress each other.
     */
    private static final long TOAST_COOLDOWN_MS = 5_000L;
    private static volatile long lastWarnToastAt = 0L;
    private static volatile long lastBlockToastAt = 0L;

    public enum Level {
        /** Plenty of headroom — load proceeds silently. */
        SAFE,
        /** Headroom is low — load proceeds, user warned. */
        WARN,
        /** Headroom too low — load is refused. */
        BLOCK
    }

    private MemoryGuard() { }

    /** Raw free-headroom figure in bytes. */
    public static long headroomBytes() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        // For example, max 256 MB, total 100 MB and free 20 MB give used 80 MB and headroom 176
        // MB, which is SAFE.
        return rt.maxMemory() - used;
    }

    /** Free-headroom figure in megabytes. */
    public static long headroomMB() {
        return headroomBytes() / (1024 * 1024);
    }

    /** Pure check — no side effects. */
    public static Level check() {
        long free = headroomBytes();
        // Exactly 20 MB free is WARN, and exactly 60 MB free is SAFE. Both comparisons are strict.
        if (free < BLOCK_THRESHOLD_BYTES) return Level.BLOCK;
        if (free < WARN_THRESHOLD_BYTES) return Level.WARN;
        return Level.SAFE;
    }

    /**
     * Convenience wrapper for "is it OK to start this load?" semantics.
     * Returns {@code true} when the caller should proceed (SAFE or WARN),
     * {@code false} when they should refuse (BLOCK). For WARN and BLOCK it
     * shows the matching toast through {@link DMDApplication#popToast(String, String)}
     * (subject to the cooldown) so the call site doesn't need to.
     */
    public static boolean okToLoad(Context context) {
        Level level = check();
        // Headroom is read a second time, so the logged figure can differ slightly from the one
        // that was classified.
        long freeMb = headroomMB();
        switch (level) {
            case BLOCK:
                // Shifting right by 20 converts bytes to whole MB, giving 20 here.
                Log.w(TAG, "Refused load — headroom=" + freeMb + " MB (block threshold " + (BLOCK_THRESHOLD_BYTES >> 20) + " MB)");
                showToastWithCooldown(context, true);
                return false;
            case WARN:
                Log.w(TAG, "Loading despite low memory — headroom=" + freeMb + " MB (warn threshold " + (WARN_THRESHOLD_BYTES >> 20) + " MB)");
                showToastWithCooldown(context, false);
                return true;
            case SAFE:
            default:
                return true;
        }
    }

    /**
     * Show {@code memory_guard_<level>_*} toast unless the same level has
     * been shown within {@link #TOAST_COOLDOWN_MS}. Always wrapped in
     * try/catch — toasts must never crash the load path.
     */
    private static void showToastWithCooldown(Context context, boolean block) {
        long now = System.currentTimeMillis();
        long lastAt = block ? lastBlockToastAt : lastWarnToastAt;
        // On the first call the last-shown time is 0, so the toast is shown.
        if (now - lastAt < TOAST_COOLDOWN_MS) return;
        // Stamped before the toast is attempted, so a failed toast also starts the cool-down.
        if (block) lastBlockToastAt = now; else lastWarnToastAt = now;
        try {
            String title = context.getString(block
                    ? R.string.memory_guard_block_title
                    : R.string.memory_guard_warn_title);
            String content = context.getString(block
                    ? R.string.memory_guard_block_message
                    : R.string.memory_guard_warn_message);
            DMDApplication.popToast(title, content);
        } catch (Throwable ignored) {}
    }
}
