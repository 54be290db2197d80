package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

public class WarningSettings {

    private static final String PREFS_NAME = "map_warnings";

    public static final String KEY_NAV_FLASH = "nav_flash";
    public static final String KEY_SPEED_FLASH = "speed_flash";
    public static final String KEY_SPEED_VOICE = "speed_voice";
    public static final String KEY_SPEED_SHOW = "speed_show";
    public static final String KEY_SPEEDCAM_FLASH = "speedcam_flash";
    public static final String KEY_SPEEDCAM_VOICE = "speedcam_voice";
    public static final String KEY_SPEEDCAM_SHOW = "speedcam_show";

    private static final boolean DEFAULT_NAV_FLASH = true;
    private static final boolean DEFAULT_SPEED_FLASH = false;
    private static final boolean DEFAULT_SPEED_VOICE = false;
    private static final boolean DEFAULT_SPEED_SHOW = true;
    private static final boolean DEFAULT_SPEEDCAM_FLASH = true;
    private static final boolean DEFAULT_SPEEDCAM_VOICE = true;
    private static final boolean DEFAULT_SPEEDCAM_SHOW = true;

    public static final String KEY_USER1_ENABLED = "user_speed1_enabled";
    public static final String KEY_USER1_LIMIT_KMH = "user_speed1_limit";
    public static final String KEY_USER1_FLASH = "user_speed1_flash";
    public static final String KEY_USER1_VOICE = "user_speed1_voice";

    public static final String KEY_USER2_ENABLED = "user_speed2_enabled";
    public static final String KEY_USER2_LIMIT_KMH = "user_speed2_limit";
    public static final String KEY_USER2_FLASH = "user_speed2_flash";
    public static final String KEY_USER2_VOICE = "user_speed2_voice";

    private static final boolean DEFAULT_USER_VOICE = false;

    private static final boolean DEFAULT_USER_FLASH = true;

    private static final int DEFAULT_USER1_LIMIT = 100;
    private static final int DEFAULT_USER2_LIMIT = 130;

    // Master toggle that the two slot toggles are coupled to. Its prior per-slot enable states are
    // persisted so off→on re-enables only the slot(s) that were enabled (with none on, slot 1 is
    // enabled).
    public static final String KEY_USER_MASTER_ENABLED = "user_speed_master_enabled";
    public static final String KEY_USER1_LAST_ENABLED = "user_speed1_last_enabled";
    public static final String KEY_USER2_LAST_ENABLED = "user_speed2_last_enabled";
    // Set once the one-time master-state migration has run (see migrateMasterCoupling()).
    private static final String KEY_MASTER_MIGRATED_V2 = "user_speed_master_migrated_v2";

    private final SharedPreferences prefs;
    private final Context appContext;

    // Single-entry cache of the user-speed-1/2 hot-path values, keyed by the active slot.
    // Invalidated on every write and on SP change, and keyed by active slot so a profile switch
    // never serves another slot's values.
    private volatile UserSpeedSnapshot userSpeedSnapshot;

    /**
     * Any key change clears the cache, including keys of other profiles and unrelated settings.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener cacheInvalidator =
            (sp, key) -> userSpeedSnapshot = null;

    public WarningSettings(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Hold a strong reference: SharedPreferences keeps only weak refs to listeners.
        prefs.registerOnSharedPreferenceChangeListener(cacheInvalidator);
        // Runs after the listener is registered, so its writes also clear the cache.
        migrateMasterCoupling();
    }

    /** The hot-path user-speed values, captured for one active slot. */
    private static final class UserSpeedSnapshot {
        final int slotId;
        final boolean slot1Active;
        final boolean slot2Active;
        final int slot1LimitKmh;
        final int slot2LimitKmh;

        UserSpeedSnapshot(int slotId, boolean slot1Active, boolean slot2Active,
                          int slot1LimitKmh, int slot2LimitKmh) {
            this.slotId = slotId;
            this.slot1Active = slot1Active;
            this.slot2Active = slot2Active;
            this.slot1LimitKmh = slot1LimitKmh;
            this.slot2LimitKmh = slot2LimitKmh;
        }
    }

    /** Returns the cached snapshot, rebuilding it when the active slot changed or a write/SP-change
     *  invalidated it. Rebuilds from per-key reads so all fallback semantics are preserved. */
    private UserSpeedSnapshot userSpeedSnapshot() {
        // The slot is read before the cache check, so a profile switch forces a rebuild even
        // without a prefs change.
        int slotId = ProfileManager.getInstance(appContext).getActiveSlotId();
        UserSpeedSnapshot s = userSpeedSnapshot;
        if (s != null && s.slotId == slotId) {
            return s;
        }
        // Built from readBool/readInt, so a snapshot carries the same slot-0 fallback and defaults
        // as the uncached reads.
        s = new UserSpeedSnapshot(slotId,
                computeUserSpeedActive(1), computeUserSpeedActive(2),
                readInt(KEY_USER1_LIMIT_KMH, DEFAULT_USER1_LIMIT),
                readInt(KEY_USER2_LIMIT_KMH, DEFAULT_USER2_LIMIT));
        userSpeedSnapshot = s;
        return s;
    }

    /** Per-profile key for the active slot. */
    private String pk(String key) {
        return ProfileManager.getInstance(appContext).activeKey(key);
    }

    /** Slot 0 reads fall back to the legacy flat keys, so a single-profile user sees no change. */
    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlotId() == 0;
    }

    /**
     * The profiled key wins. Slot 0 falls back to the flat legacy key; other slots go straight to
     * the default. Example: with only flat "nav_flash"=false stored, slot 0 reads false and slot 1
     * reads true.
     */
    private boolean readBool(String key, boolean defaultValue) {
        String profiled = pk(key);
        if (prefs.contains(profiled)) return prefs.getBoolean(profiled, defaultValue);
        if (isSlotZero() && prefs.contains(key)) return prefs.getBoolean(key, defaultValue);
        return defaultValue;
    }

    private int readInt(String key, int defaultValue) {
        String profiled = pk(key);
        if (prefs.contains(profiled)) return prefs.getInt(profiled, defaultValue);
        if (isSlotZero() && prefs.contains(key)) return prefs.getInt(key, defaultValue);
        return defaultValue;
    }

    /** Per-profile boolean write. */
    private void writeBool(String key, boolean value) {
        // Writes always go to the profiled key, never the flat one. After the first write in slot
        // 0, the flat value is shadowed.
        prefs.edit().putBoolean(pk(key), value).apply();
        userSpeedSnapshot = null; // covered by pk(key) via the SP change listener; eager for safety
    }

    /** Per-profile int write. */
    private void writeInt(String key, int value) {
        prefs.edit().putInt(pk(key), value).apply();
        userSpeedSnapshot = null;
    }

    /**
     * One-time migration of the stored master toggle: if it was saved off while a slot enable is
     * still on, the slot enables are remembered as last-enabled and turned off, so the derived
     * master reads off as before. Runs at most once and operates on the flat keys.
     */
    private void migrateMasterCoupling() {
        // Works on the flat keys only. The marker is written even when nothing changed, so the
        // migration never runs twice. Example: master=false, user1=true, user2=false gives
        // last1=true, last2=false and both enables false.
        if (prefs.getBoolean(KEY_MASTER_MIGRATED_V2, false)) return;
        if (prefs.contains(KEY_USER_MASTER_ENABLED) && !prefs.getBoolean(KEY_USER_MASTER_ENABLED, true)) {
            boolean s1 = prefs.getBoolean(KEY_USER1_ENABLED, false);
            boolean s2 = prefs.getBoolean(KEY_USER2_ENABLED, false);
            if (s1 || s2) {
                prefs.edit()
                        .putBoolean(KEY_USER1_LAST_ENABLED, s1)
                        .putBoolean(KEY_USER2_LAST_ENABLED, s2)
                        .putBoolean(KEY_USER1_ENABLED, false)
                        .putBoolean(KEY_USER2_ENABLED, false)
                        .apply();
            }
        }
        prefs.edit().putBoolean(KEY_MASTER_MIGRATED_V2, true).apply();
    }

    public boolean isNavFlashEnabled() {
        return readBool(KEY_NAV_FLASH, DEFAULT_NAV_FLASH);
    }

    public void setNavFlashEnabled(boolean enabled) {
        writeBool(KEY_NAV_FLASH, enabled);
    }

    public boolean isSpeedFlashEnabled() {
        return readBool(KEY_SPEED_FLASH, DEFAULT_SPEED_FLASH);
    }

    public void setSpeedFlashEnabled(boolean enabled) {
        writeBool(KEY_SPEED_FLASH, enabled);
    }

    public boolean isSpeedVoiceEnabled() {
        return readBool(KEY_SPEED_VOICE, DEFAULT_SPEED_VOICE);
    }

    public void setSpeedVoiceEnabled(boolean enabled) {
        writeBool(KEY_SPEED_VOICE, enabled);
    }

    public boolean isSpeedShowEnabled() {
        return readBool(KEY_SPEED_SHOW, DEFAULT_SPEED_SHOW);
    }

    public void setSpeedShowEnabled(boolean enabled) {
        writeBool(KEY_SPEED_SHOW, enabled);
    }

    public boolean isSpeedCamFlashEnabled() {
        return readBool(KEY_SPEEDCAM_FLASH, DEFAULT_SPEEDCAM_FLASH);
    }

    public void setSpeedCamFlashEnabled(boolean enabled) {
        writeBool(KEY_SPEEDCAM_FLASH, enabled);
    }

    public boolean isSpeedCamVoiceEnabled() {
        return readBool(KEY_SPEEDCAM_VOICE, DEFAULT_SPEEDCAM_VOICE);
    }

    public void setSpeedCamVoiceEnabled(boolean enabled) {
        writeBool(KEY_SPEEDCAM_VOICE, enabled);
    }

    public boolean isSpeedCamShowEnabled() {
        return readBool(KEY_SPEEDCAM_SHOW, DEFAULT_SPEEDCAM_SHOW);
    }

    public void setSpeedCamShowEnabled(boolean enabled) {
        writeBool(KEY_SPEEDCAM_SHOW, enabled);
    }

    /**
     * Not cached: every call reads both enable flags.
     */
    public boolean isUserSpeedMasterEnabled() {
        // Master mirrors "either slot on": derived read, so it stays in sync with the slot toggles.
        return isUserSpeed1Enabled() || isUserSpeed2Enabled();
    }

    public void setUserSpeedMasterEnabled(boolean enabled) {
        // Enabling restores the slot(s) that were on before (or slot 1 if none were); disabling
        // remembers which were on and turns them off. Only the enable flags change — each slot's
        // flash/voice stay saved inside the slot.
        if (enabled) {
            // Last-enabled values are read with the slot-0 fallback, so migrated flat values are
            // honoured.
            boolean s1 = readBool(KEY_USER1_LAST_ENABLED, false);
            boolean s2 = readBool(KEY_USER2_LAST_ENABLED, false);
            if (!s1 && !s2) { s1 = true; } // none were on -> enable slot 1
            prefs.edit()
                    .putBoolean(pk(KEY_USER1_ENABLED), s1)
                    .putBoolean(pk(KEY_USER2_ENABLED), s2)
                    .apply();
        } else {
            // Disabling when both slots are already off records false/false, so the next enable
            // turns on slot 1 only.
            prefs.edit()
                    .putBoolean(pk(KEY_USER1_LAST_ENABLED), isUserSpeed1Enabled())
                    .putBoolean(pk(KEY_USER2_LAST_ENABLED), isUserSpeed2Enabled())
                    .putBoolean(pk(KEY_USER1_ENABLED), false)
                    .putBoolean(pk(KEY_USER2_ENABLED), false)
                    .apply();
        }
        // These edits bypass writeBool, so the cache must be cleared here.
        userSpeedSnapshot = null;
    }

    public boolean isUserSpeed1Enabled() {
        return readBool(KEY_USER1_ENABLED, false);
    }

    public void setUserSpeed1Enabled(boolean enabled) {
        writeBool(KEY_USER1_ENABLED, enabled);
    }

    public int getUserSpeed1LimitKmh() {
        // Defaults to 100 km/h for slot 1 and 130 km/h for slot 2. The setters store any int
        // unchecked.
        return userSpeedSnapshot().slot1LimitKmh;
    }

    public void setUserSpeed1LimitKmh(int limitKmh) {
        writeInt(KEY_USER1_LIMIT_KMH, limitKmh);
    }

    public boolean isUserSpeed1FlashEnabled() {
        return readBool(KEY_USER1_FLASH, DEFAULT_USER_FLASH);
    }

    public void setUserSpeed1FlashEnabled(boolean enabled) {
        writeBool(KEY_USER1_FLASH, enabled);
    }

    public boolean isUserSpeed1VoiceEnabled() {
        return readBool(KEY_USER1_VOICE, DEFAULT_USER_VOICE);
    }

    public void setUserSpeed1VoiceEnabled(boolean enabled) {
        writeBool(KEY_USER1_VOICE, enabled);
    }

    public boolean isUserSpeed2Enabled() {
        return readBool(KEY_USER2_ENABLED, false);
    }

    public void setUserSpeed2Enabled(boolean enabled) {
        writeBool(KEY_USER2_ENABLED, enabled);
    }

    public int getUserSpeed2LimitKmh() {
        return userSpeedSnapshot().slot2LimitKmh;
    }

    public void setUserSpeed2LimitKmh(int limitKmh) {
        writeInt(KEY_USER2_LIMIT_KMH, limitKmh);
    }

    public boolean isUserSpeed2FlashEnabled() {
        return readBool(KEY_USER2_FLASH, DEFAULT_USER_FLASH);
    }

    public void setUserSpeed2FlashEnabled(boolean enabled) {
        writeBool(KEY_USER2_FLASH, enabled);
    }

    public boolean isUserSpeed2VoiceEnabled() {
        return readBool(KEY_USER2_VOICE, DEFAULT_USER_VOICE);
    }

    public void setUserSpeed2VoiceEnabled(boolean enabled) {
        writeBool(KEY_USER2_VOICE, enabled);
    }

    /**
     * The gate for a user-speed alert, derived from the source toggles (NOT the master): a slot is
     * active iff it is enabled AND at least one of its flash/voice outputs is on. This makes turning
     * "both outputs off" equivalent to disabling the slot.
     */
    public boolean isUserSpeedActive(int slot) {
        // Any slot other than 1 or 2 is never active.
        UserSpeedSnapshot s = userSpeedSnapshot();
        if (slot == 1) return s.slot1Active;
        if (slot == 2) return s.slot2Active;
        return false;
    }

    /** Uncached compute for {@link #userSpeedSnapshot()}. */
    private boolean computeUserSpeedActive(int slot) {
        // An enabled slot with both flash and voice off counts as inactive.
        if (slot == 1) {
            if (!isUserSpeed1Enabled()) return false;
            return isUserSpeed1FlashEnabled() || isUserSpeed1VoiceEnabled();
        }
        if (slot == 2) {
            if (!isUserSpeed2Enabled()) return false;
            return isUserSpeed2FlashEnabled() || isUserSpeed2VoiceEnabled();
        }
        return false;
    }
}
