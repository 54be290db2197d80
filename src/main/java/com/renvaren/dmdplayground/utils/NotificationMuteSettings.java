/*
 * Stores the mute switch and per-type mute flags in private shared preferences, and sorts a device
 * notification into one of three types. The type returned by classifyDevice is the key suffix that
 * isMuted looks up, so the constant values must stay stable.
 */
package com.renvaren.dmdplayground.utils;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telecom.TelecomManager;

/**
 * The rider's "Do not disturb" for phone notifications shown in the app.
 * <p>
 * Each notification of this device is classified as a call, an SMS or an app notification.
 * While mute is on, the types marked muted are left out of the notification list and count
 * (every type is muted unless switched off).
 */
public final class NotificationMuteSettings {

    /** Any other app's notification. */
    public static final int TYPE_APPS = 0;
    /** Incoming or missed call (call category or the default dialer). */
    public static final int TYPE_CALLS = 1;
    /** Message from the default SMS app. */
    public static final int TYPE_SMS = 2;

    private static final String PREFS_NAME = "notification_mute_prefs";
    private static final String KEY_MUTE_ENABLED = "mute_enabled";
    private static final String KEY_TYPE_PREFIX = "mute_type_";

    private NotificationMuteSettings() { }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** True while the rider's mute switch is on. Off by default. */
    public static boolean isMuteEnabled(Context context) {
        return prefs(context).getBoolean(KEY_MUTE_ENABLED, false);
    }

    public static void setMuteEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_MUTE_ENABLED, enabled).apply();
    }

    /** True when mute is on and notifications of {@code type} are muted. */
    public static boolean isMuted(Context context, int type) {
        if (!isMuteEnabled(context)) return false;
        // Keys are the prefix plus the type number, for example mute_type_2 for SMS, and an unset
        // key counts as muted.
        return prefs(context).getBoolean(KEY_TYPE_PREFIX + type, true);
    }

    /** Whether notifications of {@code type} are muted while mute is on (every type by default). */
    public static boolean isTypeMuted(Context context, int type) {
        // Unlike isMuted, this ignores the master switch and returns the stored flag on its own.
        return prefs(context).getBoolean(KEY_TYPE_PREFIX + type, true);
    }

    public static void setTypeMuted(Context context, int type, boolean muted) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs(context).edit().putBoolean(KEY_TYPE_PREFIX + type, muted).apply();
    }

    /**
     * Type of a notification posted on this device by {@code packageName}: one of
     * {@link #TYPE_CALLS}, {@link #TYPE_SMS} or {@link #TYPE_APPS}.
     */
    public static int classifyDevice(Context context, Notification notification, String packageName) {
        String category = notification.category;
        // The checks run in order and the first match wins. A call category beats the package
        // checks, and a default dialer that is also the default SMS app counts as a call.
        if (Notification.CATEGORY_CALL.equals(category)
                || Notification.CATEGORY_MISSED_CALL.equals(category)) {
            return TYPE_CALLS;
        }
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecom != null && packageName.equals(telecom.getDefaultDialerPackage())) {
            return TYPE_CALLS;
        }
        // When no default SMS app is set the lookup can return null, and equals then falls through
        // to TYPE_APPS. packageName itself must not be null.
        if (packageName.equals(Telephony.Sms.getDefaultSmsPackage(context))) {
            return TYPE_SMS;
        }
        return TYPE_APPS;
    }
}
