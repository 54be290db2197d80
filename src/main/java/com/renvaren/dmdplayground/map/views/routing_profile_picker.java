package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import com.renvaren.dmdplayground.views.BottomFadeScrollView;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * Full-panel picker for the BRouter routing profile. Lists the built-in profiles as cards
 * (name, description, profile colour) with the current one marked.
 *
 * A tap on a card chooses that profile; the adventure profile instead asks the host for its
 * configuration. A long-press on a card asks the host to preview that profile. The back button
 * and the cancel button leave the picker without a choice.
 */
public class routing_profile_picker {

    /**
     * Listener for picker interactions.
     */
    public interface ProfilePickerListener {
        /** A profile was chosen; vehicle is the value the picker was opened with (may be null). */
        void onProfileSelected(String brouterProfile, String vehicle);

        /** The adventure profile was tapped; it needs its own configuration first. */
        void onAdventureConfigRequested();

        void onCancelTap();

        /** Long-press on a card: show the route with this profile without choosing it yet. */
        void onPreviewRequested(String brouterProfile);

        /** The picker is left without a choice after a preview was requested. */
        void onPreviewClear();
    }

    /** Profile string sent for the adventure card; it needs its settings before it can route. */
    private static final String ADVENTURE_PROFILE = "adventure-advanced";

    /**
     * Profile strings offered, in display order, with their base keys (the part the current
     * profile is compared by), names, descriptions and colours.
     */
    private static final String[] PROFILES = {
            "road-fast-all", "road-fun-all", "offroad-easy", "offroad-medium", "offroad-hard",
            ADVENTURE_PROFILE
    };
    private static final String[] BASES = {
            "road-fast", "road-fun", "offroad-easy", "offroad-medium", "offroad-hard", "adventure"
    };
    private static final int[] NAMES = {
            R.string.nav_profile_road_fast, R.string.nav_profile_road_fun,
            R.string.nav_profile_offroad_easy, R.string.nav_profile_offroad_medium,
            R.string.nav_profile_offroad_hard, R.string.nav_profile_adventure
    };
    private static final int[] DESCRIPTIONS = {
            R.string.nav_profile_road_fast_desc, R.string.nav_profile_road_fun_desc,
            R.string.nav_profile_offroad_easy_desc, R.string.nav_profile_offroad_medium_desc,
            R.string.nav_profile_offroad_hard_desc, R.string.nav_profile_adventure_desc
    };
    private static final int[] COLORS = {
            0xFF00B4FF, 0xFF4CAF50, 0xFFFFB74D, 0xFFFF9800, 0xFFE53935, 0xFFFBBF24
    };

    private final Context context;
    private final FrameLayout rootLayout;
    /** Profile string the picker was opened with; null or empty marks no card. */
    private final String currentProfile;
    /** Passed back unchanged with every choice. */
    private final String vehicle;
    private ProfilePickerListener listener;
    /** True once a preview was requested, so leaving without a choice clears it. */
    private boolean previewShown;

    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BACKGROUND;
    private int COLOR_CARD_BG;
    private int COLOR_ACCENT;

    public routing_profile_picker(Context context, String currentProfile, String vehicle) {
        this.context = context;
        this.currentProfile = currentProfile;
        this.vehicle = vehicle;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The panel under the picker must not react to touches that fall between the cards.
        rootLayout.setClickable(true);

        buildContent();
    }

    public void setListener(ProfilePickerListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return rootLayout;
    }

    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_CARD_BG = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
    }

    private void buildContent() {
        loadThemeColors();
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mainLayout.addView(createHeader());

        ScrollView scrollView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8),
                DisplayUtils.dp(16), DisplayUtils.dp(16));

        int selected = indexOfCurrent();
        for (int i = 0; i < PROFILES.length; i++) {
            contentLayout.addView(createProfileCard(i, i == selected));
        }

        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        // Cancel button under the list
        TextView cancelButton = StandardButton.create(context,
                context.getString(R.string.nav_profile_cancel),
                AppTheme.dyn(0xB3FFFFFF, AppTheme.surfaceVariant()),
                v -> cancel());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.setMargins(DisplayUtils.dp(16), DisplayUtils.dp(8),
                DisplayUtils.dp(16), DisplayUtils.dp(16));
        cancelButton.setLayoutParams(cancelParams);
        mainLayout.addView(cancelButton);

        rootLayout.addView(mainLayout);
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backButton);
        backButton.setOnClickListener(v -> cancel());
        header.addView(backButton);

        TextView title = new TextView(context);
        title.setText(context.getString(R.string.nav_route_profile_title));
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18));
        title.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        return header;
    }

    private View createProfileCard(int index, boolean selected) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(DisplayUtils.dp(14), DisplayUtils.dp(12), DisplayUtils.dp(14), DisplayUtils.dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(selected ? AppTheme.selectedSurface() : COLOR_CARD_BG);
        bg.setCornerRadius(DisplayUtils.dp(12));
        if (selected) bg.setStroke(DisplayUtils.dp(2), COLOR_ACCENT);
        card.setBackground(bg);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, DisplayUtils.dp(4), 0, DisplayUtils.dp(4));
        card.setLayoutParams(cardParams);

        // Colour dot of the profile, the same colour its route line is drawn in
        View dot = new View(context);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(COLORS[index]);
        dot.setBackground(dotBg);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                DisplayUtils.dp(16), DisplayUtils.dp(16));
        dotParams.setMargins(0, 0, DisplayUtils.dp(12), 0);
        card.addView(dot, dotParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        card.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView name = new TextView(context);
        name.setText(NAMES[index]);
        name.setTextColor(selected ? COLOR_ACCENT : COLOR_TEXT);
        name.setTextSize(DisplayUtils.sp(18));
        name.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(name);
        texts.addView(name);

        TextView desc = new TextView(context);
        desc.setText(DESCRIPTIONS[index]);
        desc.setTextColor(COLOR_TEXT_DIM);
        desc.setTextSize(DisplayUtils.sp(15));
        desc.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(desc);
        texts.addView(desc);

        final String profile = PROFILES[index];
        card.setClickable(true);
        card.setOnClickListener(v -> {
            if (listener == null) return;
            if (ADVENTURE_PROFILE.equals(profile)) {
                listener.onAdventureConfigRequested();
            } else {
                listener.onProfileSelected(profile, vehicle);
            }
        });
        // The adventure profile cannot route without its settings, so it has no preview.
        if (!ADVENTURE_PROFILE.equals(profile)) {
            card.setOnLongClickListener(v -> {
                if (listener == null) return false;
                previewShown = true;
                listener.onPreviewRequested(profile);
                return true;
            });
        }
        DisplayUtils.applyTapFeedback(card);
        return card;
    }

    /** Leaves without a choice; a shown preview is cleared first. */
    private void cancel() {
        if (listener == null) return;
        if (previewShown) {
            previewShown = false;
            listener.onPreviewClear();
        }
        listener.onCancelTap();
    }

    /**
     * Index of the card for the current profile, compared by base name so modifiers such as
     * "--tolls" still mark their base profile; -1 when none matches.
     */
    private int indexOfCurrent() {
        if (currentProfile == null || currentProfile.isEmpty()) return -1;
        String base = currentProfile.split("--")[0];
        for (int i = 0; i < BASES.length; i++) {
            if (base.startsWith(BASES[i])) return i;
        }
        return -1;
    }

    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }
}
