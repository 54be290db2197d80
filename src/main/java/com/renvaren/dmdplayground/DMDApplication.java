package com.renvaren.dmdplayground;

import android.app.Application;
import android.util.Log;

import com.renvaren.dmdplayground.map.offline.BRouterGridUtils;
import com.renvaren.dmdplayground.map.offline.RoutingManifest;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.MainThreadFreezeWatchdog;

public final class DMDApplication extends Application {

    /**
     * Both fields are volatile because they are written from onCreate and setModulesManager but
     * read from any thread, such as crash filters and executors.
     */
    private static volatile RoutingManifest ROUTING_MANIFEST;
    private static volatile ModulesManager modulesManager;

    /**
     * This returns null before onCreate has run, or if the RoutingManifest constructor threw.
     */
    public static RoutingManifest getRoutingManifest() {
        return ROUTING_MANIFEST;
    }

    /**
     * Until a manager is set, popToast drops messages and memory callbacks are not forwarded.
     */
    public static void setModulesManager(ModulesManager m) {
        modulesManager = m;
    }

    public static ModulesManager getModulesManager() {
        return modulesManager;
    }

    /** Convenience: fan out to the global ModulesManager. When no
     *  ModulesManager is bound the toast is dropped. */
    public static void popToast(String message) {
        // The volatile field is read once into a local, so the null check and the call see the
        // same instance even if setModulesManager runs concurrently.
        ModulesManager mgr = modulesManager;
        if (mgr != null) mgr.popToast(message);
    }

    /** Same shape, with an additional second text. */
    public static void popToast(String message, String ellipsizedText) {
        ModulesManager mgr = modulesManager;
        if (mgr != null) mgr.popToast(message, ellipsizedText);
    }
    private static final String TAG = "DMD-APP";
    @Override
    public void onCreate() {
        super.onCreate();

        // Install crash reporter FIRST — any exception in SDK init below
        // should be captured, not swallowed by the default handler.
        CrashReporter.install(this);

        // The chosen app language, before MainActivity.attachBaseContext applies it.
        com.renvaren.dmdplayground.utils.AppLocale.init(this);

        // Filters for known, benign crashes. Returning true suppresses
        // the report.
        //
        // Known VTM LabelPlacement threading crash: an
        // `IllegalStateException: 'cur' item is null` thrown on a
        // VtmAsync worker thread.
        CrashReporter.addFilter((thread, error) -> {
            // Each check tests the message for null before calling contains, so an exception with
            // no message falls through instead of throwing inside the filter.
            if (thread.getName().contains("VtmAsync")
                    && error instanceof IllegalStateException
                    && error.getMessage() != null
                    && error.getMessage().contains("'cur' item is null")) {
                android.util.Log.w("VTM",
                        "Suppressed known VTM LabelPlacement threading crash", error);
                return true;
            }
            // Android-internal finalizer race on the Finalizer daemon:
            //   java.lang.IllegalStateException: not registered
            //     at android.hardware.input.InputDeviceLightsManager...
            if ("FinalizerDaemon".equals(thread.getName())
                    && error instanceof IllegalStateException
                    && rootCauseMessageContains(error, "not registered")
                    && rootCauseStackContains(error, "InputDeviceLightsManager")) {
                android.util.Log.w("Finalizer",
                        "Suppressed Android InputDeviceLightsManager finalizer race");
                return true;
            }
            // DmdBackgroundService missed Android's startForeground()
            // deadline (process frozen or main thread blocked during
            // cold start).
            if (error.getMessage() != null
                    && error.getMessage().contains(
                        "did not then call Service.startForeground()")
                    && error.getMessage().contains("DmdBackgroundService")) {
                android.util.Log.w("FGS",
                        "Suppressed FGS-deadline exception for "
                        + "DmdBackgroundService — process couldn't satisfy "
                        + "the 5s deadline (frozen or main-thread blocked "
                        + "during cold start). Class: "
                        + error.getClass().getName(), error);
                return true;
            }
            // Insta360 SDK native-link errors: the graphicpath native lib
            // belongs to the media SDK, which is not shipped.
            if (error instanceof UnsatisfiedLinkError
                    && error.getMessage() != null
                    && error.getMessage().contains("com.melsatra.")) {
                android.util.Log.w("Insta360",
                        "Suppressed Insta360 SDK native-link error — "
                        + "libarvbmg.so (graphicpath JNI) is intentionally "
                        + "absent because we exclude sdkmedia. AssetInfo."
                        + "cameraLensType only feeds the render pipeline "
                        + "we don't ship, so no user-visible feature impact. "
                        + error.getMessage(), error);
                return true;
            }
            // OutOfMemoryError on the VtmAsyncExecutor thread while
            // posting a task to VTM's AsyncExecutor, e.g. when too many
            // GPX files render at once.
            if (error instanceof OutOfMemoryError
                    && "VtmAsyncExecutor".equals(thread.getName())
                    && rootCauseStackContains(error, "AsyncExecutor")) {
                android.util.Log.w("VTM",
                        "Suppressed VtmAsyncExecutor OOM (queue offer). "
                        + "Heap was exhausted — likely too many GPX files "
                        + "rendering at once. GpxMapLayerManager should be "
                        + "skipping further file adds via its memory guard; "
                        + "check for `Memory critical, skipping addFileToMap` "
                        + "warnings just before this entry.", error);
                return true;
            }
            return false;
        });

        // Guard for exceptions on the main looper.
        CrashReporter.installMainLooperGuard();

        // Retry uploading any crash the previous process failed to send.
        CrashReporter.uploadPending();

        // Main-thread freeze watchdog.
        MainThreadFreezeWatchdog.install(this);

        // Suppress known framework-level leaks; see LeakSuppression.apply.
        com.renvaren.dmdplayground.utils.LeakSuppression.apply(this);

        // Insta360 camera SDK init — OFF main thread.
        com.renvaren.dmdplayground.devices.camera.CameraBleExecutor.post(() -> {
            // Throwable also covers linkage errors from the native SDK. Any failure is logged and
            // does not escape the executor task.
            try {
                com.melsatra.sdkcamera.InstaCameraSDK.init(this);
                Log.d(TAG,"Insta360 camera SDK initialised (off main)");
            } catch (Throwable t) {
                Log.e(TAG,"Insta360 SDK init failed — legacy BLE path still available", t);
            }
        });

        // Catching Throwable keeps a routing-manifest failure from aborting application startup.
        // The manifest may then be null or unapplied.
        try {
            ROUTING_MANIFEST = new RoutingManifest(this);
            RoutingManifest.Snapshot snap = ROUTING_MANIFEST.getCachedOrRefresh();
            // The grid base URL and tile list are set only together, and only when the snapshot
            // has a non-empty base URL. Otherwise BRouterGridUtils is left as it was.
            if (snap != null && snap.rd5BaseUrl != null && !snap.rd5BaseUrl.isEmpty()) {
                BRouterGridUtils.setBaseUrl(snap.rd5BaseUrl);
                BRouterGridUtils.setAvailableTiles(snap.rd5Files);
                Log.d(TAG,"Routing manifest applied: lookups v" + snap.lookupsVersion
                          + " md5=" + snap.lookupsMd5
                          + " rd5_base=" + snap.rd5BaseUrl
                          + " rd5_tiles=" + (snap.rd5Files != null ? snap.rd5Files.size() : 0));
            }
        } catch (Throwable t) {
            Log.w(TAG,"Routing manifest init failed (non-fatal): " + t.getMessage());
        }
        
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        com.renvaren.dmdplayground.utils.CrashReporter.breadcrumb(
                "mem", "onTrimMemory level=" + level);
        // Forward to ModulesManager so bound modules can release caches.
        ModulesManager m = modulesManager;
        if (m != null) {
            // A module that throws during trimming must not turn a memory callback into a crash.
            try { m.onTrimMemory(level); }
            catch (Throwable t) { android.util.Log.w(TAG, "onTrimMemory forward failed", t); }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onLowMemory() {
        super.onLowMemory();
        // Map to TRIM_MEMORY_COMPLETE.
        onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    /** True if any message in the first 8 throwables of {@code error}'s
     *  cause chain contains {@code needle}. */
    private static boolean rootCauseMessageContains(Throwable error, String needle) {
        Throwable t = error;
        int depth = 0;
        // The depth counter stops the walk after 8 throwables, so a cause chain that loops back on
        // itself cannot spin forever. For example, A→B→A stops after A, B, A, B, A, B, A, B.
        while (t != null && depth++ < 8) {
            String m = t.getMessage();
            if (m != null && m.contains(needle)) return true;
            t = t.getCause();
        }
        return false;
    }

    /** True if any frame's class name in the first 8 throwables of
     *  {@code error}'s cause chain contains {@code fqnFragment}. */
    private static boolean rootCauseStackContains(Throwable error, String fqnFragment) {
        Throwable t = error;
        int depth = 0;
        // This uses the same 8-throwable cap as rootCauseMessageContains. It matches on class
        // names only, never on method names.
        while (t != null && depth++ < 8) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().contains(fqnFragment)) return true;
            }
            t = t.getCause();
        }
        return false;
    }
}
