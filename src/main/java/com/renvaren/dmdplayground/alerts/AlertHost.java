/*
 * Connects the alert manager to two flash overlays and feeds it GPS fixes. The constructor puts
 * one overlay on each given view and registers lambdas that pulse them as the manager's flash
 * targets. Each fix first refreshes the camera gate and the manager's camera flag. If the fix
 * carries a speed, it is converted to km/h and checked against both user speed slots. A per-slot
 * flag of the last result lets the manager's state be reset only when speed drops back under a
 * limit.
 */
package com.renvaren.dmdplayground.alerts;

import android.location.Location;
import android.view.View;

/**
 * Joins the {@link AlertManager} to its outputs and inputs: a radial {@link FlashOverlay} on the
 * status bar and on the speedometer area as its two screen-flash targets, the voice target the
 * host hands in (NavigationVoiceManager.speakExternal), and the GPS fixes: each fix refreshes the
 * {@link CameraLegalityGate} (speed-camera alerts only where cameras may be shown) and is checked
 * against the rider's two user speed thresholds ({@link WarningSettings}); back under a threshold,
 * its cooldown is reset so the next crossing alerts at once.
 */
public class AlertHost {

    private final AlertManager alertManager;
    private final CameraLegalityGate cameraGate;
    private final FlashOverlay statusBarFlash;
    private final FlashOverlay speedometerFlash;
    /** Over the threshold of user speed slot 1 / 2 at the last fix. */
    private final boolean[] overUserSpeed = new boolean[3];

    public AlertHost(AlertManager alertManager, CameraLegalityGate cameraGate,
                     View statusBar, View speedometerArea) {
        this.alertManager = alertManager;
        this.cameraGate = cameraGate;
        statusBarFlash = new FlashOverlay(statusBar.getContext());
        statusBarFlash.attachTo(statusBar);
        speedometerFlash = new FlashOverlay(speedometerArea.getContext());
        speedometerFlash.attachTo(speedometerArea);
        // The duration argument `ms` is dropped, because pulse takes only the colour.
        alertManager.setStatusBarFlashTarget((rgb, ms) -> statusBarFlash.pulse(rgb));
        alertManager.setSpeedometerFlashTarget((rgb, ms) -> speedometerFlash.pulse(rgb));
        // Seeded here so the manager has a camera flag before the first fix arrives.
        alertManager.setCamerasAllowed(cameraGate.camerasAllowed());
    }

    public AlertManager getAlertManager() {
        return alertManager;
    }

    public void onLocationUpdate(Location location) {
        if (location == null) return;
        cameraGate.update(location.getLatitude(), location.getLongitude());
        alertManager.setCamerasAllowed(cameraGate.camerasAllowed());
        // The camera gate is refreshed even for fixes without a speed. Only the speed checks need
        // one.
        if (!location.hasSpeed()) return;
        // Location speed is in m/s, so it is multiplied by 3.6. For example, 25 m/s gives 90 km/h.
        float kph = location.getSpeed() * 3.6f;
        WarningSettings s = alertManager.getSettings();
        checkUserSpeed(1, s.isUserSpeed1Enabled(), s.getUserSpeed1LimitKmh(), kph);
        checkUserSpeed(2, s.isUserSpeed2Enabled(), s.getUserSpeed2LimitKmh(), kph);
    }

    /**
     * Slots 1 and 2 index overUserSpeed directly, which is why it has three entries and entry 0 is
     * never touched.
     */
    private void checkUserSpeed(int slot, boolean enabled, int limitKmh, float kph) {
        // A limit of 0 or less counts as off, and the comparison is strict. With a limit of 100, a
        // speed of 100.0 km/h is not over, but 100.1 km/h is.
        boolean over = enabled && limitKmh > 0 && kph > limitKmh;
        if (over) {
            // Repeats while over are throttled by the manager's own cooldown.
            alertManager.fireUserSpeedAlert(slot, kph, limitKmh);
        } else if (!over && overUserSpeed[slot]) {
            // Only the over-to-under transition resets the slot, so consecutive fixes under the
            // limit do not reset it again.
            alertManager.resetUserSpeedState(slot);
        }
        overUserSpeed[slot] = over;
    }

    public void shutdown() {
        // Both overlays are detached before the manager shuts down.
        statusBarFlash.detach();
        speedometerFlash.detach();
        alertManager.shutdown();
    }
}
