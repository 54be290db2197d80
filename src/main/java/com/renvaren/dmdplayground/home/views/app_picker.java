package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Overlay panel that presents a grid of installed launchable apps for the
 * user to choose from.
 *
 * The grid is populated with placeholder icons immediately; the real icons
 * are then loaded one by one on a background thread and swapped in as they
 * resolve. Icon loading stops early if the heap gets close to its limit.
 */
public class app_picker implements Themeable {

    private static final String TAG = "AppPicker";

    /** Theme-derived colors loaded on construction and on theme change. */
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_LABEL;
    private int COLOR_PANEL_BG;
    private int COLOR_BUTTON_BG;
    private int COLOR_ITEM_BG;

    // Fixed red for the destructive "Clear" action, independent of the theme.
    private static final int COLOR_CLEAR = 0xFFFF5252;

    private static final int COLUMNS = 3;

    /** Single-threaded executor for the app scan and icon loading. */
    private final ExecutorService executor;

    private final Context context;
    private final PackageManager packageManager;
    private final Handler mainHandler;
    /**
     * This is read on the executor thread and written on the main thread, hence volatile.
     */
    private volatile boolean destroyed;

    private final LinearLayout rootLayout;
    private GridLayout appsGrid;
    /**
     * This is keyed by package and activity name and rebuilt from scratch by every populateGrid. It is only
     * touched on the main thread.
     */
    private final Map<String, ImageView> iconViews = new HashMap<>();
    private Drawable placeholderIcon;

    /**
     * This stays -1 until setTargetPosition is called, and that value is passed to the listener
     * unchanged.
     */
    private int targetPosition = -1;
    private AppPickerListener listener;

    private List<AppInfo> loadedApps;

    public interface AppPickerListener {
        void onAppSelected(int position, String packageName);
        void onCancelled();
        void onClearRequested(int position);
    }

    /**
     * A single installed app. {@code icon} is populated lazily by
     * {@link app_picker#loadIconsProgressively(List)}; it may be null
     * until the background loader reaches this app.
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

    public app_picker(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single thread runs the scan and the icon loads one after another, never in parallel.
        this.executor = Executors.newSingleThreadExecutor();

        loadThemeColors();
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        buildContent();
    }

    /**
     * This rebuilds views, so it must run on the main thread like any other view change.
     */
    @Override
    public void applyTheme() {
        // Rebuild every themed surface against the current palette.
        buildContent();
    }

    private Drawable createBackIcon() {
        // With size 24 px, chevronWidth is 7.2. The stroke runs from (15.6, 4.8) to (8.4, 12) to
        // (15.6, 19.2), a left-pointing chevron 7.2 wide and 14.4 tall.
        int size = dpToPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float centerX = size / 2f;
        float centerY = size / 2f;
        float chevronWidth = size * 0.3f;

        Path path = new Path();
        path.moveTo(centerX + chevronWidth * 0.5f, centerY - chevronWidth);
        path.lineTo(centerX - chevronWidth * 0.5f, centerY);
        path.lineTo(centerX + chevronWidth * 0.5f, centerY + chevronWidth);
        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        PanelHeaderStyle.applyTo(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(createBackIcon());
        PanelHeaderStyle.styleBackButton(backButton);
        backButton.setOnClickListener(v -> {
            // The back button consumes its own click, so it and the header tap both lead to a
            // single onCancelled.
            if (listener != null) listener.onCancelled();
        });
        header.addView(backButton);

        TextView titleText = new TextView(context);
        titleText.setText(context.getString(R.string.app_picker_title));
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(DisplayUtils.sp(18f));
        titleText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleText);
        titleText.setPadding(dpToPx(12), 0, 0, 0);
        titleText.setMaxLines(1);

        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        titleText.setLayoutParams(textLp);
        header.addView(titleText);

        // Make the whole header a tap target that dismisses the picker.
        header.setClickable(true);
        header.setOnClickListener(v -> {
            if (listener != null) listener.onCancelled();
        });
        DisplayUtils.applyTapFeedback(header);
        return header;
    }

    private void buildContent() {
        // Re-read theme colors — buildContent is also invoked from
        // applyTheme() for runtime changes; this picks up new values.
        loadThemeColors();
        // The cached placeholder's color depends on the theme, so it must be
        // regenerated.
        placeholderIcon = null;
        // Tear down any existing children (no-op on first build) and rebuild
        // every themed surface against the current palette.
        rootLayout.removeAllViews();
        rootLayout.setBackground(createBackground());
        rootLayout.setPadding(0, 0, 0, 0);

        rootLayout.addView(createHeader());

        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        );
        scrollView.setLayoutParams(scrollParams);
        scrollView.setFillViewport(true);

        appsGrid = new GridLayout(context);
        appsGrid.setColumnCount(COLUMNS);
        appsGrid.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        appsGrid.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        scrollView.addView(appsGrid);

        rootLayout.addView(scrollView);

        LinearLayout buttonsContainer = new LinearLayout(context);
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonsContainer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonsParams.setMargins(0, dpToPx(16), 0, dpToPx(16));
        buttonsContainer.setLayoutParams(buttonsParams);

        TextView clearButton = new TextView(context);
        clearButton.setText(context.getString(R.string.app_picker_clear));
        clearButton.setTextColor(COLOR_CLEAR);
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        clearButton.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(clearButton);
        clearButton.setGravity(Gravity.CENTER);
        clearButton.setLetterSpacing(0.1f);
        clearButton.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        clearButton.setBackground(createClearButtonBackground());

        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        clearParams.setMargins(0, 0, dpToPx(12), 0);
        clearButton.setLayoutParams(clearParams);
        clearButton.setClickable(true);
        clearButton.setFocusable(true);
        clearButton.setOnClickListener(v -> {
            if (listener != null) {
                // This passes the current targetPosition at click time, not the value at build
                // time.
                listener.onClearRequested(targetPosition);
            }
        });
        buttonsContainer.addView(clearButton);

        TextView cancelButton = new TextView(context);
        cancelButton.setText(context.getString(R.string.dialog_button_cancel));
        cancelButton.setTextColor(COLOR_ACCENT);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cancelButton.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(cancelButton);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setLetterSpacing(0.1f);
        cancelButton.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        cancelButton.setBackground(createButtonBackground());

        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cancelButton.setLayoutParams(cancelParams);
        cancelButton.setClickable(true);
        cancelButton.setFocusable(true);
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancelled();
            }
        });
        buttonsContainer.addView(cancelButton);

        rootLayout.addView(buttonsContainer);

        // Populate the grid. If {@link #loadedApps} is already set (a rebuild
        // of the same picker instance), reuse the scan result instead of
        // re-running {@link #loadApps}. Otherwise scan asynchronously.
        if (loadedApps != null && !loadedApps.isEmpty()) {
            // A rebuild does not restart icon loading. Items show whatever icons are already on
            // their AppInfo, and a loader still running updates the new views by package and activity.
            populateGrid(loadedApps);
        } else {
            loadApps();
        }
    }

    private void loadApps() {
        // The isShutdown() check catches the common case; the catch covers
        // the race window between check and submit.
        if (destroyed || executor.isShutdown()) return;
        try {
            executor.execute(() -> {
                List<AppInfo> apps = getInstalledApps();
                // Results go back to the main thread because populateGrid touches views.
                mainHandler.post(() -> {
                    // onDestroy may have run while the scan was still running on the executor.
                    if (destroyed) return;
                    // This is set before populateGrid so that a later applyTheme reuses the scan
                    // instead of rescanning.
                    loadedApps = apps;
                    populateGrid(apps);
                    // Icon loading starts only after populateGrid has filled iconViews. Otherwise
                    // the posted updates would find no views.
                    loadIconsProgressively(apps);
                });
            });
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "loadApps skipped — executor terminated mid-call");
        }
    }

    private List<AppInfo> getInstalledApps() {
        // Only packageName, label and ResolveInfo are kept here; icons are
        // loaded later by loadIconsProgressively.
        List<AppInfo> apps = new ArrayList<>();

        // Exclude our own app from the list.
        String ownPackage = context.getPackageName();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Each launcher activity is one entry, so a package with several launcher activities
        // appears more than once.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            // The picker never offers this app itself.
            if (packageName.equals(ownPackage)) continue;
            // Trim the label so labels with surrounding whitespace or newlines
            // don't sort and render as blank entries.
            CharSequence rawLabel = resolveInfo.loadLabel(packageManager);
            // loadLabel may yield null; this maps it to an empty string so the fallback below
            // applies.
            String appName = rawLabel != null ? rawLabel.toString().trim() : "";
            if (appName.isEmpty()) {
                // Fall back to packageName rather than shipping a blank entry.
                appName = packageName;
            }

            apps.add(new AppInfo(packageName, appName, resolveInfo));
        }

        // Sorting ignores case, so "alpha" and "Beta" sort in alphabetical order. Collections.sort
        // is stable, so equal names keep their query order.
        Collections.sort(apps, (a, b) ->
                a.appName.compareToIgnoreCase(b.appName));

        Log.d(TAG, "Found " + apps.size() + " launchable apps (excluding our own)");
        return apps;
    }

    /**
     * Build every app item in the grid with label and its current icon, or
     * the placeholder if the icon hasn't been loaded yet.
     */
    private void populateGrid(List<AppInfo> apps) {
        appsGrid.removeAllViews();
        iconViews.clear();

        for (AppInfo app : apps) {
            View appItem = createAppItem(app);
            appsGrid.addView(appItem);
        }
    }

    /**
     * Resolve icons for every app off the main thread, one at a time. As each
     * icon resolves, the corresponding ImageView is updated in place. Loading
     * stops if the picker is destroyed or the heap becomes critical.
     */
    private void loadIconsProgressively(List<AppInfo> apps) {
        if (destroyed || executor.isShutdown()) return;
        try {
            executor.execute(() -> {
                for (AppInfo app : apps) {
                    // shutdown() does not interrupt a running task, so this per-app flag check is
                    // what stops the loop after onDestroy.
                    if (destroyed) return;
                    // This is checked before every icon, so a loop over many apps can stop
                    // partway. The remaining apps keep the placeholder.
                    if (isMemoryCritical()) {
                        Log.w(TAG, "Abandoning remaining icon loads — heap above critical.");
                        return;
                    }
                    // Catching Throwable also covers errors such as OutOfMemoryError from a single
                    // decode, so one bad icon does not end the loop.
                    try {
                        Drawable icon = app.resolveInfo.loadIcon(packageManager);
                        // Storing the icon on the AppInfo lets a later populateGrid, such as a
                        // theme rebuild, show it directly instead of waiting for a new load.
                        app.icon = icon;
                        final String pkg = app.packageName + "/" + app.resolveInfo.activityInfo.name;
                        final Drawable iconFinal = icon;
                        mainHandler.post(() -> {
                            if (destroyed) return;
                            // The view is looked up by package and activity at post time rather than captured.
                            // If the grid was rebuilt meanwhile, this reaches the new ImageView.
                            // If the package has no view, nothing happens.
                            ImageView iv = iconViews.get(pkg);
                            if (iv != null) iv.setImageDrawable(iconFinal);
                        });
                    } catch (Throwable t) {
                        // A single app failing to load its icon keeps its
                        // placeholder; the rest continue.
                        Log.w(TAG, "loadIcon failed for " + app.packageName + ": " + t.getMessage());
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // Executor was torn down between the shutdown check and submit.
            Log.d(TAG, "loadIconsProgressively skipped — executor terminated mid-call");
        }
    }

    /** Returns true if total heap usage exceeds 85% of {@link Runtime#maxMemory()}. */
    private static boolean isMemoryCritical() {
        Runtime rt = Runtime.getRuntime();
        long maxBytes = rt.maxMemory();
        // A non-positive limit is treated as "not critical", so icon loading carries on.
        if (maxBytes <= 0) return false;
        // This counts only heap the runtime has already committed and is using, not the full
        // limit.
        long usedBytes = rt.totalMemory() - rt.freeMemory();
        // Multiplying before dividing keeps the threshold exact in whole bytes. For example, a 256
        // MiB limit (268435456) gives 22817013760 / 100 = 228170137 bytes, with the fraction
        // truncated.
        return usedBytes > (maxBytes * 85 / 100);
    }

    private View createAppItem(AppInfo app) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // Width 0 + weight 1.0 lets the columns divide horizontal space equally.
        params.width = 0;
        // The fixed height keeps every row the same size whatever the label length. Labels are
        // clipped to one line below.
        params.height = dpToPx(120);
        // The weight of 1 on an undefined start column lets each item take an equal share of its
        // row across the three columns.
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        item.setLayoutParams(params);
        item.setBackground(createItemBackground());

        ImageView iconView = new ImageView(context);
        // Start with the placeholder; {@link #loadIconsProgressively} will
        // paint the real icon as soon as the background loader reaches it.
        Drawable initialIcon = app.icon != null ? app.icon : getPlaceholderIcon();
        iconView.setImageDrawable(initialIcon);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(56),
                dpToPx(56)
        );
        iconParams.setMargins(0, 0, 0, dpToPx(8));
        iconView.setLayoutParams(iconParams);
        item.addView(iconView);

        // This registration is what lets the background loader find this view later.
        iconViews.put(app.packageName + "/" + app.resolveInfo.activityInfo.name, iconView);

        TextView nameView = new TextView(context);
        nameView.setText(app.appName);
        nameView.setTextColor(COLOR_TEXT);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        nameView.setTypeface(getRegularTypeface());
        FontCache.applySharpRendering(nameView);
        nameView.setGravity(Gravity.CENTER);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        nameView.setLayoutParams(nameParams);
        item.addView(nameView);

        item.setClickable(true);
        item.setFocusable(true);
        item.setOnClickListener(v -> {
            if (listener != null) {
                // This reads targetPosition when the item is tapped, so setTargetPosition can be
                // called after the grid is built.
                listener.onAppSelected(targetPosition, app.packageName);
            }
        });

        return item;
    }

    private GradientDrawable createBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(COLOR_PANEL_BG);
        drawable.setCornerRadius(dpToPx(16));
        return drawable;
    }

    private GradientDrawable createButtonBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(8));
        drawable.setColor(COLOR_BUTTON_BG);
        drawable.setStroke(dpToPx(2), COLOR_ACCENT);
        return drawable;
    }

    private GradientDrawable createClearButtonBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(8));
        drawable.setColor(COLOR_BUTTON_BG);
        drawable.setStroke(dpToPx(2), COLOR_CLEAR);
        return drawable;
    }

    private GradientDrawable createItemBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(12));
        drawable.setColor(COLOR_ITEM_BG);
        return drawable;
    }

    /**
     * Returns a solid-rounded placeholder that's shown while an app's icon
     * hasn't been loaded yet. Shared across every grid item.
     */
    private Drawable getPlaceholderIcon() {
        if (placeholderIcon == null) {
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setShape(GradientDrawable.RECTANGLE);
            placeholder.setCornerRadius(dpToPx(10));
            // The OR sets the alpha byte to 0x30 (48/255, about 19% opacity) over the text color.
            // This relies on textPrimaryRgb() leaving the top byte zero.
            placeholder.setColor(0x30000000 | AppTheme.textPrimaryRgb());
            // One drawable instance is shared by every placeholder item, so any change to it shows
            // on all of them.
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

    private int dpToPx(int dp) {
        return DisplayUtils.dp(dp);
    }

    /** Theme-derived palette, loaded at construction and on theme change. */
    private void loadThemeColors() {
        COLOR_ACCENT    = AppTheme.accentText();
        COLOR_TEXT      = AppTheme.textPrimary();
        COLOR_LABEL     = AppTheme.textSecondary();
        COLOR_PANEL_BG  = AppTheme.dyn(0xF0181824, AppTheme.background());
        COLOR_BUTTON_BG = AppTheme.dyn(0x20000000, AppTheme.cardScrim());
        COLOR_ITEM_BG   = AppTheme.dyn(0xFF0A2233, AppTheme.surfaceVariant());
    }

    public void setTargetPosition(int position) {
        this.targetPosition = position;
    }

    public void setListener(AppPickerListener listener) {
        this.listener = listener;
    }

    /**
     * After this, loadApps and loadIconsProgressively return early. Runnables already posted see
     * the destroyed flag and do nothing.
     */
    public void onDestroy() {
        destroyed = true;
        if (executor != null && !executor.isShutdown()) {
            // Tasks already queued still run, but they check destroyed before touching anything.
            executor.shutdown();
        }
    }

    public View getView() {
        return rootLayout;
    }
}
