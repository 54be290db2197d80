package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Detects when the display metrics (density / densityDpi) change out from
 * under us and recovers by restarting the process, after a short settle
 * re-check so transient readings don't trigger a restart.
 *
 * <p>Also provides a persisted throttle gate with a circuit breaker for
 * scale restarts, so restarts that never converge can't loop forever.
 */
public final class DisplayMetricsGuard {

    private static final String TAG = "DisplayMetricsGuard";
    /**
     * One private prefs file holds the metrics baseline, both restart timestamps and the scale
     * streak, so all of them survive the process restart.
     */
    private static final String PREFS_NAME = "display_metrics_guard";
    private static final String KEY_DENSITY = "density";
    private static final String KEY_DENSITY_DPI = "densityDpi";
    private static final String KEY_LAST_RESTART_MS = "last_restart_ms";

    // Minimum spacing between restarts, measured against the persisted
    // last-restart timestamp.
    private static final long MIN_RESTART_INTERVAL_MS = 30_000L;

    // Separate throttle for scale restarts — keyed apart from
    // {@link #KEY_LAST_RESTART_MS} so a display-metrics restart never blocks
    // (or is blocked by) a scale restart. Both are persisted so they survive
    // the process restart.
    private static final String KEY_SCALE_LAST_RESTART_MS = "scale_last_restart_ms";
    private static final String KEY_SCALE_STREAK = "scale_streak";
    // Anti-flap: after this many consecutive scale restarts that never
    // converged, further restarts are refused and the mismatched scale stays
    // on screen instead of looping.
    private static final int MAX_SCALE_RESTART_STREAK = 3;
    // Once the last attempt is this old, the streak is reset and a fresh run
    // of restart attempts is allowed.
    private static final long SCALE_STREAK_WINDOW_MS = 10L * 60L * 1000L;

    // Re-check delay before acting on a detected metrics change, in case the
    // change is a transient wake/power reading.
    private static final long SETTLE_RECHECK_DELAY_MS = 2_500L;
    /**
     * Only one delayed re-check may be queued; further calls during the 2.5 s window are ignored.
     * The flag is cleared by the queued runnable on the main looper.
     */
    private static boolean settleCheckPending = false;

    private DisplayMetricsGuard() {}

    /**
     * If the current display metrics differ from the stored values and
     * we haven't restarted in the last {@link #MIN_RESTART_INTERVAL_MS},
     * schedules a re-check after {@link #SETTLE_RECHECK_DELAY_MS}; if the
     * change persists, the new values are stored and the process restarts.
     *
     * <p>Safe to call from {@code onCreate} and {@code onResume}. Seeds the
     * stored values on first launch so subsequent changes are detectable.
     */
    public static void checkAndRestartIfChanged(@Nullable Activity activity) {
        if (activity == null) return;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 marks a missing baseline; real density and densityDpi values are positive.
        float storedDensity = prefs.getFloat(KEY_DENSITY, -1f);
        int storedDpi = prefs.getInt(KEY_DENSITY_DPI, -1);

        if (storedDensity < 0f || storedDpi < 0) {
            // First launch — no baseline to compare against, seed and exit.
            saveCurrent(prefs, dm);
            Log.d("DisplayMetricsGuard",
                    "Seeded metrics density=" + dm.density + " densityDpi=" + dm.densityDpi);
            return;
        }

        // Density is a float, so a small tolerance absorbs rounding; densityDpi compares exactly.
        boolean densityChanged = Math.abs(storedDensity - dm.density) > 0.001f;
        boolean dpiChanged = storedDpi != dm.densityDpi;
        if (!densityChanged && !dpiChanged) return;

        long lastRestart = prefs.getLong(KEY_LAST_RESTART_MS, 0L);
        long timeSince = System.currentTimeMillis() - lastRestart;
        if (timeSince < MIN_RESTART_INTERVAL_MS) {
            // Don't update the stored values on this path: if the layout is still
            // mismatched after the just-finished restart, we want the next
            // resume to see the diff and try again.
            Log.w("DisplayMetricsGuard",
                    "Skipping restart — already restarted " + timeSince + "ms ago. "
                            + "Keeping stored metrics so a later resume can heal.");
            return;
        }

        if (!settleCheckPending) {
            settleCheckPending = true;
            Log.w("DisplayMetricsGuard", "Display metrics changed"
                    + " (density " + storedDensity + "→" + dm.density
                    + ", dpi " + storedDpi + "→" + dm.densityDpi + ")"
                    + " — re-checking in " + SETTLE_RECHECK_DELAY_MS
                    + "ms in case this is a transient wake/power reading.");
            // The reading at detection time is kept so the re-check can tell a settled value from
            // one still moving.
            float seenDensity = dm.density;
            int seenDpi = dm.densityDpi;
            // The runnable holds the activity for the delay; the re-check bails out if the
            // activity is finishing or destroyed by then.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> {
                        settleCheckPending = false;
                        restartIfStillChanged(activity, seenDensity, seenDpi);
                    },
                    SETTLE_RECHECK_DELAY_MS);
        }
    }

    private static void restartIfStillChanged(@Nullable Activity activity,
                                              float seenDensity, int seenDpi) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        float storedDensity = prefs.getFloat(KEY_DENSITY, -1f);
        int storedDpi = prefs.getInt(KEY_DENSITY_DPI, -1);
        // If the baseline was removed in the meantime, reseed instead of restarting.
        if (storedDensity < 0f || storedDpi < 0) {
            saveCurrent(prefs, dm);
            return;
        }

        // Has the current reading settled back to the baseline — i.e. we were
        // looking at a transient wake/power spike? If so, do nothing.
        boolean stillChanged =
                Math.abs(storedDensity - dm.density) > 0.001f
                        || storedDpi != dm.densityDpi;
        if (!stillChanged) {
            Log.w("DisplayMetricsGuard",
                    "Metrics settled back to the stored values — transient "
                            + "wake/power reading, no restart needed.");
            return;
        }

        // Is the reading still moving during the settle window? Then defer and
        // let a later check act on the final value.
        if (Math.abs(seenDensity - dm.density) > 0.001f
                || seenDpi != dm.densityDpi) {
            // No new re-check is queued here; the next checkAndRestartIfChanged call picks the
            // change up again.
            Log.w("DisplayMetricsGuard",
                    "Metrics still in flux (dpi " + seenDpi + "→"
                            + dm.densityDpi + " during settle) — deferring.");
            return;
        }

        long now = System.currentTimeMillis();
        Log.w("DisplayMetricsGuard", "Display metrics changed"
                + " (density " + storedDensity + "→" + dm.density
                + ", dpi " + storedDpi + "→" + dm.densityDpi + ")"
                + " — forcing process restart to drop stale VTM state.");
        // The new baseline and the timestamp go in one synchronous commit before the restart. The
        // relaunched process then sees no mismatch, and the 30 s throttle already applies.
        if (!prefs.edit()
                .putFloat(KEY_DENSITY, dm.density)
                .putInt(KEY_DENSITY_DPI, dm.densityDpi)
                .putLong(KEY_LAST_RESTART_MS, now)
                .commit()) {
            // Fail closed: if the new baseline can't be persisted, the
            // relaunched process would read the same stored mismatch and
            // restart again, so a restart loop could never converge.
            Log.e("DisplayMetricsGuard", "Metrics commit failed — skipping "
                    + "the healing restart because a restart loop could not "
                    + "converge.");
            return;
        }

        // The rollback restores only density and densityDpi. The restart timestamp stays, so a
        // retry still waits out the 30 s interval.
        restartApp(activity, "Display scale changed — reloading…",
                // A restart that doesn't run restores the previous baseline,
                // so a later resume can detect the change and try again.
                () -> prefs.edit()
                        .putFloat(KEY_DENSITY, storedDensity)
                        .putInt(KEY_DENSITY_DPI, storedDpi)
                        .commit());
    }

    /** Persist the current metrics as the baseline without restarting. */
    public static void saveCurrent(@Nullable Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        saveCurrent(prefs, context.getResources().getDisplayMetrics());
    }

    /**
     * Async apply is enough here because no process exit follows.
     */
    private static void saveCurrent(@NonNull SharedPreferences prefs,
                                    @NonNull DisplayMetrics dm) {
        prefs.edit()
                .putFloat(KEY_DENSITY, dm.density)
                .putInt(KEY_DENSITY_DPI, dm.densityDpi)
                .apply();
    }

    /**
     * Shows a "reloading…" toast, waits ~2 seconds so the user can actually
     * read it, then kills the process and relaunches, dropping the stale
     * VTM MapView state.
     */
    public static void restartApp(@Nullable Activity activity, @Nullable String reason) {
        restartApp(activity, reason, null);
    }

    /**
     * Same as {@link #restartApp(Activity, String)} but runs {@code onAborted}
     * if the restart is not going to happen (activity already finishing or
     * destroyed, or the app left the foreground during the notice). Lets
     * callers undo any state they committed up-front.
     *
     * @return true if the restart was scheduled; false if it was aborted.
     */
    public static boolean restartApp(@Nullable Activity activity,
                                     @Nullable String reason,
                                     @Nullable Runnable onAborted) {
        // A null activity returns false without running onAborted.
        if (activity == null) return false;
        if (activity.isFinishing() || activity.isDestroyed()) {
            Log.w("DisplayMetricsGuard", "Activity finishing/destroyed — not restarting.");
            if (onAborted != null) onAborted.run();
            return false;
        }
        if (reason != null) {
            DMDApplication.popToast(reason);
        }
        // Hold the kill until the toast has been seen.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    // The app can leave the foreground during the notice; a
                    // background relaunch would be blocked and exit() would
                    // leave the app dead, so abort instead.
                    if (!isForeground(activity)) {
                        Log.w("DisplayMetricsGuard", "App left the foreground "
                                + "during the reload notice — aborting the kill "
                                + "(a background relaunch would be silently "
                                + "blocked and exit() would leave the app dead).");
                        if (onAborted != null) onAborted.run();
                        return;
                    }
                    Intent launch = activity.getPackageManager()
                            .getLaunchIntentForPackage(activity.getPackageName());
                    if (launch == null) {
                        // Without a launch intent there's no way to relaunch the
                        // process after exit(), so give up instead of killing it.
                        Log.e("DisplayMetricsGuard", "No launch intent for package — cannot restart. Giving up.");
                        return;
                    }
                    // CLEAR_TASK only takes effect together with NEW_TASK. Together they drop the
                    // existing task, so the relaunch starts as a fresh root.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The relaunch is requested before exit(0), since nothing runs after it.
                    activity.startActivity(launch);
                    activity.finish();
                    // Give pending profile writes up to 700 ms to flush
                    // before the process is killed.
                    ProfileManager.awaitPendingWrites(700L);
                    Runtime.getRuntime().exit(0);
                },
                1_800L);
        return true;
    }

    /** True while the activity is genuinely in the foreground (RESUMED). */
    private static boolean isForeground(@NonNull Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        // Lifecycle state is preferred; window focus is only the fallback.
        if (activity instanceof LifecycleOwner) {
            return ((LifecycleOwner) activity).getLifecycle()
                    .getCurrentState()
                    .isAtLeast(Lifecycle.State.RESUMED);
        }
        // Without a lifecycle, window focus is the closest signal.
        return activity.getWindow() != null
                && activity.getWindow().getDecorView().hasWindowFocus();
    }

    /**
     * Throttle gate for scale restarts, with a circuit breaker.
     *
     * <p>Returns whether a restart may run. On {@code reset} the streak clears,
     * {@code now} is recorded as the last attempt and {@code true} is returned.
     * Otherwise each call must be spaced by {@link #MIN_RESTART_INTERVAL_MS}
     * from the last attempt; consecutive attempts accumulate in the streak, and
     * once it reaches {@link #MAX_SCALE_RESTART_STREAK} the gate stays closed
     * (returns {@code false}) until {@link #SCALE_STREAK_WINDOW_MS} has passed
     * since the last attempt. An attempt allowed through records {@code now} as
     * the new last-attempt time and bumps the streak. Fails closed (returns
     * {@code false}) when that state can't be persisted, or when
     * {@code context} is null.
     */
    public static boolean tryAcquireScaleRestartSlot(@Nullable Context context, boolean reset) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Reset skips the interval and streak checks and ignores the commit result.
        if (reset) {
            // Re-arm the breaker. Committed synchronously, same reason as below.
            prefs.edit()
                    .putLong(KEY_SCALE_LAST_RESTART_MS, now)
                    .putInt(KEY_SCALE_STREAK, 0)
                    .commit();
            return true;
        }
        long last = prefs.getLong(KEY_SCALE_LAST_RESTART_MS, 0L);
        int streak = prefs.getInt(KEY_SCALE_STREAK, 0);
        // Example: granted attempts at 0 s, 31 s and 62 s raise the streak to 3. A fourth is
        // refused until 662 s, ten minutes after the last granted one; then the streak restarts
        // and is stored as 1. Refused calls don't move the timestamp.
        long elapsed = now - last;
        if (elapsed < MIN_RESTART_INTERVAL_MS) {
            Log.w("DisplayMetricsGuard", "Scale restart skipped — last one was "
                    + elapsed + "ms ago; a later resume retries.");
            return false;
        }
        if (streak >= MAX_SCALE_RESTART_STREAK) {
            // Too many restarts without convergence: leave the scale as is
            // rather than looping.
            if (elapsed < SCALE_STREAK_WINDOW_MS) {
                Log.e("DisplayMetricsGuard", "Scale restart suppressed — " + streak
                        + " consecutive restarts never converged. Leaving the "
                        + "mismatched scale on screen instead of looping.");
                return false;
            }
            streak = 0; // window aged out — grant a fresh run of attempts
        }
        // Committed synchronously: the caller's process is about to die, and an
        // async apply() could be lost, leaving the throttle without effect.
        // Fails closed if the write is refused: without a durable throttle
        // the restart loop would be unbounded.
        if (!prefs.edit()
                .putLong(KEY_SCALE_LAST_RESTART_MS, now)
                .putInt(KEY_SCALE_STREAK, streak + 1)
                .commit()) {
            Log.e("DisplayMetricsGuard", "Scale restart refused — brake state "
                    + "can't be persisted (storage full?), so a restart could "
                    + "never converge.");
            return false;
        }
        return true;
    }

    /**
     * The scale converged without another restart: reset the streak so the
     * restart brake doesn't count earlier attempts against later ones.
     */
    public static void noteScaleRestartConverged(@Nullable Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The write is skipped when the streak is already zero.
        if (prefs.getInt(KEY_SCALE_STREAK, 0) != 0) {
            // Only the streak is cleared; the last-restart time stays, so the 30 s spacing still
            // applies. apply() suffices because no exit follows.
            prefs.edit().putInt(KEY_SCALE_STREAK, 0).apply();
        }
    }
}
