/*
 * Builds a rounded, draggable map card that shows a label over a big value and unit, several lines
 * of text, or a media, recorder or camera state with tap buttons, and keeps the static
 * placement-mode state shared by every overlay. Each public setter stores its field and calls
 * render, which pushes the whole state into the views that buildContent created. buildContent
 * recreates those views whenever the drag helper's scales or the theme change, so text sizes and
 * padding follow the current scale. For that reason the drag helper must exist before the first
 * buildContent. Anchor alignment and position are read from and written to SharedPreferences
 * through OverlayPositionStore keys built from the card id, and a layout listener moves the left
 * margin so the anchored edge holds when the width changes.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.OverlayPositionStore;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.ArrayList;
import java.util.List;

/**
 * One data card over the map: a small label above a big value with its unit, or a few lines of
 * text, optionally with media, recorder or camera buttons.
 *
 * <p>The card is its own draggable wrapper ({@link OverlayCardDragHelper}): hold it still for
 * 3 s to ask for placement mode; in placement mode it is dragged, tapped to select it, and
 * resized by its corner handle. Position, scale and anchor alignment are kept per profile and
 * orientation in the "map_overlays" preferences under the card id.</p>
 *
 * <p>The class also holds the app-wide placement-mode state that every movable overlay reads
 * ({@link #isPlacementMode()}) and the channel through which an overlay reports that it was
 * selected ({@link #fireSelection}).</p>
 */
public class MapOverlayCard extends FrameLayout implements PlacementSelectable, Themeable {

    // ===================== PLACEMENT MODE (app-wide) =====================

    /** Asked to enter placement mode after a card was held still. */
    public interface PlacementModeRequestListener {
        /**
         * Held in a static field, so one registration serves every card whose hold asks for
         * placement mode.
         */
        void onPlacementModeRequested();
    }

    /**
     * Static, so one flag covers every card and every overlay that calls isPlacementMode;
     * addButton's click handler reads it to ignore button taps while placing.
     */
    private static boolean placementMode = false;
    private static PlacementModeRequestListener placementModeRequestListener;
    /**
     * Receives every fireSelection call; while it is null, selections are silently dropped.
     */
    private static PlacementSelectable.PlacementSelectionListener placementSelectionListener;
    /** The overlay whose hold asked for placement mode; selected once the mode starts. */
    private static PlacementSelectable pendingPlacementRequester;

    public static boolean isPlacementMode() {
        return placementMode;
    }

    /**
     * Switch placement mode. Entering it selects the overlay that requested it, if any.
     */
    public static void setPlacementMode(boolean enabled) {
        placementMode = enabled;
        // The pending requester is read and cleared on every call, whether the mode turns on or
        // off, so it is selected at most once and is forgotten if the mode is switched off
        // instead.
        PlacementSelectable pending = pendingPlacementRequester;
        pendingPlacementRequester = null;
        // Selection fires only on entry: an overlay stored through setPendingPlacementRequester
        // and then setPlacementMode(true) reaches the selection listener once, while
        // setPlacementMode(false) only clears it.
        if (enabled && pending != null) fireSelection(pending);
    }

    public static PlacementModeRequestListener getPlacementModeRequestListener() {
        return placementModeRequestListener;
    }

    public static void setPlacementModeRequestListener(PlacementModeRequestListener listener) {
        placementModeRequestListener = listener;
    }

    public static void setPlacementSelectionListener(PlacementSelectable.PlacementSelectionListener listener) {
        placementSelectionListener = listener;
    }

    public static void setPendingPlacementRequester(PlacementSelectable requester) {
        pendingPlacementRequester = requester;
    }

    /** Report that an overlay was selected (tapped or dragged) in placement mode. */
    public static void fireSelection(PlacementSelectable overlay) {
        PlacementSelectable.PlacementSelectionListener l = placementSelectionListener;
        // Copied into a local so the listener that passed the null check is the one called; a null
        // overlay is ignored.
        if (l != null && overlay != null) l.onOverlaySelected(overlay);
    }

    // ===================== ACTION LISTENERS =====================

    public interface MediaActionListener {
        void onPlayPauseTap();

        void onNextTap();
    }

    public interface RecorderActionListener {
        void onRecordTap();

        void onPauseTap();

        void onResumeTap();

        void onStopTap();

        void onAddWaypointTap();
    }

    // ===================== CONSTANTS =====================

    private static final String PREFS_NAME = OverlayPositionStore.PREFS;

    /** Anchor alignments: the card edge that stays put when its width changes. */
    private static final int ALIGN_LEFT = 0;
    /**
     * These values are what gets stored in preferences; clampAlignment forces anything read or
     * passed in back into the range 0 to 2.
     */
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 2;

    private static final int CORNER_RADIUS_DP = 12;
    private static final int PAD_H_DP = 10;
    private static final int PAD_V_DP = 6;
    private static final int MIN_WIDTH_DP = 72;
    private static final int MIN_HEIGHT_DP = 72;
    private static final float LABEL_SP = 11f;
    private static final float VALUE_SP = 24f;
    private static final float UNIT_SP = 12f;
    private static final float TEXT_SP = 14f;
    private static final float BUTTON_SP = 14f;
    /**
     * Longest gap between down and up that still counts as a tap in dispatchTouchEvent.
     */
    private static final long TAP_TIMEOUT_MS = 500;

    /**
     * These two colours are the same in every theme, unlike the fields below.
     */
    private static final int COLOR_RECORD = 0xFFF44336;
    private static final int COLOR_PAUSED = 0xFFFF9800;

    /**
     * Theme-dependent colours, filled by loadThemeColors in the constructor and again in
     * applyTheme; they stay zero until then, which is why the constructor sets line2Color only
     * after loading them.
     */
    private int COLOR_BG;
    private int COLOR_BORDER;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BUTTON_BG;

    private void loadThemeColors() {
        // Each colour passes two variants to AppTheme.dynMap, and the result replaces the previous
        // theme's value in place.
        COLOR_BG = AppTheme.dynMap(0xCC1A1A2E, 0xCCFFFFFF);
        COLOR_BORDER = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
        COLOR_TEXT = AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B);
        COLOR_TEXT_DIM = AppTheme.dynMap(0xB3FFFFFF, 0x9915202B);
        COLOR_BUTTON_BG = AppTheme.dynMap(0x33FFFFFF, 0x1A000000);
    }

    // ===================== STATE =====================

    private enum TextMode { VALUE, MULTI_LINE, TWO_LINE }

    private final String cardId;
    private String label;
    private final OverlayCardDragHelper dragHelper;
    private final GradientDrawable cardBackground;

    private TextMode textMode = TextMode.VALUE;
    /**
     * Shown as the value until the first updateValue call.
     */
    private String value = "—";
    private String unit;
    private String multiLineText;
    private String line1;
    private String line2;
    /**
     * Colour of the second line in TWO_LINE mode; it starts as COLOR_TEXT and changes only through
     * updateTwoLineText.
     */
    private int line2Color;

    private boolean singleLineOnly;
    /**
     * Zero or less means no length cut when singleLineOnly is set.
     */
    private int maxChars;
    private boolean valueGrowToFit;
    private boolean alignmentButtonsEnabled;
    /**
     * Remembered so applyTheme can hand the same selection back to the drag helper after the
     * colours reload.
     */
    private boolean placementSelected;
    private int anchorAlignment = ALIGN_LEFT;

    private Runnable tapAction;
    private Runnable setupAction;

    private boolean mediaMode;
    private MediaActionListener mediaListener;
    private String mediaTitle;
    private String mediaArtist;
    private boolean mediaPlaying;

    private boolean recorderMode;
    private RecorderActionListener recorderListener;
    /**
     * Compared as strings against "RECORDING" and "PAUSED"; any other name, including "IDLE", is
     * shown and treated as stopped.
     */
    private String recorderState = "IDLE";

    private boolean cameraMode;
    private Runnable cameraRecordToggle;
    private boolean cameraConnected;
    private boolean cameraRecording;
    /**
     * -1 means unknown, which keeps the battery unit hidden.
     */
    private int cameraBattery = -1;

    // Views (rebuilt by buildContent)
    private LinearLayout content;
    private TextView labelView;
    private TextView valueView;
    private TextView unitView;
    private TextView secondLineView;
    private LinearLayout buttonRow;
    /**
     * Buttons currently in the row, cleared and refilled by buildButtons; used for hit testing in
     * hitsActionButton and to space the second and later buttons.
     */
    private final List<View> actionButtons = new ArrayList<>();

    // Tap detection outside placement mode
    private float downX, downY;
    private long downTime;
    /**
     * True from a down that missed every button until the finger moves past touchSlop, the touch
     * is cancelled, or the finger lifts.
     */
    private boolean tapCandidate;
    private final int touchSlop;

    public MapOverlayCard(Context context, String id, String label) {
        super(context);
        this.cardId = id;
        this.label = label;
        // Platform slop in pixels for this display, used to tell a tap from a drag.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        loadThemeColors();
        this.line2Color = COLOR_TEXT;

        cardBackground = new GradientDrawable();
        cardBackground.setColor(COLOR_BG);
        cardBackground.setCornerRadius(DisplayUtils.dp(CORNER_RADIUS_DP));
        cardBackground.setStroke(DisplayUtils.dp(1), COLOR_BORDER);
        setBackground(cardBackground);
        // Clips the children to the background's rounded outline so content does not draw past the
        // rounded corners.
        setClipToOutline(true);

        // Created before the content because buildContent reads its scales.
        dragHelper = new OverlayCardDragHelper(context);
        // The helper works on this card and its background drawable, and the id lets it key its
        // saved scale and position.
        dragHelper.attachTo(this, cardBackground, id);
        dragHelper.setIndependentScaleMode(true);
        dragHelper.setPlacementRequester(this);
        // Both a tap and the start of a drag report this card as selected, so dragging an
        // unselected card selects it too.
        dragHelper.setOnTapListener(() -> fireSelection(this));
        dragHelper.setOnDragStartListener(() -> fireSelection(this));
        // Text sizes and padding are baked into the views, so a committed resize rebuilds them.
        dragHelper.setOnResizeCommittedListener((scaleY, scaleX) -> rebuildContent());

        // Read before buildContent so the first render already uses the saved gravity.
        anchorAlignment = readSavedAlignment(ALIGN_LEFT);
        buildContent();

        // Keep the anchored edge in place when the content makes the card wider or narrower.
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int oldW = or - ol;
            int newW = r - l;
            // Nothing shifts on the first layout (old width 0), when the width is unchanged, or
            // for left alignment, where the left margin already pins the left edge.
            if (oldW <= 0 || newW == oldW || anchorAlignment == ALIGN_LEFT) return;
            // Example: a width change from 200 to 160 with right alignment gives shift 40, so the
            // left margin grows by 40 and the right edge stays; centre alignment gives 20. Integer
            // division drops the odd pixel, so a change of 41 shifts by 20.
            int shift = anchorAlignment == ALIGN_CENTER ? (oldW - newW) / 2 : oldW - newW;
            // Posted so the layout params change after the current layout pass rather than during
            // it.
            post(() -> shiftLeftMargin(shift));
        });
    }

    // ===================== CONTENT =====================

    private void buildContent() {
        // Horizontal measures scale by widthScale and vertical measures and text by the UI scale,
        // so the card can be stretched sideways without enlarging its text; with widthScale 1.5
        // and UI scale 1 the minimum width is 108 dp while the minimum height stays 72 dp.
        float ui = dragHelper.getUiScale();
        float widthScale = dragHelper.getWidthScale();
        int hPad = (int) (DisplayUtils.dp(PAD_H_DP) * widthScale);
        int vPad = (int) (DisplayUtils.dp(PAD_V_DP) * ui);

        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(hPad, vPad, hPad, vPad);
        content.setMinimumWidth((int) (DisplayUtils.dp(MIN_WIDTH_DP) * widthScale));
        content.setMinimumHeight((int) (DisplayUtils.dp(MIN_HEIGHT_DP) * ui));
        content.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        labelView = new TextView(getContext());
        // The scaled size from DisplayUtils.sp is multiplied by the UI scale before being applied.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(LABEL_SP) * ui);
        labelView.setTypeface(FontCache.getRegular(getContext()));
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        FontCache.applySharpRendering(labelView);
        content.addView(labelView);

        LinearLayout valueRow = new LinearLayout(getContext());
        valueRow.setOrientation(LinearLayout.HORIZONTAL);
        // Baseline alignment puts the small unit on the same baseline as the large value instead
        // of at its top.
        valueRow.setBaselineAligned(true);

        // Size and colour are left to render, since both depend on the mode.
        valueView = new TextView(getContext());
        valueView.setTypeface(FontCache.getBold(getContext()));
        FontCache.applySharpRendering(valueView);
        valueRow.addView(valueView);

        unitView = new TextView(getContext());
        unitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(UNIT_SP) * ui);
        unitView.setTypeface(FontCache.getRegular(getContext()));
        unitView.setPadding(DisplayUtils.dp(4), 0, 0, 0);
        FontCache.applySharpRendering(unitView);
        valueRow.addView(unitView);
        content.addView(valueRow);

        secondLineView = new TextView(getContext());
        secondLineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(TEXT_SP) * ui);
        secondLineView.setTypeface(FontCache.getRegular(getContext()));
        FontCache.applySharpRendering(secondLineView);
        content.addView(secondLineView);

        buttonRow = new LinearLayout(getContext());
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setPadding(0, (int) (DisplayUtils.dp(4) * ui), 0, 0);
        content.addView(buttonRow);

        // The old content goes first and the new one is inserted at index 0, so it draws beneath
        // any remaining child; render then fills the fresh views from the stored fields, which is
        // why a rebuild loses no values.
        removeAllViewsExceptHandle();
        addView(content, 0);
        render();
    }

    /** Rebuild the views at the current scale and theme, keeping every value. */
    private void rebuildContent() {
        buildContent();
    }

    /** Remove the previous content; the drag helper's resize handle stays. */
    private void removeAllViewsExceptHandle() {
        // Walks backwards so each removal does not shift the indexes still to be visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // Every LinearLayout child is removed, which covers the content; children of other
            // types stay.
            if (child instanceof LinearLayout) removeViewAt(i);
        }
    }

    /** Push the whole state into the views. */
    private void render() {
        // Guards calls that arrive before buildContent has created the views.
        if (content == null) return;
        float ui = dragHelper.getUiScale();
        // The anchor alignment also sets the text gravity, so a right-anchored card right-aligns
        // its label, value and second line.
        int gravity = anchorAlignment == ALIGN_CENTER ? Gravity.CENTER_HORIZONTAL
                : anchorAlignment == ALIGN_RIGHT ? Gravity.END : Gravity.START;
        content.setGravity(gravity);

        labelView.setText(label);
        labelView.setTextColor(COLOR_TEXT_DIM);
        labelView.setGravity(gravity);
        unitView.setTextColor(COLOR_TEXT_DIM);
        secondLineView.setGravity(gravity);

        // Limits are applied before any text is set, because a TextView runs its input filters
        // when text is set; with maxChars 5 the text "12345678" shows as "12345".
        applyLineLimits(valueView);
        applyLineLimits(secondLineView);

        // Modes take precedence in this order: media, recorder, camera, then the text mode from
        // the last update call, so a card in media mode ignores updateValue until media mode is
        // turned off.
        if (mediaMode) {
            setValueText(nonEmpty(mediaTitle) ? mediaTitle : "—", TEXT_SP * 1.15f, ui);
            unitView.setVisibility(View.GONE);
            showSecondLine(mediaArtist, COLOR_TEXT_DIM);
        } else if (recorderMode) {
            setValueText(recorderStateLabel(), TEXT_SP * 1.15f, ui);
            // Comes after setValueText, which resets the colour to COLOR_TEXT, so the state colour
            // is the one that stays.
            valueView.setTextColor(recorderStateColor());
            unitView.setVisibility(View.GONE);
            showSecondLine(null, COLOR_TEXT_DIM);
        } else if (cameraMode) {
            // Three cases: not connected shows the resource string, connected and recording shows
            // "REC", and connected but not recording shows a dash.
            String state = !cameraConnected
                    ? getContext().getString(R.string.map_overlay_camera_not_connected)
                    : cameraRecording ? "REC" : "—";
            setValueText(state, TEXT_SP * 1.15f, ui);
            valueView.setTextColor(cameraConnected && cameraRecording ? COLOR_RECORD : COLOR_TEXT);
            // The battery shows only when connected and known; 57 becomes "57%", while -1 or a
            // disconnected camera hides the unit.
            boolean battery = cameraConnected && cameraBattery >= 0;
            unitView.setText(battery ? cameraBattery + "%" : "");
            unitView.setContentDescription(battery
                    ? getContext().getString(R.string.map_overlay_camera_battery) : null);
            unitView.setVisibility(battery ? View.VISIBLE : View.GONE);
            showSecondLine(null, COLOR_TEXT_DIM);
        } else {
            switch (textMode) {
                case MULTI_LINE:
                    setValueText(multiLineText, TEXT_SP, ui);
                    unitView.setVisibility(View.GONE);
                    showSecondLine(null, COLOR_TEXT_DIM);
                    break;
                case TWO_LINE:
                    setValueText(line1, TEXT_SP * 1.15f, ui);
                    unitView.setVisibility(View.GONE);
                    showSecondLine(line2, line2Color);
                    break;
                case VALUE:
                default:
                    setValueText(value, VALUE_SP, ui);
                    // Runs after setValueText has set the base size, and only ever enlarges it.
                    if (valueGrowToFit) growValueToFit(ui);
                    unitView.setText(unit);
                    unitView.setVisibility(nonEmpty(unit) ? View.VISIBLE : View.GONE);
                    showSecondLine(null, COLOR_TEXT_DIM);
                    break;
            }
        }
        // Rebuilt on every render so the button glyphs follow the play and recorder state.
        buildButtons(ui);
    }

    private void setValueText(String text, float sizeSp, float ui) {
        // A null text becomes empty rather than the literal "null".
        valueView.setText(text != null ? text : "");
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(sizeSp) * ui);
        valueView.setTextColor(COLOR_TEXT);
        valueView.setGravity(content.getGravity());
    }

    /**
     * Grow the value text so that, under the label, it fills the card's minimum height instead
     * of leaving that height empty.
     */
    private void growValueToFit(float ui) {
        // Example at a density where one dp is one pixel and UI scale 1: minimum height 72 minus
        // padding 12 minus a label line of 15 leaves 45, giving a size of 37.5 px, applied only if
        // the value is currently smaller.
        float minHeightPx = DisplayUtils.dp(MIN_HEIGHT_DP) * ui;
        float padPx = 2 * DisplayUtils.dp(PAD_V_DP) * ui;
        float labelPx = labelView.getLineHeight();
        // If the label and padding exceed the minimum height this goes negative, and the size
        // check below then leaves the text as it is.
        float available = minHeightPx - padPx - labelPx;
        // A line is about 1.2 times the text size.
        float sizePx = available / 1.2f;
        if (sizePx > valueView.getTextSize()) {
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        }
    }

    private void showSecondLine(String text, int color) {
        // Both null and empty text hide the line, taking its height out of the layout.
        if (nonEmpty(text)) {
            secondLineView.setText(text);
            secondLineView.setTextColor(color);
            secondLineView.setVisibility(View.VISIBLE);
        } else {
            secondLineView.setText("");
            secondLineView.setVisibility(View.GONE);
        }
    }

    private void applyLineLimits(TextView tv) {
        if (singleLineOnly) {
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            // With maxChars zero or below an empty filter array is installed, which removes any
            // earlier cut.
            tv.setFilters(maxChars > 0
                    ? new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(maxChars)}
                    : new android.text.InputFilter[0]);
        } else {
            tv.setSingleLine(false);
            // Leaving single-line mode also drops the length filter, so later text is no longer
            // cut.
            tv.setFilters(new android.text.InputFilter[0]);
        }
    }

    private String recorderStateLabel() {
        // A null state is read as "IDLE", and every name other than the two cases gets the stopped
        // label.
        switch (recorderState != null ? recorderState : "IDLE") {
            case "RECORDING":
                return getContext().getString(R.string.gpx_recorder_recording);
            case "PAUSED":
                return getContext().getString(R.string.gpx_recorder_paused);
            default:
                return getContext().getString(R.string.map_overlay_recorder_stopped);
        }
    }

    private int recorderStateColor() {
        if ("RECORDING".equals(recorderState)) return COLOR_RECORD;
        if ("PAUSED".equals(recorderState)) return COLOR_PAUSED;
        return COLOR_TEXT;
    }

    /** Buttons for the media, recorder or camera mode; the row is hidden otherwise. */
    private void buildButtons(float ui) {
        buttonRow.removeAllViews();
        actionButtons.clear();
        // A row needs both the mode and a listener; a mode enabled with a null listener shows no
        // buttons.
        if (mediaMode && mediaListener != null) {
            addButton(mediaPlaying ? "❚❚" : "▶", COLOR_TEXT, ui, () -> mediaListener.onPlayPauseTap());
            addButton("⏭", COLOR_TEXT, ui, () -> mediaListener.onNextTap());
        } else if (recorderMode && recorderListener != null) {
            // While recording the row offers pause, stop and add waypoint; while paused, resume,
            // stop and add waypoint; in any other state only the record button.
            if ("RECORDING".equals(recorderState)) {
                addButton("❚❚", COLOR_PAUSED, ui, () -> recorderListener.onPauseTap());
                addButton("■", COLOR_TEXT, ui, () -> recorderListener.onStopTap());
                addButton("+⚑", COLOR_TEXT, ui, () -> recorderListener.onAddWaypointTap());
            } else if ("PAUSED".equals(recorderState)) {
                addButton("▶", COLOR_RECORD, ui, () -> recorderListener.onResumeTap());
                addButton("■", COLOR_TEXT, ui, () -> recorderListener.onStopTap());
                addButton("+⚑", COLOR_TEXT, ui, () -> recorderListener.onAddWaypointTap());
            } else {
                addButton("●", COLOR_RECORD, ui, () -> recorderListener.onRecordTap());
            }
        } else if (cameraMode && cameraRecordToggle != null) {
            // The camera button stays visible while disconnected, but disabled and drawn at 40 %
            // opacity.
            View b = addButton(cameraRecording ? "■" : "●", COLOR_RECORD, ui, cameraRecordToggle);
            b.setEnabled(cameraConnected);
            b.setAlpha(cameraConnected ? 1f : 0.4f);
        }
        // Hidden when empty so the row's top padding adds no height to a plain value card.
        buttonRow.setVisibility(actionButtons.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private View addButton(String glyph, int color, float ui, Runnable action) {
        TextView b = new TextView(getContext());
        b.setText(glyph);
        b.setTextColor(color);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(BUTTON_SP) * ui);
        b.setGravity(Gravity.CENTER);
        // Minimum 36 dp square, scaled with the text so buttons grow with the card.
        int size = (int) (DisplayUtils.dp(36) * ui);
        b.setMinWidth(size);
        b.setMinHeight(size);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_BUTTON_BG);
        bg.setCornerRadius(DisplayUtils.dp(8));
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the second and later buttons get a 6 dp gap on their left.
        if (!actionButtons.isEmpty()) lp.leftMargin = DisplayUtils.dp(6);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> {
            // Buttons do nothing while the card is being placed.
            if (!placementMode && action != null) action.run();
        });
        // Same DisplayUtils tap feedback as elsewhere in the app.
        DisplayUtils.applyTapFeedback(b);
        buttonRow.addView(b);
        actionButtons.add(b);
        return b;
    }

    private static boolean nonEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    // ===================== TOUCH =====================

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In placement or resize mode the card takes every touch, so no button fires.
        return dragHelper.shouldIntercept() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Outside placement and resize mode a short tap off the buttons runs the tap action;
        // the drag helper still sees the touch for its hold-to-place timer.
        if (!dragHelper.shouldIntercept()) {
            // Tracks the gesture here rather than in onTouchEvent so children and the drag helper
            // still receive every event.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    downTime = ev.getEventTime();
                    // A down on a visible button never becomes a tap, so pressing a button does
                    // not also run the card's tap action.
                    tapCandidate = tapAction != null && !hitsActionButton(ev.getX(), ev.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving past touchSlop on either axis ends the tap.
                    if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                        tapCandidate = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // With the 500 ms limit, an up 450 ms after the down runs the tap action,
                    // while one after 600 ms does not.
                    if (tapCandidate && ev.getEventTime() - downTime <= TAP_TIMEOUT_MS
                            && tapAction != null) {
                        tapCandidate = false;
                        // The up is dispatched to the children first, then the action runs, and
                        // the dispatch result is returned unchanged.
                        boolean handled = super.dispatchTouchEvent(ev);
                        tapAction.run();
                        return handled;
                    }
                    tapCandidate = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tapCandidate = false;
                    break;
                default:
                    break;
            }
        } else {
            // While the helper takes the touches, any half-tracked tap is discarded so it cannot
            // fire after placement ends.
            tapCandidate = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean hitsActionButton(float x, float y) {
        Rect r = new Rect();
        for (View b : actionButtons) {
            if (b.getVisibility() != View.VISIBLE) continue;
            // getHitRect gives the button's bounds in its parent, the button row.
            b.getHitRect(r);
            // Button rects are relative to the row; the row sits inside the content.
            r.offset(buttonRow.getLeft() + content.getLeft(), buttonRow.getTop() + content.getTop());
            if (r.contains((int) x, (int) y)) return true;
        }
        return false;
    }

    // ===================== DATA UPDATES =====================

    public String getCardId() {
        return cardId;
    }

    /** Big value with a unit (null or "" hides the unit). */
    public void updateValue(String value, String unit) {
        this.textMode = TextMode.VALUE;
        this.value = value;
        this.unit = unit;
        // Switches the card to VALUE mode even if it was in another text mode.
        render();
    }

    /** Several lines of text in place of the value. */
    public void updateMultiLineText(String text) {
        this.textMode = TextMode.MULTI_LINE;
        this.multiLineText = text;
        render();
    }

    /** A main line and a second line drawn in {@code color} (empty second line hides it). */
    public void updateTwoLineText(String line1, String line2, int color) {
        this.textMode = TextMode.TWO_LINE;
        this.line1 = line1;
        this.line2 = line2;
        this.line2Color = color;
        render();
    }

    public void setCardLabel(String label) {
        this.label = label;
        // Sets the view directly instead of a full render, since only the label text changes.
        if (labelView != null) labelView.setText(label);
    }

    public void setOnTapAction(Runnable action) {
        this.tapAction = action;
    }

    /** Action offered as "Setup" while the card is selected in placement mode. */
    public void setSetupAction(Runnable action) {
        this.setupAction = action;
    }

    public boolean hasSetupAction() {
        return setupAction != null;
    }

    public void setMediaMode(boolean enabled, MediaActionListener listener) {
        this.mediaMode = enabled;
        // The listener is dropped when disabling, so the card holds no reference to it and no
        // buttons are built.
        this.mediaListener = enabled ? listener : null;
        render();
    }

    public void updateMediaState(String title, String artist, boolean isPlaying) {
        this.mediaTitle = title;
        this.mediaArtist = artist;
        this.mediaPlaying = isPlaying;
        render();
    }

    public void updateMediaPlayState(boolean isPlaying) {
        // Skips render when nothing changed, avoiding a rebuild of the button row.
        if (this.mediaPlaying == isPlaying) return;
        this.mediaPlaying = isPlaying;
        render();
    }

    public void setRecorderMode(boolean enabled, RecorderActionListener listener) {
        this.recorderMode = enabled;
        this.recorderListener = enabled ? listener : null;
        render();
    }

    /** Recorder state name: "IDLE", "RECORDING" or "PAUSED". */
    public void updateRecorderState(String state) {
        // Null is stored as "IDLE", so later string comparisons never see null.
        this.recorderState = state != null ? state : "IDLE";
        render();
    }

    /** Camera card with a REC toggle that runs {@code onRecordToggle}. */
    public void setCameraMode(boolean enabled, Runnable onRecordToggle) {
        this.cameraMode = enabled;
        // The toggle is dropped when disabling, which also removes the camera button.
        this.cameraRecordToggle = enabled ? onRecordToggle : null;
        render();
    }

    public void updateCameraState(boolean isConnected, boolean isRecording) {
        this.cameraConnected = isConnected;
        this.cameraRecording = isRecording;
        render();
    }

    /** Battery percent, or -1 when unknown. */
    public void updateCameraBattery(int percent) {
        this.cameraBattery = percent;
        render();
    }

    // ===================== LOOK =====================

    /** Keep the text on one line, cut to {@code maxChars} characters (0 = no cut). */
    public void setSingleLineOnly(boolean singleLine, int maxChars) {
        this.singleLineOnly = singleLine;
        this.maxChars = maxChars;
        // Re-renders so the new limits and filters apply to the current text.
        render();
    }

    /** Let the big value grow into the card height that the label leaves free. */
    public void setValueGrowToFit(boolean grow) {
        this.valueGrowToFit = grow;
        render();
    }

    /** Offer left / center / right anchor alignment among the placement options. */
    public void setAlignmentButtonsEnabled(boolean enabled) {
        // Takes effect the next time getPlacementOptions is called; nothing is redrawn.
        this.alignmentButtonsEnabled = enabled;
    }

    /** The cards show only over the full-size map. */
    public void setMapFullSize(boolean fullSize) {
        // GONE takes the card out of layout as well as hiding it.
        setVisibility(fullSize ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        cardBackground.setColor(COLOR_BG);
        // Re-applies the border in the new theme's colours, keeping the selection.
        dragHelper.setPlacementSelected(placementSelected);
        // The rebuild recreates the views so text, unit and button colours pick up the reloaded
        // fields.
        buildContent();
    }

    // ===================== POSITION =====================

    /**
     * Set and save the anchor alignment (0 left, 1 center, 2 right) for the current profile.
     */
    public void setAnchorAlignment(int alignment) {
        // Clamped, saved under the profile-specific key, then rendered; passing 5 stores and uses
        // 2.
        anchorAlignment = clampAlignment(alignment);
        prefs().edit().putInt(OverlayPositionStore.profileKey(getContext(), alignKey()), anchorAlignment).apply();
        render();
    }

    /** Use this alignment unless the rider saved one. */
    public void setDefaultAnchorAlignment(int alignment) {
        // A saved alignment wins; the argument is used only when neither the profile key nor its
        // fallback exists.
        anchorAlignment = readSavedAlignment(clampAlignment(alignment));
        render();
    }

    /** Put the card's top-left corner at (x, y) in the parent, without saving. */
    public void placeAt(int x, int y) {
        ViewGroup.LayoutParams raw = getLayoutParams();
        // Params of any other type are replaced by fresh wrap-content FrameLayout params so
        // margins can be set.
        FrameLayout.LayoutParams lp = raw instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) raw
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // NO_GRAVITY makes the margins measure from the parent's top-left; shiftLeftMargin depends
        // on this too.
        lp.gravity = Gravity.NO_GRAVITY;
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        setLayoutParams(lp);
        // Translations are cleared so the margins alone decide where the card is drawn.
        setTranslationX(0);
        setTranslationY(0);
    }

    /** Place the card at (x, y) and save that spot for the current orientation and profile. */
    public void moveToAndSave(int x, int y) {
        placeAt(x, y);
        // In a transient window the card moves but nothing is saved.
        if (OverlayPositionStore.isTransientWindow(getContext())) return;
        String orient = OverlayPositionStore.orientationPrefix(getContext());
        // x and y are stored as floats under cardId_orientation_x and _y, each passed through
        // profileKey so every profile keeps its own spot.
        prefs().edit()
                .putFloat(OverlayPositionStore.profileKey(getContext(), cardId + "_" + orient + "_x"), x)
                .putFloat(OverlayPositionStore.profileKey(getContext(), cardId + "_" + orient + "_y"), y)
                .apply();
    }

    public boolean hasSavedPositionForCurrentOrientation() {
        return hasSavedPositionForOrientation(getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT);
    }

    public boolean hasSavedPositionForOrientation(boolean portrait) {
        // Builds keys with the literal "port" or "land", so it checks either orientation
        // regardless of the current one.
        String orient = portrait ? "port" : "land";
        SharedPreferences sp = prefs();
        float x = OverlayPositionStore.readFloatProfile(getContext(), sp, cardId + "_" + orient + "_x", -1f);
        float y = OverlayPositionStore.readFloatProfile(getContext(), sp, cardId + "_" + orient + "_y", -1f);
        // Both must be present; -1 marks a missing value, so a saved 0 still counts as saved.
        return x >= 0 && y >= 0;
    }

    /** Re-apply the saved scale and position of the current orientation. */
    public void restorePositionForCurrentOrientation() {
        // Scale first, then position, then a rebuild, so text sizes match the reloaded scale.
        dragHelper.reloadScaleForCurrentOrientation();
        dragHelper.restorePosition();
        rebuildContent();
    }

    /** Reload scale, position and alignment after the active profile changed. */
    public void reloadForActiveProfile() {
        // The current alignment is the default, so a profile with nothing saved keeps what the
        // card shows now.
        anchorAlignment = readSavedAlignment(anchorAlignment);
        dragHelper.reloadForActiveProfile();
        rebuildContent();
    }

    public void exitResizeMode() {
        dragHelper.exitResizeMode();
    }

    /**
     * Mark the whole view tree for layout and lay the children out again inside the card's
     * current bounds, so a new size is taken by every descendant at once.
     */
    public void forceLayoutDeep() {
        forceLayoutTree(this);
        // Falls back to the measured size before the first layout; if both are zero only the
        // layout marks are set.
        int w = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        int h = getHeight() > 0 ? getHeight() : getMeasuredHeight();
        if (w <= 0 || h <= 0) return;
        // Measured EXACTLY at the current size so the children lay out inside it without the card
        // itself changing size.
        measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getLeft() + w, getTop() + h);
    }

    private static void forceLayoutTree(View v) {
        v.forceLayout();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) forceLayoutTree(g.getChildAt(i));
        }
    }

    private void shiftLeftMargin(int shift) {
        ViewGroup.LayoutParams raw = getLayoutParams();
        // Zero shifts and params of other types leave the card where it is.
        if (!(raw instanceof FrameLayout.LayoutParams) || shift == 0) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) raw;
        // Only margin-placed cards are shifted; gravity-placed ones follow their gravity.
        if (lp.gravity != Gravity.NO_GRAVITY) return;
        // Clamped at 0: a left margin of 10 with shift -40 becomes 0, so the anchored edge moves
        // in that case.
        lp.leftMargin = Math.max(0, lp.leftMargin + shift);
        setLayoutParams(lp);
    }

    private String alignKey() {
        return cardId + "_align";
    }

    private int readSavedAlignment(int def) {
        String key = OverlayPositionStore.profileKey(getContext(), alignKey());
        SharedPreferences sp = prefs();
        // The profile-specific key is tried first; only when the active slot is zero does the bare
        // key count as a fallback; otherwise the default is returned.
        if (sp.contains(key)) return clampAlignment(sp.getInt(key, def));
        if (OverlayPositionStore.isSlotZero(getContext()) && sp.contains(alignKey())) {
            return clampAlignment(sp.getInt(alignKey(), def));
        }
        return def;
    }

    private static int clampAlignment(int a) {
        // Example: -3 becomes 0, 7 becomes 2, and 1 passes through.
        return a < ALIGN_LEFT ? ALIGN_LEFT : Math.min(a, ALIGN_RIGHT);
    }

    private SharedPreferences prefs() {
        // Opened each time it is needed rather than kept in a field.
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ===================== PlacementSelectable =====================

    @Override
    public String getPlacementId() {
        return cardId;
    }

    @Override
    public String getPlacementTitle() {
        // The title follows the current label, including changes through setCardLabel.
        return label;
    }

    @Override
    public boolean isResizing() {
        return dragHelper.isInResizeMode();
    }

    @Override
    public List<PlacementOption> getPlacementOptions() {
        // Order is Setup, passed false, then left, centre and right, each passed true only when it
        // is the current alignment; choosing one calls setAnchorAlignment, which also saves it.
        List<PlacementOption> out = new ArrayList<>();
        if (setupAction != null) {
            out.add(new PlacementOption(getContext().getString(R.string.map_overlay_opt_setup), false,
                    setupAction));
        }
        if (alignmentButtonsEnabled) {
            out.add(new PlacementOption(getContext().getString(R.string.map_overlay_align_left),
                    anchorAlignment == ALIGN_LEFT, () -> setAnchorAlignment(ALIGN_LEFT)));
            out.add(new PlacementOption(getContext().getString(R.string.map_overlay_align_center),
                    anchorAlignment == ALIGN_CENTER, () -> setAnchorAlignment(ALIGN_CENTER)));
            out.add(new PlacementOption(getContext().getString(R.string.map_overlay_align_right),
                    anchorAlignment == ALIGN_RIGHT, () -> setAnchorAlignment(ALIGN_RIGHT)));
        }
        return out;
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        // Stored so applyTheme can restore the selection after a theme change.
        placementSelected = selected;
        dragHelper.setPlacementSelected(selected);
    }

    @Override
    public void toggleResize() {
        // Toggles on the helper's own resize flag rather than a copy kept here.
        if (dragHelper.isInResizeMode()) dragHelper.exitResizeMode();
        else dragHelper.beginResizeMode();
    }
}
