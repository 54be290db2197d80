package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ModulesManager;

/**
 * Routes the subscribe / manage subscription actions.
 *
 * The primary path asks {@link ModulesManager} to open Play's in-app
 * purchase sheet. If that isn't available, the DMD2 app is launched with
 * {@link #EXTRA_SHOW_SUBSCRIBE}; if DMD2 can't be launched, the Play Store
 * listing is opened (market URI first, then the web URL).
 *
 * The "pending recheck" flag is set on each fallback path so licensing can
 * be re-read once the user returns.
 */
public final class LicensePurchaseFlow {

    private static final String TAG = "LicensePurchaseFlow";

    /** Package id of the DMD2 app used by the fallback paths. */
    public static final String DMD2_PACKAGE = "com.renvaren.dmd2launcher";

    /** Intent extra asking DMD2 to show its subscribe screen on launch. */
    public static final String EXTRA_SHOW_SUBSCRIBE = "dmd2_show_subscribe";

    private static final String PREFS                  = "dmd_license";
    private static final String KEY_PENDING_RECHECK    = "pending_recheck_after_subscribe";

    private LicensePurchaseFlow() {}

    /**
     * Open the subscribe/manage flow. Prefers the in-app Play purchase
     * sheet; falls back to launching DMD2 or the Play Store listing.
     * Returns false only if every path failed.
     */
    public static boolean openSubscribe(Context context) {
        // Priority 1 — Play in-app purchase sheet.
        try {
            // Catching Throwable lets any failure from the manager, errors included, fall through
            // to the fallbacks. A sheet that opens does not set the pending-recheck flag.
            ModulesManager manager = DMDApplication.getModulesManager();
            if (manager != null && manager.showPlayPurchaseSheet()) {
                Log.d(TAG, "Opened in-app Play purchase sheet");
                return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "In-app purchase sheet unavailable: " + t.getMessage());
        }

        // Priority 2 — hand off to the installed DMD2 app.
        if (!context.getPackageName().equals(DMD2_PACKAGE)) {
            // This path is skipped when running inside DMD2 itself. The intent is null when DMD2
            // is not installed or has no launcher activity, which leads straight to the store
            // fallbacks.
            Intent launch = context.getPackageManager()
                    .getLaunchIntentForPackage(DMD2_PACKAGE);
            if (launch != null) {
                launch.putExtra(EXTRA_SHOW_SUBSCRIBE, true);
                // NEW_TASK is needed because the context may not be an Activity. CLEAR_TOP with
                // SINGLE_TOP brings an already running DMD2 forward rather than stacking a second
                // copy.
                launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    context.startActivity(launch);
                    // The flag is marked only after startActivity returns, so a launch that throws
                    // leaves no stale recheck behind.
                    markPendingRecheck(context);
                    Log.d(TAG, "Launched DMD2 (" + DMD2_PACKAGE + ") with " + EXTRA_SHOW_SUBSCRIBE);
                    return true;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to launch DMD2: " + e.getMessage());
                }
            }
        }

        try {
            Intent market = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + DMD2_PACKAGE));
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(market);
            markPendingRecheck(context);
            Log.d(TAG, "DMD2 not installed — opened Play Store listing");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Play Store launch failed: " + e.getMessage());
        }

        try {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + DMD2_PACKAGE));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
            markPendingRecheck(context);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Web fallback failed: " + e.getMessage());
        }

        // Reached only when every startActivity attempt threw or was skipped.
        DMDApplication.popToast("Install the DMD2 app from the Play Store to manage your subscription.");
        return false;
    }

    private static void markPendingRecheck(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_PENDING_RECHECK, true)
                .apply();
    }

    /**
     * Returns true once if the user has just been sent away after tapping
     * a subscribe/manage button, and clears the flag.
     */
    public static boolean consumePendingRecheck(Context context) {
        // Reads and clears, so one mark yields true at most once.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean pending = prefs.getBoolean(KEY_PENDING_RECHECK, false);
        if (pending) {
            prefs.edit().remove(KEY_PENDING_RECHECK).apply();
        }
        return pending;
    }
}
