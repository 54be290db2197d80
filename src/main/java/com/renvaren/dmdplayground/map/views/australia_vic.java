/*
 * Builds a full-screen settings panel, made of a header with a back button above a scrolling
 * column of notes and two rounded cards of switch rows, and reports each switch change or back tap
 * through a Listener. The first card holds the module master switch and the startup-brief switch.
 * The second holds the incidents and danger-map switches plus a three-colour legend taken from
 * VicFireService.ratingColor. Four booleans hold the switch states that each build starts from,
 * and syncState is the only method that changes them. applyTheme throws the whole view tree away
 * and rebuilds it, so colours and fonts are read again while the root view stays the same object.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Typeface;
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
import com.renvaren.dmdplayground.map.fire.VicFireService;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

/**
 * Keeps a single FrameLayout root for its whole life and only swaps that root's children, so the
 * View a host got from getView stays attached and valid across theme rebuilds.
 */
public class australia_vic implements Themeable {


    /**
     * A tap on a row fires only the matching callback here. The row's stored boolean field is left
     * alone, so a rebuild that comes after a tap but before the next syncState shows the last
     * synced value, not the tapped one.
     */
    public interface Listener {
        void onMasterChanged(boolean enabled);

        void onIncidentsChanged(boolean enabled);

        void onDangerMapChanged(boolean enabled);

        void onStartupBriefChanged(boolean enabled);

        void onBackTap();
    }

    private final Context context;
    private final FrameLayout rootLayout;
    /**
     * May be null. Every call site checks for null before calling it, so taps made before
     * setListener are dropped silently.
     */
    private Listener listener;

    /**
     * Written only by loadThemeColors and read by every view-building helper. The colours are
     * baked into the views when they are created, so these fields must be loaded before any helper
     * runs.
     */
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;

    /**
     * Starting states for the four rows. buildContent reads them on every rebuild, and syncState
     * is the only method that writes them after construction.
     */
    private boolean masterOn = false;
    private boolean incidentsOn = true;
    private boolean dangerMapOn = false;
    private boolean startupBriefOn = true;

    /**
     * Point at the rows of the most recent build. buildContent replaces them each time, so
     * syncState always updates the rows that are currently attached, never rows from an earlier
     * build that was thrown away.
     */
    private ToggleRow masterToggle;
    private ToggleRow incidentsToggle;
    private ToggleRow dangerToggle;
    private ToggleRow startupBriefToggle;

    /**
     * Sets each colour field from AppTheme.dyn, which is given both a fixed ARGB colour and the
     * matching theme value. Calling this again is how applyTheme picks up a new theme.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
    }

    /**
     * The root is created before buildContent runs because buildContent clears the root and then
     * fills it. The panel is fully built by the time the constructor returns.
     */
    public australia_vic(Context context) {
        this.context = context;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        buildContent();
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public View getView() {
        return rootLayout;
    }

    /**
     * Theming is done by a full rebuild, not by recolouring views in place, because each helper
     * copies the colour fields into its views when it creates them.
     */
    @Override
    public void applyTheme() {
        buildContent();
    }

    /**
     * Updates the stored fields first, so a later rebuild keeps these values, and then pushes them
     * into the live rows. The null checks skip any row that does not exist yet.
     */
    public void syncState(boolean master, boolean incidents, boolean dangerMap, boolean startupBrief) {
        masterOn = master;
        incidentsOn = incidents;
        dangerMapOn = dangerMap;
        startupBriefOn = startupBrief;
        if (masterToggle != null) masterToggle.setOn(master);
        if (incidentsToggle != null) incidentsToggle.setOn(incidents);
        if (dangerToggle != null) dangerToggle.setOn(dangerMap);
        if (startupBriefToggle != null) startupBriefToggle.setOn(startupBrief);
    }

    /**
     * The order matters. Colours load first because every helper below reads them, and the root is
     * cleared next so that repeated calls from applyTheme replace the old tree instead of stacking
     * a second copy.
     */
    private void buildContent() {
        loadThemeColors();
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainContent = new LinearLayout(context);
        mainContent.setOrientation(LinearLayout.VERTICAL);
        mainContent.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mainContent.addView(createHeader());

        // A height of 0 with weight 1 lets the scroll area take all the vertical space left under
        // the header. setFillViewport stretches the content to fill that area when it is shorter.
        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setFillViewport(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16dp on the left, right and bottom, but only 8dp on top, so the first note sits close
        // under the header.
        int p = DisplayUtils.dp(16);
        content.setPadding(p, DisplayUtils.dp(8), p, p);

        content.addView(makeNote(context.getString(R.string.vic_avisos_intro)));

        // ── Master toggle ──
        LinearLayout masterGroup = createGroupCard();
        masterGroup.addView(createSectionTitle(context.getString(R.string.vic_avisos_section_module)));
        // Built inline rather than through addToggle, but wired the same way: a tap goes to the
        // matching Listener callback, or nowhere if no listener is set.
        masterToggle = new ToggleRow(context.getString(R.string.vic_avisos_master), null, masterOn);
        masterToggle.setOnToggleListener(on -> {
            if (listener != null) listener.onMasterChanged(on);
        });
        masterGroup.addView(masterToggle.getView());
        // Placed in the module card right after the master row, and kept in a field so syncState
        // can update it.
        startupBriefToggle = addToggle(masterGroup, R.string.vic_avisos_startup_brief, startupBriefOn, on -> {
            if (listener != null) listener.onStartupBriefChanged(on);
        });
        masterGroup.addView(makeNote(context.getString(R.string.vic_avisos_master_note)));
        content.addView(wrapCard(masterGroup));

        // ── Map layer toggles ──
        LinearLayout mapGroup = createGroupCard();
        mapGroup.addView(createSectionTitle(context.getString(R.string.vic_avisos_section_map)));
        incidentsToggle = addToggle(mapGroup, R.string.vic_avisos_incidents, incidentsOn, on -> {
            if (listener != null) listener.onIncidentsChanged(on);
        });
        dangerToggle = addToggle(mapGroup, R.string.vic_avisos_danger, dangerMapOn, on -> {
            if (listener != null) listener.onDangerMapChanged(on);
        });
        // The legend goes directly under the danger-map row, followed by that card's note.
        mapGroup.addView(makeDangerLegend());
        mapGroup.addView(makeNote(context.getString(R.string.vic_avisos_map_note)));
        content.addView(wrapCard(mapGroup));

        content.addView(makeNote(context.getString(R.string.vic_avisos_sources)));

        // Built from the inside out: the content column goes into the scroll view, the scroll view
        // goes below the header, and the whole column goes into the root last.
        scrollView.addView(content);
        mainContent.addView(scrollView);
        rootLayout.addView(mainContent);
    }

    /**
     * Draws a horizontal row of colour chips for ratings 2, 3 and 4 in the order high, extreme,
     * catastrophic. The colours come from VicFireService.ratingColor, so the legend follows
     * whatever that method returns for those indices.
     */
    private View makeDangerLegend() {
        android.widget.LinearLayout row = new android.widget.LinearLayout(context);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DisplayUtils.dp(6), DisplayUtils.dp(8), DisplayUtils.dp(6), DisplayUtils.dp(2));
        row.setLayoutParams(lp);
        addLegendChip(row, VicFireService.ratingColor(2), context.getString(R.string.vic_rating_high));
        addLegendChip(row, VicFireService.ratingColor(3), context.getString(R.string.vic_rating_extreme));
        addLegendChip(row, VicFireService.ratingColor(4), context.getString(R.string.vic_rating_catastrophic));
        return row;
    }

    /**
     * Adds two children to the row: a 16dp square with corners rounded by 3dp and a 6dp gap after
     * it, then a label with a 14dp gap that separates it from the next chip.
     */
    private void addLegendChip(android.widget.LinearLayout row, int color, String label) {
        android.view.View dot = new android.view.View(context);
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(DisplayUtils.dp(3));
        dot.setBackground(d);
        android.widget.LinearLayout.LayoutParams dlp = new android.widget.LinearLayout.LayoutParams(
                DisplayUtils.dp(16), DisplayUtils.dp(16));
        dlp.setMargins(0, 0, DisplayUtils.dp(6), 0);
        dot.setLayoutParams(dlp);
        row.addView(dot);

        TextView t = new TextView(context);
        t.setText(label);
        t.setTextColor(COLOR_TEXT_DIM);
        t.setTextSize(DisplayUtils.sp(15));
        t.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(t);
        android.widget.LinearLayout.LayoutParams tlp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.setMargins(0, 0, DisplayUtils.dp(14), 0);
        t.setLayoutParams(tlp);
        row.addView(t);
    }

    /**
     * ToggleRow.setOnToggleListener adapts this type to the switch's own listener with the method
     * reference cb::onToggle.
     */
    private interface OnToggleListener {
        void onToggle(boolean on);
    }

    /**
     * Creates a row, attaches the callback, adds the row to the container, and returns it so the
     * caller can keep it for syncState.
     */
    private ToggleRow addToggle(LinearLayout container, int labelRes, boolean initialState, OnToggleListener cb) {
        ToggleRow row = new ToggleRow(context.getString(labelRes), null, initialState);
        row.setOnToggleListener(cb);
        container.addView(row.getView());
        return row;
    }

    /**
     * Lays out one 52dp-tall horizontal row. An optional 28dp icon comes first, then a label that
     * takes all leftover width, then a 52x32dp switch at the right edge.
     */
    private class ToggleRow {
        private final LinearLayout view;
        private final ToggleSwitch toggleSwitch;

        ToggleRow(String label, Drawable iconDrawable, boolean checked) {
            toggleSwitch = new ToggleSwitch(context, checked);
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dp(52));
            lp.setMargins(0, DisplayUtils.dp(2), 0, DisplayUtils.dp(2));
            view.setLayoutParams(lp);
            view.setPadding(DisplayUtils.dp(12), 0, DisplayUtils.dp(12), 0);

            if (iconDrawable != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(iconDrawable);
                LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                        DisplayUtils.dp(28), DisplayUtils.dp(28));
                ilp.setMargins(0, 0, DisplayUtils.dp(12), 0);
                iconView.setLayoutParams(ilp);
                view.addView(iconView);
            }

            TextView labelView = new TextView(context);
            labelView.setText(label);
            labelView.setTextColor(COLOR_TEXT);
            labelView.setTextSize(DisplayUtils.sp(16));
            labelView.setTypeface(getCustomTypeface());
            FontCache.applySharpRendering(labelView);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            labelView.setLayoutParams(llp);
            view.addView(labelView);

            FrameLayout toggleContainer = toggleSwitch.getView();
            toggleContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    DisplayUtils.dp(52), DisplayUtils.dp(32)));
            view.addView(toggleContainer);

            view.setClickable(true);
            // Makes the whole row a tap target. Any tap on the row is passed to
            // toggleSwitch.toggle(), not only taps on the switch itself.
            view.setOnClickListener(v -> toggleSwitch.toggle());
            DisplayUtils.applyTapFeedback(view);
        }

        void setOn(boolean on) {
            toggleSwitch.setOn(on);
        }

        void setOnToggleListener(OnToggleListener cb) {
            // Adapts the panel's private callback type to the listener type that ToggleSwitch
            // accepts.
            toggleSwitch.setOnToggleListener(cb::onToggle);
        }

        LinearLayout getView() {
            return view;
        }
    }

    /**
     * The back button calls onBackTap if a listener is set. The title has weight 1, so it fills
     * the rest of the header width.
     */
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton back = new ImageButton(context);
        back.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(back);
        back.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        header.addView(back);

        TextView title = new TextView(context);
        title.setText(R.string.vic_avisos_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        title.setLayoutParams(llp);
        header.addView(title);

        return header;
    }

    /**
     * The card has no LayoutParams of its own. wrapCard adds the outer margins, and this method
     * sets only the 12dp inner padding and the rounded background.
     */
    private LinearLayout createGroupCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int p = DisplayUtils.dp(12);
        card.setPadding(p, p, p, p);
        card.setBackground(createCardBackground());
        return card;
    }

    /**
     * Puts 6dp of space above and below each card through the wrapper's margins, so two stacked
     * cards end up 12dp apart.
     */
    private LinearLayout wrapCard(LinearLayout card) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, DisplayUtils.dp(6), 0, DisplayUtils.dp(6));
        wrapper.setLayoutParams(lp);
        wrapper.addView(card);
        return wrapper;
    }

    /**
     * Makes a new drawable on each call, so no two cards share the same background object. It
     * reads COLOR_CARD_BG when called, so it picks up the current theme.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(COLOR_CARD_BG);
        drawable.setCornerRadius(DisplayUtils.dp(12));
        return drawable;
    }

    private TextView createSectionTitle(String text) {
        TextView title = new TextView(context);
        title.setText(text);
        title.setTextColor(COLOR_ACCENT);
        title.setTextSize(DisplayUtils.sp(15));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DisplayUtils.dp(4), 0, 0, DisplayUtils.dp(8));
        title.setLayoutParams(lp);
        return title;
    }

    /**
     * Notes use the dimmed text colour and the regular font, with 4dp side margins and a 6dp top
     * margin.
     */
    private TextView makeNote(String text) {
        TextView t = new TextView(context);
        t.setText(text);
        t.setTextColor(COLOR_TEXT_DIM);
        t.setTextSize(DisplayUtils.sp(15));
        t.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(t);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(6), DisplayUtils.dp(4), 0);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * The bold font is used for row labels, section titles and the header title. The regular font
     * is used for notes and legend labels.
     */
    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }
}
