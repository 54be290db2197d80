package com.renvaren.dmdplayground.devices.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Per-camera auto-connect preference, persisted to
 * {@code camera_prefs}. Key shape: {@code auto_connect_<mac>}, scoped to the
 * active profile.
 */
public final class CameraAutoConnectPrefs {

    private static final String PREFS_NAME = "camera_prefs";
    private static final String KEY_PREFIX = "auto_connect_";

    private CameraAutoConnectPrefs() {}

    /**
     * Default-on: a missing entry returns {@code true}. Once
     * the user toggles it via {@link #setEnabled}, the persisted value wins.
     */
    public static boolean isEnabled(Context context, String mac) {
        // A null or empty MAC cannot form a key, so the default-on value is returned instead of
        // reading a bare "auto_connect_" entry.
        if (mac == null || mac.isEmpty()) return true;
        // Profile-scoped key first
        String scopedKey = profileKey(context, KEY_PREFIX + mac);
        SharedPreferences p = prefs(context);
        if (p.contains(scopedKey)) {
            return p.getBoolean(scopedKey, true);
        }
        // Legacy fallback for slot 0 — use the unscoped key
        if (isSlotZero(context)) {
            String legacyKey = KEY_PREFIX + mac;
            if (p.contains(legacyKey)) {
                return p.getBoolean(legacyKey, true);
            }
        }
        return true;
    }

    public static void setEnabled(Context context, String mac, boolean enabled) {
        // Only the profile-scoped key is written. Any unscoped legacy entry stays, but the scoped
        // value wins on later reads, so slot 0 stops seeing the old value.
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
