/*
 * Derives stable device identifiers and a readable device label, and caches each result in a
 * static volatile field so later calls skip the work. get() hashes a fixed prefix plus ANDROID_ID.
 * When androidId() returns the sentinel, get() hashes a random UUID kept in shared preferences
 * instead, so the value stays fixed for the install. legacy() hashes the stored UUID joined to
 * ANDROID_ID but never creates the UUID, so it returns "" until get() has needed one. All hashing
 * goes through sha256Hex.
 */
package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * v2 device fingerprint: lowercase hex SHA-256 of {@code "dmd-device-v2:" + AndroidId}.
 *
 * <p>Fallback chain: ANDROID_ID → per-install UUID. An unavailable ANDROID_ID
 * (null or empty) is collapsed to a sentinel string.
 */
public final class DeviceFingerprint {

    private static final String TAG = "DeviceFingerprint";

    private static final String V2_PREFIX = "dmd-device-v2:";

    public static final String SCHEME = "v2";

    private static final String PREFS_NAME = "DMDPlayground";
    private static final String PREF_DEVICE_UUID = "license_device_uuid";
    private static final String NO_ANDROID_ID = "no-android-id";

    /**
     * Each cache is filled on the first call and never cleared, so a later change to ANDROID_ID or
     * to the stored UUID is not seen until the process restarts.
     */
    private static volatile String cachedFingerprint;
    private static volatile String cachedLegacy;
    private static volatile String cachedLabel;

    private DeviceFingerprint() {}

    /** The v2 identifier: lowercase hex SHA-256 of {@code "dmd-device-v2:" + AndroidId}. */
    public static String get(Context context) {
        if (cachedFingerprint != null) return cachedFingerprint;

        String aid = androidId(context);
        if (NO_ANDROID_ID.equals(aid)) {
            Log.w(TAG, "ANDROID_ID unavailable — falling back to the per-install UUID");
            // create=true means the first call on a device without ANDROID_ID generates and
            // persists the UUID. Later calls and later launches then hash the same value.
            cachedFingerprint = sha256Hex(V2_PREFIX + deviceUuid(context, /*create=*/ true));
        } else {
            cachedFingerprint = sha256Hex(V2_PREFIX + aid);
        }
        return cachedFingerprint;
    }

    /**
     * The legacy identifier: lowercase hex SHA-256 of {@code "<uuid>:<androidId>"}.
     * Returns {@code ""} if no UUID exists yet.
     */
    public static String legacy(Context context) {
        if (cachedLegacy != null) return cachedLegacy;

        String uuid = deviceUuid(context, /*create=*/ false);
        if (uuid == null) {
            // The empty result is cached too, so a UUID that get() creates later in this process
            // does not change legacy() until the next launch.
            cachedLegacy = "";
        } else {
            // When ANDROID_ID is unavailable, the sentinel takes its place in the hashed text, so
            // the input reads "<uuid>:no-android-id".
            cachedLegacy = sha256Hex(uuid + ":" + androidId(context));
        }
        return cachedLegacy;
    }

    /** Human-readable device label, e.g. {@code "DMD2 MDT865 — Android 13"}. */
    public static String label(Context context) {
        if (cachedLabel != null) return cachedLabel;

        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "Unknown";
        String model = Build.MODEL != null ? Build.MODEL : "device";
        // Don't repeat the manufacturer when the model already starts with it.
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase())
                ? model
                : manufacturer + " " + model;
        cachedLabel = name + " — Android " + Build.VERSION.RELEASE;
        return cachedLabel;
    }

    // Collapses a missing or unreadable ANDROID_ID to the sentinel so every caller hashes identically.
    private static String androidId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
            // Treat as unavailable.
        }
        // An empty string is treated like null, so callers only need to compare against
        // NO_ANDROID_ID.
        return (androidId == null || androidId.isEmpty()) ? NO_ANDROID_ID : androidId;
    }

    private static String deviceUuid(Context context, boolean create) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREF_DEVICE_UUID, null);
        if (uuid == null && create) {
            uuid = UUID.randomUUID().toString();
            // commit() writes synchronously, so the UUID is stored before get() caches a hash
            // derived from it.
            prefs.edit().putString(PREF_DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }

    private static String sha256Hex(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0..255: byte -1 becomes "ff", and
                // 0x0a becomes "a", which is padded to "0a". This keeps every digest at 64
                // characters.
                String s = Integer.toHexString(b & 0xff);
                if (s.length() == 1) hex.append('0');
                hex.append(s);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "SHA-256 unavailable", e);
            // When SHA-256 cannot be loaded, the raw input string is returned in place of a
            // digest.
            return input;
        }
    }
}
