/*
 * Keeps two kilometre counters, total and partial, that grow together from location fixes and can
 * each be adjusted, set or reset by hand. Every change goes through changed(), which writes both
 * values to shared preferences and then tells the listener, so the stored and shown values stay in
 * step. Only the two totals persist. The last counted fix lives in memory, so after a restart the
 * first fix only reseeds it, and distance driven while the app was closed is not added.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * Rally trip meter: a TOTAL and a PARTIAL distance in km, both counted from GPS fixes and both
 * correctable by hand (± steps, set, reset). The values survive restarts.
 */
public class RoadbookTripCounter {

    /** Told on every change of either value. */
    public interface Listener {
        void onTripChanged(float totalKm, float partialKm);
    }

    private static final String PREFS_NAME    = "RoadbookTripCounter";
    private static final String KEY_TOTAL_KM  = "total_km";
    private static final String KEY_PARTIAL_KM = "partial_km";

    /**
     * Fixes less precise than this are not counted; their position error would add
     * distance that was never driven.
     */
    private static final float MAX_ACCURACY_M = 50f;
    /**
     * Movement below this from the last counted fix is treated as GPS jitter and left for a
     * later fix; the distance is then counted in one piece, so nothing is lost.
     */
    private static final float MIN_STEP_M = 5f;

    /**
     * Opened from the application context, so holding the preferences does not keep the caller's
     * context alive.
     */
    private final SharedPreferences prefs;
    private float totalKm;
    private float partialKm;
    /**
     * Anchor for measuring the next step. It moves only when a step is counted, never on a
     * rejected fix.
     */
    private Location lastCounted;
    private Listener listener;

    public RoadbookTripCounter(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.totalKm = prefs.getFloat(KEY_TOTAL_KM, 0f);
        this.partialKm = prefs.getFloat(KEY_PARTIAL_KM, 0f);
    }

    /**
     * Sets the listener and reports the current values to it at once, so a panel shows the
     * stored trip straight away.
     */
    public void setListener(Listener l) {
        this.listener = l;
        if (l != null) l.onTripChanged(totalKm, partialKm);
    }

    /** Adds the distance driven since the last counted fix to both values. */
    public void onLocation(Location location) {
        if (location == null) return;
        // Fixes that carry no accuracy value are accepted as they are.
        if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY_M) return;
        // The first usable fix has nothing to measure from, so it only seeds the anchor.
        if (lastCounted == null) {
            lastCounted = new Location(location);
            return;
        }
        float meters = lastCounted.distanceTo(location);
        // Example: fixes arrive 3 m and then 6 m from the anchor. The first is skipped; the second
        // counts 6 m, that is 0.006 km, in one go. A fix rejected for accuracy leaves the anchor
        // in place, so the next good fix counts the straight line across the gap.
        if (meters < MIN_STEP_M) return;
        // Stored as a copy, so later changes to the caller's Location object cannot move the
        // anchor.
        lastCounted = new Location(location);
        float km = meters / 1000f;
        totalKm += km;
        partialKm += km;
        changed();
    }

    public float getTotalKm()   { return totalKm; }
    public float getPartialKm() { return partialKm; }

    /** Adds (or with a negative delta removes) distance; the value never drops below 0. */
    public void adjustTotalKm(float deltaKm) {
        // Example: a total of 0.3 km with delta -0.5 gives max(0, -0.2) = 0. Manual changes leave
        // the GPS anchor alone, so the next fix adds only its own step.
        totalKm = Math.max(0f, totalKm + deltaKm);
        changed();
    }

    public void adjustPartialKm(float deltaKm) {
        partialKm = Math.max(0f, partialKm + deltaKm);
        changed();
    }

    public void setTotalKm(float km) {
        totalKm = Math.max(0f, km);
        changed();
    }

    public void setPartialKm(float km) {
        partialKm = Math.max(0f, km);
        changed();
    }

    public void resetTotal() {
        totalKm = 0f;
        changed();
    }

    public void resetPartial() {
        partialKm = 0f;
        changed();
    }

    public void resetBoth() {
        totalKm = 0f;
        partialKm = 0f;
        changed();
    }

    /**
     * apply() updates the preferences in memory at once and writes to disk later, so the listener
     * may run before the disk write. The listener runs on whichever thread called the changing
     * method, including the one delivering fixes.
     */
    private void changed() {
        prefs.edit()
                .putFloat(KEY_TOTAL_KM, totalKm)
                .putFloat(KEY_PARTIAL_KM, partialKm)
                .apply();
        if (listener != null) listener.onTripChanged(totalKm, partialKm);
    }
}
