/*
 * Builds a full-screen panel that shows a rotating compass card, plus a pitch gauge and a roll
 * gauge with their rounded values as text, all inside one FrameLayout returned by getView. The
 * constructor and applyTheme both call buildContent, which reloads theme colors and recreates
 * every child view. updateData posts heading and tilt to the main looper, where the compass
 * smooths the heading and updateTilt redraws the gauges and rewrites the text only when an angle
 * leaves the hysteresis band. Header taps and taps on the tilt sections are forwarded to the
 * optional GpsDetailListener. onDestroy releases the cached background bitmap.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;

public class gps_detail_view implements Themeable {
    private static final String TAG = "GpsDetailView";
    
    // Theme-aware: Loaded from AppTheme via loadThemeColors()
    private int COLOR_TEXT;
    /**
     * Not reloaded by loadThemeColors. It colors the compass pointer, the tilt indicators, the 0°
     * tick on each gauge and the unused-by-layout close-button outline, so these stay the same
     * across themes.
     */
    private static final int COLOR_ACCENT = 0xFF00B4FF;      // Accent - kept fixed
    private int COLOR_TEXT_DIM;
    private int COLOR_CARDINAL;
    /**
     * Replaces COLOR_CARDINAL only for the label at 0°; the tick at 0° still uses COLOR_CARDINAL.
     */
    private static final int COLOR_NORTH = 0xFFFF4444;       // Red for north on compass
    private int COLOR_TICK;
    private int COLOR_TITLE_FG;
    
    /**
     * Kept for the object's lifetime and used by every view, string and typeface lookup made
     * during rebuilds.
     */
    private Context context;
    /**
     * Created once. Rebuilds replace only its children, so a host that attached getView() once
     * keeps showing the current content after applyTheme.
     */
    private FrameLayout rootLayout;
    
    // Data tracking
    private float currentHeading = 0f;
    /**
     * Written only inside updateTilt. When values arrive through updateData, they change when the
     * posted runnable runs, not when updateData is called, while currentHeading changes at once.
     */
    private float currentPitch = 0f;
    private float currentRoll = 0f;
    
    // UI Components
    private GpsDetailBackgroundView backgroundView;
    private BigCompassView compassView;
    private BigTiltGaugeView pitchGauge;
    private BigTiltGaugeView rollGauge;
    private TextView pitchValueText;
    private TextView rollValueText;

    // Hysteresis for pitch/roll text (prevents flickering from sensor noise).
    // Display updates only when angle moves outside a ±0.7° band around the shown value.
    private static final float TILT_TEXT_HYSTERESIS = 0.7f;
    /**
     * Integer.MIN_VALUE means nothing has been written yet. updateTiltTextIfPastHysteresis treats
     * it as an unconditional write, so the first reading replaces the placeholder "0" even when it
     * is within 0.7 of the placeholder.
     */
    private int displayedPitchInt = Integer.MIN_VALUE;
    private int displayedRollInt = Integer.MIN_VALUE;
    
    // Handler for posting UI updates to the main thread
    private final Handler mainHandler;
    
    // Listener
    private GpsDetailListener listener;
    
    /**
     * All three callbacks run from click listeners on the UI thread. Each call site checks for
     * null, so taps made before setListener are dropped.
     */
    public interface GpsDetailListener {
        void onClose();
        void onPitchTapped();
        void onRollTapped();
    }

    @Override
    public void applyTheme() {
        // buildContent reloads the colors and makes new text views, gauges and compass. Their
        // drawn state resets, and the values are restored just below.
        buildContent();
        // New text views start at "0"; force the next update to repaint them
        displayedPitchInt = Integer.MIN_VALUE;
        displayedRollInt = Integer.MIN_VALUE;
        // Replays the last known readings into the new views. updateData posts, so the redraw
        // happens on the next main-loop pass. The compass starts smoothing again from 0° on its
        // fresh displayHeading.
        updateData(currentHeading, currentPitch, currentRoll);
    }

    private void loadThemeColors() {
        // The fields read at view construction take effect only on the next rebuild: COLOR_TEXT,
        // COLOR_TEXT_DIM and COLOR_TITLE_FG, which are baked into text views, the arrow bitmap and
        // the degree icons. COLOR_CARDINAL and COLOR_TICK are read in every compass onDraw, so
        // they take effect at the next redraw.
        COLOR_TEXT = AppTheme.onDarkText();
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.onDarkTextDim()); // preserve ~70% alpha
        COLOR_CARDINAL = AppTheme.onDarkText();
        COLOR_TICK = AppTheme.dyn(0xB3FFFFFF, AppTheme.onDarkTextDim());
        COLOR_TITLE_FG = AppTheme.textPrimary();
    }

    public gps_detail_view(Context context) {
        this.context = context;
        // Explicitly use main Looper for UI updates
        this.mainHandler = new Handler(Looper.getMainLooper());
        loadThemeColors();
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Must run after rootLayout exists, because buildContent starts by clearing it.
        buildContent();
    }

    private void buildContent() {
        loadThemeColors();

        // Clearing first keeps repeated rebuilds from stacking a second background and content
        // layer on top of the old ones.
        rootLayout.removeAllViews();

        // Recycle old background bitmap before creating new view
        if (backgroundView != null) {
            // The old background view is already detached at this point. Recycling frees its
            // bitmap now instead of leaving it until garbage collection, and its field is replaced
            // on the next line.
            backgroundView.recycleBitmap();
        }

        // Background
        backgroundView = new GpsDetailBackgroundView(context);
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        rootLayout.addView(backgroundView);

        // Content layout
        LinearLayout contentLayout = new LinearLayout(context);
        // The background is added before this layout, so the FrameLayout draws the content on top
        // of it.
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        contentLayout.setPadding(0, 0, 0, DisplayUtils.dp(8));

        contentLayout.addView(createHeader());

        LinearLayout compassRow = createCompassRow();
        // Height 0 with weights divides the space left after the header. With 1.4 and 1.2, the
        // compass row gets 1.4 / 2.6 ≈ 54% and the tilt row ≈ 46%.
        compassRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.4f
        ));
        contentLayout.addView(compassRow);

        LinearLayout tiltRow = createTiltRow();
        tiltRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.2f
        ));
        contentLayout.addView(tiltRow);

        rootLayout.addView(contentLayout);
    }
    
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Shared header styling is applied before the children are added. The back button and the
        // title are then added left to right.
        PanelHeaderStyle.applyTo(header);

        // Back button (canonical shared icon)
        android.widget.ImageButton backBtn = new android.widget.ImageButton(context);
        backBtn.setImageDrawable(createLeftArrowIcon());
        PanelHeaderStyle.styleBackButton(backBtn);
        // The back button and the whole header row (below) both call onClose, so a tap anywhere on
        // the header closes the panel.
        backBtn.setOnClickListener(v -> { if (listener != null) listener.onClose(); });
        header.addView(backBtn);

        // Title
        TextView title = new TextView(context);
        title.setText(context.getString(R.string.gps_detail_title));
        title.setTextColor(COLOR_TITLE_FG);
        title.setTextSize(DisplayUtils.sp(18f));
        title.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        title.setMaxLines(1);

        // Width 0 with weight 1 gives the title all the width the back button leaves, and
        // setMaxLines(1) keeps a long title from growing the header.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
        );
        title.setLayoutParams(titleParams);
        header.addView(title);

        header.setClickable(true);
        header.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClose();
            }
        });
        DisplayUtils.applyTapFeedback(header);

        return header;
    }

    private Drawable createLeftArrowIcon() {
        // Draws a chevron into a square bitmap. At 3 px per dp, size is 72 and arm is 21.6, so the
        // path runs (46.8, 14.4) → (25.2, 36) → (46.8, 57.6), which is a "<" centered in the
        // square.
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // COLOR_TITLE_FG is read at build time, so the arrow takes the new theme only when
        // buildContent creates a fresh header.
        paint.setColor(COLOR_TITLE_FG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float arm = size * 0.3f;

        Path path = new Path();
        // Arrow pointing LEFT: chevron with vertex at left-center
        path.moveTo(cx + arm * 0.5f, cy - arm);
        path.lineTo(cx - arm * 0.5f, cy);
        path.lineTo(cx + arm * 0.5f, cy + arm);
        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }
    
    private LinearLayout createCompassRow() {
        LinearLayout compassRow = new LinearLayout(context);
        compassRow.setOrientation(LinearLayout.HORIZONTAL);
        compassRow.setGravity(Gravity.CENTER);
        
        // Compass container
        FrameLayout compassContainer = new FrameLayout(context);
        // The container fills the row. BigCompassView sizes its dial from the smaller of its width
        // and height, so the dial stays circular in a wide row.
        LinearLayout.LayoutParams compassParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        int margin = DisplayUtils.dp(8);
        compassParams.setMargins(margin, DisplayUtils.dp(2), margin, DisplayUtils.dp(2));
        compassContainer.setLayoutParams(compassParams);
        
        compassView = new BigCompassView(context);
        compassView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        compassContainer.addView(compassView);
        
        compassRow.addView(compassContainer);
        
        return compassRow;
    }
    
    private LinearLayout createTiltRow() {
        LinearLayout tiltRow = new LinearLayout(context);
        tiltRow.setOrientation(LinearLayout.HORIZONTAL);
        tiltRow.setGravity(Gravity.CENTER);
        // Padding on all sides keeps the gauges' outer rings away from the screen edges and from
        // the compass row.
        tiltRow.setPadding(DisplayUtils.dp(8), DisplayUtils.dp(8), DisplayUtils.dp(8), DisplayUtils.dp(8));
        
        // Pitch section (no background)
        LinearLayout pitchSection = new LinearLayout(context);
        pitchSection.setOrientation(LinearLayout.VERTICAL);
        pitchSection.setGravity(Gravity.CENTER);
        // Width 0 and weight 1 on both sections split the row into two equal halves.
        LinearLayout.LayoutParams pitchLp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1
        );
        pitchLp.setMargins(DisplayUtils.dp(4), 0, DisplayUtils.dp(4), 0);
        pitchSection.setLayoutParams(pitchLp);
        
        TextView pitchLabel = new TextView(context);
        pitchLabel.setText(R.string.gps_pitch);
        pitchLabel.setTextColor(COLOR_TEXT_DIM);
        pitchLabel.setTextSize(DisplayUtils.sp(14f));
        pitchLabel.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(pitchLabel);
        pitchLabel.setGravity(Gravity.CENTER);
        pitchLabel.setLetterSpacing(0.1f);
        pitchSection.addView(pitchLabel);
        
        // true selects the 2-D moving-dot pitch gauge, which receives both pitch and roll in
        // updateTilt.
        pitchGauge = new BigTiltGaugeView(context, true);
        // Height 0 with weight 1 lets the gauge take whatever height is left between the label
        // above and the value row below.
        LinearLayout.LayoutParams pitchGaugeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1
        );
        pitchGaugeParams.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4));
        pitchGauge.setLayoutParams(pitchGaugeParams);
        pitchSection.addView(pitchGauge);
        
        // Pitch value with degree icon
        LinearLayout pitchValueRow = new LinearLayout(context);
        pitchValueRow.setOrientation(LinearLayout.HORIZONTAL);
        pitchValueRow.setGravity(Gravity.CENTER);
        
        pitchValueText = new TextView(context);
        // Placeholder until the first update. The MIN_VALUE sentinel makes sure that update
        // overwrites it.
        pitchValueText.setText("0");
        pitchValueText.setTextColor(COLOR_TEXT);
        pitchValueText.setTextSize(DisplayUtils.sp(28f));
        pitchValueText.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(pitchValueText);
        pitchValueRow.addView(pitchValueText);
        
        // Degree icon as small circle
        DegreeIconView pitchDegree = new DegreeIconView(context, DisplayUtils.dp(14));
        // A drawn ring is used instead of a degree character, sized to 14 dp and nudged down by a
        // 4 dp top margin so it sits near the top of the digits.
        LinearLayout.LayoutParams degreeParams = new LinearLayout.LayoutParams(
            DisplayUtils.dp(14), DisplayUtils.dp(14)
        );
        degreeParams.setMargins(DisplayUtils.dp(2), DisplayUtils.dp(4), 0, 0);
        pitchDegree.setLayoutParams(degreeParams);
        pitchValueRow.addView(pitchDegree);
        
        pitchSection.addView(pitchValueRow);
        
        // The whole section (label, gauge and value) is the tap target for onPitchTapped.
        pitchSection.setClickable(true);
        pitchSection.setFocusable(true);
        pitchSection.setOnClickListener(v -> {
            if (listener != null) listener.onPitchTapped();
        });
        DisplayUtils.applyTapFeedback(pitchSection);
        
        tiltRow.addView(pitchSection);
        
        // Roll section (no background)
        LinearLayout rollSection = new LinearLayout(context);
        rollSection.setOrientation(LinearLayout.VERTICAL);
        rollSection.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rollLp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1
        );
        rollLp.setMargins(DisplayUtils.dp(4), 0, DisplayUtils.dp(4), 0);
        rollSection.setLayoutParams(rollLp);
        
        TextView rollLabel = new TextView(context);
        rollLabel.setText(R.string.gps_roll);
        rollLabel.setTextColor(COLOR_TEXT_DIM);
        rollLabel.setTextSize(DisplayUtils.sp(14f));
        rollLabel.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(rollLabel);
        rollLabel.setGravity(Gravity.CENTER);
        rollLabel.setLetterSpacing(0.1f);
        rollSection.addView(rollLabel);
        
        // false selects the rotating-line roll gauge, which receives only the roll angle.
        rollGauge = new BigTiltGaugeView(context, false);
        LinearLayout.LayoutParams rollGaugeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1
        );
        rollGaugeParams.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4));
        rollGauge.setLayoutParams(rollGaugeParams);
        rollSection.addView(rollGauge);
        
        // Roll value with degree icon
        LinearLayout rollValueRow = new LinearLayout(context);
        rollValueRow.setOrientation(LinearLayout.HORIZONTAL);
        rollValueRow.setGravity(Gravity.CENTER);
        
        // Updated only by updateTiltTextIfPastHysteresis and re-created on every rebuild, which is
        // why applyTheme resets displayedRollInt.
        rollValueText = new TextView(context);
        rollValueText.setText("0");
        rollValueText.setTextColor(COLOR_TEXT);
        rollValueText.setTextSize(DisplayUtils.sp(28f));
        rollValueText.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(rollValueText);
        rollValueRow.addView(rollValueText);
        
        // Degree icon as small circle
        DegreeIconView rollDegree = new DegreeIconView(context, DisplayUtils.dp(14));
        LinearLayout.LayoutParams rollDegreeParams = new LinearLayout.LayoutParams(
            DisplayUtils.dp(14), DisplayUtils.dp(14)
        );
        rollDegreeParams.setMargins(DisplayUtils.dp(2), DisplayUtils.dp(4), 0, 0);
        rollDegree.setLayoutParams(rollDegreeParams);
        rollValueRow.addView(rollDegree);
        
        rollSection.addView(rollValueRow);
        
        rollSection.setClickable(true);
        rollSection.setFocusable(true);
        rollSection.setOnClickListener(v -> {
            if (listener != null) listener.onRollTapped();
        });
        DisplayUtils.applyTapFeedback(rollSection);
        
        tiltRow.addView(rollSection);
        
        return tiltRow;
    }
    
    // ===== PUBLIC API =====
    
    public void updateData(float heading, float pitch, float roll) {
        // Stored before posting, so a rebuild that happens before the runnable runs still replays
        // the newest heading.
        currentHeading = heading;
        // The lambda captures heading, pitch and roll by value. Several quick calls queue several
        // runnables, and each is applied in order on the main thread.
        mainHandler.post(() -> {
            if (compassView != null) {
                // Null checks cover calls that arrive before the views exist. The runnable then
                // calls updateTilt, so pitch and roll go through the same hysteresis as a direct
                // tilt update.
                compassView.setHeading(heading);
            }
            // Route tilt through the same hysteresis path as updateTilt()
            updateTilt(pitch, roll);
        });
    }

    /**
     * Tilt-only update. Shares the same hysteresis logic as updateData()
     * so the pitch/roll text does not flicker.
     */
    public void updateTilt(float pitch, float roll) {
        // updateTilt does not post. It sets the views on whatever thread calls it, unlike
        // updateData.
        currentPitch = pitch;
        currentRoll = roll;

        // Gauge visuals update live (canvas only)
        if (pitchGauge != null) {
            // The pitch gauge needs roll too, because its dot moves on both axes. The roll gauge
            // needs only roll to rotate its line.
            pitchGauge.setAngles(pitch, roll);
        }
        if (rollGauge != null) {
            rollGauge.setAngle(roll);
        }

        // Text only repaints once past the hysteresis band
        updateTiltTextIfPastHysteresis();
    }

    // Per-value hysteresis: each text updates independently. Separate counters mean
    // one value crossing a band doesn't force the other to update too.
    private void updateTiltTextIfPastHysteresis() {
        // The test compares against the integer shown, not the last raw value. If 10 is shown, a
        // reading of 10.6 (difference 0.6) leaves it alone, while 10.7 or 9.3 (difference 0.7)
        // rewrites it as Math.round, giving 11 or 9. A slow drift from 10.0 to 10.6 never flips
        // the text.
        if (pitchValueText != null && (displayedPitchInt == Integer.MIN_VALUE || Math.abs(currentPitch - displayedPitchInt) >= TILT_TEXT_HYSTERESIS)) {
            displayedPitchInt = Math.round(currentPitch);
            pitchValueText.setText(String.valueOf(displayedPitchInt));
        }
        // Roll uses its own displayed value, so roll can change while pitch stays put, and the
        // reverse.
        if (rollValueText != null && (displayedRollInt == Integer.MIN_VALUE || Math.abs(currentRoll - displayedRollInt) >= TILT_TEXT_HYSTERESIS)) {
            displayedRollInt = Math.round(currentRoll);
            rollValueText.setText(String.valueOf(displayedRollInt));
        }
    }
    
    public void setListener(GpsDetailListener listener) {
        // Replaces any previous listener. Passing null stops all callbacks, because every call
        // site checks for null.
        this.listener = listener;
    }
    
    // ===== HELPERS =====
    
    private GradientDrawable createCloseButtonBackground() {
        // A pill-shaped outline with a transparent fill. A corner radius of 21 dp on a 42 dp-tall
        // view gives fully rounded ends.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(DisplayUtils.dp(21));
        bg.setStroke(DisplayUtils.dp(2), COLOR_ACCENT);
        bg.setColor(Color.TRANSPARENT);
        return bg;
    }
    
    private Typeface getCustomTypeface() {
        // Shared by the header title, labels, value texts, compass letters and gauge labels, so
        // all of them use the same bold face.
        return com.renvaren.dmdplayground.utils.FontCache.getBold(context);
    }
    
    // ===== CLEANUP =====
    
    /**
     * Call this method when the view is being destroyed to clean up resources.
     */
    public void onDestroy() {
        // Recycle background bitmap if it exists
        if (backgroundView != null) {
            // Only the bitmap is released. Drawing the view again afterward would render a new
            // one, because onDraw re-creates the cache when it is null.
            backgroundView.recycleBitmap();
        }
    }
    
    // ===== GETTERS =====
    
    public View getView() {
        // Always the same FrameLayout instance, even after applyTheme.
        return rootLayout;
    }
    
    // ===== BACKGROUND VIEW =====
    
    private class GpsDetailBackgroundView extends View {
        /**
         * The paints are set up once in initPaints. Only the glow colors are set at render time.
         */
        private Paint backgroundPaint;
        private Paint glowPaint1, glowPaint2, glowPaint3;
        private Paint bitmapPaint;
        
        /**
         * An off-screen copy of the full background, kept so the blurred glows are drawn once per
         * size instead of every frame. cachedWidth and cachedHeight record the size it was
         * rendered at.
         */
        private Bitmap cachedBackground;
        private int cachedWidth = 0, cachedHeight = 0;
        
        public GpsDetailBackgroundView(Context ctx) {
            super(ctx);
            // A hardware layer is requested for this view, as for the other canvas views in this
            // file.
            setLayerType(LAYER_TYPE_HARDWARE, null);
            initPaints();
        }
        
        private void initPaints() {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(0xFF0D1B2A);
            
            glowPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The blur radii are fixed in dp while the circle radii scale with the view width, so
            // the glow softness stays the same across screen sizes.
            glowPaint1.setMaskFilter(new BlurMaskFilter(DisplayUtils.dp(80), BlurMaskFilter.Blur.NORMAL));
            
            glowPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPaint2.setMaskFilter(new BlurMaskFilter(DisplayUtils.dp(70), BlurMaskFilter.Blur.NORMAL));
            
            glowPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPaint3.setMaskFilter(new BlurMaskFilter(DisplayUtils.dp(60), BlurMaskFilter.Blur.NORMAL));
            
            bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }
        
        /**
         * Paints the base fill and three blurred circles. Each center and radius is a fraction of
         * the view size, so a 1000 px wide view gets a 400 px circle near the top-left, 350 px on
         * the right and 500 px at the bottom center.
         */
        private void renderCachedBackground(int width, int height) {
            // Recycle old bitmap before creating new one
            if (cachedBackground != null) {
                cachedBackground.recycle();
            }
            // ARGB_8888 uses 4 bytes per pixel, so a 1080×2000 view holds about 8.6 MB. This is
            // why old caches are recycled and not just dropped.
            cachedBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bgCanvas = new Canvas(cachedBackground);
            
            bgCanvas.drawRect(0, 0, width, height, backgroundPaint);
            
            glowPaint1.setColor(0x301565C0);
            bgCanvas.drawCircle(width * 0.1f, height * 0.15f, width * 0.4f, glowPaint1);
            
            glowPaint2.setColor(0x3500838F);
            bgCanvas.drawCircle(width * 0.85f, height * 0.4f, width * 0.35f, glowPaint2);
            
            glowPaint3.setColor(0x38004D40);
            bgCanvas.drawCircle(width * 0.5f, height * 0.9f, width * 0.5f, glowPaint3);
            
            // Recorded so onDraw can tell when the view has been resized and the cache must be
            // redrawn.
            cachedWidth = width;
            cachedHeight = height;
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            int width = getWidth();
            int height = getHeight();
            
            // Re-renders on first draw, after recycleBitmap, and after any size change. Otherwise
            // the cached bitmap is reused as is.
            if (cachedBackground == null || width != cachedWidth || height != cachedHeight) {
                renderCachedBackground(width, height);
            }
            
            // The cached bitmap is copied at its native size at the origin, so it covers the view
            // exactly.
            if (cachedBackground != null) {
                canvas.drawBitmap(cachedBackground, 0, 0, bitmapPaint);
            }
        }
        
        /**
         * Recycles the cached background bitmap.
         * Should be called when the view is no longer needed.
         */
        public void recycleBitmap() {
            // Setting the field to null after recycle() lets onDraw rebuild the cache, and keeps a
            // second call here from recycling the same bitmap twice.
            if (cachedBackground != null) {
                cachedBackground.recycle();
                cachedBackground = null;
            }
        }
    }
    
    // ===== BIG COMPASS VIEW =====
    
    private class BigCompassView extends View {
        /**
         * compassPaint draws both rings and ticks and is recolored per tick; textPaint draws the
         * N/E/S/W letters; needlePaint draws the fixed pointer and center dot.
         */
        private Paint compassPaint, textPaint, needlePaint;
        private float heading = 0f;
        /**
         * The smoothed heading that survives between calls. heading is set equal to it and is what
         * onDraw rotates by.
         */
        private float displayHeading = 0f;
        private RectF compassRect = new RectF();

        // Exponential smoothing — each heading update moves 50% toward the target direction
        private static final float SMOOTHING_FACTOR = 0.5f;
        
        public BigCompassView(Context ctx) {
            super(ctx);
            setLayerType(LAYER_TYPE_HARDWARE, null);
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
         * The gap to the target is wrapped into −180..180 so the card turns the short way, then
         * half the gap is applied. From 350° toward 10°, the raw gap is −340, which wraps to +20,
         * so displayHeading becomes 360, which normalizes to 0. The same target reached the next
         * step gives 5°.
         */
        public void setHeading(float heading) {
            // Smart interpolation: smooth through 360°/0° boundary
            float diff = heading - displayHeading;
            while (diff > 180) diff -= 360;
            while (diff < -180) diff += 360;
            
            // Each call closes half the remaining gap, so after n identical readings 1/2^n of the
            // original gap is left. How quickly the dial settles depends on how often updates
            // arrive.
            displayHeading += diff * SMOOTHING_FACTOR;
            
            // Normalize to 0-360
            while (displayHeading < 0) displayHeading += 360;
            while (displayHeading >= 360) displayHeading -= 360;
            
            // invalidate only schedules a redraw. Several calls before the next frame draw once,
            // using the last smoothed value.
            this.heading = displayHeading;
            invalidate();
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            int width = getWidth();
            int height = getHeight();
            float centerX = width / 2f;
            float centerY = height / 2f;
            // The dial uses the smaller dimension, less 12 dp, so the ring and its stroke stay
            // inside the view. At 900×600 px and 3 px per dp, the radius is 300 − 36 = 264 px.
            float radius = Math.min(width, height) / 2f - DisplayUtils.dp(12);
            
            // Outer ring
            compassPaint.setColor(0x50FFFFFF);
            // The stroke width set here also applies to the inner ring drawn just below.
            compassPaint.setStrokeWidth(DisplayUtils.dp(3));
            canvas.drawCircle(centerX, centerY, radius, compassPaint);
            
            // Inner ring
            compassPaint.setColor(0x25FFFFFF);
            canvas.drawCircle(centerX, centerY, radius * 0.85f, compassPaint);
            
            // Rotating ticks and cardinals
            canvas.save();
            // Turning the canvas by −heading spins the whole card so the current heading comes to
            // the top, under the fixed pointer drawn after restore.
            canvas.rotate(-heading, centerX, centerY);

            // Draw ticks every 5°
            for (int i = 0; i < 360; i += 5) {
                float tickLength;
                int tickColor;
                
                // The checks run from coarsest to finest, so each angle takes the first band it
                // fits. 90 is cardinal, 45 is major (multiple of 45 but not 90), 30 is minor
                // (multiple of 15), and 10 is small.
                if (i % 90 == 0) {
                    // Cardinal points (N, E, S, W)
                    tickLength = DisplayUtils.dp(16);
                    tickColor = COLOR_CARDINAL;
                } else if (i % 45 == 0) {
                    // Major ticks every 45°
                    tickLength = DisplayUtils.dp(12);
                    tickColor = 0xB0FFFFFF;
                } else if (i % 15 == 0) {
                    // Minor ticks every 15°
                    tickLength = DisplayUtils.dp(8);
                    tickColor = COLOR_TICK;
                } else {
                    // Small ticks every 5°
                    tickLength = DisplayUtils.dp(4);
                    tickColor = 0x40FFFFFF;
                }
                
                compassPaint.setColor(tickColor);
                // The stroke width is reset on every tick, because compassPaint is shared and the
                // cardinal ticks widen it.
                compassPaint.setStrokeWidth(i % 90 == 0 ? DisplayUtils.dp(3) : DisplayUtils.dp(1.5f));
                
                float innerRadius = radius - tickLength;
                // Subtracting 90 puts 0° at the top. With the y axis pointing down, cos(−90°) = 0
                // and sin(−90°) = −1, so i = 0 lands straight above the center and angles grow
                // clockwise.
                double angle = Math.toRadians(i - 90);
                float x1 = centerX + (float) Math.cos(angle) * innerRadius;
                float y1 = centerY + (float) Math.sin(angle) * innerRadius;
                float x2 = centerX + (float) Math.cos(angle) * radius;
                float y2 = centerY + (float) Math.sin(angle) * radius;
                
                canvas.drawLine(x1, y1, x2, y2, compassPaint);
                
                // Draw cardinal labels
                if (i % 90 == 0) {
                    // Every cardinal label uses the same branch. Only 0° changes its color, to
                    // COLOR_NORTH.
                    String label = "";
                    int labelColor = COLOR_CARDINAL;
                    
                    switch (i) {
                        case 0: label = "N"; labelColor = COLOR_NORTH; break;
                        case 90: label = "E"; break;
                        case 180: label = "S"; break;
                        case 270: label = "W"; break;
                    }
                    
                    textPaint.setColor(labelColor);
                    textPaint.setTextSize(DisplayUtils.dp(20));
                    
                    float labelRadius = radius - DisplayUtils.dp(32);
                    float labelX = centerX + (float) Math.cos(angle) * labelRadius;
                    // The letters are centered horizontally by the paint's alignment. Moving the
                    // baseline down 7 dp brings the 20 dp glyphs roughly level with their radial
                    // point.
                    float labelY = centerY + (float) Math.sin(angle) * labelRadius + DisplayUtils.dp(7);
                    
                    canvas.save();
                    // Rotating back by heading around each letter's own position cancels the card
                    // rotation, so the letters turn with the dial but stay upright.
                    canvas.rotate(heading, labelX, labelY);
                    canvas.drawText(label, labelX, labelY, textPaint);
                    canvas.restore();
                }
            }
            
            // Pairs with the save before the tick loop, so the pointer and center dot below are
            // drawn unrotated.
            canvas.restore();
            
            // Fixed heading indicator at top
            needlePaint.setColor(COLOR_ACCENT);
            // Drawn after the canvas is restored, so it stays at the top of the view and marks the
            // current heading while the card turns beneath it.
            Path pointer = new Path();
            pointer.moveTo(centerX, DisplayUtils.dp(6));
            pointer.lineTo(centerX - DisplayUtils.dp(12), DisplayUtils.dp(22));
            pointer.lineTo(centerX + DisplayUtils.dp(12), DisplayUtils.dp(22));
            pointer.close();
            canvas.drawPath(pointer, needlePaint);

            // Center dot
            needlePaint.setColor(0x60FFFFFF);
            canvas.drawCircle(centerX, centerY, DisplayUtils.dp(6), needlePaint);
        }
    }
    
    // ===== DEGREE ICON VIEW =====
    
    /**
     * Simple circle icon for degree symbol
     */
    private class DegreeIconView extends View {
        private Paint paint;
        /**
         * Only the stroke width uses this value. The circle itself is sized from the view's actual
         * width and height in onDraw.
         */
        private int size;
        
        public DegreeIconView(Context ctx, int size) {
            super(ctx);
            this.size = size;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The color is read once at construction, so a theme change shows only in the new
            // instances that buildContent creates.
            paint.setColor(COLOR_TEXT);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size * 0.15f);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = Math.min(getWidth(), getHeight()) * 0.35f;
            // The radius is 35% of the smaller side, and the center is lifted by 30% of that
            // radius so the ring sits high like a superscript. A 42 px view gives a 14.7 px radius
            // raised about 4.4 px.
            canvas.drawCircle(cx, cy - radius * 0.3f, radius, paint);
        }
    }
    
    // ===== BIG TILT GAUGE VIEW =====
    
    /**
     * For pitch: draws a circle that moves with the phone's tilt
     * For roll: draws a horizontal line that tilts
     */
    private class BigTiltGaugeView extends View {
        private Paint gaugePaint, indicatorPaint, glowPaint;
        /**
         * angle is pitch on the vertical gauge and roll on the roll gauge. secondaryAngle matters
         * only when isVertical is true.
         */
        private float angle = 0f;
        private float secondaryAngle = 0f; // roll, used when isVertical
        private boolean isVertical;
        
        public BigTiltGaugeView(Context ctx, boolean vertical) {
            super(ctx);
            this.isVertical = vertical;
            setLayerType(LAYER_TYPE_HARDWARE, null);
            initPaints();
        }
        
        private void initPaints() {
            gaugePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gaugePaint.setStyle(Paint.Style.STROKE);
            gaugePaint.setStrokeWidth(DisplayUtils.dp(2));
            gaugePaint.setStrokeCap(Paint.Cap.ROUND);
            
            indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            indicatorPaint.setStyle(Paint.Style.FILL);
            
            glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPaint.setStyle(Paint.Style.FILL);
        }
        
        public void setAngle(float angle) {
            // Clamps to ±60°, the full scale the drawing assumes. A reading of 75 draws as 60 and
            // −90 as −60.
            this.angle = Math.max(-60, Math.min(60, angle));
            invalidate();
        }
        
        public void setSecondaryAngle(float angle) {
            this.secondaryAngle = Math.max(-60, Math.min(60, angle));
            invalidate();
        }
        
        /**
         * Set both angles at once for vertical gauge to avoid multiple invalidations.
         * @param pitch The pitch angle (normally called 'angle' internally)
         * @param roll The roll angle (normally called 'secondaryAngle' internally)
         */
        public void setAngles(float pitch, float roll) {
            // Both values are clamped the same way as the single setters, and a single invalidate
            // covers both.
            this.angle = Math.max(-60, Math.min(60, pitch));
            this.secondaryAngle = Math.max(-60, Math.min(60, roll));
            invalidate();
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            int width = getWidth();
            int height = getHeight();
            float centerX = width / 2f;
            float centerY = height / 2f;
            // The gauge radius leaves 8 dp of margin. The indicator circle is one fifth of it, so
            // at a 200 px radius the dot has a 40 px radius.
            float radius = Math.min(width, height) / 2f - DisplayUtils.dp(8);
            float circleRadius = radius * 0.20f; // Unified circle size for both
            
            // Draw circular gauge background
            drawFullCircleGauge(canvas, centerX, centerY, radius);
            
            if (isVertical) {
                // Pitch gauge - circle moves freely based on pitch AND roll (2D tracking)
                // angle = pitch, secondaryAngle = roll
                // Positive pitch moves the circle up, positive roll moves it right.
                float maxCircleOffset = radius * 0.55f; // Max distance circle can move from center

                // Scale angles to pixel offsets. Both axes use the same maxCircleOffset
                // so one degree of tilt either way moves the circle the same distance.
                float pitchPixels = (angle / 60f) * maxCircleOffset;
                // ±60° maps linearly to ±maxCircleOffset. With radius 100, the offset is 55, so
                // pitch 30 gives 27.5 px and roll 60 gives 55 px.
                float rollPixels = (secondaryAngle / 60f) * maxCircleOffset;

                // Clamp to circular radius so diagonal (roll + pitch) keeps circle inside gauge
                float pixelDistance = (float) Math.sqrt(rollPixels * rollPixels + pitchPixels * pitchPixels);
                // The combined offset is limited to a circle, not a square. In the example above,
                // the distance is √(55² + 27.5²) ≈ 61.5, which exceeds 55, so both axes are scaled
                // by 0.894, giving roll 49.2 and pitch 24.6, and the direction is kept.
                if (pixelDistance > maxCircleOffset) {
                    float scale = maxCircleOffset / pixelDistance;
                    rollPixels *= scale;
                    pitchPixels *= scale;
                }

                // Compute position
                float x = centerX + rollPixels;
                // Screen y grows downward, so subtracting makes positive pitch move the dot up,
                // while positive roll moves it right.
                float y = centerY - pitchPixels;
                
                // Draw trailing glow for pitch gauge
                glowPaint.setColor(0x18007ACC);
                // The three halos are drawn largest and faintest first. Each smaller, more opaque
                // one paints over the last, so the glow fades outward around the dot.
                canvas.drawCircle(x, y, circleRadius * 2.2f, glowPaint);
                glowPaint.setColor(0x28007ACC);
                canvas.drawCircle(x, y, circleRadius * 1.7f, glowPaint);
                glowPaint.setColor(0x38007ACC);
                canvas.drawCircle(x, y, circleRadius * 1.4f, glowPaint);
                
                // Draw the moving circle
                indicatorPaint.setColor(COLOR_ACCENT);
                canvas.drawCircle(x, y, circleRadius, indicatorPaint);
                
                // Draw a lighter highlight dot for the circle
                indicatorPaint.setColor(0xB3FFFFFF);
                canvas.drawCircle(x - circleRadius * 0.25f, y - circleRadius * 0.25f, circleRadius * 0.35f, indicatorPaint);
                
                // Draw center crosshair for reference
                gaugePaint.setColor(0x60FFFFFF);
                gaugePaint.setStrokeWidth(DisplayUtils.dp(2));
                // The crosshair and ring below are drawn after the dot, so the center reference
                // stays visible when the dot sits over it.
                float crossSize = radius * 0.25f;
                canvas.drawLine(centerX - crossSize, centerY, centerX + crossSize, centerY, gaugePaint);
                canvas.drawLine(centerX, centerY - crossSize, centerX, centerY + crossSize, gaugePaint);
                
                // Draw small center circle
                gaugePaint.setColor(0x30FFFFFF);
                gaugePaint.setStrokeWidth(DisplayUtils.dp(1.5f));
                canvas.drawCircle(centerX, centerY, circleRadius * 1.3f, gaugePaint);
            } else {
                // Roll gauge: horizontal line that tilts + circle at center
                canvas.save();
                // Android rotates clockwise for positive degrees, so positive roll tips the line
                // and its marks clockwise. At the ±60 clamp the line turns no further.
                canvas.rotate(angle, centerX, centerY);
                
                // Draw horizontal reference line
                gaugePaint.setColor(0x50FFFFFF);
                gaugePaint.setStrokeWidth(DisplayUtils.dp(2));
                float lineLength = radius * 0.75f;
                canvas.drawLine(centerX - lineLength, centerY, centerX + lineLength, centerY, gaugePaint);
                
                // Draw center circle
                indicatorPaint.setColor(COLOR_ACCENT);
                canvas.drawCircle(centerX, centerY, circleRadius * 0.8f, indicatorPaint);
                
                // Draw decorative line ends
                gaugePaint.setColor(COLOR_ACCENT);
                gaugePaint.setStrokeWidth(DisplayUtils.dp(4));
                canvas.drawLine(centerX - radius * 0.5f, centerY, centerX - circleRadius, centerY, gaugePaint);
                canvas.drawLine(centerX + circleRadius, centerY, centerX + radius * 0.5f, centerY, gaugePaint);
                
                // Vertical center mark
                gaugePaint.setStrokeWidth(DisplayUtils.dp(3));
                // This stub points down from the center. Because it is drawn inside the rotated
                // canvas, it tilts with the line.
                canvas.drawLine(centerX, centerY + circleRadius * 0.5f, centerX, centerY + radius * 0.3f, gaugePaint);
                
                canvas.restore();
                
                // Fixed top indicator triangle
                indicatorPaint.setColor(0xFFFFFFFF);
                // Drawn after restore, so this marker stays at the top as a fixed reference
                // against the rotating line.
                Path triangle = new Path();
                triangle.moveTo(centerX, DisplayUtils.dp(3));                    // Tip
                triangle.lineTo(centerX - DisplayUtils.dp(7), DisplayUtils.dp(14)); // Base left
                triangle.lineTo(centerX + DisplayUtils.dp(7), DisplayUtils.dp(14)); // Base right
                triangle.close();
                canvas.drawPath(triangle, indicatorPaint);
            }
        }
        
        /**
         * Draws the shared backdrop of both gauges: two rings, 36 ticks and the text labels.
         * gaugePaint is reused throughout, so its color, width and style are set before each use.
         */
        private void drawFullCircleGauge(Canvas canvas, float cx, float cy, float radius) {
            // Main outer ring
            gaugePaint.setColor(0x35FFFFFF);
            gaugePaint.setStrokeWidth(DisplayUtils.dp(2.5f));
            canvas.drawCircle(cx, cy, radius, gaugePaint);
            
            // Inner subtle ring
            gaugePaint.setColor(0x20FFFFFF);
            canvas.drawCircle(cx, cy, radius * 0.85f, gaugePaint);
            
            // Draw degree ticks every 10° around entire circle
            for (int i = 0; i < 360; i += 10) {
                int color;
                // As in the compass, subtracting 90° puts i = 0 at the top and runs clockwise.
                double angle = (float) Math.toRadians(i - 90); // -90 to start at top
                float startRadius, endRadius;
                
                // The order decides the band. 0, 90, 180 and 270 are long cardinal ticks, with
                // only 0 in the accent color. 30, 60, 120 and so on are major ticks. The remaining
                // multiples of 10 are short minor ticks.
                if (i % 90 == 0) {
                    // Cardinal points (0, 90, 180, 270)
                    color = (i == 0) ? COLOR_ACCENT : 0xA0FFFFFF;
                    gaugePaint.setStrokeWidth(DisplayUtils.dp(3));
                    startRadius = radius * 0.72f;
                    endRadius = radius;
                } else if (i % 30 == 0) {
                    // Major ticks every 30°
                    color = 0x70FFFFFF;
                    gaugePaint.setStrokeWidth(DisplayUtils.dp(2));
                    startRadius = radius * 0.80f;
                    endRadius = radius * 0.95f;
                } else {
                    // Minor ticks every 10°
                    color = 0x40FFFFFF;
                    gaugePaint.setStrokeWidth(DisplayUtils.dp(1.5f));
                    startRadius = radius * 0.86f;
                    endRadius = radius * 0.95f;
                }
                
                gaugePaint.setColor(color);
                float x1 = cx + (float) Math.cos(angle) * startRadius;
                float y1 = cy + (float) Math.sin(angle) * startRadius;
                float x2 = cx + (float) Math.cos(angle) * endRadius;
                float y2 = cy + (float) Math.sin(angle) * endRadius;
                canvas.drawLine(x1, y1, x2, y2, gaugePaint);
            }
            
            // Text style for the gauge labels
            gaugePaint.setColor(0xB3FFFFFF);
            // Switched to FILL so the label glyphs are solid. It is switched back to STROKE at the
            // end.
            gaugePaint.setStyle(Paint.Style.FILL);
            gaugePaint.setTextSize(DisplayUtils.dp(14));
            gaugePaint.setTextAlign(Paint.Align.CENTER);
            gaugePaint.setTypeface(getCustomTypeface());
            
            // Labels at cardinal positions
            canvas.drawText("0", cx, cy - radius * 0.6f + DisplayUtils.dp(4), gaugePaint); // Top (0°)
            // The side signs are swapped between gauges. The pitch gauge shows "−" on the right
            // and "+" on the left and has no bottom label. The roll gauge shows "+" on the right,
            // "−" on the left, and a second "0" at the bottom.
            canvas.drawText(isVertical ? "-" : "+", cx + radius * 0.6f, cy + DisplayUtils.dp(4), gaugePaint); // Right (90°)
            if (!isVertical) canvas.drawText("0", cx, cy + radius * 0.6f + DisplayUtils.dp(4), gaugePaint); // Bottom (180°)
            canvas.drawText(isVertical ? "+" : "-", cx - radius * 0.6f, cy + DisplayUtils.dp(4), gaugePaint); // Left (270°)
            
            // gaugePaint is shared with onDraw's crosshair and ring. Without this reset, the pitch
            // gauge's small center circle would draw filled instead of outlined, and the next
            // frame's outer rings would fill too.
            gaugePaint.setStyle(Paint.Style.STROKE);
        }
    }
}
