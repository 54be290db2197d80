/*
 * Builds, in code, a settings screen where the user picks one of five orientation lock modes,
 * shown as rows with a drawn icon, a title and a checkmark on the selected row. The constructor
 * and applyTheme both go through buildContent, which reloads theme colors, rereads the current
 * mode from OrientationUtils and rebuilds the whole view tree inside one root FrameLayout that
 * getView returns. Tapping a row runs selectMode, which restyles the five stored row references in
 * place and then passes the mode string to the listener; the back button calls onBackTap.
 * refreshSelection resyncs the highlight with OrientationUtils without calling the listener.
 */
package com.renvaren.dmdplayground.views;

import static com.renvaren.dmdplayground.utils.DisplayUtils.dp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.OrientationUtils;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Screen for selecting orientation lock mode (Sensor, Portrait, Landscape and their reverse variants)
 */
public class settings_orientation_lock implements Themeable {

    /**
     * Callbacks to the host screen. onOrientationChanged receives one of the five mode keys used
     * below ("sensor", "portrait", "reverse_portrait", "landscape", "reverse_landscape"); this
     * class only reports the choice.
     */
    public interface OrientationLockListener {
        void onBackTap();
        void onOrientationChanged(String mode);
    }

    private final Context context;
    /**
     * Created once in the constructor and kept for the object's lifetime, so the View returned by
     * getView stays valid across theme rebuilds; only its children are replaced.
     */
    private final FrameLayout rootLayout;
    /**
     * Stays null until setListener is called, and every callback site checks for null, so taps
     * before then change the highlight but report nothing.
     */
    private OrientationLockListener listener;

    // Theme colors
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;
    private int COLOR_SELECTED;

    /**
     * Must run before any view or drawable is built, because the colors are copied into paints and
     * backgrounds at creation time; views built earlier keep their old colors.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
        COLOR_SELECTED = AppTheme.dyn(0x6000B4FF, AppTheme.selected());
    }

    // Current orientation mode
    private String currentMode;

    // References for updating visuals
    private LinearLayout sensorOption;
    /**
     * These row references are reassigned on each buildContent, so selectMode and refreshSelection
     * always restyle the rows currently attached to rootLayout.
     */
    private LinearLayout portraitOption;
    private LinearLayout reversePortraitOption;
    private LinearLayout landscapeOption;
    private LinearLayout reverseLandscapeOption;

    public settings_orientation_lock(Context context) {
        this.context = context;
        // Read before the first build; buildContent reads it again, so this assignment only
        // matters if something used currentMode before that call.
        this.currentMode = OrientationUtils.getCurrentMode();
        this.rootLayout = new FrameLayout(context);
        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        buildContent();
    }

    @Override
    public void applyTheme() {
        // The theme is applied by rebuilding the whole tree rather than recoloring views, since
        // the option icons and checkmarks are bitmaps with the accent color already drawn into
        // them.
        buildContent();
    }

    private void buildContent() {
        loadThemeColors();
        // Rereading the mode here means a theme rebuild also picks up a mode that changed
        // elsewhere since the last build.
        currentMode = OrientationUtils.getCurrentMode();
        // Clearing first keeps repeated rebuilds from stacking old layouts under the new one.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mainLayout.addView(createHeader());

        ScrollView scrollView = new BottomFadeScrollView(context);

        com.renvaren.dmdplayground.utils.DisplayUtils.styleScrollbar(scrollView);
        // Height 0 with weight 1 makes the scroll area take all vertical space left below the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1));
        // Stretches the content to at least the viewport height, so the background and layout stay
        // filled even when the five rows are shorter than the screen.
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(16), dp(8), dp(16), dp(16));

        LinearLayout optionsCard = new LinearLayout(context);
        optionsCard.setOrientation(LinearLayout.VERTICAL);
        optionsCard.setBackground(createCardBackground());
        optionsCard.setPadding(dp(4), dp(4), dp(4), dp(4));

        // Each row's selected state is decided by string equality with currentMode; if currentMode
        // matches none of the five keys, no row is highlighted or checked.
        sensorOption = createOptionItem(
                context.getString(R.string.orientation_sensor),
                "sensor",
                "sensor".equals(currentMode));
        optionsCard.addView(sensorOption);

        portraitOption = createOptionItem(
                context.getString(R.string.orientation_portrait),
                "portrait",
                "portrait".equals(currentMode));
        optionsCard.addView(portraitOption);

        reversePortraitOption = createOptionItem(
                context.getString(R.string.orientation_reverse_portrait),
                "reverse_portrait",
                "reverse_portrait".equals(currentMode));
        optionsCard.addView(reversePortraitOption);

        landscapeOption = createOptionItem(
                context.getString(R.string.orientation_landscape),
                "landscape",
                "landscape".equals(currentMode));
        optionsCard.addView(landscapeOption);

        reverseLandscapeOption = createOptionItem(
                context.getString(R.string.orientation_reverse_landscape),
                "reverse_landscape",
                "reverse_landscape".equals(currentMode));
        optionsCard.addView(reverseLandscapeOption);

        contentLayout.addView(optionsCard);

        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(
                com.renvaren.dmdplayground.utils.DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backButton);
        // The back tap is ignored until a listener is set; this class does not close or hide
        // itself.
        backButton.setOnClickListener(v -> {
            if (listener != null)
                listener.onBackTap();
        });
        header.addView(backButton);

        TextView titleText = new TextView(context);
        titleText.setText(R.string.orientation_lock);
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(com.renvaren.dmdplayground.utils.DisplayUtils.sp(18f));
        titleText.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(titleText);
        titleText.setPadding(dp(12), 0, 0, 0);
        // Zero width with weight 1 lets the title take all header space left after the back
        // button.
        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        titleText.setLayoutParams(paramsTitle);
        header.addView(titleText);

        return header;
    }

    /**
     * Builds one row. Its children are always in this order: icon at index 0, title at index 1,
     * and a checkmark at index 2 only when selected. updateOptionVisuals relies on that order to
     * find the checkmark.
     */
    private LinearLayout createOptionItem(String title, String mode, boolean selected) {
        LinearLayout option = new LinearLayout(context);
        option.setOrientation(LinearLayout.HORIZONTAL);
        option.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(64));
        // Fixed 64dp height plus small margins keeps the five rows evenly spaced inside the card's
        // 4dp padding.
        params.setMargins(dp(4), dp(2), dp(4), dp(2));
        option.setLayoutParams(params);
        option.setPadding(dp(12), dp(8), dp(12), dp(8));

        option.setBackground(createOptionBackground(selected));
        option.setClickable(true);

        // Icon for the mode
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(createOrientationOptionIcon(mode));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dp(40),
                dp(40));
        iconParams.setMargins(0, 0, dp(16), 0);
        iconView.setLayoutParams(iconParams);
        option.addView(iconView);

        // Title text
        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(com.renvaren.dmdplayground.utils.DisplayUtils.sp(18f));
        titleText.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(titleText);
        // The weighted title pushes the checkmark, when present, to the row's right edge.
        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        titleText.setLayoutParams(paramsTitle);
        option.addView(titleText);

        // Checkmark (only if selected)
        if (selected) {
            ImageView checkIcon = new ImageView(context);
            checkIcon.setImageDrawable(createCheckIcon());
            checkIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
            option.addView(checkIcon);
        }

        // The lambda captures this row's mode key, so each row always reports its own key no
        // matter how the selection changes later.
        option.setOnClickListener(v -> selectMode(mode));
        com.renvaren.dmdplayground.utils.DisplayUtils.applyTapFeedback(option);

        return option;
    }

    /**
     * Handles a tap. Tapping the row that is already selected does nothing and sends no callback.
     * Otherwise currentMode is updated first, then all five rows are restyled, and only then is
     * the listener told.
     */
    private void selectMode(String mode) {
        // mode is always one of the literal keys passed by createOptionItem, so it is never null
        // here.
        if (mode.equals(currentMode)) {
            return;
        }
        currentMode = mode;

        // Update visuals
        updateOptionVisuals(sensorOption, "sensor".equals(mode));
        updateOptionVisuals(portraitOption, "portrait".equals(mode));
        updateOptionVisuals(reversePortraitOption, "reverse_portrait".equals(mode));
        updateOptionVisuals(landscapeOption, "landscape".equals(mode));
        updateOptionVisuals(reverseLandscapeOption, "reverse_landscape".equals(mode));

        if (listener != null) {
            listener.onOrientationChanged(mode);
        }
    }

    /**
     * Resets a row to the selected or unselected look. It first drops any existing checkmark, then
     * adds a fresh one if selected, so calling it repeatedly never leaves two checkmarks.
     */
    private void updateOptionVisuals(LinearLayout option, boolean selected) {
        option.setBackground(createOptionBackground(selected));

        // Remove checkmark if exists
        int childCount = option.getChildCount();
        // Icon and title are always the first two children, so a third child can only be the
        // checkmark; the instanceof test is an extra guard on the last child.
        if (childCount > 2) {
            View lastChild = option.getChildAt(childCount - 1);
            if (lastChild instanceof ImageView) {
                option.removeViewAt(childCount - 1);
            }
        }

        // Add checkmark if selected
        if (selected) {
            ImageView checkIcon = new ImageView(context);
            checkIcon.setImageDrawable(createCheckIcon());
            checkIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
            option.addView(checkIcon);
        }
    }

    /**
     * For use when the mode may have changed outside this screen. It updates only the highlight
     * and never calls onOrientationChanged, so the host is not told about a change it made itself.
     */
    public void refreshSelection() {
        String newMode = OrientationUtils.getCurrentMode();
        // Skips the restyle when nothing changed, which avoids needlessly recreating the checkmark
        // bitmap.
        if (!newMode.equals(currentMode)) {
            currentMode = newMode;
            updateOptionVisuals(sensorOption, "sensor".equals(newMode));
            updateOptionVisuals(portraitOption, "portrait".equals(newMode));
            updateOptionVisuals(reversePortraitOption, "reverse_portrait".equals(newMode));
            updateOptionVisuals(landscapeOption, "landscape".equals(newMode));
            updateOptionVisuals(reverseLandscapeOption, "reverse_landscape".equals(newMode));
        }
    }

    /**
     * Draws a two-segment tick stroked in the accent color, with points given as fractions of the
     * square. For a 24px square the path runs (4.8, 12) to (9.6, 16.8) to (19.2, 7.2): a short
     * stroke down-right, then a longer one up-right.
     */
    private Drawable createCheckIcon() {
        int size = dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        Path checkPath = new Path();
        checkPath.moveTo(size * 0.2f, size * 0.5f);
        checkPath.lineTo(size * 0.4f, size * 0.7f);
        checkPath.lineTo(size * 0.8f, size * 0.3f);
        canvas.drawPath(checkPath, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createOrientationOptionIcon(String mode) {
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // After translating to the center, every shape below is drawn in coordinates around (0,
        // 0), so rotations pivot on the icon's center and the shapes stay centered.
        float center = size / 2f;
        canvas.save();
        canvas.translate(center, center);

        // Half-width and half-height of the phone outline. For a 100px bitmap, w = 22 and h = 36,
        // giving a 44x72 portrait rectangle; the landscape cases swap them to get 72x44.
        float w = size * 0.22f;
        float h = size * 0.36f;

        switch (mode) {
            case "portrait":
                // Vertical Rect with label
                canvas.drawRoundRect(new RectF(-w, -h, w, h), dp(3), dp(3), paint);
                // Tiny "lock" bar at top
                canvas.drawLine(-w * 0.4f, -h + dp(3), w * 0.4f, -h + dp(3), paint);
                break;
            case "reverse_portrait":
                // Vertical Rect with label (flipped)
                canvas.rotate(180);
                // Because the rotation pivots on the translated origin, the rectangle is the same
                // as in portrait; only the bar moves to the other end.
                canvas.drawRoundRect(new RectF(-w, -h, w, h), dp(3), dp(3), paint);
                // Bar drawn at top, shows at bottom after rotation
                canvas.drawLine(-w * 0.4f, -h + dp(3), w * 0.4f, -h + dp(3), paint);
                break;
            case "landscape":
                // Horizontal Rect with label
                canvas.drawRoundRect(new RectF(-h, -w, h, w), dp(3), dp(3), paint);
                // Tiny "lock" bar at top
                canvas.drawLine(-h * 0.4f, -w + dp(3), h * 0.4f, -w + dp(3), paint);
                break;
            case "reverse_landscape":
                // Horizontal Rect with label (flipped)
                canvas.rotate(180);
                canvas.drawRoundRect(new RectF(-h, -w, h, w), dp(3), dp(3), paint);
                // Bar drawn at top, shows at bottom after rotation
                canvas.drawLine(-h * 0.4f, -w + dp(3), h * 0.4f, -w + dp(3), paint);
                break;
            // Covers "sensor" and any key not listed above, so an unrecognized mode still gets the
            // circular-arrow icon.
            default:
                // Sensor - Circular Arrow
                float r = size * 0.28f;
                // Android measures arc angles clockwise from the positive x axis, and y points
                // down here, so the arc starts at lower right (45), sweeps through the bottom,
                // left and top, and ends at upper right (315). This leaves a 90-degree gap on the
                // right.
                canvas.drawArc(new RectF(-r, -r, r, r), 45, 270, false, paint);
                float arrowSize = size * 0.1f;
                // Arc start point: about (0.707r, 0.707r), the lower-right end of the arc, where
                // the arrowhead is placed.
                float ax = (float) Math.cos(Math.toRadians(45)) * r;
                float ay = (float) Math.sin(Math.toRadians(45)) * r;
                Path arrowPath = new Path();
                // The two arrowhead strokes both meet at (ax, ay) and reach back up and to the
                // left. The 0.3 factor makes them asymmetric so the head slants along the curve.
                arrowPath.moveTo(ax - arrowSize, ay - arrowSize * 0.3f);
                arrowPath.lineTo(ax, ay);
                arrowPath.lineTo(ax - arrowSize * 0.3f, ay - arrowSize);
                canvas.drawPath(arrowPath, paint);
                break;
        }

        // Undoes the translate and any 180-degree rotation. The bitmap is complete at this point
        // and the canvas is not reused.
        canvas.restore();
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(dp(12));
        return bg;
    }

    private GradientDrawable createOptionBackground(boolean selected) {
        GradientDrawable bg = new GradientDrawable();
        // Unselected rows are fully transparent, so the shared card background shows through them;
        // only the selected row gets the tinted fill.
        bg.setColor(selected ? COLOR_SELECTED : 0x00000000);
        bg.setCornerRadius(dp(8));
        return bg;
    }

    private Typeface getCustomTypeface() {
        return com.renvaren.dmdplayground.utils.FontCache.getBold(context);
    }

    /**
     * Can be replaced at any time; later taps report to the newest listener, and null turns
     * reporting off.
     */
    public void setListener(OrientationLockListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the same root FrameLayout on every call, so the host can attach it once and keep it
     * through applyTheme rebuilds.
     */
    public View getView() {
        return rootLayout;
    }

}
