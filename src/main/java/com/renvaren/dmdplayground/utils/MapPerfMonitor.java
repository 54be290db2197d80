package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Detects and reports jank in the map rendering path so it can be remotely
 * diagnosed beyond the on-screen FPS counter.
 * <p>
 * Two independent detectors watch the main thread:
 * <ul>
 *     <li><b>Stall watchdog</b> - a separate HandlerThread posts a tiny ping
 *         to the main thread, which increments a heartbeat counter when it
 *         actually runs, then waits 350ms and compares the counter. If it has
 *         not advanced, the main thread was blocked long enough for frames
 *         to stall, and the main-thread stack is sampled immediately, so the
 *         blocked frame is usually captured still blocked. The next ping
 *         follows 300ms later.</li>
 *     <li><b>Sustained low FPS</b> - the frame clock is watched via
 *         {@link Choreographer}; windows of ~2s whose rate falls below 30fps
 *         are reported once on entry (not once per window). A gap of more
 *         than 500ms between frames restarts the window, so an idle map that
 *         stops producing frames is not counted as jank.</li>
 * </ul>
 * <p>
 * Reporting is signature-deduplicated (top stack frames + event type) and
 * capped, so a persistent jank event produces a bounded number of reports
 * rather than a flood. Every report carries the offending main-thread stack,
 * GC activity since the last report, Java + native heap, live thread count,
 * a caller-supplied context string, and device info.
 * <p>
 * Reports are only produced while an activity of the app is started.
 */
public final class MapPerfMonitor {

    private static final String TAG = "MapPerf";

    // A main thread that misses a whole 350ms window is a clearly
    // perceptible stall.
    private static final long STALL_THRESHOLD_MS = 350L;
    /**
     * One cycle is a 350 ms wait plus this 300 ms delay, so a ping is sent roughly every 650 ms.
     */
    private static final long PING_INTERVAL_MS = 300L;
    // Sustained-low-fps threshold, its measuring window, and the frame gap
    // that restarts the low-fps detector (Choreographer-delivered frame times).
    private static final double LOW_FPS_FLOOR = 30.0;
    /**
     * For example, frames every 50 ms close the window on the 40th frame: 40 × 1e9 / 2e9 = 20 fps,
     * which is below the floor and gets reported.
     */
    private static final long LOW_FPS_WINDOW_NS = 2_000_000_000L;
    private static final long IDLE_GAP_NS = 500_000_000L;

    // Reports are rare-event captures, not a metrics stream.
    private static final int MAX_REPORTS_PER_SESSION = 8;

    /** Signatures already reported; also the lock guarding {@link #reportCount}. */
    private static final Set<Integer> reportedSignatures = new HashSet<>();
    /**
     * Read and written only while holding the reportedSignatures lock.
     */
    private static int reportCount = 0;

    /**
     * One remote-actionable jank observation.
     * <p>
     * {@code type} is one of STALL / LOW_FPS.
     * For STALL, {@code metricMs} is the stall threshold and {@code fps} is NaN.
     * For LOW_FPS, {@code fps} is the measured rate across the measuring
     * window and {@code metricMs} is that window's span.
     * <p>
     * {@code gcCountDelta} / {@code gcTimeMsDelta} cover the interval since
     * the previous report.
     */
    public static final class JankReport {
        public final String type;
        public final long metricMs;
        public final double fps;
        public final int gcCountDelta;
        public final long gcTimeMsDelta;
        public final long javaUsedMb;
        public final long javaMaxMb;
        public final long nativeMb;
        public final int threadCount;
        public final String context;
        public final String device;
        /** The offending main-thread stack, one "    at ..." line per frame. */
        public final String mainStack;

        JankReport(String type, long metricMs, double fps,
                   int gcCountDelta, long gcTimeMsDelta,
                   long javaUsedMb, long javaMaxMb, long nativeMb, int threadCount,
                   String context, String device, String mainStack) {
            this.type = type;
            this.metricMs = metricMs;
            this.fps = fps;
            this.gcCountDelta = gcCountDelta;
            this.gcTimeMsDelta = gcTimeMsDelta;
            this.javaUsedMb = javaUsedMb;
            this.javaMaxMb = javaMaxMb;
            this.nativeMb = nativeMb;
            this.threadCount = threadCount;
            this.context = context;
            this.device = device;
            this.mainStack = mainStack;
        }
    }

    public interface Reporter {
        void report(JankReport report);
    }
    private static volatile boolean installed = false;
    private static volatile boolean foreground = false;

    // Observations from the first seconds after install are ignored so that
    // startup work is not reported as jank.
    private static final long WARMUP_MS = 8_000L;
    /**
     * Written once in install, before the detector threads are started.
     */
    private static long installedAtMs = 0L;

    private static volatile Supplier<String> contextSupplier;
    /**
     * Until replaced, reports go to logcat.
     */
    private static volatile Reporter reporter = MapPerfMonitor::logReport;

    private MapPerfMonitor() {
    }

    /**
     * Install the detectors once per process; later calls do nothing.
     */
    public static void install(Application application) {
        if (installed) return;
        installed = true;
        installedAtMs = SystemClock.uptimeMillis();
        // Baselines so that the first report's GC deltas cover the time since install.
        lastGcCount = gcStat("art.gc.gc-count");
        lastGcTimeMs = gcStat("art.gc.gc-time");
        trackForeground(application);
        startStallWatchdog();
        startFrameMonitor();
        Log.d(TAG, "installed");
    }

    /**
     * Supplies the context string that is attached to every report. Called
     * from the detecting thread; exceptions are caught and recorded in the
     * report instead.
     */
    public static void setContextSupplier(Supplier<String> supplier) {
        contextSupplier = supplier;
    }

    public static void setReporter(Reporter r) {
        // A null reporter is ignored and the current one is kept.
        if (r != null) reporter = r;
    }

    // ── Foreground gating: only watch while the app is on screen ──

    private static void trackForeground(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int started = 0;

            @Override public void onActivityStarted(Activity a) {
                // Foreground means at least one activity is started. It becomes true on the first
                // start only.
                if (++started == 1) foreground = true;
            }

            @Override public void onActivityStopped(Activity a) {
                // Clamped so an extra stop cannot leave the count negative.
                if (--started <= 0) {
                    started = 0;
                    foreground = false;
                }
            }

            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    // ── Stall watchdog ──

    private static void startStallWatchdog() {
        final Handler main = new Handler(Looper.getMainLooper());
        final Thread mainThread = Looper.getMainLooper().getThread();
        final AtomicLong mainCounter = new AtomicLong(0);

        // The counter advances only when the main thread actually runs the ping.
        final Runnable tickOnMain = mainCounter::incrementAndGet;

        HandlerThread watcherThread = new HandlerThread("MapPerfWatchdog");
        watcherThread.start();
        final Handler watch = new Handler(watcherThread.getLooper());

        watch.post(new Runnable() {
            long lastCounter = 0;
            boolean stallActive = false;

            @Override public void run() {
                try {
                    // A ping is posted every cycle even if earlier ones are still queued. Any of
                    // them running advances the counter.
                    main.post(tickOnMain);
                    // Give the main thread a full window to get back to us.
                    try { Thread.sleep(STALL_THRESHOLD_MS); } catch (InterruptedException ie) { return; }

                    long now = mainCounter.get();
                    // Both values start at 0, so a first window in which the ping never ran is a
                    // stall.
                    if (now == lastCounter) {
                        // Missed the whole window: the main thread is blocked now,
                        // and this sample is the most useful stack we will get.
                        if (!stallActive) {
                            // One report per continuous stall. The flag resets only once the
                            // counter advances again.
                            stallActive = true;
                            maybeReport("STALL", STALL_THRESHOLD_MS, Double.NaN,
                                    mainThread.getStackTrace());
                        }
                    } else {
                        lastCounter = now;
                        stallActive = false;
                    }
                } catch (Throwable t) {
                    // The watchdog must never die; swallow and keep polling.
                }
                // Rescheduled outside the try, so a thrown error never ends the polling chain.
                watch.postDelayed(this, PING_INTERVAL_MS);
            }
        });
    }

    // ── Sustained-low-FPS detector ──

    private static void startFrameMonitor() {
        // Choreographer instances are per thread. Fetching one on the main looper ties the
        // callbacks to the main thread's frames.
        new Handler(Looper.getMainLooper()).post(() ->
                Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            long lastFrameNs = 0;
            long windowStartNs = 0;
            int framesInWindow = 0;
            boolean lowFpsActive = false;

            @Override public void doFrame(long frameTimeNanos) {
                try {
                    // The very first frame only seeds the window.
                    if (lastFrameNs != 0) {
                        if (frameTimeNanos - lastFrameNs > IDLE_GAP_NS) {
                            // Rendering paused: restart the window instead of
                            // counting the gap as slow frames.
                            windowStartNs = frameTimeNanos;
                            framesInWindow = 0;
                            lowFpsActive = false;
                        } else {
                            // Counts frames after the window's start frame, which itself is not
                            // counted.
                            int frames = ++framesInWindow;
                            long spanNs = frameTimeNanos - windowStartNs;
                            if (spanNs >= LOW_FPS_WINDOW_NS) {
                                double fps = frames * 1E9 / spanNs;
                                if (fps < LOW_FPS_FLOOR) {
                                    if (!lowFpsActive) {
                                        lowFpsActive = true;
                                        maybeReport("LOW_FPS", spanNs / 1_000_000L, fps,
                                                Looper.getMainLooper().getThread().getStackTrace());
                                    }
                                } else {
                                    lowFpsActive = false;
                                }
                                // The closing frame becomes the start of the next window and is
                                // not counted again.
                                windowStartNs = frameTimeNanos;
                                framesInWindow = 0;
                            }
                        }
                    } else {
                        windowStartNs = frameTimeNanos;
                    }
                    lastFrameNs = frameTimeNanos;
                } catch (Throwable t) {
                    // Never let a sampler error kill the callback loop.
                }
                // Frame callbacks fire once, so the callback re-registers every frame, including
                // after an error.
                Choreographer.getInstance().postFrameCallback(this);
            }
        }));
    }

    private static void maybeReport(String type, long metricMs, double fps, StackTraceElement[] stack) {
        // Warm-up grace period: ignore observations from the first few
        // seconds after install (see WARMUP_MS).
        if (SystemClock.uptimeMillis() - installedAtMs < WARMUP_MS) return;
        if (!foreground) return;
        synchronized (reportedSignatures) {
            if (reportCount >= MAX_REPORTS_PER_SESSION) return;
            // The same type plus the same top stack frames is reported at most once per session.
            if (!reportedSignatures.add(signatureOf(type, stack))) return;
            // The slot is taken before the report is built, so a reporter that throws still uses
            // up one of the 8.
            reportCount++;
        }

        // GC activity since the previous report (ART exposes these stats
        // process-wide).
        long gcCount = gcStat("art.gc.gc-count");
        long gcTimeMs = gcStat("art.gc.gc-time");
        // Clamped at zero, because gcStat returns 0 when a stat is unavailable, which would make
        // the delta negative.
        int gcCountDelta = (int) Math.max(0, gcCount - lastGcCount);
        long gcTimeDelta = Math.max(0, gcTimeMs - lastGcTimeMs);
        lastGcCount = gcCount;
        lastGcTimeMs = gcTimeMs;

        Runtime rt = Runtime.getRuntime();
        // Integer division truncates, so 1.9 MB reads as 1.
        long javaUsedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long javaMaxMb = rt.maxMemory() / (1024 * 1024);
        long nativeMb = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);

        String ctx;
        try {
            Supplier<String> supplier = contextSupplier;
            // Runs on whichever thread detected the event: the watchdog thread for STALL, the main
            // thread for LOW_FPS.
            ctx = supplier != null ? supplier.get() : "unknown";
        } catch (Throwable t) {
            ctx = "context-error: " + t.getMessage();
        }

        String device = Build.MODEL + " / Android " + Build.VERSION.RELEASE;
        JankReport report = new JankReport(
                type, metricMs, fps,
                gcCountDelta, gcTimeDelta,
                javaUsedMb, javaMaxMb, nativeMb, Thread.activeCount(),
                ctx, device, formatStack(stack));
        try {
            reporter.report(report);
        } catch (Throwable t) {
            Log.w(TAG, "reporter threw", t);
        }
    }

    // ── Remote-actionable report ──
    private static long lastGcCount = 0;
    private static long lastGcTimeMs = 0;

    private static void logReport(JankReport r) {
        StringBuilder sb = new StringBuilder(512);
        sb.append("⚠ MAP JANK [").append(r.type);
        // LOW_FPS shows the measured rate. STALL shows the threshold in ms.
        if ("LOW_FPS".equals(r.type)) {
            sb.append(' ').append(String.format(Locale.US, "%.1f fps", r.fps));
        } else {
            sb.append(' ').append(r.metricMs).append("ms");
        }
        sb.append("]\n  context: ").append(r.context);
        sb.append("\n  gc: +").append(r.gcCountDelta).append(" collections / +")
                .append(r.gcTimeMsDelta).append("ms since last report")
                .append(";  heap ").append(r.javaUsedMb).append('/').append(r.javaMaxMb)
                .append("MB java, ").append(r.nativeMb).append("MB native")
                .append(";  threads=").append(r.threadCount);
        sb.append("\n  device: ").append(r.device);
        sb.append("\n  main-thread stack:\n").append(r.mainStack);
        Log.w(TAG, sb.toString());
    }

    private static long gcStat(String key) {
        try {
            // A missing or unparseable stat yields 0.
            return Long.parseLong(Debug.getRuntimeStat(key));
        } catch (Throwable t) {
            return 0L;
        }
    }

    // ── Helpers ──

    private static int signatureOf(String type, StackTraceElement[] stack) {
        // Uses the type plus at most the top 8 frames. A null stack hashes the type alone.
        int h = type.hashCode();
        if (stack != null) {
            for (int i = 0, n = Math.min(stack.length, 8); i < n; i++) {
                h = h * 31 + String.valueOf(stack[i]).hashCode();
            }
        }
        return h;
    }

    private static String formatStack(StackTraceElement[] stack) {
        // A null or empty stack yields a placeholder line instead of an empty section.
        if (stack == null || stack.length == 0) return "    (unavailable)";
        StringBuilder sb = new StringBuilder(256);
        // At most 16 frames are listed. For example, 40 frames give 16 lines plus "… 24 more".
        int max = Math.min(stack.length, 16);
        for (int i = 0; i < max; i++) {
            sb.append("    at ").append(stack[i]).append('\n');
        }
        if (stack.length > max) {
            sb.append("    … ").append(stack.length - max).append(" more");
        }
        return sb.toString();
    }
}
