/*
 * Builds a full-screen themed panel for roadbook loading: a header with a back button and title
 * above a scrolling column with a currently-loaded area and an import area. The loaded name is the
 * only state kept; setLoadedRoadbook stores it and rebuild redraws the whole column from it.
 * buildContent creates the header and an empty column, and rebuild must run after it to fill that
 * column, which is why applyTheme calls both in that order. The constructor runs only
 * buildContent, so the column is blank until setLoadedRoadbook or applyTheme is called. Taps go to
 * the Listener, read at tap time.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * Section picker for the Load Roadbook workflow.
 *
 * The section has two areas:
 *
 *   1. "Currently loaded" - shows the name of the roadbook currently active
 *      (if any) and lets the user unload it. If no roadbook is loaded, a
 *      placeholder message is shown instead.
 *
 *   2. "Import roadbook" - offers Import from Hub and Import from device.
 *
 * The picker itself owns no state about what's loaded - the caller
 * sets it via {@link #setLoadedRoadbook(String)}.
 *
 * A {@link Listener} handles Back / Unload / Import-from-Hub /
 * Import-from-Device taps.
 */
public class roadbook_load implements Themeable {

    /**
     * Unload is reachable only while a non-empty name is shown, since its button is built only in
     * that case.
     */
    public interface Listener {
        /** User tapped Back. */
        void onBackTap();
        /** User tapped "Unload" while a roadbook is loaded. */
        void onUnloadRoadbook();
        /** User tapped "Import from Hub". */
        void onImportFromHub();
        /** User tapped "Import from device". */
        void onImportFromDevice();
    }

    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_ACCENT;
    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;

    /**
     * Called at the start of every buildContent so each rebuild after a theme change uses the new
     * colors; the card color feeds the rounded background made in buildCurrentCard.
     */
    private void loadThemeColors() {
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        // cardScrim() is the low-alpha card tint.
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
    }

    // =====================================================================
    // FIELDS
    // =====================================================================

    private final Context context;

    /** Root container. */
    private final FrameLayout rootLayout;

    /** Inner scrollable content area, rebuilt on setLoadedRoadbook and applyTheme. */
    private LinearLayout contentLayout;

    /**
     * May stay null; each tap handler checks it at tap time, so taps before setListener do nothing
     * and a later setListener needs no rebuild.
     */
    private Listener listener;

    /** Name of the currently-loaded roadbook, or null if none is loaded. */
    private String loadedName;

    // =====================================================================
    // CONSTRUCTOR
    // =====================================================================

    public roadbook_load(Context context) {
        this.context = context;
        this.rootLayout = new FrameLayout(context);
        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        buildContent();
    }

    /** The root view of this section. */
    public View getView() { return rootLayout; }

    // =====================================================================
    // PUBLIC API
    // =====================================================================

    /** Wire a callback for the section's user interactions. */
    public void setListener(Listener l) { this.listener = l; }

    /**
     * Update which roadbook (if any) is currently loaded and refresh the
     * "currently loaded" row. Pass null/empty to show the placeholder.
     */
    public void setLoadedRoadbook(String name) {
        // Stored as given; null and an empty string both lead rebuild to the placeholder, any
        // other string to the card and Unload button.
        this.loadedName = name;
        rebuild();
    }

    @Override
    public void applyTheme() {
        // buildContent discards the old column with its rows, so rebuild must follow or the panel
        // would show only the header.
        buildContent();
        rebuild();
    }

    // =====================================================================
    // INTERNAL - BUILD & BIND
    // =====================================================================

    /** Build the static chrome (root + header + scrollview). */
    private void buildContent() {
        loadThemeColors();
        // Clearing first stops repeated calls from stacking a second header and column over the
        // first.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainContainer = new LinearLayout(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mainContainer.addView(createHeader());

        ScrollView scrollView =
                new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // A height of 0 with weight 1 makes the scroll view take all height below the header;
        // fillViewport then stretches the column to fill it when the rows are short.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setFillViewport(true);

        // The reference is replaced each time, and rebuild always writes into this newest column.
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(
                DisplayUtils.dp(16), DisplayUtils.dp(8),
                DisplayUtils.dp(16), DisplayUtils.dp(16));
        scrollView.addView(contentLayout);
        mainContainer.addView(scrollView);

        rootLayout.addView(mainContainer);
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backBtn);
        backBtn.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(backBtn);

        TextView titleText = new TextView(context);
        titleText.setText(R.string.roadbook_import_source_title);
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(DisplayUtils.sp(18f));
        titleText.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(titleText);
        titleText.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        header.addView(titleText);

        return header;
    }

    /**
     * Rebuild the contents of the scrolling body based on the current
     * loaded state. Called from setLoadedRoadbook and applyTheme.
     */
    private void rebuild() {
        if (contentLayout == null) return; // overlay not built yet
        // Nothing is updated in place; the whole column is redrawn from loadedName.
        contentLayout.removeAllViews();

        // ---- Currently loaded section
        TextView currentHeader = sectionLabel(context.getString(R.string.roadbook_current_section));
        contentLayout.addView(currentHeader);

        // Empty counts as nothing loaded, like null. With nothing loaded the column ends with 7
        // children (label, message, spacer, label, Hub button, spacer, device button); with a name
        // it has 9, since the message becomes the card, a 12dp spacer and the Unload button.
        if (loadedName == null || loadedName.isEmpty()) {
            TextView none = new TextView(context);
            none.setText(R.string.roadbook_none_loaded);
            none.setTextColor(COLOR_TEXT_DIM);
            none.setTextSize(DisplayUtils.sp(15f));
            none.setTypeface(FontCache.getRegular(context));
            FontCache.applySharpRendering(none);
            none.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(4),
                    DisplayUtils.dp(4), DisplayUtils.dp(4));
            contentLayout.addView(none);
        } else {
            contentLayout.addView(buildCurrentCard(loadedName));
            contentLayout.addView(spacer(12));
            // The TextView from StandardButton.create goes through fullWidth so it spans the
            // column.
            contentLayout.addView(fullWidth(StandardButton.create(
                    context, context.getString(R.string.roadbook_unload_button),
                    0xFFE53935,
                    v -> { if (listener != null) listener.onUnloadRoadbook(); })));
        }

        // This 16dp gap separates the two sections whichever branch ran above.
        contentLayout.addView(spacer(16));

        // ---- Import roadbook section
        TextView importHeader = sectionLabel(context.getString(R.string.roadbook_import_section));
        contentLayout.addView(importHeader);

        // The import buttons are added in both cases, so importing is offered whether or not a
        // roadbook is loaded; a 16dp spacer sits between them and none follows the last.
        contentLayout.addView(fullWidth(StandardButton.create(
                context, context.getString(R.string.roadbook_import_from_hub),
                0xFF4CAF50,
                v -> { if (listener != null) listener.onImportFromHub(); })));
        contentLayout.addView(spacer(16));

        contentLayout.addView(fullWidth(StandardButton.create(
                context, context.getString(R.string.roadbook_import_from_device),
                0xFFFFD700,
                v -> { if (listener != null) listener.onImportFromDevice(); })));
    }

    // =====================================================================
    // INTERNAL - VIEW HELPERS
    // =====================================================================

    /** Build a card showing the loaded roadbook name + hint. */
    private View buildCurrentCard(String name) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // With a 72dp minimum height and vertically centered content, the two single-line texts
        // sit in the middle when they are shorter than that.
        card.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 4dp top margin adds to the section label's own 8dp bottom margin.
        cardParams.setMargins(0, DisplayUtils.dp(4), 0, 0);
        card.setMinimumHeight(DisplayUtils.dp(72));
        card.setLayoutParams(cardParams);
        card.setPadding(
                DisplayUtils.dp(16), DisplayUtils.dp(8),
                DisplayUtils.dp(16), DisplayUtils.dp(8));

        // A GradientDrawable gives the card its tint with 12dp rounded corners instead of a flat
        // rectangle.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(DisplayUtils.dp(12));
        card.setBackground(bg);

        TextView nameText = new TextView(context);
        nameText.setText(name);
        nameText.setTextColor(COLOR_TEXT);
        nameText.setTextSize(DisplayUtils.sp(16f));
        nameText.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(nameText);
        // Long names stay on one line and end in an ellipsis, so the card does not grow taller
        // with the name.
        nameText.setMaxLines(1);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(nameText);

        TextView hintText = new TextView(context);
        hintText.setText(R.string.roadbook_current_loaded_hint);
        hintText.setTextColor(COLOR_TEXT_DIM);
        hintText.setTextSize(DisplayUtils.sp(15f));
        hintText.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(hintText);
        // The hint is also held to one line, with no ellipsis mode set for it.
        hintText.setMaxLines(1);
        card.addView(hintText);

        return card;
    }

    /**
     * Headings use the accent color and 8dp margins above and below to space them from the rows
     * around them.
     */
    private TextView sectionLabel(String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(COLOR_ACCENT);
        tv.setTextSize(DisplayUtils.sp(18f));
        tv.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(tv);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, DisplayUtils.dp(8), 0, DisplayUtils.dp(8));
        tv.setLayoutParams(layoutParams);
        return tv;
    }

    /**
     * The dp height is turned into pixels with DisplayUtils.dp; rebuild passes 12 or 16.
     */
    private View spacer(int heightDp) {
        View v = new View(context);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dp(heightDp)));
        return v;
    }

    /**
     * Overwrites any layout params the view had and returns the same view, so it can wrap a create
     * call inside addView.
     */
    private View fullWidth(TextView v) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        return v;
    }
}
