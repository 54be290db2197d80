/*
 * Gives a FrameLayout card three touch behaviours and keeps their results in SharedPreferences.
 * Outside placement and resize modes, a press held without moving for 3 s records this card's
 * requester and asks MapOverlayCard's static listener to start placement mode. In placement mode a
 * drag moves the card inside its parent and snaps it to an 8 dp grid on release. In resize mode a
 * drag from the bottom-right corner changes either one uniform scale or separate width and height
 * scales, and drag results stay between 0.6 and 2.5. Before any move, a gravity-based layout is
 * turned into left/top margins, and the old gravity and margins are kept so that restorePosition
 * can return to them. Keys combine the prefix given to attachTo, the orientation and the active
 * profile, so attachTo must run before the methods that use the wrapper or the prefix.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.map.OverlayPositionStore;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * Helper that adds drag-to-move and corner-handle resize (scale) to a FrameLayout wrapper card.
 * <ul>
 *   <li>In placement mode: drag the card to move it (snapped to a grid on release)</li>
 *   <li>In resize mode: drag the bottom-right handle to scale the card</li>
 * </ul>
 * Position and scale are persisted per profile and orientation.
 */
public class OverlayCardDragHelper {

    /**
     * Every position and scale key this helper reads or writes lives in this one SharedPreferences
     * file.
     */
    private static final String PREFS_NAME = "map_overlays";
    /**
     * Both the uniform scale and the per-axis scales are clamped to MIN_SCALE..MAX_SCALE during a
     * handle drag, so scaling stops at a bound instead of going past it.
     */
    private static final float MIN_SCALE = 0.6f;
    private static final float MAX_SCALE = 2.5f;

    /**
     * This value is in dp and is converted with dp() when the card snaps on release, so the grid
     * size in pixels depends on screen density.
     */
    private static final int SNAP_GRID_DP = 8;

    private FrameLayout wrapper;
    private GradientDrawable cardBackground;
    private String persistKeyPrefix;

    // --- State: drag/resize ---
    private float dragOffsetX, dragOffsetY;
    /**
     * isDragging turns true only after the pointer travels more than 8 dp while longPressArmed is
     * set. Until then, a release can still count as a tap.
     */
    private boolean isDragging = false;
    private boolean isResizeMode = false;
    /**
     * This flag is set only by an ACTION_DOWN inside the corner zone while in resize mode. It
     * sends the following MOVE events to scaling instead of moving.
     */
    private boolean isResizeDragging = false;
    /**
     * The start values are captured on ACTION_DOWN, so each MOVE computes the scale from the total
     * travel since the press rather than adding small steps.
     */
    private float resizeStartX, resizeStartY;
    private float resizeStartScale;
    private float scaleFactor = 1.0f;
    /**
     * When true, the getters return the per-axis scales and the live-rebuild listener does the
     * resizing. When false, the single scaleFactor is applied with setScaleX/setScaleY.
     */
    private boolean independentScaleMode = false;
    private float scaleFactorX = 1.0f;
    private float scaleFactorY = 1.0f;
    private float resizeStartScaleX, resizeStartScaleY;

    /**
     * This many pixels are kept free at the bottom of the parent when clampWrapperOnScreen limits
     * the card's top position.
     */
    private int resizeBottomReservePx = 0;

    /**
     * This flag is true from ACTION_DOWN in interaction mode until the first move past 8 dp. It
     * decides whether ACTION_UP fires the tap listener.
     */
    private boolean longPressArmed = false;

    /**
     * All delayed work runs on this main-looper handler: the 3 s placement request and the
     * throttled live resize. It also cancels the long-press runnable.
     */
    private final Handler resizeHandler = new Handler(Looper.getMainLooper());
    private final Runnable longPressRunnable = this::enterResizeMode;

    /**
     * When not in resize mode, this flag makes refreshBorder draw the thick green border.
     */
    private boolean placementSelected = false;

    private boolean enterPlacementArmed = false;
    /**
     * This runs 3 s after a plain press. It checks placement mode again because the mode may have
     * started meanwhile. It stores this card's requester as pending before notifying, so the
     * listener can find which card asked.
     */
    private final Runnable enterPlacementRunnable = () -> {
        enterPlacementArmed = false;
        if (!MapOverlayCard.isPlacementMode()) {
            MapOverlayCard.PlacementModeRequestListener listener =
                    MapOverlayCard.getPlacementModeRequestListener();
            if (listener != null) {
                MapOverlayCard.setPendingPlacementRequester(this.placementRequester);
                listener.onPlacementModeRequested();
            }
        }
    };

    /**
     * At most one rebuild runs per 16 ms while the handle is dragged. MOVE events inside that
     * window only update the scale fields, and the pending run reads their latest values.
     */
    private static final long LIVE_RESIZE_THROTTLE_MS = 16;
    /**
     * The current per-axis scales go to the listener with Y first and X second, matching its
     * signature. The clamp here does not persist, because the drag has not ended yet.
     */
    private final Runnable liveResizeRebuild = () -> {
        pendingLiveResize = false;
        if (this.resizeCommittedListener != null) {
            this.resizeCommittedListener.onResizeCommitted(scaleFactorY, scaleFactorX);
        }
        clampWrapperOnScreen(false);
    };
    private boolean pendingLiveResize = false;

    /**
     * When null, the device configuration decides between portrait and landscape keys. A set value
     * overrides it.
     */
    private Boolean explicitPortraitOverride = null;

    /**
     * savedGravity holds the layout gravity from before the first switch to absolute positioning.
     * NO_GRAVITY here means nothing was saved.
     */
    private int savedGravity = Gravity.NO_GRAVITY;
    private int savedLeftMargin, savedTopMargin, savedRightMargin, savedBottomMargin;

    // --- Resize handle ---
    private View resizeHandle;

    // --- Callbacks ---
    public interface OnCardMovedListener { void onCardMoved(); }
    private OnCardMovedListener cardMovedListener;

    public interface OnDragStartListener { void onDragStart(); }
    private OnDragStartListener dragStartListener;

    public interface OnTapListener { void onTap(); }
    private OnTapListener tapListener;

    public interface OnResizeModeChangedListener { void onResizeModeChanged(boolean active); }
    private OnResizeModeChangedListener resizeModeChangedListener;

    /**
     * The scales arrive in the order height, then width.
     */
    public interface OnResizeCommittedListener { void onResizeCommitted(float scaleY, float scaleX); }
    private OnResizeCommittedListener resizeCommittedListener;

    private final Context context;

    // --- Colors ---
    private static final int COLOR_SELECTED = 0xFF4CAF50;
    /**
     * The accent colour is used both for the resize-mode border and for the triangle on the resize
     * handle.
     */
    private static final int COLOR_ACCENT = 0xFF00B4FF;

    public OverlayCardDragHelper(Context context) {
        this.context = context;
    }

    /**
     * Attach to a FrameLayout wrapper. Installs a raw OnTouchListener for move and resize gestures.
     * Call once after the wrapper is created and views are added.
     *
     * @param wrapper           The FrameLayout wrapper to drag/resize
     * @param cardBackground    The GradientDrawable for border color feedback during resize mode
     * @param persistKeyPrefix  SharedPreferences key prefix
     */
    public void attachTo(FrameLayout wrapper, GradientDrawable cardBackground,
                         String persistKeyPrefix) {
        this.wrapper = wrapper;
        this.cardBackground = cardBackground;
        this.persistKeyPrefix = persistKeyPrefix;

        // Scales are loaded here using the orientation current at attach time. They are stored in
        // the fields but not applied to the wrapper's view scale.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Keys without an orientation part only serve as defaults for the orientation-specific
        // keys, so a saved orientation key always wins. Example: if only prefix+"_scale" = 1.4 is
        // stored, scaleFactor is 1.4 in both orientations until one orientation saves its own
        // value.
        float legacyS = readScaleLegacy(sp, "_scale", 1.0f);
        float legacySX = readScaleLegacy(sp, "_scaleX", 1.0f);
        float legacySY = readScaleLegacy(sp, "_scaleY", 1.0f);

        scaleFactor = readFloatProfile(sp, scaleKeyBase(""), legacyS);
        scaleFactorX = readFloatProfile(sp, scaleKeyBase("X"), legacySX);
        scaleFactorY = readFloatProfile(sp, scaleKeyBase("Y"), legacySY);

        // From now on every touch on the wrapper goes through handleTouch.
        wrapper.setOnTouchListener(this::handleTouch);
    }

    // -------------------------------------------------------------------------
    // Per-profile persistence helpers
    // -------------------------------------------------------------------------

    private String profileKey(String base) {
        // The base key is mapped to the key of the active profile, so each profile keeps its own
        // values.
        return ProfileManager.getInstance(context).activeKey(base);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlotId() == 0;
    }

    /**
     * Lookup order: first the profile key, then the bare key (only for slot 0), then the default.
     * Any other slot never inherits bare values. Example: slot 2 with only a bare "_port_x" key
     * stored gets the default, -1.
     */
    private float readFloatProfile(SharedPreferences sp, String baseKey, float defaultValue) {
        String profiledKey = profileKey(baseKey);
        if (sp.contains(profiledKey)) {
            return sp.getFloat(profiledKey, defaultValue);
        }
        if (isSlotZero()) {
            return sp.getFloat(baseKey, defaultValue);
        }
        return defaultValue;
    }

    /**
     * The suffix is added straight after the prefix, with no orientation part, and the result
     * still goes through the profile lookup.
     */
    private float readScaleLegacy(SharedPreferences sp, String suffix, float defaultValue) {
        return readFloatProfile(sp, persistKeyPrefix + suffix, defaultValue);
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    public boolean shouldIntercept() {
        // This uses the same condition that handleTouch uses to route events to
        // handleInteractionTouch.
        return MapOverlayCard.isPlacementMode() || isResizeMode;
    }

    public boolean isInResizeMode() {
        return isResizeMode;
    }

    /**
     * Calling this while already resizing does nothing, so the handle is not added again and the
     * listener is not fired twice.
     */
    public void beginResizeMode() {
        if (!isResizeMode) {
            enterResizeMode();
        }
    }

    public void setPlacementSelected(boolean selected) {
        this.placementSelected = selected;
        refreshBorder();
    }

    /**
     * Priority is resize mode (2 dp accent), then selected (4 dp green), then a 1 dp translucent
     * stroke picked by AppTheme. invalidate makes the new stroke visible.
     */
    private void refreshBorder() {
        if (cardBackground == null) return;
        if (isResizeMode) {
            cardBackground.setStroke(dp(2), COLOR_ACCENT);
        } else if (placementSelected) {
            cardBackground.setStroke(dp(4), COLOR_SELECTED);
        } else {
            cardBackground.setStroke(dp(1), AppTheme.dynMap(0x33FFFFFF, 0x33000000));
        }
        if (wrapper != null) {
            wrapper.invalidate();
        }
    }

    /**
     * The scale is persisted before the listener hears false, so the listener can read the saved
     * values.
     */
    public void exitResizeMode() {
        if (!isResizeMode) return;
        isResizeMode = false;
        refreshBorder();
        hideResizeHandle();
        persistScale();
        if (resizeModeChangedListener != null) {
            resizeModeChangedListener.onResizeModeChanged(false);
        }
    }

    public float getScaleFactor() { return scaleFactor; }

    /**
     * In uniform mode every scale getter returns scaleFactor. getUiScale gives the same value as
     * getScaleFactorY, and getWidthScale the same as getScaleFactorX.
     */
    public float getUiScale() {
        return independentScaleMode ? scaleFactorY : scaleFactor;
    }

    public float getWidthScale() {
        return independentScaleMode ? scaleFactorX : scaleFactor;
    }

    /**
     * This changes neither the stored scales nor the view's current scale. It only changes which
     * fields the getters return and how handle drags are handled.
     */
    public void setIndependentScaleMode(boolean enabled) {
        this.independentScaleMode = enabled;
    }

    public void setResizeBottomReserve(int bottomReserve) {
        // A negative reserve is treated as zero.
        this.resizeBottomReservePx = Math.max(0, bottomReserve);
    }

    public void setOnResizeCommittedListener(OnResizeCommittedListener l) {
        this.resizeCommittedListener = l;
    }

    public void setOnCardMovedListener(OnCardMovedListener l) {
        this.cardMovedListener = l;
    }

    public void setOnTapListener(OnTapListener l) { this.tapListener = l; }

    public void setOnDragStartListener(OnDragStartListener l) { this.dragStartListener = l; }

    public void setOnResizeModeChangedListener(OnResizeModeChangedListener l) {
        this.resizeModeChangedListener = l;
    }

    public float getScaleFactorX() {
        return independentScaleMode ? scaleFactorX : scaleFactor;
    }

    public float getScaleFactorY() {
        return independentScaleMode ? scaleFactorY : scaleFactor;
    }

    public void restorePosition() {
        if (wrapper == null) return;
        // The work is posted so the parent and wrapper sizes are measured. A missing coordinate
        // reads as -1, which makes hasPos false.
        wrapper.post(() -> {
            String orientationKey = getOrientationPrefix();
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            float x = readFloatProfile(sp,
                    persistKeyPrefix + "_" + orientationKey + "_x", -1f);
            float y = readFloatProfile(sp,
                    persistKeyPrefix + "_" + orientationKey + "_y", -1f);
            // Both coordinates must be present. Example: x = 120 with y missing (-1) makes hasPos
            // false.
            boolean hasPos = x >= 0 && y >= 0;

            ViewGroup parent = (ViewGroup) wrapper.getParent();
            int pw = parent != null ? parent.getWidth() : 0;
            // Without a parent, sizes of 0 are passed to OverlayPositionStore.
            int ph = parent != null ? parent.getHeight() : 0;

            OverlayPositionStore.Outcome out = OverlayPositionStore.decideRestore(
                    context, hasPos, x, y, pw, ph,
                    wrapper.getWidth(), wrapper.getHeight());

            switch (out.action) {
                case APPLY:
                case APPLY_CLAMPED:
                case DEFER:
                    // Gravity is dropped before setX/setY, so the layout pass cannot move the card
                    // away from the restored point.
                    switchToAbsolutePositioning();
                    wrapper.setX(out.x);
                    wrapper.setY(out.y);
                    break;
                case USE_DEFAULT:
                    // USE_DEFAULT brings back the gravity and margins that were saved before the
                    // card was first moved.
                    restoreGravityPositioning();
                    break;
                default:
                    break;
            }
        });
    }

    private void restoreGravityPositioning() {
        FrameLayout.LayoutParams wlp =
                (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        if (wlp == null) return;
        // When no gravity was saved, only the left and top margins are reset, and the right and
        // bottom margins stay as they are.
        if (savedGravity != Gravity.NO_GRAVITY) {
            wlp.gravity = savedGravity;
            wlp.leftMargin = savedLeftMargin;
            wlp.topMargin = savedTopMargin;
            wlp.rightMargin = savedRightMargin;
            wlp.bottomMargin = savedBottomMargin;
        } else {
            wlp.leftMargin = 0;
            wlp.topMargin = 0;
        }
        wrapper.setLayoutParams(wlp);
        // Translation is reset because setX/setY store the position as translation. Leaving it
        // would shift the card away from its gravity position.
        wrapper.setTranslationX(0);
        wrapper.setTranslationY(0);
    }

    // -------------------------------------------------------------------------
    // Touch handler
    // -------------------------------------------------------------------------

    private PlacementSelectable placementRequester;

    /**
     * This requester becomes the pending requester when the 3 s hold fires.
     */
    public void setPlacementRequester(PlacementSelectable requester) {
        this.placementRequester = requester;
    }

    private boolean handleTouch(View v, MotionEvent event) {
        if (MapOverlayCard.isPlacementMode() || isResizeMode) {
            return handleInteractionTouch(event);
        }

        // In normal mode only ACTION_DOWN returns true, which keeps the gesture coming to this
        // view. MOVE, UP and CANCEL return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Holding still for 3 s requests placement mode
                enterPlacementArmed = true;
                resizeHandler.postDelayed(enterPlacementRunnable, 3000);
                return true;

            case MotionEvent.ACTION_MOVE:
                // Any MOVE, however small, cancels the hold, because this path has no distance
                // threshold.
                if (enterPlacementArmed) {
                    enterPlacementArmed = false;
                    resizeHandler.removeCallbacks(enterPlacementRunnable);
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                enterPlacementArmed = false;
                resizeHandler.removeCallbacks(enterPlacementRunnable);
                return false;

            default:
                return false;
        }
    }

    /**
     * Handles touches in placement or resize mode. Every branch except a plain release without a
     * tap consumes the event.
     */
    private boolean handleInteractionTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isResizeMode) {
                    float tx = event.getX();
                    float ty = event.getY();
                    // The 36 dp corner zone is larger than the 28 dp handle. The test uses event
                    // coordinates local to the wrapper.
                    int handleZone = dp(36);
                    if (tx > wrapper.getWidth() - handleZone
                            && ty > wrapper.getHeight() - handleZone) {
                        isResizeDragging = true;
                        resizeStartX = event.getRawX();
                        resizeStartY = event.getRawY();
                        resizeStartScale = scaleFactor;
                        resizeStartScaleX = scaleFactorX;
                        resizeStartScaleY = scaleFactorY;
                        return true;
                    } else {
                        // Touching outside the corner while resizing leaves resize mode and
                        // consumes the touch, so no drag starts from it.
                        exitResizeMode();
                        return true;
                    }
                }
                // Layout becomes absolute first, so getX matches the margin-based position. The
                // offset keeps the grab point under the finger: a press at raw x 500 on a card at
                // x 420 gives offset 80, and moving to 560 puts the card at 480.
                switchToAbsolutePositioning();
                dragOffsetX = event.getRawX() - wrapper.getX();
                dragOffsetY = event.getRawY() - wrapper.getY();
                isDragging = false;
                longPressArmed = true;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (isResizeDragging) {
                    // The travel is measured in screen pixels since the press, and dp(100) of
                    // travel changes the scale by 1.0. Example: if dp(100) is 300 px, dragging 150
                    // px moves the scale from 1.0 to 1.5.
                    float dx = event.getRawX() - resizeStartX;
                    float dy = event.getRawY() - resizeStartY;
                    if (independentScaleMode) {
                        // Only the fields change here, not the view scale. The throttled rebuild
                        // passes them to resizeCommittedListener.
                        scaleFactorX = Math.max(MIN_SCALE, Math.min(MAX_SCALE,
                                resizeStartScaleX + (dx / dp(100))));
                        scaleFactorY = Math.max(MIN_SCALE, Math.min(MAX_SCALE,
                                resizeStartScaleY + (dy / dp(100))));
                        scheduleLiveResizeRebuild();
                        if (cardMovedListener != null) cardMovedListener.onCardMoved();
                    } else {
                        // The axis with the larger travel wins and keeps its sign. Example: dx 40,
                        // dy -90 gives delta -90, so the card shrinks.
                        float delta = Math.abs(dx) > Math.abs(dy) ? dx : dy;
                        applyScale(resizeStartScale + (delta / dp(100)));
                    }
                    return true;
                }
                float newX = event.getRawX() - dragOffsetX;
                float newY = event.getRawY() - dragOffsetY;
                // A drag starts once the summed horizontal and vertical travel exceeds 8 dp.
                // Example: 5 dp across plus 4 dp down is 9 dp, so the drag starts.
                if (longPressArmed && Math.abs(newX - wrapper.getX())
                        + Math.abs(newY - wrapper.getY()) > dp(8)) {
                    longPressArmed = false;
                    resizeHandler.removeCallbacks(longPressRunnable);
                    isDragging = true;
                    if (dragStartListener != null) dragStartListener.onDragStart();
                }
                if (isDragging) {
                    View parent = (View) wrapper.getParent();
                    if (parent != null) {
                        // The card is kept inside the parent. If the card is larger than the
                        // parent, the negative upper bound loses to max(0, …) and the position
                        // pins to 0.
                        newX = Math.max(0, Math.min(newX, parent.getWidth() - wrapper.getWidth()));
                        newY = Math.max(0, Math.min(newY, parent.getHeight() - wrapper.getHeight()));
                    }
                    wrapper.setX(newX);
                    wrapper.setY(newY);
                    if (cardMovedListener != null) cardMovedListener.onCardMoved();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap fires only on ACTION_UP when no drag or resize started. ACTION_CANCEL
                // never fires a tap.
                boolean fireTap = longPressArmed
                        && event.getAction() == MotionEvent.ACTION_UP;
                resizeHandler.removeCallbacks(longPressRunnable);
                longPressArmed = false;

                if (isResizeDragging) {
                    isResizeDragging = false;
                    // Any pending live rebuild is cancelled, because the final commit below sends
                    // the last values.
                    cancelLiveResizeRebuild();
                    persistScale();
                    // In uniform mode the listener is not called, since applyScale already set the
                    // view scale during the drag.
                    if (independentScaleMode && resizeCommittedListener != null) {
                        resizeCommittedListener.onResizeCommitted(scaleFactorY, scaleFactorX);
                    }
                    // The resized card may now overflow the parent, so it is clamped and the
                    // corrected position is saved.
                    clampWrapperOnScreen(true);
                    return true;
                }
                if (isDragging) {
                    int gridDp = dp(SNAP_GRID_DP);
                    // Example: with a 24 px grid, x = 100 gives round(4.17) = 4, so the card snaps
                    // to 96.
                    wrapper.setX(Math.round(wrapper.getX() / (float) gridDp) * gridDp);
                    wrapper.setY(Math.round(wrapper.getY() / (float) gridDp) * gridDp);
                    isDragging = false;
                    persistPosition();
                    if (cardMovedListener != null) cardMovedListener.onCardMoved();
                    return true;
                }
                if (fireTap && tapListener != null) {
                    tapListener.onTap();
                    return true;
                }
                // Returned on a plain release when there is no tap listener or when the event was
                // a cancel.
                return false;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Internal
    // -------------------------------------------------------------------------

    private void enterResizeMode() {
        // The pivot is moved to the top-left corner, so scaling grows toward the handle while the
        // top-left stays fixed on screen.
        isResizeMode = true;
        longPressArmed = false;
        refreshBorder();
        if (wrapper != null) {
            wrapper.setPivotX(0);
            wrapper.setPivotY(0);
            switchToAbsolutePositioning();
        }
        showResizeHandle();
        if (resizeModeChangedListener != null) resizeModeChangedListener.onResizeModeChanged(true);
    }

    private void applyScale(float newScale) {
        // Example: a computed 2.8 becomes 2.5, and 0.3 becomes 0.6.
        scaleFactor = Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale));
        wrapper.setScaleX(scaleFactor);
        wrapper.setScaleY(scaleFactor);
    }

    private void applyIndependentScale(float sX, float sY) {
        scaleFactorX = Math.max(MIN_SCALE, Math.min(MAX_SCALE, sX));
        scaleFactorY = Math.max(MIN_SCALE, Math.min(MAX_SCALE, sY));
        wrapper.setScaleX(scaleFactorX);
        wrapper.setScaleY(scaleFactorY);
    }

    /**
     * Posted so the check uses the size after the rebuild. It only acts on margin-based placement,
     * and skips the check while any size is still zero. Example: parent 1000 px, card 300 px,
     * x 800 clamps to 700. The bottom reserve is taken off the usable height.
     */
    private void clampWrapperOnScreen(boolean persistAfter) {
        if (wrapper == null) return;
        wrapper.post(() -> {
            View parent = (View) wrapper.getParent();
            if (parent == null) return;
            ViewGroup.LayoutParams raw = wrapper.getLayoutParams();
            if (!(raw instanceof FrameLayout.LayoutParams)) return;
            FrameLayout.LayoutParams wlp = (FrameLayout.LayoutParams) raw;
            if (wlp.gravity != Gravity.NO_GRAVITY) return;

            int pw = parent.getWidth();
            int ph = parent.getHeight();
            int ww = wrapper.getWidth();
            int wh = wrapper.getHeight();
            if (pw <= 0 || ph <= 0 || ww <= 0 || wh <= 0) return;

            int maxLeft = Math.max(0, pw - ww);
            int maxTop = Math.max(0, ph - resizeBottomReservePx - wh);

            float curX = wrapper.getX();
            float curY = wrapper.getY();
            float newX = Math.max(0, Math.min(curX, maxLeft));
            float newY = Math.max(0, Math.min(curY, maxTop));

            if (newX != curX || newY != curY) {
                wrapper.setX(newX);
                wrapper.setY(newY);
                if (persistAfter) persistPosition();
            }
        });
    }

    private void scheduleLiveResizeRebuild() {
        // Repeated calls within the window are merged into the one run already posted.
        if (pendingLiveResize) return;
        pendingLiveResize = true;
        resizeHandler.postDelayed(liveResizeRebuild, LIVE_RESIZE_THROTTLE_MS);
    }

    private void cancelLiveResizeRebuild() {
        resizeHandler.removeCallbacks(liveResizeRebuild);
        pendingLiveResize = false;
    }

    private void showResizeHandle() {
        if (resizeHandle == null) {
            // The handle view is built once and reused. It draws a filled right triangle in the
            // bottom-right corner of its own bounds.
            resizeHandle = new View(context) {
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    paint.setColor(COLOR_ACCENT);
                    paint.setStyle(Paint.Style.FILL);
                    Path p = new Path();
                    p.moveTo(getWidth(), 0);
                    p.lineTo(getWidth(), getHeight());
                    p.lineTo(0, getHeight());
                    p.close();
                    canvas.drawPath(p, paint);
                }
            };
        }
        int sz = dp(28);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sz, sz);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        resizeHandle.setLayoutParams(lp);
        // The handle is detached from any parent first, because ViewGroup.addView throws for a
        // child that already has a parent.
        if (resizeHandle.getParent() != null) {
            ((ViewGroup) resizeHandle.getParent()).removeView(resizeHandle);
        }
        wrapper.addView(resizeHandle);
    }

    private void hideResizeHandle() {
        // The handle view is kept after removal, so showResizeHandle can add it again.
        if (resizeHandle != null && resizeHandle.getParent() != null) {
            ((ViewGroup) resizeHandle.getParent()).removeView(resizeHandle);
        }
    }

    public void setExplicitPortraitOverride(boolean portrait) {
        // Once set, this choice decides every later orientation key instead of the device
        // configuration.
        this.explicitPortraitOverride = portrait;
    }

    public void seedScales(float uniform, float width, float height) {
        // The values are stored as given: not clamped, not persisted and not applied to the view.
        this.scaleFactor = uniform;
        this.scaleFactorX = width;
        this.scaleFactorY = height;
    }

    private String getOrientationPrefix() {
        boolean portrait = explicitPortraitOverride != null
                ? explicitPortraitOverride
                : context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT;
        // The result becomes the orientation part of each position and scale key.
        return portrait ? "port" : "land";
    }

    private String scaleKeyBase(String axisSuffix) {
        // Example: prefix "compass" in portrait with axis "X" gives "compass_port_scaleX". Reads
        // and writes then pass it through profileKey.
        return persistKeyPrefix + "_" + getOrientationPrefix() + "_scale" + axisSuffix;
    }

    public void reloadScaleForCurrentOrientation() {
        if (wrapper == null) return;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        float legacyS = readScaleLegacy(sp, "_scale", 1.0f);
        float legacySX = readScaleLegacy(sp, "_scaleX", 1.0f);
        float legacySY = readScaleLegacy(sp, "_scaleY", 1.0f);

        scaleFactor = readFloatProfile(sp, scaleKeyBase(""), legacyS);
        scaleFactorX = readFloatProfile(sp, scaleKeyBase("X"), legacySX);
        scaleFactorY = readFloatProfile(sp, scaleKeyBase("Y"), legacySY);

        // Only uniform scale is pushed to the view here. Per-axis scale is left to the resize
        // listener.
        if (!independentScaleMode) {
            wrapper.post(() -> {
                wrapper.setScaleX(scaleFactor);
                wrapper.setScaleY(scaleFactor);
            });
        }
    }

    public void reloadForActiveProfile() {
        // The scale reload runs first. The position restore is posted and runs after layout.
        reloadScaleForCurrentOrientation();
        restorePosition();
    }

    private void switchToAbsolutePositioning() {
        FrameLayout.LayoutParams wlp =
                (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        // Nothing happens when the layout is already absolute, so the saved gravity and margins
        // are not overwritten.
        if (wlp == null || wlp.gravity == Gravity.NO_GRAVITY) return;

        float curX = wrapper.getX();
        float curY = wrapper.getY();

        savedGravity = wlp.gravity;
        savedLeftMargin = wlp.leftMargin;
        savedTopMargin = wlp.topMargin;
        savedRightMargin = wlp.rightMargin;
        savedBottomMargin = wlp.bottomMargin;
        wlp.gravity = Gravity.NO_GRAVITY;
        // The margins take the current on-screen position, so the card does not jump when gravity
        // is cleared.
        wlp.leftMargin = Math.round(curX);
        wlp.topMargin = Math.round(curY);
        wlp.rightMargin = 0;
        wlp.bottomMargin = 0;
        wrapper.setLayoutParams(wlp);
        wrapper.setTranslationX(0);
        wrapper.setTranslationY(0);
    }

    private void persistPosition() {
        // Nothing is saved when OverlayPositionStore reports a transient window.
        if (OverlayPositionStore.isTransientWindow(context)) return;
        // Layout is made absolute first, so the saved coordinates match margin-based placement.
        // apply() writes in the background.
        switchToAbsolutePositioning();
        String op = getOrientationPrefix();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putFloat(profileKey(persistKeyPrefix + "_" + op + "_x"), wrapper.getX())
                .putFloat(profileKey(persistKeyPrefix + "_" + op + "_y"), wrapper.getY())
                .apply();
    }

    private void persistScale() {
        SharedPreferences.Editor ed = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putFloat(profileKey(scaleKeyBase("")), scaleFactor);
        // The uniform scale is always saved. Per-axis scales are written only in independent mode,
        // so a uniform session leaves stored per-axis values as they were.
        if (independentScaleMode) {
            ed.putFloat(profileKey(scaleKeyBase("X")), scaleFactorX);
            ed.putFloat(profileKey(scaleKeyBase("Y")), scaleFactorY);
        }
        ed.apply();
    }

    private int dp(int dpValue) { return DisplayUtils.dp(dpValue); }
}
