/*
 * Builds a full-screen settings panel with three on/off switches for speed warnings: show, flash
 * and voice. The constructor creates a WarningSettings and a root FrameLayout, then buildContent
 * fills it with a header, a scrolling column of section titles and toggle rows, and bitmap icons.
 * Each toggle writes to WarningSettings before notifying the optional listener, which also
 * receives back-button taps. applyTheme rebuilds everything with freshly loaded colors, and
 * getView returns the root for the host to show.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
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
 * Settings panel for speed warnings
 */
public class settings_warnings_speed_limit implements Themeable {

    /**
     * Reused for views, strings and icon bitmaps on every rebuild.
     */
    private final Context context;
    private final FrameLayout rootLayout;
    /**
     * Holds the speed show, flash and voice values; each build reads them, so rebuilt switches
     * show the saved state.
     */
    private final WarningSettings settings;
    /**
     * Captured once at construction; when true the flash row shows the warnings_blink_led label
     * and the matching LED description.
     */
    private final boolean isT781;

    /**
     * Null until setListener; each callback checks it when the event happens, so late registration
     * still works.
     */
    private SpeedLimitWarningsListener listener;

    // Colors
    private int COLOR_ACCENT;
    /**
     * Set by loadThemeColors at the start of every build; the flash and voice icons and section
     * titles depend on COLOR_ACCENT being loaded first.
     */
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;

    // Toggle switches
    private ToggleSwitch flashToggle;
    /**
     * Fresh instances on every build, discarded together with the previous view tree.
     */
    private ToggleSwitch showToggle;
    private ToggleSwitch voiceToggle;

    // Listener interface
    public interface SpeedLimitWarningsListener {
        /**
         * Fired after WarningSettings already holds the new value.
         */
        void onFlashChanged(boolean enabled);
        void onShowChanged(boolean enabled);
        void onVoiceChanged(boolean enabled);
        void onBackTap();
    }

    /**
     * Calls AppTheme.dyn with a fixed ARGB value and the matching AppTheme getter for each color;
     * repeated per build so theme changes apply on rebuild.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF,      AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF,        AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF,    AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A,  AppTheme.background());
    }

    /**
     * The panel is complete when the constructor returns; setListener is expected afterwards.
     */
    public settings_warnings_speed_limit(Context context) {
        this.context = context;
        this.settings = new WarningSettings(context);
        this.isT781 = LicenseChecker.isT781();

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        buildContent();
    }

    @Override
    public void applyTheme() {
        buildContent();
    }

    private void buildContent() {
        loadThemeColors();
        // Without this, each rebuild would add another mainLayout on top of the old one.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        mainLayout.addView(createHeader());

        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height plus weight 1 makes the scroll area fill everything below the header.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        );
        scrollView.setLayoutParams(scrollParams);
        // Lets the content stretch to the viewport height when the rows are shorter.
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(16));

        // --- Display section ---
        TextView displayTitle = new TextView(context);
        displayTitle.setText(R.string.warnings_speed_display_section);
        displayTitle.setTextColor(COLOR_ACCENT);
        displayTitle.setTextSize(DisplayUtils.sp(15));
        displayTitle.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(displayTitle);
        LinearLayout.LayoutParams displayTitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The 8dp top margin here versus 20dp on the speed warning title sets the spacing between
        // the two sections.
        displayTitleParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(12));
        displayTitle.setLayoutParams(displayTitleParams);
        contentLayout.addView(displayTitle);

        // Initial state from storage; saving happens before notifying, so storage stays in step
        // even with no listener.
        showToggle = new ToggleSwitch(context, settings.isSpeedShowEnabled());
        showToggle.setOnToggleListener(isChecked -> {
            settings.setSpeedShowEnabled(isChecked);
            if (listener != null) {
                listener.onShowChanged(isChecked);
            }
        });

        contentLayout.addView(createToggleRow(
                context.getString(R.string.warnings_speed_show_in_speedo),
                context.getString(R.string.warnings_speed_show_in_speedo_desc),
                createSignIcon(),
                showToggle
        ));

        // --- Speed warning section ---
        TextView speedTitle = new TextView(context);
        speedTitle.setText(R.string.warnings_speed_section);
        speedTitle.setTextColor(COLOR_ACCENT);
        speedTitle.setTextSize(DisplayUtils.sp(15));
        speedTitle.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(speedTitle);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(0, DisplayUtils.dp(20), 0, DisplayUtils.dp(12));
        speedTitle.setLayoutParams(titleParams);
        contentLayout.addView(speedTitle);

        // One flag picks both strings, keeping label and description consistent.
        String flashLabel = isT781 ? context.getString(R.string.warnings_blink_led) : context.getString(R.string.warnings_flash_screen);
        String flashDesc = isT781 ? context.getString(R.string.warnings_speed_blink_led_desc) : context.getString(R.string.warnings_speed_flash_screen_desc);
        flashToggle = new ToggleSwitch(context, settings.isSpeedFlashEnabled());
        flashToggle.setOnToggleListener(isChecked -> {
            settings.setSpeedFlashEnabled(isChecked);
            if (listener != null) {
                listener.onFlashChanged(isChecked);
            }
        });

        contentLayout.addView(createToggleRow(
                flashLabel,
                flashDesc,
                createFlashIcon(),
                flashToggle
        ));

        voiceToggle = new ToggleSwitch(context, settings.isSpeedVoiceEnabled());
        voiceToggle.setOnToggleListener(isChecked -> {
            settings.setSpeedVoiceEnabled(isChecked);
            if (listener != null) {
                listener.onVoiceChanged(isChecked);
            }
        });

        contentLayout.addView(createToggleRow(
                context.getString(R.string.warnings_voice_warning),
                context.getString(R.string.warnings_voice_warning_desc),
                createVoiceIcon(),
                voiceToggle
        ));

        // ScrollView accepts only one direct child, so every row lives inside contentLayout.
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);
    }

    private LinearLayout createHeader() {
        // Back tap just notifies the listener; the panel does not close itself.
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        // Back button
        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackTap();
            }
        });
        header.addView(backButton);

        // Title
        TextView titleView = new TextView(context);
        titleView.setText(R.string.warnings_speed_limit);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(DisplayUtils.sp(18));
        titleView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleView);
        titleView.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        // Width 0 with weight 1 gives the title whatever header width the back button leaves.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        titleView.setLayoutParams(titleParams);
        header.addView(titleView);

        return header;
    }

    private LinearLayout createToggleRow(String title, String description, Drawable icon, ToggleSwitch toggle) {
        // Sends every row through SettingsCard.toggleRow with this panel's context.
        return SettingsCard.toggleRow(context, title, description, icon, toggle);
    }

    private Drawable createSignIcon() {
        // Draws a round sign with fixed red, white and black rather than theme colors, so this
        // icon looks the same after a theme rebuild.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float center = size / 2f;

        paint.setStyle(Paint.Style.FILL);

        paint.setColor(0xFFE53935);
        // At size 40 the red disc has radius 16 and the white disc radius 12, leaving a red ring 4
        // wide.
        canvas.drawCircle(center, center, size * 0.4f, paint);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(center, center, size * 0.3f, paint);

        paint.setColor(Color.BLACK);
        // Text size is 34% of size, 13.6 at size 40, so "50" fits inside the white disc.
        paint.setTextSize(size * 0.34f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the middle of the glyph box sits on center; with ascent -12 and
        // descent 3, textY is 20 + 4.5 = 24.5.
        float textY = center - (fm.ascent + fm.descent) / 2f;

        canvas.drawText("50", center, textY, paint);

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createFlashIcon() {
        // Filled six-point bolt path; at size 40, boltWidth is 10 and boltHeight 16.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.FILL);

        float center = size / 2f;
        float boltWidth = size * 0.25f;
        float boltHeight = size * 0.4f;

        android.graphics.Path boltPath = new android.graphics.Path();
        // At size 40 the outline goes (22,4), (10,23.2), (19,23.2), (16,36), (30,16.8), (21,16.8),
        // then close() returns to the top.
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

    private Drawable createVoiceIcon() {
        // Speaker box and cone filled first, then three stroked arcs in the accent color.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.FILL);

        float center = size / 2f;
        float speakerSize = size * 0.3f;

        // At size 40, speakerSize is 12 and the box covers x 8 to 15.2, y 14 to 26.
        canvas.drawRect(center - speakerSize, center - speakerSize/2, center - speakerSize + size * 0.18f, center + speakerSize/2, paint);

        android.graphics.Path cone = new android.graphics.Path();
        cone.moveTo(center - speakerSize + size * 0.18f, center - speakerSize/2);
        // The cone widens from the box edge to a vertical front at x 22 spanning y 8 to 32.
        cone.lineTo(center + size * 0.05f, center - speakerSize);
        cone.lineTo(center + size * 0.05f, center + speakerSize);
        cone.lineTo(center - speakerSize + size * 0.18f, center + speakerSize/2);
        cone.close();
        canvas.drawPath(cone, paint);

        // Stroke style is set only after the filled shapes so the waves render as lines.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        for (int i = 0; i < 3; i++) {
            // Radii 4.8, 7.6 and 10.4 at size 40, growing 7% of size per step, centered at x 22.
            float waveRadius = size * (0.12f + i * 0.07f);
            RectF waveRect = new RectF(
                    center + size * 0.05f - waveRadius,
                    center - waveRadius,
                    center + size * 0.05f + waveRadius,
                    center + waveRadius
            );
            // A -45 degree start and 90 degree sweep put each arc on the right, opening away from
            // the speaker; false leaves out the lines to the center.
            canvas.drawArc(waveRect, -45, 90, false, paint);
        }

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
    }

    private Typeface getCustomTypeface() {
        // Bold face used for the header title and both section titles.
        return FontCache.getBold(context);
    }

    public void setListener(SpeedLimitWarningsListener listener) {
        // May be called at any time; null disables callbacks, since every call site checks for
        // null.
        this.listener = listener;
    }

    public View getView() {
        // Stays the same FrameLayout across rebuilds, which only replace its children.
        return rootLayout;
    }
}
