package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.Set;

/**
 * Detects (and reports) freezes of the app's main thread.
 * <p>
 * Freeze detection is suspended while the app has no resumed activity.
 * While foregrounded, a background thread posts a tick to the main thread
 * once per poll interval and measures how long the pending tick takes to run.
 * <p>
 * If the main thread is blocked for longer than {@link #FREEZE_THRESHOLD_MS}
 * (or {@link #RESUME_GRACE_THRESHOLD_MS} within {@link #RESUME_GRACE_MS}
 * after a foreground transition), a freeze report is written through
 * {@link CrashReporter} containing the main thread's stack and the stacks of
 * every other live thread. Once blocked, the watchdog counts the freeze once
 * and stays blocked until the main thread recovers; repeated reports are
 * suppressed for {@link #COOL_DOWN_MS}.
 * <p>
 * A grace period is applied immediately after activity resume to accommodate
 * slow first-layout and initial setup work.
 * <p>
 * While a debugger is attached, freezes are not reported, but the watchdog
 * still waits for recovery before re-arming.
 * <p>
 * No thread is ever killed; the cost of the watchdog itself is small
 * (a 1-second sleep loop plus one tiny posted Runnable per second, and only
 * while the app is visible).
 */
public final class MainThreadFreezeWatchdog {

    private static final String TAG = "FreezeWatchdog";

    private static final long POLL_INTERVAL_MS = 1_000L;
    private static final long FREEZE_THRESHOLD_MS = 2_000L;
    private static final long RESUME_GRACE_MS = 15_000L;
    private static final long RESUME_GRACE_THRESHOLD_MS = 10_000L;
    private static final long COOL_DOWN_MS = 60_000L;

    private static volatile boolean installed;
    private static volatile boolean foreground;
    private static volatile long lastForegroundAt;
    private static volatile Handler mainHandler;
    private static volatile Thread watchdogThread;

    // Written by the main thread (via the posted tick), read by the watchdog.
    private static volatile long lastMainTickAt;
    // SystemClock.elapsedRealtime() at which we last posted a tick that has
    // not yet run, or 0 when no tick is pending.
    private static volatile long pendingTickPostedAt;
    // Set while the main thread is frozen; cleared when a posted tick runs.
    private static volatile boolean awaitingRecovery;

    private static volatile long lastFreezeAt;

    // Touched on the main thread only (lifecycle callbacks).
    private static int resumedActivities;

    private MainThreadFreezeWatchdog() {
    }

    /**
     * Install the watchdog once per process; later calls do nothing.
     *
     * @param application application instance used to register the
     *                    foreground/background gate.
     */
    public static void install(Application application) {
        // Only the first call proceeds. The flag is set before the handler, callbacks and thread
        // are created.
        if (installed) return;
        installed = true;
        mainHandler = new Handler(Looper.getMainLooper());
        lastMainTickAt = SystemClock.elapsedRealtime();
        application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        Thread watchdog = new Thread(MainThreadFreezeWatchdog::watchdogLoop, TAG);
        // A daemon thread never keeps the process alive, and minimum priority keeps the sampler
        // from competing with app work.
        watchdog.setDaemon(true);
        watchdog.setPriority(Thread.MIN_PRIORITY);
        watchdog.start();
        watchdogThread = watchdog;
        Log.i(TAG, "Installed (threshold=" + FREEZE_THRESHOLD_MS + "ms, poll=" + POLL_INTERVAL_MS + "ms)");
    }

    // ── Watchdog loop ──

    private static void watchdogLoop() {
        while (true) {
            try {
                // The loop sleeps before its first check, so nothing is posted or measured during
                // the first poll interval after install.
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored and the thread exits for good. Nothing restarts
                // it.
                Thread.currentThread().interrupt();
                return;
            }

            // While backgrounded or blocked, no tick is posted or checked. Recovery is cleared
            // when the pending tick finally runs, or here once no tick is pending any more.
            if (awaitingRecovery && pendingTickPostedAt == 0L) awaitingRecovery = false;
            if (!foreground || awaitingRecovery) continue;

            long now = SystemClock.elapsedRealtime();

            // Post a tick if none is pending
            long postedAt = pendingTickPostedAt;
            if (postedAt == 0L) {
                // The timestamp is stored before posting. A tick that runs at once then resets it
                // to 0 afterwards rather than having it overwritten by a late store.
                pendingTickPostedAt = now;
                Handler handler = mainHandler;
                if (handler != null) {
                    handler.post(() -> {
                        lastMainTickAt = android.os.SystemClock.elapsedRealtime();
                        // Clearing the marker lets the next poll post a fresh tick.
                        pendingTickPostedAt = 0L;
                        if (awaitingRecovery) {
                            awaitingRecovery = false;
                            Log.i(TAG, "Main thread recovered — re-arming");
                        }
                    });
                }
            } else {
                // A tick is pending — check if it's taken too long
                long stalledFor = now - postedAt;
                long sinceFg = now - lastForegroundAt;
                // A negative difference, which happens if a resume is stamped after "now" was
                // read, counts as outside the grace period.
                boolean inGrace = sinceFg >= 0 && sinceFg < RESUME_GRACE_MS;
                // For example, a 4 s stall starting 3 s after resume is under the 10 s grace
                // threshold and is not reported. The same stall starting 20 s after resume is
                // reported.
                long threshold = inGrace ? RESUME_GRACE_THRESHOLD_MS : FREEZE_THRESHOLD_MS;

                // With a 1 s poll, the 2 s threshold is first reached about two checks after
                // posting, so the reported stall is at least the threshold.
                if (stalledFor >= threshold) {
                    // Breakpoints halt the main thread. Such stalls are marked as blocked so that
                    // they are neither reported now nor after the debugger resumes.
                    if (Debug.isDebuggerConnected()) {
                        awaitingRecovery = true;
                        continue;
                    }
                    // A stall within 60 s of the last report still blocks the watchdog until
                    // recovery but writes nothing.
                    if (now - lastFreezeAt < COOL_DOWN_MS) {
                        awaitingRecovery = true;
                        continue;
                    }

                    // Stamped before the report is written, so a slow or failing report still
                    // starts the cool-down.
                    lastFreezeAt = now;
                    awaitingRecovery = true;
                    handleFreeze(stalledFor, inGrace);
                }
            }
        }
    }

    /**
     * Runs on the watchdog thread. Every failure is caught so the loop keeps running.
     */
    private static void handleFreeze(long stalledFor, boolean inResumeGrace) {
        Log.w(TAG, "Main-thread freeze detected (" + stalledFor + " ms"
                + (inResumeGrace ? ", slow start" : "") + ")");
        try {
            String mainStack = captureMainThreadStack();
            String allThreads = captureAllThreadStacks();
            CrashReporter.writeFreezeReport(stalledFor, mainStack, allThreads, inResumeGrace);
        } catch (Throwable t) {
            Log.e(TAG, "handleFreeze failed", t);
        }
    }

    // ── Stack capture ──

    /**
     * Main-thread stack, preceded by a header line with the thread's name
     * and id.
     */
    private static String captureMainThreadStack() {
        try {
            Thread main = Looper.getMainLooper().getThread();
            // Sampled while the tick is still pending, so the main thread is usually still inside
            // the blocking call.
            StackTraceElement[] stack = main.getStackTrace();
            StringBuilder sb = new StringBuilder(2048);
            sb.append("\"").append(main.getName()).append("\" tid=").append(main.getId()).append('\n');
            for (StackTraceElement frame : stack) {
                sb.append("    at ").append(frame).append('\n');
            }
            return sb.toString();
        } catch (Throwable t) {
            // Returns text instead of throwing, so the report is still written.
            return "main-stack capture failed: " + t.getMessage();
        }
    }

    /** All-threads dump, excluding the main thread (captured separately). */
    private static String captureAllThreadStacks() {
        try {
            Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
            StringBuilder sb = new StringBuilder(8192);
            for (Map.Entry<Thread, StackTraceElement[]> entry : all.entrySet()) {
                Thread t = entry.getKey();
                // The main thread is skipped because its stack is already in the separate
                // main-stack section.
                if (t == Looper.getMainLooper().getThread()) continue;
                sb.append("\"").append(t.getName()).append("\" tid=").append(t.getId())
                        .append(" state=").append(t.getState()).append('\n');
                for (StackTraceElement frame : entry.getValue()) {
                    sb.append("    at ").append(frame).append('\n');
                }
                sb.append('\n');
            }
            return sb.toString();
        } catch (Throwable t) {
            return "all-stacks capture failed: " + t.getMessage();
        }
    }

    // ── Foreground/background gate (main thread) ──

    private static final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            // Resumes and pauses are counted so that switching between the app's own activities
            // does not toggle the gate.
            resumedActivities++;
            if (!foreground) {
                foreground = true;
                // Any marker left from before the background period is dropped, and the grace
                // period starts from this resume.
                pendingTickPostedAt = 0L;
                lastForegroundAt = lastMainTickAt = android.os.SystemClock.elapsedRealtime();
                Log.d(TAG, "Foreground — detection resumed");
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Clamped at zero so an unmatched pause cannot drive the count negative.
            if (resumedActivities > 0) resumedActivities--;
            if (resumedActivities == 0 && foreground) {
                foreground = false;
                // Time spent in the background must not count as stall time after the app returns.
                pendingTickPostedAt = 0L;
                Log.d(TAG, "Background — detection paused");
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
