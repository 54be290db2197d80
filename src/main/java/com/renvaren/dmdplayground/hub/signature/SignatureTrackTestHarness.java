/*
 * Runs a scripted end-to-end check of signature-track coverage tracking on a private worker
 * thread. It finds the GPX file bound to one signature-track id, samples its centerline, starts
 * the shared tracker and replays each sample as a GPS fix. It then reads the tracker's store to
 * judge coverage and to wait for server confirmation. Each stage becomes a numbered step through
 * recordStep, which both logs it and forwards it to the ResultListener. Every exit path of doRun
 * ends in summarise, which reports the totals and stops the thread.
 */
package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.renvaren.dmdplayground.ModulesManager;
import com.renvaren.dmdplayground.hub.SignatureTrackApi;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Developer-only end-to-end smoke test for the signature-track on-device
 * completion detection pipeline.
 *
 * <p>What it exercises:
 *
 * <ol>
 *   <li>Find a GpxFile in {@code ModulesManager.gpxDataStore} that carries
 *       the supplied {@code signatureTrackId}</li>
 *   <li>Sample its polyline into centerline points via
 *       {@link CenterlineSampler}</li>
 *   <li>Call {@code tracker.onNavigationStarted(file)} — initialises state</li>
 *   <li>Feed each centerline point as a fake GPS fix, sleeping briefly
 *       between fixes</li>
 *   <li>Verify {@code coveragePct() ≥ 80} after the feed</li>
 *   <li>Stop navigation and wait for the stored state to show server
 *       confirmed completion</li>
 *   <li>Optionally call {@code postReport} so the admin queue sees a
 *       {@code [automated test]} entry</li>
 * </ol>
 *
 * <p>The harness reports progress via the {@link ResultListener} callback,
 * which fires once per step on the harness's own worker thread. UI code is
 * responsible for marshaling to the UI thread.
 */
public class SignatureTrackTestHarness {

    public static final String TAG = "sigtrack-test";
    /** Wall-clock interval between injected fake GPS fixes. */
    private static final long SAMPLE_INTERVAL_MS = 50L;
    /** Total wait time the test allows for server completion confirmation. */
    private static final long COMPLETION_TIMEOUT_MS = 60_000L;

    /**
     * Both callbacks run on the harness thread. onStep fires once per recordStep call, and
     * onComplete fires once from summarise with the same list the harness appended to. Exceptions
     * thrown by either callback are swallowed.
     */
    public interface ResultListener {
        void onStep(int stepNumber, String name, boolean passed, String details);
        void onComplete(int passedCount, int totalCount, List<StepResult> steps);
    }

    /**
     * Immutable record of one step as passed to onStep; step 7 appears only when a report was
     * requested.
     */
    public static final class StepResult {
        public final int stepNumber;
        public final String name;
        public final boolean passed;
        public final String details;
        StepResult(int n, String name, boolean passed, String details) {
            this.stepNumber = n;
            this.name = name;
            this.passed = passed;
            this.details = details;
        }
    }

    private final Context context;
    private final ModulesManager modules;
    private final String sigTrackId;
    private final boolean submitReport;
    private final ResultListener listener;
    private final HandlerThread thread;
    private final Handler worker;
    /**
     * Appended in step order, only on the worker thread, and handed to onComplete without being
     * copied.
     */
    private final List<StepResult> results = new ArrayList<>();

    /**
     * Instances come only from run, and each gets its own daemon HandlerThread, so runs never
     * share results and the thread does not keep the process alive.
     */
    private SignatureTrackTestHarness(Context ctx, ModulesManager modules,
                                       String sigTrackId, boolean submitReport,
                                       ResultListener listener) {
        this.context = ctx.getApplicationContext();
        this.modules = modules;
        this.sigTrackId = sigTrackId;
        this.submitReport = submitReport;
        this.listener = listener;
        this.thread = new HandlerThread("SigTrackTest");
        this.thread.setDaemon(true);
        this.thread.start();
        this.worker = new Handler(thread.getLooper());
    }

    /**
     * Kick off the end-to-end test. Returns immediately; results arrive via
     * {@link ResultListener}. Safe to call from the UI thread.
     */
    public static void run(Context ctx, ModulesManager modules, String sigTrackId,
                            boolean submitReport, ResultListener listener) {
        SignatureTrackTestHarness h = new SignatureTrackTestHarness(
                ctx, modules, sigTrackId, submitReport, listener);
        // doRun is posted rather than called so that its blocking sleeps and waits happen on the
        // harness thread, not on the caller's.
        h.worker.post(h::doRun);
    }

    private void doRun() {
        Log.i(TAG, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        Log.i(TAG, "║ SigTrack test harness — start");
        Log.i(TAG, "║ target sig_track_id=" + sigTrackId);
        Log.i(TAG, "║ submitReport=" + submitReport);
        Log.i(TAG, "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // ── Step 1: locate the GpxFile ────────────────────────────────────
        GpxFile file = findFileBySigId(sigTrackId);
        // A missing file ends the run before any tracker call, so tracker state is left untouched.
        if (file == null) {
            recordStep(1, "find file in gpxDataStore by sig id", false,
                    "no GpxFile in store has signatureTrackId=" + sigTrackId);
            summarise();
            return;
        }
        recordStep(1, "find file in gpxDataStore by sig id", true,
                "found '" + file.getName() + "' fileId=" + file.getId());

        // ── Step 2: sample the polyline ───────────────────────────────────
        List<double[]> geom = CenterlineSampler.flatten(file);
        // This list drives the fake fixes in step 4, so its size sets how many fixes are fed.
        List<double[]> samples = CenterlineSampler.sample(geom);
        if (samples.isEmpty()) {
            recordStep(2, "centerline sampled", false, "0 samples — file has no usable polyline");
            summarise();
            return;
        }
        recordStep(2, "centerline sampled", true,
                samples.size() + " samples @ 50.0 m spacing");

        // ── Step 3: arm the tracker ───────────────────────────────────────
        SignatureTrackProgressTracker tracker = modules != null
                ? modules.getSignatureTrackTracker() : null;
        if (tracker == null) {
            recordStep(3, "arm tracker", false, "ModulesManager.getSignatureTrackTracker() returned null");
            summarise();
            return;
        }
        // onNavigationStarted only posts initialisation to the tracker's worker, so the harness
        // polls the store every 50 ms for up to 5 s (about 100 reads) until a state file for this
        // id can be loaded.
        tracker.onNavigationStarted(file);
        // Wait for the worker-thread init to run. Loop on store read.
        SignatureTrackProgressState initial = null;
        long deadline = System.currentTimeMillis() + 5_000L;
        while (System.currentTimeMillis() < deadline) {
            initial = tracker.getStore().load(sigTrackId);
            if (initial != null) break;
            sleep(50L);
        }
        if (initial == null) {
            recordStep(3, "arm tracker", false,
                    "tracker did not persist a state file after onNavigationStarted within 5000ms (centerline sampling stalled?)");
            summarise();
            return;
        }
        recordStep(3, "arm tracker", true,
                "state file present, " + initial.totalSamples() + " samples, "
                + String.format(Locale.US, "%.1f%% pre-existing coverage", initial.coveragePct()));

        // ── Step 4: feed fake GPS fixes ───────────────────────────────────
        long feedStart = System.currentTimeMillis();
        // Each fix is placed exactly on a sample, so its distance to that sample is 0 m, inside
        // the tracker's 100 m cover radius. With altitude 0.0 and a current timestamp, the tracker
        // stores trail entries as lat, lon, 0.0 and time. The tracker drops fixes when it has no
        // active state or considers the activity paused. At 50 ms per fix, 200 samples take at
        // least 10 s.
        for (int i = 0; i < samples.size(); i++) {
            double[] s = samples.get(i);
            Location loc = new Location("sigtrack-test");
            loc.setLatitude(s[0]);
            loc.setLongitude(s[1]);
            loc.setAltitude(0.0);
            loc.setAccuracy(5.0f);
            loc.setTime(System.currentTimeMillis());
            tracker.onGpsUpdate(loc);
            sleep(SAMPLE_INTERVAL_MS);
        }
        long feedElapsed = System.currentTimeMillis() - feedStart;
        recordStep(4, "synthetic GPS feed", true,
                samples.size() + " samples in " + feedElapsed + " ms");

        // Give the debounced saver a moment to flush
        sleep(500L);

        // ── Step 5: verify coverage ≥ 80 % ────────────────────────────────
        SignatureTrackProgressState afterFeed = tracker.getStore().load(sigTrackId);
        double cov = afterFeed != null ? afterFeed.coveragePct() : 0.0;
        boolean covPass = cov >= 80.0;
        recordStep(5, "coverage crossed threshold", covPass,
                String.format(Locale.US, "local coverage=%.1f%%, threshold=%d%%",
                        cov, afterFeed != null ? afterFeed.serverThreshold : 80));

        // ── Step 6: stop navigation (flushes final state + completion fire) ─
        tracker.onNavigationStopped(0L);

        // Poll the stored state until the server confirms completion or the
        // timeout passes.
        long waitDeadline = System.currentTimeMillis() + COMPLETION_TIMEOUT_MS;
        // The harness does not send a completion itself; it only watches the stored state for
        // isServerCompleted. It polls every 500 ms until 60 s have elapsed, about 120 reads.
        SignatureTrackProgressState lastState = null;
        boolean serverCompleted = false;
        while (System.currentTimeMillis() < waitDeadline) {
            sleep(500L);
            lastState = tracker.getStore().load(sigTrackId);
            if (lastState != null && lastState.isServerCompleted()) {
                serverCompleted = true;
                break;
            }
        }
        // lastState is non-null whenever serverCompleted is true, because the flag is set only
        // after a non-null check.
        recordStep(6, "completion POST + server confirm", serverCompleted,
                serverCompleted
                        ? "server_completed_at=" + lastState.serverCompletedAt
                          + " best_coverage_pct=" + String.format(Locale.US, "%.1f", lastState.bestCoveragePct)
                        : "timeout after " + (COMPLETION_TIMEOUT_MS / 1000) + "s waiting for server_completed_at");

        // ── Step 7: optional report POST ──────────────────────────────────
        if (submitReport) {
            // Step 7 is recorded only on this branch; when it is skipped, a run that gets this far
            // totals six steps.
            postTestReport(file);
        } else {
            Log.i(TAG, "║ 7. report POST              ── SKIP (submitReport=false)");
        }

        summarise();
    }

    /** Posts a test report and records the outcome as step 7. Waits up to
     *  15 s for the callback. */
    private void postTestReport(GpxFile file) {
        if (modules == null) {
            recordStep(7, "report POST", false, "modules null");
            return;
        }
        SignatureTrackApi api = modules.getSignatureTrackApi();
        if (api == null) {
            recordStep(7, "report POST", false, "SignatureTrackApi null");
            return;
        }
        SignatureTrackApi.ReportRequest req = new SignatureTrackApi.ReportRequest(
                sigTrackId, "other",
                "[automated test] DMD-Next sig-track integration probe. Please disregard / mark solved.");
        // One-element arrays let the anonymous callback write its results, and done doubles as the
        // monitor that the callback notifies.
        final boolean[] done = {false};
        final boolean[] success = {false};
        final String[] details = {""};
        api.postReport(req, new SignatureTrackApi.ReportCallback() {
            @Override
            public void onSuccess(SignatureTrackApi.ReportResponse r) {
                success[0] = true;
                details[0] = "report_id=" + r.reportId;
                synchronized (done) { done[0] = true; done.notifyAll(); }
            }
            @Override
            public void onError(int httpCode, String err) {
                success[0] = false;
                details[0] = "http=" + httpCode + " err=" + err;
                synchronized (done) { done[0] = true; done.notifyAll(); }
            }
        });
        // Checking done before waiting covers a callback that already ran. If no callback arrives
        // within 15 s, step 7 records a failure with empty details. Interruption is treated the
        // same way.
        synchronized (done) {
            try {
                if (!done[0]) done.wait(15_000L);
            } catch (InterruptedException ignored) {}
        }
        recordStep(7, "report POST", success[0], details[0]);
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private void summarise() {
        // quitSafely at the end lets already-due messages finish before the looper stops, so a
        // harness cannot run again after summarise.
        int passed = 0;
        for (StepResult r : results) if (r.passed) passed++;
        Log.i(TAG, "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        Log.i(TAG, String.format(Locale.US, "║ SUMMARY: %d/%d passed", passed, results.size()));
        Log.i(TAG, "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        if (listener != null) {
            try {
                listener.onComplete(passed, results.size(), results);
            } catch (Throwable ignored) {}
        }
        thread.quitSafely();
    }

    /**
     * Reads the private gpxDataStore field by reflection and calls its getAllFiles; the first file
     * whose signature-track id equals sigId wins. Any failure is caught, logged and turned into
     * null, which step 1 reports as not found. This includes a missing field or method, a wrong
     * element type and a null sigId.
     */
    private GpxFile findFileBySigId(String sigId) {
        if (modules == null) return null;
        // ModulesManager doesn't expose the underlying dataStore directly;
        // walk via reflection. Acceptable for a dev-only test harness.
        try {
            Field f = modules.getClass().getDeclaredField("gpxDataStore");
            f.setAccessible(true);
            Object store = f.get(modules);
            if (store == null) return null;
            java.lang.reflect.Method getAll = store.getClass().getMethod("getAllFiles");
            Object result = getAll.invoke(store);
            if (result == null) return null;
            for (GpxFile candidate : (List<GpxFile>) result) {
                if (candidate == null) continue;
                if (sigId.equals(candidate.getSignatureTrackId())) {
                    return candidate;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "reflection lookup failed: " + t.getMessage());
        }
        return null;
    }

    /**
     * The name is padded to 30 characters so the PASS/FAIL columns line up, and failures log at
     * warn level. Listener exceptions are swallowed so a faulty UI callback cannot stop the run.
     */
    private void recordStep(int n, String name, boolean passed, String details) {
        StepResult r = new StepResult(n, name, passed, details);
        results.add(r);
        String tag = passed ? "── PASS" : "── FAIL";
        String msg = String.format(Locale.US, "║ %d. %-30s %s   %s", n, name, tag, details);
        if (passed) Log.i(TAG, msg); else Log.w(TAG, msg);
        if (listener != null) {
            try { listener.onStep(n, name, passed, details); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Interruption is swallowed and the interrupt flag is cleared, so the run carries on with
     * whatever wait remains.
     */
    private void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
