/*
 * Builds a settings panel for regional warnings: a full-size FrameLayout holding a header with a
 * back button and a scrolling column with an intro note, a module card (master and startup-brief
 * switches), a map-layers card (closures, danger map and incidents switches plus a danger-level
 * legend) and a fixed source note. Each switch change is forwarded to the optional Listener. Five
 * booleans hold the values that rows are built from. buildContent rebuilds the whole tree from
 * them, and both the constructor and applyTheme call it. syncState updates those booleans and the
 * live rows together, while a tap on a switch only reaches the listener and leaves the booleans
 * unchanged.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.fire.PlaAlfaService;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.ToggleSwitch;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

public class catalunya_avisos implements Themeable {

    /**
     * Callbacks for the host; every call site checks for a null listener first, so a panel with no
     * listener ignores taps and back presses.
     */
    public interface Listener {
        void onMasterChanged(boolean enabled);

        void onClosuresChanged(boolean enabled);

        void onDangerMapChanged(boolean enabled);

        void onIncidentsChanged(boolean enabled);

        void onStartupBriefChanged(boolean enabled);

        void onBackTap();
    }

    private final Context context;
    private final FrameLayout rootLayout;

    /**
     * Starting values used by the first buildContent until syncState replaces them; they change
     * only through syncState, so a rebuild after switch taps shows the last synced values.
     */
    private boolean masterOn = true;
    private boolean closuresOn = true;
    private boolean dangerMapOn = false;
    private boolean incidentsOn = false;
    private boolean startupBriefOn = true;

    private Listener listener;

    /**
     * Row references are replaced on every buildContent, so syncState always reaches the rows
     * currently on screen.
     */
    private ToggleRow masterToggle;
    private ToggleRow closuresToggle;
    private ToggleRow dangerMapToggle;
    private ToggleRow incidentsToggle;
    private ToggleRow startupBriefToggle;

    /**
     * Filled by loadThemeColors at the start of each build; every view helper below reads them, so
     * they must be loaded before any view is created.
     */
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;

    /**
     * Builds the view tree at once, so getView returns a populated layout even before setListener
     * is called.
     */
    public catalunya_avisos(Context context) {
        this.context = context;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        buildContent();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public View getView() {
        return rootLayout;
    }

    /**
     * Re-theming is done by discarding and recreating every child view with freshly loaded
     * colours; switch positions come from the stored booleans, not from the old rows.
     */
    @Override
    public void applyTheme() {
        buildContent();
    }

    /**
     * Stores the values first so a later rebuild keeps them, then pushes each one into its live
     * row.
     */
    public void syncState(boolean master, boolean closures, boolean dangerMap, boolean incidents, boolean startupBrief) {
        this.masterOn = master;
        this.closuresOn = closures;
        this.dangerMapOn = dangerMap;
        this.incidentsOn = incidents;
        this.startupBriefOn = startupBrief;

        if (masterToggle != null) masterToggle.setOn(master);
        if (closuresToggle != null) closuresToggle.setOn(closures);
        if (dangerMapToggle != null) dangerMapToggle.setOn(dangerMap);
        if (incidentsToggle != null) incidentsToggle.setOn(incidents);
        if (startupBriefToggle != null) startupBriefToggle.setOn(startupBrief);
    }

    /**
     * Each colour pairs a fixed ARGB value with the matching AppTheme value, and AppTheme.dyn
     * decides which one is used.
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
    }

    /**
     * Colours are loaded before anything else because every helper below reads them, and
     * removeAllViews keeps a rebuild from stacking a second copy of the panel on top of the first.
     */
    private void buildContent() {
        loadThemeColors();
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mainLayout.addView(createHeader());

        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 makes the scroll area take all vertical space left under the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Stretches the content to at least the viewport height when it is shorter than the
        // screen.
        scrollView.setFillViewport(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(
                DisplayUtils.dp(16), DisplayUtils.dp(8),
                DisplayUtils.dp(16), DisplayUtils.dp(16));

        // Intro.
        content.addView(makeNote(context.getString(R.string.catalunya_avisos_intro)));

        // Module card.
        LinearLayout moduleCard = createGroupCard();
        moduleCard.addView(createSectionTitle(context.getString(R.string.catalunya_avisos_section_module)));
        // Built inline rather than through addToggle, but with the same label, no icon and the
        // same listener wiring.
        masterToggle = new ToggleRow(
                context.getString(R.string.catalunya_avisos_master),
                null, masterOn);
        masterToggle.setOnToggleListener(on -> {
            if (listener != null) listener.onMasterChanged(on);
        });
        moduleCard.addView(masterToggle.getView());

        // The startup-brief switch sits in the module card right under the master switch, above
        // the master note.
        startupBriefToggle = addToggle(moduleCard,
                R.string.catalunya_avisos_startup_brief, startupBriefOn, on -> {
                    if (listener != null) listener.onStartupBriefChanged(on);
                });

        moduleCard.addView(makeNote(context.getString(R.string.catalunya_avisos_master_note)));
        content.addView(wrapCard(moduleCard));

        // Map layers card.
        LinearLayout mapCard = createGroupCard();
        mapCard.addView(createSectionTitle(context.getString(R.string.catalunya_avisos_section_map)));
        // The three map-layer switches are added in this order, and the legend and map note follow
        // them in the same card.
        closuresToggle = addToggle(mapCard,
                R.string.catalunya_avisos_closures, closuresOn, on -> {
                    if (listener != null) listener.onClosuresChanged(on);
                });
        dangerMapToggle = addToggle(mapCard,
                R.string.catalunya_avisos_danger_map, dangerMapOn, on -> {
                    if (listener != null) listener.onDangerMapChanged(on);
                });
        incidentsToggle = addToggle(mapCard,
                R.string.catalunya_avisos_incidents, incidentsOn, on -> {
                    if (listener != null) listener.onIncidentsChanged(on);
                });
        addDangerLegend(mapCard);
        mapCard.addView(makeNote(context.getString(R.string.catalunya_avisos_map_note)));
        content.addView(wrapCard(mapCard));

        // Fixed source disclosure (no toggle).
        content.addView(makeNote(context.getString(R.string.catalunya_avisos_sources)));

        scrollView.addView(content);
        mainLayout.addView(scrollView);
        rootLayout.addView(mainLayout);
    }

    /**
     * Creates a row from a string resource with no icon, attaches the callback, appends the row to
     * the card and returns it so the caller can keep it for syncState.
     */
    private ToggleRow addToggle(LinearLayout card, int labelRes, boolean value, OnToggleListener l) {
        ToggleRow row = new ToggleRow(context.getString(labelRes), null, value);
        row.setOnToggleListener(l);
        card.addView(row.getView());
        return row;
    }

    /** Legend for the danger levels. Colours reuse
     *  {@link PlaAlfaService#levelColor} so they match the ones painted on the map. */
    private void addDangerLegend(LinearLayout card) {
        // Levels and labels are paired by index, highest level first: entry 0 is level 4 with
        // catalunya_level_4, down to level 2 at entry 2.
        int[] levels = {4, 3, 2};
        int[] labels = {
                R.string.catalunya_level_4,
                R.string.catalunya_level_3,
                R.string.catalunya_level_2
        };
        for (int i = 0; i < levels.length; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first legend row gets an 8dp top margin to separate it from the switch above,
            // and later rows get 4dp; for example i = 0 gives 8dp and i = 2 gives 4dp.
            rp.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(i == 0 ? 8 : 4),
                    DisplayUtils.dp(4), 0);
            row.setLayoutParams(rp);

            View swatch = new View(context);
            android.graphics.drawable.GradientDrawable sw =
                    new android.graphics.drawable.GradientDrawable();
            sw.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            sw.setCornerRadius(DisplayUtils.dp(3));
            // The swatch colour comes from PlaAlfaService.levelColor for the same level number, so
            // the legend follows any change to that mapping.
            sw.setColor(PlaAlfaService.levelColor(levels[i]));
            swatch.setBackground(sw);
            // A fixed 22 by 14 dp swatch with 10dp to its right before the label.
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    DisplayUtils.dp(22), DisplayUtils.dp(14));
            sp.setMargins(0, 0, DisplayUtils.dp(10), 0);
            swatch.setLayoutParams(sp);
            row.addView(swatch);

            TextView label = new TextView(context);
            label.setText(context.getString(labels[i]));
            label.setTextColor(COLOR_TEXT);
            label.setTextSize(DisplayUtils.sp(15));
            label.setTypeface(getDescriptionTypeface());
            FontCache.applySharpRendering(label);
            row.addView(label);

            card.addView(row);
        }
        // The legend note is appended after all three level rows.
        card.addView(makeNote(context.getString(R.string.catalunya_avisos_danger_legend_note)));
    }

    /**
     * Header layout and back-button look come from PanelHeaderStyle; the back button only reports
     * the tap to the listener and leaves navigation to the host.
     */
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

        TextView title = new TextView(context);
        title.setText(R.string.catalunya_avisos_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18));
        title.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        // Zero width with weight 1 lets the title fill the width left after the back button.
        title.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(title);

        return header;
    }

    /**
     * Vertical card with 12dp padding on all sides and a rounded scrim background.
     */
    private LinearLayout createGroupCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.dp(12), DisplayUtils.dp(12),
                DisplayUtils.dp(12), DisplayUtils.dp(12));
        card.setBackground(createCardBackground());
        return card;
    }

    /**
     * A plain wrapper carries the 6dp top and bottom margins, so two cards in a row end up 12dp
     * apart.
     */
    private LinearLayout wrapCard(LinearLayout card) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        wp.setMargins(0, DisplayUtils.dp(6), 0, DisplayUtils.dp(6));
        wrapper.setLayoutParams(wp);
        wrapper.addView(card);
        return wrapper;
    }

    /**
     * A new drawable per card, so cards never share one background instance.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(DisplayUtils.dp(12));
        return bg;
    }

    /**
     * Section titles use the accent colour and the bold face, with an 8dp gap below before the
     * first row.
     */
    private TextView createSectionTitle(String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(COLOR_ACCENT);
        tv.setTextSize(DisplayUtils.sp(15));
        tv.setTypeface(getCustomTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(tv);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DisplayUtils.dp(4), 0, 0, DisplayUtils.dp(8));
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Notes use the dimmed text colour and the regular face; 4dp side margins line them up with
     * section titles and legend rows.
     */
    private TextView makeNote(String text) {
        TextView note = new TextView(context);
        note.setText(text);
        note.setTextColor(COLOR_TEXT_DIM);
        note.setTextSize(DisplayUtils.sp(15));
        note.setTypeface(getDescriptionTypeface());
        com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(note);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(6), DisplayUtils.dp(4), 0);
        note.setLayoutParams(lp);
        return note;
    }

    /**
     * Bold face from FontCache, used for the title, section titles and switch labels.
     */
    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    /**
     * Regular face from FontCache, used for notes and legend labels.
     */
    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }

    /**
     * Private callback type so addToggle and ToggleRow can take one lambda without depending on
     * the type ToggleSwitch uses.
     */
    private interface OnToggleListener {
        void onToggle(boolean on);
    }

    // --- Toggle row ---

    private class ToggleRow {
        private final LinearLayout view;
        private final ToggleSwitch toggleSwitch;

        /**
         * A 52dp-high row: optional 28dp icon, a label that takes the spare width and a 52 by 32
         * dp switch on the right. Every caller in this class passes a null icon, so the icon
         * branch is never used here.
         */
        ToggleRow(String label, Drawable icon, boolean defaultValue) {
            toggleSwitch = new ToggleSwitch(context, defaultValue);
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(android.view.Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dp(52));
            rowParams.setMargins(0, DisplayUtils.dp(2), 0, DisplayUtils.dp(2));
            view.setLayoutParams(rowParams);
            view.setPadding(DisplayUtils.dp(12), 0, DisplayUtils.dp(12), 0);

            if (icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(icon);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                        DisplayUtils.dp(28), DisplayUtils.dp(28));
                iconParams.setMargins(0, 0, DisplayUtils.dp(12), 0);
                iconView.setLayoutParams(iconParams);
                view.addView(iconView);
            }

            TextView labelView = new TextView(context);
            labelView.setText(label);
            labelView.setTextColor(COLOR_TEXT);
            labelView.setTextSize(DisplayUtils.sp(16));
            labelView.setTypeface(getCustomTypeface());
            com.renvaren.dmdplayground.utils.FontCache.applySharpRendering(labelView);
            labelView.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            view.addView(labelView);

            FrameLayout toggleView = toggleSwitch.getView();
            toggleView.setLayoutParams(new LinearLayout.LayoutParams(
                    DisplayUtils.dp(52), DisplayUtils.dp(32)));
            view.addView(toggleView);

            // The whole row is clickable and toggles the switch, so a tap anywhere on the label
            // also flips it.
            view.setClickable(true);
            view.setOnClickListener(v -> toggleSwitch.toggle());
            DisplayUtils.applyTapFeedback(view);
        }

        /**
         * Passes the value straight to the ToggleSwitch.
         */
        void setOn(boolean on) {
            toggleSwitch.setOn(on);
        }

        /**
         * Adapts the panel's callback to the one ToggleSwitch takes, forwarding the new state
         * unchanged.
         */
        void setOnToggleListener(OnToggleListener l) {
            toggleSwitch.setOnToggleListener(on -> l.onToggle(on));
        }

        LinearLayout getView() {
            return view;
        }
    }
}
