package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

/**
 * Screen orientation lock from the display settings.
 * <p>
 * The mode is stored as a name in {@code display_utils_prefs/orientation_lock}: "sensor"
 * (default, follow the device), "portrait", "reverse_portrait", "landscape" or
 * "reverse_landscape". It is read from the preferences on every call, so a value written
 * by the settings pages or a profile import takes effect on the next apply.
 */
public final class OrientationUtils {

    private static final String PREFS_NAME = "display_utils_prefs";
    private static final String KEY_ORIENTATION_LOCK = "orientation_lock";
    private static final String DEFAULT_MODE = "sensor";

    private static SharedPreferences prefs;

    private OrientationUtils() { }

    /** Binds the preferences; call once before the other methods. */
    public static void init(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored mode name; "sensor" when nothing is stored. */
    public static String getCurrentMode() {
        return prefs.getString(KEY_ORIENTATION_LOCK, DEFAULT_MODE);
    }

    /** Sets the activity's requested orientation from the stored mode. */
    public static void applyOrientation(Activity activity) {
        activity.setRequestedOrientation(toActivityOrientation(getCurrentMode()));
    }

    private static int toActivityOrientation(String mode) {
        switch (mode) {
            case "portrait":
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case "reverse_portrait":
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case "landscape":
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case "reverse_landscape":
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case "sensor":
            default:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
    }
}
