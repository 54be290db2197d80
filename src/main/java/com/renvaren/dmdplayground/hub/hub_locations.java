/*
 * Builds a scrollable hub screen with a header bar (back button and title), a spacer, and three
 * tappable cards, each holding a drawn icon, a title, a subtitle and a chevron. The constructor
 * loads theme colours, creates the scroll view and its single vertical container, and then calls
 * buildContent; applyTheme reloads the colours and rebuilds the same tree. Each card stores its
 * background drawable in cardBgs by index, so selectCard can stroke one card in the accent colour
 * and clear the others. selectedCardIndex survives rebuilds, so the highlight is restored
 * afterwards. Taps go to an optional HubLocationsListener: the back button and the title call
 * onBackTap, the first card calls onMyLocationsTap, and the other two only show a toast.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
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
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;

/**
 * Locations screen.
 *
 * Header: back chevron + "Locations" title.
 * Card sections: My Locations, Community, Settings.
 */
public class hub_locations implements Themeable {

    // ==================== Theme Colours ====================

    private int COLOR_TEXT;
    /**
     * The colour fields are reassigned by loadThemeColors, and views copy them when they are
     * created, so a colour change shows only after buildContent runs again.
     */
    private int COLOR_TEXT_SECONDARY;
    private int COLOR_CARD_BG;
    private int COLOR_HEADER_BG;
    private int COLOR_ACCENT;

    /**
     * These accent colours do not depend on the theme; each one tints a card's icon and, with
     * reduced alpha, the circle behind that icon.
     */
    private static final int COLOR_ACCENT_GREEN = 0xFF4CAF50;
    private static final int COLOR_ACCENT_PURPLE = 0xFF9C27B0;
    private static final int COLOR_ACCENT_GRAY = 0xFF607D8B;

    // ==================== Callback Interface ====================

    public interface HubLocationsListener {
        void onMyLocationsTap();

        void onBackTap();
    }

    // ==================== Fields ====================

    private final Context context;
    private final ScrollView rootView;
    private final LinearLayout main;
    private HubLocationsListener listener;
    /**
     * Holds one slot per card, indexed by the cardIndex passed to createCategoryCard (0 to 2).
     * Each rebuild overwrites the slots with the new cards' drawables, and an index outside 0 to 2
     * would throw ArrayIndexOutOfBoundsException.
     */
    private final GradientDrawable[] cardBgs = new GradientDrawable[3];
    /**
     * A value of -1 means no card is highlighted; the index is kept across buildContent so the
     * highlight can be restored.
     */
    private int selectedCardIndex = -1;

    /**
     * Each colour is resolved through AppTheme.dyn from a fixed ARGB value and a theme accessor.
     * This must run before buildContent, because the header and the cards read these fields while
     * they are built.
     */
    private void loadThemeColors() {
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_SECONDARY = AppTheme.dyn(0xB0FFFFFF, AppTheme.textSecondary());
        COLOR_CARD_BG = AppTheme.dyn(0xFF1E1E2E, AppTheme.surface());
        COLOR_HEADER_BG = AppTheme.dyn(0xFF16162A, AppTheme.titleBar());
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
    }

    // ==================== Constructor ====================

    public hub_locations(Context context) {
        this.context = context;
        // Colours are loaded before any view is built so that buildContent reads resolved values.
        loadThemeColors();

        // Root: ScrollView as FrameLayout child
        rootView = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(rootView);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Fill-viewport stretches the container to at least the scroll view's height when the
        // cards are shorter than the screen.
        rootView.setFillViewport(true);

        // Main vertical layout inside ScrollView
        main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // A ScrollView takes one direct child, so the header and all cards are added to main
        // rather than to rootView.
        rootView.addView(main);

        buildContent();
    }

    /**
     * Build (or rebuild) the header and category cards. Safe to call on
     * theme change.
     */
    private void buildContent() {
        // Clearing first stops a theme rebuild from adding a second header and a second set of
        // cards.
        main.removeAllViews();

        // ── Header bar ─────────────────────────────────────────────
        main.addView(createHeaderBar());

        // ── Spacing ────────────────────────────────────────────────
        View spacer = new View(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(12)));
        main.addView(spacer);

        // ── Category cards ─────────────────────────────────────────
        main.addView(createCategoryCard(
                context.getString(R.string.hub_locations_my),
                context.getString(R.string.hub_locations_my_desc),
                COLOR_ACCENT_GREEN,
                createLocationPinIcon(COLOR_ACCENT_GREEN),
                0,
                () -> {
                    // With no listener set, a tap on this card only updates the selection
                    // highlight.
                    if (listener != null)
                        listener.onMyLocationsTap();
                }));

        main.addView(createCategoryCard(
                context.getString(R.string.hub_locations_community),
                context.getString(R.string.hub_locations_community_desc),
                COLOR_ACCENT_PURPLE,
                createGlobeIcon(COLOR_ACCENT_PURPLE),
                1,
                () -> DMDApplication.popToast("Coming soon")));

        main.addView(createCategoryCard(
                context.getString(R.string.hub_locations_settings),
                context.getString(R.string.hub_locations_settings_desc),
                COLOR_ACCENT_GRAY,
                createGearIcon(COLOR_ACCENT_GRAY),
                2,
                () -> DMDApplication.popToast("Coming soon")));

        // Re-apply any active selection highlight on the rebuilt cards.
        if (selectedCardIndex >= 0) {
            // The rebuilt drawables start with no stroke, so the stored selection is applied
            // again, now using the freshly loaded COLOR_ACCENT.
            selectCard(selectedCardIndex);
        }
    }

    @Override
    public void applyTheme() {
        // The colours must be reloaded before the rebuild, or the new views would keep the old
        // theme's values.
        loadThemeColors();
        buildContent();
    }

    // ══════════════════════════════════════════════════════════════
    // HEADER BAR
    // ══════════════════════════════════════════════════════════════

    private LinearLayout createHeaderBar() {
        LinearLayout bar = new LinearLayout(context);
        PanelHeaderStyle.applyTo(bar);
        PanelHeaderStyle.reserveFloatingToggleSpace(bar);

        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(com.renvaren.dmdplayground.utils.DisplayUtils
                .createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backBtn);
        // The back button and the title both route to onBackTap, so either one acts as the way
        // back.
        backBtn.setOnClickListener(v -> {
            if (listener != null)
                listener.onBackTap();
        });
        bar.addView(backBtn);

        TextView title = new TextView(context);
        title.setText(context.getString(R.string.hub_locations));
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setLayoutParams(
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        title.setPadding(dp(12), 0, 0, 0);
        com.renvaren.dmdplayground.utils.DisplayUtils.applyTapFeedback(title);
        title.setOnClickListener(v -> {
            if (listener != null)
                listener.onBackTap();
        });
        bar.addView(title);

        return bar;
    }

    // ══════════════════════════════════════════════════════════════
    // CATEGORY CARDS (Locations, Community, Settings)
    // ══════════════════════════════════════════════════════════════

    private LinearLayout createCategoryCard(String title, String subtitle,
            int accentColor, Drawable icon, int cardIndex, Runnable onTap) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(COLOR_CARD_BG);
        cardBg.setCornerRadius(dp(12));
        card.setBackground(cardBg);
        // Registers this card's background so selectCard can later change its stroke without
        // looking up the view.
        cardBgs[cardIndex] = cardBg;

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(dp(12), dp(6), dp(12), dp(6));
        card.setLayoutParams(cardLp);
        com.renvaren.dmdplayground.utils.DisplayUtils.applyTapFeedback(card);
        // The selection is set before onTap runs, so the tapped card is outlined even when the
        // action only shows a toast.
        card.setOnClickListener(v -> {
            selectCard(cardIndex);
            onTap.run();
        });

        // ── Icon ──
        FrameLayout iconCircle = new FrameLayout(context);
        iconCircle.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        // Keeps the accent's RGB bits and replaces the alpha with 0x20 (32 of 255, about 12.5%);
        // for example 0xFF4CAF50 becomes 0x204CAF50, a faint green circle.
        iconBg.setColor((accentColor & 0x00FFFFFF) | 0x20000000);
        iconCircle.setBackground(iconBg);

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon bitmaps are drawn at dp(40) and placed in a 24dp view, where CENTER_INSIDE
        // scales them down uniformly to fit.
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(24), dp(24));
        iconLp.gravity = Gravity.CENTER;
        iconView.setLayoutParams(iconLp);
        iconCircle.addView(iconView);
        card.addView(iconCircle);

        // Spacer
        View spacer = new View(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(dp(14), 1));
        card.addView(spacer);

        // ── Text block ──
        LinearLayout textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the text block fill the space between the icon and the chevron, which
        // pushes the chevron to the right edge.
        textBlock.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(titleView);
        textBlock.addView(titleView);

        TextView subView = new TextView(context);
        subView.setText(subtitle);
        subView.setTextColor(COLOR_TEXT_SECONDARY);
        subView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        subView.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(subView);
        textBlock.addView(subView);

        card.addView(textBlock);

        // ── Chevron ──
        TextView chevron = new TextView(context);
        chevron.setText("\u203A");
        chevron.setTextColor(COLOR_TEXT_SECONDARY);
        chevron.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        chevron.setPadding(dp(8), 0, 0, 0);
        card.addView(chevron);

        return card;
    }

    // ==================== Selection ====================

    /**
     * Highlight a card with an accent border; pass -1 to clear all selections.
     */
    public void selectCard(int index) {
        // The index is stored as given. Any value that matches no slot, such as -1, removes every
        // stroke, and null slots are skipped. For example, selectCard(1) gives card 1 a 2dp accent
        // border and clears cards 0 and 2.
        selectedCardIndex = index;
        for (int i = 0; i < cardBgs.length; i++) {
            if (cardBgs[i] == null)
                continue;
            if (i == index) {
                cardBgs[i].setStroke(dp(2), COLOR_ACCENT);
            } else {
                // A width of 0 with a transparent colour removes the border instead of drawing an
                // invisible one.
                cardBgs[i].setStroke(0, 0x00000000);
            }
        }
    }

    /**
     * Has the same effect as selectCard(-1): every card loses its border and no highlight is
     * restored on the next rebuild.
     */
    public void clearSelection() {
        selectedCardIndex = -1;
        for (GradientDrawable bg : cardBgs) {
            if (bg != null)
                bg.setStroke(0, 0x00000000);
        }
    }

    // ══════════════════════════════════════════════════════════════
    // ICON DRAWING
    // ══════════════════════════════════════════════════════════════

    /** Draw a ">" chevron arrow. */
    @SuppressWarnings("unused")
    private Drawable createBackArrowIcon(int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_TEXT);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(2));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        // Draws an open, right-pointing stroke through (0.35s, 0.2s), (0.65s, 0.5s) and (0.35s,
        // 0.8s); for size 40 the points are (14, 8), (26, 20) and (14, 32).
        Path arrow = new Path();
        float s = size;
        float left = s * 0.35f;
        arrow.moveTo(left, s * 0.2f);
        arrow.lineTo(s * 0.65f, s * 0.5f);
        arrow.lineTo(left, s * 0.8f);
        canvas.drawPath(arrow, p);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    private Drawable createLocationPinIcon(int color) {
        int size = dp(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);

        float cx = size / 2f;
        // The pin head is a circle of radius 0.25·size centred at 0.35·size. If dp(40) gives 40
        // px, the radius is 10 and the centre is y = 14.
        float headR = size * 0.25f;
        float headY = size * 0.35f;
        c.drawCircle(cx, headY, headR, p);

        Path pin = new Path();
        float tipY = size * 0.82f;
        // The triangle starts inside the head (40 px: y = 20, x from 13.5 to 26.5) and narrows to
        // a tip at y = 32.8, so it joins the circle without a gap.
        pin.moveTo(cx - headR * 0.65f, headY + headR * 0.6f);
        pin.lineTo(cx + headR * 0.65f, headY + headR * 0.6f);
        pin.lineTo(cx, tipY);
        pin.close();
        c.drawPath(pin, p);

        // The white centre dot is drawn last so that it paints over the already filled head.
        p.setColor(0xFFFFFFFF);
        c.drawCircle(cx, headY, headR * 0.4f, p);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    private Drawable createGlobeIcon(int color) {
        int size = dp(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.06f);

        // The globe outline is a circle of radius 0.32·size, crossed by an equator line and a
        // vertical oval only ±0.45·r wide that acts as a meridian.
        float cx = size / 2f, cy = size / 2f, r = size * 0.32f;
        c.drawCircle(cx, cy, r, p);
        c.drawLine(cx - r, cy, cx + r, cy, p);
        float orbW = r * 0.45f;
        c.drawOval(cx - orbW, cy - r, cx + orbW, cy + r, p);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    private Drawable createGearIcon(int color) {
        int size = dp(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.06f);

        float cx = size / 2f, cy = size / 2f;
        float outerR = size * 0.32f;
        // The inner and outer circles are the hub and the rim; the spokes below connect them.
        float innerR = size * 0.18f;

        c.drawCircle(cx, cy, outerR, p);
        c.drawCircle(cx, cy, innerR, p);

        int teeth = 8;
        for (int i = 0; i < teeth; i++) {
            // Spaces the eight spokes 45° apart. For example, i = 2 gives π/2, a spoke pointing
            // straight down, because canvas y grows downward.
            double angle = (float) (i * 2 * Math.PI / teeth);
            float x1 = cx + innerR * (float) Math.cos(angle);
            float y1 = cy + innerR * (float) Math.sin(angle);
            float x2 = cx + outerR * (float) Math.cos(angle);
            float y2 = cy + outerR * (float) Math.sin(angle);
            c.drawLine(x1, y1, x2, y2, p);
        }

        return new BitmapDrawable(context.getResources(), bmp);
    }

    // ==================== Public API ====================

    public void setListener(HubLocationsListener l) {
        // Passing null is allowed; every tap handler checks the listener before calling it.
        this.listener = l;
    }

    /**
     * The returned ScrollView carries FrameLayout match-parent layout params, which suit a
     * FrameLayout host.
     */
    public View getView() {
        return rootView;
    }

    // ==================== Helpers ====================

    private int dp(int v) {
        // Converts dp units to pixels through DisplayUtils for every size and margin in this
        // class.
        return DisplayUtils.dp(v);
    }
}
