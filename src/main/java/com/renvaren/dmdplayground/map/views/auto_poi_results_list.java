/*
 * Builds a full-screen Android panel that lists auto POI search results under a header showing the
 * result count, or a "no results" message when the list is null or empty. The constructor creates
 * one root FrameLayout and calls buildContent; applyTheme calls it again. Each call reloads
 * colours, increments a generation counter, clears the root and rebuilds the header and scrolling
 * list. Rows are made in batches by a runnable that reposts itself on the content layout and stops
 * once the generation changes. Taps go to whatever listener is set at the moment of the tap.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.AutoPoiManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

import java.util.List;

/**
 * Full-panel results list for auto POI "view all" mode.
 * Shows all search results with rich details per entry.
 *
 * Uses incremental population (12 rows per posted runnable) to keep the main
 * thread responsive when there are many results.
 */
public class auto_poi_results_list implements Themeable {

    /**
     * Rows made per run of the chunking runnable; with 30 results, 12 rows are made synchronously
     * inside buildContent, 12 on the next posted run and the last 6 on the one after.
     */
    private static final int RESULT_BATCH_SIZE = 12;

    // Theme-aware colors
    private int COLOR_BACKGROUND;
    /**
     * Filled by loadThemeColors at the start of every build and read by createCardBackground each
     * time a row is made.
     */
    private int COLOR_CARD_BG;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_ACCENT;

    /**
     * Listener for list interactions.
     */
    public interface ResultsListListener {
        /**
         * Raised both by the back button and by a tap anywhere else on the header.
         */
        void onBackTap();
        /**
         * Receives the same result object that was read from the results list for that row.
         */
        void onPoiTap(AutoPoiManager.AutoPoiResult result);
    }

    private final Context context;
    private final FrameLayout rootLayout;

    /**
     * Held by reference and read by index across posted batches. Its size must not shrink until
     * population ends, because the loop bound is captured once when population starts.
     */
    private final List<AutoPoiManager.AutoPoiResult> results;
    /**
     * May stay null; every tap handler checks it when the tap happens, so taps before setListener
     * do nothing.
     */
    private ResultsListListener listener;

    /** Incremented on each content rebuild to cancel stale posted runnables. */
    private int populateGeneration = 0;

    /**
     * A null results list is accepted and shown as the empty-state message with a count of 0.
     */
    public auto_poi_results_list(Context context, List<AutoPoiManager.AutoPoiResult> results) {
        this.context = context;
        this.results = results;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // The view tree exists as soon as construction returns, so getView can be attached right
        // away.
        buildContent();
    }

    /** Re-applies theme colors and fonts. Rebuilds the panel content in place. */
    @Override
    public void applyTheme() {
        // Any batches still pending from the previous build stop, because buildContent bumps the
        // generation before they run.
        buildContent();
    }

    /**
     * Loads all theme-aware color fields from {@link AppTheme}.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
    }

    private void buildContent() {
        // Must come before any view is created, since each view copies the colour fields when it
        // is built.
        loadThemeColors();
        // Cancel any in-progress chunked population
        ++populateGeneration;

        // Drops the previous tree; its content layout may still hold a posted runnable, which the
        // generation check turns into a no-op.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Header with back button
        LinearLayout header = createHeader(results != null ? results.size() : 0);
        // For a null list the header shows a count of 0, matching the empty-state branch below.
        mainLayout.addView(header);

        // Scrollable results list
        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // A height of 0 with weight 1 makes the scroll view fill whatever height the header
        // leaves.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        );
        scrollView.setLayoutParams(scrollParams);
        // Stretches the content to at least the viewport height even when there are few rows or
        // only the empty message.
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(
                DisplayUtils.dp(16),
                DisplayUtils.dp(8),
                DisplayUtils.dp(16),
                DisplayUtils.dp(16)
        );

        // Null and empty lists both take the empty-message branch, so populateInChunks never sees
        // a null list.
        if (results != null && !results.isEmpty()) {
            populateInChunks(contentLayout);
        } else {
            TextView emptyText = new TextView(context);
            emptyText.setText(R.string.auto_poi_no_results);
            emptyText.setTextColor(COLOR_TEXT_DIM);
            emptyText.setTextSize(DisplayUtils.sp(16));
            emptyText.setTypeface(getDescriptionTypeface());
            FontCache.applySharpRendering(emptyText);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setPadding(0, DisplayUtils.dp(32), 0, 0);
            contentLayout.addView(emptyText);
        }

        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);
        rootLayout.addView(mainLayout);
    }

    /**
     * Populate result rows in small batches, yielding between each batch so
     * the initial frame renders quickly even with many results.
     */
    private void populateInChunks(LinearLayout contentLayout) {
        // Captured once, so each batch works against the size the list had when population began.
        final int total = results.size();
        // Snapshot of the build this runnable belongs to, compared against the live field on every
        // run.
        final int gen = populateGeneration;
        // A one-element array lets the anonymous runnable advance its position between runs while
        // the local variable itself stays final.
        final int[] idx = {0};
        Runnable chunker = new Runnable() {
            @Override
            public void run() {
                // A newer build has replaced this content, so stop without adding rows or
                // reposting.
                if (gen != populateGeneration) return;
                // Caps the batch at the list end; with 30 results the third run has idx 24 and end
                // becomes min(36, 30) = 30.
                int end = Math.min(idx[0] + RESULT_BATCH_SIZE, total);
                for (int i = idx[0]; i < end; i++) {
                    contentLayout.addView(createResultRow(results.get(i)));
                }
                idx[0] = end;
                if (idx[0] < total) {
                    // Queues the next batch on the UI thread's message queue, so the frame can be
                    // drawn between batches.
                    contentLayout.post(this);
                }
            }
        };
        // The first batch runs synchronously, so the first 12 rows are present when buildContent
        // returns.
        chunker.run();
    }

    /**
     * Create header with back button and result count title.
     */
    private LinearLayout createHeader(int count) {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        // Back button using PanelHeaderStyle
        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(createBackIcon());
        PanelHeaderStyle.styleBackButton(backButton);
        // Tap on the button itself; the header's own handler covers the rest of the header area.
        backButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackTap();
            }
        });
        header.addView(backButton);

        // Title with result count
        TextView titleText = new TextView(context);
        // The result count is formatted into the string resource's placeholder.
        titleText.setText(context.getString(R.string.auto_poi_view_all_title, count));
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(DisplayUtils.sp(18));
        titleText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleText);
        titleText.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        titleText.setLayoutParams(titleParams);
        header.addView(titleText);

        // Tap header to go back
        header.setClickable(true);
        // The whole header acts as a back target, so taps beside the title also go back.
        header.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackTap();
            }
        });
        DisplayUtils.applyTapFeedback(header);

        return header;
    }

    /**
     * Create a result row with full detail display.
     */
    private LinearLayout createResultRow(AutoPoiManager.AutoPoiResult poi) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rowParams.setMargins(0, DisplayUtils.dp(3), 0, DisplayUtils.dp(3));
        row.setLayoutParams(rowParams);

        // Card background
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.dp(14), DisplayUtils.dp(10), DisplayUtils.dp(14), DisplayUtils.dp(10));
        // Each card gets its own drawable, filled with the card colour loaded by the current
        // build.
        card.setBackground(createCardBackground());
        card.setClickable(true);

        // Name + distance row
        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);

        // Category icon
        ImageView iconView = new ImageView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(24),
                DisplayUtils.dp(24)
        );
        iconParams.setMargins(0, 0, DisplayUtils.dp(10), 0);
        iconView.setLayoutParams(iconParams);
        // Any failure while resolving the category icon is swallowed; the ImageView stays empty
        // but still takes its 24dp slot, which keeps the names aligned.
        try {
            // Uses the category key as its input; the same key is shown as the row's second line.
            int iconRes = AutoPoiManager.getCategoryIconRes(poi.slotCategoryKey);
            iconView.setImageDrawable(AppCompatResources.getDrawable(context, iconRes));
        } catch (Exception ignored) {
        }
        nameRow.addView(iconView);

        // POI name
        TextView nameText = new TextView(context);
        nameText.setText(poi.name);
        nameText.setTextColor(COLOR_TEXT);
        nameText.setTextSize(DisplayUtils.sp(16));
        nameText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(nameText);
        nameText.setMaxLines(1);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the name take the space left after the icon and distance,
        // ellipsizing rather than pushing the distance off the row.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        nameText.setLayoutParams(nameParams);
        nameRow.addView(nameText);

        // Distance
        TextView distText = new TextView(context);
        // distanceM is in metres and is divided by 1000 before formatting, so 1500 m is passed as
        // 1.5 km.
        distText.setText(UnitUtils.distanceSmart(poi.distanceM / 1000.0));
        distText.setTextColor(COLOR_ACCENT);
        distText.setTextSize(DisplayUtils.sp(18));
        distText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(distText);
        nameRow.addView(distText);

        card.addView(nameRow);

        // Category key label
        TextView catLabel = new TextView(context);
        // Shows the raw category key string as the row's second line.
        catLabel.setText(poi.slotCategoryKey);
        catLabel.setTextColor(COLOR_TEXT_DIM);
        catLabel.setTextSize(DisplayUtils.sp(15));
        catLabel.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(catLabel);
        card.addView(catLabel);

        // Address if available
        if (poi.address != null && !poi.address.isEmpty()) {
            TextView addrText = new TextView(context);
            addrText.setText(poi.address);
            addrText.setTextColor(COLOR_TEXT_DIM);
            addrText.setTextSize(DisplayUtils.sp(15));
            addrText.setTypeface(getDescriptionTypeface());
            FontCache.applySharpRendering(addrText);
            card.addView(addrText);
        }

        // Phone if available
        if (poi.phone != null && !poi.phone.isEmpty()) {
            TextView phoneText = new TextView(context);
            phoneText.setText(poi.phone);
            phoneText.setTextColor(COLOR_TEXT_DIM);
            phoneText.setTextSize(DisplayUtils.sp(15));
            phoneText.setTypeface(getDescriptionTypeface());
            FontCache.applySharpRendering(phoneText);
            card.addView(phoneText);
        }

        // Tap to select this result
        card.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPoiTap(poi);
            }
        });
        DisplayUtils.applyTapFeedback(card);

        row.addView(card);
        return row;
    }

    public void setListener(ResultsListListener listener) {
        this.listener = listener;
    }

    /**
     * The same root is returned across rebuilds, so a view attached once stays valid after
     * applyTheme.
     */
    public View getView() {
        return rootLayout;
    }

    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(DisplayUtils.dp(12));
        return bg;
    }

    /**
     * Drawn again on every build with the current text colour, so a theme change recolours the
     * arrow.
     */
    private Drawable createBackIcon() {
        int size = DisplayUtils.dp(24);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                size, size, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);

        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        // For a 72 px icon, cx and cy are 36 and arrowSize is 21.6, giving the points (46.8,
        // 14.4), (25.2, 36) and (46.8, 57.6): a chevron pointing left.
        float arrowSize = size * 0.3f;

        android.graphics.Path arrow = new android.graphics.Path();
        arrow.moveTo(cx + arrowSize * 0.5f, cy - arrowSize);
        arrow.lineTo(cx - arrowSize * 0.5f, cy);
        arrow.lineTo(cx + arrowSize * 0.5f, cy + arrowSize);
        canvas.drawPath(arrow, paint);

        return new android.graphics.drawable.BitmapDrawable(
                context.getResources(), bitmap);
    }

    /**
     * Bold font used for the header title, POI names and distances.
     */
    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    /**
     * Regular font used for the empty message, category, address and phone lines.
     */
    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }
}
