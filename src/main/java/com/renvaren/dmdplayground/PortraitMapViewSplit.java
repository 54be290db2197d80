/*
 * Lays out a vertical portrait split between panel_2 and a chosen view panel in the panels
 * container: either the view panel alone at weight 1, or both sharing the height by a fraction
 * kept between 0.2 and 0.8. The activate methods only record the target panel, mode and fraction.
 * apply() turns that state into visibility and weights, and shows a floating mode toggle and, in
 * dual mode, a draggable handle; both are built lazily as overlays in the content root. Dragging
 * the handle changes the weights, and the mode and fraction are persisted on background threads. A
 * static flag tracks whether the split is active in portrait.
 */
package com.renvaren.dmdplayground;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;

/**
 * Portrait-Modus: Karten-Layout (Single- oder Dual-Pane).
 *
 * Single-Pane (fullscreen=true): panel_2 {@code GONE}; Karten-Panel {@code weight=1}.
 * Dual-Pane (fullscreen=false): Karten-Panel belegt frac, panel_2 (1-frac); Trenner draggable
 * via {@link RoadbookSplitHandleView}.
 *
 * Persistiert Modus + Frac in den uebergebenen SharedPreferences.
 */
public class PortraitMapViewSplit {

    /**
     * Both keys are stored in the SharedPreferences passed to the constructor, and both are read
     * again on each activate() call.
     */
    private static final String PREF_FRAC = "portrait_mapview_split_frac";
    private static final String PREF_FULLSCREEN = "portrait_mapview_fullscreen";

    /**
     * Every fraction that is read, dragged or saved passes through clamp(), so the view panel and
     * panel_2 each keep at least 20% of the container height.
     */
    private static final float FRAC_MIN = 0.20f;
    private static final float FRAC_MAX = 0.80f;
    private static final float FRAC_DEFAULT = 0.5f;

    /**
     * Reset on each activate call, so an override from setToggleEndInsetDp lasts only until the
     * next activation.
     */
    private static final int TOGGLE_END_INSET_DEFAULT_DP = 14;

    private final Context context;
    private final LayoutMaster layoutMaster;
    private final SharedPreferences prefs;

    /**
     * Set together with viewPanel by the activate methods; apply() shows nothing while active is
     * false or viewPanel is null.
     */
    private boolean active = false;
    /**
     * Single pane is the default until activate() reads the stored preference.
     */
    private boolean fullscreen = true;
    private float frac = FRAC_DEFAULT;
    /**
     * Abstand (dp) des Toggle-Buttons vom rechten Panel-Rand.
     */
    private int toggleEndInsetDp = TOGGLE_END_INSET_DEFAULT_DP;

    /** Panel, auf das der Split aktuell angewendet wird. */
    private FrameLayout viewPanel;
    /** Horizontale Trennlinie (root-overlaid, nur in Dual-Mode sichtbar). */
    private RoadbookSplitHandleView handle;
    /** Toggle-Button ueber dem Karten-Panel (sichtbar solange aktiv). */
    private ImageButton floatingToggle;

    /** Callback nach apply() mit dem aktuellen Modus. */
    private OnAppliedListener onApplied;

    /**
     * True, solange der Split im Portrait-Modus aktiv ist.
     */
    private static volatile boolean mapGeometryTransient = false;

    /** Lese-only Helper. */
    public static boolean isMapGeometryTransient() {
        // The flag is static and volatile, so any thread can read it; it is shared by all
        // instances, and whichever activate, apply or deactivate call ran last sets its value.
        return mapGeometryTransient;
    }

    public interface OnAppliedListener {
        void onApplied(boolean fullscreen);
    }

    public PortraitMapViewSplit(Context context, LayoutMaster layoutMaster, SharedPreferences prefs) {
        this.context = context;
        this.layoutMaster = layoutMaster;
        this.prefs = prefs;
        // A stored value outside 0.2 to 0.8 is pulled into range here; for example, 0.95 becomes
        // 0.80.
        this.frac = clamp(prefs.getFloat(PREF_FRAC, FRAC_DEFAULT));

        // Reposition the visible handle and toggle whenever the panels container lays out again.
        LinearLayout pc = layoutMaster.getPanelsContainer();
        if (pc != null) {
            pc.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                if (handle != null && handle.getVisibility() == View.VISIBLE) positionHandle();
                if (floatingToggle != null && floatingToggle.getVisibility() == View.VISIBLE) positionFloatingToggle();
            });
        }
    }

    /**
     * Override des Toggle-Insets (Default {@link #TOGGLE_END_INSET_DEFAULT_DP}).
     */
    public void setToggleEndInsetDp(int dp) {
        this.toggleEndInsetDp = dp;
        // Live nachziehen, falls der Button bereits sichtbar ist.
        if (floatingToggle != null && floatingToggle.getVisibility() == View.VISIBLE) positionFloatingToggle();
    }

    public void setOnAppliedListener(OnAppliedListener listener) {
        this.onApplied = listener;
    }

    /** Default-Activate nutzt panel_3. */
    public void activate() {
        // Passes panel_3 as the view panel. Like the other activate methods, it only records
        // state, so apply() must follow before anything changes on screen.
        activate(layoutMaster.getPanel3());
    }

    /**
     * Aktiviert den View-Split und nutzt das uebergebene Panel.
     */
    public void activate(FrameLayout targetPanel) {
        // Panels, handle and toggle stay as they are until apply() runs.
        active = true;
        // Gespeicherte Modus-Praeferenz wieder anwenden.
        fullscreen = prefs.getBoolean(PREF_FULLSCREEN, true);
        // Neuer Mode-Context -> zurueck auf den Standard-Inset.
        toggleEndInsetDp = TOGGLE_END_INSET_DEFAULT_DP;
        viewPanel = targetPanel;
        // Reread on every activation so the last persisted drag position is restored.
        frac = clamp(prefs.getFloat(PREF_FRAC, FRAC_DEFAULT));

        // Here this equals isPortraitMode(); apply() later recomputes it from both active and
        // portrait.
        mapGeometryTransient = layoutMaster.isPortraitMode() && true; // dual OR single
        // Returns early if the toggle button has not been built yet; showFloatingToggle sets the
        // glyph again during the next apply().
        updateToggleGlyph();
    }

    /**
     * Aktiviert den View-Split in einem festen <b>Dual-Mode 50/50</b> zwischen
     * {@code pagerPanel} und {@code panel_2}. Der gespeicherte Split
     * ({@code PREF_FRAC}) wird hier nicht gelesen.
     */
    public void activateCompactFixed(FrameLayout pagerPanel) {
        // Neither preference is read here, but a later toggleMode or handle drag still writes both
        // of them.
        active = true;
        fullscreen = false;
        toggleEndInsetDp = TOGGLE_END_INSET_DEFAULT_DP;
        viewPanel = pagerPanel;
        frac = FRAC_DEFAULT;
        mapGeometryTransient = layoutMaster.isPortraitMode();
        updateToggleGlyph();
    }

    /** True, wenn der View-Split AKTUELL auf genau diesem Kartenpanel aktiv ist. */
    public boolean isActiveOn(FrameLayout targetPanel) {
        // Compares by reference, so this is true only for the exact panel instance last passed to
        // an activate method while the split is active.
        return active && viewPanel == targetPanel;
    }

    public void deactivate() {
        // Only the overlays are hidden; panel weights and panel_2 visibility stay as the last
        // apply() left them.
        active = false;
        mapGeometryTransient = false;
        hideHandle();
        hideFloatingToggle();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void toggleMode() {
        fullscreen = !fullscreen;
        // Persist fullscreen state off the main thread
        final boolean savedFullscreen = fullscreen;
        // The preference is written on its own thread with commit(). apply() then runs at once on
        // the calling thread, which must be the UI thread because apply() changes views.
        new Thread(() -> prefs.edit().putBoolean(PREF_FULLSCREEN, savedFullscreen).commit(), "PortraitSplitPref").start();
        apply();
    }

    /**
     * Wendet den View-Split auf das aktive Panel an.
     */
    public void apply() {
        boolean portrait = layoutMaster.isPortraitMode();
        // The static flag is updated before the early return, so it reads false whenever the split
        // is inactive or the device is not in portrait.
        mapGeometryTransient = active && portrait;
        if (!active || !portrait || viewPanel == null) {
            hideHandle();
            hideFloatingToggle();
            return;
        }

        FrameLayout panel2 = layoutMaster.getPanel2();
        // Without panel_2 the method stops after the flag update, and the toggle is neither shown
        // nor hidden.
        if (panel2 == null) return;

        LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) panel2.getLayoutParams();
        LinearLayout.LayoutParams pMap = (LinearLayout.LayoutParams) viewPanel.getLayoutParams();

        viewPanel.setVisibility(View.VISIBLE);

        // In single pane panel_2 is GONE, so its weight is left unchanged and the view panel, at
        // weight 1, takes the whole container.
        if (fullscreen) {
            panel2.setVisibility(View.GONE);
            if (pMap != null) {
                pMap.weight = 1f;
                viewPanel.setLayoutParams(pMap);
            }
            hideHandle();
        } else {
            panel2.setVisibility(View.VISIBLE);
            // For example, frac 0.6 gives the view panel weight 0.6 and panel_2 weight 0.4.
            applySplitWeights(frac);
            showHandle();
        }

        // Re-setting panel_2's params and requesting layout makes the visibility and weight
        // changes from either branch get measured.
        if (p2 != null) panel2.setLayoutParams(p2);
        panel2.requestLayout();

        // Toggle-Button ist in beiden Modi sichtbar.
        showFloatingToggle();

        // The listener fires only when the view panel is the panel_3 instance; a split on any
        // other panel is applied without notifying it.
        if (onApplied != null && viewPanel == layoutMaster.getPanel3()) {
            onApplied.onApplied(fullscreen);
        }
    }

    /**
     * Baut (idempotent) den Toggle-Button im Content-Root.
     */
    private void ensureFloatingToggle() {
        // Once built, the button is reused. If the content root is missing, nothing is built and
        // each later show call tries again.
        if (floatingToggle != null) return;
        ConstraintLayout root = layoutMaster.getContentRoot();
        if (root == null) return;
        ImageButton btn = new ImageButton(context);
        PanelHeaderStyle.styleBackButton(btn);
        btn.setScaleType(ImageView.ScaleType.CENTER);
        // Tapping flips the mode, persists it and reapplies the layout through toggleMode().
        btn.setOnClickListener(v -> toggleMode());
        btn.setVisibility(View.GONE);
        // This 38dp must match sizePx in positionFloatingToggle, which uses it to right-align the
        // button.
        int size = DisplayUtils.dp(38);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(size, size);
        root.addView(btn, lp);
        floatingToggle = btn;
    }

    private void showFloatingToggle() {
        ensureFloatingToggle();
        if (floatingToggle == null) return;
        updateToggleGlyph();
        floatingToggle.setVisibility(View.VISIBLE);
        // bringToFront keeps the button above the panels in the content root. Positioning is
        // posted so that panel bounds are read after the pending layout; the container's layout
        // listener repositions the button again on later layouts.
        floatingToggle.bringToFront();
        floatingToggle.post(this::positionFloatingToggle);
    }

    private void hideFloatingToggle() {
        if (floatingToggle != null) floatingToggle.setVisibility(View.GONE);
    }

    /** Icon zeigt die AKTION des Taps: Collapse = "reduziere auf kompakt", Expand = "gib Platz". */
    private void updateToggleGlyph() {
        if (floatingToggle == null) return;
        // Fullscreen shows the compact icon, meaning a tap splits the screen; dual mode shows the
        // expand icon, meaning a tap returns to one pane.
        floatingToggle.setImageDrawable(fullscreen ? drawCompactIcon() : drawExpandIcon());
    }

    private void positionFloatingToggle() {
        if (floatingToggle == null || viewPanel == null) return;
        ConstraintLayout root = layoutMaster.getContentRoot();
        if (root == null) return;
        // A zero width means the panel has not been laid out yet; the posted call or the layout
        // listener tries again later.
        if (viewPanel.getWidth() == 0 || viewPanel.getVisibility() != View.VISIBLE) return;
        int[] rootLoc = new int[2];
        int[] panLoc = new int[2];
        root.getLocationOnScreen(rootLoc);
        viewPanel.getLocationOnScreen(panLoc);

        int sizePx = DisplayUtils.dp(38);
        // This is the panel's right edge relative to the root, minus the inset and the button
        // size. For example, a panel at x 0 with width 1080px at density 3 gives 1080 - 42 - 114 =
        // 924.
        float rightPx = panLoc[0] - rootLoc[0] + viewPanel.getWidth()
                - DisplayUtils.dp(toggleEndInsetDp) - sizePx;
        floatingToggle.setX(rightPx);

        // Y an der Mitte des Anker-Views ausrichten, sonst knapp unter der Panel-Oberkante.
        View anchor = findToggleAnchor(viewPanel, 0);
        if (anchor != null && anchor.getHeight() > 0) {
            int[] al = new int[2];
            anchor.getLocationOnScreen(al);
            // Centres the button on the anchor: a 144px anchor with a 114px button puts the button
            // 15px below the anchor's top.
            floatingToggle.setY((al[1] - rootLoc[1]) + (anchor.getHeight() - sizePx) / 2f);
        } else {
            floatingToggle.setY(panLoc[1] - rootLoc[1] + DisplayUtils.dp(10));
        }
    }

    /** Sucht rekursiv (max. Tiefe 6) den sichtbaren View mit dem Toggle-Anker-Tag. */
    private static View findToggleAnchor(View view, int depth) {
        // Depths 0 to 6 are searched. A view that is not VISIBLE cuts off its whole subtree, so
        // anchors inside hidden views are skipped.
        if (view == null || depth > 6 || view.getVisibility() != View.VISIBLE) return null;
        // The tag must equal Boolean.TRUE; any other value, including the string "true", does not
        // match.
        if (Boolean.TRUE.equals(view.getTag(R.id.panel_header_toggle_anchor))) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        // Searches depth-first in child order, and the first match wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            View hit = findToggleAnchor(group.getChildAt(i), depth + 1);
            if (hit != null) return hit;
        }
        return null;
    }

    // ========== Dual-Mode Trenner (horizontale Bar) ==========

    private void showHandle() {
        ensureHandle();
        if (handle == null) return;
        // The bar is horizontal because the portrait panels are stacked vertically.
        handle.setBarVertical(false); // horizontale Bar im vertikalen Portrait-Split
        handle.setVisibility(View.VISIBLE);
        handle.bringToFront();
        // Posted so the handle is placed after layout reflects the new weights; the container's
        // layout listener keeps it aligned afterwards.
        handle.post(this::positionHandle);
    }

    private void hideHandle() {
        if (handle != null) handle.setVisibility(View.GONE);
    }

    private void ensureHandle() {
        if (handle != null) return;
        ConstraintLayout root = layoutMaster.getContentRoot();
        LinearLayout pc = layoutMaster.getPanelsContainer();
        // Both the root and the container are needed. If either is missing, the handle stays null
        // and showHandle returns early.
        if (root == null || pc == null) return;
        RoadbookSplitHandleView h = new RoadbookSplitHandleView(context);
        h.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                DisplayUtils.dp(22), DisplayUtils.dp(22));
        root.addView(h, lp);
        h.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    h.setPressedState(true);
                    // Consuming DOWN is what makes this view receive the MOVE and UP events that
                    // follow.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // MOVE updates the weights and handle position live without persisting them;
                    // only UP or CANCEL saves the fraction, once per drag.
                    frac = fractionFromTouch(ev.getRawY());
                    applySplitWeights(frac);
                    positionHandle();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // CANCEL is handled like UP, so the last reported position is still saved.
                    frac = fractionFromTouch(ev.getRawY());
                    applySplitWeights(frac);
                    saveFraction(frac);
                    positionHandle();
                    h.setPressedState(false);
                    return true;
                default:
                    return false;
            }
        });
        handle = h;
    }

    private float fractionFromTouch(float rawY) {
        LinearLayout pc = layoutMaster.getPanelsContainer();
        // Keeps the current fraction when the container is missing or not yet measured.
        if (pc == null) return frac;
        int h = pc.getHeight();
        if (h <= 0) return frac;
        int[] loc = new int[2];
        // For example, with the container top at 200 and height 1000, a touch at rawY 500 gives 1
        // - 0.3 = 0.7. A touch near the top gives more than 0.8 and is clamped to 0.8.
        pc.getLocationOnScreen(loc);
        // The view panel sits below the handle, so its share is the part below the touch point.
        return clamp(1f - ((rawY - loc[1]) / h));
    }

    /**
     * The weights always sum to 1, dividing the container between panel_2 and whichever panel was
     * activated; for example, 0.3 gives the view panel 0.3 and panel_2 0.7.
     */
    private void applySplitWeights(float panel3Frac) {
        FrameLayout panel2 = layoutMaster.getPanel2();
        if (panel2 == null || viewPanel == null) return;
        LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) panel2.getLayoutParams();
        LinearLayout.LayoutParams p3 = (LinearLayout.LayoutParams) viewPanel.getLayoutParams();
        if (p2 != null) {
            p2.weight = 1f - panel3Frac;
            panel2.setLayoutParams(p2);
        }
        if (p3 != null) {
            p3.weight = panel3Frac;
            viewPanel.setLayoutParams(p3);
        }
    }

    private void positionHandle() {
        if (handle == null || viewPanel == null) return;
        ConstraintLayout root = layoutMaster.getContentRoot();
        LinearLayout pc = layoutMaster.getPanelsContainer();
        if (root == null || pc == null) return;
        int width = pc.getWidth();
        // Skips until the container is measured; the layout listener calls this again once it is.
        if (width == 0) return;
        if (viewPanel.getVisibility() != View.VISIBLE) return;

        int[] rootLoc = new int[2];
        int[] panelLoc = new int[2];
        root.getLocationOnScreen(rootLoc);
        viewPanel.getLocationOnScreen(panelLoc);

        int hPx = DisplayUtils.dp(22);
        ViewGroup.LayoutParams lp = handle.getLayoutParams();
        // Layout params are set only when the size changes, since setLayoutParams requests a new
        // layout and this runs on every drag move.
        if (lp.width != width || lp.height != hPx) {
            lp.width = width;
            lp.height = hPx;
            handle.setLayoutParams(lp);
        }
        int[] containerLoc = new int[2];
        pc.getLocationOnScreen(containerLoc);
        // Handle spans the panels container and is centred on the view panel's top edge.
        handle.setX(containerLoc[0] - rootLoc[0]);
        // Centres the handle on the boundary: a panel top 800px below the root top with a 66px
        // handle gives y 767.
        handle.setY((panelLoc[1] - rootLoc[1]) - hPx / 2f);
    }

    // ========== Preference Helpers ==========

    private static float clamp(float v) {
        // For example, 0.1 becomes 0.2, 0.9 becomes 0.8, and values in between pass unchanged.
        return Math.max(FRAC_MIN, Math.min(FRAC_MAX, v));
    }

    private void saveFraction(float newFrac) {
        // Clamp defensively before persisting.
        final float clamped = clamp(newFrac);
        // Each save starts a new thread that commits synchronously, keeping disk I/O off the UI
        // thread.
        new Thread(() -> prefs.edit().putFloat(PREF_FRAC, clamped).commit(), "PortraitSplitPref").start();
    }

    // ========== Hand-drawn Icons (keine externen Asset-Files) ==========

    /** Kompakt-Icon: zwei gleich grosse, uebereinander liegende Rechtecke. */
    private Drawable drawCompactIcon() {
        // A new bitmap is drawn on every call, and updateToggleGlyph calls this on every show, so
        // the colour is read from AppTheme each time.
        int size = DisplayUtils.dp(22);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.09f);
        p.setStrokeJoin(Paint.Join.ROUND);

        float strokeHalf = size * 0.14f;
        float rectRadius = size * 0.1f;
        // Obere Haelfte
        float topTop = strokeHalf;
        // The two rectangles are separated by one corner radius around the middle; at 66px the top
        // one spans y 9.24 to 29.7 and the bottom one 36.3 to 56.76.
        float topBot = size / 2f - rectRadius / 2f;
        c.drawRoundRect(strokeHalf, topTop, size - strokeHalf, topBot, rectRadius, rectRadius, p);
        // Untere Haelfte
        float botTop = size / 2f + rectRadius / 2f;
        float botBot = size - strokeHalf;
        c.drawRoundRect(strokeHalf, botTop, size - strokeHalf, botBot, rectRadius, rectRadius, p);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /** Expand-Icon: zwei diagonale Ecken-Brackets, nach aussen gerichtet. */
    private Drawable drawExpandIcon() {
        int size = DisplayUtils.dp(22);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.09f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        // Each corner is an L of two arms meeting a gap in from both edges; at 66px the top-right
        // corner sits at (55.44, 10.56) with arms 15.84px long.
        float arm = size * 0.24f;
        float gap = size * 0.16f;

        // OBEN-RECHTS
        c.drawLine(size - gap - arm, gap, size - gap, gap, p);
        c.drawLine(size - gap, gap, size - gap, gap + arm, p);
        // The diagonal stops at 0.58 and 0.42 of the size, short of the centre, so the middle of
        // the icon stays open.
        c.drawLine(size - gap, gap, size * 0.58f, size * 0.42f, p); // Diagonale zur Mitte
        // UNTEN-LINKS
        c.drawLine(gap, size - gap - arm, gap, size - gap, p);
        c.drawLine(gap, size - gap, gap + arm, size - gap, p);
        c.drawLine(gap, size - gap, size * 0.42f, size * 0.58f, p); // symmetrische Diagonale

        return new BitmapDrawable(context.getResources(), bmp);
    }
}
