/*
 * Builds the App Settings drawer panel as a tree of views that buildContent tears down and
 * rebuilds from scratch. It rebuilds on construction, on applyTheme, and on every move between the
 * root chooser and the global category list. The root level shows four chooser rows. The global
 * level shows the settings categories followed by update, license, an optional APK notice, report
 * and replay-tour rows. Every row is a card registered in categoryCards under a string id. Tapping
 * a row highlights it through setSelectedCategory and passes the id to the listener, while the
 * header forwards back taps. Icons and backgrounds read the color fields at creation time, so
 * loadThemeColors has to run before any create method in each rebuild.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.HashMap;
import java.util.Map;

/**
 * App Settings drawer panel: a root chooser (Global / Home / Map / Roadbook)
 * and the app-global settings categories.
 */
public class app_settings implements Themeable {
    private static final String TAG = "AppSettings";

    // Colors resolved from AppTheme — recomputed in loadThemeColors() on every
    // buildContent() so re-entry after a theme/custom-theme change picks up
    // fresh values.
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;
    private int COLOR_SELECTED_BG;

    /**
     * All six fields are overwritten on each call. Accent colors the category icons, text colors
     * titles, the back arrow and the root icons, dim colors descriptions and chevrons, and the
     * last two are the row backgrounds that setSelectedCategory swaps.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3ffffff, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1a1a2a, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
        COLOR_SELECTED_BG = AppTheme.dyn(0xFF005A80, AppTheme.selectedSurface());
    }

    @Override
    public void applyTheme() {
        // A full rebuild rather than a recolor: rootLevel and selectedCategoryId are fields, so
        // the current level and highlight survive, and rootLayout stays the same object, so
        // whoever holds getView() sees the new content.
        buildContent();
    }

    /**
     * Created once and reused by every rebuild; only its children are replaced.
     */
    private final Context context;
    private final FrameLayout rootLayout;
    /**
     * Maps a row id to the inner clickable card, not its margin container. It is cleared on each
     * rebuild, so it only ever holds rows of the level currently shown.
     */
    private final Map<String, LinearLayout> categoryCards = new HashMap<>();
    /**
     * Survives rebuilds and is reapplied at the end of a global-level build. It may name a row
     * that the current level does not contain.
     */
    private String selectedCategoryId;
    /**
     * May be null; every use is guarded, so taps before setListener are simply ignored apart from
     * the highlight.
     */
    private AppSettingsListener listener;

    private final boolean showApkNotice;

    // The Update entry's description can be set before the view exists, so
    // the TextView is kept and a pending value is applied when it is created.
    private TextView appUpdateDescView;
    /**
     * Kept even after the view exists, so a later rebuild recreates the Update row with the latest
     * text instead of the formatted version string.
     */
    private String appUpdateDescPending;
    /**
     * Boxed so that null can mean "no override": the row then keeps the dim description color.
     */
    private Integer appUpdateDescColorPending;

    // Dev-device test hook: 7 taps on the version label within 3 s
    // toggles a "dev device" flag.
    private int versionTapCount = 0;
    /**
     * Starts at 0 while elapsedRealtime counts from boot, so in practice the first tap falls
     * outside the 3 s window and begins a new run.
     */
    private long lastVersionTapMs = 0;

    // Navigation: Root (chooser: Global / Home / Map / Roadbook)
    private boolean rootLevel = true;

    /**
     * onCategoryTap receives the raw row id for both levels ("root_home" as well as "app_theme" or
     * "app_update"), so the implementation must tell chooser ids from category ids itself.
     */
    public interface AppSettingsListener {
        void onCategoryTap(String categoryId);
        void onBackTap();

        default void onOpenHomeSettings() {}

        default void onOpenMapSettings() {}

        default void onOpenRoadbookSettings() {}
    }

    /**
     * Fields are assigned before buildContent because the build reads context. The panel starts at
     * the root level because rootLevel is initialised to true.
     */
    public app_settings(Context context, boolean showApkNotice) {
        this.showApkNotice = showApkNotice;
        this.context = context;
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        buildContent();
    }

    public app_settings(Context context) {
        // Defaults the APK-notice flag to true.
        this(context, true);
    }

    /**
     * Same effect as backToRoot: return to the chooser and rebuild.
     */
    public void resetToRoot() {
        rootLevel = true;
        buildContent();
    }

    private void buildContent() {
        // Refresh color fields from AppTheme before any createXxx() reads
        // them. Without this re-entry after a theme change renders with the
        // first-ever-loaded theme's colors baked in.
        loadThemeColors();
        // Both are emptied together so that categoryCards never points at rows detached from the
        // screen.
        rootLayout.removeAllViews();
        categoryCards.clear();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainContent = new LinearLayout(context);
        mainContent.setOrientation(LinearLayout.VERTICAL);
        mainContent.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        // Header with back button + title
        mainContent.addView(createHeader());

        // Scrollable list
        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 makes the scroll area take all vertical space left below the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0, 1));
        // Stretches a short list to the viewport height so the background fills the panel.
        scrollView.setFillViewport(true);

        LinearLayout contentList = new LinearLayout(context);
        contentList.setOrientation(LinearLayout.VERTICAL);
        contentList.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(16));

        // The root chooser returns early, so the selection restore at the end runs only for the
        // global list.
        if (rootLevel) {
            buildRootChooser(contentList);
            scrollView.addView(contentList);
            mainContent.addView(scrollView);
            rootLayout.addView(mainContent);
            return;
        }

        // Category items (order: Theme, Localizations, Background,
        // Display, Speedo, Sections, Audio)
        contentList.addView(createCategoryItem(
            "app_theme",
            context.getString(R.string.app_settings_theme),
            context.getString(R.string.app_settings_theme_desc),
            createThemeIcon()
        ));

        contentList.addView(createCategoryItem(
            "localizations",
            context.getString(R.string.app_settings_localizations),
            context.getString(R.string.app_settings_localizations_desc),
            createGlobeIcon()
        ));

        contentList.addView(createCategoryItem(
            "background_activity",
            context.getString(R.string.app_settings_background),
            context.getString(R.string.app_settings_background_desc),
            createGlobeIcon()
        ));

        contentList.addView(createCategoryItem(
            "display",
            context.getString(R.string.app_settings_display),
            context.getString(R.string.app_settings_display_desc),
            createDisplayIcon()
        ));

        contentList.addView(createCategoryItem(
            "menu_speedo",
            context.getString(R.string.app_settings_menu_speedo),
            context.getString(R.string.app_settings_menu_speedo_desc),
            createSpeedoIcon()
        ));

        contentList.addView(createCategoryItem(
            "app_sections",
            context.getString(R.string.app_settings_sections),
            context.getString(R.string.app_settings_sections_desc),
            createSectionsIcon()
        ));

        contentList.addView(createCategoryItem(
            "audio",
            context.getString(R.string.app_settings_audio),
            context.getString(R.string.app_settings_audio_desc),
            createAudioIcon()
        ));

        // App update: shows the current version; the description can be
        // replaced later (see setUpdateDescription). No chevron on this row.
        String currentVersion;
        // Any failure in the package lookup falls back to "?", which is then formatted into the
        // Update row's description.
        try {
            currentVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            currentVersion = "?";
        }
        // Passes false for the chevron; if setUpdateDescription was called earlier,
        // createCategoryItem replaces this formatted text with the pending one.
        contentList.addView(createCategoryItem(
            "app_update",
            context.getString(R.string.app_settings_update),
            context.getString(R.string.app_settings_update_desc, currentVersion),
            createUpdateIcon(),
            false
        ));

        contentList.addView(createCategoryItem(
            "license",
            context.getString(R.string.app_settings_license),
            context.getString(R.string.app_settings_license_desc),
            createLicenseIcon()
        ));

        // APK notice — only when not running on DMD hardware
        if (!LicenseChecker.isDmdHardware()) {
            // Evaluated on every rebuild, so the row appears only while LicenseChecker reports
            // non-DMD hardware.
            contentList.addView(createCategoryItem(
                "apk_notice",
                context.getString(R.string.app_settings_apk_notice),
                context.getString(R.string.app_settings_apk_notice_desc),
                createLicenseIcon()
            ));
        }

        // Report an issue
        contentList.addView(createCategoryItem(
            "report_issue",
            context.getString(R.string.app_settings_report_issue),
            context.getString(R.string.app_settings_report_issue_desc),
            createReportIssueIcon()
        ));

        // Re-watch the onboarding tour
        contentList.addView(createCategoryItem(
            "replay_tour",
            context.getString(R.string.tour_replay_title),
            context.getString(R.string.tour_replay_desc),
            createReplayTourIcon()
        ));

        scrollView.addView(contentList);
        mainContent.addView(scrollView);
        rootLayout.addView(mainContent);

        // Restore selection highlight if any
        if (selectedCategoryId != null) {
            // The map was refilled, so this finds the new card with the same id. If that id is
            // absent at this level (e.g. apk_notice on DMD hardware), nothing is highlighted but
            // the id is kept.
            setSelectedCategory(selectedCategoryId);
        }
    }

    /**
     * The back button and the header both call onBackTap. The button handles its own click, so a
     * tap on it fires once, while a tap anywhere else on the header also goes back.
     */
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        // Back button
        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(createBackIcon());
        PanelHeaderStyle.styleBackButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackTap();
            }
        });
        header.addView(backButton);

        // Title
        TextView title = new TextView(context);
        title.setText(R.string.app_settings_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        header.addView(title);

        // Make whole header tappable
        header.setClickable(true);
        header.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackTap();
            }
        });
        // Feedback is added after the click listener so the whole header gives a visible response.
        DisplayUtils.applyTapFeedback(header);

        return header;
    }

    // ==================== Root chooser ====================

    private void buildRootChooser(LinearLayout contentList) {
        // Chooser rows use the same card builder, so they are registered in categoryCards and
        // highlighted on tap like category rows; their ids carry a root_ prefix.
        contentList.addView(createCategoryItem("root_global",
            context.getString(R.string.settings_root_global),
            context.getString(R.string.settings_root_global_desc),
            createGlobeIcon()));
        contentList.addView(createCategoryItem("root_home",
            context.getString(R.string.settings_root_home),
            context.getString(R.string.settings_root_home_desc),
            createRootHomeIcon()));
        contentList.addView(createCategoryItem("root_map",
            context.getString(R.string.settings_root_map),
            context.getString(R.string.settings_root_map_desc),
            createRootMapIcon()));
        contentList.addView(createCategoryItem("root_roadbook",
            context.getString(R.string.settings_root_roadbook),
            context.getString(R.string.settings_root_roadbook_desc),
            createRootRoadbookIcon()));
    }

    /**
     * True when the category list is showing, i.e. after enterGlobal and before a return to root.
     */
    public boolean isInGlobalLevel() {
        return !rootLevel;
    }

    /**
     * Each navigation method flips the level and rebuilds everything, including re-reading theme
     * colors.
     */
    public void backToRoot() {
        rootLevel = true;
        buildContent();
    }

    /**
     * Entering the global level restores the highlight of the last selected category, if it still
     * exists there.
     */
    public void enterGlobal() {
        rootLevel = false;
        buildContent();
    }

    /**
     * Root icons are drawn at 28 dp in COLOR_TEXT, unlike the 40 dp accent-colored category icons,
     * and are shown in the same 40 dp icon slot.
     */
    private Drawable createRootHomeIcon() {
        int size = DisplayUtils.dp(28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1.8f));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Worked example with size 56 px: padding is 8.96, so the roof runs from (8.96, 28) up to
        // (28, 10.08) and down to (47.04, 28).
        float padding = size * 0.16f;
        Path roof = new Path();
        roof.moveTo(padding, size * 0.5f);
        roof.lineTo(size * 0.5f, padding + size * 0.02f);
        roof.lineTo(size - padding, size * 0.5f);
        canvas.drawPath(roof, paint);

        // The house body starts at 0.46 of the height, just above the roof ends at 0.5, so the
        // walls meet the roof line.
        canvas.drawRoundRect(new RectF(
            size * 0.26f,
            size * 0.46f,
            size * 0.74f,
            size - padding
        ), DisplayUtils.dp(2), DisplayUtils.dp(2), paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createRootMapIcon() {
        int size = DisplayUtils.dp(28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1.8f));
        paint.setStrokeJoin(Paint.Join.ROUND);

        Path fold = new Path();
        // Eight points trace a folded map: the top edge zigzags between 0.24 and 0.16 of the
        // height, and the bottom edge is the same zigzag moved 0.60 lower.
        fold.moveTo(size * 0.14f, size * 0.24f);
        fold.lineTo(size * 0.38f, size * 0.16f);
        fold.lineTo(size * 0.62f, size * 0.24f);
        fold.lineTo(size * 0.86f, size * 0.16f);
        fold.lineTo(size * 0.86f, size * 0.76f);
        fold.lineTo(size * 0.62f, size * 0.84f);
        fold.lineTo(size * 0.38f, size * 0.76f);
        fold.lineTo(size * 0.14f, size * 0.84f);
        fold.close();
        canvas.drawPath(fold, paint);

        // Fold creases run from the top zigzag points at x 0.38 and 0.62 down to the matching
        // bottom points.
        canvas.drawLine(size * 0.38f, size * 0.16f, size * 0.38f, size * 0.76f, paint);
        canvas.drawLine(size * 0.62f, size * 0.24f, size * 0.62f, size * 0.84f, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createRootRoadbookIcon() {
        int size = DisplayUtils.dp(28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1.8f));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Page outline with three text lines at 0.32, 0.5 and 0.68 of the height; the last ends at
        // 0.52 to read as a short final line.
        canvas.drawRoundRect(new RectF(
            size * 0.22f, size * 0.12f, size * 0.78f, size * 0.88f
        ), DisplayUtils.dp(3), DisplayUtils.dp(3), paint);
        canvas.drawLine(size * 0.32f, size * 0.32f, size * 0.68f, size * 0.32f, paint);
        canvas.drawLine(size * 0.32f, size * 0.5f, size * 0.68f, size * 0.5f, paint);
        canvas.drawLine(size * 0.32f, size * 0.68f, size * 0.52f, size * 0.68f, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Every row except app_update uses this overload, which shows a chevron.
     */
    private LinearLayout createCategoryItem(String id, String title, String description, Drawable icon) {
        return createCategoryItem(id, title, description, icon, true);
    }

    /**
     * Returns the margin container but registers the inner card under id. A repeated id replaces
     * the earlier map entry, so only the last row with that id can be highlighted.
     */
    private LinearLayout createCategoryItem(String id, String title, String description, Drawable icon, boolean showChevron) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        container.setLayoutParams(containerParams);

        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        // Keeps each card at least 72 dp tall even when the description is short.
        itemLayout.setMinimumHeight(DisplayUtils.dp(72));
        itemLayout.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(12), DisplayUtils.dp(16), DisplayUtils.dp(12));
        itemLayout.setBackground(createCardBackground());
        itemLayout.setClickable(true);

        // Icon
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
            DisplayUtils.dp(40),
            DisplayUtils.dp(40));
        iconParams.setMargins(0, 0, DisplayUtils.dp(16), 0);
        iconView.setLayoutParams(iconParams);
        itemLayout.addView(iconView);

        // Text column
        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text take whatever space the 40 dp icon and the
        // optional chevron leave.
        textColumn.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(DisplayUtils.sp(18));
        titleView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleView);
        textColumn.addView(titleView);

        TextView descView = new TextView(context);
        descView.setText(description);
        descView.setTextColor(COLOR_TEXT_DIM);
        descView.setTextSize(DisplayUtils.sp(15));
        descView.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(descView);
        textColumn.addView(descView);

        // Only the Update row's description is remembered, and each rebuild replaces the stored
        // reference with the new view.
        if ("app_update".equals(id)) {
            this.appUpdateDescView = descView;
            if (appUpdateDescPending != null) {
                descView.setText(appUpdateDescPending);
            }
            if (appUpdateDescColorPending != null) {
                descView.setTextColor(appUpdateDescColorPending);
            }
            // Version label doubles as the dev-device test hook:
            // 7 taps within 3 s toggles "dev device".
            descView.setClickable(true);
            // The first tap of a run returns false and is forwarded as a normal row tap. Taps that
            // continue the run are swallowed, so rapid tapping opens the Update entry only once.
            descView.setOnClickListener(tv -> {
                if (!onVersionLabelTap()) {
                    itemLayout.performClick();
                }
            });
        }

        itemLayout.addView(textColumn);

        // Chevron — the app update row is not a navigation item
        if (showChevron) {
            ImageView chevron = new ImageView(context);
            chevron.setImageDrawable(createChevronIcon());
            chevron.setLayoutParams(new LinearLayout.LayoutParams(
                DisplayUtils.dp(24),
                DisplayUtils.dp(24)));
            itemLayout.addView(chevron);
        }

        // Registered before the listener is attached so setSelectedCategory can find this card
        // when it is tapped.
        categoryCards.put(id, itemLayout);

        // The highlight is set before the listener is told, so the listener sees the tapped row
        // already selected.
        itemLayout.setOnClickListener(v -> {
            setSelectedCategory(id);
            if (listener != null) {
                listener.onCategoryTap(id);
            }
        });
        DisplayUtils.applyTapFeedback(itemLayout);


        container.addView(itemLayout);
        return container;
    }

    /** Dev-device hook: returns true when this tap continues a run of taps
     *  within 3 s of the previous one; toggles the flag on the 7th tap.
     *  A tap after a >3 s pause restarts the counting and returns false. */
    private boolean onVersionLabelTap() {
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or shrink the window.
        long now = SystemClock.elapsedRealtime();
        // The 3 s limit applies to each gap, not the whole run. Example: taps at 0, 2, 4, 6, 8, 10
        // and 12 s all continue one run and the seventh toggles the flag, while a 4 s pause
        // anywhere sets the count back to 0 before it increments to 1.
        boolean sameRun = (now - lastVersionTapMs) <= 3000;
        if (!sameRun) versionTapCount = 0;
        lastVersionTapMs = now;
        versionTapCount++;
        if (versionTapCount < 7) return sameRun;
        // Counting restarts after a toggle, so another seven taps toggle the flag back.
        versionTapCount = 0;
        // The flag persists in the "crash_reporter" preferences under "dev_device". apply writes
        // asynchronously, while CrashReporter is updated at once in memory.
        SharedPreferences prefs =
                context.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE);
        boolean newValue = !prefs.getBoolean("dev_device", false);
        prefs.edit().putBoolean("dev_device", newValue).apply();
        CrashReporter.setDevDevice(newValue);
        // The toast text reports the new state so the user can tell which way the toggle went.
        DMDApplication.popToast(context.getString(newValue
                ? R.string.app_settings_dev_device_on
                : R.string.app_settings_dev_device_off));
        return true;
    }

    // Icon drawables

    private Drawable createBackIcon() {
        // Example with size 48 px: s is 14.4, so the arrow goes (31.2, 9.6) to (16.8, 24) to
        // (31.2, 38.4), pointing left.
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float s = size * 0.3f;

        Path arrow = new Path();
        arrow.moveTo(cx + s * 0.5f, cy - s);
        arrow.lineTo(cx - s * 0.5f, cy);
        arrow.lineTo(cx + s * 0.5f, cy + s);
        canvas.drawPath(arrow, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Mirror image of the back arrow, slightly smaller (0.25 of size) and drawn in the dim color.
     */
    private Drawable createChevronIcon() {
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT_DIM);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float s = size * 0.25f;

        Path arrow = new Path();
        arrow.moveTo(cx - s * 0.5f, cy - s);
        arrow.lineTo(cx + s * 0.5f, cy);
        arrow.lineTo(cx - s * 0.5f, cy + s);
        canvas.drawPath(arrow, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createThemeIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;
        float radius = size * 0.34f;

        // Circle outline
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        canvas.drawCircle(center, center, radius, paint);

        // Half-filled (right half)
        paint.setStyle(Paint.Style.FILL);
        // Android arc angles run clockwise from 3 o'clock, so starting at -90 (12 o'clock) and
        // sweeping 180 fills the right half; useCenter true closes the wedge through the center.
        canvas.drawArc(new RectF(center - radius, center - radius, center + radius, center + radius),
            -90, 180, true, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createSpeedoIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float center = size / 2f;
        float radius = size * 0.34f;

        // Gauge arc across the top
        float left = center - radius;
        float top = center - radius;
        float right = center + radius;
        float bottom = center + radius;
        // Starts at 200 degrees and sweeps 140 to end at 340, an arc centered on 270 (straight
        // up), so the gauge is symmetric over the needle.
        canvas.drawArc(left, top, right, bottom, 200, 140, false, paint);

        // Needle
        canvas.drawLine(center, center, center, center - radius * 0.7f, paint);

        // Center dot
        paint.setStyle(Paint.Style.FILL);
        // The dot is drawn last, over the needle's base, after switching to fill.
        canvas.drawCircle(center, center, DisplayUtils.dp(2.5f), paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createDisplayIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float padding = size * 0.1f;
        float left = padding;
        float top = padding;
        float right = size - padding;
        // The screen ends at 0.65 of the height, leaving room below for the stand.
        float bottom = size * 0.65f;
        float radius = DisplayUtils.dp(3);

        // Monitor screen: rounded rectangle
        RectF screen = new RectF(left, top, right, bottom);
        canvas.drawRoundRect(screen, radius, radius, paint);

        // Stand neck
        float centerX = size / 2f;
        // The neck runs from the screen's bottom edge to 0.78, where the base line is drawn.
        canvas.drawLine(centerX, bottom, centerX, size * 0.78f, paint);

        // Stand base
        float baseWidth = size * 0.3f;
        canvas.drawLine(centerX - baseWidth, size * 0.78f, centerX + baseWidth, size * 0.78f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createSectionsIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float padding = size * 0.12f;
        float radius = DisplayUtils.dp(4);

        // Panel outline
        RectF panel = new RectF(padding, padding, size - padding, size - padding);
        canvas.drawRoundRect(panel, radius, radius, paint);

        // Horizontal divider line
        float midY = size * 0.62f;
        // The divider at 0.62 splits the panel into a large upper area and a bottom bar.
        canvas.drawLine(padding, midY, size - padding, midY, paint);

        // Dots in bottom bar
        paint.setStyle(Paint.Style.FILL);
        float dotRadius = size * 0.055f;
        float barLeft = padding;
        float barRight = size - padding;
        // The bar's bottom is the panel's bottom edge, size - padding, which equals barRight
        // because the icon is square. Example with size 80: padding 9.6, midY 49.6, barRight 70.4,
        // so barY is 60, the middle of the bar.
        float barY = (midY + barRight) / 2f;
        float barWidth = barRight - barLeft;

        // 3 dots spread across
        for (int i = 0; i < 3; i++) {
            // The dots sit at 25, 50 and 75 percent of the bar width.
            float dotX = barLeft + barWidth * (0.25f + i * 0.25f);
            canvas.drawCircle(dotX, barY, dotRadius, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createGlobeIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));

        float center = size / 2f;
        float radius = size * 0.38f;

        // Outer circle
        canvas.drawCircle(center, center, radius, paint);

        // Horizontal latitude line
        canvas.drawLine(center - radius, center, center + radius, center, paint);

        // Vertical ellipse (meridian)
        canvas.drawOval(new android.graphics.RectF(
            center - radius * 0.45f, center - radius,
            center + radius * 0.45f, center + radius), paint);

        // Two partial latitude lines
        float latRadius = radius * 0.5f;
        // At half the radius above or below center, the circle's half-chord is about 0.866 of the
        // radius, so lines reaching 0.85 stay just inside the outline.
        canvas.drawLine(center - radius * 0.85f, center - latRadius,
                        center + radius * 0.85f, center - latRadius, paint);
        canvas.drawLine(center - radius * 0.85f, center + latRadius,
                        center + radius * 0.85f, center + latRadius, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createUpdateIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float center = size / 2f;
        float radius = size * 0.38f;

        // Outer circle
        canvas.drawCircle(center, center, radius, paint);

        // Down arrow
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        float arrowTop = center - radius * 0.45f;
        float arrowBottom = center + radius * 0.45f;
        float arrowHead = radius * 0.35f;

        // The shaft spans 0.45 of the radius on either side of center; the two head strokes rise
        // 0.35 of the radius back from its lower end.
        canvas.drawLine(center, arrowTop, center, arrowBottom, paint);
        canvas.drawLine(center - arrowHead, arrowBottom - arrowHead, center, arrowBottom, paint);
        canvas.drawLine(center + arrowHead, arrowBottom - arrowHead, center, arrowBottom, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createAudioIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cy = size / 2f;

        // Speaker cone: small box on the left + flare on the right
        float boxRight = size * 0.34f;
        float boxHalf = size * 0.13f;
        float coneRight = size * 0.55f;
        float coneHalf = size * 0.30f;

        Path speaker = new Path();
        // Six points: a box from x 0.14 to 0.34 at half-height 0.13, then a cone widening to
        // half-height 0.30 at x 0.55.
        speaker.moveTo(size * 0.14f, cy - boxHalf);
        speaker.lineTo(boxRight, cy - boxHalf);
        speaker.lineTo(coneRight, cy - coneHalf);
        speaker.lineTo(coneRight, cy + coneHalf);
        speaker.lineTo(boxRight, cy + boxHalf);
        speaker.lineTo(size * 0.14f, cy + boxHalf);
        speaker.close();
        canvas.drawPath(speaker, paint);

        // Two sound-wave arcs to the right of the cone
        float arcLeft = size * 0.60f;
        float arcTop = size * 0.32f;
        float arcRight = size * 0.76f;
        float arcBottom = size * 0.68f;
        // An arc from -45 to +45 degrees faces right; the second, larger box makes an outer wave
        // with the same angles.
        canvas.drawArc(arcLeft, arcTop, arcRight, arcBottom, -45, 90, false, paint);

        float arc2Left = size * 0.66f;
        float arc2Top = size * 0.22f;
        float arc2Right = size * 0.90f;
        float arc2Bottom = size * 0.78f;
        canvas.drawArc(arc2Left, arc2Top, arc2Right, arc2Bottom, -45, 90, false, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createReplayTourIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        // Ring and triangle use separate paints so the stroke style of the ring is untouched by
        // the filled triangle.
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));

        float center = size * 0.5f;
        canvas.drawCircle(center, center, size * 0.38f, paint);

        // Play triangle inside the ring
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(COLOR_ACCENT);
        fillPaint.setStyle(Paint.Style.FILL);
        Path play = new Path();
        // The triangle's points sit right of center (x 0.42 to 0.68) so it reads as a play symbol
        // inside the ring.
        play.moveTo(size * 0.42f, size * 0.34f);
        play.lineTo(size * 0.42f, size * 0.66f);
        play.lineTo(size * 0.68f, size * 0.50f);
        play.close();
        canvas.drawPath(play, fillPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createReportIssueIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float padding = size * 0.12f;
        float right = size - padding;
        float bottom = size - padding * 1.6f; // leave room for the tail
        float radius = size * 0.16f;

        // Speech bubble: rounded rectangle with a small tail at bottom-left
        Path bubble = new Path();
        // Rounded corners come from quadTo curves whose control point is the sharp corner. Along
        // the bottom edge the path dips to a tail tip at 0.20 of the size below the bubble before
        // returning.
        bubble.moveTo(padding + radius, padding);
        bubble.lineTo(right - radius, padding);
        bubble.quadTo(right, padding, right, padding + radius);
        bubble.lineTo(right, bottom - radius);
        bubble.quadTo(right, bottom, right - radius, bottom);
        bubble.lineTo(padding + size * 0.32f, bottom);
        bubble.lineTo(padding + size * 0.18f, bottom + size * 0.20f); // tail tip
        bubble.lineTo(padding + radius * 0.8f, bottom);
        bubble.quadTo(padding, bottom, padding, bottom - radius);
        bubble.lineTo(padding, padding + radius);
        bubble.quadTo(padding, padding, padding + radius, padding);
        bubble.close();
        canvas.drawPath(bubble, paint);

        // Three dots inside the bubble
        paint.setStyle(Paint.Style.FILL);
        float dotRadius = size * 0.035f;
        // The dots sit at 45 percent of the way from the bubble's top to its bottom edge, slightly
        // above its middle.
        float dotY = padding + (bottom - padding) * 0.45f;
        float dotSpacing = size * 0.14f;
        float dotCx = size / 2f;
        canvas.drawCircle(dotCx - dotSpacing, dotY, dotRadius, paint);
        canvas.drawCircle(dotCx, dotY, dotRadius, paint);
        canvas.drawCircle(dotCx + dotSpacing, dotY, dotRadius, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createLicenseIcon() {
        int size = DisplayUtils.dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float padding = size * 0.06f;
        float right = size - padding;

        // Seal: a shield with a center checkmark
        Path seal = new Path();
        // sr is the drawable span, size minus twice the padding (0.88 of size), and the shield's
        // heights are fractions of it.
        float sr = right - padding;
        seal.moveTo(size / 2f, padding);
        seal.lineTo(size * 0.15f, padding + sr * 0.15f);
        seal.lineTo(size * 0.15f, padding + sr * 0.55f);
        // The control point lies below the sides, so the two sides curve down into a rounded point
        // at the bottom of the shield.
        seal.quadTo(size / 2f, right + 0.08f * sr,
                    size - size * 0.15f, padding + sr * 0.55f);
        seal.lineTo(size - size * 0.15f, padding + sr * 0.15f);
        seal.close();
        canvas.drawPath(seal, paint);

        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        float cx = size / 2f;
        float cy = padding + sr * 0.42f;
        float a = size * 0.13f;
        // Two strokes form the checkmark: a short one down to the bend at (cx - 0.15a, cy +
        // 0.85a), then a longer one up to the right.
        canvas.drawLine(cx - a, cy, cx - a * 0.15f, cy + a * 0.85f, paint);
        canvas.drawLine(cx - a * 0.15f, cy + a * 0.85f, cx + a * 1.1f, cy - a * 0.6f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A new drawable is made per call, so no two cards share one background instance.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(COLOR_CARD_BG);
        drawable.setCornerRadius(DisplayUtils.dp(12));
        return drawable;
    }

    /**
     * Same shape as the card background; only the color differs, so swapping them changes nothing
     * but the tint.
     */
    private GradientDrawable createSelectedBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(COLOR_SELECTED_BG);
        drawable.setCornerRadius(DisplayUtils.dp(12));
        return drawable;
    }

    /**
     * Bold face from FontCache for titles; descriptions use the regular face below.
     */
    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }

    /**
     * The previous card is reset to the plain background before the new one is tinted, so at most
     * one card is highlighted. Null clears the highlight, and an id not in categoryCards is stored
     * without highlighting anything.
     */
    public void setSelectedCategory(String categoryId) {
        if (selectedCategoryId != null) {
            LinearLayout prev = categoryCards.get(selectedCategoryId);
            if (prev != null) {
                prev.setBackground(createCardBackground());
            }
        }
        selectedCategoryId = categoryId;
        if (categoryId != null) {
            LinearLayout selected = categoryCards.get(categoryId);
            if (selected != null) {
                selected.setBackground(createSelectedBackground());
            }
        }
    }

    public void clearSelection() {
        // Clearing also forgets the id, so later rebuilds restore no highlight.
        setSelectedCategory(null);
    }

    public void setListener(AppSettingsListener listener) {
        // May be replaced or set to null at any time; it is read on every tap.
        this.listener = listener;
    }

    public View getView() {
        // The same FrameLayout for the life of the object; rebuilds only swap its children.
        return rootLayout;
    }

    /** Sets/updates the app update description. */
    public void setUpdateDescription(String description) {
        // Stored first so that a rebuild shows it even if the view is replaced. Passing null makes
        // later rebuilds fall back to the formatted version text.
        this.appUpdateDescPending = description;
        if (appUpdateDescView != null) {
            appUpdateDescView.setText(description);
        }
    }

    /** Tints the app update description. */
    public void setUpdateDescriptionColor(int color) {
        // Stored first so every rebuild reapplies the color to the new description view.
        this.appUpdateDescColorPending = color;
        if (appUpdateDescView != null) {
            appUpdateDescView.setTextColor(color);
        }
    }
}
