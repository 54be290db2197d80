package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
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
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Full-screen list of launchable apps, each row with a favorite star. View work runs on the main
 * thread. The package query and icon loading run on one background thread. Favorites are persisted
 * and sort to the top.
 */
public class app_list implements Themeable {

    private static final String TAG = "AppList";

    private static final int COLOR_STAR_ACTIVE = 0xFFFFD700;      // Gold filled star
    private static final String PREFS_NAME = "AppListFavorites";
    private static final String PREF_FAVORITES = "favorites";

    // Dynamic colors (set from AppTheme in loadThemeColors)
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_LABEL;
    private int COLOR_BACKGROUND;
    private int COLOR_STAR_INACTIVE;   // derived from textPrimaryRgb() with 0x50 alpha
    private int COLOR_CARD_BG;
    private int COLOR_SELECTED_BG;

    private final Context context;
    private final PackageManager packageManager;
    private final LinearLayout rootLayout;
    private final Handler mainHandler;
    private final ExecutorService executor;

    private LinearLayout appsContainer;
    private ScrollView scrollView;
    private AppListListener listener;
    private ReadyCallback readyCallback;
    private boolean isReady = false;

    private Set<String> favorites = new HashSet<>();
    private List<AppInfo> allApps = new ArrayList<>();

    /**
     * Volatile because worker-thread code reads it while onDestroy() sets it.
     */
    private volatile boolean destroyed;

    // ── Remote-mode state ─────────────────────────────────────────────────
    // Off by default; D-pad navigation only acts while this is true.
    private boolean remoteModeActive;
    // True once the user has pressed D-pad at least once in this remote-
    // mode session — flips on the keyboard-driven highlight.
    private boolean focused;
    // Currently-highlighted row. The actual on-tap callback uses the row's
    // tag (package name), so we don't need to keep an AppInfo list mirror.
    private View selectedRow;

    /**
     * One row per package name. toggleFavorite(), reorderAppItems() and icon loading find rows
     * here, so it has to be refilled whenever rows are rebuilt.
     */
    private Map<String, View> appViewMap = new HashMap<>(); // For quick UI updates

    /**
     * Row data for one launchable package. icon stays null until the background loader resolves
     * it.
     */
    public static class AppInfo {
        public final String packageName;
        public final String appName;
        public final ResolveInfo resolveInfo;
        public Drawable icon;

        public AppInfo(String packageName, String appName, ResolveInfo resolveInfo) {
            this.packageName = packageName;
            this.appName = appName;
            this.resolveInfo = resolveInfo;
        }
    }

    public interface ReadyCallback {
        void onReady();
    }

    public interface AppListListener {
        void onAppTap(String packageName);

        void onBackTap();
    }

    // Read live theme values into the color fields. dyn() resolves between
    // dark and light modes, with the dark literal passed as the dark value.
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.accentText();
        COLOR_TEXT = AppTheme.textPrimary();
        COLOR_LABEL = AppTheme.textSecondary();
        COLOR_BACKGROUND = AppTheme.dyn(0xFF181824, AppTheme.background());
        // OR can only set bits, so the alpha is exactly 0x50 (80 of 255, about 31%) only while
        // textPrimaryRgb() leaves the top byte clear.
        COLOR_STAR_INACTIVE = (0x50 << 24) | AppTheme.textPrimaryRgb();
        COLOR_CARD_BG = AppTheme.cardScrim();
        COLOR_SELECTED_BG = AppTheme.selected();
    }

    public app_list(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single worker thread runs queued tasks one at a time, in submission order.
        this.executor = Executors.newSingleThreadExecutor();

        loadFavorites();
        loadThemeColors();

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.TOP);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        buildContent();
    }

    @Override
    public void applyTheme() {
        // Capture the selected row's tag (package name) BEFORE buildContent()
        // wipes all children — the View references are destroyed by removeAllViews
        // but the Tag string survives.
        String selectedPkg = (selectedRow != null && selectedRow.getTag() instanceof String)
                ? (String) selectedRow.getTag() : null;

        buildContent();

        // Re-apply the selected row highlight after the rebuild. appViewMap is
        // rebuilt in populateList(); the freshly-created row for selectedPkg
        // is painted with the selected background.
        if (selectedPkg != null) {
            // Only rows built synchronously by populateList() are found here. When allApps was
            // empty, buildContent() only queued loadApps() and the highlight is not restored.
            View fresh = appViewMap.get(selectedPkg);
            if (fresh != null) {
                selectedRow = fresh;
                fresh.setBackground(createSelectedItemBackground());
            }
        }
    }

    private void buildContent() {
        // Re-read theme colors before inflating the header and rows so
        // applyTheme() picks up the new palette.
        loadThemeColors();
        // Dropping the cached placeholder makes the next getPlaceholderIcon() rebuild it with the
        // new palette.
        placeholderIcon = null;
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);
        // Padding zero on all sides so the header flush-anchors at the top
        // and screen-left. The apps container inside the scroll view still
        // carries its own padding so individual rows keep their breathing room.
        rootLayout.setPadding(0, 0, 0, 0);

        LinearLayout header = createHeader(context.getString(R.string.app_list_title));
        rootLayout.addView(header);

        scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 gives the scroll view all the height left under the header.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        );
        scrollView.setLayoutParams(scrollParams);
        scrollView.setFillViewport(true);

        appsContainer = new LinearLayout(context);
        appsContainer.setOrientation(LinearLayout.VERTICAL);
        // ScrollView is a FrameLayout, so its child takes FrameLayout params. WRAP_CONTENT height
        // lets the list grow past the viewport and scroll.
        appsContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        appsContainer.setPadding(
                DisplayUtils.dp(12),
                DisplayUtils.dp(8),
                DisplayUtils.dp(12),
                DisplayUtils.dp(12)
        );

        scrollView.addView(appsContainer);
        rootLayout.addView(scrollView);

        // Rebuilds reuse the cached list instead of querying the package manager again. An empty
        // list, on the first build or when nothing is launchable, triggers a fresh background
        // load.
        if (allApps != null && !allApps.isEmpty()) {
            populateList(allApps);
        } else {
            loadApps();
        }
    }

    private void loadFavorites() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> saved = prefs.getStringSet(PREF_FAVORITES, null);
        if (saved != null) {
            // Copied so toggleFavorite() mutates a set of its own rather than the one returned by
            // SharedPreferences.
            favorites = new HashSet<>(saved);
        }
        Log.d(TAG, "Loaded " + favorites.size() + " favorites");
    }

    private void saveFavorites() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stores a copy so later changes to favorites do not touch the set handed to the editor.
        // apply() writes to disk asynchronously.
        prefs.edit().putStringSet(PREF_FAVORITES, new HashSet<>(favorites)).apply();
        Log.d(TAG, "Saved " + favorites.size() + " favorites");
    }

    private void toggleFavorite(String packageName) {
        boolean isFavorite = favorites.contains(packageName);
        if (isFavorite) {
            favorites.remove(packageName);
        } else {
            favorites.add(packageName);
        }
        saveFavorites();

        View itemView = appViewMap.get(packageName);
        if (itemView instanceof LinearLayout) {
            LinearLayout container = (LinearLayout) itemView;
            int childCount = container.getChildCount();
            if (childCount > 0) {
                View lastView = container.getChildAt(childCount - 1);
                if (lastView instanceof ImageView) {
                    ImageView starView = (ImageView) lastView;
                    // The star is the last child of the row
                    starView.setImageDrawable(createStarIcon(!isFavorite));
                }
            }
        }

        reorderAppItems();
    }

    private void reorderAppItems() {
        if (appsContainer == null || allApps == null) return;

        List<AppInfo> sortedApps = new ArrayList<>(allApps);
        // Must match the comparator in populateList() so a toggle and a full rebuild give the same
        // order. Collections.sort is stable, so rows whose names compare equal keep their existing
        // order.
        Collections.sort(sortedApps, (a, b) -> {
            boolean aFav = favorites.contains(a.packageName);
            boolean bFav = favorites.contains(b.packageName);
            if (aFav && !bFav) return -1;
            if (!aFav && bFav) return 1;
            return a.appName.compareToIgnoreCase(b.appName);
        });

        // Reattaches the existing row views from appViewMap rather than creating new ones. Loaded
        // icons, listeners and selectedRow stay valid, and moveSelection() works from the row's
        // new index.
        appsContainer.removeAllViews();
        for (AppInfo app : sortedApps) {
            View itemView = appViewMap.get(app.packageName);
            if (itemView != null) {
                appsContainer.addView(itemView);
            }
        }
    }

    private void loadApps() {
        if (destroyed || executor.isShutdown()) return;
        try {
            executor.execute(() -> {
                // Build the row metadata on the worker thread — no icon
                // loading here; icons are resolved afterwards, one by one.
                List<AppInfo> apps = getInstalledApps();
                // populateList() touches views, so it is posted to the main thread. The destroyed
                // check drops the result if onDestroy() ran in the meantime.
                mainHandler.post(() -> {
                    if (destroyed) return;
                    // Render rows immediately with placeholder icons, then
                    // load real icons progressively. If memory pressure rises
                    // mid-stream we abandon the rest and keep what we have.
                    populateList(apps);
                    // Queued on the same single-thread executor, so icon loading runs after
                    // earlier tasks and never in parallel with them.
                    loadIconsProgressively(apps);
                });
            });
        } catch (RejectedExecutionException e) {
            // The executor can shut down between the isShutdown() check and execute(). The load is
            // then skipped rather than throwing.
            Log.d(TAG, "loadApps skipped — executor terminated mid-call");
        }
    }

    private List<AppInfo> getInstalledApps() {
        List<AppInfo> apps = new ArrayList<>();
        // The same package can surface as several ResolveInfo entries for
        // the LAUNCHER intent; track packages already added so each app
        // appears once.
        Set<String> seenPackages = new HashSet<>();
        // Our own package is left out of the list.
        String ourPackage = context.getPackageName();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Filter ourselves first, before the dedupe add.
            if (packageName.equals(ourPackage)) continue;
            // Set.add returns false for a package already seen, so later activities of the same
            // package are skipped. This keeps appViewMap at one row per package.
            if (!seenPackages.add(packageName)) continue;
            CharSequence label = resolveInfo.loadLabel(packageManager);
            // Store the label trimmed; fall back to the package name when
            // it is empty.
            String appName = label != null ? label.toString().trim() : "";
            // A missing or blank label falls back to the package name, so sorting and display
            // always have a non-empty name.
            if (appName.isEmpty()) appName = packageName;
            AppInfo appInfo = new AppInfo(packageName, appName, resolveInfo);
            // Icons are not resolved here; loadIconsProgressively() fills
            // them in after the list has been rendered.
            apps.add(appInfo);
        }

        // Icons load in this alphabetical order, not the favorites-first display order, because
        // loadIconsProgressively() receives this list.
        Collections.sort(apps, (a, b) -> a.appName.compareToIgnoreCase(b.appName));

        Log.d(TAG, "Found " + apps.size() + " launchable apps");
        return apps;
    }

    /**
     * After rows have been rendered with placeholder icons, walk the list
     * and resolve real icons in the background, applying each to its row
     * as soon as it's ready. Bails as soon as memory pressure crosses the
     * critical threshold.
     */
    private void loadIconsProgressively(List<AppInfo> apps) {
        if (destroyed || executor.isShutdown()) return;
        try {
            executor.execute(() -> {
                for (AppInfo app : apps) {
                    // Checked per app so that after onDestroy() the loop stops before resolving
                    // another icon. shutdown() alone does not stop a running task.
                    if (destroyed) return;
                    if (isMemoryCritical()) {
                        Log.w(TAG, "Abandoning remaining icon loads — heap above critical. "
                                + "loaded so far: " + countLoadedIcons(apps) + "/" + apps.size());
                        return;
                    }
                    Drawable icon = null;
                    try {
                        icon = app.resolveInfo.loadIcon(packageManager);
                    } catch (Throwable t) {
                        Log.w(TAG, "loadIcon failed for " + app.packageName + ": " + t.getMessage());
                    }
                    // With no icon, the row keeps the placeholder and countLoadedIcons() does not
                    // count it.
                    if (icon == null) continue;
                    final Drawable resolved = icon;
                    // Also stored on the AppInfo, so rows rebuilt later by populateList(), for
                    // example on a theme change, start with the real icon instead of the
                    // placeholder.
                    app.icon = resolved;
                    mainHandler.post(() -> {
                        if (destroyed) return;
                        // The row is looked up by package name when the post runs, so an icon
                        // arriving after applyTheme() rebuilt the rows lands on the current row. A
                        // package with no row is ignored.
                        applyIconToRow(app.packageName, resolved);
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "loadIconsProgressively skipped — executor terminated mid-call");
        }
    }

    private int countLoadedIcons(List<AppInfo> apps) {
        int loaded = 0;
        for (AppInfo a : apps) if (a.icon != null) loaded++;
        return loaded;
    }

    private void applyIconToRow(String packageName, Drawable icon) {
        if (icon == null) return;
        View row = appViewMap.get(packageName);
        if (!(row instanceof LinearLayout)) return;
        LinearLayout container = (LinearLayout) row;
        if (container.getChildCount() == 0) return;
        // Relies on createAppItem() adding the icon as the first child and the star as the last.
        // Changing the row's child order affects both this and toggleFavorite().
        View child = container.getChildAt(0);
        if (child instanceof ImageView) {
            ((ImageView) child).setImageDrawable(icon);
        }
    }

    /** True when the heap is past {@value CRITICAL_HEAP_USED_PCT}% full. */
    private static final int CRITICAL_HEAP_USED_PCT = 85;

    private static boolean isMemoryCritical() {
        Runtime rt = Runtime.getRuntime();
        long maxBytes = rt.maxMemory();
        // A non-positive maximum gives no usable limit, so icon loading carries on instead of
        // stopping at once.
        if (maxBytes <= 0) return false; // unknown — don't block
        long used = rt.totalMemory() - rt.freeMemory();
        // Multiplying before dividing keeps integer precision. With maxMemory 268,435,456 bytes
        // the limit is 268,435,456 * 85 / 100 = 228,170,137 bytes, and only usage strictly above
        // that counts as critical.
        return used > maxBytes * CRITICAL_HEAP_USED_PCT / 100L;
    }

    private void populateList(List<AppInfo> apps) {
        appsContainer.removeAllViews();
        appViewMap.clear();
        // Kept by reference as the cache for later rebuilds and reorders.
        this.allApps = apps;

        // Favorites first, then alphabetical.
        List<AppInfo> sortedApps = new ArrayList<>(apps);
        Collections.sort(sortedApps, (a, b) -> {
            boolean aFav = favorites.contains(a.packageName);
            boolean bFav = favorites.contains(b.packageName);
            if (aFav && !bFav) return -1;
            if (!aFav && bFav) return 1;
            return a.appName.compareToIgnoreCase(b.appName);
        });

        for (AppInfo app : sortedApps) {
            View itemView = createAppItem(app);
            appViewMap.put(app.packageName, itemView);
            appsContainer.addView(itemView);
        }

        isReady = true;
        // Fires on every populateList(), including each rebuild from applyTheme(), so onReady()
        // can run more than once.
        if (readyCallback != null) readyCallback.onReady();
    }

    private View createAppItem(AppInfo app) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding(
                DisplayUtils.dp(12),
                DisplayUtils.dp(12),
                DisplayUtils.dp(12),
                DisplayUtils.dp(12)
        );

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(0, DisplayUtils.dp(4), 0, DisplayUtils.dp(4));
        container.setLayoutParams(containerParams);
        container.setBackground(createItemBackground());
        // Tag the row with the package so moveSelection / confirmSelection
        // can recover the package name without keeping a parallel index.
        container.setTag(app.packageName);

        ImageView iconView = new ImageView(context);
        Drawable icon = app.icon != null ? app.icon : getPlaceholderIcon();
        iconView.setImageDrawable(icon);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(48), DisplayUtils.dp(48)
        );
        iconView.setLayoutParams(iconParams);
        container.addView(iconView);

        TextView nameView = new TextView(context);
        nameView.setText(app.appName);
        nameView.setTextColor(COLOR_TEXT);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(18));
        nameView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(nameView);
        nameView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        nameParams.setMargins(DisplayUtils.dp(16), 0, DisplayUtils.dp(8), 0);
        nameView.setLayoutParams(nameParams);
        container.addView(nameView);

        boolean isFavorite = favorites.contains(app.packageName);
        ImageView starView = new ImageView(context);
        starView.setImageDrawable(createStarIcon(isFavorite));
        starView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(32), DisplayUtils.dp(32)
        );
        starParams.setMargins(DisplayUtils.dp(8), 0, 0, 0);
        starView.setLayoutParams(starParams);
        starView.setClickable(true);
        starView.setFocusable(true);
        starView.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4));

        // The star is its own clickable child, so tapping it toggles the favorite without firing
        // the row's onAppTap.
        starView.setOnClickListener(v -> toggleFavorite(app.packageName));
        container.addView(starView);

        container.setClickable(true);
        container.setFocusable(true);

        container.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAppTap(app.packageName);
            }
        });

        return container;
    }

    private Drawable createStarIcon(boolean filled) {
        int size = DisplayUtils.dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(filled ? COLOR_STAR_ACTIVE : COLOR_STAR_INACTIVE);
        // Only the unfilled star is drawn as an outline, so only it uses the 1.5dp stroke width.
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));

        Path starPath = new Path();
        float centerX = size / 2f;
        float centerY = size / 2f;
        float outerRadius = size * 0.45f;
        float innerRadius = outerRadius * 0.4f;

        // Points start at -90°, straight up because canvas y grows downward, and step 72° apart.
        // Each inner vertex sits 36° past its outer one. If size is 24 px, the outer radius is
        // 10.8 px and the inner one 4.32 px.
        for (int i = 0; i < 5; i++) {
            double angle = Math.toRadians(-90 + i * 72);
            float outerX = (float) (centerX + outerRadius * Math.cos(angle));
            float outerY = (float) (centerY + outerRadius * Math.sin(angle));
            // Inner point (36 degrees offset from outer)
            double innerAngle = Math.toRadians(-90 + 36 + i * 72);
            float innerX = (float) (centerX + innerRadius * Math.cos(innerAngle));
            float innerY = (float) (centerY + innerRadius * Math.sin(innerAngle));

            if (i == 0) {
                starPath.moveTo(outerX, outerY);
            } else {
                starPath.lineTo(outerX, outerY);
            }
            starPath.lineTo(innerX, innerY);
        }
        starPath.close();

        canvas.drawPath(starPath, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private GradientDrawable createCloseButtonBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(DisplayUtils.dp(21));
        background.setStroke(DisplayUtils.dp(2), COLOR_ACCENT);
        background.setColor(Color.TRANSPARENT);
        return background;
    }

    private GradientDrawable createItemBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(DisplayUtils.dp(8));
        background.setColor(COLOR_CARD_BG);
        return background;
    }

    private GradientDrawable createSelectedItemBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(DisplayUtils.dp(8));
        background.setColor(COLOR_SELECTED_BG);
        background.setStroke(DisplayUtils.dp(2), COLOR_ACCENT);
        return background;
    }

    private Drawable placeholderIcon;
    private Drawable getPlaceholderIcon() {
        if (placeholderIcon == null) {
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setShape(GradientDrawable.RECTANGLE);
            placeholder.setCornerRadius(DisplayUtils.dp(10));
            // 0x30 is 48 of 255, about 19% opacity over the primary text color. One instance is
            // shared by every row still waiting for its real icon.
            placeholder.setColor((0x30 << 24) | AppTheme.textPrimaryRgb());
            placeholderIcon = placeholder;
        }
        return placeholderIcon;
    }

    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getRegularTypeface() {
        return FontCache.getRegular(context);
    }

    private LinearLayout createHeader(String title) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        PanelHeaderStyle.applyTo(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(createLeftArrowIcon());
        PanelHeaderStyle.styleBackButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(backButton);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(18));
        titleView.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleView);
        titleView.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        titleView.setMaxLines(1);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        header.addView(titleView);

        // Whole header strip is also tappable for quick exit.
        header.setClickable(true);
        header.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });

        // Whole header strip flashes on press too — larger target than the
        // back chevron alone.
        DisplayUtils.applyTapFeedback(header);

        return header;
    }

    private Drawable createLeftArrowIcon() {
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
        // If size is 24 px, arm is 7.2 px and the chevron runs (15.6, 4.8) to (8.4, 12) to (15.6,
        // 19.2), pointing left.
        float arm = size * 0.3f;

        Path path = new Path();
        path.moveTo(cx + arm * 0.5f, cy - arm);
        path.lineTo(cx - arm * 0.5f, cy);
        path.lineTo(cx + arm * 0.5f, cy + arm);

        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Enter remote-keyboard mode. The first D-pad press will highlight the
     * first row.
     */
    public void enterRemoteMode() {
        this.remoteModeActive = true;
        // Clearing focused makes the next D-pad press select row 0 instead of resuming an old
        // position.
        this.focused = false;
        clearHighlight();
    }

    /**
     * Leave remote-keyboard mode without firing any tap.
     */
    public void exitRemoteMode() {
        this.remoteModeActive = false;
        this.focused = false;
        clearHighlight();
    }

    public boolean isRemoteModeActive() { return remoteModeActive; }

    /**
     * True when the list is in remote-keyboard mode AND a row is currently
     * D-pad-selected.
     */
    public boolean hasFocus() {
        return remoteModeActive && focused && selectedRow != null;
    }

    /**
     * Drop the cursor without exiting remote mode. No-op outside remote mode.
     */
    public void clearFocus() {
        if (!remoteModeActive) return;
        focused = false;
        clearHighlight();
    }

    /**
     * Move one row down. From "cursor off" jumps to the first row.
     * From the last row clamps at the bottom (no wrap).
     */
    public void cycleNext() {
        moveSelection(+1);
    }

    public void cyclePrevious() {
        moveSelection(-1);
    }

    private void moveSelection(int delta) {
        if (!remoteModeActive) return;
        if (appsContainer == null) return;
        int count = appsContainer.getChildCount();
        if (count == 0) return;

        int targetIndex;
        // The first step enters at row 0 whatever the direction; delta only matters once a row is
        // selected.
        if (!focused || selectedRow == null) {
            // First nav step enters the cursor at row 0 regardless of
            // direction.
            targetIndex = 0;
            focused = true;
        } else {
            // indexOfChild returns -1 when selectedRow is no longer in the container. The clamp
            // below then sends either direction to row 0.
            int current = appsContainer.indexOfChild(selectedRow);
            targetIndex = current + delta;
            // Clamps at both ends; the cursor never wraps.
            if (targetIndex < 0) targetIndex = 0;
            else if (targetIndex >= count) targetIndex = count - 1;
        }

        View next = appsContainer.getChildAt(targetIndex);
        selectRow(next);
    }

    /**
     * Fire the on-tap callback for the currently-selected row. No-op if no
     * row is selected (i.e. user pressed CENTER before any D-pad-down).
     * Reads the package name from the row's tag, set in createAppItem().
     */
    public void confirmSelection() {
        if (!hasFocus()) return;
        Object pkgTag = selectedRow.getTag();
        if (!(pkgTag instanceof String)) return;
        String pkg = (String) pkgTag;
        if (listener != null) {
            listener.onAppTap(pkg);
        }
    }

    private void selectRow(View row) {
        if (row == null) return;
        // De-select the previous row's background first so we don't end
        // up with two highlighted rows during a fast move.
        if (selectedRow != null && selectedRow != row) {
            selectedRow.setBackground(createItemBackground());
        }
        selectedRow = row;
        row.setBackground(createSelectedItemBackground());
        scrollRowIntoView(row);
    }

    private void clearHighlight() {
        if (selectedRow != null) {
            selectedRow.setBackground(createItemBackground());
            selectedRow = null;
        }
    }

    /**
     * Scroll the row's parent ScrollView so the selected row stays visible.
     * Uses post() so the row's position is read after layout.
     */
    private void scrollRowIntoView(View row) {
        if (scrollView == null) return;
        // Posted so getTop() and getBottom() are read after layout; a freshly selected row may not
        // have final positions yet.
        scrollView.post(() -> {
            int top = row.getTop();
            int bottom = row.getBottom();
            int scrollY = scrollView.getScrollY();
            int viewportBottom = scrollY + scrollView.getHeight();
            int margin = DisplayUtils.dp(8);
            // Scrolls only when the row is partly out of view. With row bottom 900 px, viewport
            // height 600 px and a 16 px margin, the target is 316. Math.max keeps the upward
            // target from going negative.
            if (top < scrollY) {
                scrollView.smoothScrollTo(0, Math.max(0, top - margin));
            } else if (bottom > viewportBottom) {
                scrollView.smoothScrollTo(0, bottom - scrollView.getHeight() + margin);
            }
        });
    }

    public void setListener(AppListListener listener) {
        this.listener = listener;
    }

    public void setReadyCallback(ReadyCallback callback) {
        this.readyCallback = callback;
        // A callback registered after the list is ready is invoked at once, so late registration
        // does not miss the event.
        if (isReady && callback != null) {
            callback.onReady();
        }
    }

    public boolean isReady() {
        return isReady;
    }

    public void onDestroy() {
        // Flag first so any in-flight icon-loading runnable bails on its
        // next check. Then shut the executor down so the worker thread
        // does not outlive this view.
        destroyed = true;
        // shutdown() lets a running task finish. The destroyed flag is what makes loops exit early
        // and posted callbacks do nothing.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    public View getView() {
        return rootLayout;
    }

}
