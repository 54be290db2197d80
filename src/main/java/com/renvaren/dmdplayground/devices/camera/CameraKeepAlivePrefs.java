package com.renvaren.dmdplayground.devices.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Per-camera keep-alive preference, persisted to
 * {@code camera_prefs}. Key shape: {@code keep_alive_<mac>}, scoped to the
 * active profile.
 */
public final class CameraKeepAlivePrefs {

    private static final String PREFS_NAME = "camera_prefs";
    private static final String KEY_PREFIX = "keep_alive_";

    private CameraKeepAlivePrefs() {}

    /**
     * Default-on: a missing entry returns {@code true}. Once
     * the user toggles it via {@link #setEnabled}, the persisted value wins.
     */
    public static boolean isEnabled(Context context, String mac) {
        // A null or empty MAC has no usable key, so the default-on value is reported and nothing
        // is read.
        if (mac == null || mac.isEmpty()) return true;
        String scopedKey = profileKey(context, KEY_PREFIX + mac);
        SharedPreferences p = prefs(context);
        if (p.contains(scopedKey)) {
            return p.getBoolean(scopedKey, true);
        }
        // Legacy fallback for slot 0
        if (isSlotZero(context)) {
            String legacyKey = KEY_PREFIX + mac;
            if (p.contains(legacyKey)) {
                return p.getBoolean(legacyKey, true);
            }
        }
        return true;
    }

    public static void setEnabled(Context context, String mac, boolean enabled) {
        // Only the profile-scoped key is written. The unscoped entry is left untouched but is
        // shadowed for slot 0 from then on.
        if (mac == null || mac.isEmpty()) return;
        prefs(context).edit()
                .putBoolean(profileKey(context, KEY_PREFIX + mac), enabled)
                .apply();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String profileKey(Context context, String key) {
        return ProfileManager.getInstance(context).activeKey(key);
    }

    private static boolean isSlotZero(Context context) {
        return ProfileManager.getInstance(context).getActiveSlotId() == 0;
    }
}
