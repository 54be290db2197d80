package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Centralized display utilities for proportional scaling and theme helpers.
 * Singleton -- call init() once, then use getInstance().
 *
 * Key features:
 * - Base scale factor calculated from actual screen dimensions
 * - User adjustable scale factor via settings
 * - Helper methods for scaling dimensions
 * - Theme helpers: card backgrounds, tap feedback, drawn icons, scrollbar styling
 */
public class DisplayUtils {

    // ==================== COLOR CONSTANTS ====================
    private static final int COLOR_CARD_BG        = 0x40000000;
    // Secondary text (subtitles, descriptions): 70% white
    private static final int COLOR_TEXT_DIM       = 0xB3FFFFFF;
    private static final int COLOR_TEXT_WHITE     = 0xFFFFFFFF;

    private static final float TABLET_SCALE_FACTOR = 1.0f;

    private static final float PHONE_SCALE_FACTOR = 1.0f;

    // Reference screen dimensions in DP at density=1.0
    private static final float REFERENCE_WIDTH_DP_LANDSCAPE = 1129f;   // Width in landscape mode
    private static final float REFERENCE_HEIGHT_DP_LANDSCAPE = 604f;   // Height in landscape mode
    /**
     * The portrait reference is the landscape one swapped, so the same screen gives the same ratio
     * in either orientation.
     */
    private static final float REFERENCE_WIDTH_DP_PORTRAIT = 604f;     // Width in portrait mode
    private static final float REFERENCE_HEIGHT_DP_PORTRAIT = 1129f;   // Height in portrait mode

    // Scale factor bounds for base scale factor
    private static final float MIN_BASE_SCALE = 0.7f;
    private static final float MAX_BASE_SCALE = 1.3f;

    // Per-device multipliers applied to the clamped base scale
    private static final float PHONE_FORMAT_DMD_BASE_SCALE_BOOST = 1.08f;
    private static final float PHONE_BASE_SCALE_BOOST = 1.2f;
    private static final float DMD_DASH_BASE_SCALE_BOOST = 1.05f;
    private static final float NO_BASE_SCALE_BOOST = 1.0f;

    // Window metrics must cover at least this fraction of the real display to be trusted
    private static final float FULL_DISPLAY_MIN_FRACTION = 0.8f;

    // Minimum change in base scale worth logging
    private static final float SCALE_EPSILON = 0.001f;

    // Tablet detection thresholds
    private static final float TABLET_MIN_SHORTEST_SIDE_INCHES = 4.0f;
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    // SharedPreferences for user scale factor
    private static final String PREFS_NAME = "display_utils_prefs";
    private static final String KEY_USER_SCALE = "user_scale_factor";

    // User scale factor bounds (for settings slider)
    public static final float MIN_USER_SCALE = 0.85f;   // 85%
    public static final float MAX_USER_SCALE = 1.20f;   // 120%
    public static final float DEFAULT_USER_SCALE = 1.0f; // 100%

    // Discrete slider steps: 5% per step (8 steps from 0.85x to 1.2x)
    public static final float[] USER_SCALE_STEPS = {
        0.85f, 0.90f, 0.95f, 1.00f, 1.05f, 1.10f, 1.15f, 1.20f
    };
    /**
     * Index into USER_SCALE_STEPS; position 3 holds 1.00, which equals DEFAULT_USER_SCALE.
     */
    public static final int DEFAULT_USER_SCALE_STEP = 3;  // 1.00f = 100%

    private static DisplayUtils instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final float density;
    private final boolean isTablet;
    private final float deviceScaleBoost;

    // Cached scale factors
    private float baseScaleFactor;
    private float userScaleFactor;

    // The orientation the base scale was last measured at. getScaleFactor()
    // re-measures when the orientation changes.
    private int lastOrientation;

    // True when the init()-time base scale came from readRealDisplayMetrics()
    // because the window metrics were PiP/split/mid-transition-sized. Forces the
    // replacement-when-trusted branch in getScaleFactor() the next time full
    // metrics are observable, even when the orientation hasn't changed.
    private boolean baseFromFallback;

    // Dedupes the untrusted-deferral log line: emitted once per deferral episode
    // (first observation of untrusted window metrics), re-armed once trusted
    // metrics come back.
    private boolean loggedUntrustedDefer;

    // Profile scoping for the user scale. baseScaleFactor (the resolution
    // measurement) is device-global and unaffected by this.
    //  - The active profile's qualified key is read first.
    //  - Slot 0 (Default) additionally falls back to the bare legacy key; other
    //    slots fall back to the built-in default instead.
    private String profileKey(String base) {
        return com.renvaren.dmdplayground.profile.ProfileManager
                .getInstance(context).activeKey(base);
    }

    private boolean isSlotZero() {
        return com.renvaren.dmdplayground.profile.ProfileManager
                .getInstance(context).getActiveSlotId() == 0;
    }

    /** Read a prefs float under the active-profile rule (see above). */
    private float readProfileFloat(String base, float def) {
        // Lookup order: the profile-qualified key first, then the bare legacy key (slot 0 only),
        // then the default. A stored value under the qualified key always wins, even if it equals
        // the default.
        String k = profileKey(base);
        if (prefs.contains(k)) return prefs.getFloat(k, def);
        if (isSlotZero() && prefs.contains(base)) return prefs.getFloat(base, def);
        return def;
    }

    /**
     * Compute PROPORTIONAL scale factor from LIVE SCREEN DIMENSIONS, size-capped.
     *
     * Ratio-based scaling against a reference resolution - NOT a density tier
     * table. Converts screen pixels to dp, divides by the reference dimensions,
     * picks the smaller axis ratio, clamps to size caps, and applies the
     * device-specific boost.
     *
     * Interacts with the device's Display Size because DisplayMetrics reflects the
     * current configuration.
     */
    private float computeProportionalScale() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Guard against division by zero
        if (dm.density <= 0 || dm.widthPixels <= 0 || dm.heightPixels <= 0) {
            // Neutral 1.0 rather than a clamped value, so an unmeasurable display leaves sizes
            // unscaled apart from user scale.
            return 1.0f;
        }

        // Convert screen pixels to dp (accounts for density AND Display Size)
        float widthDp = dm.widthPixels / dm.density;
        float heightDp = dm.heightPixels / dm.density;

        // Use LIVE orientation from config
        boolean isPortrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;

        return proportionalScaleFor(widthDp, heightDp, isPortrait, deviceScaleBoost);
    }

    /**
     * Pure proportional-scale math from dp dimensions. Side-effect free so it powers
     * both {@link #computeProportionalScale()} (live DisplayMetrics) and the
     * {@link #readRealDisplayMetrics()} fallback (real screen size, used only when
     * window metrics are unusable - see {@link #computeTrustedProportionalScale()}).
     */
    private static float proportionalScaleFor(float widthDp, float heightDp,
            boolean isPortrait, float deviceScaleBoost) {

        // Worked example: a 1280x720 px landscape window at density 1.5 is 853.3 x 480 dp, giving
        // ratios 0.756 (width) and 0.795 (height). The smaller, 0.756, is the axis that would
        // overflow first, so it wins.
        float rawScale = isPortrait
                ? Math.min(widthDp / REFERENCE_WIDTH_DP_PORTRAIT, heightDp / REFERENCE_HEIGHT_DP_PORTRAIT)
                : Math.min(widthDp / REFERENCE_WIDTH_DP_LANDSCAPE, heightDp / REFERENCE_HEIGHT_DP_LANDSCAPE);

        // Clamp (0.7-1.3) before applying device boost
        float finalScale = rawScale;
        if (finalScale < MIN_BASE_SCALE) {
            finalScale = MIN_BASE_SCALE;
        }
        if (finalScale > MAX_BASE_SCALE) {
            finalScale = MAX_BASE_SCALE;
        }

        // Device boost applied AFTER clamping, then re-capped at MAX_BASE_SCALE so
        // the boost can never push the base scale past the ceiling.
        return Math.min(finalScale * deviceScaleBoost, MAX_BASE_SCALE);
    }

    /**
     * Trust gate for the proportional base scale. Compares the window/configuration
     * metrics (used by {@link #computeProportionalScale()}) against the REAL
     * hardware display. When the window covers most of the actual display, the
     * metrics are trustworthy and we recompute normally. When they are
     * PiP/split-screen-sized, the metrics describe the minimized window rather than
     * the screen, so scaling from them would produce a far too small base scale.
     * Return null in that case: the caller keeps the last computed base scale.
     * Fail-open (return the computed value) when real metrics can't be obtained.
     */
    private Float computeTrustedProportionalScale() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Null here means "defer": the constructor then falls back to the real display, and
        // getScaleFactor() keeps its current base.
        if (dm.density <= 0 || dm.widthPixels <= 0 || dm.heightPixels <= 0) {
            return null;
        }

        // A null real reading skips the coverage check entirely, so the live window metrics are
        // used unverified.
        DisplayMetrics real = readRealDisplayMetrics();
        if (real != null && !coversFullDisplay(dm, real)) {
            // Log once per deferral episode, re-arming on recovery.
            if (!loggedUntrustedDefer) {
                loggedUntrustedDefer = true;
                android.util.Log.w("DisplayUtils",
                        "window metrics are not full-display ("
                        + dm.widthPixels + "x" + dm.heightPixels + " px vs real "
                        + real.widthPixels + "x" + real.heightPixels
                        + " px — PiP/split-screen/mid-transition) — deferring base scale recompute");
            }
            return null;
        }
        // Reaching here means the metrics are trusted again, so the next untrusted observation
        // logs once more.
        loggedUntrustedDefer = false;
        return computeProportionalScale();
    }

    /**
     * True when the window metrics span at least {@link #FULL_DISPLAY_MIN_FRACTION}
     * of the real display on BOTH min and max dimensions (orientation-agnostic, so
     * rotation alone never reads as a mismatch). PiP-minimized, split-screen, and
     * mid-transition windows all occupy a small slice of the display and fail this.
     */
    private static boolean coversFullDisplay(DisplayMetrics dm, DisplayMetrics real) {
        int dmMin = Math.min(dm.widthPixels, dm.heightPixels);
        int dmMax = Math.max(dm.widthPixels, dm.heightPixels);
        int realMin = Math.min(real.widthPixels, real.heightPixels);
        int realMax = Math.max(real.widthPixels, real.heightPixels);
        // Example: real 1920x1080 against a split-screen window of 1080x540. The short side needs
        // 864 px and the long side 1536 px, so 540 fails the check. A rotated full window of
        // 1080x1920 passes because only min/max are compared.
        return dmMin >= realMin * FULL_DISPLAY_MIN_FRACTION
                && dmMax >= realMax * FULL_DISPLAY_MIN_FRACTION;
    }

    /**
     * Measure base scale from the REAL (hardware) display size. Fallback for the
     * init() path when window metrics are transiently PiP/split-sized - produces a
     * sane full-display scale instead of the minimized-window one.
     */
    private float computeScaleFromRealDisplay() {
        DisplayMetrics real = readRealDisplayMetrics();
        if (real == null) {
            return computeProportionalScale();
        }
        // Orientation is inferred from the real pixel shape, not from the configuration. A square
        // display counts as portrait.
        boolean isPortrait = real.heightPixels >= real.widthPixels;
        float widthDp = real.widthPixels / real.density;
        float heightDp = real.heightPixels / real.density;
        float scale = proportionalScaleFor(widthDp, heightDp, isPortrait, deviceScaleBoost);
        android.util.Log.w("DisplayUtils",
                "base scale from REAL display fallback: " + scale
                + " (real " + real.widthPixels + "x" + real.heightPixels
                + " px, density " + real.density + ")");
        return scale;
    }

    /**
     * Hardware display metrics, stable across the Display Size setting - the same
     * source detectTablet() reads. Returns null when unobtainable.
     */
    private DisplayMetrics readRealDisplayMetrics() {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
            if (wm != null && wm.getDefaultDisplay() != null) {
                DisplayMetrics real = new DisplayMetrics();
                wm.getDefaultDisplay().getRealMetrics(real);
                // density must be positive because callers divide the pixel sizes by it.
                if (real.widthPixels > 0 && real.heightPixels > 0 && real.density > 0) {
                    return real;
                }
            }
        } catch (Exception ignored) {
            // fall through - caller treats null as "couldn't verify, fail open"
        }
        return null;
    }

    private void logDiagnostics() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Configuration config = context.getResources().getConfiguration();

        // Real (hardware) metrics, only if obtainable. getRealMetrics() is not
        // affected by the Display Size setting, so the physical inches below are stable.
        DisplayMetrics real = new DisplayMetrics();
        boolean realMetricsAvailable = false;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
            if (wm != null && wm.getDefaultDisplay() != null) {
                wm.getDefaultDisplay().getRealMetrics(real);
                realMetricsAvailable = real.widthPixels > 0 && real.heightPixels > 0;
            }
        } catch (Exception ignored) {
            // realMetricsAvailable stays false -> "n/a" lines
        }

        float widthDp = dm.widthPixels / dm.density;
        float heightDp = dm.heightPixels / dm.density;

        // Mirror detectTablet()'s size check for the diagnostic log.
        float shortestInches = -1f;
        // A shortestInches value of -1 is the "not measured" sentinel, and the dump prints n/a for
        // it.
        if (realMetricsAvailable && real.xdpi > 0 && real.ydpi > 0) {
            float widthInches = real.widthPixels / real.xdpi;
            float heightInches = real.heightPixels / real.ydpi;
            shortestInches = Math.min(widthInches, heightInches);
        }
        boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        float refW = isPortrait ? REFERENCE_WIDTH_DP_PORTRAIT : REFERENCE_WIDTH_DP_LANDSCAPE;
        float refH = isPortrait ? REFERENCE_HEIGHT_DP_PORTRAIT : REFERENCE_HEIGHT_DP_LANDSCAPE;
        float ratioW = widthDp / refW;
        float ratioH = heightDp / refH;
        float ratioMin = Math.min(ratioW, ratioH);
        boolean hitsFloor = ratioMin < MIN_BASE_SCALE;
        boolean hitsCeiling = ratioMin > MAX_BASE_SCALE;

        String info = "=== Display Diagnostics ===" + "\n"
                + "  device:          " + android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL + "\n"
                + "  isTablet:        " + isTablet + "   (threshold " + TABLET_MIN_SHORTEST_SIDE_INCHES + "\")" + "\n"
                + "  -- Proportional scale (ratio vs reference, clamped):" + "\n"
                + "     reference:             "
                + String.format(java.util.Locale.ROOT, "%.0f", refW) + " x "
                + String.format(java.util.Locale.ROOT, "%.0f", refH) + " dp"
                + (isPortrait ? "  (portrait)" : "  (landscape)") + "\n"
                + "     width ratio:           " + String.format(java.util.Locale.ROOT, "%.3f", ratioW) + "\n"
                + "     height ratio:          " + String.format(java.util.Locale.ROOT, "%.3f", ratioH) + "\n"
                + "     min(w,h):              " + String.format(java.util.Locale.ROOT, "%.3f", ratioMin)
                        + (hitsFloor ? "  (clamped UP to " + MIN_BASE_SCALE + ")"
                           : hitsCeiling ? "  (clamped DOWN to " + MAX_BASE_SCALE + ")" : "") + "\n"
                + "     device boost:          " + deviceScaleBoostLabel() + "\n"
                + "     baseScaleFactor:       " + baseScaleFactor
                        + (baseFromFallback
                           ? "  (REAL-DISPLAY FALLBACK — window metrics were PiP/split-sized at init)"
                           : "") + "\n"
                + "  userScaleFactor: " + userScaleFactor + "\n"
                + "  effective scale: " + getScaleFactor() + "\n"
                + "  -- Configuration metrics (change with Android 'Display Size'):" + "\n"
                + "     density:               " + dm.density + "\n"
                + "     densityDpi:            " + dm.densityDpi + "\n"
                + "     widthPixels:           " + dm.widthPixels + "\n"
                + "     heightPixels:          " + dm.heightPixels + "\n"
                + "     widthDp:               " + String.format(java.util.Locale.ROOT, "%.1f", widthDp) + "\n"
                + "     heightDp:              " + String.format(java.util.Locale.ROOT, "%.1f", heightDp) + "\n"
                + "     smallestScreenWidthDp: " + config.smallestScreenWidthDp + "\n"
                + "  -- Real metrics (stable across 'Display Size'; drives tablet check):" + "\n"
                + "     real widthPixels:      " + (realMetricsAvailable ? real.widthPixels : "n/a") + "\n"
                + "     real heightPixels:     " + (realMetricsAvailable ? real.heightPixels : "n/a") + "\n"
                + "     real xdpi:             " + (realMetricsAvailable ? real.xdpi : "n/a") + "\n"
                + "     real ydpi:             " + (realMetricsAvailable ? real.ydpi : "n/a") + "\n"
                + "     shortest-side inches:  "
                        + (shortestInches > 0
                           ? String.format(java.util.Locale.ROOT, "%.2f", shortestInches)
                           : "n/a (xdpi/ydpi invalid — fell back to swDp)") + "\n"
                + "==========================";
        android.util.Log.d("DisplayUtils", info);
    }

    // ==================== SINGLETON ====================

    /**
     * Initialize the DisplayUtils singleton. Subsequent calls are ignored.
     *
     * @param context Any context; the application context is retained
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new DisplayUtils(context);
        }
    }

    /**
     * Get the DisplayUtils singleton instance.
     *
     * @return The DisplayUtils instance
     * @throws IllegalStateException if init() hasn't been called
     */
    public static DisplayUtils getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DisplayUtils not initialized. Call init() first.");
        }
        return instance;
    }

    /**
     * Check if DisplayUtils has been initialized.
     *
     * @return true if init() has been called
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    // ==================== CONSTRUCTOR ====================

    private DisplayUtils(Context context) {
        // Only the application context is retained, so the singleton does not hold an Activity.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Cache values
        this.isTablet = detectTablet();
        // Order matters: isTablet must be set before the boost is resolved. deviceScaleBoost must
        // be set before either base-scale computation below, because proportionalScaleFor reads
        // it.
        this.deviceScaleBoost = resolveDeviceScaleBoost(isTablet);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.density = dm.density;

        // Recorded before the base is measured so that getScaleFactor() compares later
        // orientations against the one this base belongs to.
        this.lastOrientation = context.getResources().getConfiguration().orientation;

        // Trust gate: only scale the BASE from live screen px when the window is a
        // full-screen window. computeTrustedProportionalScale() returns null for
        // PiP/split-sized metrics; fall back to the REAL-display measurement so
        // init still yields a sane base.
        Float trustedBase = computeTrustedProportionalScale();
        if (trustedBase != null) {
            this.baseScaleFactor = trustedBase;
        } else {
            this.baseScaleFactor = computeScaleFromRealDisplay();
            // Marks the base as provisional. getScaleFactor() replaces it at the first trusted
            // measurement, even without a rotation.
            this.baseFromFallback = true;
        }

        // Load user scale factor from SharedPreferences, clamped to the
        // discrete slider step range (0.85-1.2).
        // Profile-aware: reads the active profile's value.
        this.userScaleFactor = Math.max(MIN_USER_SCALE,
                Math.min(MAX_USER_SCALE,
                        readProfileFloat(KEY_USER_SCALE, DEFAULT_USER_SCALE)));

        // Log for verification
        logDiagnostics();
    }

    // ==================== DEVICE TYPE DETECTION ====================

    /**
     * True for the T665 phone-format handheld, matched by Build.MODEL or
     * Build.DEVICE against its model name and codename.
     */
    private static boolean isPhoneFormatDmdDevice() {
        // Matched by the whole-token rule (space/underscore separated,
        // case-insensitive), never a substring.
        return isOneOf(Build.MODEL, "T665", "mdt665")
                || isOneOf(Build.DEVICE, "T665", "mdt665");
    }

    /**
     * Whole-token match of Build.MODEL or Build.DEVICE against a caller-supplied
     * candidate list, using the same rule as {@link #isPhoneFormatDmdDevice()}.
     */
    public static boolean deviceModelIs(String... candidates) {
        return isOneOf(Build.MODEL, candidates) || isOneOf(Build.DEVICE, candidates);
    }

    /**
     * Whole-token identity match. True only when {@code value} is one of
     * {@code candidates}, either equal (case-insensitive) or as a whole
     * space/underscore-separated token -- never a substring, so an unrelated
     * codename that merely contains one cannot classify. Build.MODEL is the
     * marketing name and Build.DEVICE the codename; either may carry the
     * identity depending on the ROM, so the caller checks both.
     */
    private static boolean isOneOf(String value, String... candidates) {
        if (value == null) {
            return false;
        }
        // Trimmed first so that padding cannot defeat the exact-equality test. Blank values never
        // match.
        value = value.trim();
        if (value.isEmpty()) {
            return false;
        }
        for (String candidate : candidates) {
            if (value.equalsIgnoreCase(candidate)) {
                return true;
            }
            // Tokens split on runs of whitespace or underscores. "SM T665" matches "T665", but
            // "T665X" does not, because partial tokens never count.
            for (String token : value.split("[\\s_]+")) {
                if (token.equalsIgnoreCase(candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when running on ANY Topicon DMD hardware (by manufacturer), including
     * the phone-format handheld.
     */
    private static boolean isDmdHardware() {
        return android.os.Build.MANUFACTURER != null
                && android.os.Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT).contains("topicon");
    }

    /**
     * True DMD dash hardware: Topicon hardware that is not phone-format.
     * == isDmdHardware() && !isPhoneFormatDmdDevice().
     */
    private static boolean isDmdDash() {
        return isDmdHardware() && !isPhoneFormatDmdDevice();
    }

    /**
     * Per-device multiplier applied to the base scale:
     *  - phone-format DMD handheld: its own boost.
     *  - phone (non-tablet): phone boost.
     *  - DMD dash (tablet-class): dash boost.
     *  - other tablets: no boost.
     * The phone-format check runs first so it can't be routed through the other branches.
     */
    private static float resolveDeviceScaleBoost(boolean tablet) {
        // Must stay first: the handheld is Topicon hardware, so detectTablet() reports it as a
        // tablet and it would otherwise fall into a later branch.
        if (isPhoneFormatDmdDevice()) {
            return PHONE_FORMAT_DMD_BASE_SCALE_BOOST;
        }
        if (!tablet) {
            return PHONE_BASE_SCALE_BOOST;
        }
        // DMD dash (tablet-class DMD) only. Non-DMD tablets stay at 1.0.
        if (isDmdDash()) {
            return DMD_DASH_BASE_SCALE_BOOST;
        }
        return NO_BASE_SCALE_BOOST;
    }

    /** Human-readable base-scale boost note for the diagnostic dump. */
    private String deviceScaleBoostLabel() {
        // Exact float equality holds because resolveDeviceScaleBoost() returns the constant
        // itself.
        if (deviceScaleBoost == NO_BASE_SCALE_BOOST) {
            return "none (tablet bucket)";
        }
        // The branch order matches resolveDeviceScaleBoost(), so the label names the rule that
        // actually picked the boost.
        String reason = isPhoneFormatDmdDevice() ? "phone-format DMD device"
                : (!isTablet ? "phone bucket" : "DMD dash");
        return "\u00D7" + deviceScaleBoost + " (" + reason + ")";
    }

    /**
     * True for the phone-format DMD handheld.
     */
    public static boolean isPhoneFormatDmdHandheld() {
        return isPhoneFormatDmdDevice();
    }

    /**
     * Detect if the device is a tablet based on SCREEN SIZE (not just sw dp value).
     * Considers actual physical screen size and resolution.
     *
     * IMPORTANT: Uses real display METRICS (DisplayMetrics from getRealMetrics()),
     * NOT configuration values, because Display Size settings modify configuration values.
     */
    private boolean detectTablet() {
        // Topicon DMDs always belong in the tablet bucket.
        if (android.os.Build.MANUFACTURER != null &&
                android.os.Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT).contains("topicon")) {
            return true;
        }

        // Get real screen dimensions via DisplayMetrics (not affected by configuration changes)
        DisplayMetrics dm = new DisplayMetrics();
        boolean isRealTabletBySize = false;
        try {
            android.view.WindowManager wm = (android.view.WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null && wm.getDefaultDisplay() != null) {
                wm.getDefaultDisplay().getRealMetrics(dm);

                // Calculate actual screen size in inches (using real metrics)
                float widthInches = dm.widthPixels / dm.xdpi;
                float heightInches = dm.heightPixels / dm.ydpi;
                float minorInches = Math.min(widthInches, heightInches);

                isRealTabletBySize = dm.xdpi > 0 && dm.ydpi > 0
                    && dm.widthPixels > 0 && dm.heightPixels > 0
                    && minorInches >= TABLET_MIN_SHORTEST_SIDE_INCHES;
            }
        } catch (Exception e) {
            // If we can't get real metrics, fall back to sw dp check only
        }

        // Secondary check: sw dp value from configuration
        // NOTE: This IS affected by Display Size settings
        Configuration config = context.getResources().getConfiguration();
        boolean isTabletBySwdp = config.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;

        // Return true if EITHER method says it's tablet:
        // - Real metrics show large enough screen (primary, stable)
        // - OR sw dp is tablet-size (fallback, may be affected by Display Size)
        return isRealTabletBySize || isTabletBySwdp;
    }

    /**
     * Check if the device is a tablet (Topicon hardware, shortest side >= 4",
     * or smallestScreenWidthDp >= 600).
     *
     * @return true if tablet, false if phone
     */
    public boolean isTablet() {
        return isTablet;
    }

    // ==================== SCALING ====================

    /**
     * Effective scale (base * user). Re-measures the base scale when the
     * orientation changed or the init-time value came from the real-display
     * fallback; untrusted window metrics keep the previous base.
     */
    public float getScaleFactor() {
        int orientation = context.getResources().getConfiguration().orientation;
        // Fast path: same orientation and a base that was not a fallback means no re-measure.
        // Seeing trusted metrics again here re-arms the deferral log for the next untrusted
        // episode.
        if (orientation == lastOrientation && !baseFromFallback) {
            if (loggedUntrustedDefer) {
                loggedUntrustedDefer = false;
            }
        } else {
            Float trusted = computeTrustedProportionalScale();
            // A null result leaves lastOrientation and baseFromFallback untouched, so every later
            // call re-runs the trust gate until trusted metrics return. Until then the previous
            // base keeps being used.
            if (trusted != null) {
                if (Math.abs(trusted - baseScaleFactor) > SCALE_EPSILON) {
                    Log.d("DisplayUtils",
                            "base scale recompute: " + baseScaleFactor + " -> " + trusted
                            + " (orientation " + lastOrientation + " -> " + orientation
                            + (baseFromFallback ? ", replacing init fallback" : "") + ")");
                }
                lastOrientation = orientation;
                baseScaleFactor = trusted;
                baseFromFallback = false;
            }
        }
        return baseScaleFactor * userScaleFactor;
    }

    public float getBaseScaleFactor() {
        return baseScaleFactor;
    }

    public float getUserScaleFactor() {
        return userScaleFactor;
    }

    /** True when the active profile's stored user scale differs from the live one. */
    public boolean activeProfileScaleDiffersFromLive() {
        // Clamped the same way as in the constructor, so an out-of-range stored value does not
        // register as a difference by itself.
        float stored = Math.max(MIN_USER_SCALE,
                Math.min(MAX_USER_SCALE, readProfileFloat(KEY_USER_SCALE, DEFAULT_USER_SCALE)));
        // Float values are compared with SCALE_EPSILON rather than ==, since stored and live
        // values pass through separate clamping.
        return Math.abs(stored - userScaleFactor) > SCALE_EPSILON;
    }

    /**
     * Persist the user scale for the active profile. The live value is only
     * read in the constructor, so it is not changed here.
     */
    public void setUserScaleFactor(float scale) {
        float clamped = Math.max(MIN_USER_SCALE, Math.min(MAX_USER_SCALE, scale));
        // commit() writes synchronously. userScaleFactor is intentionally left as is, so
        // activeProfileScaleDiffersFromLive() reports true until the next construction.
        prefs.edit().putFloat(profileKey(KEY_USER_SCALE), clamped).commit();
    }

    public int dpToPx(int dp) {
        return Math.round(dp * density * getScaleFactor());
    }

    public float dpToPx(float dp) {
        return dp * density * getScaleFactor();
    }

    public int dpToPxUnscaled(int dp) {
        return Math.round(dp * density);
    }

    public float getScaledTextSize(float size) {
        return size * getScaleFactor();
    }

    public int getScaledDimension(int dp) {
        return dpToPx(dp);
    }

    public boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public int getScreenWidthPx() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeightPx() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp(int dp) {
        return getInstance().dpToPx(dp);
    }

    public static float dp(float dp) {
        return getInstance().dpToPx(dp);
    }

    public static float sp(float size) {
        return getInstance().getScaledTextSize(size);
    }

    /**
     * Sets the paint's text size to {@code maxSize}, shrinking it proportionally
     * (not below {@code minSize}) when the text would be wider than {@code maxWidth}.
     *
     * @return the text size applied to the paint
     */
    public static float fitTextSize(Paint paint, String text, float maxWidth, float maxSize, float minSize) {
        paint.setTextSize(maxSize);
        // A null or empty text, or a non-positive width, leaves maxSize on the paint unchanged.
        if (text != null && !text.isEmpty() && !(maxWidth <= 0f)) {
            float textWidth = paint.measureText(text);
            if (!(textWidth <= maxWidth)) {
                // Assumes width scales linearly with text size. Example: maxSize 40 with text
                // measuring 300 in a 200 px box gives 40 * 200 / 300 = 26.67. The default floor is
                // 24, so 26.67 is applied.
                float fitted = Math.max(minSize, maxSize * maxWidth / textWidth);
                paint.setTextSize(fitted);
                return fitted;
            }
        }
        return maxSize;
    }

    public static float fitTextSize(Paint paint, String text, float maxWidth, float maxSize) {
        // The default floor is 60% of maxSize.
        return fitTextSize(paint, text, maxWidth, maxSize, 0.6f * maxSize);
    }

    /**
     * Switch a strip between vertical and horizontal. Weighted children swap
     * their stretched axis; thin divider children (exactly one side between
     * 1px and the divider thickness) are re-oriented across the strip.
     */
    public static void flipStripOrientation(LinearLayout strip, boolean vertical) {
        if (strip == null) {
            return;
        }
        strip.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // The divider thickness is the scaled 2 dp, but never below 2 px. It is used both to
        // detect thin children and as the new thickness.
        int divider = Math.max(dp(2), 2);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            if (child == null) {
                continue;
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (!(lp instanceof LinearLayout.LayoutParams)) {
                continue;
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;
            if (params.weight > 0f) {
                if (vertical) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // Zero along the stacking axis lets the weight alone distribute the space
                    // after the flip.
                    params.height = 0;
                } else {
                    params.width = 0;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                child.setLayoutParams(params);
            } else {
                // MATCH_PARENT and WRAP_CONTENT are negative, so they never count as thin.
                boolean thinWidth = params.width > 0 && params.width <= divider;
                boolean thinHeight = params.height > 0 && params.height <= divider;
                // XOR: exactly one thin side marks a divider. A small square child, thin on both
                // sides, is left untouched.
                if (thinWidth ^ thinHeight) {
                    if (vertical) {
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = divider;
                    } else {
                        params.width = divider;
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    child.setLayoutParams(params);
                }
            }
        }
    }

    // ==================== THEME HELPERS ====================

    /** Rounded translucent scrollbar thumb with no track (API 29+ only). */
    public static void styleScrollbar(ScrollView scrollView) {
        // The scrollbar drawable setters used below exist only from API 29, so older devices keep
        // the default scrollbar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        GradientDrawable thumb = new GradientDrawable();
        thumb.setCornerRadius(dp(3));
        thumb.setColor(0x8000B4FF);
        // Only the 4 dp width matters. A height of 0 leaves the thumb length to the scrollbar.
        thumb.setSize(dp(4), 0);
        scrollView.setVerticalScrollbarThumbDrawable(thumb);
        GradientDrawable track = new GradientDrawable();
        // A fully transparent track hides the track without removing the thumb.
        track.setColor(0x00000000);
        scrollView.setVerticalScrollbarTrackDrawable(track);
    }

    /** Dim the view while pressed; the touch is not consumed. */
    public static void applyTapFeedback(View view) {
        // The guard is installed before the touch listener is set.
        InputInjectionGuard.guardView(view);
        view.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            // Only ACTION_DOWN dims the view. Move events keep it dimmed, and the alpha returns to
            // full on UP or CANCEL.
            if (action == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.6f);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1.0f);
            }
            // Returning false leaves the event unconsumed, so click handlers on the view still
            // fire.
            return false;
        });
    }

    /**
     * Create a rounded-corner card background (dimmed glass effect).
     */
    public static GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setColor(COLOR_CARD_BG);
        return bg;
    }

    /**
     * Create a back arrow icon drawable (plain arrow pointing right).
     */
    public static Drawable createBackIcon(Context context) {
        // The icon bitmap is sized through dp(), so it follows the user scale. At an effective 24
        // px, arrowSize is 7.2 and the stroke runs (8.4,4.8) to (15.6,12) to (8.4,19.2).
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(AppTheme.textPrimary());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Plain arrow (>) - clean and minimal
        float cx = size / 2f;
        float cy = size / 2f;
        float arrowSize = size * 0.3f;

        Path arrow = new Path();
        // Arrow head pointing right
        arrow.moveTo(cx - arrowSize * 0.5f, cy - arrowSize);
        arrow.lineTo(cx + arrowSize * 0.5f, cy);
        arrow.lineTo(cx - arrowSize * 0.5f, cy + arrowSize);

        canvas.drawPath(arrow, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Create a back arrow icon drawable pointing LEFT (<).
     */
    public static Drawable createBackIconLeft(Context context) {
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(AppTheme.textPrimary());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Plain arrow pointing LEFT (<) - mirrored from right arrow
        float cx = size / 2f;
        float cy = size / 2f;
        float arrowSize = size * 0.3f;

        Path arrow = new Path();
        // Arrow head pointing left
        arrow.moveTo(cx + arrowSize * 0.5f, cy - arrowSize);
        arrow.lineTo(cx - arrowSize * 0.5f, cy);
        arrow.lineTo(cx + arrowSize * 0.5f, cy + arrowSize);

        canvas.drawPath(arrow, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Create a chevron (>) icon drawable for "next" / "open" navigation.
     */
    public static Drawable createChevronIcon(Context context) {
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Dimmed text color, resolved through the theme
        paint.setColor(AppTheme.dyn(COLOR_TEXT_DIM, AppTheme.textSecondary()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Plain arrow (>) - clean and minimal
        float cx = size / 2f;
        float cy = size / 2f;
        // At an effective 24 px this is 6 px versus 7.2 px for the back arrows, so the chevron
        // spans 6 to 18 vertically.
        float arrowSize = size * 0.25f; // Slightly smaller than the back arrows

        Path arrow = new Path();
        // Arrow head pointing right (arrow tip at right center)
        arrow.moveTo(cx - arrowSize * 0.5f, cy - arrowSize);
        arrow.lineTo(cx + arrowSize * 0.5f, cy);
        arrow.lineTo(cx - arrowSize * 0.5f, cy + arrowSize);

        canvas.drawPath(arrow, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

}
