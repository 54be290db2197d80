package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Sensor-fusion heading source for compass rendering.
 *
 * <p>Uses {@link Sensor#TYPE_ROTATION_VECTOR} (with {@link Sensor#TYPE_GEOMAGNETIC_ROTATION_VECTOR}
 * and {@link Sensor#TYPE_GAME_ROTATION_VECTOR} fallbacks) to deliver a compass heading
 * independent of location updates.</p>
 *
 * <p><b>Coordinate space:</b> The fused heading is magnetic-north referenced when a
 * magnetometer-backed sensor is used. This class does NOT apply declination.</p>
 *
 * <p><b>Threading:</b> Sensor callbacks fire on a dedicated background thread and write to a
 * {@code volatile} field, so the heading can be read from any thread.</p>
 */
public class HeadingSensorFusion {

    private static final String TAG = "HeadingSensorFusion";

    private final Sensor sensor;
    private final SensorManager sensorManager;
    private final WindowManager windowManager;
    private final Context context;

    private Handler sensorHandler;
    private HandlerThread sensorThread;
    private boolean isRunning = false;

    /** Last fused azimuth, normalized to [0, 360). volatile for cross-thread read on the UI thread. */
    private volatile float currentAzimuth = Float.NaN;

    /**
     * Reused on every sample to avoid allocation; only the sensor thread writes them.
     */
    private final float[] rotMatrix = new float[9];
    private final float[] orientation = new float[3];
    private final float[] remappedScratch = new float[9];

    /** Identifier sentinel for "no fused heading available yet". */
    public static final float NO_AZIMUTH = Float.NaN;

    public HeadingSensorFusion(Context context) {
        // The application context is kept so this object holds no reference to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        Sensor resolved = null;
        // With no SensorManager the sensor stays null, so isAvailable is false and start does
        // nothing.
        if (sensorManager != null) {
            // Preferred: RV includes magnetometer for absolute magnetic-north reference.
            resolved = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (resolved == null) {
                // Geomagnetic RV: magnetometer + accelerometer, still magnetic-north referenced.
                resolved = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                if (resolved != null) {
                    Log.d(TAG, "ROTATION_VECTOR unavailable, falling back to GEOMAGNETIC_ROTATION_VECTOR");
                }
            }
            if (resolved == null) {
                // GAME_ROTATION_VECTOR has no magnetometer: it tracks heading changes relative to an
                // arbitrary starting yaw, not the absolute facing direction.
                resolved = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
                if (resolved != null) {
                    Log.w(TAG, "Only GAME_ROTATION_VECTOR available — compass ring may show arbitrary reference");
                }
            }
        }
        this.sensor = resolved;
        if (sensor == null) {
            Log.w(TAG, "No rotation sensor available — heading fusion disabled");
        }
    }

    public boolean isAvailable() {
        return sensor != null;
    }

    /**
     * Latest fused heading in degrees [0, 360), or {@link #NO_AZIMUTH} (NaN) when not running
     * or sensor unavailable. Reads a {@code volatile} — safe to call from any thread.
     */
    public float getCurrentAzimuth() {
        return currentAzimuth;
    }

    public void start() {
        // Calling start twice has no effect, and with no resolved sensor the heading stays NaN.
        if (isRunning || sensor == null) {
            return;
        }
        // Each start creates a fresh thread because stop quits the previous one and clears these
        // fields.
        sensorThread = new HandlerThread("HeadingSensorFusion");
        sensorThread.start();
        sensorHandler = new Handler(sensorThread.getLooper());
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME, sensorHandler);
        isRunning = true;
        Log.d(TAG, "Heading sensor started");
    }

    public void stop() {
        if (!isRunning) {
            return;
        }
        // Unregister before quitting the looper so no further samples are posted to a thread that
        // is shutting down.
        sensorManager.unregisterListener(listener);
        if (sensorThread != null) {
            sensorThread.quitSafely();
            sensorThread = null;
            sensorHandler = null;
        }
        // Reset to NaN so readers get NO_AZIMUTH after stopping instead of the last value from the
        // previous run.
        currentAzimuth = NO_AZIMUTH;
        isRunning = false;
        Log.d(TAG, "Heading sensor stopped");
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void onDestroy() {
        stop();
    }

    /**
     * The same listener instance is registered and unregistered, so stop removes exactly what
     * start added.
     */
    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            handleSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Accuracy changes are ignored; no per-event accuracy gating.
        }
    };

    /**
     * Convert a fresh rotation vector sample into a fused heading.
     *
     * <p>{@link SensorManager#getOrientation(float[], float[])} returns yaw as the first axis,
     * in radians. It is normalized to [0, 360).</p>
     *
     * <p>Display rotation handling: {@code remapCoordinateSystem} compensates for non-zero
     * {@link Display#getRotation()} values so the resulting yaw is correct under any of
     * 0°/90°/180°/270° display rotations.</p>
     */
    private void handleSensorEvent(SensorEvent event) {
        // Only samples from the resolved sensor are used, so events from any other sensor reaching
        // this listener leave the heading unchanged.
        if (event.sensor != sensor) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotMatrix, event.values);

        int[] axes = getRemapAxesForRotation();
        if (axes != null) {
            // remapCoordinateSystem writes into a separate scratch array because its input and
            // output matrices must not be the same array.
            SensorManager.remapCoordinateSystem(rotMatrix, axes[0], axes[1], remappedScratch);
            // Copy the remapped matrix back so getOrientation below reads it (no allocation).
            System.arraycopy(remappedScratch, 0, rotMatrix, 0, 9);
        }

        SensorManager.getOrientation(rotMatrix, orientation);
        // orientation[0] is yaw — pointing direction in radians.
        float azimuthDeg = (float) Math.toDegrees(orientation[0]);
        // Normalize to [0, 360), north=0, clockwise.
        currentAzimuth = (azimuthDeg + 360f) % 360f;
    }

    /**
     * These arrays are returned directly and shared by every call, so callers must not modify
     * them.
     */
    private static final int[] REMAP_90 = {SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X};
    private static final int[] REMAP_180 = {SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y};
    private static final int[] REMAP_270 = {SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X};
    private Display cachedDisplay;

    /**
     * Returns axis remap pair for the current display rotation, or null when no remap is needed
     * (display rotation 0°) or no display is available.
     *
     * <p>The Display object is fetched once and cached; its rotation is read on every call.</p>
     */
    private int[] getRemapAxesForRotation() {
        Display display = cachedDisplay;
        if (display == null) {
            if (windowManager == null) {
                return null;
            }
            display = windowManager.getDefaultDisplay();
            if (display != null) {
                // Only a non-null display is cached, so a missing display is looked up again on
                // the next sample.
                cachedDisplay = display;
            } else {
                return null;
            }
        }
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return REMAP_90;
            case Surface.ROTATION_180:
                return REMAP_180;
            case Surface.ROTATION_270:
                return REMAP_270;
            case Surface.ROTATION_0:
            default:
                return null;
        }
    }
}
