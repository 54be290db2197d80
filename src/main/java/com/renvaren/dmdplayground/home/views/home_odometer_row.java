package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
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

import androidx.core.widget.TextViewCompat;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * Home_odometer_row - Displays distance widgets with manual trip reset
 * 
 * Shows odometer (always visible) and trip (A/B with toggle)
 * Trip column taps are reported to the listener; RESET button requests a reset of the active trip
 * Values are in meters internally, formatted through UnitUtils for display
 */
public class home_odometer_row implements Themeable {
    private static final String TAG = "HomeOdometerRow";
    
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_TRIP_INACTIVE_LABEL;
    private int COLOR_TRIP_INACTIVE_VALUE;
    private int COLOR_TRIP_INACTIVE_UNIT;
    private int[] BACKGROUND_GRADIENT_COLORS;
    private int COLOR_DIVIDER;
    
    private final Context context;
    private final Handler mainHandler;
    private final FrameLayout rootLayout;
    private LinearLayout mainLayout;
    private LinearLayout tripSingleLayout; // Single trip view (compact mode)
    private LinearLayout tripDualLayout;   // Dual trip view (both visible)
    private LinearLayout buttonsSection;
    
    private TextView odometerValue;
    private TextView odometerUnitText;
    private TextView tripValue;           // Single trip value
    private TextView tripLabel;           // Single trip label
    private TextView tripUnitText;        // Single trip unit
    private TextView tripAValue;          // Dual trip A value
    private TextView tripALabel;          // Dual trip A label
    private TextView tripAUnit;           // Dual trip A unit
    private TextView tripBValue;          // Dual trip B value
    private TextView tripBLabel;          // Dual trip B label
    private TextView tripBUnit;           // Dual trip B unit
    
    private boolean isCompactMode = false;
    private boolean tallMode = false;
    
    // Data stored in meters
    private float odometerMeters = 0f;
    private float tripAMeters = 0f;
    private float tripBMeters = 0f;
    private int activeTrip = 0; // 0 = Trip A, 1 = Trip B

    // Display cache: updates coming from a background thread are posted to the
    // main looper, and renderDisplay() only re-applies strings that changed.
    private String lastOdometerText, lastTripLabelText, lastTripValueText;
    private String lastTripAText, lastTripBText;
    private int lastPaintedActiveTrip = -1; // -1 = colors not yet painted
    /**
     * This is held in a field on purpose: removeCallbacks matches by identity, so coalescing in
     * updateDisplay() only works with this one instance.
     */
    private final Runnable renderDisplayRunnable = this::renderDisplay;
    
    public interface OdometerListener {
        void onEditOdometerRequested(float currentMeters);
        void onTripReset(boolean isTripA);
        void onTripToggled(int newTrip);
        void onResetTripRequested(boolean isTripA, java.lang.Runnable onReset);
        void onTripColumnTapped();
    }
    
    private OdometerListener listener;
    
    public home_odometer_row(Context context) {
        this.context = context;
        // Bound to the main looper whatever thread constructs the row, so posted renders always
        // run where views may be touched.
        this.mainHandler = new Handler(Looper.getMainLooper());
        loadThemeColors();

        this.rootLayout = new FrameLayout(context);
        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        buildContent();
    }

    @Override
    public void applyTheme() {
        buildContent();
        updateDisplay();
    }

    /**
     * Update from GPS distance data (values in km)
     */
    public void updateFromGps(float odometerKm, float tripAKm, float tripBKm, int activeTripIndex) {
        // Inputs are in km and stored in meters; 12.5 km becomes 12500 m. activeTripIndex is
        // stored as given: rendering treats 0 as Trip A and any other value as Trip B.
        this.odometerMeters = odometerKm * 1000f;
        this.tripAMeters = tripAKm * 1000f;
        this.tripBMeters = tripBKm * 1000f;
        this.activeTrip = activeTripIndex;
        updateDisplay();
    }
    
    /**
     * Set active trip (0=A, 1=B)
     */
    public void setActiveTrip(int tripIndex) {
        // Repainting is skipped when the index is unchanged. A different index always triggers
        // updateDisplay(), which repaints the dual colors.
        if (this.activeTrip != tripIndex) {
            this.activeTrip = tripIndex;
            updateDisplay();
        }
    }
    
    /**
     * Build the status bar UI
     */
    private void buildContent() {
        // Colors are reloaded on every rebuild, so applyTheme() picks up the current AppTheme
        // values.
        loadThemeColors();
        // Fresh layout => re-apply every cached field once (cheap, one-time).
        lastOdometerText = null;
        lastTripLabelText = null;
        lastTripValueText = null;
        lastTripAText = null;
        lastTripBText = null;
        lastPaintedActiveTrip = -1;

        rootLayout.removeAllViews();
        
        // Gradient background
        GradientDrawable background = new GradientDrawable(
            GradientDrawable.Orientation.TR_BL,
            BACKGROUND_GRADIENT_COLORS
        );
        background.setCornerRadius(DisplayUtils.dp(12));
        rootLayout.setBackground(background);
        
        // Main horizontal layout
        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        mainLayout.setPadding(DisplayUtils.dp(10), DisplayUtils.dp(4), DisplayUtils.dp(10), DisplayUtils.dp(4));
        
        // LEFT SECTION: Odometer
        LinearLayout odometerSection = createOdometerColumn();
        LinearLayout.LayoutParams odometerSectionParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0.8f
        );
        odometerSection.setLayoutParams(odometerSectionParams);
        mainLayout.addView(odometerSection);
        
        // DIVIDER (hidden in tall mode)
        View divider = createDivider();
        mainLayout.addView(divider);
        
        // MIDDLE SECTION: Trip
        LinearLayout tripSection = createTripColumn();
        LinearLayout.LayoutParams tripSectionParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.4f  // TRIP column (dual view) is wider than odometer/buttons
        );
        tripSection.setLayoutParams(tripSectionParams);
        mainLayout.addView(tripSection);
        
        // RIGHT SECTION: Buttons
        buttonsSection = createButtonsSection();
        LinearLayout.LayoutParams buttonsSectionParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0.8f  // same as odometer
        );
        buttonsSection.setLayoutParams(buttonsSectionParams);
        mainLayout.addView(buttonsSection);
        
        rootLayout.addView(mainLayout);
        
        // Restore the current layout mode, since buildContent() rebuilds from defaults.
        if (tallMode) {
            DisplayUtils.flipStripOrientation(mainLayout, true);
            if (buttonsSection != null) {
                buttonsSection.setVisibility(View.VISIBLE);
            }
            applyDividerVisibilityForTallMode();
        } else if (isCompactMode) {
            if (buttonsSection != null) {
                buttonsSection.setVisibility(View.GONE);
            }
            if (tripDualLayout != null) {
                tripDualLayout.setVisibility(View.GONE);
            }
            if (tripSingleLayout != null) {
                tripSingleLayout.setVisibility(View.VISIBLE);
            }
        }

        // Apply current values
        updateDisplay();
    }
    
    
    /**
     * Create the LEFT column: Odometer
     * Tapping the value requests an odometer edit from the listener
     */
    private LinearLayout createOdometerColumn() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(2), DisplayUtils.dp(4), DisplayUtils.dp(2));
        
        // Icon container (reserves fixed height)
        FrameLayout iconContainer = new FrameLayout(context);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DisplayUtils.dp(20)
        );
        iconContainer.setLayoutParams(containerParams);
        
        ImageView iconView = new ImageView(context);
        Drawable odometerIcon = createOdometerIcon();
        iconView.setImageDrawable(odometerIcon);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
            DisplayUtils.dp(20),
            DisplayUtils.dp(20)
        );
        iconParams.gravity = Gravity.CENTER;
        iconView.setLayoutParams(iconParams);
        iconContainer.addView(iconView);
        column.addView(iconContainer);
        
        // Value - large; tap requests an odometer edit.
        odometerValue = new TextView(context);
        odometerValue.setText("0.0");
        odometerValue.setTextColor(COLOR_TEXT);
        odometerValue.setTextSize(DisplayUtils.sp(28));
        odometerValue.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(odometerValue);
        odometerValue.setGravity(Gravity.CENTER);
        odometerValue.setClickable(true);
        odometerValue.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(2), DisplayUtils.dp(4), DisplayUtils.dp(2));
        odometerValue.setOnClickListener(v -> {
            if (listener != null) {
                // The listener receives meters, not km, even though the public setter and getter
                // work in km.
                listener.onEditOdometerRequested(odometerMeters);
            }
        });
        DisplayUtils.applyTapFeedback(odometerValue);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        valueParams.setMargins(0, DisplayUtils.dp(2), 0, DisplayUtils.dp(2));
        odometerValue.setLayoutParams(valueParams);
        column.addView(odometerValue);

        // Unit label (reserves height)
        odometerUnitText = new TextView(context);
        odometerUnitText.setText(UnitUtils.getInstance().getDistanceUnit());
        odometerUnitText.setTextColor(COLOR_TEXT_DIM);
        odometerUnitText.setTextSize(DisplayUtils.sp(15));
        odometerUnitText.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(odometerUnitText);
        odometerUnitText.setGravity(Gravity.CENTER);
        column.addView(odometerUnitText);

        return column;
    }
    
    /**
     * Set or change the odometer value
     */
    public void setOdometerKm(float odometerKm) {
        this.odometerMeters = odometerKm * 1000f;
        updateDisplay();
    }
    
    /**
     * Get current odometer value in km
     */
    public float getOdometerKm() {
        // Inverse of setOdometerKm(); 12345 m reads back as 12.345 km.
        return odometerMeters / 1000f;
    }
    
    /**
     * Set listener for odometer/trip events
     */
    public void setListener(OdometerListener listener) {
        this.listener = listener;
    }
    
    /**
     * Get current active trip index (0=A, 1=B)
     */
    public int getActiveTrip() {
        return activeTrip;
    }
    
    /**
     * Create the MIDDLE column: Trip
     */
    private LinearLayout createTripColumn() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(2), DisplayUtils.dp(4), DisplayUtils.dp(2));
        
        // Taps on the trip column are reported to the listener.
        column.setClickable(true);
        column.setFocusable(true);
        // Taps are only reported; the row does not change trips or layout itself.
        column.setOnClickListener(v -> {
            if (listener != null) listener.onTripColumnTapped();
        });
        DisplayUtils.applyTapFeedback(column);

        // Dual trip layout (shows Trip A and Trip B)
        tripDualLayout = createTripDualLayout();
        LinearLayout.LayoutParams dualParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        );
        tripDualLayout.setLayoutParams(dualParams);
        column.addView(tripDualLayout);
        
        // Single trip layout (compact mode - shows only active trip)
        tripSingleLayout = createTripSingleLayout();
        LinearLayout.LayoutParams singleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        );
        tripSingleLayout.setLayoutParams(singleParams);
        // Start with dual layout visible, single layout hidden
        tripSingleLayout.setVisibility(View.GONE);
        column.addView(tripSingleLayout);
        
        return column;
    }

    
    /**
     * Create dual trip layout (Trip A | Trip B side by side)
     */
    private LinearLayout createTripDualLayout() {
        LinearLayout dualLayout = new LinearLayout(context);
        dualLayout.setOrientation(LinearLayout.HORIZONTAL);
        dualLayout.setGravity(Gravity.CENTER);
        
        // Trip A column
        LinearLayout tripAColumn = new LinearLayout(context);
        tripAColumn.setOrientation(LinearLayout.VERTICAL);
        tripAColumn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tripAParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
        );
        tripAParams.setMargins(0, 0, DisplayUtils.dp(4), 0);
        tripAColumn.setLayoutParams(tripAParams);
        
        tripALabel = new TextView(context);
        tripALabel.setText("TRIP A");
        tripALabel.setTextColor(COLOR_ACCENT);
        tripALabel.setTextSize(DisplayUtils.sp(15));
        tripALabel.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(tripALabel);
        tripALabel.setGravity(Gravity.CENTER);
        tripAColumn.addView(tripALabel);
        
        tripAValue = new TextView(context);
        tripAValue.setText("0.0");
        tripAValue.setTextColor(COLOR_TEXT);
        tripAValue.setTextSize(DisplayUtils.sp(22));
        tripAValue.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(tripAValue);
        tripAValue.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams aValueParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        aValueParams.setMargins(0, DisplayUtils.dp(2), 0, DisplayUtils.dp(2));
        tripAValue.setLayoutParams(aValueParams);
        tripAColumn.addView(tripAValue);
        
        tripAUnit = new TextView(context);
        tripAUnit.setText(UnitUtils.getInstance().getDistanceUnit());
        tripAUnit.setTextColor(COLOR_TEXT_DIM);
        tripAUnit.setTextSize(DisplayUtils.sp(15));
        tripAUnit.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(tripAUnit);
        tripAUnit.setGravity(Gravity.CENTER);
        tripAColumn.addView(tripAUnit);
        
        dualLayout.addView(tripAColumn);
        
        // Trip B column
        LinearLayout tripBColumn = new LinearLayout(context);
        tripBColumn.setOrientation(LinearLayout.VERTICAL);
        tripBColumn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tripBParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
        );
        tripBParams.setMargins(DisplayUtils.dp(4), 0, 0, 0);
        tripBColumn.setLayoutParams(tripBParams);
        
        tripBLabel = new TextView(context);
        tripBLabel.setText("TRIP B");
        tripBLabel.setTextColor(COLOR_ACCENT);
        tripBLabel.setTextSize(DisplayUtils.sp(15));
        tripBLabel.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(tripBLabel);
        tripBLabel.setGravity(Gravity.CENTER);
        tripBColumn.addView(tripBLabel);
        
        tripBValue = new TextView(context);
        tripBValue.setText("0.0");
        tripBValue.setTextColor(COLOR_TEXT);
        tripBValue.setTextSize(DisplayUtils.sp(22));
        tripBValue.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(tripBValue);
        tripBValue.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bValueParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        bValueParams.setMargins(0, DisplayUtils.dp(2), 0, DisplayUtils.dp(2));
        tripBValue.setLayoutParams(bValueParams);
        tripBColumn.addView(tripBValue);
        
        tripBUnit = new TextView(context);
        tripBUnit.setText(UnitUtils.getInstance().getDistanceUnit());
        tripBUnit.setTextColor(COLOR_TEXT_DIM);
        tripBUnit.setTextSize(DisplayUtils.sp(15));
        tripBUnit.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(tripBUnit);
        tripBUnit.setGravity(Gravity.CENTER);
        tripBColumn.addView(tripBUnit);
        
        dualLayout.addView(tripBColumn);
        
        return dualLayout;
    }
    
    /**
     * Create single trip layout (just label + value for active trip)
     * Used in compact mode
     */
    private LinearLayout createTripSingleLayout() {
        LinearLayout singleLayout = new LinearLayout(context);
        singleLayout.setOrientation(LinearLayout.VERTICAL);
        singleLayout.setGravity(Gravity.CENTER);
        
        // Label container (reserves fixed height)
        FrameLayout labelContainer = new FrameLayout(context);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DisplayUtils.dp(20)
        );
        labelContainer.setLayoutParams(containerParams);
        
        tripLabel = new TextView(context);
        // The label is taken from activeTrip at build time. renderDisplay() keeps it in step
        // afterwards, but only while the single layout is visible.
        tripLabel.setText(activeTrip == 0 ? "TRIP A" : "TRIP B");
        tripLabel.setTextColor(COLOR_ACCENT);
        tripLabel.setTextSize(DisplayUtils.sp(15));
        tripLabel.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(tripLabel);
        tripLabel.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        labelParams.gravity = Gravity.CENTER;
        tripLabel.setLayoutParams(labelParams);
        labelContainer.addView(tripLabel);
        singleLayout.addView(labelContainer);

        // Value - large
        tripValue = new TextView(context);
        tripValue.setText("0.0");
        tripValue.setTextColor(COLOR_TEXT);
        tripValue.setTextSize(DisplayUtils.sp(28));
        tripValue.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(tripValue);
        tripValue.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        valueParams.setMargins(0, DisplayUtils.dp(2), 0, DisplayUtils.dp(2));
        tripValue.setLayoutParams(valueParams);
        singleLayout.addView(tripValue);

        // Unit label (reserves height)
        tripUnitText = new TextView(context);
        tripUnitText.setText(UnitUtils.getInstance().getDistanceUnit());
        tripUnitText.setTextColor(COLOR_TEXT_DIM);
        tripUnitText.setTextSize(DisplayUtils.sp(15));
        tripUnitText.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(tripUnitText);
        tripUnitText.setGravity(Gravity.CENTER);
        singleLayout.addView(tripUnitText);
        
        return singleLayout;
    }
    
    /**
     * Create the RIGHT section: Buttons (Toggle, Reset)
     */
    private LinearLayout createButtonsSection() {
        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        buttonsLayout.setGravity(Gravity.CENTER);
        buttonsLayout.setPadding(DisplayUtils.dp(6), DisplayUtils.dp(12), DisplayUtils.dp(6), DisplayUtils.dp(12));
        
        // Toggle button (blue)
        TextView toggleButton = StandardButton.create(context, "TOGGLE", 0xFF00B4FF, v -> {
            // The toggle only reports the requested index; activeTrip itself is unchanged here.
            // The display switches only when setActiveTrip() or updateFromGps() brings the new
            // value back. Any index other than 0 toggles to 0.
            int newTrip = (activeTrip == 0) ? 1 : 0;
            if (listener != null) {
                listener.onTripToggled(newTrip);
            }
        });
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        );
        toggleParams.setMargins(0, DisplayUtils.dp(4), 0, DisplayUtils.dp(5));
        toggleButton.setLayoutParams(toggleParams);
        // A zero minimum height lets the two buttons split the column height evenly through their
        // weights.
        toggleButton.setMinHeight(0);
        fitCompactButton(toggleButton);
        buttonsLayout.addView(toggleButton);

        // Reset button (orange)
        TextView resetButton = StandardButton.create(context, "RESET", 0xFFFF8C00, v -> {
            // The trip is captured at tap time. The reset that the listener later confirms through
            // the Runnable still targets that trip, even if activeTrip has changed in the
            // meantime. onTripReset is reached only through that Runnable, so the listener decides
            // whether the reset happens.
            boolean isTripACaptured = (activeTrip == 0);
            if (listener != null) {
                listener.onResetTripRequested(isTripACaptured, () -> {
                    listener.onTripReset(isTripACaptured);
                });
            }
        });
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        );
        resetParams.setMargins(0, DisplayUtils.dp(5), 0, DisplayUtils.dp(4));
        resetButton.setLayoutParams(resetParams);
        resetButton.setMinHeight(0);
        fitCompactButton(resetButton);
        buttonsLayout.addView(resetButton);
        
        return buttonsLayout;
    }

    /**
     * Let the label inside a compact button auto-size with the button instead of
     * using a fixed size: the two buttons split the column height.
     */
    private static void fitCompactButton(TextView button) {
        button.setPadding(
                DisplayUtils.dp(8), DisplayUtils.dp(4),
                DisplayUtils.dp(8), DisplayUtils.dp(4));
        int maxPx = Math.max(2, Math.round(DisplayUtils.sp(16)));
        int minPx = Math.max(1, Math.round(DisplayUtils.sp(8)));
        // The auto-size configuration rejects a minimum that is not below the maximum, so min is
        // clamped to maxPx - 1 and both bounds stay at least 1 and 2. For example, if sp(16)
        // rounds to 16 and sp(8) to 8, the label sizes between 8 and 16 in steps of 1.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button,
                Math.min(minPx, maxPx - 1), maxPx, 1,
                TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Create a divider between sections
     */
    private View createDivider() {
        View divider = new View(context);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
            1,
            DisplayUtils.dp(50)
        );
        dividerParams.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(6), DisplayUtils.dp(4), DisplayUtils.dp(6));
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(COLOR_DIVIDER);
        return divider;
    }
    
    /**
     * Create a simple odometer icon (Drawable version for ImageView)
     */
    private Drawable createOdometerIcon() {
        // The bitmap is drawn at 30dp but shown in a 20dp ImageView, so it is scaled down on
        // display.
        int size = DisplayUtils.dp(30);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT); // Accent color
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        // Draw odometer-style gauge
        float centerX = size / 2f;
        float centerY = size / 2f;
        float gaugeWidth = size * 0.38f;
        float gaugeHeight = size * 0.42f;
        
        // Gauge arc (like speedometer)
        RectF gaugeRect = new RectF(centerX - gaugeWidth, centerY - size * 0.35f, 
                                    centerX + gaugeWidth, centerY + gaugeHeight);
        // Canvas angles are in degrees, clockwise from 3 o'clock, because y grows downward. The
        // arc runs from -160° to -20° across the top half.
        canvas.drawArc(gaugeRect, -160f, 140f, false, paint);
        
        // Tick marks
        for (int i = 0; i <= 5; i++) {
            // Steps of 28° for i = 0..5 give -160, -132, -104, -76, -48 and -20. The six ticks
            // land exactly on the two ends of the arc and at even spacing between them.
            float angle = (i * 28f) - 160f;
            double rad = Math.toRadians(angle);
            float innerRadius = size * 0.28f;
            float outerRadius = size * 0.36f;
            
            float startX = centerX + (float)Math.cos(rad) * innerRadius;
            float startY = centerY + (float)Math.sin(rad) * innerRadius;
            float endX = centerX + (float)Math.cos(rad) * outerRadius;
            float endY = centerY + (float)Math.sin(rad) * outerRadius;
            
            canvas.drawLine(startX, startY, endX, endY, paint);
        }
        
        // Needle pointing straight up
        paint.setStrokeWidth(DisplayUtils.dp(2));
        // -90° on this canvas points straight up, toward the middle of the arc.
        float needleAngle = -90f;
        double needleRad = Math.toRadians(needleAngle);
        float needleLen = size * 0.22f;
        float needleX = centerX + (float)Math.cos(needleRad) * needleLen;
        float needleY = centerY + (float)Math.sin(needleRad) * needleLen;
        canvas.drawLine(centerX, centerY, needleX, needleY, paint);
        
        // Center pivot
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, DisplayUtils.dp(2), paint);
        
        return new BitmapDrawable(context.getResources(), bitmap);
    }
    
    /**
     * Load theme colors
     */
    private void loadThemeColors() {
        // Dark defaults, replaced by AppTheme colors where the theme provides them.
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accent());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());

        // Trip-switch inactive states
        COLOR_TRIP_INACTIVE_LABEL = AppTheme.dyn(0xFF9090A0, AppTheme.textMuted());
        COLOR_TRIP_INACTIVE_VALUE = AppTheme.dyn(0xFFB8B8C8, AppTheme.textSecondary());
        COLOR_TRIP_INACTIVE_UNIT  = AppTheme.dyn(0xFF8A8A98, AppTheme.textMuted());

        // Light theme: flat surface color; dark theme: gradient stops.
        int surface = AppTheme.surface();
        // The light theme repeats one surface color in every stop, so the same GradientDrawable
        // draws a flat fill.
        BACKGROUND_GRADIENT_COLORS = AppTheme.isLight()
            ? new int[]{surface, surface, surface, surface, surface}
            : new int[]{0xFF121A28, 0xFF1F2C39, 0xFF1A1E2A, 0xFF263340, 0xFF202935};

        COLOR_DIVIDER = AppTheme.dyn(0x30FFFFFF, AppTheme.divider());
    }
    
    /**
     * Schedule a display refresh safely from any thread.
     */
    private void updateDisplay() {
        // A call already on the main thread renders at once, so views reflect the new values
        // before this method returns. Any other thread goes through mainHandler, because views may
        // only be touched on the main looper.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            renderDisplay();
            return;
        }
        // Off-thread (GPS callback): coalesce so a burst of updates collapses to
        // one main-thread pass
        mainHandler.removeCallbacks(renderDisplayRunnable);
        mainHandler.post(renderDisplayRunnable);
    }

    /**
     * Apply the current odometer/trip values to the views. Only setText()s strings
     * that changed since the last paint, so an unchanged frame does no view work at
     * all. MUST run on the main thread.
     */
    private void renderDisplay() {
        // Update odometer
        if (odometerValue != null) {
            String txt = formatDistance(odometerMeters);
            if (!txt.equals(lastOdometerText)) {
                lastOdometerText = txt;
                odometerValue.setText(txt);
            }
        }
        
        // Update trip display based on current view mode
        if (tripSingleLayout != null && tripSingleLayout.getVisibility() == View.VISIBLE) {
            // Single trip mode
            if (tripLabel != null) {
                String txt = (activeTrip == 0) ? "TRIP A" : "TRIP B";
                if (!txt.equals(lastTripLabelText)) {
                    lastTripLabelText = txt;
                    tripLabel.setText(txt);
                }
            }
            if (tripValue != null) {
                float activeTripMeters = (activeTrip == 0) ? tripAMeters : tripBMeters;
                String txt = formatDistance(activeTripMeters);
                if (!txt.equals(lastTripValueText)) {
                    lastTripValueText = txt;
                    tripValue.setText(txt);
                }
            }
        }
        
        // Update dual trip display if visible
        if (tripDualLayout != null && tripDualLayout.getVisibility() == View.VISIBLE) {
            boolean isTripActiveA = (activeTrip == 0);

            if (tripAValue != null) {
                String txt = formatDistance(tripAMeters);
                if (!txt.equals(lastTripAText)) {
                    lastTripAText = txt;
                    tripAValue.setText(txt);
                }
            }
            if (tripBValue != null) {
                String txt = formatDistance(tripBMeters);
                if (!txt.equals(lastTripBText)) {
                    lastTripBText = txt;
                    tripBValue.setText(txt);
                }
            }

            // Colors only change on a trip toggle.
            if (activeTrip != lastPaintedActiveTrip) {
                lastPaintedActiveTrip = activeTrip;
                if (tripALabel != null) {
                    tripALabel.setTextColor(isTripActiveA ? COLOR_ACCENT : COLOR_TRIP_INACTIVE_LABEL);
                }
                if (tripBLabel != null) {
                    tripBLabel.setTextColor(isTripActiveA ? COLOR_TRIP_INACTIVE_LABEL : COLOR_ACCENT);
                }
                if (tripAValue != null) {
                    tripAValue.setTextColor(isTripActiveA ? COLOR_TEXT : COLOR_TRIP_INACTIVE_VALUE);
                }
                if (tripBValue != null) {
                    tripBValue.setTextColor(isTripActiveA ? COLOR_TRIP_INACTIVE_VALUE : COLOR_TEXT);
                }
                if (tripAUnit != null) {
                    tripAUnit.setTextColor(isTripActiveA ? COLOR_TEXT_DIM : COLOR_TRIP_INACTIVE_UNIT);
                }
                if (tripBUnit != null) {
                    tripBUnit.setTextColor(isTripActiveA ? COLOR_TRIP_INACTIVE_UNIT : COLOR_TEXT_DIM);
                }
            }
        }
    }
    
    /**
     * Format distance via UnitUtils (stored in meters, passed on in km)
     */
    private String formatDistance(float meters) {
        // For example, 1500 m is passed on as 1.5 and formatted in the unit system UnitUtils
        // currently uses.
        return UnitUtils.getInstance().formatDistanceValue(meters / 1000f);
    }
    
    
    /**
     * Toggle between dual and single trip view based on compact mode
     * Compact mode = single trip view, buttons hidden
     * Normal mode = dual trips side by side, buttons shown
     */
    public void setCompactMode(boolean compact) {
        this.isCompactMode = compact;

        // Tall mode owns the layout; the compact flag is kept for the next rebuild.
        if (tallMode) {
            return;
        }

        if (buttonsSection != null) {
            buttonsSection.setVisibility(compact ? View.GONE : View.VISIBLE);
        }

        // Hide dual layout in compact mode
        if (tripDualLayout != null) {
            tripDualLayout.setVisibility(compact ? View.GONE : View.VISIBLE);
        }
        // Show single layout only in compact mode
        if (tripSingleLayout != null) {
            tripSingleLayout.setVisibility(compact ? View.VISIBLE : View.GONE);
        }

        updateDisplay();
    }
    
    /**
     * Get bold typeface (for numeric values)
     */
    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    /**
     * Get regular typeface (for unit labels + body text)
     */
    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }
    
    /**
     * Refresh unit labels and re-render value strings when the unit system changes.
     * Values are stored in meters and formatDistance hits the live UnitUtils
     * singleton; the dual trip caches are reset so they re-apply on the next render.
     */
    public void refreshUnits() {
        // This always posts, even when called on the main thread, so the new unit strings appear
        // only after the current message finishes.
        mainHandler.post(() -> {
            String unit = UnitUtils.getInstance().getDistanceUnit();
            if (odometerUnitText != null) {
                odometerUnitText.setText(unit);
            }
            if (tripUnitText != null) {
                tripUnitText.setText(unit);
            }
            if (tripAUnit != null) {
                tripAUnit.setText(unit);
            }
            if (tripBUnit != null) {
                tripBUnit.setText(unit);
            }
            // Bypass renderDisplay()'s change-cache and repaint directly.
            if (odometerValue != null) {
                lastOdometerText = formatDistance(odometerMeters);
                odometerValue.setText(lastOdometerText);
            }
            float activeTripMeters = (activeTrip == 0) ? tripAMeters : tripBMeters;
            if (tripValue != null) {
                lastTripValueText = formatDistance(activeTripMeters);
                tripValue.setText(lastTripValueText);
            }
            lastTripAText = null;
            lastTripBText = null;
        });
    }

    /**
     * Get the root view
     */
    public View getView() {
        return rootLayout;
    }

    /**
     * Switch to/from the "tall" layout: flips the strip orientation, shows the
     * buttons in tall mode and hides the dividers.
     */
    public void setTallMode(boolean tall) {
        // Repeated calls with the same value return early, so the orientation is never flipped
        // twice for one state.
        if (tallMode == tall) {
            return;
        }
        tallMode = tall;

        // flipStripOrientation() is applied on every change in either direction. Leaving tall mode
        // restores the dividers and re-applies the compact or normal layout.
        DisplayUtils.flipStripOrientation(mainLayout, tall);

        if (tall && buttonsSection != null) {
            buttonsSection.setVisibility(View.VISIBLE);
        }

        applyDividerVisibilityForTallMode();
        if (!tall) {
            setCompactMode(isCompactMode);
        }
    }

    /** Toggle the dividers' visibility inside the main layout */
    private void applyDividerVisibilityForTallMode() {
        if (mainLayout == null) {
            return;
        }
        int v = tallMode ? View.GONE : View.VISIBLE;
        for (int i = 0; i < mainLayout.getChildCount(); i++) {
            View child = mainLayout.getChildAt(i);
            // Dividers are recognised as the children of mainLayout that are not LinearLayouts.
            // The three sections are LinearLayouts and stay visible, so any other non-LinearLayout
            // child added to mainLayout would also be hidden in tall mode.
            if (child != null && !(child instanceof LinearLayout)) {
                child.setVisibility(v);
            }
        }
    }
}
