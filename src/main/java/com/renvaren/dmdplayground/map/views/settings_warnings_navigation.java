/*
 * Builds a navigation-warnings settings screen entirely in code: a header with a back button and
 * title, then a scrolling list of three toggle rows for nav voice, flash and dead reckoning, each
 * with a hand-drawn icon. All toggle changes and back taps go out through
 * NavigationWarningsListener. Only the flash toggle is also read from and written to
 * WarningSettings; nav voice and dead reckoning start from constructor values and rely on the
 * listener to act on changes. applyTheme rebuilds the whole view tree inside the same root
 * FrameLayout and carries the two non-persisted toggle states across the rebuild.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.alerts.WarningSettings;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.SettingsCard;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

/**
 * Navigation warnings settings panel.
 * Contains nav voice, flash, and dead reckoning toggle settings.
 */
public class settings_warnings_navigation implements Themeable {

    /**
     * Each callback site checks the listener field when the event happens, so events before
     * setListener (or with a null listener) are simply dropped.
     */
    public interface NavigationWarningsListener {
        void onBackTap();
        void onFlashChanged(boolean enabled);
        void onNavVoiceChanged(boolean enabled);
        void onDeadReckoningChanged(boolean enabled);
    }

    /**
     * Fixed at construction; the first build starts the dead reckoning toggle from this value,
     * and applyTheme carries the toggle's shown state over a rebuild.
     */
    private final boolean deadReckoningEnabled;
    /**
     * Seeds the nav voice toggle on every build; setNavVoiceEnabled changes the toggle but not
     * this field, which is why applyTheme saves the toggle's state rather than trusting this
     * value.
     */
    private final boolean navVoiceEnabled;
    /**
     * Read once at construction and used only to pick the flash row's title and description
     * strings.
     */
    private final boolean isT781;
    private final Context context;
    /**
     * Only the flash toggle goes through this; it supplies the start state on each build and
     * stores each change.
     */
    private final WarningSettings settings;
    /**
     * getView hands out this one container; buildContent clears and refills it, so a reference
     * taken earlier stays valid after a theme change.
     */
    private final FrameLayout rootLayout;
    private NavigationWarningsListener listener;
    /**
     * Each toggle field is replaced by a new instance on every buildContent; the previous ones are
     * detached with the old views.
     */
    private ToggleSwitch flashToggle;
    private ToggleSwitch deadReckoningToggle;
    private ToggleSwitch navVoiceToggle;

    /**
     * Refreshed at the start of every buildContent, so the header, section label and icon methods
     * must only run after loadThemeColors in that method.
     */
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;

    /**
     * Each color is resolved by AppTheme.dyn from a fixed ARGB int and the current theme's value;
     * the results tint the background, text and every drawn icon.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(-16730881, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(-1, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(-1275068417, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(-15066582, AppTheme.background());
    }

    public settings_warnings_navigation(Context context, boolean deadReckoningEnabled, boolean navVoiceEnabled) {
        this.context = context;
        this.settings = new WarningSettings(context);
        this.isT781 = LicenseChecker.isT781();
        this.deadReckoningEnabled = deadReckoningEnabled;
        this.navVoiceEnabled = navVoiceEnabled;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Building here means getView returns a populated view straight away and the toggle fields
        // are non-null from then on.
        buildContent();
    }

    /**
     * Saves the live nav voice and dead reckoning states, rebuilds, then pushes them back.
     * Example: built with nav voice on, user switched it off; the rebuild creates it on from
     * navVoiceEnabled and setOn(false) restores off. Flash needs no save because the rebuild
     * re-reads it from settings. The null fallbacks only apply if no build has run, which the
     * constructor prevents.
     */
    @Override
    public void applyTheme() {
        // Save current nav voice state before rebuild
        boolean navVoiceOn = navVoiceToggle != null ? navVoiceToggle.isOn() : navVoiceEnabled;
        boolean deadReckoningOn = deadReckoningToggle != null ? deadReckoningToggle.isOn() : deadReckoningEnabled;
        buildContent();
        if (deadReckoningToggle != null) {
            deadReckoningToggle.setOn(deadReckoningOn);
        }
        // Restore nav voice toggle after rebuild
        if (navVoiceToggle != null) {
            navVoiceToggle.setOn(navVoiceOn);
        }
    }

    private void buildContent() {
        loadThemeColors();
        // Clearing first keeps repeated builds from stacking a second header and list under the
        // first.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainContainer = new LinearLayout(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mainContainer.addView(createHeader());

        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 makes the scroll view take exactly the height left below the
        // header.
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        scrollView.setLayoutParams(scrollViewParams);
        // Stretches the content to the viewport height when the three rows are shorter than the
        // screen.
        scrollView.setFillViewport(true);

        LinearLayout contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(16));

        TextView sectionLabel = new TextView(context);
        sectionLabel.setText(R.string.warnings_nav_section);
        sectionLabel.setTextColor(COLOR_ACCENT);
        sectionLabel.setTextSize(DisplayUtils.sp(15f));
        sectionLabel.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(sectionLabel);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(12));
        sectionLabel.setLayoutParams(labelParams);
        contentContainer.addView(sectionLabel);

        // Nav voice toggle
        navVoiceToggle = new ToggleSwitch(context, navVoiceEnabled);
        // Nav voice changes are only forwarded, not stored here; the caller must persist them if
        // needed.
        navVoiceToggle.setOnToggleListener(enabled -> {
            if (listener != null) listener.onNavVoiceChanged(enabled);
        });
        LinearLayout navVoiceRow = createToggleRow(
                context.getString(R.string.warnings_nav_voice),
                context.getString(R.string.warnings_nav_voice_desc),
                createNavVoiceIcon(),
                navVoiceToggle
        );
        contentContainer.addView(navVoiceRow);

        // Flash toggle (label differs by device)
        String flashTitle = isT781
                ? context.getString(R.string.warnings_blink_led)
                : context.getString(R.string.warnings_flash_screen);
        String flashDesc = isT781
                ? context.getString(R.string.warnings_blink_led_desc)
                : context.getString(R.string.warnings_flash_screen_desc);

        // The stored value is written before the listener runs, so a listener that reads
        // WarningSettings already sees the new flash state.
        flashToggle = new ToggleSwitch(context, settings.isNavFlashEnabled());
        flashToggle.setOnToggleListener(enabled -> {
            settings.setNavFlashEnabled(enabled);
            if (listener != null) listener.onFlashChanged(enabled);
        });
        LinearLayout flashRow = createToggleRow(
                flashTitle,
                flashDesc,
                createFlashIcon(),
                flashToggle
        );
        contentContainer.addView(flashRow);

        // Starts from the constructor value on every build; applyTheme then overrides it with the
        // state shown before the rebuild.
        deadReckoningToggle = new ToggleSwitch(context, deadReckoningEnabled);
        deadReckoningToggle.setOnToggleListener(enabled -> {
            if (listener != null) listener.onDeadReckoningChanged(enabled);
        });
        LinearLayout deadReckoningRow = createToggleRow(
                context.getString(R.string.warnings_dead_reckoning),
                context.getString(R.string.warnings_dead_reckoning_desc),
                createTunnelIcon(),
                deadReckoningToggle
        );
        contentContainer.addView(deadReckoningRow);

        scrollView.addView(contentContainer);
        mainContainer.addView(scrollView);

        rootLayout.addView(mainContainer);
    }

    /**
     * Uses COLOR_TEXT, so it must be called after loadThemeColors; the back button reports through
     * onBackTap only when a listener is set.
     */
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(backButton);

        TextView title = new TextView(context);
        title.setText(R.string.warnings_navigation);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18f));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        // Zero width with weight 1 lets the title fill the row width left after the back button.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        title.setLayoutParams(titleParams);
        header.addView(title);

        return header;
    }

    private LinearLayout createToggleRow(String title, String description, Drawable icon, ToggleSwitch toggle) {
        return SettingsCard.toggleRow(context, title, description, icon, toggle);
    }

    /**
     * Draws a filled six-point bolt around the square's center. For a 40 px size: center 20,
     * boltWidth 10, boltHeight 16, giving points (22,4), (10,23.2), (19,23.2), (16,36), (30,16.8),
     * (21,16.8) before closing.
     */
    private Drawable createFlashIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.FILL);

        float center = size / 2f;
        float boltWidth = size * 0.25f;
        float boltHeight = size * 0.4f;
        Path boltPath = new Path();
        boltPath.moveTo(center + boltWidth * 0.2f, center - boltHeight);
        boltPath.lineTo(center - boltWidth, center + boltHeight * 0.2f);
        boltPath.lineTo(center - boltWidth * 0.1f, center + boltHeight * 0.2f);
        boltPath.lineTo(center - boltWidth * 0.4f, center + boltHeight);
        boltPath.lineTo(center + boltWidth, center - boltHeight * 0.2f);
        boltPath.lineTo(center + boltWidth * 0.1f, center - boltHeight * 0.2f);
        boltPath.close();
        canvas.drawPath(boltPath, paint);

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Strokes a tunnel arch with a dot inside. For 40 px: left 8.8, right 31.2, top 9.6, bottom
     * 32, mid 20.8; the oval runs from y 9.6 to 32, so its vertical center is mid and the 180° arc
     * starting at 180° joins the two side lines at (8.8,20.8) and (31.2,20.8). The dot sits at
     * (20,27.2) with radius 2.8.
     */
    private Drawable createTunnelIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.09f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float left = size * 0.22f;
        float right = size * 0.78f;
        float top = size * 0.24f;
        float bottom = size * 0.80f;
        float mid = (top + bottom) / 2f;

        Path archPath = new Path();
        archPath.moveTo(left, bottom);
        archPath.lineTo(left, mid);
        // mid * 2 - top mirrors top around mid, making the oval's center line equal mid so the arc
        // starts exactly where the left line ends.
        RectF oval = new RectF(left, top, right, mid * 2 - top);
        archPath.arcTo(oval, 180f, 180f);
        archPath.lineTo(right, bottom);
        canvas.drawPath(archPath, paint);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(COLOR_ACCENT);
        fillPaint.setStyle(Paint.Style.FILL);
        float dotRadius = size * 0.07f;
        canvas.drawCircle(size / 2f, bottom - size * 0.12f, dotRadius, fillPaint);

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Strokes a right-facing megaphone with two sound arcs. For 40 px: cx 15.2, cy 20, coneLen
     * 5.6, coneH 5.2; the body spans x 9.6 to 16.88 at half-height 5.2, flaring to x 24.16 at
     * half-height 11.44.
     */
    private Drawable createNavVoiceIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.07f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Cone (megaphone) pointing right
        float cx = size * 0.38f;
        float cy = size / 2f;
        float coneLen = size * 0.14f;
        float coneH = size * 0.13f;
        Path cone = new Path();
        cone.moveTo(cx - coneLen, cy - coneH);
        cone.lineTo(cx + coneLen * 0.3f, cy - coneH);
        cone.lineTo(cx + coneLen * 1.6f, cy - coneH * 2.2f);
        cone.lineTo(cx + coneLen * 1.6f, cy + coneH * 2.2f);
        cone.lineTo(cx + coneLen * 0.3f, cy + coneH);
        cone.lineTo(cx - coneLen, cy + coneH);
        cone.close();
        canvas.drawPath(cone, paint);

        // Sound arcs
        float arcOriginX = cx + coneLen * 2.2f;
        float arc1W = size * 0.10f;
        float arc1H = size * 0.14f;
        canvas.drawArc(new RectF(arcOriginX - arc1W, cy - arc1H, arcOriginX + arc1W, cy + arc1H),
                -50f, 100f, false, paint);
        float arc2W = size * 0.04f;
        float arc2H = size * 0.26f;
        // The second oval is asymmetric, 1.6 px left of the origin and 8.8 px right at 40 px, so
        // its right edge bulges further out than the first arc.
        canvas.drawArc(new RectF(arcOriginX - arc2W, cy - arc2H, arcOriginX + size * 0.22f, cy + arc2H),
                -50f, 100f, false, paint);

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
    }

    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    /**
     * May be called at any time; every callback reads this field when it fires rather than
     * capturing it.
     */
    public void setListener(NavigationWarningsListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the current toggle, not navVoiceEnabled; the value survives applyTheme because
     * that method reads the toggle before rebuilding.
     */
    public void setNavVoiceEnabled(boolean enabled) {
        if (navVoiceToggle != null) {
            navVoiceToggle.setOn(enabled);
        }
    }

    /**
     * Always the same FrameLayout built in the constructor, whose children are swapped on each
     * rebuild.
     */
    public View getView() {
        return rootLayout;
    }
}
