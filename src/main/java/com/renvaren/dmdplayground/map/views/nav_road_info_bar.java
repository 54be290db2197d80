/*
 * A top-centred overlay card shows road text on two lines: the road line and an optional signpost
 * line. It fades in or out according to map size, navigation state, placement mode and whether
 * there is text to show. Each public update sets the text, the background colour and hasContent,
 * then calls updateVisibility, the one place that decides whether the card is visible.
 * showRoadChange briefly replaces the text with a tinted flash that blocks instruction updates
 * until a main-thread callback ends it. OverlayCardDragHelper supplies the scale factors, and a
 * committed resize rebuilds the content at the new scale while keeping the current text.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Overlay bar showing current road info while actively navigating.
 * Line 1: currentRoad / nextRoad (with · separator if both available)
 * Line 2: exitTo destination / exitNumber (if available)
 * Briefly flashes "Now on [road]" when the road changes.
 * Hidden when not navigating.
 */
public class nav_road_info_bar implements Themeable {

    /**
     * Both values are in dp and are converted to pixels through DisplayUtils.dp when the card is
     * built.
     */
    private static final int CORNER_RADIUS_DP = 12;
    private static final int CARD_MARGIN_DP = 12;
    /**
     * The cooldown is measured from the last call that got past the throttle check in
     * showRoadChange.
     */
    private static final long ROAD_CHANGE_COOLDOWN_MS = 10_000;
    /**
     * This is how long the flash stays on screen before clearRoadChangeRunnable restores the
     * normal state.
     */
    private static final long ROAD_CHANGE_DURATION_MS = 4_000;

    private final Context context;
    private final FrameLayout cardWrapper;
    private final OverlayCardDragHelper dragHelper;
    private LinearLayout contentLayout;
    private TextView roadLine;
    private TextView signpostLine;
    private GradientDrawable cardBackground;

    /**
     * updateVisibility combines the first four flags. isShowingRoadChange also blocks
     * updateInstructionRoad, and it selects the background colour in applyTheme.
     */
    private boolean navigationActive = false;
    private boolean mapIsFullSize = true;
    private boolean inPlacementMode = false;
    private boolean hasContent = false;
    private boolean isShowingRoadChange = false;
    /**
     * The starting value 0 means the first showRoadChange always passes the 10 s throttle, since
     * the current time is far larger.
     */
    private long lastRoadChangeTimeMs = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single runnable instance lets removeCallbacks cancel exactly the pending clear before a
     * new one is posted.
     */
    private final Runnable clearRoadChangeRunnable = this::clearRoadChange;

    private int COLOR_BG;
    private int COLOR_BG_ROAD_CHANGE;
    private int COLOR_BORDER;
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;

    /**
     * AppTheme.dynMap chooses one value from each pair. The accent is the only colour that is the
     * same in both cases.
     */
    private void loadThemeColors() {
        COLOR_BG              = AppTheme.dynMap(0xD9141224, 0xD9FFFFFF);
        COLOR_BG_ROAD_CHANGE  = AppTheme.dynMap(0xCC004466, 0xCCD0EBFF); // road-change tint
        COLOR_BORDER          = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
        COLOR_ACCENT          = 0xFF00B4FF; // constant
        COLOR_TEXT            = AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B); // high contrast
        COLOR_TEXT_DIM        = AppTheme.dynMap(0x99FFFFFF, 0x99000000);
    }

    public nav_road_info_bar(Context context) {
        this.context = context;
        this.dragHelper = new OverlayCardDragHelper(context);
        // Colours must be loaded before createCardWrapper runs, because it reads COLOR_BG and
        // COLOR_BORDER for the background.
        loadThemeColors();
        this.cardWrapper = createCardWrapper();
    }

    private FrameLayout createCardWrapper() {
        // When the drag helper asks to intercept, child views get no touch events at all.
        FrameLayout wrapper = new FrameLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // While resize mode is active, swallow every touch.
                return dragHelper.shouldIntercept() || super.onInterceptTouchEvent(ev);
            }
        };
        FrameLayout.LayoutParams wrapperParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        wrapperParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        wrapperParams.setMargins(0, DisplayUtils.dp(CARD_MARGIN_DP), 0, 0);
        wrapper.setLayoutParams(wrapperParams);

        cardBackground = new GradientDrawable();
        cardBackground.setColor(COLOR_BG);
        cardBackground.setCornerRadius(DisplayUtils.dp(CORNER_RADIUS_DP));
        cardBackground.setStroke(DisplayUtils.dp(1), COLOR_BORDER);
        wrapper.setBackground(cardBackground);
        // Clipping to the rounded background outline keeps the child views inside the 12 dp
        // corners.
        wrapper.setClipToOutline(true);
        // The reference is kept so rebuildContent can remove this exact layout later.
        wrapper.addView(contentLayout = buildContent());

        dragHelper.attachTo(wrapper, cardBackground, "nav_road_info");
        dragHelper.setIndependentScaleMode(true);
        // The listener ignores the scale arguments it receives; buildContent reads both scales
        // again from the helper.
        dragHelper.setOnResizeCommittedListener((wScale, uScale) -> rebuildContent());

        // The card starts gone and fully transparent, so the first updateVisibility that shows it
        // fades it in from 0.
        wrapper.setVisibility(View.GONE);
        wrapper.setAlpha(0f);
        return wrapper;
    }

    private LinearLayout buildContent() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding and minimum width follow the width scale, while vertical padding and
        // text sizes follow the UI scale. For example, a width scale of 1.5 gives 24 dp side
        // padding and a 300 dp minimum width.
        int hPad = (int)(DisplayUtils.dp(16) * dragHelper.getWidthScale());
        int vPad = (int)(DisplayUtils.dp(8) * dragHelper.getUiScale());
        content.setPadding(hPad, vPad, hPad, vPad);
        content.setMinimumWidth((int)(DisplayUtils.dp(200) * dragHelper.getWidthScale()));

        float uiScale = dragHelper.getUiScale();

        // Each build assigns new TextViews to roadLine and signpostLine, so no earlier reference
        // to them stays valid after a rebuild.
        roadLine = new TextView(context);
        roadLine.setTextColor(COLOR_TEXT);
        roadLine.setTextSize(DisplayUtils.sp(16) * uiScale);
        roadLine.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(roadLine);
        roadLine.setMaxLines(1);
        roadLine.setSingleLine(true);
        roadLine.setEllipsize(TextUtils.TruncateAt.END);
        roadLine.setGravity(Gravity.CENTER);
        content.addView(roadLine);

        signpostLine = new TextView(context);
        signpostLine.setTextColor(COLOR_TEXT_DIM);
        signpostLine.setTextSize(DisplayUtils.sp(15) * uiScale);
        signpostLine.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(signpostLine);
        signpostLine.setMaxLines(1);
        signpostLine.setSingleLine(true);
        signpostLine.setEllipsize(TextUtils.TruncateAt.END);
        signpostLine.setGravity(Gravity.CENTER);
        // The signpost line stays hidden until an update supplies exit data.
        signpostLine.setVisibility(View.GONE);
        content.addView(signpostLine);

        return content;
    }

    /**
     * Rebuilds the content at the new scale, keeping the current text,
     * road colour and signpost visibility.
     */
    private void rebuildContent() {
        // The values are read before the old views are dropped. getText returns the full
        // CharSequence, so any accent span on the road text survives the rebuild.
        CharSequence roadText = roadLine != null ? roadLine.getText() : "";
        int roadColor = roadLine != null ? roadLine.getCurrentTextColor() : COLOR_TEXT;
        CharSequence signpostText = signpostLine != null ? signpostLine.getText() : "";
        int signpostVisibility = signpostLine != null ? signpostLine.getVisibility() : View.GONE;

        if (contentLayout != null) cardWrapper.removeView(contentLayout);
        contentLayout = buildContent();
        // Adding at index 0 places the content beneath any other children of the wrapper.
        cardWrapper.addView(contentLayout, 0);

        roadLine.setText(roadText);
        roadLine.setTextColor(roadColor);
        signpostLine.setText(signpostText);
        signpostLine.setVisibility(signpostVisibility);
    }

    public View getView() {
        return cardWrapper;
    }

    /**
     * Re-pulls the theme colors and repaints every card surface. See
     * {@link com.renvaren.dmdplayground.utils.Themeable}.
     */
    @Override
    public void applyTheme() {
        loadThemeColors();
        if (cardBackground != null) {
            cardBackground.setColor(isShowingRoadChange ? COLOR_BG_ROAD_CHANGE : COLOR_BG);
            cardBackground.setStroke(DisplayUtils.dp(1), COLOR_BORDER);
        }
        if (roadLine != null) {
            // Re-apply the accent span on the part before the " · " separator
            // only when the line is showing the live "current · next" readout.
            // In every other mode only the solid text colour is refreshed.
            CharSequence text = roadLine.getText();
            // Requiring sep > 0 means there must be text before the separator. For "A1 · B2", sep
            // is 2, so only "A1" gets the accent.
            int sep = text != null ? text.toString().indexOf(" \u00B7 ") : -1;
            // The flash text ("Now on name · ref") and the placement placeholder can contain or
            // imitate the separator, so both are excluded from the accent styling.
            if (sep > 0 && !isShowingRoadChange && !inPlacementMode) {
                SpannableString styled = new SpannableString(text);
                styled.setSpan(new ForegroundColorSpan(COLOR_ACCENT), 0, sep, 0);
                roadLine.setTextColor(COLOR_TEXT);
                roadLine.setText(styled);
            } else {
                roadLine.setTextColor(inPlacementMode ? COLOR_TEXT_DIM : COLOR_TEXT);
            }
        }
        if (signpostLine != null) signpostLine.setTextColor(COLOR_TEXT_DIM);
        if (cardWrapper != null) cardWrapper.invalidate();
    }

    /**
     * Update road info from the current nav instruction (normal/driving mode).
     * Ignored while a road-change flash is active.
     */
    public void updateInstructionRoad(String currentRoad, String nextRoad,
                                       String exitTo, String exitNumber) {
        // Updates that arrive during a flash are dropped, not queued.
        if (isShowingRoadChange) return;

        boolean hasCurrent = currentRoad != null && !currentRoad.isEmpty();
        boolean hasNext = nextRoad != null && !nextRoad.isEmpty();
        boolean hasExitTo = exitTo != null && !exitTo.isEmpty();
        boolean hasExit = exitNumber != null && !exitNumber.isEmpty();

        // An exit number on its own is not enough to show the card.
        if (!hasCurrent && !hasNext && !hasExitTo) {
            hasContent = false;
            updateVisibility();
            return;
        }

        hasContent = true;

        // Line 1: currentRoad / nextRoad
        if (hasCurrent && hasNext) {
            String roadText = currentRoad + " \u00B7 " + nextRoad;
            SpannableString spannable = new SpannableString(roadText);
            spannable.setSpan(new ForegroundColorSpan(COLOR_ACCENT), 0, currentRoad.length(), 0);
            roadLine.setText(spannable);
        } else {
            // When there is a single road, a current road is drawn entirely in the accent colour,
            // while a next-only road uses the normal text colour.
            roadLine.setTextColor(hasCurrent ? COLOR_ACCENT : COLOR_TEXT);
            roadLine.setText(hasCurrent ? currentRoad : nextRoad);
        }

        // Line 2: exitTo / exitNumber
        if (!hasExitTo && !hasExit) {
            signpostLine.setVisibility(View.GONE);
        } else {
            signpostLine.setVisibility(View.VISIBLE);
            // The string resource receives the exit number first and the destination second.
            if (hasExit && hasExitTo) {
                signpostLine.setText(
                        context.getString(R.string.nav_road_exit, exitNumber, exitTo));
            } else {
                // For example, exitTo null and exitNumber "12" gives "Exit 12".
                signpostLine.setText(hasExitTo ? "→ " + exitTo : "Exit " + exitNumber);
            }
        }

        cardBackground.setColor(COLOR_BG);
        cardWrapper.invalidate();
        updateVisibility();
    }

    /**
     * Flash "Now on [road]" briefly when the road changes.
     * Throttled: won't update more than once per 10 seconds.
     */
    public void showRoadChange(String roadName, String roadRef) {
        long now = System.currentTimeMillis();
        // A call made 3 s after the last accepted one fails this check (3000 < 10000) and returns.
        if (now - lastRoadChangeTimeMs < ROAD_CHANGE_COOLDOWN_MS) return;
        // The timestamp is recorded before the empty-input check, so a call with no name and no
        // ref also starts a new cooldown.
        lastRoadChangeTimeMs = now;

        boolean hasName = roadName != null && !roadName.isEmpty();
        boolean hasRef = roadRef != null && !roadRef.isEmpty();

        if (!hasName && !hasRef) return;

        isShowingRoadChange = true;
        hasContent = true;

        // For example, name "Main St" and ref "A1" give "Main St · A1".
        String displayText = hasName && hasRef
                ? roadName + " \u00B7 " + roadRef
                : hasName ? roadName : roadRef;

        roadLine.setTextColor(COLOR_TEXT);
        roadLine.setText(context.getString(R.string.nav_road_now_on, displayText));
        signpostLine.setVisibility(View.GONE);

        cardBackground.setColor(COLOR_BG_ROAD_CHANGE);
        cardWrapper.invalidate();
        updateVisibility();

        // Removing before posting keeps at most one pending clear, so the flash ends 4 s after the
        // latest accepted change.
        mainHandler.removeCallbacks(clearRoadChangeRunnable);
        mainHandler.postDelayed(clearRoadChangeRunnable, ROAD_CHANGE_DURATION_MS);
    }

    private void clearRoadChange() {
        isShowingRoadChange = false;
        // Because hasContent is reset here, the card hides after the flash until the next
        // updateInstructionRoad call gives it text again.
        hasContent = false;
        cardBackground.setColor(COLOR_BG);
        cardWrapper.invalidate();
        updateVisibility();
    }

    public void clear() {
        hasContent = false;
        isShowingRoadChange = false;
        // Cancelling the pending clear stops it from firing after the card has been cleared.
        mainHandler.removeCallbacks(clearRoadChangeRunnable);
        updateVisibility();
    }

    public void setNavigationActive(boolean active) {
        this.navigationActive = active;
        if (!active) clear();
        updateVisibility();
    }

    public void setMapFullSize(boolean fullSize) {
        this.mapIsFullSize = fullSize;
        updateVisibility();
    }

    public void setPlacementMode(boolean enabled) {
        this.inPlacementMode = enabled;
        // Enabling placement mode shows a placeholder even when not navigating, so the card can be
        // seen while it is positioned.
        if (enabled) {
            hasContent = true;
            roadLine.setTextColor(COLOR_TEXT_DIM);
            roadLine.setText("Navigation Road Info");
            signpostLine.setVisibility(View.GONE);
            cardBackground.setColor(COLOR_BG);
            cardWrapper.invalidate();
        }
        updateVisibility();
    }

    public void exitResizeMode() { dragHelper.exitResizeMode(); }
    public void restorePosition() { dragHelper.restorePosition(); }
    public void reloadForActiveProfile() { dragHelper.reloadForActiveProfile(); }

    private void updateVisibility() {
        // The card is shown only on a full-size map. There, placement mode shows it regardless of
        // navigation state or content.
        boolean shouldShow = mapIsFullSize && (inPlacementMode || (navigationActive && hasContent));
        if (shouldShow) {
            // The alpha check also restarts the fade-in when the card is visible but still partly
            // transparent, for example during a fade-out.
            if (cardWrapper.getVisibility() != View.VISIBLE || cardWrapper.getAlpha() < 1f) {
                cardWrapper.setVisibility(View.VISIBLE);
                cardWrapper.animate().alpha(1f).setDuration(300).start();
            }
        } else {
            if (cardWrapper.getVisibility() == View.VISIBLE) {
                // The card becomes GONE only after the 200 ms fade finishes, so the fade stays
                // visible.
                cardWrapper.animate().alpha(0f).setDuration(200)
                        .withEndAction(() -> cardWrapper.setVisibility(View.GONE)).start();
            }
        }
    }

    private Typeface getCustomTypeface() { return FontCache.getBold(context); }
    private Typeface getDescriptionTypeface() { return FontCache.getRegular(context); }
}
