package com.renvaren.dmdplayground.devices.fuel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manual fuel-tank simulator backed by SharedPreferences.
 *
 * <p>The user sets a {@code capacityKm} (range at full tank) and {@code remainingKm}
 * is swept down as the total-km reading advances.</p>
 *
 * <p>Every change is written through to the active profile's prefs slot.</p>
 */
public class FuelSimulator {

    public static final String DEVICE_NAME = "Fuel Level Simulator";

    private static final String PREFS_NAME = "FuelSimulator";
    private static final String KEY_CAPACITY_KM  = "capacity_km";
    private static final String KEY_REMAINING_KM = "remaining_km";
    private static final String KEY_LAST_TOTAL_KM = "last_total_km";

    public interface Listener {
        void onFuelStateChanged();
    }

    private final Context            context;
    private final SharedPreferences  prefs;
    private final Handler            mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private double capacityKm  = 0d;
    private double remainingKm = 0d;

    /** Most recent total-km reading we have observed; {@code NaN} until known. */
    private float  lastTotalKm = Float.NaN;

    public FuelSimulator(Context context) {
        this.context = context.getApplicationContext();
        this.prefs   = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Values are stored as floats, so the doubles are narrowed to float precision on every
        // persist.
        this.capacityKm  = readFloat(KEY_CAPACITY_KM,  0f);
        this.remainingKm = readFloat(KEY_REMAINING_KM, 0f);
        this.lastTotalKm = readFloat(KEY_LAST_TOTAL_KM, Float.NaN);
    }

    // ── Listeners ──────────────────────────────────────────────────

    public void addListener(Listener listener) {
        // The contains check prevents duplicate registration, so each listener gets one callback
        // per change.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (listener != null) listeners.remove(listener);
    }

    // ── Read access ───────────────────────────────────────────────

    public double getCapacityKm()   { return capacityKm; }
    public double getRemainingKm()  { return remainingKm; }

    /** Returns 0..1; convenient for the fuel-bar fill. Returns 0 if no capacity has been set. */
    public float getRemainingFraction() {
        // An unset capacity returns 0 instead of dividing by zero.
        if (capacityKm <= 0d) return 0f;
        float f = (float) (remainingKm / capacityKm);
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    public boolean isConfigured() {
        return capacityKm > 0d;
    }

    // ── Configuration writes ──────────────────────────────────────

    /**
     * (Re)set the assumed full-tank range. Setting this also snaps the remaining-km value
     * back to the new capacity so changing the capacity acts like a "fill tank to the brim".
     */
    public void setCapacityKm(double km) {
        if (km < 0d) km = 0d;
        this.capacityKm  = km;
        // The odometer baseline is kept, so consumption resumes from the next sample against the
        // new full tank.
        this.remainingKm = km;
        persist();
        notifyListeners();
    }

    /** Refill the tank; remaining km is set back to the capacity. */
    public void resetToFull() {
        // With no capacity set this leaves remaining at 0.
        this.remainingKm = capacityKm;
        persist();
        notifyListeners();
    }

    /**
     * Manually adjust remaining km. Clamped to {@code [0, capacityKm]}; ignored while no
     * capacity has been set.
     */
    public void setRemainingKm(double km) {
        if (capacityKm <= 0d) return;
        if (km < 0d) km = 0d;
        if (km > capacityKm) km = capacityKm;
        this.remainingKm = km;
        persist();
        notifyListeners();
    }

    // ── Live odometer integration ─────────────────────────────────

    /**
     * Call this with each new total-km sample.
     *
     * <p>The first call without a baseline just records the baseline.
     * Subsequent calls subtract the delta from {@link #remainingKm}.</p>
     *
     * <p>If {@code totalKm} does not increase, the baseline is reset without consuming fuel.</p>
     */
    public void onTotalKmUpdate(float totalKm) {
        // While unconfigured no baseline is kept, so the first sample after a capacity is set only
        // becomes the baseline.
        if (capacityKm <= 0d) return;

        if (Float.isNaN(lastTotalKm)) {
            lastTotalKm = totalKm;
            // The baseline is persisted but listeners are not notified, since the displayed values
            // have not changed.
            persist();
            return;
        }

        float delta = totalKm - lastTotalKm;
        // Also covers a counter that restarted. With baseline 1200, sample 5 becomes the new
        // baseline without using fuel, and a following sample of 10 consumes 5 km.
        if (delta <= 0f) {
            // Same sample repeated, or counter went backwards — re-baseline silently.
            lastTotalKm = totalKm;
            persist();
            return;
        }

        lastTotalKm = totalKm;
        // Example: remaining 50, baseline 1000, sample 1012.5 leaves 37.5 km.
        remainingKm -= delta;
        if (remainingKm < 0d) remainingKm = 0d;
        persist();
        notifyListeners();
    }

    /** Forget everything: capacity, remaining and odometer baseline. */
    public void clearAll() {
        capacityKm  = 0d;
        remainingKm = 0d;
        lastTotalKm = Float.NaN;
        SharedPreferences.Editor ed = prefs.edit()
                .remove(pk(KEY_CAPACITY_KM))
                .remove(pk(KEY_REMAINING_KM))
                .remove(pk(KEY_LAST_TOTAL_KM));
        // Slot 0 also reads the unprefixed keys in readFloat, so they are removed too; otherwise a
        // reload would bring the old values back.
        if (isSlotZero()) ed.remove(KEY_CAPACITY_KM)
                .remove(KEY_REMAINING_KM)
                .remove(KEY_LAST_TOTAL_KM);
        ed.apply();
        notifyListeners();
    }

    // ── Slot reload ───────────────────────────────────────────────

    /** Re-read all values from the active profile's prefs slot and notify listeners. */
    public void reloadForActiveProfile() {
        this.capacityKm  = readFloat(KEY_CAPACITY_KM,  0f);
        this.remainingKm = readFloat(KEY_REMAINING_KM, 0f);
        this.lastTotalKm = readFloat(KEY_LAST_TOTAL_KM, Float.NaN);
        notifyListeners();
    }

    // ── Internals ─────────────────────────────────────────────────

    private String pk(String base) {
        // Keys resolve against whichever profile is active at call time.
        return ProfileManager.getInstance(context).activeKey(base);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlotId() == 0;
    }

    private float readFloat(String base, float fallback) {
        String k = pk(base);
        if (prefs.contains(k)) return prefs.getFloat(k, fallback);
        // Unprefixed keys are a fallback for slot 0 only; other slots start from the defaults.
        if (isSlotZero() && prefs.contains(base)) return prefs.getFloat(base, fallback);
        return fallback;
    }

    private void persist() {
        prefs.edit()
                .putFloat(pk(KEY_CAPACITY_KM),  (float) capacityKm)
                .putFloat(pk(KEY_REMAINING_KM), (float) remainingKm)
                .putFloat(pk(KEY_LAST_TOTAL_KM), lastTotalKm)
                .apply();
    }

    private void notifyListeners() {
        // Posted to the main looper, so listeners can touch views whatever thread called, and they
        // run after the state has already changed. The copy-on-write list lets a listener remove
        // itself during the loop.
        mainHandler.post(() -> {
            for (Listener l : listeners) l.onFuelStateChanged();
        });
    }
}
