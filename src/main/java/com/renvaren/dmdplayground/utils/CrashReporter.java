/*
 * Installs itself as the process's default uncaught-exception handler and writes every kind of
 * diagnostic report through one path, writeReport. writeReport wraps a caller's payload with app
 * and device facts, the breadcrumb ring and a snapshot from each registered StateSnapshotter, then
 * saves it as a JSON file. install must run first; until it stores the Application, reports are
 * dropped with a warning and no files are listed. Filters, snapshotters and breadcrumbs are static
 * and may be touched from any thread. The folder keeps at most fifty files and empties when
 * sharePending hands them to the share sheet.
 */
package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide crash and diagnostics reporting.
 * <p>
 * {@link #install} makes this the default uncaught-exception handler. A crash that no
 * {@link Filter} claims is written as a report file and then handed to the previous handler
 * (which ends the process as usual). A crash a filter claims is only logged by the filter:
 * its background thread ends without taking the process down, and on the main thread the
 * looper is resumed when {@link #installMainLooperGuard()} was called.
 * <p>
 * Besides crashes, freeze (watchdog), GPX rebuild cost, group/LoRa and hub auth reports are
 * written the same way. Every report carries the app and device, the last breadcrumbs and
 * the state of the registered {@link StateSnapshotter}s. Reports are JSON files in
 * {@code files/crash_reports/} and stay there until the rider sends them from the settings
 * ({@link #sharePending}).
 */
public final class CrashReporter {

    private static final String TAG = "CrashReporter";

    private static final String PREFS_NAME = "crash_reporter";
    private static final String KEY_DEV_DEVICE = "dev_device";
    private static final String REPORT_DIR = "crash_reports";

    /**
     * Beyond this many, the oldest breadcrumbs are dropped first.
     */
    private static final int MAX_BREADCRUMBS = 64;
    /** Oldest pending reports are deleted beyond this many. */
    private static final int MAX_PENDING_REPORTS = 50;

    /** Decides whether a crash is a known, benign one. */
    public interface Filter {
        /** @return true to suppress the report (and the crash) for this throwable */
        boolean suppress(Thread thread, Throwable error);
    }

    /** Adds a component's state to every report. Runs on the reporting thread. */
    public interface StateSnapshotter {
        void snapshot(JSONObject object) throws JSONException;
    }

    private static volatile Application app;
    /**
     * The handler that was the default before install. Crashes that reach the end of
     * handleUncaught are passed on to it.
     */
    private static Thread.UncaughtExceptionHandler previousHandler;
    /**
     * A single fixed instance, so install can tell by identity whether the current default is
     * already this reporter.
     */
    private static final Thread.UncaughtExceptionHandler HANDLER = CrashReporter::handleUncaught;
    private static volatile boolean mainLooperGuard;
    private static volatile boolean devDevice;
    private static volatile boolean inPictureInPicture;

    /**
     * Copy-on-write lists let the crash thread iterate while other threads add or remove entries,
     * without locking.
     */
    private static final List<Filter> filters = new CopyOnWriteArrayList<>();
    private static final List<StateSnapshotter> snapshotters = new CopyOnWriteArrayList<>();
    /**
     * ArrayDeque has no locking of its own, so every access is inside synchronized(breadcrumbs).
     */
    private static final ArrayDeque<String> breadcrumbs = new ArrayDeque<>();

    private CrashReporter() { }

    // ── Set-up ──

    /** Installs the uncaught-exception handler and reads the dev-device flag. */
    public static void install(Application application) {
        app = application;
        // Read once here. setDevDevice later changes only the in-memory flag and writes nothing
        // back.
        devDevice = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_DEV_DEVICE, false);
        // A second install (a new Application in the same process) keeps the original handler
        // as the one to chain to, not this reporter itself.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != HANDLER) previousHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(HANDLER);
    }

    /** Adds a filter for known, benign crashes; see {@link Filter}. */
    public static void addFilter(Filter filter) {
        filters.add(filter);
    }

    /**
     * Lets a filtered exception on the main thread resume the main looper instead of ending
     * the process. Unfiltered main-thread exceptions still crash.
     */
    public static void installMainLooperGuard() {
        mainLooperGuard = true;
    }

    // ── State carried by reports ──

    /** Records a short event; the last {@value #MAX_BREADCRUMBS} go with each report. */
    public static void breadcrumb(String category, String message) {
        // The line is formatted before taking the lock, so the lock covers only the deque update.
        String line = timestamp(System.currentTimeMillis()) + " [" + category + "] " + message;
        synchronized (breadcrumbs) {
            // Example: with 64 lines stored, the 65th first removes the oldest, so the size never
            // exceeds 64.
            if (breadcrumbs.size() >= MAX_BREADCRUMBS) breadcrumbs.removeFirst();
            breadcrumbs.addLast(line);
        }
    }

    public static void setInPictureInPicture(boolean inPip) {
        inPictureInPicture = inPip;
    }

    /** Marks reports from this device as coming from a developer's device. */
    public static void setDevDevice(boolean dev) {
        devDevice = dev;
    }

    public static void registerSnapshotter(StateSnapshotter snapshotter) {
        snapshotters.add(snapshotter);
    }

    public static void unregisterSnapshotter(StateSnapshotter snapshotter) {
        snapshotters.remove(snapshotter);
    }

    // ── Crash handling ──

    private static void handleUncaught(Thread thread, Throwable error) {
        // A filtered error has three outcomes. On a background thread, the thread just ends. On
        // the main thread with the guard on, the loop is re-entered. On the main thread without
        // the guard, it falls through and is reported and passed on like any other crash.
        if (isFiltered(thread, error)) {
            if (thread == Looper.getMainLooper().getThread()) {
                if (mainLooperGuard) {
                    // The exception unwound the main loop; keep serving the main queue.
                    Looper.loop();
                    return;
                }
            } else {
                // The filter has logged it; the background thread simply ends.
                return;
            }
        }
        // Report writing is wrapped so that any failure still reaches the previous handler below.
        try {
            JSONObject payload = new JSONObject();
            payload.put("thread", thread.getName());
            payload.put("exception", error.getClass().getName());
            payload.put("message", error.getMessage());
            payload.put("stack", stackTrace(error));
            writeReport("crash", null, payload);
        } catch (Throwable t) {
            Log.e(TAG, "Could not write crash report", t);
        }
        Thread.UncaughtExceptionHandler previous = previousHandler;
        // When there was no previous handler, nothing more happens here.
        if (previous != null) previous.uncaughtException(thread, error);
    }

    private static boolean isFiltered(Thread thread, Throwable error) {
        for (Filter f : filters) {
            try {
                // The first filter that returns true decides. A filter that throws counts as
                // false, and the remaining filters are still asked.
                if (f.suppress(thread, error)) return true;
            } catch (Throwable t) {
                Log.w(TAG, "Crash filter failed", t);
            }
        }
        return false;
    }

    // ── Report writers ──

    /** Main thread blocked for {@code stalledMs}; stacks as captured by the watchdog. */
    public static void writeFreezeReport(long stalledMs, String mainThreadStack,
                                         String allThreadStacks, boolean inResumeGrace) {
        // Every failure is caught and logged, so the watchdog that calls this never receives an
        // exception.
        try {
            JSONObject payload = new JSONObject();
            payload.put("stalled_ms", stalledMs);
            payload.put("in_resume_grace", inResumeGrace);
            payload.put("main_stack", mainThreadStack);
            payload.put("all_threads", allThreadStacks);
            writeReport("freeze", null, payload);
        } catch (Throwable t) {
            Log.e(TAG, "Could not write freeze report", t);
        }
    }

    /** Costly GPX line rebuild (GpxProgressTracker). */
    public static void writeGpxRebuildReport(JSONObject details) {
        // The caller's JSON becomes the payload unchanged. kind stays null, so the file name is
        // just the type and the time.
        writeReport("gpx_rebuild", null, details);
    }

    /** Group ride / LoRa diagnostics of the given kind (e.g. "lora_ride_summary"). */
    public static void writeGroupLoraReport(String kind, JSONObject details) {
        writeReport("group_lora", kind, details);
    }

    /** Hub authentication failure on the given branch (HubAuthenticator). */
    public static void writeHubAuthReport(String branch, JSONObject details) {
        writeReport("hub_auth", branch, details);
    }

    /**
     * Sends the pending reports. The hub API has no endpoint for crash reports, so they stay
     * in {@code files/crash_reports/} until the rider sends them ({@link #sharePending}).
     */
    public static void uploadPending() {
        // Only counts and logs the pending files; none are sent or deleted.
        File[] pending = listReports();
        if (pending.length > 0) {
            Log.i(TAG, pending.length + " report(s) pending; no upload endpoint, kept on disk");
        }
    }

    /**
     * Report issue: hands the app and device info with every pending report to the system's
     * share sheet (ACTION_SEND, as text) and takes the reports out of the pending folder.
     *
     * @return how many reports went
     */
    public static int sharePending(Activity activity, String chooserTitle) {
        // The list is taken before the text is built, and only these files are deleted afterwards.
        // Reports written in between stay pending.
        File[] pending = listReports();
        StringBuilder text = new StringBuilder();
        try {
            JSONObject info = new JSONObject();
            info.put("app", appInfo(activity));
            info.put("device", deviceInfo());
            info.put("dev_device", devDevice);
            // App info comes from the activity here, not from the stored Application. When install
            // has not run, no files are listed and only this header is shared.
            text.append(info.toString(2));
            for (File f : pending) {
                text.append("\n\n").append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not gather the reports", e);
            // Any read failure aborts the whole share, and nothing is deleted.
            return 0;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, chooserTitle)
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(send, chooserTitle));
        // The files are deleted as soon as the chooser is started; nothing waits for the rider to
        // finish sending.
        for (File f : pending) f.delete();
        return pending.length;
    }

    // ── Internals ──

    private static void writeReport(String type, String kind, JSONObject payload) {
        Application a = app;
        if (a == null) {
            Log.w(TAG, "Not installed; " + type + " report dropped");
            return;
        }
        try {
            JSONObject report = new JSONObject();
            long now = System.currentTimeMillis();
            report.put("type", type);
            // When given, kind appears both in the JSON and in the file name.
            if (kind != null) report.put("kind", kind);
            report.put("time", now);
            report.put("time_text", timestamp(now));
            report.put("app", appInfo(a));
            report.put("device", deviceInfo());
            report.put("dev_device", devDevice);
            report.put("in_pip", inPictureInPicture);
            report.put("payload", payload);

            JSONArray crumbs = new JSONArray();
            synchronized (breadcrumbs) {
                // Copied under the lock so breadcrumbs added while the report is built cannot
                // disturb the iteration.
                for (String c : breadcrumbs) crumbs.put(c);
            }
            report.put("breadcrumbs", crumbs);

            JSONObject state = new JSONObject();
            for (StateSnapshotter s : snapshotters) {
                try {
                    s.snapshot(state);
                } catch (Throwable t) {
                    // A failing snapshotter leaves a marker under its class name while the others
                    // still run, so the report is not lost. All snapshotters write into one shared
                    // object, so equal keys overwrite each other.
                    state.put("snapshot_error_" + s.getClass().getSimpleName(), String.valueOf(t));
                }
            }
            report.put("state", state);

            File dir = reportDir(a);
            // Example: a group_lora report of kind lora_ride_summary at time t is saved as
            // group_lora_lora_ride_summary_t.json.
            String name = type + (kind != null ? "_" + kind : "") + "_" + now + ".json";
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(report.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Trimming after every write keeps the folder bounded even if sharePending is never
            // called.
            trimPending();
            Log.i(TAG, "Report written: " + name);
        } catch (Throwable t) {
            Log.e(TAG, "Could not write " + type + " report", t);
        }
    }

    private static File reportDir(Context context) {
        File dir = new File(context.getFilesDir(), REPORT_DIR);
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /** Pending report files, oldest first. */
    private static File[] listReports() {
        Application a = app;
        if (a == null) return new File[0];
        // Only names ending in .json count as reports. listFiles returns null on an I/O error,
        // which becomes an empty array.
        File[] files = reportDir(a).listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return new File[0];
        // Sorted oldest first by modification time, which trimPending relies on to delete the
        // oldest reports.
        Arrays.sort(files, (x, y) -> Long.compare(x.lastModified(), y.lastModified()));
        return files;
    }

    private static void trimPending() {
        File[] files = listReports();
        // Example: 53 files delete indices 0 to 2, leaving 50. With 50 or fewer the bound is zero
        // or negative, and nothing is deleted.
        for (int i = 0; i < files.length - MAX_PENDING_REPORTS; i++) {
            files[i].delete();
        }
    }

    private static JSONObject appInfo(Context context) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("package", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            o.put("version_name", info.versionName);
            o.put("version_code", info.getLongVersionCode());
        } catch (Exception e) {
            o.put("version_name", "unknown");
        }
        return o;
    }

    private static JSONObject deviceInfo() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("manufacturer", Build.MANUFACTURER);
        o.put("model", Build.MODEL);
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("release", Build.VERSION.RELEASE);
        Runtime rt = Runtime.getRuntime();
        // Integer division, so the used heap rounds down to whole megabytes.
        o.put("heap_used_mb", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
        o.put("heap_max_mb", rt.maxMemory() / (1024 * 1024));
        return o;
    }

    private static String stackTrace(Throwable error) {
        StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static String timestamp(long millis) {
        // A new formatter on each call, since SimpleDateFormat must not be shared across threads.
        // The output uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
