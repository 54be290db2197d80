/*
 * Keeps the companion sideapps and this app current by reading one JSON metadata document and
 * comparing each listed version with the installed package's versionName. runUpdateCycle fetches
 * the metadata once and passes it to processSideApp for every SideApp. processSideApp resolves the
 * APK URL, decides whether to install, then calls downloadApk and installViaProxy in that order.
 * checkAppUpdate and installAppUpdate reuse the same fetch, URL-resolution, download and dispatch
 * helpers for this app's own entry. Every path runs on one shared single-thread executor, so
 * update passes and app-update calls queue behind each other and never overlap.
 */
package com.renvaren.dmdplayground.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Queries the {@code apps_proxy.php} metadata endpoint for the latest versions
 * and URLs of the companion sideapps, downloads any APK whose remote version
 * differs from the locally installed package's {@code versionName} (or that is
 * missing locally and flagged {@link SideApp#installFreshIfMissing}), and
 * dispatches the install via the
 * {@code hk.topicon.utility.packageinstallerproxy} service.
 * The same metadata carries this app's own version and APK, which the settings' App update row
 * checks ({@link #checkAppUpdate}) and installs the same way ({@link #installAppUpdate}).
 *
 * <h2>Threading</h2>
 *
 * <p>All work happens on a single-thread background {@link ExecutorService};
 * {@link #checkForUpdates} returns immediately. No-op when the proxy package
 * isn't installed on the device.
 */
public final class SideAppUpdater {

    private static final String TAG = "SideAppUpdater";

    // ───────────────────────── URLs and constants ─────────────────────────

    private static final String APPS_PROXY_URL =
            "https://app.updates.example/api/apps_proxy.php";

    /** Base URL prepended to the relative {@code path} field in the *_apk_url JSON. */
    private static final String APK_URL_BASE =
            "https://api.updates.example/storage/uploads";

    /**
     * Used both as the package probed by isSilentInstallSupported and as the package half of the
     * service component in installViaProxy, so the two always agree.
     */
    private static final String PROXY_PKG =
            "hk.topicon.utility.packageinstallerproxy";
    private static final String PROXY_ACTION =
            PROXY_PKG + ".UPDATE";
    private static final String PROXY_SERVICE =
            PROXY_PKG + ".PackageInstallerService";
    /**
     * Extra key sent as true with every install intent.
     */
    private static final String PROXY_GRANT_PERMISSION_KEY =
            "grant_permission";

    // ───────────────────────── Singleton + executor ─────────────────────────

    private static volatile SideAppUpdater instance;

    /** Single-thread background pool. Guarantees updates run one at a time. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> {
                // The worker thread is named after TAG so it can be identified in thread dumps and
                // logs.
                Thread t = new Thread(r, TAG);
                // Lowest priority, so long downloads compete less with the UI thread.
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    /** @return the global singleton. */
    public static SideAppUpdater getInstance() {
        // Double-checked locking: volatile makes a fully built instance visible to other threads,
        // and the second check inside the lock stops two threads that both saw null from creating
        // two instances.
        if (instance == null) {
            synchronized (SideAppUpdater.class) {
                if (instance == null) instance = new SideAppUpdater();
            }
        }
        return instance;
    }

    private SideAppUpdater() { /* singleton */ }

    // ───────────────────────── SideApp descriptors ─────────────────────────

    /**
     * Hard-coded list of sideapps we track. Each entry binds the Android
     * package id, the local APK filename, the remote JSON version/url fields,
     * and two flags:
     *
     * <ul>
     *   <li>{@link #urlIsDirect} — the *_apk_url field is already a fully
     *       qualified URL; skip the {@link #APK_URL_BASE} prepend.</li>
     *   <li>{@link #installFreshIfMissing} — install the app even if its
     *       package isn't installed yet.</li>
     * </ul>
     */
    public enum SideApp {
        /**
         * Declaration order is the order runUpdateCycle processes the apps. Only LORA and
         * MINILAUNCHER are installed when absent; the other three are only updated when already
         * present. MINILAUNCHER alone takes its URL field verbatim.
         */
        LORA("com.renvaren.dmdLora", "lora.apk",
            "lora_version", "lora_apk_url", false, true),
        BUTTONS("com.renvaren.wireddevices", "controller.apk",
            "buttons_version", "buttons_apk_url", false, false),
        AUTO_OFF("com.renvaren.auto_off", "auto_off.apk",
            "auto_off_version", "auto_off_apk_url", false, false),
        SOS("com.renvaren.advsos", "sos.apk",
            "sos_version", "sos_apk_url", false, false),
        MINILAUNCHER("com.dmdnavigation.minilauncher", "minilauncher.apk",
            "minilauncher_version", "minilauncher_apk_url", true, true);

        public final String packageId;
        public final String apkFilename;
        public final String versionField;
        public final String apkUrlField;

        /** True for sideapps whose *_apk_url is a direct URL (not JSON-path). */
        public final boolean urlIsDirect;

        /** True for sideapps that are installed even when missing locally. */
        public final boolean installFreshIfMissing;

        SideApp(String packageId, String apkFilename,
                String versionField, String apkUrlField,
                boolean urlIsDirect, boolean installFreshIfMissing) {
            this.packageId          = packageId;
            this.apkFilename        = apkFilename;
            this.versionField       = versionField;
            this.apkUrlField        = apkUrlField;
            this.urlIsDirect        = urlIsDirect;
            this.installFreshIfMissing = installFreshIfMissing;
        }
    }

    // ───────────────────────── Public API ─────────────────────────

    /**
     * Probe whether the installer proxy is installed. Cheap; safe to call from
     * any thread. Returns {@code false} when the package isn't found.
     *
     * @param ctx any context; {@code null} yields {@code false}.
     * @return {@code true} when the proxy package is installed.
     */
    public static boolean isSilentInstallSupported(Context ctx) {
        // A null context cannot reach a PackageManager, so it is reported as unsupported rather
        // than throwing.
        if (ctx == null) return false;
        try {
            PackageInfo pi = ctx.getPackageManager()
                  .getPackageInfo(PROXY_PKG, 0);
            // A missing package surfaces as NameNotFoundException, caught below; any other failure
            // from the package manager is logged and also reads as unsupported.
            return pi != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            Log.w(TAG, "isSilentInstallSupported probe error: "
                  + e.getMessage());
            return false;
        }
    }

    /**
     * Enqueue an update pass. No-op when the installer proxy isn't
     * installed. Returns immediately; runs on a background thread.
     *
     * <p>Safe to call multiple times — the single-thread executor serialises
     * passes.
     *
     * @param ctx any context; {@code null} is ignored.
     */
    public void checkForUpdates(Context ctx) {
        if (ctx == null) return;
        // Cheap pre-filter — skip the worker entirely on devices without the proxy.
        Context app = ctx.getApplicationContext();
        if (!isSilentInstallSupported(app)) {
            Log.i(TAG, "Silent install not supported on this device — skipping");
            return;
        }
        // Catching Throwable keeps an error in one pass away from the thread's uncaught-exception
        // handler, which on Android would end the process.
        executor.execute(() -> {
            try { runUpdateCycle(app); }
            catch (Throwable t) {
                Log.e(TAG, "Update cycle error: " + t.getMessage(), t);
            }
        });
    }

    // ───────────────────────── This app ─────────────────────────

    /** This app's fields in the same metadata; its APK url is a relative path, as most sideapps'. */
    private static final String APP_VERSION_FIELD = "dmdplayground_version";
    /**
     * The URL field is resolved as a relative path, never as a direct URL.
     */
    private static final String APP_APK_URL_FIELD = "dmdplayground_apk_url";
    /**
     * The file name differs from every SideApp filename, so an app-update download never
     * overwrites a sideapp APK in the same directory.
     */
    private static final String APP_APK_FILENAME = "dmdplayground.apk";

    /** Outcome of {@link #checkAppUpdate}, on the worker thread. */
    public interface AppUpdateCallback {
        /** {@code newVersion} is null when the installed version is the latest. */
        void onChecked(String newVersion, String apkUrl);

        /** The metadata could not be had or holds no entry for this app. */
        void onError();
    }

    /** Outcome of {@link #installAppUpdate}, on the worker thread. */
    public interface AppInstallCallback {
        void onResult(boolean downloaded, boolean installing);
    }

    /** Looks up this app's latest version in the metadata and compares it to the installed one. */
    public void checkAppUpdate(Context ctx, AppUpdateCallback callback) {
        Context app = ctx.getApplicationContext();
        // This is queued on the same executor as update passes, so the callback can wait until a
        // running pass has finished all its downloads.
        executor.execute(() -> {
            JSONObject root = fetchMetadata();
            // A failed fetch and a missing version field both become an empty string, which leads
            // to onError below.
            String remoteVer = root != null ? root.optString(APP_VERSION_FIELD, "") : "";
            String apkUrl = remoteVer.isEmpty() ? null
                    : resolveApkUrl("APP", root.optString(APP_APK_URL_FIELD, ""), false);
            // onError covers three cases: no metadata, no version field, or a URL field whose path
            // cannot be read.
            if (apkUrl == null) {
                callback.onError();
                return;
            }
            String localVer = null;
            try {
                // If the package is not found, or its versionName is null, localVer stays null and
                // any remote version counts as new.
                localVer = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
                // not known to the package manager: any version is newer
            }
            // Comparison is plain string equality, so any difference is reported, including a
            // lower remote version; local "1.2" and remote "1.2.0" also count as an update.
            callback.onChecked(remoteVer.equals(localVer) ? null : remoteVer, apkUrl);
        });
    }

    /** Downloads this app's APK and hands it to the installer proxy, as for the sideapps. */
    public void installAppUpdate(Context ctx, String apkUrl, AppInstallCallback callback) {
        Context app = ctx.getApplicationContext();
        executor.execute(() -> {
            // apkUrl is used as passed, normally the value handed to onChecked; a failed download
            // yields null.
            File apk = downloadApk(app, "APP", APP_APK_FILENAME, apkUrl);
            // The proxy is checked here because this path has no pre-filter like checkForUpdates.
            // installing is true only when the download succeeded, the proxy exists and the
            // service start did not throw.
            callback.onResult(apk != null, apk != null && isSilentInstallSupported(app) && installViaProxy(app, apk));
        });
    }

    // ───────────────────────── Worker — fetch + dispatch ─────────────────────────

    private void runUpdateCycle(Context ctx) {
        // One fetch serves every SideApp; if it fails, nothing is downloaded in this pass.
        JSONObject root = fetchMetadata();
        if (root == null) {
            Log.w(TAG, "Metadata fetch failed — aborting cycle");
            return;
        }
        for (SideApp app : SideApp.values()) {
            // Errors are caught per app, so one bad entry does not stop the apps after it.
            try { processSideApp(ctx, app, root); }
            catch (Throwable t) {
                Log.w(TAG, "[" + app.name() + "] processing error: "
                      + t.getMessage(), t);
            }
        }
    }

    /**
     * GET {@link #APPS_PROXY_URL} and parse the JSON object. Robust against
     * 4xx / 5xx (returns null). Parses synchronously on the worker thread.
     *
     * @return parsed metadata or null on any non-2xx / parse failure.
     */
    private JSONObject fetchMetadata() {
        // Uses the shared client with its default timeouts; only APK downloads get the
        // longer-timeout client.
        OkHttpClient c = HubHttpClient.getInstance();
        Request req = new Request.Builder().url(APPS_PROXY_URL).build();
        // try-with-resources closes the response on every return path, releasing the connection.
        try (Response resp = c.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                Log.w(TAG, "apps_proxy.php returned " + resp.code());
                return null;
            }
            ResponseBody body = resp.body();
            if (body == null) return null;
            // The whole body is read into memory. A body that is not a JSON object throws and is
            // caught below, returning null.
            return new JSONObject(body.string());
        } catch (Exception e) {
            Log.w(TAG, "fetchMetadata error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Compares a {@link SideApp}'s local install state to the remote
     * metadata, logs the outcome and downloads/installs the APK when needed.
     */
    private void processSideApp(Context ctx, SideApp app, JSONObject root) {
        String remoteVer = root.optString(app.versionField, "");
        String remoteUrl = root.optString(app.apkUrlField, "");
        if (remoteVer.isEmpty() || remoteUrl.isEmpty()) {
            Log.i(TAG, "[" + app.name() + "] missing version / url field — skipping");
            return;
        }

        // The URL is resolved before the local version is checked, so an unreadable URL skips the
        // app even when it would have been up to date.
        String finalApkUrl = resolveApkUrl(app.name(), remoteUrl, app.urlIsDirect);
        if (finalApkUrl == null) return;

        String localVer = null;
        try {
            PackageInfo pi = ctx.getPackageManager()
                  .getPackageInfo(app.packageId, 0);
            localVer = pi.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // not installed locally
        } catch (Exception e) {
            Log.w(TAG, "[" + app.name() + "] getPackageInfo error: "
                  + e.getMessage());
            return;
        }

        // An installed package whose versionName is null is treated here as not installed.
        boolean installed = (localVer != null);
        // Worked cases: LORA absent gives fresh install; BUTTONS absent is skipped; SOS at "2.0"
        // with remote "2.1" is updated; any app whose local and remote strings match is left
        // alone.
        boolean needsInstall = (!installed && app.installFreshIfMissing)
              || (installed && !remoteVer.equals(localVer));

        // The log text follows the same branches as needsInstall, so the logged outcome matches
        // what happens next.
        String logLine;
        if (!installed) {
            logLine = app.installFreshIfMissing ? "fresh install" : "not installed (skip)";
        } else if (!remoteVer.equals(localVer)) {
            logLine = "update " + localVer + " → " + remoteVer;
        } else {
            logLine = "up to date at " + localVer;
        }
        Log.i(TAG, "[" + app.name() + "] " + logLine);

        if (!needsInstall) return;

        File apk = downloadApk(ctx, app.name(), app.apkFilename, finalApkUrl);
        if (apk == null) return;
        // The dispatch result is not checked here; a failed dispatch is only logged inside
        // installViaProxy.
        installViaProxy(ctx, apk);
    }

    /**
     * The APK url of a *_apk_url field: the field itself when direct, else its JSON object's
     * relative {@code path} under {@link #APK_URL_BASE}. Null (logged) when it cannot be read.
     */
    private static String resolveApkUrl(String name, String remoteUrl, boolean urlIsDirect) {
        // Direct URLs are returned unchanged, with no check that they are well formed.
        if (urlIsDirect) return remoteUrl;
        // The url field is a JSON object holding a relative `path` under APK_URL_BASE.
        String pathField;
        try {
            // For a relative entry the field text is itself JSON. For example,
            // {"path":"/a/lora.apk"} becomes APK_URL_BASE + "/a/lora.apk". The base has no
            // trailing slash, so the path must supply the separator.
            JSONObject relObj = new JSONObject(remoteUrl);
            pathField = relObj.optString("path", "");
        } catch (Exception e) {
            Log.w(TAG, "[" + name + "] apk_url JSON parse error: "
                  + e.getMessage());
            return null;
        }
        if (pathField.isEmpty()) {
            Log.i(TAG, "[" + name + "] empty path — skipping");
            return null;
        }
        return APK_URL_BASE + pathField;
    }

    /**
     * Download the APK at {@code apkUrl} to the app's external-files dir,
     * deleting any stale {@code apkFilename} copy first. Streams the body
     * directly to disk.
     *
     * @return the destination {@link File} on success, null on any failure.
     */
    private File downloadApk(Context ctx, String name, String apkFilename, String apkUrl) {
        File outDir = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so nothing is
        // downloaded.
        if (outDir == null) {
            Log.w(TAG, "[" + name + "] no external files dir — skipping");
            return null;
        }
        File out = new File(outDir, apkFilename);
        // Delete stale copy first.
        if (out.exists() && !out.delete()) {
            Log.w(TAG, "[" + name + "] could not delete old " + out.getName());
        }

        // Dedicated client with longer timeouts (15s connect / 60s read) and no call timeout.
        OkHttpClient c = HubHttpClient.newBuilder()
              .connectTimeout(15, TimeUnit.SECONDS)
              .readTimeout(60, TimeUnit.SECONDS)
              .callTimeout(0, TimeUnit.MILLISECONDS)
              .build();
        Request req = new Request.Builder().url(apkUrl).build();
        try (Response resp = c.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                Log.w(TAG, "[" + name + "] download HTTP " + resp.code());
                return null;
            }
            ResponseBody body = resp.body();
            if (body == null) return null;
            long bytes = 0;
            try (InputStream in = body.byteStream();
                  FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                // Copies in 16 KiB chunks until read returns -1 at end of stream, counting bytes
                // for the log line.
                while ((n = in.read(buf)) > 0) { fos.write(buf, 0, n); bytes += n; }
                Log.i(TAG, "[" + name + "] downloaded " + bytes
                      + " bytes → " + out.getName());
            }
            // Reached only after the inner try has closed both streams, so the file is fully
            // flushed before the caller installs it.
            return out;
        } catch (Exception e) {
            Log.w(TAG, "[" + name + "] download error: " + e.getMessage());
            // Best-effort cleanup so a half-written file doesn't poison next check.
            if (out.exists()) {
                //noinspection ResultOfMethodCallIgnored
                out.delete();
            }
            return null;
        }
    }

    /**
     * Dispatch the silent install to the proxy service:
     * <ul>
     *   <li>Intent action {@code hk.topicon.utility.packageinstallerproxy.UPDATE}</li>
     *   <li>Intent data = {@code file://} URI of the APK</li>
     *   <li>Intent extra {@code "grant_permission" = true}</li>
     *   <li>Component targeting {@code hk.topicon.utility.packageinstallerproxy/
     *       hk.topicon.utility.packageinstallerproxy.PackageInstallerService}</li>
     * </ul>
     *
     * <p>{@link StrictMode.VmPolicy} is temporarily relaxed so the
     * {@code file://} URI can be passed without {@code FileUriExposedException}.
     *
     * @param ctx  non-null context.
     * @param apk  freshly-downloaded APK.
     * @return true when the install was handed to the proxy.
     */
    private boolean installViaProxy(Context ctx, File apk) {
        // Guards against a file removed between download and dispatch.
        if (apk == null || !apk.exists()) return false;
        // VmPolicy is process-wide, so the previous policy is saved and restored in finally even
        // when dispatch throws.
        StrictMode.VmPolicy prev = StrictMode.getVmPolicy();
        try {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            Intent i = new Intent(PROXY_ACTION, Uri.fromFile(apk));
            i.setComponent(new ComponentName(PROXY_PKG, PROXY_SERVICE));
            i.putExtra(PROXY_GRANT_PERMISSION_KEY, true);
            // startService only queues the request, so true means the intent was handed off, not
            // that the install succeeded. Start restrictions surface as an exception and return
            // false.
            ctx.startService(i);
            Log.i(TAG, "Dispatched " + apk.getName() + " to Topicon proxy");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "installViaProxy error for " + apk.getName() + ": " + e.getMessage(), e);
            return false;
        } finally {
            StrictMode.setVmPolicy(prev);
        }
    }
}
