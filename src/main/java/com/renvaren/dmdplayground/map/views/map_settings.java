/*
 * Builds and owns the map settings screen as a view tree made entirely in code: a header with a
 * back control above a scrolling column of category cards. Each card has a bitmap icon painted on
 * a Canvas, a title, a description and a chevron. buildContent runs from the constructor and again
 * from applyTheme; it reloads the theme colors, clears the root and the id-to-card map, rebuilds
 * every card and then restores the highlighted card. Taps go out through MapSettingsListener,
 * while the host pushes live text in through the update methods, which write into description
 * views captured during the build.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.HashMap;
import java.util.Map;

/**
 * Implements Themeable so a theme change can rebuild the whole screen; every view reference held
 * below belongs to the current build and is replaced on each rebuild.
 */
public class map_settings implements Themeable {

    /**
     * Callback surface toward the host; every call site skips the callback silently when no
     * listener is set. onCategoryTap receives the fixed id given to createCategoryItem, such as
     * "offline_maps" or "country_modules", after the tapped card has already been highlighted.
     */
    public interface MapSettingsListener {
        void onBackTap();
        void onCategoryTap(String categoryId);
    }

    /**
     * Colors read by the view and icon builders at creation time. loadThemeColors fills them and
     * must run before any builder, because icons bake the color into their bitmap pixels and
     * change only when the screen is rebuilt.
     */
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;
    private int COLOR_SELECTED_BG;
    private int COLOR_ORANGE;

    @Override
    public void applyTheme() {
        // A full rebuild is the only way new colors reach the screen, because text colors, card
        // drawables and icon bitmaps are fixed when they are created. Text set by the update
        // methods does not carry over: the new description views show their resource defaults and
        // the badge starts hidden until the host calls the update methods again.
        buildContent();
    }

    private void loadThemeColors() {
        // Each color goes through AppTheme.dyn with a fixed ARGB value and the matching theme
        // accessor; the choice between the two is made inside AppTheme.
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
        COLOR_SELECTED_BG = AppTheme.dyn(0xFF005A80, AppTheme.selectedSurface());
        COLOR_ORANGE = AppTheme.dyn(0xFFFF9800, AppTheme.warn());
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private MapSettingsListener listener;

    /**
     * Maps each category id to its inner clickable row, not the outer margin container, so
     * selection swaps the card background itself. A duplicate id would overwrite the earlier entry
     * and leave that earlier card unreachable for highlighting.
     */
    private final Map<String, LinearLayout> categoryCards = new HashMap<>();
    /**
     * Survives rebuilds, unlike categoryCards, so buildContent can highlight the same card again;
     * null means nothing is highlighted.
     */
    private String selectedCategoryId;

    // Description TextViews that need live updates
    private TextView offlineMapsDesc;
    /**
     * Orange count pill inserted into the offline maps row; hidden while the update count is zero
     * or less.
     */
    private TextView offlineMapsUpdateBadge;
    private TextView tripResetDesc;
    /**
     * The map language and map theme references are found by walking child indexes of the built
     * rows, so they depend on the child order fixed in createCategoryItem.
     */
    private TextView mapLanguageDesc;
    private TextView mapThemeDesc;

    public map_settings(Context context) {
        this.context = context;
        // Created once and kept for the object's lifetime; rebuilds only replace its children, so
        // a reference obtained from getView stays valid after applyTheme.
        this.rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The first build runs here, so getView returns a populated tree straight after
        // construction.
        buildContent();
    }

    private void buildContent() {
        // Colors must be loaded before anything below reads them, including the header, card and
        // icon builders.
        loadThemeColors();
        // Clearing both the root and the card map keeps rows from an earlier build out of the tree
        // and out of selection lookups.
        rootLayout.removeAllViews();
        categoryCards.clear();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Header
        LinearLayout header = createHeader();
        // The header is added first, outside the scroll view, so it stays fixed above the
        // scrolling cards.
        mainLayout.addView(header);

        // Scrollable content
        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 makes the scroll area take all vertical space left under the
        // header instead of wrapping its content.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        );
        scrollView.setLayoutParams(scrollParams);
        // fillViewport stretches the card column to the viewport height when the cards are shorter
        // than the screen.
        scrollView.setFillViewport(true);

        LinearLayout clusterLayout = new LinearLayout(context);
        clusterLayout.setOrientation(LinearLayout.VERTICAL);
        clusterLayout.setPadding(dp(16), dp(8), dp(16), dp(16));

        // Offline Maps (top item)
        LinearLayout offlineMapsItem = createCategoryItem("offline_maps",
                context.getString(R.string.map_settings_offline_maps),
                context.getString(R.string.map_settings_offline_maps_none),
                createOfflineMapsIcon());
        // Insert the update badge before the chevron
        LinearLayout offlineMapsRow = (LinearLayout) offlineMapsItem.getChildAt(0);
        offlineMapsUpdateBadge = createUpdateBadge();
        // Index childCount minus one puts the badge just before the chevron, the row's last child.
        // The row holds icon, text block and chevron, so the badge lands at index 2 and the
        // chevron moves to index 3; getChildAt(0) of the returned container is that row.
        offlineMapsRow.addView(offlineMapsUpdateBadge, offlineMapsRow.getChildCount() - 1);
        clusterLayout.addView(offlineMapsItem);

        // Map Language
        LinearLayout mapLanguageItem = createCategoryItem("map_language",
                context.getString(R.string.map_language),
                context.getString(R.string.map_language_desc),
                createGlobeIcon());
        clusterLayout.addView(mapLanguageItem);
        // Walks container, then row (child 0), then text block (row child 1), then description
        // (text block child 1, after the title). Reordering the children in createCategoryItem
        // would make this cast fail or pick up the wrong view.
        mapLanguageDesc = (TextView) ((LinearLayout) ((LinearLayout) mapLanguageItem.getChildAt(0)).getChildAt(1)).getChildAt(1);

        // Map Theme
        LinearLayout mapThemeItem = createCategoryItem("map_theme",
                context.getString(R.string.map_theme),
                context.getString(R.string.map_theme_desc),
                createThemeIcon());
        clusterLayout.addView(mapThemeItem);

        // Map Scale
        LinearLayout mapScaleItem = createCategoryItem("map_scale",
                context.getString(R.string.map_scale),
                context.getString(R.string.map_scale_desc),
                createMapScaleIcon());
        clusterLayout.addView(mapScaleItem);
        // Reads the description from the map theme card built above, using the same cast chain as
        // for map language.
        mapThemeDesc = (TextView) ((LinearLayout) ((LinearLayout) mapThemeItem.getChildAt(0)).getChildAt(1)).getChildAt(1);

        // Trip Reset
        LinearLayout tripResetItem = createCategoryItem("trip_reset",
                context.getString(R.string.map_settings_trips),
                context.getString(R.string.map_settings_trips_desc),
                createTripResetIcon());
        clusterLayout.addView(tripResetItem);

        // Map Setup
        LinearLayout mapSetupItem = createCategoryItem("map_setup",
                context.getString(R.string.map_setup),
                context.getString(R.string.map_setup_desc),
                createMapSetupIcon());
        clusterLayout.addView(mapSetupItem);

        // Auto POI
        LinearLayout autoPoiItem = createCategoryItem("auto_poi",
                context.getString(R.string.auto_poi_title),
                context.getString(R.string.auto_poi_desc),
                createAutoPoiIcon());
        clusterLayout.addView(autoPoiItem);

        // Other map elements
        LinearLayout otherItem = createCategoryItem("other_elements",
                context.getString(R.string.map_other_elements),
                context.getString(R.string.map_other_elements_desc),
                createOtherElementsIcon());
        clusterLayout.addView(otherItem);

        // Map Overlays
        LinearLayout mapOverlaysItem = createCategoryItem("map_overlays",
                context.getString(R.string.map_settings_overlays),
                context.getString(R.string.map_settings_overlays_desc),
                createOverlaysIcon());
        clusterLayout.addView(mapOverlaysItem);

        // GPX
        LinearLayout gpxSettingsItem = createCategoryItem("gpx_settings",
                context.getString(R.string.map_settings_gpx),
                context.getString(R.string.map_settings_gpx_desc),
                createGpxSettingsIcon());
        clusterLayout.addView(gpxSettingsItem);

        // Track Recorder
        LinearLayout recorderSettingsItem = createCategoryItem("gpx_recorder",
                context.getString(R.string.map_settings_gpx_recorder),
                context.getString(R.string.gpx_recorder_settings_desc),
                createRecorderSettingsIcon());
        clusterLayout.addView(recorderSettingsItem);

        // Online Map layers
        LinearLayout onlineLayersItem = createCategoryItem("online_map_layers",
                context.getString(R.string.map_settings_online_layers),
                context.getString(R.string.map_settings_online_layers_desc),
                createOnlineLayersIcon());
        clusterLayout.addView(onlineLayersItem);

        // Warnings
        LinearLayout warningsItem = createCategoryItem("warnings",
                context.getString(R.string.warnings_title),
                context.getString(R.string.warnings_desc),
                createWarningsIcon());
        clusterLayout.addView(warningsItem);

        // Country modules
        LinearLayout countryItem = createCategoryItem("country_modules",
                context.getString(R.string.map_settings_country_modules),
                context.getString(R.string.map_settings_country_modules_desc),
                createWarningsIcon());
        clusterLayout.addView(countryItem);

        // The column goes inside the scroll view and the scroll view goes under the header, so
        // only the cards scroll.
        scrollView.addView(clusterLayout);
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);

        // Re-apply selection after rebuild
        if (selectedCategoryId != null) {
            // After a rebuild the stored id points at a fresh card in the new map; an id with no
            // matching card is kept but highlights nothing.
            setSelectedCategory(selectedCategoryId);
        }
    }

    /**
     * PanelHeaderStyle supplies the header's layout and the back button styling. Both the back
     * button and the whole header call onBackTap, so a tap anywhere on the header goes back.
     */
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(createBackIcon());
        PanelHeaderStyle.styleBackButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(backButton);

        TextView titleText = new TextView(context);
        titleText.setText(R.string.map_settings_title);
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(DisplayUtils.sp(18));
        titleText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleText);
        // Left padding separates the title from the back button.
        titleText.setPadding(dp(12), 0, 0, 0);
        header.addView(titleText);

        // Making the whole header clickable extends the back action to the title area and the
        // empty space beside it.
        header.setClickable(true);
        header.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });

        DisplayUtils.applyTapFeedback(header);

        return header;
    }

    /**
     * Returns an outer vertical container holding one card row: a 40 by 40 icon, a text block with
     * title over description, and a chevron. Callers reach the row with getChildAt(0) and rely on
     * that child order. The row is registered in categoryCards under id, and a tap first
     * highlights it and then reports the id to the listener.
     */
    private LinearLayout createCategoryItem(String id, String title, String description, Drawable icon) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // A margin of 8 above and below each container gives 16 between neighboring cards, since
        // LinearLayout adds the margins of adjacent children.
        containerParams.setMargins(0, dp(8), 0, dp(8));
        container.setLayoutParams(containerParams);

        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Keeps each card at least 72 tall even when the description fits on a single short line.
        itemLayout.setMinimumHeight(dp(72));
        itemLayout.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Each card gets its own drawable from createCardBackground, so swapping one card's
        // background never touches another.
        itemLayout.setBackground(createCardBackground());
        itemLayout.setClickable(true);

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        iconParams.setMargins(0, 0, dp(16), 0);
        iconView.setLayoutParams(iconParams);
        itemLayout.addView(iconView);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        );
        // Width 0 with weight 1 gives the text block all width left after the icon and chevron,
        // which pins the chevron to the right edge and makes long text wrap instead of pushing it
        // out.
        textLayout.setLayoutParams(textParams);

        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(DisplayUtils.sp(18));
        titleText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleText);
        textLayout.addView(titleText);

        TextView descText = new TextView(context);
        descText.setText(description);
        descText.setTextColor(COLOR_TEXT_DIM);
        descText.setTextSize(DisplayUtils.sp(15));
        descText.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(descText);
        textLayout.addView(descText);

        // Store desc references for live updates
        if ("offline_maps".equals(id)) {
            // Only these two descriptions are captured here; the map language and map theme
            // descriptions are fetched afterwards in buildContent by child index.
            this.offlineMapsDesc = descText;
        } else if ("trip_reset".equals(id)) {
            this.tripResetDesc = descText;
        }

        itemLayout.addView(textLayout);

        ImageView chevron = new ImageView(context);
        chevron.setImageDrawable(createChevronIcon());
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        chevron.setLayoutParams(chevronParams);
        itemLayout.addView(chevron);

        categoryCards.put(id, itemLayout);

        itemLayout.setOnClickListener(v -> {
            // Highlighting first and notifying second means the listener already sees the new
            // selection applied.
            setSelectedCategory(id);
            if (listener != null) listener.onCategoryTap(id);
        });

        DisplayUtils.applyTapFeedback(itemLayout);

        container.addView(itemLayout);
        return container;
    }

    /**
     * A positive count fills the formatted resource with the number, so 3 gives the loaded text
     * for 3; zero or a negative count shows the none text. Nothing happens when the description
     * reference is null.
     */
    public void updateOfflineMapsCount(int count) {
        if (offlineMapsDesc != null) {
            if (count > 0) {
                offlineMapsDesc.setText(context.getString(R.string.map_settings_offline_maps_loaded, count));
            } else {
                offlineMapsDesc.setText(R.string.map_settings_offline_maps_none);
            }
        }
    }

    /**
     * For 2 the badge shows "2" and becomes visible; for 0 or less it is removed from layout with
     * GONE, its previous text kept but not shown.
     */
    public void updateOfflineMapsUpdateCount(int count) {
        if (offlineMapsUpdateBadge != null) {
            if (count > 0) {
                offlineMapsUpdateBadge.setText(String.valueOf(count));
                offlineMapsUpdateBadge.setVisibility(View.VISIBLE);
            } else {
                offlineMapsUpdateBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Built hidden, so it takes no row space until a positive update count arrives; its pill
     * background uses COLOR_ORANGE from the current build.
     */
    private TextView createUpdateBadge() {
        TextView badge = new TextView(context);
        badge.setTextColor(COLOR_TEXT);
        badge.setTextSize(DisplayUtils.sp(14));
        badge.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(badge);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(8), dp(2), dp(8), dp(2));

        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(COLOR_ORANGE);
        // A radius of dp(10) rounds the short ends of the pill around text of this size and
        // padding.
        badgeBg.setCornerRadius(dp(10));
        badge.setBackground(badgeBg);

        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        badgeParams.setMargins(dp(8), 0, dp(8), 0);
        badge.setLayoutParams(badgeParams);
        badge.setVisibility(View.GONE);
        return badge;
    }

    /**
     * Delegates to DisplayUtils.dp; every size in this class passes through it, so the layout and
     * the icon geometry scale together.
     */
    private int dp(int px) {
        return DisplayUtils.dp(px);
    }

    // =====================================
    // ICONS — drawn programmatically
    // =====================================

    private Drawable createBackIcon() {
        // Draws a left-pointing open chevron in COLOR_TEXT on a square bitmap; with size 24, h is
        // 7.2 and the stroke runs (15.6, 4.8), (8.4, 12), (15.6, 19.2).
        int size = dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float h = size * 0.3f;

        Path chevron = new Path();
        chevron.moveTo(cx + h * 0.5f, cy - h);
        chevron.lineTo(cx - h * 0.5f, cy);
        chevron.lineTo(cx + h * 0.5f, cy + h);
        canvas.drawPath(chevron, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Right-pointing mirror of the back icon, dimmer and a little smaller: with size 24, h is 6
     * and the path runs (9, 6), (15, 12), (9, 18).
     */
    private Drawable createChevronIcon() {
        int size = dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT_DIM);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float h = size * 0.25f;

        Path chevron = new Path();
        chevron.moveTo(cx - h * 0.5f, cy - h);
        chevron.lineTo(cx + h * 0.5f, cy);
        chevron.lineTo(cx - h * 0.5f, cy + h);
        canvas.drawPath(chevron, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Offline Maps icon (folded map with location pin) ---
    private Drawable createOfflineMapsIcon() {
        // Paints a three-panel folded map outline and a filled pin. With size 40: left 4, right
        // 36, top 7.2, bottom 32.8, and each panel is foldW, about 10.67, wide.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float left = size * 0.1f;
        float right = size - left;
        float top = size * 0.18f;
        float bottom = size * 0.82f;
        float foldW = (right - left) / 3f;

        // Map folds: 3 panels with fold marks
        Path map = new Path();
        // The left edge and the second fold are shortened by dp(3) at each end, while the first
        // fold and the right edge span the full height, which gives the zigzag of tilted panels.
        map.moveTo(left, top + dp(3));
        map.lineTo(left + foldW, top);
        map.lineTo(left + foldW * 2, top + dp(3));
        map.lineTo(right, top);
        map.lineTo(right, bottom);
        map.lineTo(left + foldW * 2, bottom - dp(3));
        map.lineTo(left + foldW, bottom);
        map.lineTo(left, bottom - dp(3));
        map.close();
        canvas.drawPath(map, paint);

        // Fold lines
        canvas.drawLine(left + foldW, top, left + foldW, bottom, paint);
        // The second fold line is shortened by the same dp(3) so it meets the zigzag outline at
        // both ends.
        canvas.drawLine(left + foldW * 2, top + dp(3), left + foldW * 2, bottom - dp(3), paint);

        // Location pin (filled)
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(COLOR_ACCENT);
        fillPaint.setStyle(Paint.Style.FILL);
        // With size 40 the pin head sits near (27.5, 16.8), inside the third panel, with radius
        // 2.6.
        float arrowCx = left + foldW * 2.2f;
        float arrowCy = (top + bottom) * 0.42f;
        float arrowSize = size * 0.065f;

        // Pin head
        canvas.drawCircle(arrowCx, arrowCy, arrowSize, fillPaint);

        // Pin tail
        Path arrowHead = new Path();
        // The tail triangle starts on the head half a radius below its center and ends 2.2 radii
        // below, forming the pin's point.
        arrowHead.moveTo(arrowCx - arrowSize * 0.6f, arrowCy + arrowSize * 0.5f);
        arrowHead.lineTo(arrowCx, arrowCy + arrowSize * 2.2f);
        arrowHead.lineTo(arrowCx + arrowSize * 0.6f, arrowCy + arrowSize * 0.5f);
        arrowHead.close();
        canvas.drawPath(arrowHead, fillPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Map Language icon (globe/earth) ---
    private Drawable createGlobeIcon() {
        // Outline circle of radius 0.35 size, an equator line across it and a narrower ellipse,
        // half the radius wide, drawn as a meridian.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));

        float cx = size / 2f;
        float cy = size / 2f;
        float r = size * 0.35f;

        // Outer circle
        canvas.drawCircle(cx, cy, r, paint);

        // Horizontal equator
        canvas.drawLine(cx - r, cy, cx + r, cy, paint);

        // Vertical meridian (ellipse shape)
        RectF oval = new RectF(cx - r * 0.5f, cy - r, cx + r * 0.5f, cy + r);
        canvas.drawOval(oval, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Theme icon (sun) ---
    private Drawable createThemeIcon() {
        // Sun shape: a ring of radius 0.18 size and eight rays from 0.26 to 0.36 size, so each ray
        // starts 0.08 size outside the ring.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float r = size * 0.18f;

        // Center
        canvas.drawCircle(cx, cy, r, paint);

        // Rays
        float rayInner = size * 0.26f;
        float rayOuter = size * 0.36f;
        for (int i = 0; i < 8; i++) {
            // i over 8 of a full turn spaces the rays 45 degrees apart, starting along the
            // positive x axis.
            double angle = Math.PI * 2 * i / 8;
            float x1 = cx + (float) Math.cos(angle) * rayInner;
            float y1 = cy + (float) Math.sin(angle) * rayInner;
            float x2 = cx + (float) Math.cos(angle) * rayOuter;
            float y2 = cy + (float) Math.sin(angle) * rayOuter;
            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Map Scale icon (circle with four outward arrows) ---
    private Drawable createMapScaleIcon() {
        // Circle of radius 0.22 size with four arrows pointing outward; each shaft starts dp(3)
        // outside the circle and ends 0.42 size from center, where two arrowW strokes at 45
        // degrees form the head.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float r = size * 0.22f;

        // Center circle
        canvas.drawCircle(cx, cy, r, paint);
        // Up arrow
        float tipTop = cy - r - dp(3);
        // tipBot is the outer end of the up arrow; with size 40 it lies at y 3.2, while tipTop is
        // 11.2 minus dp(3).
        float tipBot = cy - size * 0.42f;
        float arrowW = size * 0.07f;
        canvas.drawLine(cx, tipTop, cx, tipBot, paint);
        canvas.drawLine(cx, tipBot, cx - arrowW, tipBot + arrowW, paint);
        canvas.drawLine(cx, tipBot, cx + arrowW, tipBot + arrowW, paint);
        // Down arrow
        float tipTopB = cy + r + dp(3);
        float tipBotB = cy + size * 0.42f;
        canvas.drawLine(cx, tipTopB, cx, tipBotB, paint);
        canvas.drawLine(cx, tipBotB, cx - arrowW, tipBotB - arrowW, paint);
        canvas.drawLine(cx, tipBotB, cx + arrowW, tipBotB - arrowW, paint);
        // Horizontal arrows (left/right)
        float medL = cx - size * 0.42f;
        float medR = cx + size * 0.42f;
        canvas.drawLine(medL, cy, cx - r - dp(3), cy, paint);
        // Head strokes run from the outer tip back toward the circle, so every arrow points away
        // from the center.
        canvas.drawLine(medL, cy, medL + arrowW, cy - arrowW, paint);
        canvas.drawLine(medL, cy, medL + arrowW, cy + arrowW, paint);
        canvas.drawLine(medR, cy, cx + r + dp(3), cy, paint);
        canvas.drawLine(medR, cy, medR - arrowW, cy - arrowW, paint);
        canvas.drawLine(medR, cy, medR - arrowW, cy + arrowW, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Trip Reset icon (circular arrow) ---
    private Drawable createTripResetIcon() {
        // Circular arrow: an open arc of radius 0.26 size plus a filled triangular head placed at
        // the arc's start.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float r = size * 0.26f;

        // Circular arc (285 degrees)
        RectF arcRect = new RectF(cx - r, cy - r, cx + r, cy + r);
        // Canvas angles grow clockwise because y points down, so the arc runs from -50 degrees
        // (upper right) clockwise through 285 degrees to 235, leaving a 75 degree gap across the
        // top.
        canvas.drawArc(arcRect, -50, 285, false, paint);

        // Arrowhead at the arc start (-50°)
        double endAngle = Math.toRadians(-50);
        float tipX = cx + (float) Math.cos(endAngle) * r;
        // With size 40, r is 10.4 and the tip lands near (26.7, 12.0).
        float tipY = cy + (float) Math.sin(endAngle) * r;
        float arrowSize = size * 0.12f;

        // Tangent direction at that point
        float tanX = (float) Math.sin(endAngle);
        float tanY = -(float) Math.cos(endAngle);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(COLOR_ACCENT);
        fillPaint.setStyle(Paint.Style.FILL);

        Path arrow = new Path();
        // The tip sits arrowSize along the tangent and the two base corners sit 0.7 arrowSize to
        // either side along the perpendicular, so the head is centered on the arc end.
        arrow.moveTo(tipX + tanX * arrowSize, tipY + tanY * arrowSize);
        arrow.lineTo(tipX - tanY * arrowSize * 0.7f, tipY + tanX * arrowSize * 0.7f);
        arrow.lineTo(tipX + tanY * arrowSize * 0.7f, tipY - tanX * arrowSize * 0.7f);
        arrow.close();
        canvas.drawPath(arrow, fillPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Buildings icon (isometric building) ---
    private Drawable createBuildingsIcon() {
        // Isometric block as stroked outlines: a front rectangle pushed down by depth, a top
        // parallelogram slanted right by shift, and a right side face. With size 40 the front
        // spans x 6 to 26 and y 10 to 30, with shift 8.8.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // --- Main rectangular body (building front) ---
        float bodyLeft = size * 0.15f;
        float bodyRight = size * 0.65f;
        float bodyTop = size * 0.12f;
        float bodyBot = size * 0.75f;
        float shift = size * 0.22f;
        float depth = size * 0.13f;

        // Front face of the building
        Path front = new Path();
        front.moveTo(bodyLeft, bodyTop + depth);
        front.lineTo(bodyRight, bodyTop + depth);
        front.lineTo(bodyRight, bodyBot);
        front.lineTo(bodyLeft, bodyBot);
        front.close();
        canvas.drawPath(front, paint);

        // Top face (isometric)
        Path top = new Path();
        top.moveTo(bodyLeft, bodyTop + depth);
        top.lineTo(bodyLeft + shift, bodyTop);
        top.lineTo(bodyRight + shift, bodyTop);
        top.lineTo(bodyRight, bodyTop + depth);
        top.close();
        canvas.drawPath(top, paint);

        // Side face (right side)
        Path side = new Path();
        side.moveTo(bodyRight, bodyTop + depth);
        side.lineTo(bodyRight + shift, bodyTop);
        // The side's back edge stops depth above the bottom, matching the slant of the top face.
        side.lineTo(bodyRight + shift, bodyBot - depth);
        side.lineTo(bodyRight, bodyBot);
        side.close();
        canvas.drawPath(side, paint);

        // Windows (grid lines on front face)
        float winInset = size * 0.04f;
        // frontH is the visible front height without the strip taken by the top face; the window
        // rows sit at 25 and 55 percent of it.
        float frontH = bodyBot - bodyTop - depth;

        // Vertical center line
        float frontCx = (bodyLeft + bodyRight) / 2f;
        canvas.drawLine(frontCx, bodyTop + depth + winInset, frontCx, bodyBot - winInset, paint);

        // Horizontal lines
        float row1 = bodyTop + depth + frontH * 0.25f;
        float row2 = bodyTop + depth + frontH * 0.55f;
        canvas.drawLine(bodyLeft + winInset, row1, bodyRight - winInset, row1, paint);
        canvas.drawLine(bodyLeft + winInset, row2, bodyRight - winInset, row2, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- POIs (map pin with dot) ---
    private Drawable createPoisIcon() {
        // Outlined pin: a circle head of radius 0.25 size, an open V tail reaching 0.88 size, and
        // a filled center dot.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float pinTop = size * 0.12f;
        float pinR = size * 0.25f;

        // Pin head (circle)
        float headCy = pinTop + pinR;
        canvas.drawCircle(cx, headCy, pinR, paint);

        // Pin tail (triangle pointing down)
        Path tail = new Path();
        // asin(0.5) is 30 degrees, so the tail leaves the circle where the sine is 0.5 and the
        // cosine about 0.866; with size 40 that is x 15 and 25 at y 23.5, with the point at y
        // 35.2.
        float tailAngle = (float) Math.asin(0.5);
        float lx = cx - pinR * (float) Math.sin(tailAngle);
        float rx = cx + pinR * (float) Math.sin(tailAngle);
        float ty = headCy + pinR * (float) Math.cos(tailAngle);
        tail.moveTo(lx, ty);
        tail.lineTo(cx, size * 0.88f);
        tail.lineTo(rx, ty);
        // The tail path is left open, so it is two strokes and the head's lower arc stays visible
        // between them.
        canvas.drawPath(tail, paint);

        // Inner dot
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(COLOR_ACCENT);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, headCy, size * 0.08f, fillPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Labels icon (text lines) ---
    private Drawable createLabelsIcon() {
        // Three lines of decreasing length drawn as text. The shorter ends multiply the right edge
        // coordinate: with size 40 every line starts at 7.2 and they end at 32.8, 26.9 and 20.3.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float left = size * 0.18f;
        float right = size * 0.82f;
        float line1Y = size * 0.30f;
        float line2Y = size * 0.52f;
        float line3Y = size * 0.74f;

        canvas.drawLine(left, line1Y, right, line1Y, paint);
        canvas.drawLine(left, line2Y, right * 0.82f, line2Y, paint);
        canvas.drawLine(left, line3Y, right * 0.62f, line3Y, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Map Setup icon (winding road + pin) ---
    private Drawable createMapSetupIcon() {
        // A road as a stroked S-curve near the bottom, a dim dashed center line traced along it, a
        // pin above it and a short horizon stroke at the left.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Winding road — cubic S-curve
        Path road = new Path();
        float roadStartX = size * 0.10f;
        float roadEndX = size * 0.90f;
        float roadTopY = size * 0.78f;
        // Start and end share the same y, so the S shape comes only from the two control points,
        // one amplitude above and one below.
        float roadBotY = size * 0.78f;
        float amplitude = size * 0.06f;
        road.moveTo(roadStartX, roadTopY);
        road.cubicTo(size * 0.35f, roadTopY - amplitude,
                size * 0.55f, roadBotY + amplitude,
                roadEndX, roadBotY);
        canvas.drawPath(road, paint);

        // Center dash line along the road
        Paint dashPaint = new Paint(paint);
        dashPaint.setColor(COLOR_TEXT_DIM);
        dashPaint.setStrokeWidth(DisplayUtils.dp(1.2f));
        float dashLen = size * 0.07f;
        float dashGap = size * 0.04f;
        float x = roadStartX;
        // Steps x by dash plus gap and clamps each dash at the road end. With size 40: start 4,
        // end 36, step 4.4, giving 8 dashes, the last cut from 37.6 back to 36.
        while (x < roadEndX) {
            float endX = Math.min(x + dashLen, roadEndX);
            // t is the fraction of horizontal distance along the road, fed to sampleCubicY to lift
            // each dash end onto the curve.
            float startYOnCurve = sampleCubicY(roadTopY, size, (x - roadStartX) / (roadEndX - roadStartX));
            float endYOnCurve = sampleCubicY(roadTopY, size, (endX - roadStartX) / (roadEndX - roadStartX));
            canvas.drawLine(x, startYOnCurve, endX, endYOnCurve, dashPaint);
            x += dashLen + dashGap;
        }

        // Map pin floating above the road, roughly centered
        float pinCx = size * 0.50f;
        float pinR = size * 0.16f;
        float pinTop = size * 0.10f;
        float headCy = pinTop + pinR;
        canvas.drawCircle(pinCx, headCy, pinR, paint);

        // Pin tail
        Path tail = new Path();
        // A spread of 0.65 pinR and a start 0.55 pinR below center put the tail's top corners
        // inside the head; its point reaches 1.85 pinR below center, about y 22.2 for size 40,
        // above the road at 31.2.
        float tailSpread = pinR * 0.65f;
        float ty = headCy + pinR * 0.55f;
        tail.moveTo(pinCx - tailSpread, ty);
        tail.lineTo(pinCx, headCy + pinR * 1.85f);
        tail.lineTo(pinCx + tailSpread, ty);
        canvas.drawPath(tail, paint);

        // Inner dot (filled)
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(COLOR_ACCENT);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(pinCx, headCy, size * 0.05f, fillPaint);

        // Small horizon line
        Paint horizonPaint = new Paint(paint);
        horizonPaint.setStrokeWidth(DisplayUtils.dp(1.6f));
        // With size 40 the horizon stroke sits at y 16 and runs from x 4 to 12.
        float horizonY = size * 0.40f;
        canvas.drawLine(roadStartX, horizonY, roadStartX + size * 0.20f, horizonY, horizonPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // Approximates the y of our cubic used in createMapSetupIcon for dash placement.
    private float sampleCubicY(float topY, int size, float t) {
        float amplitude = size * 0.06f;
        // Follows one sine period over t: t 0 and 0.5 give topY, t 0.25 gives topY minus
        // amplitude, higher on screen, and t 0.75 gives topY plus amplitude, matching the
        // direction the two control points pull the road.
        float wave = (float) (Math.sin(t * Math.PI * 2f) * amplitude);
        return topY - wave;
    }

    // --- Auto POI icon (magnifier with pin) ---
    private Drawable createAutoPoiIcon() {
        // A magnifier lens centered at 0.40 of size on both axes, a diagonal handle, and a filled
        // pin inside the lens.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Magnifier lens (circle, stroke)
        float lensR = size * 0.22f;
        float lensCx = size * 0.40f;
        float lensCy = size * 0.40f;
        canvas.drawCircle(lensCx, lensCy, lensR, paint);

        // Magnifier handle
        float handleStart = lensCx + lensR * 0.707f;
        float handleStartY = lensCy + lensR * 0.707f;
        float handleEndX = lensCx + lensR * 1.8f;
        float handleEndY = lensCy + lensR * 1.8f;
        canvas.drawLine(handleStart, handleStartY, handleEndX, handleEndY, paint);

        // Inside the lens, a map pin
        paint.setStyle(Paint.Style.FILL);
        float pinOffset = lensR * 0.15f;
        float pinTop = lensCy - pinOffset;
        // The pin head has radius 0.25 lensR with its center 0.15 lensR above the lens center; the
        // tail triangle spans 0.3 lensR and ends 0.45 lensR below center.
        canvas.drawCircle(lensCx, pinTop, lensR * 0.25f, paint);
        // Small tail of the pin
        Path tail = new Path();
        tail.moveTo(lensCx - pinOffset, lensCy + lensR * 0.05f);
        tail.lineTo(lensCx, lensCy + lensR * 0.45f);
        tail.lineTo(lensCx + pinOffset, lensCy + lensR * 0.05f);
        tail.close();
        canvas.drawPath(tail, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Roads icon (road with dashed lane line) ---
    private Drawable createRoadsIcon() {
        // Two road edges lean inward by perspective toward the top, with a dashed center line
        // between them.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float left = size * 0.12f;
        float right = size - left;
        float top = size * 0.25f;
        float bot = size * 0.75f;
        float perspective = size * 0.06f;

        // Road trapezoid (perspective)
        Path leftEdge = new Path();
        leftEdge.moveTo(left + perspective, top);
        leftEdge.lineTo(left, bot);
        canvas.drawPath(leftEdge, paint);
        Path rightEdge = new Path();
        rightEdge.moveTo(right - perspective, top);
        rightEdge.lineTo(right, bot);
        canvas.drawPath(rightEdge, paint);

        // Center dashed lane line
        Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setColor(COLOR_ACCENT);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(DisplayUtils.dp(1.5f));
        dashPaint.setStrokeCap(Paint.Cap.ROUND);
        // Dash pattern of dp(4) drawn and dp(3) skipped, starting at phase 0.
        dashPaint.setPathEffect(new DashPathEffect(
                new float[]{dp(4), dp(3)}, 0));

        float cx = size / 2f;
        canvas.drawLine(cx, top + dp(2), cx, bot - dp(2), dashPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Other elements icon (ruler + wavy lines) ---
    private Drawable createOtherElementsIcon() {
        // A ruler with end ticks and a shorter center tick, then three wavy lines below it in a
        // thinner stroke.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Horizontal ruler line
        float left = size * 0.15f;
        float right = size - left;
        float centerY = size * 0.30f;
        canvas.drawLine(left, centerY, right, centerY, paint);

        // Ruler end ticks
        float tickH = size * 0.10f;
        canvas.drawLine(left, centerY - tickH, left, centerY + tickH, paint);
        canvas.drawLine(right, centerY - tickH, right, centerY + tickH, paint);

        // Center tick
        float midX = (left + right) / 2f;
        canvas.drawLine(midX, centerY - tickH * 0.6f, midX, centerY + tickH * 0.6f, paint);

        // Three wavy lines below the ruler
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));
        float waveAmp = size * 0.04f;
        for (int row = 0; row < 3; row++) {
            // Rows at 0.55, 0.67 and 0.79 of size; with size 40 at y 22, 26.8 and 31.6.
            float rowY = size * 0.55f + row * size * 0.12f;
            Path wave = new Path();
            wave.moveTo(left, rowY);
            // Each wave spans left to size minus left in four quadratic segments whose control
            // points alternate above and below the row; with size 40 each segment is 7 wide, from
            // x 6 to 34.
            float segW = (size - left * 2f) / 4f;
            for (int seg = 0; seg < 4; seg++) {
                float ctrlX = seg * segW + left + segW / 2f;
                float ctrlY = (seg % 2 == 0 ? -waveAmp : waveAmp) + rowY;
                wave.quadTo(ctrlX, ctrlY, (seg + 1) * segW + left, rowY);
            }
            canvas.drawPath(wave, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Replaces the map language description; skipped when the reference is null. The next rebuild
     * restores the resource default.
     */
    public void updateMapLanguageDescription(String value) {
        if (mapLanguageDesc != null) mapLanguageDesc.setText(value);
    }

    /**
     * Writes into the map theme card's description, which buildContent finds by child index.
     */
    public void updateMapThemeDescription(String value) {
        if (mapThemeDesc != null) mapThemeDesc.setText(value);
    }

    /**
     * tripResetDesc is captured in createCategoryItem when the id is "trip_reset".
     */
    public void updateTripResetDescription(String value) {
        if (tripResetDesc != null) tripResetDesc.setText(value);
    }

    // --- Map Overlays icon (2x2 grid of tiles) ---
    private Drawable createOverlaysIcon() {
        // Four outlined rounded tiles in a 2 by 2 grid, each with a short center dash. With size
        // 40: pad 6, gap 3.2, side 12.8, so the tiles span 6 to 18.8 and 22 to 34.8 on each axis.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Four rounded tiles in a 2x2 grid
        float pad = size * 0.15f;
        float gap = size * 0.08f;
        float side = (size - pad * 2 - gap) / 2f;

        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));
        float r = dp(3);
        canvas.drawRoundRect(pad, pad, pad + side, pad + side, r, r, paint);
        canvas.drawRoundRect(pad + side + gap, pad, pad + side * 2 + gap, pad + side, r, r, paint);
        canvas.drawRoundRect(pad, pad + side + gap, pad + side, pad + side * 2 + gap, r, r, paint);
        canvas.drawRoundRect(pad + side + gap, pad + side + gap, pad + side * 2 + gap, pad + side * 2 + gap, r, r, paint);

        // Short dash in the center of each tile
        paint.setStrokeWidth(dp(1));
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                // Tile centers step by side plus gap; each dash covers half the tile width.
                float cx = col * (side + gap) + pad + side / 2f;
                float cy = pad + row * (side + gap) + side / 2f;
                canvas.drawLine(cx - side * 0.25f, cy, cx + side * 0.25f, cy, paint);
            }
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Online Map layers icon (globe) ---
    private Drawable createOnlineLayersIcon() {
        // Globe shape: a circle of radius 0.36 size, a meridian oval 0.4 r wide on each side, and
        // three latitude lines in a thinner stroke.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));

        float cx = size / 2f;
        float cy = size / 2f;
        float r = size * 0.36f;

        // Globe outer circle
        canvas.drawCircle(cx, cy, r, paint);
        // Meridian
        canvas.drawOval(cx - r * 0.4f, cy - r, cx + r * 0.4f, cy + r, paint);
        // Latitude lines
        paint.setStrokeWidth(DisplayUtils.dp(1.5f));
        // At 0.4 r off center the circle's half-width is about 0.917 r, so lines with a
        // half-length of 0.85 r stay inside the outline.
        canvas.drawLine(cx - r * 0.85f, cy - r * 0.4f, cx + r * 0.85f, cy - r * 0.4f, paint);
        canvas.drawLine(cx - r, cy, cx + r, cy, paint);
        canvas.drawLine(cx - r * 0.85f, cy + r * 0.4f, cx + r * 0.85f, cy + r * 0.4f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- GPX icon (route curve with checkpoints) ---
    private Drawable createGpxSettingsIcon() {
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // A route as a cubic curve from lower left to upper right, with filled dots at both ends
        // and a smaller one midway.
        float leftX = size * 0.14f;
        float leftY = size * 0.78f;
        float rightX = size * 0.86f;
        float rightY = size * 0.22f;
        float ctrl1X = size * 0.46f;
        float ctrl2Y = size * 0.26f;
        Path route = new Path();
        route.moveTo(leftX, leftY);
        // The control points are (ctrl1X, rightX) and (rightY, ctrl2Y); with size 40 that is
        // (18.4, 34.4) and (8.8, 10.4), between the ends (5.6, 31.2) and (34.4, 8.8).
        route.cubicTo(ctrl1X, rightX, rightY, ctrl2Y, rightX, rightY);
        canvas.drawPath(route, paint);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(COLOR_ACCENT);
        fill.setStyle(Paint.Style.FILL);
        float r = size * 0.075f;
        canvas.drawCircle(leftX, leftY, r, fill);
        // The third dot uses the cubic Bezier point at t 0.5, (P0 + 3 P1 + 3 P2 + P3) / 8, with
        // the same control points as the path; with size 40 it lands near (15.2, 21.8) with radius
        // 0.8 r.
        canvas.drawCircle(rightX, rightY, r, fill);
        // Midpoint of the curve (t = 0.5)
        canvas.drawCircle((leftX + ctrl1X * 3f + rightY * 3f + rightX) / 8f,
                (leftY + rightX * 3f + ctrl2Y * 3f + rightY) / 8f,
                r * 0.8f,
                fill);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Track Recorder icon (circle target) ---
    private Drawable createRecorderSettingsIcon() {
        // A ring of radius 0.34 size around a filled dot of radius 0.15 size.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));

        float cx = size * 0.5f;
        float cy = size * 0.5f;
        canvas.drawCircle(cx, cy, size * 0.34f, paint);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(COLOR_ACCENT);
        fill.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, size * 0.15f, fill);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Warnings icon (triangle with exclamation) ---
    private Drawable createWarningsIcon() {
        // Outlined triangle with a filled exclamation bar and dot. With size 40: apex (20, 7.2),
        // base at y 34.4 from x 5.6 to 34.4, exTop 16 and exBot 25.6.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float left = size * 0.14f;
        float right = size * 0.86f;
        float top = size * 0.18f;
        float bottom = size * 0.86f;
        float cx = size * 0.5f;

        Path tri = new Path();
        tri.moveTo(cx, top);
        tri.lineTo(right, bottom);
        tri.lineTo(left, bottom);
        tri.close();
        canvas.drawPath(tri, paint);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(COLOR_ACCENT);
        fill.setStyle(Paint.Style.FILL);
        float exW = dp(3);
        float exTop = top + size * 0.22f;
        float exBot = bottom - size * 0.22f;
        // The bar stops dp(4) above exBot and the dot is centered dp(1) below it, which leaves a
        // gap between bar and dot.
        canvas.drawRect(cx - exW / 2f, exTop, cx + exW / 2f, exBot - dp(4), fill);
        canvas.drawCircle(cx, exBot + dp(1), exW * 0.7f, fill);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // --- Navigation icon (turn arrow) ---
    private Drawable createNavigationIcon() {
        // Turn arrow: a stroke up from the bottom, then right at turnY, ending in a filled
        // triangle that points right.
        int size = dp(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float left = size * 0.20f;
        float right = size * 0.80f;
        float bottom = size * 0.80f;
        float turnY = size * 0.45f;
        float dogLeg = size * 0.05f;

        Path path = new Path();
        path.moveTo(left + dogLeg, bottom);
        path.lineTo(left + dogLeg, turnY);
        path.lineTo(right - dogLeg, turnY);
        canvas.drawPath(path, paint);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(COLOR_ACCENT);
        fillPaint.setStyle(Paint.Style.FILL);

        float arrowSize = size * 0.10f;
        Path arrowHead = new Path();
        // The tip sits arrowSize past the line end and the base 0.2 arrowSize behind it, so the
        // head covers the stroke's round end.
        arrowHead.moveTo(right - dogLeg + arrowSize, turnY);
        arrowHead.lineTo(right - dogLeg - arrowSize * 0.2f, turnY - arrowSize);
        arrowHead.lineTo(right - dogLeg - arrowSize * 0.2f, turnY + arrowSize);
        arrowHead.close();
        canvas.drawPath(arrowHead, fillPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Returns a new drawable on each call, so cards never share one instance and each deselect
     * gets its own.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(dp(12));
        return bg;
    }

    /**
     * Same 12 corner radius as the card background, so the highlight keeps the card's shape.
     */
    private GradientDrawable createSelectedBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_SELECTED_BG);
        bg.setCornerRadius(dp(12));
        return bg;
    }

    /**
     * Resets the previous card to the plain background, stores the new id, then highlights its
     * card. An id with no card is still stored and can take effect after a rebuild that creates
     * it; null only clears. Reselecting the current id resets and highlights the same card again.
     */
    public void setSelectedCategory(String categoryId) {
        if (selectedCategoryId != null) {
            LinearLayout prev = categoryCards.get(selectedCategoryId);
            if (prev != null) prev.setBackground(createCardBackground());
        }
        selectedCategoryId = categoryId;
        if (selectedCategoryId != null) {
            LinearLayout next = categoryCards.get(selectedCategoryId);
            if (next != null) next.setBackground(createSelectedBackground());
        }
    }

    /**
     * Passing null through setSelectedCategory restores the old card and leaves nothing
     * highlighted.
     */
    public void clearSelection() {
        setSelectedCategory(null);
    }

    /**
     * Bold face from FontCache for the titles and the badge; descriptions use the regular face.
     */
    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }

    /**
     * May be null; every callback site checks it before calling.
     */
    public void setListener(MapSettingsListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return rootLayout;
    }
}
