package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;

/**
 * View model for the trip indicators row.
 * Contains distance, total time, travel time, and stopped time indicators.
 * All values use the same fixed layout.
 */
public class home_trip_row implements Themeable {

    private static final String TAG = "HomeTripRow";

    // Listener
    public interface Listener {
        /** User tapped the trip row */
        void onTripRowTapped();
    }

    private Listener listener;

    private final Context context;
    private final Handler mainHandler;

    // Root layout
    private final FrameLayout rootLayout;
    private LinearLayout contentLayout;

    // Value texts
    private TextView distanceValue;
    private TextView totalTimeValue;
    private TextView travelTimeValue;
    private TextView stopTimeValue;

    // Dividers
    private View distTotalDivider;
    private View totalTravelDivider;
    private View stopTimeDivider;

    // The stopped indicator: hidden in compact mode, but forced visible in
    // the tall strip. Kept as a field so setCompactMode()/setTallMode() can
    // toggle it after creation.
    private LinearLayout stopTimeItem;

    // Tall strip mode: indicator columns flip into rows.
    private boolean tallMode = false;

    // Colors
    private int COLOR_ACCENT;          // Cyan accent
    private int COLOR_TEXT;            // White
    private int COLOR_TEXT_DIM;        // Dim white
    private int COLOR_BACKGROUND;
    private int[] BACKGROUND_GRADIENT_COLORS;
    private int COLOR_DIVIDER;

    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accent());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        // Solid surface under Light; the dark gradient ramp otherwise.
        final int s = AppTheme.surface();
        // GradientDrawable takes a colour array, so five copies of the surface colour produce a
        // flat fill in the Light theme.
        BACKGROUND_GRADIENT_COLORS = AppTheme.isLight()
                ? new int[]{s, s, s, s, s}
                : new int[]{0xFF1A2538, 0xFF2C3E50, 0xFF252A3A, 0xFF34495E, 0xFF2E3A4F};
        COLOR_DIVIDER = AppTheme.dyn(0x30FFFFFF, AppTheme.divider());
    }

    // Current values
    private float tripDistance = 0;
    private long totalTime = 0;
    private long travelTime = 0;
    private long stopTime = 0;

    private boolean isCompactMode = false;
    private boolean isPortraitMode = false;

    public void setListener(Listener listener) { this.listener = listener; }

    @Override
    public void applyTheme() {
        buildContent();   // rebuilds the bar; updateDisplay() restores the live values
        updateDisplay();
    }

    public home_trip_row(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Detect initial orientation
        isPortraitMode = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        // Initialize themed colours before any layout work.
        loadThemeColors();

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // isPortraitMode and the theme colours must already be set here, because building the
        // content reads both for sizes and colours.
        buildContent();
    }

    /**
     * Build the trip row content with the fixed 4-indicator layout:
     * Distance | Total | Travel | (Stopped hidden in compact mode)
     */
    private void buildContent() {
        loadThemeColors();   // refresh COLOR_* from live theme (safe to re-call)
        // Clearing first lets a theme rebuild replace the row instead of stacking a second copy.
        rootLayout.removeAllViews();

        // Root background with diagonal gradient (top-left to bottom-right)
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, BACKGROUND_GRADIENT_COLORS);
        bg.setCornerRadius(DisplayUtils.dp(12));
        rootLayout.setBackground(bg);

        // Content layout - horizontal with 4 equal weight items
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Center the row so the indicators don't hug the left edge when fewer
        // are visible than the row's normal width.
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        int horizontalPadding = isPortraitMode ? DisplayUtils.dp(4) : DisplayUtils.dp(8);
        int verticalPadding = isPortraitMode ? DisplayUtils.dp(10) : DisplayUtils.dp(16);
        contentLayout.setPadding(horizontalPadding, verticalPadding,
                                 horizontalPadding, verticalPadding);

        // Re-fit the value text sizes to the live column box whenever this
        // layout's width or height changes — that covers the normal↔tall strip
        // flip and the portrait↔landscape morph equally (any box/orientation
        // change alters both). syncValueTextSizes() is itself idempotent, so a
        // no-op pass causes no resize and no feedback loop.
        lastAppliedValueSizePx = -1f;   // refit once from the generous cap
        contentLayout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Only size changes matter. A pure move (same width and height) would not change the
            // fit.
            if (r - l != orr - ol || b - t != ob - ot) {
                // Posted so the refit runs after the current layout pass, when the value views
                // report their new width and height.
                v.post(this::syncValueTextSizes);
            }
        });

        // 1. Distance indicator: route icon (zigzag between points)
        LinearLayout distItem = createIndicatorItem("DISTANCE", IconType.DISTANCE);
        // The lookup relies on the "value" tag being unique within each item.
        distanceValue = distItem.findViewWithTag("value");
        contentLayout.addView(distItem);

        // Divider
        distTotalDivider = createDivider();
        contentLayout.addView(distTotalDivider);

        // 2. Total time indicator: clock icon
        LinearLayout totalItem = createIndicatorItem("TOTAL", IconType.TOTAL_TIME);
        totalTimeValue = totalItem.findViewWithTag("value");
        contentLayout.addView(totalItem);

        // Divider
        totalTravelDivider = createDivider();
        contentLayout.addView(totalTravelDivider);

        // 3. Travel time indicator: clock with motion lines
        LinearLayout travelItem = createIndicatorItem("TRAVEL", IconType.TRAVEL_TIME);
        travelTimeValue = travelItem.findViewWithTag("value");
        contentLayout.addView(travelItem);

        // Divider
        stopTimeDivider = createDivider();
        contentLayout.addView(stopTimeDivider);

        // 4. Stopped time indicator: pause icon (hideable in compact mode;
        // forced visible in the tall strip — see setTallMode)
        stopTimeItem = createIndicatorItem("STOPPED", IconType.STOP_TIME);
        stopTimeValue = stopTimeItem.findViewWithTag("value");
        contentLayout.addView(stopTimeItem);

        rootLayout.addView(contentLayout);

        // Whole row is tappable. Enable the touch target and wire the click;
        // DisplayUtils.applyTapFeedback() adds the tap feedback.
        rootLayout.setClickable(true);
        rootLayout.setFocusable(true);
        DisplayUtils.applyTapFeedback(rootLayout);
        rootLayout.setOnClickListener(v -> {
            if (listener != null) listener.onTripRowTapped();
        });

        // Dividers are vertical rules in a horizontal row and would become
        // full-width lines in the flipped strip, so hide them all.
        hideAllDividers();

        // Tall strip: flip columns into rows, every visibility rule off.
        if (tallMode) {
            DisplayUtils.flipStripOrientation(contentLayout, true);
            // Tall mode overrides compact mode: the stopped indicator is shown even if compact hid
            // it.
            if (stopTimeItem != null) stopTimeItem.setVisibility(View.VISIBLE);
        } else if (isCompactMode && stopTimeItem != null) {
            // Hide stopped indicator in compact mode
            stopTimeItem.setVisibility(View.GONE);
        }

        updateDisplay();
    }

    /**
     * Create a single indicator item view with themed canvas icon
     */
    private LinearLayout createIndicatorItem(String label, IconType iconType) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        // Zero width with weight 1 gives each visible indicator an equal share of the row width.
        item.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
        ));
        int itemPadding = isPortraitMode ? DisplayUtils.dp(2) : DisplayUtils.dp(4);
        item.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);

        int iconSize = isPortraitMode ? DisplayUtils.dp(24) : DisplayUtils.dp(32);
        // Icon with canvas-drawn themed icon
        FrameLayout iconContainer = new FrameLayout(context);
        iconContainer.setTag("icon_container");
        iconContainer.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));

        ImageView iconView = new ImageView(context);
        Drawable iconDrawable = createIconDrawable(iconType);
        iconView.setImageDrawable(iconDrawable);
        iconView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        iconContainer.addView(iconView);
        item.addView(iconContainer);

        // Value
        TextView value = new TextView(context);
        value.setTag("value"); // Looked up via findViewWithTag
        value.setText("--");
        value.setTextColor(COLOR_TEXT);
        value.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(value);
        value.setGravity(Gravity.CENTER);
        value.setMaxLines(1);
        // Text sizing is done manually by syncValueTextSizes(), which fits
        // every value to the common smallest fit.
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f
        );
        valueParams.setMargins(0, DisplayUtils.dp(isPortraitMode ? 2 : 4), 0, 0);
        value.setLayoutParams(valueParams);
        item.addView(value);

        // Label
        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(COLOR_TEXT_DIM);
        labelView.setTextSize(DisplayUtils.sp(14.0f));
        labelView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(labelView);
        labelView.setGravity(Gravity.CENTER);
        item.addView(labelView);

        return item;
    }

    /**
     * Create a dividing line between indicators
     */
    private View createDivider() {
        View dividerView = new View(context);
        int dividerHeight = isPortraitMode ? DisplayUtils.dp(35) : DisplayUtils.dp(50);
        int verticalMargin = isPortraitMode ? DisplayUtils.dp(6) : DisplayUtils.dp(12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                1, dividerHeight
        );
        params.setMargins(0, verticalMargin, 0, verticalMargin);
        dividerView.setLayoutParams(params);
        dividerView.setBackgroundColor(COLOR_DIVIDER);
        return dividerView;
    }

    /**
     * Create themed canvas-drawn icons.
     * All icons are drawn in the accent colour using Canvas paths.
     */
    private Drawable createIconDrawable(IconType iconType) {
        // The bitmap is always drawn at 32dp. In portrait the ImageView scales it down into the
        // 24dp container.
        int size = DisplayUtils.dp(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_ACCENT);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.dp(1.5f));
        p.setStrokeCap(Paint.Cap.ROUND);

        switch (iconType) {
            case DISTANCE:
                // Route icon — two points connected by zigzag line
                Path path = new Path();
                float s = size;
                path.moveTo(s * 0.20f, s * 0.80f);
                path.lineTo(s * 0.40f, s * 0.40f);
                path.lineTo(s * 0.60f, s * 0.60f);
                path.lineTo(s * 0.80f, s * 0.20f);
                canvas.drawPath(path, p);
                // Dots at endpoints
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(s * 0.20f, s * 0.80f, DisplayUtils.dp(3), p);
                canvas.drawCircle(s * 0.80f, s * 0.20f, DisplayUtils.dp(3), p);
                break;

            case TOTAL_TIME:
                // Clock — circle with hands
                float cx = size / 2f, cy = size / 2f, r = size * 0.35f;
                canvas.drawCircle(cx, cy, r, p);
                // Clock hands
                canvas.drawLine(cx, cy, cx, cy - r * 0.6f, p);  // minute hand
                canvas.drawLine(cx, cy, cx + r * 0.4f, cy + r * 0.2f, p);  // hour hand
                break;

            case TRAVEL_TIME:
                // Clock shifted right with motion lines on its left
                float mcx = size * 0.05f + size / 2f, mcy = size / 2f, mr = size * 0.30f;
                canvas.drawCircle(mcx, mcy, mr, p);
                // Hand
                canvas.drawLine(mcx, mcy, mcx, mcy - mr * 0.6f, p);
                // Motion lines
                canvas.drawLine(size * 0.15f, size * 0.30f, size * 0.25f, size * 0.30f, p);
                canvas.drawLine(size * 0.10f, size * 0.50f, size * 0.22f, size * 0.50f, p);
                canvas.drawLine(size * 0.15f, size * 0.70f, size * 0.25f, size * 0.70f, p);
                break;

            case STOP_TIME:
                // Pause icon — two vertical bars (rounded)
                p.setStyle(Paint.Style.FILL);
                float barW = size * 0.15f, barH = size * 0.5f;
                float barTop = (size - barH) / 2f;
                canvas.drawRoundRect(size * 0.25f, barTop, size * 0.25f + barW,
                        barTop + barH, DisplayUtils.dp(2), DisplayUtils.dp(2), p);
                canvas.drawRoundRect(size * 0.60f, barTop, size * 0.60f + barW,
                        barTop + barH, DisplayUtils.dp(2), DisplayUtils.dp(2), p);
                break;
        }

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Update trip data.
     * @param tripDistance Trip distance in meters
     * @param totalTime    Total session time in milliseconds
     * @param travelTime   Moving time in milliseconds
     * @param stopTime     Stopped time in milliseconds
     */
    public void updateTripData(float tripDistance, long totalTime, long travelTime, long stopTime) {
        this.tripDistance = tripDistance;
        this.totalTime = totalTime;
        this.travelTime = travelTime;
        this.stopTime = stopTime;

        // Values are stored now, but the text is written later on the main looper. A run uses
        // whatever fields are current at that moment, so a burst of updates shows the latest data.
        mainHandler.post(this::updateDisplay);
    }

    private void updateDisplay() {
        if (distanceValue != null) {
            distanceValue.setText(formatDistance(tripDistance));
        }
        if (totalTimeValue != null) {
            totalTimeValue.setText(formatTime(totalTime));
        }
        if (travelTimeValue != null) {
            travelTimeValue.setText(formatTime(travelTime));
        }
        if (stopTimeValue != null) {
            stopTimeValue.setText(formatTime(stopTime));
        }
        syncValueTextSizes();
    }

    // --- Uniform value text sizing -----------------------------------------
    // Every indicator shares the one common size: the smallest size at which
    // any current value fits its column box, so the four values match across
    // every mode. The size is RATCHETED DOWN within a session (tracked by a
    // column-box signature that resets when the box geometry changes, e.g. on
    // the strip flip) so it never flickers as values change; updateDisplay()
    // drives it on every value change, and the layout listener re-fits on any
    // resize.
    private final Paint valueSizerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastAppliedValueSizePx = -1f;
    /**
     * Float.MAX_VALUE means no fit has been recorded for the current box yet.
     */
    private float sessionMinValueSizePx = Float.MAX_VALUE;
    private int fitBoxSignature = 0;

    private void syncValueTextSizes() {
        TextView[] values = {distanceValue, totalTimeValue, travelTimeValue, stopTimeValue};
        valueSizerPaint.setTypeface(getCustomTypeface());
        float maxPx = DisplayUtils.dp(44);
        float minPx = DisplayUtils.dp(13);

        float fitSize = Float.MAX_VALUE;
        int box = 1;
        for (TextView v : values) {
            if (v == null) continue;
            View col = (View) v.getParent();
            // A column that is hidden, such as the stopped item in compact mode, must not drag the
            // shared size down.
            if (col != null && col.getVisibility() != View.VISIBLE) continue;
            int w = v.getWidth();
            int h = v.getHeight();
            CharSequence text = v.getText();
            // Views not laid out yet (zero width or height) or without text are skipped. They also
            // add nothing to the signature.
            if (w <= 0 || h <= 0 || text == null || text.length() == 0) continue;
            box = 31 * box + w;
            box = 31 * box + h;
            // Cap the size to the value box height so the glyphs fit vertically.
            float cap = Math.min(maxPx, h * 0.92f);
            DisplayUtils.fitTextSize(valueSizerPaint, text.toString(),
                    w * 0.94f, cap, minPx);
            fitSize = Math.min(fitSize, valueSizerPaint.getTextSize());
        }
        // Nothing was measurable yet. The layout-change listener calls this again once the columns
        // have a size.
        if (fitSize == Float.MAX_VALUE) return;   // no measurable column yet

        // The signature is a hash of every measured column's width and height. Any change in
        // column geometry (strip flip, orientation, compact toggle) starts a fresh ratchet, so the
        // size can grow again in a larger box. Within an unchanged box it only shrinks.
        if (box != fitBoxSignature) {             // geometry changed → re-seed
            fitBoxSignature = box;
            sessionMinValueSizePx = Float.MAX_VALUE;
        }
        // Ratchet down: the shared size never grows while the box stays the same. For example,
        // "9:59" fitting at 40px and then "10:00" at 36px leaves 36px even after the text gets
        // shorter, so values don't pulse in size.
        sessionMinValueSizePx = Math.min(sessionMinValueSizePx, fitSize);
        // Skip the resize when the ratcheted size is within half a pixel of the size already
        // applied. Only a real change calls setTextSize, so repeated value updates do no redundant
        // work.
        if (Math.abs(sessionMinValueSizePx - lastAppliedValueSizePx) < 0.5f) return;
        lastAppliedValueSizePx = sessionMinValueSizePx;
        for (TextView v : values) {
            if (v == null) continue;
            // The common size is applied to every value view, including hidden ones, so a column
            // shown later already matches.
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, sessionMinValueSizePx);
        }
    }

    /**
     * Format distance via the unit-aware smart formatter (input in meters).
     */
    private String formatDistance(float distanceMeters) {
        // The formatter takes kilometres, so the metre value is divided by 1000. For example,
        // 12,500 m is passed as 12.5.
        return UnitUtils.distanceSmart(distanceMeters / 1000f);
    }

    /**
     * Format time as M:SS or H:MM:SS — most significant group unpadded,
     * remaining groups zero-padded ("1:27" after a minute, "9:05" after nine).
     */
    private String formatTime(long millis) {
        // Zero or negative durations show a placeholder instead of "0:00".
        if (millis <= 0) return "--:--";

        // Sub-second remainders are truncated. For example, 3,725,999 ms gives 3725 s, which is 1
        // h 2 min 5 s, shown as "1:02:05". 87,000 ms gives "1:27".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        } else {
            return String.format(Locale.US, "%d:%02d", minutes, secs);
        }
    }

    /**
     * Set compact mode (hides the stopped indicator)
     */
    public void setCompactMode(boolean compact) {
        if (this.isCompactMode == compact) return;

        this.isCompactMode = compact;

        // The compact flag is still recorded in tall mode, so the next buildContent() outside tall
        // mode applies it.
        if (tallMode) return;  // tall strip always shows all four indicators

        if (stopTimeItem != null) {
            stopTimeItem.setVisibility(compact ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Handle orientation changes
     */
    public void onConfigurationChanged(Configuration newConfig) {
        boolean nowPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortraitMode != nowPortrait) {
            isPortraitMode = nowPortrait;
            // Rebuild layout with new orientation
            rebuildLayout();
        }
    }

    /**
     * This only resets the row padding, and uses the same value on all four sides. Item padding,
     * icon size and value margins keep their previous orientation values until buildContent() runs
     * again.
     */
    private void rebuildLayout() {
        if (rootLayout == null) return;

        // Simply update padding on existing content
        int pad = isPortraitMode ? DisplayUtils.dp(4) : DisplayUtils.dp(8);
        if (contentLayout != null) {
            contentLayout.setPadding(pad, pad, pad, pad);
        }
    }

    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    /**
     * Re-render with the current unit preference.
     * Values are re-formatted from the cached fields on the main thread.
     */
    public void refreshUnits() {
        mainHandler.post(this::updateDisplay);
    }

    /**
     * Get the root view
     */
    public View getView() {
        return rootLayout;
    }

    /**
     * Tall strip mode: indicator columns flip into rows, and the stopped
     * indicator is forced visible even if compact mode hid it beforehand.
     */
    public void setTallMode(boolean tall) {
        // Repeated calls with the same mode are ignored so the strip is not flipped twice.
        if (tallMode == tall) return;
        tallMode = tall;
        DisplayUtils.flipStripOrientation(contentLayout, tall);
        if (tall && stopTimeItem != null) stopTimeItem.setVisibility(View.VISIBLE);
        // Dividers are hidden after every flip, whichever direction the strip now runs.
        hideAllDividers();
    }

    private void hideAllDividers() {
        if (contentLayout == null) return;
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View child = contentLayout.getChildAt(i);
            // Every indicator is a LinearLayout, so any other direct child of contentLayout counts
            // as a divider and is hidden. A non-LinearLayout child added to the row later would be
            // hidden too.
            if (child != null && !(child instanceof LinearLayout)) child.setVisibility(View.GONE); // dividers
        }
    }

    private enum IconType {
        DISTANCE,
        TOTAL_TIME,
        TRAVEL_TIME,
        STOP_TIME
    }

}
