package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.license.LicenseChecker;

public class AlertManager {
    private static final String TAG = "AlertManager";

    /**
     * The colors are ARGB with a 0xFF alpha byte, so they are fully opaque.
     */
    public static final int COLOR_WARNING      = 0xFFFF3A30;
    public static final int COLOR_NAVIGATION   = 0xFF00B4FF;
    public static final int COLOR_NOTIFICATION = 0xFF4CAF50;

    /**
     * Each cooldown is the minimum gap between two alerts of the same kind, measured from the last
     * recorded fire time.
     */
    private static final long NOTIFICATION_COOLDOWN_MS    = 200;
    private static final long NAV_COOLDOWN_MS             = 500;
    private static final long SPEED_COOLDOWN_MS           = 2500;
    private static final long SPEEDCAM_COOLDOWN_MS       = 30000;
    private static final long AWAY_COOLDOWN_MS           = 20000;
    private static final long WRONG_DIR_COOLDOWN_MS      = 15000;
    private static final long LOW_FUEL_COOLDOWN_MS       = 600000;
    private static final long TPMS_COOLDOWN_MS = 10000;
    /** Cooldown for TrackNavLite curve direction flashes. */
    private static final long TRACK_NAV_CURVE_COOLDOWN_MS = 3000;
    /** Brief LED/screen flash for navigation instruction alerts. */
    private static final long NAV_FLASH_MS             = 1500;
    /** Brief LED/screen flash for incoming notifications. */
    private static final long NOTIF_FLASH_MS           = 1100;
    /**
     * blinkLed treats a blink as repeats × 2 phases, so this runs 5 × 2 × 140 = 1400 ms against a
     * 1500 ms screen flash.
     */
    private static final int NAV_LED_REPEATS = 5;
    private static final long NAV_LED_PHASE_MS = 140;
    /** Brief LED/screen flash for TrackNavLite curve direction. */
    private static final long TRACK_NAV_CURVE_FLASH_MS   = 1500;
    private static final int NOTIF_LED_REPEATS = 4;
    private static final long NOTIF_LED_PHASE_MS = 140;
    private static final int SPEED_LED_REPEATS = 15;
    private static final long SPEED_LED_PHASE_MS = 100;
    private static final long WARNING_FLASH_MS = 2600;
    private static final int TRACK_NAV_CURVE_LED_REPEATS = 4;
    private static final long TRACK_NAV_CURVE_LED_PHASE_MS = 150;

    /** Startup grace period: suppress all alerts for this many ms after construction. */
    private static final long STARTUP_GRACE_MS = 10_000;

    private final Context context;
    private final boolean isT781;

    private final WarningSettings settings;
    private final GpxWarningSettings gpxSettings;
    private final FuelWarningSettings fuelSettings;
    private final TpmsWarningSettings tpmsSettings;

    private LEDBlink ledBlink;
    private final long startupGraceUntilMs;

    /**
     * A value of 0 means "never fired". Against System.currentTimeMillis the difference always
     * exceeds the cooldown, so the first alert passes, and the reset methods restore 0 for the
     * same effect.
     */
    private long lastNavAlertMs               = 0;
    private long lastSpeedAlertMs             = 0;
    private long lastUserSpeed1AlertMs        = 0;
    private long lastUserSpeed2AlertMs        = 0;
    private long lastSpeedCamAlertMs         = 0;
    private long lastAwayFromTrackAlertMs   = 0;
    private long lastWrongDirectionAlertMs  = 0;
    private long lastLowFuelAlertMs         = 0;
    /** Timestamp until which the warning LED (critical) is physically within its blink window. */
    private long warningLedActiveUntilMs    = 0;
    private String lastSpeedCamKey          = null;
    /**
     * This is volatile so a change made on another thread is seen by the next fireSpeedCameraAlert
     * call.
     */
    private volatile boolean camerasAllowed = true;
    private long lastTrackNavCurveAlertMs  = 0;
    private long lastTpmsAlertMs = 0;
    private long lastNotificationAlertMs      = 0;

    private ScreenFlashTarget statusBarFlash;
    private ScreenFlashTarget speedometerFlash;
    private VoiceTarget voiceTarget;

    public AlertManager(Context context) {
        // Holding the application context keeps an Activity from being retained by this manager.
        this.context  = context.getApplicationContext();
        settings      = new WarningSettings(this.context);
        gpxSettings   = new GpxWarningSettings(this.context);
        fuelSettings  = new FuelWarningSettings(this.context);
        tpmsSettings  = new TpmsWarningSettings(this.context);
        isT781        = LicenseChecker.isT781();
        // All alerts except notifications, group help and TPMS tests are dropped until 10 s after
        // construction.
        startupGraceUntilMs = System.currentTimeMillis() + STARTUP_GRACE_MS;

        // The LED bridge exists only on T781 units running Android 12 (API 31) or later. Any
        // Throwable, including linkage errors, leaves it null so blinkLed becomes a no-op.
        if (isT781 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { ledBlink = new LEDBlink(); }
            catch (Throwable t) { Log.w(TAG, "Failed to initialise LEDBlink: " + t.getMessage()); ledBlink = null; }
        }
    }

    public WarningSettings getSettings() 
    { 
        return settings; 
    }

    public FuelWarningSettings getFuelSettings() 
    { 
        return fuelSettings; 
    }

    public TpmsWarningSettings getTpmsSettings() 
    { 
        return tpmsSettings; 
    }

    public boolean isT781() 
    { 
        return isT781; 
    }

    public void forceLedOff() {
        if (ledBlink == null) return;
        try 
        { 
            ledBlink.forceOff(); 
        } catch (Throwable t) 
        { 
            Log.w(TAG, "forceLedOff failed: " + t.getMessage()); 
        }
    }

    public void setStatusBarFlashTarget(ScreenFlashTarget target) {
        this.statusBarFlash = target;
    }

    public void setSpeedometerFlashTarget(ScreenFlashTarget target) {
        this.speedometerFlash = target;
    }

    public void setVoiceTarget(VoiceTarget target) {
        this.voiceTarget = target;
    }

    /**
     * Fires a visual alert for a navigation instruction.
     * Uses its own dedicated cooldown independent of the notification/call cooldown.
     */
    public void fireNavigationAlert() {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn NAVIGATION");
        if (inStartupGrace(now, "NAVIGATION")) return;
        if (now - lastNavAlertMs < NAV_COOLDOWN_MS) return;
        // The timestamp is taken even when the navigation flash is disabled.
        lastNavAlertMs = now;
        if (settings.isNavFlashEnabled()) {
            Log.i(TAG, "fire NAVIGATION flash=true (blue)");
            blinkLed(LEDBlink.BlinkColor.BLUEDMD, NAV_LED_REPEATS, NAV_LED_PHASE_MS);
            flashScreens(COLOR_NAVIGATION, NAV_FLASH_MS);
        }
    }

    /**
     * Fires a visual alert for a TrackNavLite curve direction event.
     * direction &ge; 4 = Sharp turn  → red LED + red screen
     * direction = 3    = Medium turn → yellow LED + yellow screen
     * otherwise        = Slight turn → green LED + green screen
     */
    public void fireTrackNavCurveAlert(int direction) {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn TRACK_NAV_CURVE d=" + direction);
        if (inStartupGrace(now, "TRACK_NAV_CURVE")) return;
        if (now - lastTrackNavCurveAlertMs < TRACK_NAV_CURVE_COOLDOWN_MS) return;
        lastTrackNavCurveAlertMs = now;

        LEDBlink.BlinkColor ledColor;
        int screenColor;
        // Values 4 and above are sharp, 3 is medium, and everything else (including 0 and
        // negatives) is treated as slight. The green LED for slight turns can be suppressed by a
        // warning still blinking.
        if (direction >= 4) {
            ledColor    = LEDBlink.BlinkColor.RED;
            screenColor = 0xFFFF5252; // red — sharp
        } else if (direction == 3) {
            ledColor    = LEDBlink.BlinkColor.YELLOW;
            screenColor = 0xFFFFC107; // Material Amber 500 — medium
        } else {
            ledColor    = LEDBlink.BlinkColor.GREEN;
            screenColor = COLOR_NOTIFICATION;
        }

        Log.i(TAG, "fire TRACK_NAV_CURVE d=" + direction);
        blinkLed(ledColor, TRACK_NAV_CURVE_LED_REPEATS, TRACK_NAV_CURVE_LED_PHASE_MS);
        flashScreens(screenColor, TRACK_NAV_CURVE_FLASH_MS);
    }

    /**
     * Fires the speed-limit warning when the vehicle exceeds the route speed limit.
     * Throttled by SPEED_COOLDOWN_MS.
     * Speed cameras carry their own alert type (see {@link #fireSpeedCameraAlert}).
     */
    public void fireSpeedLimitAlert(float speedKph, int speedLimitKph) {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn SPEED_LIMIT speed=" + speedKph + " limit=" + speedLimitKph);
        if (inStartupGrace(now, "SPEED_LIMIT")) return;
        if (now - lastSpeedAlertMs < SPEED_COOLDOWN_MS) return;
        // The cooldown is consumed before the settings check, so an alert that does nothing
        // because flash and voice are off still blocks the next one for 2.5 s.
        lastSpeedAlertMs = now;
        boolean wantFlash = settings.isSpeedFlashEnabled();
        boolean wantVoice = settings.isSpeedVoiceEnabled();
        if (!wantFlash && !wantVoice) return;
        Log.i(TAG, "fire SPEED_LIMIT speed=" + speedKph + " limit=" + speedLimitKph
                + " flash=" + wantFlash + " voice=" + wantVoice);
        if (wantFlash) {
            blinkLed(LEDBlink.BlinkColor.RED, SPEED_LED_REPEATS, SPEED_LED_PHASE_MS);
            flashScreens(COLOR_WARNING, WARNING_FLASH_MS);
        }
        if (wantVoice && voiceTarget != null) {
            voiceTarget.speakAlert(buildSpeedLimitSentence(speedLimitKph));
        }
    }

    /**
     * Resets the speed-limit cooldown state so the next overspeed crossing fires a fresh alert.
     */
    public void resetSpeedLimitState() {
        lastSpeedAlertMs = 0;
    }

    public void fireUserSpeedAlert(int userIndex, float speedKph, int thresholdKph) {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn USER_SPEED slot=" + userIndex + " speed=" + speedKph + " threshold=" + thresholdKph);
        if (inStartupGrace(now, "USER_SPEED")) return;
        // Only slots 1 and 2 exist. Any other index returns before touching either cooldown, and
        // each slot has its own 2.5 s window.
        if (userIndex == 1) {
            if (now - lastUserSpeed1AlertMs < SPEED_COOLDOWN_MS) return;
            lastUserSpeed1AlertMs = now;
        } else if (userIndex == 2) {
            if (now - lastUserSpeed2AlertMs < SPEED_COOLDOWN_MS) return;
            lastUserSpeed2AlertMs = now;
        } else {
            return;
        }
        boolean wantFlash = (userIndex == 1) ? settings.isUserSpeed1FlashEnabled()
                                             : settings.isUserSpeed2FlashEnabled();
        boolean wantVoice = (userIndex == 1) ? settings.isUserSpeed1VoiceEnabled()
                                             : settings.isUserSpeed2VoiceEnabled();
        if (!wantFlash && !wantVoice) return;
        Log.i(TAG, "fire USER_SPEED slot=" + userIndex + " speed=" + speedKph
                + " threshold=" + thresholdKph + " flash=" + wantFlash + " voice=" + wantVoice);
        if (wantFlash) {
            blinkLed(LEDBlink.BlinkColor.RED, SPEED_LED_REPEATS, SPEED_LED_PHASE_MS);
            flashScreens(COLOR_WARNING, WARNING_FLASH_MS);
        }
        if (wantVoice && voiceTarget != null) {
            voiceTarget.speakAlert(buildUserSpeedSentence(userIndex, thresholdKph));
        }
    }

    /**
     * Resets the user-speed cooldown for a single slot (1 or 2) so the next threshold crossing fires a fresh alert.
     * Pass 0 to reset both slots at once.
     */
    public void resetUserSpeedState(int userIndex) {
        // 0 clears both slots, 1 or 2 clears one, and any other value changes nothing.
        if (userIndex == 1 || userIndex == 0) lastUserSpeed1AlertMs = 0;
        if (userIndex == 2 || userIndex == 0) lastUserSpeed2AlertMs = 0;
    }

    /**
     * Enables or disables camera-ahead alerts.
     * While disabled, {@link #fireSpeedCameraAlert} is a no-op.
     */
    public void setCamerasAllowed(boolean allowed) {
        this.camerasAllowed = allowed;
    }

    /**
     * Fires the speed-camera alert when a camera is reported on the route.
     * Deduped by camera key with a 30-second cooldown.
     */
    public void fireSpeedCameraAlert(String cameraKey, int speedLimitKph) {
        long now = System.currentTimeMillis();
        // This is checked before logging, so alerts blocked by this switch leave no "callIn"
        // trace.
        if (!camerasAllowed) {
            return;
        }
        Log.i(TAG, "callIn SPEED_CAMERA key=" + cameraKey + " maxSpeed=" + speedLimitKph);
        if (inStartupGrace(now, "SPEED_CAMERA")) return;
        // Dedup applies only to the same key within 30 s. A different key fires at once, and a
        // null key never matches, so it is never deduped.
        if (cameraKey != null && cameraKey.equals(lastSpeedCamKey)
                && now - lastSpeedCamAlertMs < SPEEDCAM_COOLDOWN_MS) return;
        // The key and time are recorded before the flash/voice settings are read, so a camera seen
        // while both are off still starts its 30 s window.
        lastSpeedCamAlertMs = now;
        lastSpeedCamKey = cameraKey;
        boolean wantFlash = settings.isSpeedCamFlashEnabled();
        boolean wantVoice = settings.isSpeedCamVoiceEnabled();
        if (!wantFlash && !wantVoice) return;
        Log.i(TAG, "fire SPEED_CAMERA key=" + cameraKey + " maxSpeed=" + speedLimitKph
                + " flash=" + wantFlash + " voice=" + wantVoice);
        if (wantFlash) {
            blinkLed(LEDBlink.BlinkColor.RED, SPEED_LED_REPEATS, SPEED_LED_PHASE_MS);
            flashScreens(COLOR_WARNING, WARNING_FLASH_MS);
        }
        if (wantVoice && voiceTarget != null) {
            voiceTarget.speakAlert(buildSpeedCameraSentence(speedLimitKph));
        }
    }

    /**
     * Resets the speed-camera cooldown state so the next camera event fires a fresh alert.
     */
    public void resetSpeedCameraState() {
        lastSpeedCamAlertMs = 0;
        lastSpeedCamKey     = null;
    }

    /**
     * Fires the away-from-track warning when the rider strays too far from the GPX route.
     */
    public void fireAwayFromTrackAlert() {
        if (!gpxSettings.isAwayFromTrackEnabled()) return;
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn AWAY_FROM_TRACK");
        if (inStartupGrace(now, "AWAY_FROM_TRACK")) return;
        if (now - lastAwayFromTrackAlertMs < AWAY_COOLDOWN_MS) return;
        boolean wantFlash = gpxSettings.isAwayFromTrackFlashEnabled();
        boolean wantVoice = gpxSettings.isAwayFromTrackVoiceEnabled();
        if (!wantFlash && !wantVoice) return;
        // Unlike speed alerts, the cooldown starts only when something is actually shown or
        // spoken, so turning flash or voice on takes effect at once.
        lastAwayFromTrackAlertMs = now;
        if (wantFlash) {
            blinkLed(LEDBlink.BlinkColor.RED, SPEED_LED_REPEATS, SPEED_LED_PHASE_MS);
            flashScreens(COLOR_WARNING, WARNING_FLASH_MS);
        }
        if (wantVoice && voiceTarget != null) {
            voiceTarget.speakAlert(context.getString(R.string.gpx_away_voice_message));
        }
    }

    /** Resets away-from-track cooldown so the next trip starts fresh. */
    public void resetAwayFromTrackState() {
        lastAwayFromTrackAlertMs = 0;
    }

    /**
     * Fires the wrong-direction warning when the rider heads in the wrong direction on the GPX track.
     */
    public void fireWrongDirectionAlert() {
        if (!gpxSettings.isWrongDirectionEnabled()) return;
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn WRONG_DIRECTION");
        if (inStartupGrace(now, "WRONG_DIRECTION")) return;
        if (now - lastWrongDirectionAlertMs < WRONG_DIR_COOLDOWN_MS) return;
        boolean wantFlash = gpxSettings.isWrongDirectionFlashEnabled();
        boolean wantVoice = gpxSettings.isWrongDirectionVoiceEnabled();
        if (!wantFlash && !wantVoice) return;
        // The cooldown starts only when something fires, as for away-from-track.
        lastWrongDirectionAlertMs = now;
        if (wantFlash) {
            blinkLed(LEDBlink.BlinkColor.RED, SPEED_LED_REPEATS, SPEED_LED_PHASE_MS);
            flashScreens(COLOR_WARNING, WARNING_FLASH_MS);
        }
        if (wantVoice && voiceTarget != null) {
            voiceTarget.speakAlert(context.getString(R.string.gpx_wrong_direction_voice_message));
        }
    }

    /** Resets wrong-direction cooldown so the next trip starts fresh. */
    public void resetWrongDirectionState() {
        lastWrongDirectionAlertMs = 0;
    }

    /**
     * Fires the waypoint-proximity warning when the rider approaches a GPX waypoint.
     * Falls back to an unnamed message when the waypoint has no name.
     */
    public void fireWaypointProximityAlert(String waypointName) {
        Log.i(TAG, "callIn WAYPOINT_PROXIMITY name=" + waypointName);
        if (inStartupGrace(System.currentTimeMillis(), "WAYPOINT_PROXIMITY")) return;
        // There is no cooldown, so every call after the startup grace can flash and speak again.
        // Callers must rate-limit it themselves.
        if (!gpxSettings.isWaypointProximityEnabled()) return;
        boolean wantFlash = gpxSettings.isWaypointProximityFlashEnabled();
        boolean wantVoice = gpxSettings.isWaypointProximityVoiceEnabled();
        if (!wantFlash && !wantVoice) return;
        if (wantFlash) {
            blinkLed(LEDBlink.BlinkColor.ORANGE, SPEED_LED_REPEATS, SPEED_LED_PHASE_MS);
            flashScreens(COLOR_WARNING, WARNING_FLASH_MS);
        }
        if (wantVoice && voiceTarget != null) {
            String sentence = (waypointName != null && !waypointName.isEmpty())
                    ? context.getString(R.string.gpx_waypoint_proximity_voice_message, waypointName)
                    : context.getString(R.string.gpx_waypoint_proximity_voice_message_unnamed);
            voiceTarget.speakAlert(sentence);
        }
    }

    /**
     * Fires the waypoint navigation-card alert. Always flashes; speaks the given message
     * (or a proximity message built from the waypoint name) if waypoint voice is enabled.
     */
    public void fireWaypointNavigationCardAlert(String waypointName, String message) {
        Log.i(TAG, "callIn WAYPOINT_NAV_CARD name=" + waypointName
                + " msg=" + (message != null && !message.isEmpty()));
        if (inStartupGrace(System.currentTimeMillis(), "WAYPOINT_NAV_CARD")) return;
        // The flash here ignores isWaypointProximityEnabled and the flash setting. Only the voice
        // part is gated, and that uses the proximity voice setting.
        boolean wantVoice = gpxSettings.isWaypointProximityVoiceEnabled();
        blinkLed(LEDBlink.BlinkColor.ORANGE, SPEED_LED_REPEATS, SPEED_LED_PHASE_MS);
        flashScreens(COLOR_WARNING, WARNING_FLASH_MS);
        if (wantVoice && voiceTarget != null) {
            String sentence = message;
            // A null or empty message falls back to the same name-based sentence as the proximity
            // alert.
            if (sentence == null || sentence.isEmpty()) {
                sentence = (waypointName != null && !waypointName.isEmpty())
                        ? context.getString(R.string.gpx_waypoint_proximity_voice_message, waypointName)
                        : context.getString(R.string.gpx_waypoint_proximity_voice_message_unnamed);
            }
            voiceTarget.speakAlert(sentence);
        }
    }

    /**
     * Fires a low-fuel warning when fuel drops below the configured threshold.
     * Deduped with a 10-minute cooldown to avoid repeating during prolonged low-fuel riding.
     */
    public void fireLowFuelAlert() {
        Log.i(TAG, "callIn LOW_FUEL");
        if (inStartupGrace(System.currentTimeMillis(), "LOW_FUEL")) return;
        if (!fuelSettings.isLowFuelEnabled()) return;
        long now = System.currentTimeMillis();
        if (now - lastLowFuelAlertMs < LOW_FUEL_COOLDOWN_MS) return;
        // As with the speed limit, this starts the 10-minute window even when both flash and voice
        // are off.
        lastLowFuelAlertMs = now;
        boolean wantFlash = fuelSettings.isLowFuelFlashEnabled();
        boolean wantVoice = fuelSettings.isLowFuelVoiceEnabled();
        if (!wantFlash && !wantVoice) return;
        if (wantFlash) {
            blinkLed(LEDBlink.BlinkColor.ORANGE, SPEED_LED_REPEATS, SPEED_LED_PHASE_MS);
            flashScreens(COLOR_WARNING, WARNING_FLASH_MS);
        }
        if (wantVoice && voiceTarget != null) {
            voiceTarget.speakAlert(context.getString(R.string.fuel_low_voice_message));
        }
    }

    /** Resets low-fuel cooldown so the next trip starts fresh. */
    public void resetLowFuelState() {
        lastLowFuelAlertMs = 0;
    }

    /**
     * Fires a TPMS warning visual flash using the same warning-blink style as speed limit alerts.
     * Regular events are throttled by TPMS_COOLDOWN_MS to prevent alert spam.
     * Test-mode calls bypass the startup grace and the cooldown.
     */
    public void fireTpmsAlert(boolean isTest) {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn TPMS test=" + isTest);
        // Test calls skip both the grace period and the cooldown, and they do not update
        // lastTpmsAlertMs. A test does not delay a real alert.
        if (!isTest) {
            if (inStartupGrace(now, "TPMS")) return;
            if (now - lastTpmsAlertMs < TPMS_COOLDOWN_MS) return;
            lastTpmsAlertMs = now;
        }
        // The cooldown is consumed before the flash setting is checked.
        if (!tpmsSettings.isFlashEnabled()) return;
        Log.i(TAG, "fire TPMS flash=true test=" + isTest);
        blinkLed(LEDBlink.BlinkColor.RED, SPEED_LED_REPEATS, SPEED_LED_PHASE_MS);
        flashScreens(COLOR_WARNING, WARNING_FLASH_MS);
    }

    /**
     * Fires a "need help" group alert.
     * Always fires immediately — no cooldown and no startup grace.
     */
    public void fireGroupHelpAlert() {
        Log.i(TAG, "callIn GROUP_HELP");
        Log.i(TAG, "fire GROUP_HELP");
        // This is the only alert with neither grace nor cooldown, so every call blinks and
        // flashes.
        blinkLed(LEDBlink.BlinkColor.RED, SPEED_LED_REPEATS, SPEED_LED_PHASE_MS);
        flashScreens(COLOR_WARNING, WARNING_FLASH_MS);
    }

    public void fireNotificationAlert() {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn NOTIFICATION");
        // Notifications have no startup grace, only a 200 ms debounce.
        if (now - lastNotificationAlertMs < NOTIFICATION_COOLDOWN_MS) return;
        lastNotificationAlertMs = now;
        blinkLed(LEDBlink.BlinkColor.GREEN, NOTIF_LED_REPEATS, NOTIF_LED_PHASE_MS);
        flashScreens(COLOR_NOTIFICATION, NOTIF_FLASH_MS);
    }

    /**
     * Flash the background of the status bar + speedometer to {@code color}
     * for {@code durationMs}. Either target may be null.
     */
    private void flashScreens(int color, long durationMs) {
        Log.i(TAG, "flashScreens color=#" + Integer.toHexString(color)
                + " durationMs=" + durationMs
                + " statusTarget=" + (statusBarFlash != null)
                + " speedoTarget=" + (speedometerFlash != null)
                + " stack=" + getCallerHint());
        // Either target may be absent, and a missing one is skipped while the other still flashes.
        if (statusBarFlash != null) statusBarFlash.flashBackground(color, durationMs);
        if (speedometerFlash != null) speedometerFlash.flashBackground(color, durationMs);
    }

    /**
     * Blink the LED. No-op when {@code LEDBlink} is not available
     * (non-T781 devices, older Android versions or failed initialisation).
     */
    private void blinkLed(LEDBlink.BlinkColor color, int repeats, long delayMs) {
        // Green blinks, used by notifications and slight curves, are dropped while a non-green
        // blink is still running. Only the LED is held back, because the caller's screen flash
        // runs regardless.
        long now = System.currentTimeMillis();
        boolean isNavFlash = (color == LEDBlink.BlinkColor.GREEN);
        boolean warningInFlight = now < warningLedActiveUntilMs;
        if (isNavFlash && warningInFlight) {
            Log.i(TAG, "blinkLed color=" + color + " SUPPRESSED (warning LED in flight, "
                    + (warningLedActiveUntilMs - now) + "ms remaining)"
                    + " stack=" + getCallerHint());
            return;
        }
        Log.i(TAG, "blinkLed color=" + color + " repeats=" + repeats
                + " phaseMs=" + delayMs
                + " ledAvailable=" + (ledBlink != null)
                + " stack=" + getCallerHint());
        // Hold green off for the full duration of any blink that isn't itself green.
        if (color != LEDBlink.BlinkColor.GREEN) {
            // Each repeat is one on phase and one off phase. A speed warning (15 × 2 × 100) holds
            // green off for 3000 ms, and a navigation blink (5 × 2 × 140) for 1400 ms. The window
            // is set even when no LED is available.
            warningLedActiveUntilMs = now + (long) repeats * 2L * delayMs;
        }
        // This repeats the constructor's API 31+ check so the LEDBlink calls stay within the
        // platform guard at this call site.
        if (ledBlink == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try { ledBlink.blinkColor(color, repeats, delayMs, computeAdaptiveBrightness()); }
        catch (Throwable t) { Log.w(TAG, "blinkColor failed: " + t.getMessage()); }
    }


    /**
     * The upper bound is exclusive, so alerts are allowed again from exactly startupGraceUntilMs.
     */
    private boolean inStartupGrace(long now, String label) {
        if (now >= startupGraceUntilMs) return false;
        Log.i(TAG, "suppress " + label + " — still in startup grace ("
                + (startupGraceUntilMs - now) + "ms remaining)");
        return true;
    }

    /** Returns the method name of the caller 2 frames up — useful for correlating which alert/nav mode is driving a sequence. */
    private static String getCallerHint() {
        try {
            StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            // [0]=getStackTrace [1]=getCallerHint [2]=blinkLed/flashScreens/caller
            if (frames.length > 3) return frames[3].getMethodName() + "()";
        } catch (Throwable ignored) {}
        return "?";
    }

    /**
     * Returns a LED brightness value roughly 2× the current display brightness,
     * clamped to a minimum of 150/255 to ensure the LED is always clearly visible.
     * Gracefully falls back to full brightness if Settings cannot be read.
     */
    private int computeAdaptiveBrightness() {
        int screenBrightness;
        try {
            // If SCREEN_BRIGHTNESS is missing the default is 255. For example, 40 doubles to 80
            // and is raised to 150, 100 gives 200, and 200 doubles to 400 and is capped at 255.
            screenBrightness = Settings.System.getInt(
                    context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        } catch (Throwable ignored) {
            return 255;
        }
        // Clamp to 150 minimum so the LED remains noticeable, cap at 255.
        return Math.min(255, Math.max(150, screenBrightness * 2));
    }

    private String buildSpeedLimitSentence(int limitKph) {
        // This builds a tagged token such as "SPEED_LIMIT:50" rather than finished text, and it is
        // passed unchanged to speakAlert.
        return "SPEED_LIMIT:" + limitKph;
    }

    private String buildUserSpeedSentence(int index, int thresholdKph) {
        // For example, slot 2 with 90 km/h gives "USER_SPEED:2:90".
        return "USER_SPEED:" + index + ":" + thresholdKph;
    }

    private String buildSpeedCameraSentence(int maxSpeedKph) {
        return "SPEED_CAMERA:" + maxSpeedKph;
    }

    /** Releases the LEDBlink bridge and drops all flash/voice targets. */
    public void shutdown() {
        // After this, ledBlink is null, so later blinkLed calls return early. With the targets
        // cleared, further alerts only log and update their timestamps.
        if (ledBlink != null) {
            try { ledBlink.safeClose(); } catch (Throwable ignored) {}
            ledBlink = null;
        }
        speedometerFlash = null;
        statusBarFlash   = null;
        voiceTarget      = null;
    }

    public interface ScreenFlashTarget {
        void flashBackground(int rgb, long ms);
    }

    public interface VoiceTarget {
        void speakAlert(String alertSentence);
    }
}
