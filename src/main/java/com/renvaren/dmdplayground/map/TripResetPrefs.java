package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-profile trip reset settings: an interval (Off / 6 / 12 / 24 / 48 / 120h),
 * a schedule mode (Off / Daily / Weekly / Monthly + hour-of-day), and two
 * trip flags.
 *
 * Keys (scoped to the active profile via ProfileManager):
 *   - "trip_reset_interval_hours"      — 0=off, one of {6,12,24,48,120}
 *   - "profile_last_used_ms"           — last stamp time (epoch ms)
 *   - "trip_reset_schedule_mode"       — 0=Off, 1=Daily, 2=Weekly, 3=Monthly
 *   - "trip_reset_schedule_hour"       — hour-of-day boundary
 *   - "trip_reset_last_scheduled_ms"   — last scheduled-reset wall-clock ms
 *   - "trip_reset_both_trips"          — boolean
 *   - "trip_only_increment_active"     — boolean
 *
 * Reads go through {@link ProfileManager#activeKey} so callers don't
 * need to thread profile state through. Slot 0 additionally falls back to
 * the unscoped key.
 *
 * <p>All setters dispatch the underlying {@link SharedPreferences#commit()}
 * to a background {@link #IO} single-thread executor rather than
 * blocking the calling thread.</p>
 */
public final class TripResetPrefs {

    private static final String PREFS_NAME = "trip_reset_prefs";
    private static final String KEY_INTERVAL_HOURS = "trip_reset_interval_hours";
    private static final String KEY_LAST_USED_MS = "profile_last_used_ms";
    private static final String KEY_SCHEDULE_MODE = "trip_reset_schedule_mode";
    private static final String KEY_SCHEDULE_HOUR = "trip_reset_schedule_hour";
    private static final String KEY_LAST_SCHEDULED_MS = "trip_reset_last_scheduled_ms";
    private static final String KEY_RESET_BOTH = "trip_reset_both_trips";
    private static final String KEY_ONLY_ACTIVE = "trip_only_increment_active";

    /**
     * A single thread applies commits in submission order, so the last setter call for a key wins.
     * A read right after a setter may still return the old value until the queued commit has run.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Background commit — never block UI thread on prefs fsync. */
    private static void commitInt(Context c, String key, int value) {
        // Preferences are resolved on the caller thread; the task captures only them, not the
        // Context.
        SharedPreferences p = prefs(c);
        IO.execute(() -> p.edit().putInt(key, value).commit());
    }

    private static void commitLong(Context c, String key, long value) {
        SharedPreferences p = prefs(c);
        IO.execute(() -> p.edit().putLong(key, value).commit());
    }

    private static void commitBool(Context c, String key, boolean value) {
        SharedPreferences p = prefs(c);
        IO.execute(() -> p.edit().putBoolean(key, value).commit());
    }

    /** Active-slot-scoped key for a per-profile setting. */
    private static String activeProfileKey(Context c, String base) {
        return ProfileManager.getInstance(c).activeKey(base);
    }

    /** Only slot 0 falls back to the unscoped base key. */
    private static boolean isSlotZero(Context c) {
        return ProfileManager.getInstance(c).getActiveSlotId() == 0;
    }

    private static int readInt(Context c, String base, int def) {
        SharedPreferences p = prefs(c);
        // Lookup order: the profile-scoped key, then, only for slot 0, the unscoped base key, then
        // the default.
        String scoped = activeProfileKey(c, base);
        if (p.contains(scoped)) return p.getInt(scoped, def);
        if (isSlotZero(c) && p.contains(base)) return p.getInt(base, def);
        return def;
    }

    private static long readLong(Context c, String base, long def) {
        SharedPreferences p = prefs(c);
        String scoped = activeProfileKey(c, base);
        if (p.contains(scoped)) return p.getLong(scoped, def);
        if (isSlotZero(c) && p.contains(base)) return p.getLong(base, def);
        return def;
    }

    private static boolean readBool(Context c, String base, boolean def) {
        SharedPreferences p = prefs(c);
        String scoped = activeProfileKey(c, base);
        if (p.contains(scoped)) return p.getBoolean(scoped, def);
        if (isSlotZero(c) && p.contains(base)) return p.getBoolean(base, def);
        return def;
    }

    public static final int[] INTERVAL_HOURS = {0, 6, 12, 24, 48, 120};
    public static final int OFF = 0;

    public static int getIntervalHours(Context c) {
        return readInt(c, KEY_INTERVAL_HOURS, OFF);
    }

    public static void setIntervalHours(Context c, int hours) {
        // The scoped key is resolved at call time, so a profile switch before the commit runs
        // still writes to the profile that was active.
        commitInt(c, activeProfileKey(c, KEY_INTERVAL_HOURS), hours);
    }

    /** 0 if the active profile has never been stamped. */
    public static long getLastUsedMs(Context c) {
        return readLong(c, KEY_LAST_USED_MS, 0L);
    }

    /** Snapshot current time as {@code last-used} for the active profile. Background commit. */
    public static void stampUsedNow(Context c) {
        commitLong(c, activeProfileKey(c, KEY_LAST_USED_MS), System.currentTimeMillis());
    }

    // ---- Slot-keyed overloads (background commit, never touches active state) ----

    /** Read a slot's interval pref directly, without activating the slot.
     *  No slot-0 base fallback here. */
    public static int getIntervalHoursForSlot(Context c, int slot) {
        // Reads only the slot-scoped key, so a slot-0 value stored only under the base key reads
        // as OFF here.
        return prefs(c).getInt(ProfileManager.keyForSlot(KEY_INTERVAL_HOURS, slot), OFF);
    }

    public static long getLastUsedMsForSlot(Context c, int slot) {
        return prefs(c).getLong(ProfileManager.keyForSlot(KEY_LAST_USED_MS, slot), 0L);
    }

    /** Stamp a slot's last-used timestamp without activating it. Background commit. */
    public static void stampUsedForSlot(Context c, int slot) {
        commitLong(c, ProfileManager.keyForSlot(KEY_LAST_USED_MS, slot),
                System.currentTimeMillis());
    }

    // ---- Auto reset schedule ----

    /** Wall-clock cadences for the scheduled-reset timer. */
    public static final int SCHEDULE_OFF = 0;
    public static final int SCHEDULE_DAILY = 1;
    public static final int SCHEDULE_WEEKLY = 2;
    public static final int SCHEDULE_MONTHLY = 3;

    public static final int[] SCHEDULE_MODES = {
            SCHEDULE_OFF, SCHEDULE_DAILY, SCHEDULE_WEEKLY, SCHEDULE_MONTHLY
    };

    /** Active schedule mode. Defaults to {@link #SCHEDULE_OFF}. */
    public static int getScheduleMode(Context c) {
        return readInt(c, KEY_SCHEDULE_MODE, SCHEDULE_OFF);
    }

    public static void setScheduleMode(Context c, int mode) {
        commitInt(c, activeProfileKey(c, KEY_SCHEDULE_MODE), mode);
    }

    /** Hour-of-day at which the schedule fires. */
    public static int getScheduleHour(Context c) {
        return readInt(c, KEY_SCHEDULE_HOUR, 0);
    }

    public static void setScheduleHour(Context c, int hour) {
        commitInt(c, activeProfileKey(c, KEY_SCHEDULE_HOUR), hour);
    }

    /** Last wall-clock time (epoch ms) we fired the schedule. 0 = never fired. */
    public static long getLastScheduledResetMs(Context c) {
        return readLong(c, KEY_LAST_SCHEDULED_MS, 0L);
    }

    /** Stamp the most-recent fire time. Background commit. */
    public static void stampScheduledResetNow(Context c) {
        commitLong(c, activeProfileKey(c, KEY_LAST_SCHEDULED_MS), System.currentTimeMillis());
    }

    /**
     * Compute the most recent boundary at-or-before {@code nowMs} for the given schedule.
     * Returns 0 when mode is {@link #SCHEDULE_OFF} or unknown.
     *
     * <ul>
     *   <li>Daily — boundary is today @ {@code hourOfDay}, OR yesterday @ {@code hourOfDay}
     *       if today's boundary hasn't happened yet.</li>
     *   <li>Weekly — boundary is the most recent Monday @ {@code hourOfDay}.</li>
     *   <li>Monthly — boundary is the first of the current month @ {@code hourOfDay}, OR
     *       first of last month @ {@code hourOfDay} if this month's first hasn't happened yet.</li>
     * </ul>
     */
    public static long lastBoundaryMs(int mode, int hourOfDay, long nowMs) {
        if (mode == SCHEDULE_OFF) return 0L;

        // Uses the default time zone, so boundaries are local wall-clock times.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowMs);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        switch (mode) {
            case SCHEDULE_DAILY:
                // Example: hour 4 and now 02:30 on the 10th → the 10th at 04:00 is ahead, so the
                // 9th at 04:00 is returned.
                if (cal.getTimeInMillis() > nowMs) {
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                }
                break;
            case SCHEDULE_WEEKLY: {
                // Walks back at most 6 days to Monday. Example: now Monday 02:00 with hour 4 →
                // that Monday 04:00 is ahead, so the previous Monday 04:00 is used.
                while (cal.get(Calendar.DAY_OF_WEEK)
                        != Calendar.MONDAY) {
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                }
                if (cal.getTimeInMillis() > nowMs) {
                    cal.add(Calendar.DAY_OF_YEAR, -7);
                }
                break;
            }
            case SCHEDULE_MONTHLY:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                if (cal.getTimeInMillis() > nowMs) {
                    // Example: now the 1st at 02:00 with hour 4 → the 1st of the previous month at
                    // 04:00. Calendar rolls January back into December of the prior year.
                    cal.add(Calendar.MONTH, -1);
                }
                break;
            default:
                return 0L;
        }
        return cal.getTimeInMillis();
    }

    // ---- Trip flags (per active profile) ----

    /** Whether the reset-both-trips option is set for the active profile. */
    public static boolean isResetBothTrips(Context c) {
        return readBool(c, KEY_RESET_BOTH, false);
    }

    public static void setResetBothTrips(Context c, boolean value) {
        commitBool(c, activeProfileKey(c, KEY_RESET_BOTH), value);
    }

    /** Whether only the active trip should be incremented, for the active profile. */
    public static boolean isOnlyIncrementActiveTrip(Context c) {
        return readBool(c, KEY_ONLY_ACTIVE, false);
    }

    public static void setOnlyIncrementActiveTrip(Context c, boolean value) {
        commitBool(c, activeProfileKey(c, KEY_ONLY_ACTIVE), value);
    }

    /** Convert a stored interval-hours value to a millisecond threshold. 0 → 0. */
    public static long thresholdMs(int hours) {
        // The long literal makes the product a long. Example: 120 → 432,000,000 ms. An int product
        // would overflow above about 596 hours.
        return hours * 3_600_000L;
    }

    private TripResetPrefs() {}
}
