package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.OneEuroFilter;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.utils.VehicleTiltFrame;

/**
 * GPS Row - Auto-oriented Dashboard
 * LAYOUT: Layout flips between column/row layouts (see setTallMode)
 * REFRESH: Heading eased every frame via a ~30Hz animation loop
 * Per-axis independent calibration (tap a gauge to calibrate)
 */
public class home_gps_row implements Themeable {

    private static final String TAG = "HomeGpsRow";

    // PERFORMANCE: fixed frame delay for the heading animation loop
    private static final long ANIMATION_FRAME_DELAY = 32; // ~30Hz

    // North label color; the other colors are theme-aware (read from AppTheme).
    private static final int COLOR_NORTH = 0xFFFF4444;
    /**
     * These are written by loadThemeColors and read by the custom views on every draw, so a theme
     * switch only needs a reload and an invalidate.
     */
    private int COLOR_ACCENT, COLOR_TEXT, COLOR_TEXT_DIM, COLOR_CARDINAL, COLOR_TICK, COLOR_TEXT_FAINT;

    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accent());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_CARDINAL = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TICK = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        // The alpha byte is OR-ed in (0xB0 ≈ 69%), so textPrimaryRgb must leave the top byte
        // clear; the same holds for every "0xNN000000 |" colour in this file.
        COLOR_TEXT_FAINT = AppTheme.dyn(0xB0FFFFFF, 0xB0000000 | AppTheme.textPrimaryRgb());
    }

    /**
     * Listener interface for row events
     */
    public interface GpsRowListener {
        void onCompassTapped();
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private LinearLayout mainLayout;
    private GpsBackgroundView backgroundView;

    // UI Components
    private TextView headingValue, cardinalDirection, altitudeValue;
    private TextView pitchValue, rollValue;
    private CompassView compassView;
    private FrameLayout compassContainer;
    private TiltGaugeView pitchGauge, rollGauge;
    private LinearLayout tiltSection; // Container for pitch/level/roll
    private LinearLayout middleSection; // Container for heading/cardinal/altitude
    private LinearLayout detailModeContainer; // Container for detail mode
    private TextView gpsTimeValue;

    // Listener
    private GpsRowListener listener;
    // Optional listener notified with the calibrated pitch/roll on every tilt update.
    public interface TiltListener { void onTiltUpdated(float pitchDeg, float rollDeg); }
    private TiltListener tiltListener;
    public void setTiltListener(TiltListener l) { this.tiltListener = l; }

    // Sensor data
    private float currentHeading = 0;
    private float targetHeading = 0;
    private float currentPitch = 0, currentRoll = 0;
    private float currentSpeed = 0, currentAltitude = 0;

    // Raw tilt values (before calibration offset)
    private float rawPitch = 0, rawRoll = 0;

    // Per-axis calibration
    private float pitchCalibrationOffset = 0f;  // Pitch-only offset (up/down calibration)
    private float rollCalibrationOffset = 0f;   // Roll-only offset (left/right calibration)

    // Persistence keys
    private static final String PREFS_NAME = "GpsDashboardPrefs";
    private static final String PREF_PITCH_TRIM = "vehicle_pitch_trim";
    private static final String PREF_ROLL_TRIM = "vehicle_roll_trim";

    // Vehicle-frame tilt: pitch + lean measured against a stored stand "mount" gravity
    // vector, so the phone can be mounted at any angle. The frame persists via VehicleTiltFrame.
    private final com.renvaren.dmdplayground.utils.VehicleTiltFrame tiltFrame =
            new com.renvaren.dmdplayground.utils.VehicleTiltFrame();
    /**
     * Kept only to recapture the frame; the displayed tilt is computed from the unsmoothed
     * up-vector.
     */
    private final float[] uSmooth = new float[3];   // vehicle-up UNIT in phone frame, light IIR
    private boolean uSmoothInit = false;            // seeded from the first sample, then smoothed

    /**
     * Also bounds how far a trim can be applied: tapping past 45° on either axis recaptures
     * instead of trimming.
     */
    private static final float RECAPTURE_THRESHOLD_DEG = 45f; // phone tilted this far past the frame → stale mount

    // Displayed integers (rounded for stable display values)
    private int displayedHeadingInt = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means "nothing shown yet". It forces the first update and stops detail
     * mode from copying a value before one exists.
     */
    private int displayedPitchInt = Integer.MIN_VALUE, displayedRollInt = Integer.MIN_VALUE;
    private String displayedCardinal = "";

    // GPS state
    private boolean useGpsBearing = false;
    private long lastGpsBearingTime = 0;
    /**
     * Checked only when a rotation-vector sample arrives, measured from the last fix with speed
     * above 1.
     */
    private static final long GPS_BEARING_TIMEOUT = 2000; // stop trusting GPS bearing this many ms after the last one
    private int deviceRotation = 0;

    // Sensors
    private SensorManager sensorManager;
    private Sensor rotationVector, accelerometer, magnetometer;
    private SensorEventListener sensorListener;
    private float[] gravityValues = new float[3];
    private float[] geomagneticValues = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] orientationValues = new float[3];

    // Adaptive 1-Euro filters for heading, pitch and roll (smooth at rest,
    // yet still follow quick moves). The heading filter handles the 0/360 wrap.
    private final OneEuroFilter headingFilter = new OneEuroFilter(0.4f, 0.01f, true);
    private final OneEuroFilter pitchFilter = new OneEuroFilter(0.4f, 0.01f);
    private final OneEuroFilter rollFilter = new OneEuroFilter(0.4f, 0.01f);
    private long lastSensorNanos = 0;
    private float sensorDt = 0f;
    private static final float HEADING_THRESHOLD = 0.5f;
    /**
     * Fraction of the remaining heading gap closed on each ~32 ms frame; see the animation loop
     * for the numbers.
     */
    private static final float SMOOTHING_FACTOR = 0.25f;

    // PERFORMANCE: Display-only hysteresis to prevent pixel flicker
    private static final float HEADING_TEXT_HYSTERESIS = 1.5f;
    /**
     * Below one full degree so a value drifting across x.5 changes the text once, not back and
     * forth on each sample.
     */
    private static final float TILT_TEXT_HYSTERESIS = 0.7f;
    private boolean isAnimating = false;
    private Runnable animationRunnable;
    private final Handler mainHandler;

    // Rotation check throttling
    private long lastRotationCheckTime = 0;
    /**
     * Used both for the rotation-check throttle and as the polling interval while the row is
     * hidden.
     */
    private static final long ROTATION_CHECK_INTERVAL = 500;

    // Compact mode state
    private boolean isCompactMode = false;

    // Orientation state
    private boolean tallMode = false;

    // Detail mode state
    private boolean isDetailMode = false;
    private String currentGpsTime = "--:--";

    /**
     * Order matters: theme colours must be loaded before createLayout, because the views copy
     * COLOR_* when they are built. Calibration loads before the first sensor sample can capture a
     * new frame. Sensors are only looked up here; nothing is delivered until startSensors.
     */
    public home_gps_row(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        loadThemeColors();
        loadCalibration();
        this.rootLayout = createLayout();
        initializeSensors();
        setupAnimationLoop();
    }

    /**
     * Re-resolve chrome accents + card tint on theme switch; restyle and
     * invalidate the live compass/gauges so dark<->light flips immediately.
     */
    @Override
    public void applyTheme() {
        // Colours are reloaded first; every setTextColor below and every later onDraw reads the
        // new values.
        loadThemeColors();
        if (rootLayout != null && rootLayout.getBackground() instanceof android.graphics.drawable.GradientDrawable) {
            ((android.graphics.drawable.GradientDrawable) rootLayout.getBackground())
                    .setColor(AppTheme.cardScrim());
        }
        if (headingValue != null) headingValue.setTextColor(COLOR_TEXT);
        if (cardinalDirection != null) cardinalDirection.setTextColor(COLOR_ACCENT);
        if (altitudeValue != null) altitudeValue.setTextColor(COLOR_TEXT_FAINT);
        if (pitchValue != null) pitchValue.setTextColor(COLOR_TEXT);
        if (rollValue != null) rollValue.setTextColor(COLOR_TEXT);
        if (gpsTimeValue != null) gpsTimeValue.setTextColor(COLOR_TEXT_FAINT);

        if (detailModeContainer != null) {
            TextView dHeading = detailModeContainer.findViewWithTag("detail_heading");
            TextView dCard = detailModeContainer.findViewWithTag("detail_cardinal");
            TextView dAlt = detailModeContainer.findViewWithTag("detail_altitude");
            if (dHeading != null) dHeading.setTextColor(COLOR_TEXT);
            if (dCard != null) dCard.setTextColor(COLOR_ACCENT);
            if (dAlt != null) dAlt.setTextColor(COLOR_TEXT);
        }

        // The cached background holds the old surface colour. Dropping it makes the next draw
        // re-render with the new theme.
        if (backgroundView != null) backgroundView.recycleBitmap();
        // The custom views pick up theme colours only in onDraw, so every descendant is
        // invalidated, not just the root.
        invalidateTree(rootLayout);
    }

    /**
     * Depth-first over the whole subtree. A null root is ignored.
     */
    private void invalidateTree(View v) {
        if (v == null) return;
        v.invalidate();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) invalidateTree(g.getChildAt(i));
        }
    }

    /**
     * Load saved calibration (vehicle frame + trims). The trims are only applied when
     * the frame loaded; otherwise the frame is captured from live gravity on the next
     * tilt sample.
     */
    private void loadCalibration() {
        // Any failure leaves the frame uncaptured and both trims at 0, the same state as a fresh
        // install.
        try {
            boolean frameOk = tiltFrame.load(context);
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Trims are relative to a specific frame, so they are ignored unless the frame itself
            // loaded. A missing frame is captured from the next sample with both trims at 0.
            if (frameOk) {
                pitchCalibrationOffset = prefs.getFloat(PREF_PITCH_TRIM, 0f);
                rollCalibrationOffset = prefs.getFloat(PREF_ROLL_TRIM, 0f);
            }
            Log.d(TAG, "Loaded calibration - frame: " + frameOk + ", pitch trim: " + pitchCalibrationOffset + ", roll trim: " + rollCalibrationOffset);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load calibration", e);
        }
    }

    private void saveCalibration() {
        try {
            // commit() writes synchronously on the calling thread, so the values are on disk
            // before the toast shows.
            tiltFrame.save(context);
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putFloat(PREF_PITCH_TRIM, pitchCalibrationOffset)
                    .putFloat(PREF_ROLL_TRIM, rollCalibrationOffset)
                    .commit();
            Log.d(TAG, "Saved calibration - pitch trim: " + pitchCalibrationOffset + ", roll trim: " + rollCalibrationOffset);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save calibration", e);
        }
    }

    /**
     * Bound the stand "mount": if the phone has tilted far past the captured frame
     * the stand moved/rotated — recapture from the smoothed live gravity and clear
     * both trims. Returns true if it recaptured.
     */
    private boolean recaptureFrameIfImplausible() {
        if (!uSmoothInit) return false;
        // Uses the filtered raw angles, before trims. Either axis beyond 45° counts, e.g. raw
        // pitch 50° with roll 2° still recaptures.
        if (Math.abs(rawPitch) <= RECAPTURE_THRESHOLD_DEG && Math.abs(rawRoll) <= RECAPTURE_THRESHOLD_DEG) return false;
        // Captures from the smoothed up-vector rather than the latest sample, so one noisy reading
        // does not become the new mount.
        tiltFrame.capture(uSmooth[0], uSmooth[1], uSmooth[2]);
        // Both trims are cleared even when only one axis was tapped, because they were measured
        // against the old frame.
        pitchCalibrationOffset = 0f;
        rollCalibrationOffset = 0f;
        pitchFilter.reset();
        rollFilter.reset();
        // Zeroing the raw values makes the caller's "trim = raw" branch irrelevant and keeps
        // getters consistent until the next sample arrives.
        rawPitch = 0f;
        rawRoll = 0f;
        return true;
    }

    /**
     * Calibrate pitch (up/down tilt): zero the pitch trim at the current reading
     * (or recapture the frame if it is implausible) and persist it. Roll is untouched.
     */
    public void calibratePitch() {
        // Before the first tilt sample, with no saved frame, there is nothing to trim against, so
        // the tap does nothing and shows no toast.
        if (!tiltFrame.isCaptured()) return;
        // The trim is the current raw reading, so the displayed pitch becomes 0 here. E.g. raw
        // 3.2° gives trim 3.2°, and a later raw 5.0° shows 1.8°. If the frame was recaptured
        // instead, the trim stays 0.
        if (!recaptureFrameIfImplausible()) pitchCalibrationOffset = rawPitch;
        saveCalibration();
        DMDApplication.popToast("Pitch calibrated");
        Log.d(TAG, "Pitch calibrated to offset: " + pitchCalibrationOffset);
    }

    /**
     * Calibrate roll (left/right tilt).
     */
    public void calibrateRoll() {
        // Same rules as calibratePitch; a recapture here also clears the pitch trim.
        if (!tiltFrame.isCaptured()) return;
        if (!recaptureFrameIfImplausible()) rollCalibrationOffset = rawRoll;
        saveCalibration();
        DMDApplication.popToast("Roll calibrated");
        Log.d(TAG, "Roll calibrated to offset: " + rollCalibrationOffset);
    }

    /**
     * ANIMATION LOOP - Heading eased at ~30Hz
     * SMART ANIMATION: Polls slowly while the view is not visible to save battery
     */
    private void setupAnimationLoop() {
        animationRunnable = new Runnable() {
            @Override
            public void run() {
                // stopAnimationLoop clears the flag, so a run that was already dequeued ends here
                // without reposting.
                if (!isAnimating) return;
                
                // SMART ANIMATION: Check if parent layout is visible before updating
                if (rootLayout == null || (!rootLayout.isShown() && !isDetailMode)) {
                    // Layout not visible, reduce update frequency by checking less often
                    // but continue loop in case visibility returns
                    if (mainHandler != null) {
                        // While hidden and not in detail mode, the loop keeps polling every 500 ms
                        // instead of 32 ms, so it resumes by itself when shown. Heading does not
                        // ease meanwhile.
                        mainHandler.postDelayed(this, ROTATION_CHECK_INTERVAL);
                    }
                    return;
                }
                
                // Take the shortest way around the circle. With current 350° and target 10°, diff
                // is −340 and becomes +20, so the dial turns through north instead of back round.
                float diff = targetHeading - currentHeading;
                if (diff > 180) diff -= 360;
                if (diff < -180) diff += 360;

                // Smooth interpolation every frame
                if (Math.abs(diff) > 0.05f) {
                    // Moves 25% of the remaining gap per ~32 ms frame. After 10 frames (~320 ms)
                    // about 0.75¹⁰ ≈ 5.6% is left. Easing stops once the gap is within 0.05°, so
                    // the value settles near the target rather than exactly on it.
                    currentHeading += diff * SMOOTHING_FACTOR;
                    // Keeps currentHeading in [0, 360). getCardinalDirection and the text update
                    // rely on that range.
                    if (currentHeading < 0) currentHeading += 360;
                    if (currentHeading >= 360) currentHeading -= 360;

                    // Update compass rotation every frame
                    if (compassView != null) {
                        compassView.setHeading(currentHeading);
                    }
                }

                // Update heading text only past the hysteresis (reduces pixel work)
                updateHeadingTextIfPastHysteresis();
                updateCardinalTextIfChanged();
                
                // Update detail mode display if active
                if (isDetailMode) {
                    updateDetailModeDisplay();
                }

                // Reposts only after the work is done. Slow frames stretch the interval rather
                // than queueing runs.
                mainHandler.postDelayed(this, ANIMATION_FRAME_DELAY);
            }
        };
    }

    private void updateHeadingTextIfPastHysteresis() {
        if (headingValue == null) return;
        // Use the wrapped diff between currentHeading and the last-shown value
        if (displayedHeadingInt != Integer.MIN_VALUE) {
            // Compare with the wrapped gap. Shown 359 and current 0.4 give −358.6, which becomes
            // 1.4: under 1.5, so the text stays 359.
            float diff = currentHeading - displayedHeadingInt;
            if (diff > 180) diff -= 360;
            else if (diff < -180) diff += 360;
            // Written as !(x >= H) so a NaN difference also skips the update.
            if (!(Math.abs(diff) >= HEADING_TEXT_HYSTERESIS)) return;
        }
        // Rounding can reach 360, e.g. 359.6 becomes 360, which the modulo turns into 0.
        int newVal = Math.round(currentHeading) % 360;
        // Ensure positive value for display
        if (newVal < 0) newVal += 360;
        displayedHeadingInt = newVal;
        headingValue.setText(String.valueOf(displayedHeadingInt));
    }

    private void updateCardinalTextIfChanged() {
        if (cardinalDirection == null) return;
        String newDir = getCardinalDirection(currentHeading);
        if (!newDir.equals(displayedCardinal)) {
            displayedCardinal = newDir;
            cardinalDirection.setText(displayedCardinal);
        }
    }

    private void updateTiltTextIfPastHysteresis() {
        if (pitchValue != null) {
            // No wrap here: tilt is not circular. Shown 3 with current 3.6 stays 3; at 3.7 it
            // shows 4. Math.round rounds half up, so −2.5 shows −2.
            if (displayedPitchInt == Integer.MIN_VALUE || Math.abs(currentPitch - displayedPitchInt) >= TILT_TEXT_HYSTERESIS) {
                displayedPitchInt = Math.round(currentPitch);
                pitchValue.setText(String.valueOf(displayedPitchInt));
            }
        }
        if (rollValue != null) {
            if (displayedRollInt == Integer.MIN_VALUE || Math.abs(currentRoll - displayedRollInt) >= TILT_TEXT_HYSTERESIS) {
                displayedRollInt = Math.round(currentRoll);
                rollValue.setText(String.valueOf(displayedRollInt));
            }
        }
    }

    private void startAnimationLoop() {
        // Without this guard a second start would post a second runnable and run the loop at twice
        // the rate.
        if (isAnimating) return;
        isAnimating = true;
        mainHandler.post(animationRunnable);
    }

    private void stopAnimationLoop() {
        // Clearing the flag as well as removing callbacks also stops a run that is already
        // executing from reposting.
        isAnimating = false;
        mainHandler.removeCallbacks(animationRunnable);
    }

    /**
     * LAYOUT: Main layout that can flip between column and row orientation
     */
    private FrameLayout createLayout() {
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(12));
        bg.setColor(AppTheme.cardScrim());
        root.setBackground(bg);
        // Clips children, including the full-bleed background view, to the 12 dp rounded corners
        // of the card.
        root.setClipToOutline(true);

        backgroundView = new GpsBackgroundView(context);
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(backgroundView);

        // Main layout - horizontal by default
        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

        // Left: Compass
        compassContainer = createCompassSection();
        // Width is shared 1.0 : 0.9 : 1.5 among compass, middle and tilt. E.g. 340 px of content
        // gives 100, 90 and 150 px.
        LinearLayout.LayoutParams compassLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        compassContainer.setLayoutParams(compassLp);
        mainLayout.addView(compassContainer);

        // Middle: Heading + Cardinal + Altitude
        middleSection = createMiddleSection();
        LinearLayout.LayoutParams middleLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 0.9f);
        middleSection.setLayoutParams(middleLp);
        mainLayout.addView(middleSection);

        // Right: Two tilt gauges (wider default; stacking handled in setTallMode).
        tiltSection = createTiltSection();
        LinearLayout.LayoutParams tiltLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.5f);
        tiltSection.setLayoutParams(tiltLp);
        mainLayout.addView(tiltSection);
        root.addView(mainLayout);

        return root;
    }

    /**
     * COMPASS TAP FEEDBACK: Compass is tappable and notifies the listener.
     * Uses DisplayUtils.applyTapFeedback for touch highlight effect.
     */
    private FrameLayout createCompassSection() {
        FrameLayout compassRoot = new FrameLayout(context);
        compassView = new CompassView(context);
        FrameLayout.LayoutParams compassViewLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        compassViewLp.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        compassView.setLayoutParams(compassViewLp);
        compassRoot.addView(compassView);
        
        // COMPASS TAP FEEDBACK: Make compass tappable
        compassRoot.setClickable(true);
        compassRoot.setFocusable(true);
        compassRoot.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCompassTapped();
            }
        });
        // Called after setOnClickListener.
        DisplayUtils.applyTapFeedback(compassRoot);
        
        return compassRoot;
    }

    /**
     * HEADING UI: Middle section with heading, cardinal and altitude.
     * Tapping any of them notifies the listener.
     */
    private LinearLayout createMiddleSection() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

        // Heading value row with degree icon
        LinearLayout headingRow = new LinearLayout(context);
        headingRow.setOrientation(LinearLayout.HORIZONTAL);
        headingRow.setGravity(Gravity.CENTER);

        headingValue = new TextView(context);
        headingValue.setText("---");
        headingValue.setTextColor(COLOR_TEXT);
        headingValue.setTextSize(DisplayUtils.sp(30f));
        headingValue.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(headingValue);
        headingValue.setGravity(Gravity.CENTER);
        headingValue.setSingleLine(true);
        headingValue.setIncludeFontPadding(false);
        headingRow.addView(headingValue);

        // Degree icon
        DegreeIconView degreeIcon = new DegreeIconView(context, dpToPx(14));
        LinearLayout.LayoutParams degreeIconLp = new LinearLayout.LayoutParams(dpToPx(14), dpToPx(14));
        degreeIconLp.setMargins(dpToPx(2), dpToPx(4), 0, 0);
        degreeIcon.setLayoutParams(degreeIconLp);
        headingRow.addView(degreeIcon);

        LinearLayout.LayoutParams headingRowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headingRowLp.setMargins(0, 0, 0, dpToPx(2));
        headingRow.setLayoutParams(headingRowLp);
        container.addView(headingRow);

        cardinalDirection = new TextView(context);
        cardinalDirection.setText("--");
        cardinalDirection.setTextColor(COLOR_ACCENT);
        cardinalDirection.setTextSize(DisplayUtils.sp(20f));
        cardinalDirection.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(cardinalDirection);
        cardinalDirection.setGravity(Gravity.CENTER);
        cardinalDirection.setSingleLine(true);
        cardinalDirection.setIncludeFontPadding(false);
        LinearLayout.LayoutParams cardinalLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardinalLp.setMargins(0, 0, 0, dpToPx(2));
        cardinalDirection.setLayoutParams(cardinalLp);
        container.addView(cardinalDirection);

        // Altitude value - hidden with the middle section in detail mode
        altitudeValue = new TextView(context);
        altitudeValue.setText("--- " + UnitUtils.getInstance().getAltitudeUnit());
        altitudeValue.setTextColor(COLOR_TEXT_FAINT);
        altitudeValue.setTextSize(DisplayUtils.sp(18f));
        altitudeValue.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(altitudeValue);
        altitudeValue.setGravity(Gravity.CENTER);
        altitudeValue.setIncludeFontPadding(false);
        LinearLayout.LayoutParams altitudeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        altitudeLp.setMargins(0, dpToPx(2), 0, 0);
        altitudeValue.setLayoutParams(altitudeLp);
        container.addView(altitudeValue);

        // COMPASS TAP FEEDBACK: Make heading, cardinal and altitude tappable
        // Apply click listeners to all interactive elements in middle section
        headingRow.setClickable(true);
        headingRow.setFocusable(true);
        // Heading, cardinal and altitude all share the compass tap action; nothing happens while
        // no listener is set.
        headingRow.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCompassTapped();
            }
        });

        cardinalDirection.setClickable(true);
        cardinalDirection.setFocusable(true);
        cardinalDirection.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCompassTapped();
            }
        });

        altitudeValue.setClickable(true);
        altitudeValue.setFocusable(true);
        altitudeValue.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCompassTapped();
            }
        });

        return container;
    }

    /**
     * DUAL TILT GAUGES: Pitch (up/down) and Roll/Level (left/right)
     * LAYOUT: Constrained to container bounds with equal margins
     * CALIBRATION: Tap gauge to calibrate that specific axis
     */
    private LinearLayout createTiltSection() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dpToPx(2), dpToPx(12), dpToPx(2), dpToPx(12));

        // LEFT: Pitch gauge (up/down tilt) with value
        // TAP FEEDBACK: Gauge is tappable for calibration
        LinearLayout pitchColumn = new LinearLayout(context);
        pitchColumn.setOrientation(LinearLayout.VERTICAL);
        pitchColumn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pitchColLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        pitchColLp.setMargins(0, 0, dpToPx(2), 0);
        pitchColumn.setLayoutParams(pitchColLp);

        // true selects the pitch drawing (two-axis dot); the tap zeroes pitch only.
        pitchGauge = new TiltGaugeView(context, true); // isVertical = true (pitch)
        LinearLayout.LayoutParams pitchGaugeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        pitchGaugeLp.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        pitchGauge.setLayoutParams(pitchGaugeLp);
        // PITCH CALIBRATION: Tap on pitch gauge calibrates pitch only
        pitchGauge.setOnClickListener(v -> calibratePitch());
        DisplayUtils.applyTapFeedback(pitchGauge);
        pitchColumn.addView(pitchGauge);

        // Pitch value row with degree icon
        LinearLayout pitchValueRow = new LinearLayout(context);
        pitchValueRow.setOrientation(LinearLayout.HORIZONTAL);
        pitchValueRow.setGravity(Gravity.CENTER);

        pitchValue = new TextView(context);
        pitchValue.setText("0");
        pitchValue.setTextColor(COLOR_TEXT);
        pitchValue.setTextSize(DisplayUtils.sp(20f));
        pitchValue.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(pitchValue);
        pitchValue.setGravity(Gravity.CENTER);
        pitchValueRow.addView(pitchValue);

        DegreeIconView pitchDegree = new DegreeIconView(context, dpToPx(12));
        LinearLayout.LayoutParams pitchDegreeLp = new LinearLayout.LayoutParams(dpToPx(12), dpToPx(12));
        pitchDegreeLp.setMargins(dpToPx(1), dpToPx(2), 0, 0);
        pitchDegree.setLayoutParams(pitchDegreeLp);
        pitchValueRow.addView(pitchDegree);

        pitchColumn.addView(pitchValueRow);
        container.addView(pitchColumn);

        // RIGHT: Level/Roll gauge (left/right tilt) with value - horizontal indicator
        // TAP FEEDBACK: Gauge is tappable for calibration
        LinearLayout rollColumn = new LinearLayout(context);
        rollColumn.setOrientation(LinearLayout.VERTICAL);
        rollColumn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rollColLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        rollColLp.setMargins(dpToPx(2), 0, 0, 0);
        rollColumn.setLayoutParams(rollColLp);

        // false selects the rotating level spoke; the tap zeroes roll only.
        rollGauge = new TiltGaugeView(context, false); // isVertical = false (roll)
        LinearLayout.LayoutParams rollGaugeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        rollGaugeLp.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        rollGauge.setLayoutParams(rollGaugeLp);
        // ROLL CALIBRATION: Tap on roll gauge calibrates roll only
        rollGauge.setOnClickListener(v -> calibrateRoll());
        DisplayUtils.applyTapFeedback(rollGauge);
        rollColumn.addView(rollGauge);

        // Roll value row with degree icon
        LinearLayout rollValueRow = new LinearLayout(context);
        rollValueRow.setOrientation(LinearLayout.HORIZONTAL);
        rollValueRow.setGravity(Gravity.CENTER);

        rollValue = new TextView(context);
        rollValue.setText("0");
        rollValue.setTextColor(COLOR_TEXT);
        rollValue.setTextSize(DisplayUtils.sp(20f));
        rollValue.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(rollValue);
        rollValue.setGravity(Gravity.CENTER);
        rollValueRow.addView(rollValue);

        DegreeIconView rollDegree = new DegreeIconView(context, dpToPx(12));
        LinearLayout.LayoutParams rollDegreeLp = new LinearLayout.LayoutParams(dpToPx(12), dpToPx(12));
        rollDegreeLp.setMargins(dpToPx(1), dpToPx(2), 0, 0);
        rollDegree.setLayoutParams(rollDegreeLp);
        rollValueRow.addView(rollDegree);

        rollColumn.addView(rollValueRow);
        container.addView(rollColumn);

        return container;
    }

    /**
     * Simple degree icon view
     */
    private class DegreeIconView extends View {
        private Paint paint;
        private int size;

        public DegreeIconView(Context context, int size) {
            super(context);
            this.size = size;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(COLOR_TEXT);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size * 0.15f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Colour is re-read on every draw so theme switches reach icons already created.
            paint.setColor(COLOR_TEXT);
            
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float r = Math.min(getWidth(), getHeight()) * 0.35f;
            
            // Shifted up by 0.3 × r so the ring sits like a superscript next to the digits.
            canvas.drawCircle(cx, cy - r * 0.3f, r, paint);
        }
    }

    /**
     * Detect sensors
     */
    private void initializeSensors() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }

        // The rotation vector is preferred. Accelerometer and magnetometer are kept only as a
        // fallback registered in startSensors.
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                processSensorData(event);
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
    }

    /**
     * Start sensors
     */
    public void startSensors() {
        if (sensorManager == null) return;

        // Fresh filter history so the first samples don't slew from stale state
        // after a stop/start.
        headingFilter.reset();
        pitchFilter.reset();
        rollFilter.reset();
        lastSensorNanos = 0;

        // Either the rotation vector alone or the accelerometer/magnetometer pair is registered,
        // never both. calculateOrientation depends on this.
        if (rotationVector != null) {
            sensorManager.registerListener(sensorListener, rotationVector, SensorManager.SENSOR_DELAY_GAME);
        } else {
            if (accelerometer != null) {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            }
            if (magnetometer != null) {
                sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            }
        }

        // The animation loop starts with the sensors. startAnimationLoop ignores repeat calls, so
        // restarting does not double the frame rate.
        startAnimationLoop();
    }

    /**
     * Stop sensors
     */
    public void stopSensors() {
        if (sensorManager != null && sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        stopAnimationLoop();
    }

    private void processSensorData(SensorEvent event) {
        long now = System.currentTimeMillis();
        // Display rotation is re-read at most every 500 ms, not on every sample, since it needs a
        // WindowManager lookup.
        if (now - lastRotationCheckTime > ROTATION_CHECK_INTERVAL) {
            updateDeviceRotation();
            lastRotationCheckTime = now;
        }

        // Actual inter-sample dt for the 1-Euro filters (timestamp is nanoseconds).
        sensorDt = (lastSensorNanos == 0) ? 0f
                : Math.max(0.001f, Math.min(0.1f, (event.timestamp - lastSensorNanos) * 1e-9f));
        // The dt above is clamped to 0.001–0.1 s. Samples 20,000,000 ns apart give 0.02 s, and a
        // 0.5 s stall is treated as 0.1 s. The first sample after start gets 0 because
        // startSensors zeroes lastSensorNanos. With accelerometer and magnetometer both
        // registered, dt is the gap between any two events, whichever sensor sent them.
        lastSensorNanos = event.timestamp;

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                // Only the heading uses the remapped copy. processTilt below gets the unremapped
                // rotationMatrix, so tilt does not change when the display rotates. getOrientation
                // returns azimuth in radians in [-π, π], which the next lines map to [0, 360).
                SensorManager.getOrientation(remapForDeviceRotation(rotationMatrix), orientationValues);

                float azimuth = (float) Math.toDegrees(orientationValues[0]);
                if (azimuth < 0) azimuth += 360;

                // Hand off to GPS bearing only while it is fresh; once it goes stale
                // the sensor takes over again.
                if (useGpsBearing && (System.currentTimeMillis() - lastGpsBearingTime) > GPS_BEARING_TIMEOUT) {
                    useGpsBearing = false;
                    // The GPS bearing went straight to the target without the filter, so the
                    // filter history is stale. Reset it so the sensor azimuth is not blended with
                    // old values.
                    headingFilter.reset(); // re-anchor the smoother on handoff
                }
                // While GPS bearing is fresh, sensor azimuth is ignored for heading, but tilt
                // still updates below.
                if (!useGpsBearing) updateHeading(headingFilter.filter(azimuth, sensorDt));

                // Vehicle-frame tilt from the rotation matrix's world-Z row.
                processTilt(rotationMatrix);
                break;

            case Sensor.TYPE_ACCELEROMETER:
                // Low-pass with weight 0.8 on the old value. A step change reaches about 67% after
                // 5 samples (1 − 0.8⁵). Both vectors start at zero, so the first few samples are
                // weak.
                gravityValues[0] = gravityValues[0] * 0.8f + event.values[0] * 0.19999999f;
                gravityValues[1] = gravityValues[1] * 0.8f + event.values[1] * 0.19999999f;
                gravityValues[2] = gravityValues[2] * 0.8f + event.values[2] * 0.19999999f;
                calculateOrientation();
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagneticValues[0] = geomagneticValues[0] * 0.8f + event.values[0] * 0.19999999f;
                geomagneticValues[1] = geomagneticValues[1] * 0.8f + event.values[1] * 0.19999999f;
                geomagneticValues[2] = geomagneticValues[2] * 0.8f + event.values[2] * 0.19999999f;
                calculateOrientation();
                break;
        }
    }

    private void updateDeviceRotation() {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                // Only a successful read changes deviceRotation; on failure the last known
                // rotation is kept.
                deviceRotation = wm.getDefaultDisplay().getRotation();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting device rotation", e);
        }
    }

    /**
     * Remaps the world-to-device axes so azimuth follows the display's up direction. Each call
     * allocates a new array, so the input is never overwritten.
     */
    private float[] remapForDeviceRotation(float[] rawMatrix) {
        float[] out = new float[9];
        switch (deviceRotation) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rawMatrix,
                        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, out);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rawMatrix,
                        SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, out);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rawMatrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, out);
                break;
            default:
                System.arraycopy(rawMatrix, 0, out, 0, 9);
                break;
        }
        return out;
    }

    private void calculateOrientation() {
        // With a rotation vector sensor only that sensor is registered; this guard keeps stray
        // accelerometer or magnetometer events from driving heading twice.
        if (rotationVector != null) return;

        float[] R = new float[9];

        // getRotationMatrix returns false when gravity is too weak, for example while the
        // low-passed gravity is still ramping up from zero. Those samples update neither heading
        // nor tilt.
        if (SensorManager.getRotationMatrix(R, null, gravityValues, geomagneticValues)) {
            SensorManager.getOrientation(remapForDeviceRotation(R), orientationValues);

            float azimuth = (float) Math.toDegrees(orientationValues[0]);
            if (azimuth < 0) azimuth += 360;

            if (!useGpsBearing) {
                updateHeading(headingFilter.filter(azimuth, sensorDt));
            }

            // getRotationMatrix gives R mapping phone → world (ENU); row 2 is world Z in
            // the phone frame, i.e. the phone-frame "up". Same tilt path as the
            // rotation-vector branch.
            processTilt(R);
        }
    }

    /**
     * Vehicle-frame tilt, shared by both sensor branches.
     * rotMat is the phone→world (ENU) matrix; row 2 = world Z (up) in the phone frame.
     */
    private void processTilt(float[] rotMat) {
        // Elements 6–8 are the third row of the phone→world matrix, i.e. world up expressed in
        // phone axes. This is a unit vector when the matrix is a proper rotation.
        float ux = rotMat[6];
        float uy = rotMat[7];
        float uz = rotMat[8];

        // Light IIR on the up-unit vector (used when the frame is recaptured).
        if (!uSmoothInit) {
            uSmooth[0] = ux; uSmooth[1] = uy; uSmooth[2] = uz;
            uSmoothInit = true;
        } else {
            // Weight 0.10 per sample, so about 65% of a step is reached after 10 samples (1 −
            // 0.9¹⁰). It is seeded from the first sample so it does not start at zero length.
            uSmooth[0] += 0.10f * (ux - uSmooth[0]);
            uSmooth[1] += 0.10f * (uy - uSmooth[1]);
            uSmooth[2] += 0.10f * (uz - uSmooth[2]);
        }

        // With no saved frame, the first pose seen becomes level, so the dashboard reads 0/0
        // wherever the phone sat when sensors started.
        if (!tiltFrame.isCaptured()) tiltFrame.capture(ux, uy, uz); // first reading anchors the stand mount

        // Angles come from the frame before trims. The trims are subtracted later in updateTilt,
        // so recapturing the frame and trimming stay independent.
        float rawP = tiltFrame.pitchDeg(ux, uy, uz);
        float rawR = tiltFrame.leanDeg(ux, uy, uz);

        // 1-Euro filtering: steady at rest, but opens its cutoff on fast motion.
        updateTilt(pitchFilter.filter(rawP, sensorDt), rollFilter.filter(rawR, sensorDt));
    }

    /**
     * Store the heading target; the animation loop eases the displayed heading toward it.
     */
    private void updateHeading(float h) {
        // Only the target is set here; the animation loop eases currentHeading toward it, so
        // getCurrentHeading lags behind.
        targetHeading = h;
    }

    private void updateTilt(float newPitch, float newRoll) {
        // Store raw values
        rawPitch = newPitch;
        rawRoll = newRoll;
        
        // Apply calibration offsets
        currentPitch = rawPitch - pitchCalibrationOffset;
        // current = raw − trim. E.g. raw roll −4.5° with trim −1.5° shows −3.0°. The raw values
        // are kept because calibration copies them into the trims.
        currentRoll = rawRoll - rollCalibrationOffset;
        
        // PERF: Skip UI work when view isn't visible or in detail mode
        if (rootLayout != null && rootLayout.isShown() && !isDetailMode) {
            // Update gauges (redraws only when there's real change)
            if (pitchGauge != null) pitchGauge.setAngles(currentPitch, currentRoll);
            // The pitch gauge takes both angles because its dot moves in two axes; the roll gauge
            // only turns by roll.
            if (rollGauge != null) rollGauge.setAngle(currentRoll);

            // Update tilt numeric displays with hysteresis to prevent view spam
            updateTiltTextIfPastHysteresis();
        }
        
        // Notify tilt listener on every update, regardless of visibility
        if (tiltListener != null) {
            // Fires on every sample, even when the row is hidden or in detail mode, so consumers
            // get values the UI skipped. It runs on the sensor callback thread.
            tiltListener.onTiltUpdated(currentPitch, currentRoll); // calibrated (trimmed) figure
        }
    }

    private String getCardinalDirection(float deg) {
        String[] dir = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        // Sixteen 22.5° sectors centred on each label. 11.24° gives index 0 (N), 11.25° gives 1
        // (NNE), 350° gives 16, which % 16 wraps back to N. deg must be non-negative, which the
        // [0, 360) heading ensures; a negative index would throw.
        int index = (int) Math.round(deg / 22.5);
        return dir[index % 16];
    }

    /**
     * GPS Data - above 1 m/s the GPS bearing drives the heading; otherwise the
     * sensor heading takes over.
     */
    public void updateGpsData(float bearing, int fixType, int satellites, float speed, float accuracy) {
        currentSpeed = speed;
        // Strictly above 1.0, so exactly 1.0 stays on the sensor. Each call refreshes the 2 s
        // timestamp that the rotation-vector branch checks. The GPS bearing bypasses headingFilter
        // but is still eased by the animation loop.
        if (speed > 1.0f) {
            useGpsBearing = true;
            lastGpsBearingTime = System.currentTimeMillis();
            updateHeading(bearing);
            return;
        }
        // Reset only when actually leaving GPS mode, so repeated slow fixes do not keep clearing
        // the sensor filter.
        if (useGpsBearing) headingFilter.reset(); // re-anchor on leaving GPS, sensor takes over
        useGpsBearing = false;
    }

    /**
     * ALTITUDE DISPLAY: Update altitude from GPS (formatted in the user's unit)
     * Also updates the detail mode altitude display if in detail mode.
     * PERF: Runs on main thread via mainHandler.post() for thread safety.
     */
    public void updateAltitude(float altitudeMeters, boolean isGpsFix) {
        currentAltitude = altitudeMeters;
        // PERF: Skip all UI work when view isn't visible
        if (rootLayout != null && !rootLayout.isShown()) return;
        // The visibility check runs on the caller's thread before posting. currentAltitude is
        // stored either way, so detail mode and refreshUnits show the latest value later.
        mainHandler.post(() -> {
            if (altitudeValue != null) {
                String formatted = isGpsFix ? UnitUtils.altitude(altitudeMeters)
                        : "--- " + UnitUtils.getInstance().getAltitudeUnit();
                altitudeValue.setText(formatted);
            }
            
            // Update detail mode altitude if active (already posted on main thread above)
            if (isDetailMode) {
                updateDetailModeDisplay();
            }
        });
    }

    private Typeface getCustomTypeface() {
        return com.renvaren.dmdplayground.utils.FontCache.getBold(context);
    }

    private int dpToPx(int dp) {
        return DisplayUtils.dp(dp);
    }

    private float dpToPx(float dp) {
        return DisplayUtils.dp(dp);
    }

    /**
     * SMALL ARROWS NEEDLE WITH RING: Compass with:
     * - Fixed center ring (full circle)
     * - Fixed top needle (heading indicator)
     * - Cardinal directions rotate with dial
     */
    private class CompassView extends View {
        private Paint compassPaint, textPaint, needlePaint;
        private float heading = 0;
        private RectF compassRect = new RectF();
        // COMPASS SMOOTHING: Only update when change >= 0.3°
        private static final float COMPASS_THRESHOLD = 0.3f;

        public CompassView(Context context) {
            super(context);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            initPaints();
        }

        private void initPaints() {
            compassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            compassPaint.setStyle(Paint.Style.STROKE);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTypeface(getCustomTypeface());
            textPaint.setTextAlign(Paint.Align.CENTER);
            needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            needlePaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Compares with the last drawn heading, not the last request, so slow drift still redraws
         * once it adds up to 0.3°. There is no wrap: 359.9° to 0.1° counts as a 359.8° change and
         * redraws.
         */
        public void setHeading(float h) {
            // COMPASS SMOOTHING: Skip changes below 0.3° to prevent micro-jitter
            if (Math.abs(h - heading) < COMPASS_THRESHOLD) {
                return;
            }
            heading = h;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            // 8 dp is taken off the radius so the top needle (drawn down to 16 dp from the top)
            // and the outer stroke stay inside the view.
            float radius = Math.min(w, h) / 2f - dpToPx(8);

            // Outer ring
            compassPaint.setColor(AppTheme.textPrimaryRgb() | 0x40000000); // ~25% text, theme-aware
            compassPaint.setStrokeWidth(dpToPx(2));
            canvas.drawCircle(cx, cy, radius, compassPaint);
            
            // Inner ring
            compassPaint.setColor(0x20000000 | AppTheme.textPrimaryRgb()); // ~12% text, theme-aware
            canvas.drawCircle(cx, cy, radius * 0.85f, compassPaint);

            // Degree ticks and labels (rotate with compass)
            canvas.save();
            // Turns the dial, not the needle: at heading 90° the E label (drawn at i = 90) moves
            // under the fixed top needle.
            canvas.rotate(-heading, cx, cy);
            
            // 72 ticks every 5°. Every 90° is a labelled cardinal, every 45° is medium, and every
            // 15° is small. The angle i − 90 puts 0° at the top because canvas angles start at +x.
            for (int i = 0; i < 360; i += 5) {
                double angle = Math.toRadians(i - 90);
                float tickLen, tickWidth;
                int tickColor;
                
                if (i % 90 == 0) {
                    tickLen = dpToPx(12);
                    tickWidth = dpToPx(2);
                    tickColor = COLOR_CARDINAL;
                } else if (i % 45 == 0) {
                    tickLen = dpToPx(8);
                    tickWidth = dpToPx(1);
                    tickColor = 0xB0000000 | AppTheme.textPrimaryRgb(); // ~69% text, theme-aware
                } else if (i % 15 == 0) {
                    tickLen = dpToPx(6);
                    tickWidth = dpToPx(1);
                    tickColor = COLOR_TICK;
                } else {
                    tickLen = dpToPx(3);
                    tickWidth = dpToPx(1);
                    tickColor = 0x40000000 | AppTheme.textPrimaryRgb(); // ~25% text, theme-aware
                }
                
                compassPaint.setColor(tickColor);
                compassPaint.setStrokeWidth(tickWidth);
                
                float r0 = radius - tickLen;
                canvas.drawLine(cx + r0 * (float) Math.cos(angle), cy + r0 * (float) Math.sin(angle),
                        cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle), compassPaint);

                // Cardinal labels
                if (i % 90 == 0) {
                    String label;
                    int labelColor;
                    switch (i) {
                        case 0:
                            label = "N";
                            labelColor = COLOR_NORTH;
                            break;
                        case 90:
                            label = "E";
                            labelColor = COLOR_CARDINAL;
                            break;
                        case 180:
                            label = "S";
                            labelColor = COLOR_CARDINAL;
                            break;
                        case 270:
                            label = "W";
                            labelColor = COLOR_CARDINAL;
                            break;
                        default:
                            label = "";
                            labelColor = COLOR_CARDINAL;
                    }
                    textPaint.setColor(labelColor);
                    textPaint.setTextSize(dpToPx(14));
                    float lr = radius - dpToPx(22);
                    float lx = cx + lr * (float) Math.cos(angle);
                    float ly = cy + lr * (float) Math.sin(angle) + dpToPx(5);
                    
                    canvas.save();
                    // Undoes the dial rotation around the label point, so letters stay upright
                    // while their positions move around the ring.
                    canvas.rotate(heading, lx, ly);
                    canvas.drawText(label, lx, ly, textPaint);
                    canvas.restore();
                }
            }
            
            canvas.restore();
            
            // Fixed top needle (heading indicator)
            needlePaint.setColor(COLOR_ACCENT);
            // Drawn after restore(), so it stays fixed at the top while the dial turns beneath it.
            Path needle = new Path();
            needle.moveTo(cx, dpToPx(4));
            needle.lineTo(cx - dpToPx(8), dpToPx(16));
            needle.lineTo(cx + dpToPx(8), dpToPx(16));
            needle.close();
            canvas.drawPath(needle, needlePaint);
            
            // Center hub
            needlePaint.setColor(0x60000000 | AppTheme.textPrimaryRgb()); // ~38% text, theme-aware
            canvas.drawCircle(cx, cy, dpToPx(4), needlePaint);
        }
    }

    /**
     * DUAL TILT GAUGES: Vehicle-frame visual indicators
     * - Pitch gauge: dot moves inside a circle (up/down = pitch, left/right = lean), centered
     * - Roll gauge: horizontal spoke rotation (left/right lean)
     * REDRAW: Only when angle changes beyond threshold
     */
    private class TiltGaugeView extends View {
        private Paint gaugePaint, indicatorPaint, glowPaint;
        private float angle = 0;
        private float secondaryAngle = 0; // lean driving the pitch dot (left/right of center)
        private boolean isVertical;
        // REDRAW THRESHOLD: Only invalidate if change >= 0.05°
        private static final float GAUGE_THRESHOLD = 0.05f;

        public TiltGaugeView(Context context, boolean isVertical) {
            super(context);
            this.isVertical = isVertical;
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            initPaints();
        }

        private void initPaints() {
            gaugePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gaugePaint.setStyle(Paint.Style.STROKE);
            gaugePaint.setStrokeWidth(dpToPx(2));
            gaugePaint.setStrokeCap(Paint.Cap.ROUND);
            
            indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            indicatorPaint.setStyle(Paint.Style.FILL);
            
            glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Clamped to ±60° first, so readings past the range stop redrawing once they sit at the
         * limit.
         */
        public void setAngle(float angle) {
            // Clamp to display range
            angle = Math.max(-60f, Math.min(60f, angle));
            // REDRAW OPTIMIZATION: Only invalidate if change exceeds threshold
            if (Math.abs(angle - this.angle) < GAUGE_THRESHOLD) {
                return;
            }
            this.angle = angle;
            invalidate();
        }

        // secondaryAngle feeds the pitch dot's left/right; redraw gated.
        public void setSecondaryAngle(float angle) {
            angle = Math.max(-60f, Math.min(60f, angle));
            if (Math.abs(angle - this.secondaryAngle) < GAUGE_THRESHOLD) return;
            this.secondaryAngle = angle;
            invalidate();
        }

        // Paired update for the merged pitch circle (pitch = up/down, roll = left/right).
        public void setAngles(float pitch, float lean) {
            pitch = Math.max(-60f, Math.min(60f, pitch));
            lean = Math.max(-60f, Math.min(60f, lean));
            // Redraws if either axis moved at least 0.05°. Both are stored together so the dot
            // never mixes a new pitch with an old lean.
            if (Math.abs(pitch - this.angle) < GAUGE_THRESHOLD && Math.abs(lean - this.secondaryAngle) < GAUGE_THRESHOLD) return;
            this.angle = pitch;
            this.secondaryAngle = lean;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            float radius = Math.min(w, h) / 2f - dpToPx(6);
            float indicatorSize = radius * 0.18f;

            if (isVertical) {
                // CENTERED CIRCLE with a dot — x = lean (left/right), y = pitch (up/down).
                drawFullCircleGauge(canvas, cx, cy, radius);

                // Map live tilt to a dot offset: 60° = 0.55r, clamped to that radius.
                float maxExcursion = radius * 0.55f;
                // 60° maps to 0.55 × radius. With a 100 px radius, 30° pitch gives 27.5 px.
                float px = (angle / 60f) * maxExcursion;           // pitch: + = up
                float py = (secondaryAngle / 60f) * maxExcursion;  // lean: + = right
                float dist = (float) Math.sqrt(px * px + py * py);
                // Both axes at 60° would give about 77.8 px on a 100 px radius. It is scaled by
                // 55/77.8 to stay on the 55 px circle, keeping the direction.
                if (dist > maxExcursion) { // hard clip
                    float s = maxExcursion / dist;
                    px *= s;
                    py *= s;
                }

                // Lean moves the dot along x. Pitch is subtracted from y because canvas y grows
                // downward, so positive pitch moves the dot up.
                float dotCx = cx + py;
                float dotCy = cy - px;

                // Layered glow (3 rings, fading outward) around the dot.
                glowPaint.setColor(AppTheme.isLight() ? (0x15000000 | AppTheme.accentRgb()) : 0x15007ACC);
                canvas.drawCircle(dotCx, dotCy, indicatorSize * 2.0f, glowPaint);
                glowPaint.setColor(AppTheme.isLight() ? (0x25000000 | AppTheme.accentRgb()) : 0x25007ACC);
                canvas.drawCircle(dotCx, dotCy, indicatorSize * 1.6f, glowPaint);
                glowPaint.setColor(AppTheme.isLight() ? (0x35000000 | AppTheme.accentRgb()) : 0x35007ACC);
                canvas.drawCircle(dotCx, dotCy, indicatorSize * 1.3f, glowPaint);

                indicatorPaint.setColor(COLOR_ACCENT);
                canvas.drawCircle(dotCx, dotCy, indicatorSize, indicatorPaint);

                // Glint off-center toward top-left — theme-aware.
                indicatorPaint.setColor(0xB3000000 | AppTheme.textPrimaryRgb());
                canvas.drawCircle(dotCx - indicatorSize * 0.25f, dotCy - indicatorSize * 0.25f,
                        indicatorSize * 0.35f, indicatorPaint);

                // Faint crosshair at the true-level centre.
                gaugePaint.setColor(0x60000000 | AppTheme.textPrimaryRgb());
                gaugePaint.setStrokeWidth(dpToPx(1.5f));
                canvas.drawLine(cx - radius * 0.25f, cy, cx + radius * 0.25f, cy, gaugePaint);
                canvas.drawLine(cx, cy - radius * 0.25f, cx, cy + radius * 0.25f, gaugePaint);

                // Center ring — a smaller circle around the origin (= where the dot sits when level).
                gaugePaint.setColor(0x30000000 | AppTheme.textPrimaryRgb());
                gaugePaint.setStrokeWidth(dpToPx(1));
                canvas.drawCircle(cx, cy, indicatorSize * 1.2f, gaugePaint);

            } else {
                // HORIZONTAL GAUGE with small arrows
                drawFullCircleGauge(canvas, cx, cy, radius);

                canvas.save();
                // Positive roll turns the spoke clockwise on screen. The small needle drawn after
                // restore() stays fixed as the level reference.
                canvas.rotate(angle, cx, cy);
                
                // Axis line
                gaugePaint.setColor(0x50000000 | AppTheme.textPrimaryRgb()); // ~31% text, theme-aware
                gaugePaint.setStrokeWidth(dpToPx(1.5f));
                canvas.drawLine(cx - radius * 0.75f, cy, cx + radius * 0.75f, cy, gaugePaint);
                
                // Center dot
                indicatorPaint.setColor(COLOR_ACCENT);
                canvas.drawCircle(cx, cy, indicatorSize * 0.7f, indicatorPaint);
                
                // Arrows pointing left/right
                gaugePaint.setColor(COLOR_ACCENT);
                gaugePaint.setStrokeWidth(dpToPx(3));
                canvas.drawLine(cx - radius * 0.45f, cy, cx - indicatorSize, cy, gaugePaint);
                canvas.drawLine(cx + indicatorSize, cy, cx + radius * 0.45f, cy, gaugePaint);
                
                gaugePaint.setStrokeWidth(dpToPx(2));
                canvas.drawLine(cx, cy + indicatorSize * 0.5f, cx, cy + radius * 0.25f, gaugePaint);
                
                canvas.restore();
                
                indicatorPaint.setColor(COLOR_TEXT);
                Path needle = new Path();
                needle.moveTo(cx, dpToPx(2));
                needle.lineTo(cx - dpToPx(5), dpToPx(10));
                needle.lineTo(cx + dpToPx(5), dpToPx(10));
                needle.close();
                canvas.drawPath(needle, indicatorPaint);
            }
        }

        private void drawFullCircleGauge(Canvas canvas, float cx, float cy, float radius) {
            // Circle outline
            gaugePaint.setColor(0x30000000 | AppTheme.textPrimaryRgb()); // ~19% text, theme-aware
            gaugePaint.setStrokeWidth(dpToPx(2));
            canvas.drawCircle(cx, cy, radius, gaugePaint);
            
            // Inner ring
            gaugePaint.setColor(0x20000000 | AppTheme.textPrimaryRgb()); // ~12% text, theme-aware
            canvas.drawCircle(cx, cy, radius * 0.85f, gaugePaint);
            
            // Tick marks at 10° intervals
            for (int i = 0; i < 360; i += 10) {
                float a = (float) Math.toRadians(i - 90);
                float r0, r1, wd;
                int c;
                
                if (i % 90 == 0) {
                    // Major ticks (cardinal)
                    r0 = radius * 0.75f;
                    r1 = radius;
                    wd = dpToPx(2.5f);
                    // Only the 0° tick at the top takes the accent colour, marking the zero
                    // reference.
                    c = (i == 0) ? COLOR_ACCENT : (0xA0000000 | AppTheme.textPrimaryRgb()); // ~63% text
                } else if (i % 30 == 0) {
                    // Medium ticks
                    r0 = radius * 0.82f;
                    r1 = radius * 0.95f;
                    wd = dpToPx(2);
                    c = (0x70000000 | AppTheme.textPrimaryRgb()); // ~44% text
                } else {
                    // Minor ticks
                    r0 = radius * 0.88f;
                    r1 = radius * 0.95f;
                    wd = dpToPx(1);
                    c = (0x40000000 | AppTheme.textPrimaryRgb()); // ~25% text
                }
                
                gaugePaint.setColor(c);
                gaugePaint.setStrokeWidth(wd);
                canvas.drawLine(cx + r0 * (float) Math.cos(a), cy + r0 * (float) Math.sin(a),
                        cx + r1 * (float) Math.cos(a), cy + r1 * (float) Math.sin(a), gaugePaint);
            }
            
            // Center markings
            gaugePaint.setColor(0xB3000000 | AppTheme.textPrimaryRgb()); // ~70% text, theme-aware
            gaugePaint.setStyle(Paint.Style.FILL);
            gaugePaint.setTextSize(dpToPx(14));
            gaugePaint.setTextAlign(Paint.Align.CENTER);
            gaugePaint.setTypeface(getCustomTypeface());
            
            // Zero at top
            canvas.drawText("0", cx, cy - radius * 0.65f + dpToPx(3), gaugePaint);
            // Pitch (vertical): "-" on the right, "+" on the left
            // Level (horizontal): "+" on the right, "-" on the left
            canvas.drawText(isVertical ? "-" : "+", cx + radius * 0.65f, cy + dpToPx(3), gaugePaint);     // Right side
            // Only the level gauge gets a bottom "0"; on the pitch gauge the dot's travel area
            // covers that spot.
            if (!isVertical) {
                canvas.drawText("0", cx, cy + radius * 0.65f + dpToPx(3), gaugePaint); // Bottom (for level)
            }
            canvas.drawText(isVertical ? "+" : "-", cx - radius * 0.65f, cy + dpToPx(3), gaugePaint);    // Left side
            
            // gaugePaint is shared with the stroked ticks and rings, so the FILL style used for
            // text must be switched back before the next draw.
            gaugePaint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * LAYERED GLOW BACKGROUND: Dark background with multi-layer radial glows
     * PERFORMANCE:
     * - Render background + glows ONCE to a cached Bitmap
     * - Only re-render if size changes
     * - onDraw just blits the cached bitmap
     */
    private class GpsBackgroundView extends View {
        private Paint backgroundPaint, glowPaint1, glowPaint2, glowPaint3, bitmapPaint;
        private Bitmap cachedBackground;
        private int cachedWidth = 0, cachedHeight = 0;

        public GpsBackgroundView(Context context) {
            super(context);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            initPaints();
        }

        private void initPaints() {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(AppTheme.dyn(0xFF0D1B2A, AppTheme.surface()));

            // Large, feathered glow layers for a soft appearance
            glowPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPaint1.setMaskFilter(new android.graphics.BlurMaskFilter(dpToPx(60), android.graphics.BlurMaskFilter.Blur.NORMAL));

            glowPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPaint2.setMaskFilter(new android.graphics.BlurMaskFilter(dpToPx(50), android.graphics.BlurMaskFilter.Blur.NORMAL));

            glowPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPaint3.setMaskFilter(new android.graphics.BlurMaskFilter(dpToPx(45), android.graphics.BlurMaskFilter.Blur.NORMAL));

            bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }

        /**
         * Render the background + glows to a cached bitmap
         * Only called when size changes
         */
        private void renderCachedBackground(int w, int h) {
            // The old bitmap is recycled before the new one is made, so repeated resizes do not
            // keep two full-size buffers.
            if (cachedBackground != null) {
                cachedBackground.recycle();
            }
            cachedBackground = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cachedBackground);

            // Dark base
            backgroundPaint.setColor(AppTheme.dyn(0xFF0D1B2A, AppTheme.surface()));
            canvas.drawRect(0, 0, w, h, backgroundPaint);

            // Position 1: Upper left - blue
            glowPaint1.setColor(0x281565C0);
            canvas.drawCircle(w * 0.15f, h * 0.2f, w * 0.35f, glowPaint1);

            // Position 2: Right center - teal
            glowPaint2.setColor(0x3000838F);
            canvas.drawCircle(w * 0.8f, h * 0.5f, w * 0.35f, glowPaint2);

            // Position 3: Bottom center - deep teal
            glowPaint3.setColor(0x35004D40);
            canvas.drawCircle(w * 0.5f, h * 0.85f, w * 0.45f, glowPaint3);

            // Center fill glow - soft overall illumination
            glowPaint2.setColor(0x2000695C);
            canvas.drawCircle(w * 0.3f, h * 0.6f, w * 0.25f, glowPaint2);

            cachedWidth = w;
            cachedHeight = h;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();

            // Re-render only if size changed (or after the bitmap was recycled)
            if (cachedBackground == null || w != cachedWidth || h != cachedHeight) {
                // Runs on the first draw, after a resize, and after recycleBitmap. The rest of the
                // time onDraw only blits the cached bitmap.
                renderCachedBackground(w, h);
            }

            // Just blit the cached bitmap
            if (cachedBackground != null) {
                canvas.drawBitmap(cachedBackground, 0, 0, bitmapPaint);
            }
        }

        /**
         * Release the cached bitmap; it is re-rendered on the next draw
         */
        public void recycleBitmap() {
            // Nulling the field after recycle lets onDraw see the bitmap is gone and rebuild it,
            // instead of drawing a recycled bitmap.
            if (cachedBackground != null) {
                cachedBackground.recycle();
                cachedBackground = null;
            }
        }
    }

    /**
     * Set compact mode - hides the tilt section to give the other sections more space
     */
    public void setCompactMode(boolean compact) {
        if (isCompactMode != compact) {
            isCompactMode = compact;
            // In tall mode the tilt is force-shown and owns its own visibility —
            // don't let compact-mode hide it out from under the stacked layout.
            if (!tallMode && tiltSection != null) {
                // Visibility is changed only on an actual change of compact mode, and only outside
                // tall mode.
                tiltSection.setVisibility(compact ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void setListener(GpsRowListener listener) {
        this.listener = listener;
    }

    /**
     * DETAIL MODE: Toggle between normal and detail mode.
     * Detail mode hides compass, middle and tilt sections and shows heading,
     * cardinal, altitude and GPS time large in a separate container.
     * PERF: Call on main thread
     */
    public void setDetailMode(boolean enabled) {
        // Re-entering the same mode is a no-op, so callers may set it every frame.
        if (isDetailMode == enabled) return;
        isDetailMode = enabled;
        
        if (enabled) {
            // Hide compass and tilt gauges
            if (compassContainer != null) compassContainer.setVisibility(View.GONE);
            if (tiltSection != null) tiltSection.setVisibility(View.GONE);

            // Hide the middle section so only one set of heading/cardinal/altitude shows
            if (middleSection != null) middleSection.setVisibility(View.GONE);

            // Built lazily on the first switch into detail mode. It must be built after
            // middleSection has a parent, because it is added to that parent.
            if (detailModeContainer == null) {
                createDetailModeContainer();
            }
            detailModeContainer.setVisibility(View.VISIBLE);
            updateDetailModeDisplay();
        } else {
            // Restore normal view — respect compact mode so we don't undo a collapse.
            if (compassContainer != null) compassContainer.setVisibility(View.VISIBLE);
            // Leaving detail mode restores tilt from compact mode, so a collapsed tilt section
            // stays collapsed.
            if (tiltSection != null) tiltSection.setVisibility(isCompactMode ? View.GONE : View.VISIBLE);
            if (middleSection != null) middleSection.setVisibility(View.VISIBLE);
            if (detailModeContainer != null) detailModeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Create the detail mode container with large heading/cardinal and GPS time
     */
    private void createDetailModeContainer() {
        // The container is added to mainLayout beside the hidden sections. With those GONE, its
        // MATCH_PARENT width takes the whole row.
        LinearLayout parent = (LinearLayout) middleSection.getParent();
        
        detailModeContainer = new LinearLayout(context);
        detailModeContainer.setOrientation(LinearLayout.HORIZONTAL);
        detailModeContainer.setGravity(Gravity.CENTER);
        
        LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        detailModeContainer.setLayoutParams(containerLp);
        detailModeContainer.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));

        // LEFT: Heading with degree and cardinal below
        LinearLayout headingColumn = new LinearLayout(context);
        headingColumn.setOrientation(LinearLayout.VERTICAL);
        headingColumn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headingColLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        headingColumn.setLayoutParams(headingColLp);

        LinearLayout headingRow = new LinearLayout(context);
        headingRow.setOrientation(LinearLayout.HORIZONTAL);
        headingRow.setGravity(Gravity.CENTER);
        
        TextView hugeHeading = new TextView(context);
        // applyTheme and updateDetailModeDisplay find these views by tag; renaming a tag silently
        // stops those updates.
        hugeHeading.setTag("detail_heading");
        hugeHeading.setText("---");
        hugeHeading.setTextColor(COLOR_TEXT);
        hugeHeading.setTextSize(DisplayUtils.sp(44f));
        hugeHeading.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(hugeHeading);
        hugeHeading.setGravity(Gravity.CENTER);
        headingRow.addView(hugeHeading);
        
        // Degree icon
        DegreeIconView detailDegree = new DegreeIconView(context, dpToPx(18));
        LinearLayout.LayoutParams detailDegreeLp = new LinearLayout.LayoutParams(dpToPx(18), dpToPx(18));
        detailDegreeLp.setMargins(dpToPx(2), dpToPx(6), 0, 0);
        detailDegree.setLayoutParams(detailDegreeLp);
        headingRow.addView(detailDegree);
        
        headingColumn.addView(headingRow);
        
        TextView hugeCardinal = new TextView(context);
        hugeCardinal.setTag("detail_cardinal");
        hugeCardinal.setText("--");
        hugeCardinal.setTextColor(COLOR_ACCENT);
        hugeCardinal.setTextSize(DisplayUtils.sp(22f));
        hugeCardinal.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(hugeCardinal);
        hugeCardinal.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cardinalLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardinalLp.setMargins(0, dpToPx(4), 0, 0);
        hugeCardinal.setLayoutParams(cardinalLp);
        headingColumn.addView(hugeCardinal);
        
        detailModeContainer.addView(headingColumn);

        // Divider - theme-aware
        View divider = new View(context);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(dpToPx(1), dpToPx(60));
        dividerLp.setMargins(dpToPx(16), 0, dpToPx(16), 0);
        divider.setLayoutParams(dividerLp);
        divider.setBackgroundColor(0x40000000 | AppTheme.textPrimaryRgb());
        detailModeContainer.addView(divider);

        // RIGHT: Altitude and GPS time
        LinearLayout infoColumn = new LinearLayout(context);
        infoColumn.setOrientation(LinearLayout.VERTICAL);
        infoColumn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams infoColLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        infoColumn.setLayoutParams(infoColLp);
        
        TextView hugeAltitude = new TextView(context);
        hugeAltitude.setTag("detail_altitude");
        hugeAltitude.setText("--- " + UnitUtils.getInstance().getAltitudeUnit());
        hugeAltitude.setTextColor(COLOR_TEXT);
        hugeAltitude.setTextSize(DisplayUtils.sp(32f));
        hugeAltitude.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(hugeAltitude);
        hugeAltitude.setGravity(Gravity.CENTER);
        infoColumn.addView(hugeAltitude);
        
        gpsTimeValue = new TextView(context);
        gpsTimeValue.setTag("detail_gps_time");
        gpsTimeValue.setText(currentGpsTime);
        gpsTimeValue.setTextColor(COLOR_TEXT_FAINT);
        gpsTimeValue.setTextSize(DisplayUtils.sp(18f));
        gpsTimeValue.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(gpsTimeValue);
        gpsTimeValue.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams gpsTimeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gpsTimeLp.setMargins(0, dpToPx(4), 0, 0);
        gpsTimeValue.setLayoutParams(gpsTimeLp);
        infoColumn.addView(gpsTimeValue);
        
        detailModeContainer.addView(infoColumn);

        // Add to parent
        parent.addView(detailModeContainer);
        // Starts hidden; setDetailMode makes it visible right after creation.
        detailModeContainer.setVisibility(View.GONE);
    }

    /**
     * Update detail mode display with current values
     * PERF: Runs on main thread via Handler
     */
    private void updateDetailModeDisplay() {
        if (detailModeContainer == null) return;
        
        TextView hugeHeading = detailModeContainer.findViewWithTag("detail_heading");
        TextView hugeCardinal = detailModeContainer.findViewWithTag("detail_cardinal");
        TextView hugeAltitude = detailModeContainer.findViewWithTag("detail_altitude");
        TextView hugeGpsTime = detailModeContainer.findViewWithTag("detail_gps_time");
        
        // Copies the already-rounded, already-hysteresis-filtered values, so detail mode and the
        // normal view always agree.
        if (hugeHeading != null && displayedHeadingInt != Integer.MIN_VALUE) {
            hugeHeading.setText(String.valueOf(displayedHeadingInt));
        }
        if (hugeCardinal != null && !displayedCardinal.isEmpty()) {
            hugeCardinal.setText(displayedCardinal);
        }
        if (hugeAltitude != null) {
            hugeAltitude.setText(UnitUtils.altitude(currentAltitude));
        }
        if (hugeGpsTime != null) {
            hugeGpsTime.setText(currentGpsTime);
        }
    }

    /**
     * Update GPS time (null shows "--:--")
     * PERF: Runs on main thread via Handler
     */
    public void updateGpsTime(String time) {
        // Stored before the visibility check, so a detail container created later starts with the
        // latest time.
        currentGpsTime = time != null ? time : "--:--";
        // PERF: Skip when view isn't visible
        if (rootLayout != null && !rootLayout.isShown()) return;
        mainHandler.post(() -> {
            // Update GPS time display in the detail container (gpsTimeValue)
            if (gpsTimeValue != null) {
                gpsTimeValue.setText(currentGpsTime);
            }
            // Update detail mode display
            if (isDetailMode) {
                updateDetailModeDisplay();
            }
        });
    }

    /**
     * Get formatted GPS time string
     */
    public String getCurrentGpsTime() {
        return currentGpsTime;
    }

    /**
     * Check if currently in detail mode
     */
    public boolean isDetailMode() {
        return isDetailMode;
    }

    /**
     * Get current heading for external use
     */
    public float getCurrentHeading() {
        return currentHeading;
    }

    /**
     * Get current pitch (calibrated)
     */
    public float getCurrentPitch() {
        return currentPitch;
    }

    /**
     * Get current roll (calibrated)
     */
    public float getCurrentRoll() {
        return currentRoll;
    }

    /**
     * Get current altitude in meters
     */
    public float getCurrentAltitude() {
        return currentAltitude;
    }

    /**
     * Cleanup resources
     */
    public void onDestroy() {
        // stopSensors already stops the animation loop; the second stop has no further effect.
        stopSensors();
        stopAnimationLoop();
        if (backgroundView != null) {
            backgroundView.recycleBitmap();
        }
    }

    /**
     * Refresh units when settings change
     * Updates altitude label:value format
     * PERF: Uses cached altitude, no sensor re-read. Runs on main thread.
     */
    public void refreshUnits() {
        // Formats the cached altitude with the current unit. There is no fix flag here, unlike
        // updateAltitude.
        mainHandler.post(() -> {
            if (altitudeValue != null) {
                // Use cached altitude
                String formatted = UnitUtils.altitude(currentAltitude);
                altitudeValue.setText(formatted);
            }
        });
    }

    /**
     * Get root view for adding to container
     */
    public View getView() {
        return rootLayout;
    }

    /**
     * Re-orient the strip for tall (portrait) layouts: ROW <-> COLUMN. In tall
     * mode the pitch/level/roll gauges are forced on. Margins are rebuilt for
     * the new axis. No-op on no change.
     */
    public void setTallMode(boolean tall) {
        // No change means no relayout.
        if (tallMode == tall) return;
        tallMode = tall;
        com.renvaren.dmdplayground.utils.DisplayUtils.flipStripOrientation(mainLayout, tall);
        if (tiltSection != null) {
            com.renvaren.dmdplayground.utils.DisplayUtils.flipStripOrientation(tiltSection, tall);
            final int n = tiltSection.getChildCount();
            for (int i = 0; i < n; i++) {
                View c = tiltSection.getChildAt(i);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) c.getLayoutParams();
                if (lp == null) continue;
                // Stacked: 2 dp above and below each gauge column.
                if (tall) {
                    // Row order is now COL1 (pitch) on top, COL2 (roll) below.
                    lp.setMargins(0, dpToPx(2), 0, dpToPx(2));
                } else {
                    // Side by side: 2 dp only between neighbours. With two columns that gives
                    // (0,0,2,0) and (2,0,0,0), matching createTiltSection.
                    lp.setMargins(i == 0 ? 0 : dpToPx(2), 0, i == n - 1 ? 0 : dpToPx(2), 0);
                }
                c.setLayoutParams(lp);
            }
        }
        // Force the gauge stack on in tall mode, unless detail mode hides it; otherwise follow compact mode.
        if (tiltSection != null) tiltSection.setVisibility(isDetailMode ? View.GONE : (tall || !isCompactMode) ? View.VISIBLE : View.GONE);
    }

}
