/*
 * Builds a full-screen settings panel with three on/off switches for speed camera warnings: show,
 * flash and voice. The constructor creates a WarningSettings and a root FrameLayout, then
 * buildContent fills it with a header, a scrolling column of section titles and toggle rows, and
 * icons drawn onto bitmaps in the current accent color. Each toggle saves its new value to
 * WarningSettings first and then forwards it to the optional listener, which also receives
 * back-button taps. applyTheme rebuilds the whole tree so colors follow the theme, and getView
 * hands the root to the host.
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
 * Settings panel for speed camera warnings
 */
public class settings_warnings_speed_cameras implements Themeable {

    /**
     * Kept for creating views, reading strings and building icon bitmaps on every rebuild.
     */
    private final Context context;
    private final FrameLayout rootLayout;
    /**
     * Both source and store of the three toggle values; each build reads the current values from
     * it, so rebuilt toggles show what was last saved.
     */
    private final WarningSettings settings;
    /**
     * Read once in the constructor; a theme rebuild does not check it again. When true, the flash
     * row uses the warnings_blink_led strings instead of the flash-screen strings.
     */
    private final boolean isT781;

    /**
     * Stays null until setListener is called. Every callback checks it at event time, so a
     * listener set after construction still receives later taps.
     */
    private SpeedCameraWarningsListener listener;

    // Colors
    private int COLOR_ACCENT;
    /**
     * Reassigned by loadThemeColors at the start of each build; the icons and section titles read
     * COLOR_ACCENT, so they must be created after that call.
     */
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;

    // Toggle switches
    private ToggleSwitch flashToggle;
    /**
     * Replaced by new instances on every build; the previous ones go away with the old view tree.
     */
    private ToggleSwitch showToggle;
    private ToggleSwitch voiceToggle;

    // Listener interface
    public interface SpeedCameraWarningsListener {
        /**
         * Each change callback fires after the value is already written to WarningSettings, so a
         * handler that reads the settings sees the new state.
         */
        void onFlashChanged(boolean enabled);
        void onShowChanged(boolean enabled);
        void onVoiceChanged(boolean enabled);
        void onBackTap();
    }

    /**
     * Each color comes from AppTheme.dyn given a fixed ARGB value and the matching AppTheme
     * getter; running this on every build lets a theme change reach the next buildContent.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF,      AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF,        AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF,    AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A,  AppTheme.background());
    }

    /**
     * Builds the view tree before returning, so getView gives a filled panel right after
     * construction; the listener is attached afterwards through setListener.
     */
    public settings_warnings_speed_cameras(Context context) {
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
        // Clears the previous build so a rebuild does not stack a second panel on top of the
        // first.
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
        // Height 0 with weight 1 gives the scroll area all the vertical space left under the
        // header.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        );
        scrollView.setLayoutParams(scrollParams);
        // Stretches the content to at least the viewport height when the rows are shorter than the
        // screen.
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
        // Top margin 8dp here versus 20dp on the second section title, which sets the gap between
        // the two sections.
        displayTitleParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(12));
        displayTitle.setLayoutParams(displayTitleParams);
        contentLayout.addView(displayTitle);

        // Starts from the stored value; because the handler saves before notifying, storage
        // matches the switch even when no listener is set.
        showToggle = new ToggleSwitch(context, settings.isSpeedCamShowEnabled());
        showToggle.setOnToggleListener(isChecked -> {
            settings.setSpeedCamShowEnabled(isChecked);
            if (listener != null) {
                listener.onShowChanged(isChecked);
            }
        });

        contentLayout.addView(createToggleRow(
                context.getString(R.string.warnings_speedcam_show_in_speedo),
                context.getString(R.string.warnings_speedcam_show_in_speedo_desc),
                createCameraIcon(),
                showToggle
        ));

        // --- Speed Camera section ---
        TextView cameraTitle = new TextView(context);
        cameraTitle.setText(R.string.warnings_speedcam_section);
        cameraTitle.setTextColor(COLOR_ACCENT);
        cameraTitle.setTextSize(DisplayUtils.sp(15));
        cameraTitle.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(cameraTitle);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(0, DisplayUtils.dp(20), 0, DisplayUtils.dp(12));
        cameraTitle.setLayoutParams(titleParams);
        contentLayout.addView(cameraTitle);

        // Label and description are chosen by the same flag, so the row never pairs an LED title
        // with a screen-flash description.
        String flashLabel = isT781 ? context.getString(R.string.warnings_blink_led) : context.getString(R.string.warnings_flash_screen);
        String flashDesc = isT781 ? context.getString(R.string.warnings_speedcam_blink_led_desc) : context.getString(R.string.warnings_speedcam_flash_screen_desc);
        flashToggle = new ToggleSwitch(context, settings.isSpeedCamFlashEnabled());
        flashToggle.setOnToggleListener(isChecked -> {
            settings.setSpeedCamFlashEnabled(isChecked);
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

        voiceToggle = new ToggleSwitch(context, settings.isSpeedCamVoiceEnabled());
        voiceToggle.setOnToggleListener(isChecked -> {
            settings.setSpeedCamVoiceEnabled(isChecked);
            if (listener != null) {
                listener.onVoiceChanged(isChecked);
            }
        });

        contentLayout.addView(createToggleRow(
                context.getString(R.string.warnings_voice_warning),
                context.getString(R.string.warnings_speedcam_voice_desc),
                createVoiceIcon(),
                voiceToggle
        ));

        // A ScrollView takes a single direct child, which is why all rows sit inside
        // contentLayout.
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);
        // Runs on every build after the tree is in place; removeAllViews at the start of the next
        // build clears any child views this call adds to rootLayout.
        com.renvaren.dmdplayground.profile.ProfileScopedDot.attach(rootLayout);
    }

    private LinearLayout createHeader() {
        // The back tap only notifies the listener; closing or swapping the panel is left to the
        // listener.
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
        titleView.setText(R.string.warnings_speed_cameras);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(DisplayUtils.sp(18));
        titleView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleView);
        titleView.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        // Width 0 with weight 1 lets the title take the header width left over after the back
        // button.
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
        // Routes all three rows through SettingsCard.toggleRow with this panel's context.
        return SettingsCard.toggleRow(context, title, description, icon, toggle);
    }

    private Drawable createCameraIcon() {
        // Draws on a square bitmap sized dp(40); the numbers below assume size 40, giving center
        // 20, body 28 wide and 18 high.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(COLOR_ACCENT);
        float center = size / 2f;
        float bodyWidth = size * 0.7f;
        float bodyHeight = size * 0.45f;

        // Camera body
        paint.setStyle(Paint.Style.FILL);
        // Every vertical coordinate is shifted down by 3% of size so the camera sits a little
        // below center; with size 40 the body spans x 6 to 34 and y 12.2 to 30.2.
        RectF body = new RectF(center - bodyWidth/2, center - bodyHeight/2 + size * 0.03f, center + bodyWidth/2, center + bodyHeight/2 + size * 0.03f);
        // Corner radius is 8% of size, 3.2 at size 40. The top housing drawn next is 10 wide (x 15
        // to 25) and runs from y 7.4 down to 12.2, touching the body top.
        canvas.drawRoundRect(body, size * 0.08f, size * 0.08f, paint);

        // Top housing above the body
        canvas.drawRoundRect(
                new RectF(center - size * 0.25f / 2, center - bodyHeight/2 + size * 0.03f - size * 0.12f, center + size * 0.25f / 2, center - bodyHeight/2 + size * 0.03f),
                size * 0.04f, size * 0.04f, paint
        );

        // Lens
        paint.setColor(Color.BLACK);
        // A black disc and then a smaller accent disc on the same center form a ring-shaped lens;
        // at size 40 the center is y 21.2 with radii 5.6 and 3.2.
        canvas.drawCircle(center, center + size * 0.03f, size * 0.14f, paint);
        paint.setColor(COLOR_ACCENT);
        canvas.drawCircle(center, center + size * 0.03f, size * 0.08f, paint);

        // Wrapping with the context resources makes the drawable use the display density.
        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createFlashIcon() {
        // Bolt drawn as a single filled six-point path around the center; at size 40, boltWidth is
        // 10 and boltHeight 16.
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
        // At size 40 the points run (22,4), (10,23.2), (19,23.2), (16,36), (30,16.8), (21,16.8),
        // and close() joins back to the top, giving the zigzag outline.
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
        // Speaker as a rectangle plus a cone, then three stroked arcs for sound waves, all in the
        // accent color.
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.FILL);

        float center = size / 2f;
        float speakerSize = size * 0.3f;

        // At size 40, speakerSize is 12 and the box spans x 8 to 15.2, y 14 to 26.
        canvas.drawRect(center - speakerSize, center - speakerSize/2, center - speakerSize + size * 0.18f, center + speakerSize/2, paint);

        android.graphics.Path cone = new android.graphics.Path();
        cone.moveTo(center - speakerSize + size * 0.18f, center - speakerSize/2);
        // The cone widens from the box edge at x 15.2 to a vertical edge at x 22 running y 8 to
        // 32.
        cone.lineTo(center + size * 0.05f, center - speakerSize);
        cone.lineTo(center + size * 0.05f, center + speakerSize);
        cone.lineTo(center - speakerSize + size * 0.18f, center + speakerSize/2);
        cone.close();
        canvas.drawPath(cone, paint);

        // The style switches to stroke only after both fills, so the waves come out as lines, not
        // filled wedges.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        for (int i = 0; i < 3; i++) {
            // Radii grow by 7% of size per step: 4.8, 7.6 and 10.4 at size 40, all centered on the
            // cone front at x 22.
            float waveRadius = size * (0.12f + i * 0.07f);
            RectF waveRect = new RectF(
                    center + size * 0.05f - waveRadius,
                    center - waveRadius,
                    center + size * 0.05f + waveRadius,
                    center + waveRadius
            );
            // Start at -45 degrees with a 90-degree sweep draws each arc on the right side, from
            // upper right to lower right; false keeps the center out of the stroke.
            canvas.drawArc(waveRect, -45, 90, false, paint);
        }

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
    }

    private Typeface getCustomTypeface() {
        // Used for the header title and both section titles.
        return FontCache.getBold(context);
    }

    public void setListener(SpeedCameraWarningsListener listener) {
        // Can be called any time after construction; passing null silences callbacks, as every
        // call site checks for null.
        this.listener = listener;
    }

    public View getView() {
        // The same FrameLayout for the panel's life; rebuilds only replace its children, so the
        // host keeps a valid reference.
        return rootLayout;
    }
}
