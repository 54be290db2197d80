package com.renvaren.dmdplayground.alerts;

import android.graphics.Color;
import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.hardware.lights.LightsManager;
import android.hardware.lights.LightsRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.InputDevice;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LEDBlink {

    /**
     * Keeps a strong reference to every opened session, independent of any LEDBlink or
     * LightHandler instance.
     */
    private static final List<LightsManager.LightsSession> SESSION_LIFETIME_GUARD = Collections.synchronizedList(new ArrayList<>());

    // All mutable state is single-owner: only ever touched inside workerHandler.post(...) on
    // workerThread. The short blocking waits in safeClose/forceOff are bounded; all real flash work
    // stays off the caller's thread.
    private final HandlerThread workerThread;
    private final Handler workerHandler;
    private LightHandler mLightBlinker = null;

    public LEDBlink() {
        // All LED work runs on a dedicated background HandlerThread so callers never block on LEDs
        workerThread = new HandlerThread("LEDBlinkThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // The scan is the first message on the worker looper, so any blink, forceOff or close
        // posted later runs after it and sees mLightBlinker set (or still null if no device had
        // lights).
        workerHandler.post(() -> {
            // LightsManager needs Android 12 (S); below that no light is driven.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return;
            }
            Light fallbackLight = null;
            LightsManager fallbackManager = null;
            int[] inputDeviceIds = InputDevice.getDeviceIds();
            for (int inputDeviceId : inputDeviceIds) {
                InputDevice inputDevice = InputDevice.getDevice(inputDeviceId);
                LightsManager lightsManager = null;
                try {
                    // InputDevice.getDevice returns null for a device that went away;
                    // requireNonNull turns that into an exception caught here, and the device is
                    // skipped.
                    lightsManager = Objects.requireNonNull(inputDevice).getLightsManager();
                } catch (Exception ignored) {

                }
                if(lightsManager == null){
                    continue;
                }

                List<Light> lights =  lightsManager.getLights();
                for (Light light : lights) {
                    // A light named "RGB" is taken at once; otherwise the first light seen is
                    // kept as a fallback in case no device has an "RGB" light.
                    if("RGB".equals(light.getName())){
                        LightsManager.LightsSession session = lightsManager.openSession();
                        SESSION_LIFETIME_GUARD.add(session);
                        mLightBlinker = new LightHandler(light,session, workerHandler);
                        // Stops the whole scan at the first match, so exactly one session and one
                        // light are ever driven.
                        return;
                    }
                    if (fallbackLight == null) {
                        fallbackLight = light;
                        fallbackManager = lightsManager;
                    }

                }
            }
            if (fallbackLight != null) {
                LightsManager.LightsSession session = fallbackManager.openSession();
                SESSION_LIFETIME_GUARD.add(session);
                mLightBlinker = new LightHandler(fallbackLight, session, workerHandler);
            }
        });
    }

    public void blinkColor(BlinkColor color, int repetitions, long delayMs, int brightness) {
        // LightsManager sessions need Android 12 (S); below that, blinking does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        // Clamps input: repetitions of 0 or less become 1, delayMs of 0 or less becomes 100 ms,
        // brightness is kept in 0..255.
        final int repeats = Math.max(repetitions, 1);
        final long onOffPeriod = delayMs <= 0 ? 100 : delayMs;
        final int brightnessClamped = Math.max(0, Math.min(255, brightness));

        if (workerHandler == null) {
            return;
        }

        workerHandler.post(() -> {
            if (mLightBlinker != null) {
                mLightBlinker.blink(color, repeats, onOffPeriod, brightnessClamped);
            }
        });
    }

    /**
     * Synchronously tears down the LED control: runs the LightHandler close on the worker thread
     * (LEDs off, session closed), waiting (bounded) for it, and then stops the thread.
     */
    public void safeClose() {
        if (workerHandler == null || workerThread == null || !workerThread.isAlive()) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final boolean posted = workerHandler.post(() -> {
            try {
                if (mLightBlinker != null) {
                    mLightBlinker.close();
                    // Cleared so later blink/forceOff posts become no-ops.
                    mLightBlinker = null;
                }
            } finally {
                done.countDown();
            }
        });
        // post returns false once the looper is quitting; then there is nothing to wait for. After
        // 500 ms the wait gives up and the thread is stopped anyway.
        if (posted) {
            try {
                done.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // quitSafely still delivers messages that are already due, so a close still queued runs
        // before the thread ends.
        workerThread.quitSafely();
    }

    /**
     * Synchronously stops any LED blink in progress and turns the LEDs off, waiting (bounded) for the
     * background worker to confirm before returning. Clears the repeat state so the caller can
     * immediately start the next blink.
     */
    public void forceOff() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        if (workerHandler == null || workerThread == null || !workerThread.isAlive()) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final boolean posted = workerHandler.post(() -> {
            try {
                if (mLightBlinker != null) {
                    mLightBlinker.forceOff();
                }
            } catch (Throwable ignored) {

            } finally {
                done.countDown();
            }
        });
        if (posted) {
            try {
                // After 200 ms the call returns even if the LEDs are not yet off.
                done.await(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static class LightHandler implements Runnable, Closeable {
        private final Light LIGHT;
        private final LightsManager.LightsSession SESSION;
        private final Handler mHandler;

        // State
        private BlinkColor color = BlinkColor.RED;
        private int stepsRemaining = 0;
        private long phaseMs = 100;
        private boolean isOn = false;
        private boolean running = false;
        private int brightness = 255;

        public LightHandler(Light light, LightsManager.LightsSession session, Handler workerHandler) {
            LIGHT = light;
            SESSION = session;
            mHandler = workerHandler;
        }

        // Start a blink with explicit color, repeats, phase and brightness. Safe to call again to
        // restart the pattern with new params.
        void blink(BlinkColor color, int repeats, long phase, int brightness) {
            this.color = color;

            // Compute desired total steps
            int desiredSteps = Math.max(1, repeats) * 2; // on + off per repeat

            this.stepsRemaining = desiredSteps;
            this.phaseMs = Math.max(1, phase);
            // The next run toggles to on, so a restarted pattern always begins with the colour.
            this.isOn = false;

            if (brightness < 0) {
                brightness = 0;
            } else if (brightness > 255) {
                brightness = 255;
            }
            this.brightness = brightness;

            if (!this.running) {
                this.running = true;
                mHandler.post(this);
            } else {
                // Ensure the loop continues and re-read parameters immediately
                mHandler.removeCallbacks(this);
                mHandler.post(this);
            }
        }

        /**
         * Each run is one step. repeats=3 gives 6 steps: on, off, on, off, on, off, one phase
         * apart. A seventh run then applies off again and clears running.
         */
        @Override
        public void run() {
            // If the desired total steps have been consumed, stop and ensure lights are off
            if (stepsRemaining <= 0) {
                // Turn lights OFF at the end
                applyColor(0);
                running = false;
                return;
            }

            // Toggle state and apply
            isOn = !isOn;
            stepsRemaining--;

            if (isOn) {
                applyColor(resolveArgb(color));
            } else {
                applyColor(0);
            }

            // Schedule next toggle after phase
            mHandler.postDelayed(this, phaseMs);
        }

        private void applyColor(int rgb) {
            // apply brightness scaling
            float scale = brightness / 255f;
            // Scales each channel by brightness/255 and forces alpha to 0xFF; input alpha is
            // ignored. Example: brightness 128 on 0xFF red gives round(255 * 128/255) = 128.
            int r = Math.round(((rgb >> 16) & 0xFF) * scale);
            int g = Math.round(((rgb >> 8) & 0xFF) * scale);
            int b = Math.round((rgb & 0xFF) * scale);
            int argb = Color.argb(0xFF, r, g, b);

            LightState lightState = new LightState.Builder().setColor(argb).build();
            LightsRequest request = new LightsRequest.Builder().addLight(LIGHT, lightState).build();
            SESSION.requestLights(request);
        }

        /**
         * color must be non-null; a null switch subject throws NullPointerException.
         */
        private static int resolveArgb(BlinkColor color) {
            switch (color) {
                case RED:
                    return Color.argb(0xFF, 0xFF, 0x00, 0x00);
                case BLUE:
                    return Color.argb(0xFF, 0x0F, 0x0F, 0xFF);
                case BLUEDMD:
                    return Color.argb(0xFF, 0x00, 0xB4, 0xFF);
                case GREEN:
                    return Color.argb(0xFF, 0x0F, 0xFF, 0x0F);
                case YELLOW:
                    return Color.argb(0xFF, 0xFF, 0xAA, 0x00);
                case ORANGE:
                    return Color.argb(0xFF, 0xFF, 0x78, 0x14);
                case WHITE:
                default:
                    return Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
            }
        }

        // Stop blinking, turn the LEDs off and clear repeat state so a new blink can be armed. Runs
        // on the background worker thread.
        void forceOff() {
            // Removing the pending toggle first stops it from switching the colour back on after
            // the off below. Clearing running lets the next blink post a fresh loop.
            mHandler.removeCallbacks(this);
            stepsRemaining = 0;
            isOn = false;
            running = false;
            try {
                applyColor(0);
            } catch (Exception ignored) {

            }
        }

        @Override
        public void close() {
            // Cancels the loop before the final off so no queued toggle runs against a closed
            // session.
            mHandler.removeCallbacks(this);
            try {
                applyColor(0);
            } catch (Exception e) {
                // ignore
            }
            try {
                SESSION.close();
            } catch (Exception e) {
                // ignore
            }
        }

    }

    public enum BlinkColor {
        RED, BLUE, BLUEDMD, GREEN, YELLOW, ORANGE, WHITE
    }
}
