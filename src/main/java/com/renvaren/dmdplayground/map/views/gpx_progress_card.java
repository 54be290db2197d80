package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.OverlayPositionStore;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Collections;
import java.util.List;

/**
 * Progress box over the map while riding along a visible GPX line: the line name, distance and
 * time to the end of the line, to the end of the file when it holds more lines, and the next
 * waypoint. It is fed by {@link GpxProgressTracker} results.
 *
 * <p>Shown only over the full-size map, while the "progress" overlay is enabled and a line is
 * active; in placement mode it shows the tracker's example result so it can be placed. It is
 * dragged and resized like the other cards ({@link OverlayCardDragHelper}, key "gpx_progress");
 * without a saved position it sits at the top end of the map.</p>
 */
public class gpx_progress_card implements GpxProgressTracker.ResultListener, PlacementSelectable, Themeable {

    private static final String PERSIST_KEY = "gpx_progress";
    private static final int CORNER_RADIUS_DP = 12;
    private static final int CARD_MARGIN_DP = 8;
    private static final int MIN_WIDTH_DP = 160;

    private final Context context;
    private final FrameLayout cardWrapper;
    private final OverlayCardDragHelper dragHelper;
    private GradientDrawable cardBackground;
    private LinearLayout contentLayout;
    private TextView titleLine;
    private TextView lineEndLine;
    private TextView fileEndLine;
    private TextView waypointLine;

    private boolean overlayEnabled = true;
    private boolean mapIsFullSize = true;
    private GpxProgressTracker.GpxProgressResult lastResult;

    private int COLOR_BG;
    private int COLOR_BORDER;
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;

    private void loadThemeColors() {
        COLOR_BG       = AppTheme.dynMap(0xD9141224, 0xD9FFFFFF);
        COLOR_BORDER   = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
        COLOR_ACCENT   = 0xFF00B4FF; // constant
        COLOR_TEXT     = AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B);
        COLOR_TEXT_DIM = AppTheme.dynMap(0x99FFFFFF, 0x99000000);
    }

    public gpx_progress_card(Context context) {
        this.context = context;
        // Created before the card is built because buildContent reads its scales.
        this.dragHelper = new OverlayCardDragHelper(context);
        loadThemeColors();
        this.cardWrapper = createCardWrapper();
        // Runs once the card is attached and laid out.
        dragHelper.restorePosition();
    }

    private FrameLayout createCardWrapper() {
        FrameLayout wrapper = new FrameLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return dragHelper.shouldIntercept() || super.onInterceptTouchEvent(ev);
            }
        };
        wrapper.setLayoutParams(defaultLayoutParams());

        cardBackground = new GradientDrawable();
        cardBackground.setColor(COLOR_BG);
        cardBackground.setCornerRadius(DisplayUtils.dp(CORNER_RADIUS_DP));
        cardBackground.setStroke(DisplayUtils.dp(1), COLOR_BORDER);
        wrapper.setBackground(cardBackground);
        wrapper.setClipToOutline(true);
        wrapper.addView(contentLayout = buildContent());

        dragHelper.attachTo(wrapper, cardBackground, PERSIST_KEY);
        dragHelper.setIndependentScaleMode(true);
        dragHelper.setPlacementRequester(this);
        dragHelper.setOnTapListener(() -> MapOverlayCard.fireSelection(this));
        dragHelper.setOnDragStartListener(() -> MapOverlayCard.fireSelection(this));
        // Text sizes and padding are baked into the views, so a committed resize rebuilds them.
        dragHelper.setOnResizeCommittedListener((scaleY, scaleX) -> rebuildContent());

        wrapper.setVisibility(View.GONE);
        return wrapper;
    }

    /** Top end of the map, below the edge margin. */
    private FrameLayout.LayoutParams defaultLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        int m = DisplayUtils.dp(CARD_MARGIN_DP);
        lp.setMargins(m, m, m, m);
        return lp;
    }

    private LinearLayout buildContent() {
        float ui = dragHelper.getUiScale();
        float width = dragHelper.getWidthScale();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int hPad = (int) (DisplayUtils.dp(12) * width);
        int vPad = (int) (DisplayUtils.dp(8) * ui);
        content.setPadding(hPad, vPad, hPad, vPad);
        content.setMinimumWidth((int) (DisplayUtils.dp(MIN_WIDTH_DP) * width));

        titleLine = createLine(12, COLOR_TEXT_DIM, FontCache.getRegular(context), ui);
        content.addView(titleLine);
        lineEndLine = createLine(20, COLOR_TEXT, FontCache.getBold(context), ui);
        content.addView(lineEndLine);
        fileEndLine = createLine(14, COLOR_TEXT_DIM, FontCache.getRegular(context), ui);
        content.addView(fileEndLine);
        waypointLine = createLine(14, COLOR_ACCENT, FontCache.getRegular(context), ui);
        content.addView(waypointLine);
        return content;
    }

    private TextView createLine(float sp, int color, Typeface typeface, float ui) {
        TextView tv = new TextView(context);
        tv.setTextColor(color);
        tv.setTextSize(DisplayUtils.sp(sp) * ui);
        tv.setTypeface(typeface);
        FontCache.applySharpRendering(tv);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    private void rebuildContent() {
        if (contentLayout != null) cardWrapper.removeView(contentLayout);
        contentLayout = buildContent();
        // Index 0 keeps the resize handle above the content.
        cardWrapper.addView(contentLayout, 0);
        render();
    }

    public View getView() {
        return cardWrapper;
    }

    // ===================== DATA =====================

    @Override
    public void onProgressUpdate(GpxProgressTracker.GpxProgressResult result) {
        lastResult = result;
        refreshVisibility();
    }

    /** Result to draw: the example in placement mode, else the latest tracker result. */
    private GpxProgressTracker.GpxProgressResult shownResult() {
        if (MapOverlayCard.isPlacementMode()) {
            return GpxProgressTracker.GpxProgressResult.exampleForPlacement();
        }
        return lastResult;
    }

    private void render() {
        GpxProgressTracker.GpxProgressResult r = shownResult();
        if (r == null || !r.isActive) return;
        UnitUtils units = UnitUtils.getInstance();

        String name = !TextUtils.isEmpty(r.activeLineName) ? r.activeLineName : r.fileName;
        titleLine.setText(name != null ? name : "");
        titleLine.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);

        lineEndLine.setText(units.formatDistance(r.distToLineEndKm)
                + " \u00B7 " + formatEta(r.etaToLineEndSec));

        if (r.hasMultipleLines) {
            fileEndLine.setText("\u03A3 " + units.formatDistance(r.distToFileEndKm)
                    + " \u00B7 " + formatEta(r.etaToFileEndSec));
            fileEndLine.setVisibility(View.VISIBLE);
        } else {
            fileEndLine.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(r.nextWaypointName)) {
            waypointLine.setText(r.nextWaypointName + " \u00B7 "
                    + units.formatDistance(r.distToNextWaypointKm));
            waypointLine.setVisibility(View.VISIBLE);
        } else {
            waypointLine.setVisibility(View.GONE);
        }
    }

    /** Seconds as H:MM; a negative value (unknown) as "--:--". */
    private static String formatEta(long seconds) {
        if (seconds < 0) return "--:--";
        long minutes = (seconds + 30) / 60;
        long hours = minutes / 60;
        long mins = minutes % 60;
        return hours + ":" + (mins < 10 ? "0" : "") + mins;
    }

    // ===================== VISIBILITY =====================

    /** Whether the "progress" overlay is switched on in the overlay settings. */
    public void setOverlayEnabled(boolean enabled) {
        this.overlayEnabled = enabled;
        refreshVisibility();
    }

    public void setMapFullSize(boolean fullSize) {
        this.mapIsFullSize = fullSize;
    }

    /**
     * Show the card over the full-size map while it is enabled and either a line is active or
     * placement mode is on; redraw it when shown.
     */
    public void refreshVisibility() {
        GpxProgressTracker.GpxProgressResult r = shownResult();
        boolean show = overlayEnabled && mapIsFullSize && r != null && r.isActive;
        if (show) render();
        cardWrapper.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ===================== POSITION =====================

    /**
     * Forget the saved position of the current orientation and profile and put the card back
     * at the top end of the map.
     */
    public void resetToDefaultPosition() {
        String orient = OverlayPositionStore.orientationPrefix(context);
        context.getSharedPreferences(OverlayPositionStore.PREFS, Context.MODE_PRIVATE).edit()
                .remove(OverlayPositionStore.profileKey(context, PERSIST_KEY + "_" + orient + "_x"))
                .remove(OverlayPositionStore.profileKey(context, PERSIST_KEY + "_" + orient + "_y"))
                .apply();
        cardWrapper.setLayoutParams(defaultLayoutParams());
        cardWrapper.setTranslationX(0);
        cardWrapper.setTranslationY(0);
    }

    public void exitResizeMode() {
        dragHelper.exitResizeMode();
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        cardBackground.setColor(COLOR_BG);
        cardBackground.setStroke(DisplayUtils.dp(1), COLOR_BORDER);
        rebuildContent();
    }

    // ===================== PlacementSelectable =====================

    @Override
    public String getPlacementId() {
        return "progress";
    }

    @Override
    public String getPlacementTitle() {
        return context.getString(R.string.map_overlay_progress);
    }

    @Override
    public boolean isResizing() {
        return dragHelper.isInResizeMode();
    }

    @Override
    public List<PlacementOption> getPlacementOptions() {
        return Collections.emptyList();
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        dragHelper.setPlacementSelected(selected);
    }

    @Override
    public void toggleResize() {
        if (dragHelper.isInResizeMode()) dragHelper.exitResizeMode();
        else dragHelper.beginResizeMode();
    }

    @Override
    public boolean isResettable() { return true; }

    @Override
    public void resetPlacement() {
        resetToDefaultPosition();
    }
}
