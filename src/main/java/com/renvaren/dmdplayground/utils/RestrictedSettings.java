package com.renvaren.dmdplayground.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Android 13 "restricted settings": for an app installed from a file (not through a store),
 * the system greys out the notification-access switch until the rider allows restricted
 * settings from the app's App info page (three-dot menu). This helper tells the notification
 * prompt which case applies and opens the matching system page.
 */
public final class RestrictedSettings {

    private static final String TAG = "RestrictedSettings";

    private RestrictedSettings() { }

    /**
     * True when notification access is not granted and the system likely blocks granting it:
     * Android 13 or later and the app was installed from a local or downloaded file.
     */
    public static boolean looksBlocked(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (NotificationAccess.isGranted(context)) return false;
        try {
            InstallSourceInfo info = context.getPackageManager()
                    .getInstallSourceInfo(context.getPackageName());
            int source = info.getPackageSource();
            return source == PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE
                    || source == PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system page where the rider grants notification access: the app's App info
     * page when {@link #looksBlocked} (restricted settings must be allowed there first),
     * otherwise the notification-listener settings.
     */
    public static void openNotificationAccess(Context context) {
        Intent intent;
        if (looksBlocked(context)) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        } else {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No settings screen for " + intent.getAction());
        }
    }
}
