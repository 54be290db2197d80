/*
 * Switches the map between dark and light themes based on ambient light readings. start() runs a
 * dedicated handler thread that receives the readings, and stop() ends it. Each reading picks a
 * target state using two lux thresholds. A change is committed only after that target has held for
 * the debounce period, either on a later reading or when a delayed runnable fires, and the
 * listener is then notified on the main thread. isDark, pendingState and the pending start time
 * are shared by the sensor callback and that runnable, which both run on the sensor thread.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

/**
 * Manages the ambient light sensor for automatic map dark/light mode.
 * Uses hysteresis and debounce to prevent oscillation.
 */
public class MapLightSensorManager implements SensorEventListener {

    private static final String TAG = "MapLightSensor";

    // Hysteresis thresholds (in lux)
    private static final float DARK_THRESHOLD = 16.0f;
    /**
     * The gap between the thresholds keeps readings near one value from flipping the theme: a
     * reading of 20 lux stays dark while dark and stays light while light. Only a reading below 16
     * turns light into dark, and only 24 or more turns dark into light.
     */
    private static final float LIGHT_THRESHOLD = 24.0f;

    // Debounce duration: lux must stay past threshold this long before switching
    private static final long DEBOUNCE_MS = 3000;

    public interface ThemeChangeListener {
        void onThemeChanged(boolean isDark);
    }

    private final Context context;
    private final SensorManager sensorManager;
    private final Sensor lightSensor;
    private final Handler mainHandler;

    private Handler sensorHandler;
    private HandlerThread sensorThread;

    private ThemeChangeListener listener;
    private boolean isDark;
    private boolean isRunning = false;

    // Debounce tracking
    private Boolean pendingState = null;
    private long pendingStateStartTime = 0;
    private float lastLux = 0;

    /**
     * A single instance is kept so removeCallbacks can cancel exactly the commit that was posted
     * earlier.
     */
    private final Runnable pendingCommitRunnable = this::commitPendingState;

    public MapLightSensorManager(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With no light sensor, start() returns without doing anything and the theme stays at its
        // initial value.
        this.lightSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.isDark = false;

        if (lightSensor == null) {
            Log.w(TAG, "Light sensor not available on this device");
        }
    }

    public void setListener(ThemeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Set the initial dark state without triggering a listener callback.
     */
    public void setInitialDark(boolean dark) {
        // Ignored while running, because isDark is then driven by sensor readings on the sensor
        // thread.
        if (!isRunning) {
            this.isDark = dark;
        }
    }

    /**
     * Start listening to the light sensor. Uses a dedicated thread to avoid blocking UI.
     */
    public void start() {
        if (isRunning) return;
        if (lightSensor == null) return;

        sensorThread = new HandlerThread("MapLightSensor");
        sensorThread.start();
        sensorHandler = new Handler(sensorThread.getLooper());

        // Passing sensorHandler delivers onSensorChanged on the HandlerThread rather than the main
        // thread.
        sensorManager.registerListener(this, lightSensor,
                SensorManager.SENSOR_DELAY_NORMAL, sensorHandler);

        isRunning = true;
        Log.d(TAG, "Light sensor started");
    }

    /**
     * Stop listening and release resources.
     */
    public void stop() {
        if (!isRunning) return;

        sensorManager.unregisterListener(this);

        if (sensorHandler != null) {
            // The queued commit is dropped before the thread quits, so no theme switch fires after
            // stop().
            sensorHandler.removeCallbacks(pendingCommitRunnable);
        }

        if (sensorThread != null) {
            sensorThread.quitSafely();
            sensorThread = null;
            sensorHandler = null;
        }

        // Clearing the pending state means a later start() begins a fresh debounce.
        pendingState = null;
        isRunning = false;
        Log.d(TAG, "Light sensor stopped");
    }

    public boolean isRunning() {
        return isRunning;
    }

    // === SensorEventListener ===

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Runs on sensor thread
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            float lux = event.values[0];
            boolean targetDark;

            // Hysteresis: dark below 16, light at 24 and above
            if (isDark) {
                targetDark = lux < LIGHT_THRESHOLD;
            } else {
                targetDark = lux < DARK_THRESHOLD;
            }

            lastLux = lux;

            if (targetDark != isDark) {
                // Example: while light, a 10 lux reading at t=0 makes dark pending and queues a
                // commit for t=3000. If another reading below 16 arrives at t=3200, the switch is
                // committed here. If no further reading arrives, the queued runnable commits at
                // t=3000. A reading of 16 or more in between cancels the pending switch.
                if (pendingState != null && pendingState == targetDark) {
                    // Still waiting for debounce
                    long elapsed = System.currentTimeMillis() - pendingStateStartTime;
                    if (elapsed >= DEBOUNCE_MS) {
                        applyThemeSwitch(targetDark, lux);
                    }
                } else {
                    // New pending state, start debounce timer
                    pendingState = targetDark;
                    pendingStateStartTime = System.currentTimeMillis();
                    if (sensorHandler != null) {
                        sensorHandler.removeCallbacks(pendingCommitRunnable);
                        sensorHandler.postDelayed(pendingCommitRunnable, DEBOUNCE_MS);
                    }
                }
            } else {
                // Lux is back in the current state's range, cancel pending
                pendingState = null;
                if (sensorHandler != null) {
                    sensorHandler.removeCallbacks(pendingCommitRunnable);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignored
    }

    private void commitPendingState() {
        // Runs on sensor thread after debounce timer
        if (!isRunning || pendingState == null) return;

        // The elapsed time is checked again against the start of the current pending state.
        // lastLux is passed along only for the log line.
        long elapsed = System.currentTimeMillis() - pendingStateStartTime;
        if (elapsed >= DEBOUNCE_MS) {
            applyThemeSwitch(pendingState, lastLux);
        }
    }

    private void applyThemeSwitch(boolean dark, float lux) {
        isDark = dark;
        pendingState = null;
        if (sensorHandler != null) {
            sensorHandler.removeCallbacks(pendingCommitRunnable);
        }

        Log.d(TAG, "Theme switch: " + (dark ? "dark" : "light") + " (lux=" + lux + ")");

        if (listener != null) {
            // isDark is copied into a local so the main-thread callback reports the state at
            // commit time, even if the sensor thread changes isDark before the callback runs.
            boolean newDark = isDark;
            mainHandler.post(() -> listener.onThemeChanged(newDark));
        }
    }

    public void onDestroy() {
        // Destroying is the same as stopping: the sensor listener, the queued commit and the
        // thread are all released.
        stop();
    }
}
