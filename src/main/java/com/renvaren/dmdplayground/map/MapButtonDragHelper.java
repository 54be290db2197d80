/*
 * Lets the user move and scale a map overlay view by touch while MapOverlayCard reports placement
 * mode, and saves the result in the "map_overlays" preferences under the view's key prefix and the
 * current orientation. The listener from install() sends each gesture down one of three paths: a
 * move, a resize drag (while resize mode is on), or a tap that fires single-focus selection.
 * Outside placement mode it only dims the view and lets the touch pass on. On release, the
 * position is clamped so part of the view stays inside its parent, then written into FrameLayout
 * margins with top-start gravity and stored; scale is stored per active profile.
 * restoreSavedPosition() and reloadForActiveProfile() read these values back later on the view's
 * queue, and wait for the next layout pass when OverlayPositionStore says to defer.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.map.views.PlacementSelectable;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;

/** Drag + resize + persistence for a MapOverlayCard (button wrapper). */
public class MapButtonDragHelper {

    /**
     * Every key lives in this one private file; position keys follow keyPrefix_port or
     * keyPrefix_land plus _x, _y and _saved.
     */
    private static final String PREFS_NAME        = "map_overlays";

    // Touch geometry (placement mode)
    private static final int   DRAG_THRESHOLD_DP  = 6;
    /**
     * Minimum amount, in dp, of the scaled view that clampAndPersist keeps inside the parent on
     * each axis.
     */
    private static final int   MIN_VISIBLE_DP     = 24;

    // Scale limits for resize mode
    private static final float MIN_SCALE = 0.6f;
    /**
     * applyScale clamps every scale into this range, including values read back from preferences.
     */
    private static final float MAX_SCALE = 2.5f;

    // Resize handle (triangle in the bottom-right corner)
    private static final int RESIZE_HANDLE_DP = 22;

    // Borders
    private static final int COLOR_BORDER_PLAIN   = 0x33FFFFFF;
    private static final int COLOR_SELECTED       = 0xFF4CAF50;
    /**
     * The blue is used both for the 2dp resize border and for the corner triangle drawn by the
     * resize handle.
     */
    private static final int COLOR_RESIZE         = 0xFF00B4FF;

    private final View    view;
    private final String  keyPrefix;
    private final Context context;

    // Drag (placement mode, DOWN on this view)
    private float  dragOffsetX, dragOffsetY;

    private boolean isDragging     = false;
    // DOWN on this view; cleared once a drag starts so selection applies on UP only.
    private boolean touchArmed     = false;

    // Set on DOWN in placement mode, cleared on UP/CANCEL; MOVE/UP without it are ignored.
    private boolean gestureFromPlacementDown = false;

    /**
     * While set, a DOWN starts a resize drag instead of a move; beginResizeMode sets it, and
     * exitResizeMode or either reset clears it.
     */
    private boolean isResizeMode     = false;
    // DOWN started a resize drag of the focused button (mode stays on after release)
    private boolean isResizeDragging = false;
    /**
     * Raw touch point and scale at the start of a resize drag; each MOVE scales from these, not
     * from the previous event.
     */
    private float   resizeStartX, resizeStartY, resizeStartScale;
    /**
     * Current clamped scale; clamping and restoring multiply getWidth/getHeight by it, because
     * those ignore view scaling.
     */
    private float   scaleFactor          = 1f;
    /**
     * Optional; while null, refreshBorder does nothing.
     */
    private GradientDrawable borderDrawable;
    private PlacementSelectable placementRequester;
    // Focused in placement mode — green border until another overlay is focused.
    private boolean placementSelected = false;

    // Alpha feedback on touch outside placement mode; off by default.
    private boolean tapFeedbackEnabled = false;

    public MapButtonDragHelper(View view, String keyPrefix) {
        this.view      = view;
        this.keyPrefix = keyPrefix;
        this.context   = view.getContext();
    }

    public void setBorderDrawable(GradientDrawable d) { borderDrawable = d; }

    /** Set before first touch; used for single-focus selection in placement mode. */
    public void setPlacementRequester(PlacementSelectable p) { placementRequester = p; }

    /** Enables alpha feedback on touch while not in placement mode. */
    public void setTapFeedbackEnabled(boolean enabled) { tapFeedbackEnabled = enabled; }

    public void install() {
        view.setOnTouchListener((v, e) -> {
            // Returning false lets the view's own touch and click handling run; only the alpha is
            // changed here.
            if (!MapOverlayCard.isPlacementMode()) {
                if (tapFeedbackEnabled) {
                    int a = e.getActionMasked();
                    if (a == MotionEvent.ACTION_DOWN) {
                        v.setAlpha(0.6f);
                    } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                        v.setAlpha(1f);
                    }
                }
                return false;
            }

            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Marks the gesture as started in placement mode; a MOVE or UP without such a
                    // DOWN is swallowed with no effect.
                    gestureFromPlacementDown = true;
                    if (isResizeMode) {
                        isResizeDragging = true;
                        resizeStartX     = e.getRawX();
                        resizeStartY     = e.getRawY();
                        resizeStartScale = scaleFactor;
                    } else {
                        // Offset from the view's top-left to the finger in raw screen coordinates,
                        // so the view keeps the same grip point while dragged.
                        dragOffsetX = e.getRawX() - view.getX();
                        dragOffsetY = e.getRawY() - view.getY();
                        isDragging  = false;
                        touchArmed  = true;
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (!gestureFromPlacementDown) return true;
                    if (isResizeDragging) {
                        float dx = e.getRawX() - resizeStartX;
                        float dy = e.getRawY() - resizeStartY;
                        // The axis with the larger movement wins: dx=30, dy=-40 gives delta -40,
                        // so dragging left or up shrinks and right or down grows.
                        float delta = (Math.abs(dx) > Math.abs(dy)) ? dx : dy;
                        float threshold = dp(100);
                        // Each dp(100) pixels of drag adds 1.0 to the starting scale: from 1.0,
                        // dragging 50dp right gives 1.5, while 200dp left gives -1.0, which is
                        // clamped to 0.6.
                        applyScale(resizeStartScale + (delta / threshold));
                        return true;
                    }
                    float newX = e.getRawX() - dragOffsetX;
                    float newY = e.getRawY() - dragOffsetY;
                    if (!isDragging) {
                        float ddx = Math.abs(newX - view.getX());
                        float ddy = Math.abs(newY - view.getY());
                        // Until the finger moves at least dp(6) on one axis, the gesture may still
                        // be a tap and the view stays put.
                        if (ddx < dp(DRAG_THRESHOLD_DP) && ddy < dp(DRAG_THRESHOLD_DP)) return true;
                        // Past the threshold the gesture becomes a drag: the tap is disarmed,
                        // margins are converted so the setX below moves relative to the top-start
                        // origin, and the drag itself selects this overlay.
                        isDragging = true;
                        touchArmed = false;
                        // Switch to absolute coordinates (FrameLayout)
                        switchToAbsolutePositioning();
                        notifySelected();
                    }
                    view.setX(newX);
                    view.setY(newY);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!gestureFromPlacementDown) return true;
                    gestureFromPlacementDown = false;
                    if (isResizeDragging) {
                        isResizeDragging = false;
                        // Scale is stored before clampAndPersist, which uses the new scaled size
                        // for its bounds.
                        persistScale();
                        clampAndPersist();
                        // resize mode stays on after release
                        return true;
                    }
                    if (isDragging) { clampAndPersist(); isDragging = false; return true; }

                    // Only an UP that never became a drag selects; a CANCEL never counts as a tap.
                    boolean wasTap = touchArmed && e.getActionMasked() == MotionEvent.ACTION_UP;
                    touchArmed = false;
                    if (wasTap) notifySelected();
                    return true;
            }
            // Other actions, such as extra pointers, are not consumed.
            return false;
        });
    }

    // Positioning
    /** Moves a FrameLayout child to top-start gravity with margins matching its current position. */
    private void switchToAbsolutePositioning() {
        android.view.ViewGroup.LayoutParams raw = view.getLayoutParams();
        // Only FrameLayout children are converted; other parents keep their params and are moved
        // by setX/setY alone.
        if (!(raw instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) raw;
        // Already absolute — nothing to do
        if (flp.gravity == (Gravity.TOP | Gravity.START)
                && flp.rightMargin == 0 && flp.bottomMargin == 0) return;

        // getX includes translation, so the visible position becomes the margin and translation is
        // zeroed, leaving the view where it was on screen.
        float curX = view.getX();
        float curY = view.getY();

        flp.gravity = Gravity.TOP | Gravity.START;
        flp.leftMargin   = Math.round(curX);
        flp.topMargin    = Math.round(curY);
        flp.rightMargin  = 0;
        flp.bottomMargin = 0;

        view.setLayoutParams(flp);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

     /** Keeps the view partly on-screen, writes the position into layout margins and saves it for the current orientation. */
    private void clampAndPersist() {
        // When OverlayPositionStore reports a transient window, nothing is clamped, moved or
        // saved.
        if (OverlayPositionStore.isTransientWindow(context)) return;
        float x = view.getX();
        float y = view.getY();

        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
            int pw = parent.getWidth(), ph = parent.getHeight();
            // With the pivot at top-left, the drawn size extends right and down from getX/getY by
            // the scaled width and height.
            int sw = Math.round(view.getWidth() * scaleFactor);
            int sh = Math.round(view.getHeight() * scaleFactor);
            int margin = dp(MIN_VISIBLE_DP);
            // Keeps at least margin pixels of the scaled view inside on each axis: with pw=1000,
            // sw=300 and margin=60, x is held between -240 and 940.
            x = Math.max(margin - sw, Math.min(view.getX(), pw - margin));
            y = Math.max(margin - sh, Math.min(view.getY(), ph - margin));

            FrameLayout.LayoutParams flp = view.getLayoutParams() instanceof FrameLayout.LayoutParams
                    ? (FrameLayout.LayoutParams) view.getLayoutParams() : null;

            // Write directly into layout margins
            if (flp != null) {
                flp.gravity      = Gravity.TOP | Gravity.START;
                flp.leftMargin   = Math.round(x);
                flp.topMargin    = Math.round(y);
                flp.rightMargin  = 0;
                flp.bottomMargin = 0;
                view.setLayoutParams(flp);
                view.setTranslationX(0f);
                view.setTranslationY(0f);
            }
            // No FrameLayout params — setX/setY is enough
            else {
                view.setX(x);
                view.setY(y);
            }
        }

        // If the parent has no size yet, the unclamped x and y are still saved.
        String orientation = getOrientationPrefix();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putFloat(keyPrefix + "_" + orientation + "_x", x)
                .putFloat(keyPrefix + "_" + orientation + "_y", y)
                .putBoolean(keyPrefix + "_" + orientation + "_saved", true)
                .apply();
    }

    // Resize mode
    public boolean isInResizeMode() { return isResizeMode; }

    public void beginResizeMode() {
        if (isResizeMode) return;
        isResizeMode = true;
        touchArmed = false;
        // Absolute margins plus a top-left pivot keep the origin fixed while the view grows or
        // shrinks.
        switchToAbsolutePositioning();
        applyPivot();
        refreshBorder();
        showResizeHandle();
        // Entering resize mode also makes this overlay the single focus.
        notifySelected();
    }

    public void exitResizeMode() {
        if (!isResizeMode) return;
        isResizeMode = false;
        isResizeDragging = false;
        refreshBorder();
        hideResizeHandle();
        // Scale is saved first, then the position is re-clamped using the final size.
        persistScale();
        clampAndPersist();
        notifySelected();
    }

    /**
     * Resize mode's border still takes precedence over the selected state set here.
     */
    public void setPlacementSelected(boolean selected) {
        this.placementSelected = selected;
        refreshBorder();
    }

    /**
     * Resets to scale 1.0 and clears the saved scale and position for the
     * current orientation. Calls {@code afterPlace}.
     */
    public void resetPlacementForCurrentOrientation(Runnable afterPlace) {
        isResizeMode = false;
        isResizeDragging = false;
        hideResizeHandle();
        // Only the scale is reset on the view; it is not moved here, so afterPlace, if given, is
        // what can reposition it.
        applyScale(1f);
        String orientation = getOrientationPrefix();
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String scaleBase = keyPrefix + "_" + orientation + "_scale";
        // Both the active-profile scale key and the unprefixed one are removed, so readSavedScale
        // falls back to 1.0.
        p.edit()
                .remove(profileKey(scaleBase))
                .remove(scaleBase)
                .remove(keyPrefix + "_" + orientation + "_x")
                .remove(keyPrefix + "_" + orientation + "_y")
                .remove(keyPrefix + "_" + orientation + "_saved")
                .apply();
        if (afterPlace != null) afterPlace.run();
    }

    /**
     * Resets to scale 1.0 and clears the saved scale and position for both
     * orientations, then calls {@code afterPlace}, refreshes the border and
     * notifies selection.
     */
    public void resetPlacement(Runnable afterPlace) {
        isResizeMode = false;
        isResizeDragging = false;
        hideResizeHandle();

        applyScale(1f);

        // Clear scale and position keys for both orientations.
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        // Same keys as the single-orientation reset, removed for portrait and landscape in one
        // editor commit.
        for (String o : new String[]{"port", "land"}) {
            String scaleBase = keyPrefix + "_" + o + "_scale";
            e.remove(profileKey(scaleBase));   // active profile key
            e.remove(scaleBase);               // unprefixed key
            e.remove(keyPrefix + "_" + o + "_x");
            e.remove(keyPrefix + "_" + o + "_y");
            e.remove(keyPrefix + "_" + o + "_saved");
        }
        e.apply();

        if (afterPlace != null) afterPlace.run();
        refreshBorder();
        notifySelected();
    }

    // Scale helpers
    private void applyScale(float s) {
        // For example, 3.0 becomes 2.5 and 0.2 becomes 0.6 before the pivot and scale are applied.
        scaleFactor = Math.max(MIN_SCALE, Math.min(MAX_SCALE, s));
        applyPivot();
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);
    }

    /** Layout position is top-left — scale from that corner so origin does not move. */
    private void applyPivot() {
        view.setPivotX(0f);
        view.setPivotY(0f);
    }

    // Border
    private void refreshBorder() {
        if (borderDrawable == null) return;
        // Resize mode's 2dp blue stroke wins over the 4dp green selected stroke, which wins over
        // the 1dp faint plain stroke.
        if (isResizeMode) {
            borderDrawable.setStroke(dp(2), COLOR_RESIZE);
        } else if (placementSelected) {
            borderDrawable.setStroke(dp(4), COLOR_SELECTED);
        } else {
            borderDrawable.setStroke(dp(1), COLOR_BORDER_PLAIN);
        }
        borderDrawable.invalidateSelf();
        view.invalidate();
    }

    private void notifySelected() {
        // Does nothing until setPlacementRequester has been called.
        if (placementRequester != null) MapOverlayCard.fireSelection(placementRequester);
    }

    // Resize handle (foreground triangle in the bottom-right corner)
    private void showResizeHandle() {
        // FILL gravity gives the foreground bounds the whole view, so draw() can find the
        // bottom-right corner from getBounds().
        view.setForegroundGravity(Gravity.FILL);
        view.setForeground(buildResizeHandleDrawable());
    }

    private void hideResizeHandle() { view.setForeground(null); }

    private Drawable buildResizeHandleDrawable() {
        final int handlePx = dp(RESIZE_HANDLE_DP);
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path tri = new Path();
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                // The triangle leg is capped at half the smaller side: bounds of 100x30 with a
                // 66px handle give a 15px leg.
                int h = Math.min(handlePx, Math.min(b.width(), b.height()) / 2);
                if (h <= 0) return;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(COLOR_RESIZE);
                tri.reset();
                // Right triangle with its right angle at the bottom-right corner and its legs
                // along the right and bottom edges.
                tri.moveTo(b.right, b.bottom - h);
                tri.lineTo(b.right, b.bottom);
                tri.lineTo(b.right - h, b.bottom);
                tri.close();
                canvas.drawPath(tri, paint);
            }
            // Alpha and color filter are ignored; the color is always COLOR_RESIZE.
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter f) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    // Scale persistence (per-profile)
    private String scaleKeyBase() {
        return keyPrefix + "_" + getOrientationPrefix() + "_scale";
    }

    private String profileKey(String baseKey) {
        // ProfileManager maps the base key to the name used for the active profile.
        return ProfileManager.getInstance(context).activeKey(baseKey);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlotId() == 0;
    }

    private void persistScale() {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putFloat(profileKey(scaleKeyBase()), scaleFactor).apply();
    }

    /**
     * Lookup order is the active-profile key, then the unprefixed key only when slot 0 is active,
     * otherwise 1.0.
     */
    private float readSavedScale() {
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String slotKey = profileKey(scaleKeyBase());
        if (p.contains(slotKey)) return p.getFloat(slotKey, 1.0f);
        if (isSlotZero() && p.contains(scaleKeyBase())) {
            return p.getFloat(scaleKeyBase(), 1.0f);
        }
        return 1.0f;
    }

    /** Re-applies the saved scale for the active profile (position handled by restoreSavedPosition). */
    public void reloadForActiveProfile() {
        // Runs later on the view's message queue; the position is left untouched.
        view.post(() -> applyScale(readSavedScale()));
    }

    // Position restore
    /** Restores saved scale and position for the current orientation on the next frame. */
    public void restoreSavedPosition() {
        // Defers the restore to the view's message queue instead of running it during the caller's
        // code.
        view.post(this::restoreInternal);
    }

    private void restoreInternal() {
        String orientation = getOrientationPrefix();
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Scale is applied before sizes are read, so sw and sh below reflect the restored scale.
        applyScale(readSavedScale());

        boolean saved = p.getBoolean(keyPrefix + "_" + orientation + "_saved", false);

        // x/y present without the "saved" flag: mark as saved.
        if (!saved && p.contains(keyPrefix + "_" + orientation + "_x")
                && p.contains(keyPrefix + "_" + orientation + "_y")) {
            // Position keys can exist without the flag; writing the flag once makes this position
            // count as saved from now on.
            p.edit().putBoolean(keyPrefix + "_" + orientation + "_saved", true).apply();
            saved = true;
        }

        if (!saved) {
            // No saved placement for this orientation: leave the view where it is.
            return;
        }

        float savedX = p.getFloat(keyPrefix + "_" + orientation + "_x", 0f);
        float savedY = p.getFloat(keyPrefix + "_" + orientation + "_y", 0f);

        ViewGroup parent = (ViewGroup) view.getParent();
        // A missing or unmeasured parent yields 0 sizes; decideRestore picks the action from them.
        int pw = parent != null ? parent.getWidth()  : 0;
        int ph = parent != null ? parent.getHeight() : 0;
        int sw = Math.round(view.getWidth()  * scaleFactor);
        int sh = Math.round(view.getHeight() * scaleFactor);

        OverlayPositionStore.Outcome out = OverlayPositionStore.decideRestore(
                context, saved, savedX, savedY, pw, ph, sw, sh);

        // APPLY and APPLY_CLAMPED both write out.x/out.y as margins, DEFER waits for the next
        // layout pass, and any other action leaves the view as it is.
        switch (out.action) {
            case APPLY:
            case APPLY_CLAMPED:
                applyAbsolute(out.x, out.y);
                break;
            case DEFER:
                retryAfterLayout(orientation, savedX, savedY);
                break;
            default:
                break;
        }
    }

    /**
     * Writes margins the same way clampAndPersist does but saves nothing; views without
     * FrameLayout params are left alone.
     */
    private void applyAbsolute(float x, float y) {
        android.view.ViewGroup.LayoutParams raw = view.getLayoutParams();
        if (!(raw instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) raw;
        flp.gravity      = Gravity.TOP | Gravity.START;
        flp.leftMargin   = Math.round(x);
        flp.topMargin    = Math.round(y);
        flp.rightMargin  = 0;
        flp.bottomMargin = 0;
        view.setLayoutParams(flp);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    /** Retries the restore on the next global layout pass. */
    private void retryAfterLayout(final String origPrefix,
                                  final float savedX, final float savedY) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        // If the observer is null or dead, no listener can be added, so the restore is skipped.
        if (vto == null || !vto.isAlive()) return;
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                ViewTreeObserver v = view.getViewTreeObserver();
                // The listener removes itself first, so each DEFER retries only once, even if this
                // pass would defer again.
                if (v != null && v.isAlive()) v.removeOnGlobalLayoutListener(this);
                // If the orientation changed after the retry was scheduled, the saved values
                // belong to the other orientation and are dropped.
                if (!origPrefix.equals(getOrientationPrefix())) return;
                ViewGroup parent = (ViewGroup) view.getParent();
                int pw = parent != null ? parent.getWidth()  : 0;
                int ph = parent != null ? parent.getHeight() : 0;
                int sw = Math.round(view.getWidth()  * scaleFactor);
                int sh = Math.round(view.getHeight() * scaleFactor);
                OverlayPositionStore.Outcome out = OverlayPositionStore.decideRestore(
                        context, true, savedX, savedY, pw, ph, sw, sh);
                if (out.action == OverlayPositionStore.Action.APPLY
                        || out.action == OverlayPositionStore.Action.APPLY_CLAMPED) {
                    applyAbsolute(out.x, out.y);
                }
            }
        });
    }

    // Helpers
    private String getOrientationPrefix() {
        // Any value other than portrait, including square or undefined, is stored under "land".
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? "port" : "land";
    }

    /**
     * Every geometry constant above is in dp and is converted to pixels through this helper.
     */
    private int dp(int value) {
        return DisplayUtils.dp(value);
    }
}
