package com.renvaren.dmdplayground.devices.tpms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmdplayground.alerts.AlertManager;
import com.renvaren.dmdplayground.alerts.TpmsWarningSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * TPMS alarm evaluator. Watches every sensor update from the {@link TpmsRepository}
 * of a {@link TpmsClient} and raises two alarms, both per-sensor with their own settings:
 *
 * <ul>
 *   <li><b>Low pressure</b> — latches when {@code pressureBar} dips below the
 *       sensor's configured threshold and re-arms once it climbs back to
 *       {@code threshold + REARM_MARGIN_BAR}.</li>
 *   <li><b>Deflation / puncture</b> — a leak-counter heuristic: while the sensor
 *       temperature has not fallen, a drop above {@code DEFLATION_DROP_BAR}
 *       increments the counter (capped) and a rise above {@code DEFLATION_RISE_BAR}
 *       decrements it; the leak latches at {@code DEFLATION_LATCH_COUNT} and
 *       clears below it.</li>
 * </ul>
 *
 * <p>When an alarm latches, the attached {@link AlertManager} fires a TPMS alert;
 * a TEST alarm stays active for a fixed window only. Sensor updates are
 * evaluated on the main thread.
 */
public final class TpmsAlarmMonitor {

    public static final int TYPE_LOW_PRESSURE = 1;
    public static final int TYPE_DEFLATION = 2;
    /** A user-triggered test alarm ({@link #fireTestAlarm}) — never latched, auto-stops. */
    public static final int TYPE_TEST = 3;

    /** How long a test alarm stays active, ms. */
    private static final long TEST_ALARM_VISIBLE_MS = 8000;

    private static final double REARM_MARGIN_BAR = 0.05;
    private static final double DEFLATION_DROP_BAR = 0.08;
    private static final double DEFLATION_RISE_BAR = 0.06;
    private static final int DEFLATION_LATCH_COUNT = 3;
    private static final int DEFLATION_COUNTER_CAP = 6;

    /** Alarm notifications (alarm raised / state changed). */
    public interface Listener {
        /**
         * An alarm was just raised for this sensor.
         *
         * @param sensorId  sensor id, uppercase hex
         * @param label     user-assigned label, or the id if none
         * @param type      {@link #TYPE_LOW_PRESSURE}, {@link #TYPE_DEFLATION} or {@link #TYPE_TEST}
         * @param pressureBar the reading that tripped it
         */
        void onAlarmRaised(String sensorId, String label, int type, double pressureBar);

        /** Any alarm latch/clear, re-arm, a test fire, or an output-setting change. */
        void onAlarmStateChanged();
    }

    /** Per-sensor latched state + the previous sample for the deflation heuristic. */
    private static final class SensorState {
        boolean low;
        boolean leaking;
        int leakCounter;
        boolean hasPrev;
        double lastPressureBar;
        int lastTempC;
        /** {@link System#currentTimeMillis()} deadline of an active test alarm (0 = none). */
        long testUntilMs;

        boolean isActive(long now) {
            return low || leaking || now < testUntilMs;
        }
    }

    private final TpmsClient client;
    private final TpmsRepository repository;
    private final TpmsWarningSettings settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, SensorState> states = new HashMap<>();
    /**
     * Copy-on-write lets a listener add or remove itself during a callback without breaking the
     * loop.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    private AlertManager alertManager;
    private boolean started;

    private final TpmsRepository.Listener repoListener = new TpmsRepository.Listener() {
        @Override
        public void onSensorUpdated(TpmsSensor sensor) {
            if (sensor == null) return;
            // All SensorState access stays on the main thread because states is a plain HashMap.
            // Updates from other threads are posted over.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                evaluate(sensor);
            } else {
                mainHandler.post(() -> evaluate(sensor));
            }
        }
    };

    public TpmsAlarmMonitor(Context context, TpmsClient client) {
        this.client = client;
        this.repository = client.getRepository();
        // Using the application context means the settings object doesn't keep the caller's
        // context alive.
        this.settings = new TpmsWarningSettings(context.getApplicationContext());
    }

    /**
     * Attaches the {@link AlertManager}. Until this is set alarms still latch
     * but no alert is fired.
     */
    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }

    public TpmsWarningSettings getSettings() {
        return settings;
    }

    public void addListener(Listener l) {
        if (l != null) listeners.add(l);
    }

    public void removeListener(Listener l) {
        if (l != null) listeners.remove(l);
    }

    public void start() {
        // The guard prevents registering the repository listener twice.
        if (started) return;
        started = true;
        repository.addListener(repoListener);
    }

    public void shutdown() {
        started = false;
        repository.removeListener(repoListener);
        // This also drops queued evaluations and the pending test-expiry notification. Latched
        // states are kept.
        mainHandler.removeCallbacksAndMessages(null);
    }

    // ----- state queries (main thread) -----

    /** True if any alarm (or an unexpired test) is active for this sensor. */
    public boolean isAlarmActive(String sensorId) {
        SensorState s = states.get(sensorId);
        return s != null && s.isActive(System.currentTimeMillis());
    }

    /** True while the sensor's latched LOW-PRESSURE alarm is set. */
    public boolean isLow(String sensorId) {
        SensorState s = states.get(sensorId);
        return s != null && s.low;
    }

    /** True while the sensor's latched DEFLATION alarm is set. */
    public boolean isDeflating(String sensorId) {
        SensorState s = states.get(sensorId);
        return s != null && s.leaking;
    }

    public boolean anyAlarmActive() {
        long now = System.currentTimeMillis();
        for (SensorState s : states.values()) if (s.isActive(now)) return true;
        return false;
    }

    /**
     * The id of the first paired sensor (in paired-sensor order) that is
     * currently alarming, or null.
     */
    public String firstActiveAlarmId() {
        long now = System.currentTimeMillis();
        // Only paired sensors are considered; an alarming sensor missing from the paired list
        // yields null here.
        for (TpmsSensorStore.Paired p : client.getPairedSensors()) {
            SensorState s = states.get(p.id);
            if (s != null && s.isActive(now)) return p.id;
        }
        return null;
    }

    /** Drops all alarm state + per-sensor settings for a forgotten sensor, then
     *  notifies listeners. */
    public void forgetSensor(String sensorId) {
        states.remove(sensorId);
        settings.removeSensor(sensorId);
        fireStateChanged();
    }

    /** Clears every latch. */
    public void reset() {
        // This also clears baselines and counters, so the next sample of each sensor isn't
        // compared, and it ends any test window. No alert fires.
        states.clear();
        fireStateChanged();
    }

    /** Call after any {@link TpmsWarningSettings} output change to notify listeners. */
    public void notifyOutputSettingsChanged() {
        fireStateChanged();
    }

    /**
     * Re-runs the alarm evaluation for one sensor immediately — e.g. after a
     * threshold change so crossing the boundary latches/clears without
     * waiting for the next advertisement. Without a current reading for the
     * sensor it only notifies listeners.
     */
    public void reevaluate(String sensorId) {
        TpmsSensor s = repository.get(sensorId);
        if (s == null) {
            fireStateChanged();
            return;
        }
        SensorState st = stateFor(sensorId);
        // Seed the deflation heuristic on the CURRENT reading so a threshold
        // change can't mis-read a stale baseline as a fast leak.
        st.lastPressureBar = s.pressureBar;
        st.lastTempC = s.temperatureC;
        evaluate(s);
    }

    /**
     * Fires a TEST alarm: the sensor is reported as alarming for a fixed window,
     * with its current pressure (or its threshold when there is no reading).
     * Independent of the latches — a real alarm still in effect is untouched
     * when the window expires.
     */
    public void fireTestAlarm(String sensorId) {
        String label = labelFor(sensorId);
        TpmsSensor s = repository.get(sensorId);
        double pressureBar = s != null ? s.pressureBar : settings.getThresholdBar(sensorId);
        stateFor(sensorId).testUntilMs = System.currentTimeMillis() + TEST_ALARM_VISIBLE_MS;

        if (alertManager != null) alertManager.fireTpmsAlert(true);
        for (Listener l : listeners) l.onAlarmRaised(sensorId, label, TYPE_TEST, pressureBar);
        fireStateChanged();

        // Notify again once the test window has expired.
        mainHandler.postDelayed(this::fireStateChanged, TEST_ALARM_VISIBLE_MS + 50);
    }

    // ----- evaluation -----

    private void evaluate(TpmsSensor s) {
        SensorState st = stateFor(s.id);
        boolean changed = false;

        // --- Low pressure (latched, with re-arm hysteresis) ---
        boolean alarmOn = settings.isAlarmEnabled(s.id);
        double offset = settings.getThresholdBar(s.id);
        // A threshold of zero or below disables the low-pressure alarm. With a 2.00 bar threshold
        // it latches at 1.99 and clears only at 2.05 or more; 2.00 to 2.04 keeps the current
        // state.
        if (alarmOn && offset > 0) {
            if (!st.low && s.pressureBar < offset) {
                st.low = true;
                changed = true;
                raise(s, TYPE_LOW_PRESSURE);
            } else if (st.low && s.pressureBar >= offset + REARM_MARGIN_BAR) {
                st.low = false;
                changed = true;
            }
        } else if (st.low) {
            // Threshold cleared or alarm switched off — drop the latch.
            st.low = false;
            changed = true;
        }

        // --- Deflation / puncture heuristic ---
        if (settings.isDeflationEnabled(s.id)) {
            // A sample whose temperature fell is not compared.
            if (st.hasPrev && s.temperatureC >= st.lastTempC) {
                // Skipping cooled samples keeps a temperature-driven pressure fall from counting
                // as a leak. At steady temperature, 2.40, 2.30, 2.20, 2.10 bar is three drops of
                // 0.10: counter 3, latch.
                double drop = st.lastPressureBar - s.pressureBar;
                if (drop > DEFLATION_DROP_BAR) {
                    // The cap bounds recovery: from 6, four rises above 0.06 bar bring the counter
                    // to 2 and clear the leak.
                    if (st.leakCounter < DEFLATION_COUNTER_CAP) st.leakCounter++;
                } else {
                    double rise = s.pressureBar - st.lastPressureBar;
                    if (rise > DEFLATION_RISE_BAR && st.leakCounter > 0) st.leakCounter--;
                }
            }
            // The counter isn't reset on clear. It sits just below the latch count, so one more
            // drop re-latches.
            boolean leakNow = st.leakCounter >= DEFLATION_LATCH_COUNT;
            if (leakNow && !st.leaking) {
                st.leaking = true;
                changed = true;
                raise(s, TYPE_DEFLATION);
            } else if (!leakNow && st.leaking) {
                st.leaking = false;
                changed = true;
            }
        } else if (st.leaking || st.leakCounter != 0) {
            // Disabling resets the counter so stale counts can't latch the moment deflation is
            // re-enabled.
            st.leaking = false;
            st.leakCounter = 0;
            changed = true;
        }
        // The baseline advances on every sample, cooled ones included, so each comparison is
        // against the immediately previous reading.
        double prevPressure = st.lastPressureBar;
        boolean hadPrev = st.hasPrev;
        st.lastPressureBar = s.pressureBar;
        st.lastTempC = s.temperatureC;
        st.hasPrev = true;

        if (changed) {
            fireStateChanged();
        } else if ((st.low || st.leaking) && !(hadPrev && s.pressureBar == prevPressure)) {
            // Live pressure moved while an alarm is active — let listeners refresh.
            fireStateChanged();
        }
    }

    private void raise(TpmsSensor s, int type) {
        if (alertManager != null) alertManager.fireTpmsAlert(false);
        // The label falls back in order: the sensor's own label, then the paired label, then the
        // raw id.
        String label = s.label != null && !s.label.isEmpty() ? s.label : labelFor(s.id);
        for (Listener l : listeners) l.onAlarmRaised(s.id, label, type, s.pressureBar);
    }

    // ----- internals -----

    private void fireStateChanged() {
        for (Listener l : listeners) l.onAlarmStateChanged();
    }

    private SensorState stateFor(String sensorId) {
        SensorState s = states.get(sensorId);
        if (s == null) {
            s = new SensorState();
            states.put(sensorId, s);
        }
        return s;
    }

    private String labelFor(String sensorId) {
        for (TpmsSensorStore.Paired p : client.getPairedSensors()) {
            if (p.id.equals(sensorId)) {
                return p.label != null && !p.label.isEmpty() ? p.label : p.id;
            }
        }
        return sensorId;
    }
}
