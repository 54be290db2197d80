package com.renvaren.dmdplayground;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.HashMap;
import java.util.Map;

import org.oscim.android.MapView;

public class LayoutMaster implements Themeable {
    private final Context context;
    private final ConstraintLayout rootLayout;
    private final LayoutInflater inflater;

    private int navSectionCount = 4;

    // Dynamic theme colors (refreshed via loadThemeColors()).
    private int BAR_COLOR = 0xFF0B0F1A;
    private int SPEED_OVERLAY_BG = 0xCC0B0F1A;

    private static final int TOP_BAR_CORNER_RADIUS = 12;


    // Bar heights in dp.
    private static final int TOP_BAR_HEIGHT_TABLET_PORTRAIT = 48;
    private static final int TOP_BAR_HEIGHT_TABLET_LANDSCAPE = 40;
    private static final int TOP_BAR_HEIGHT_PHONE_PORTRAIT = 40;
    private static final int TOP_BAR_HEIGHT_PHONE_LANDSCAPE = 32;


    private static final int BOTTOM_MENU_HEIGHT_TABLET_PORTRAIT = 76;
    private static final int BOTTOM_MENU_HEIGHT_TABLET_LANDSCAPE = 64;
    private static final int BOTTOM_MENU_HEIGHT_PHONE_PORTRAIT = 68;
    private static final int BOTTOM_MENU_HEIGHT_PHONE_LANDSCAPE = 56;

    // ==================== VIEW REFERENCES ====================
    private ConstraintLayout contentRoot;
    private FrameLayout topBar;
    private LinearLayout panelsContainer;
    private FrameLayout menuSection1;
    private FrameLayout menuSection2;
    private FrameLayout menuSection3;
    private View portraitMenuSeparator;
    private View portraitQuickMenuSeparator;
    private ImageButton portraitQuickMenuButton;
    private View portraitActiveDome;
    private boolean portraitActiveDomePressed;

    public static final int SPEED_OVERLAY_HEIGHT_PORTRAIT = 54;
    private FrameLayout speedOverlay;

    private FrameLayout panel1;
    private FrameLayout panel2;
    private FrameLayout panel3;
    private FrameLayout panel4;
    private LinearLayout bottomMenu;

    private ImageButton quickActionsOverlay;

    // Are we on a tablet?
    private final boolean isTablet;

    public static int panelCornerRadiusPx() {
        return DisplayUtils.dp(PANEL_CORNER_RADIUS);
    }

    private static final int PANEL_CORNER_RADIUS = 16;
    private static final float PORTRAIT_COLLAPSED_SECTION3_WEIGHT = 4.0f;
    private static final int MAIN_MENU_EXPAND_DURATION_MS = 140;

    private boolean mainMenuExpanded = false;
    

    private int cutoutTopPx = 0;
    private boolean portraitQuickMenuCloseState = false;
    
    private ValueAnimator mainMenuExpansionAnimator;

    // True while locked mode is active; the bottom menu stays hidden.
    private boolean lockedMode = false;

    // Snapshot of bottomMenu's intended visibility so leaving locked mode
    // restores whatever main-menu state was active (GONE, VISIBLE, or INVISIBLE)
    // instead of always forcing VISIBLE. Captured at lockedMode entry, restored
    // at lockedMode exit.
    private int bottomMenuVisibilityBeforeLock = View.VISIBLE;


    // True while the chrome is hidden for picture-in-picture; the visibilities saved
    // in pipSavedVisibilities are restored on exit.
    private boolean pipChromeHidden = false;
    private final HashMap<View, Integer> pipSavedVisibilities = new HashMap<>();


    public LayoutMaster(Context context, ConstraintLayout rootLayout) {
        this.context = context;
        this.rootLayout = rootLayout;
        this.inflater = LayoutInflater.from(context);
        // This must be set before createLayout, which sizes the bars from it.
        this.isTablet = isTabletDevice();

        createLayout();
    }

    /**
     * Resolves the theme colours used by the bars and overlays.
     */
    private void loadThemeColors() {
        BAR_COLOR = AppTheme.dyn(0xFF0B0F1A, AppTheme.bar());
        SPEED_OVERLAY_BG = overlayBg80();
    }

    /**
     * Speed-overlay tab background, chosen per theme. Kept distinct from overlayBg80() which is
     * the quick-action button background.
     */
    private int speedOverlayTabBg() {
        return AppTheme.dynMap(0xD9141424, 0xD9FFFFFF);
    }

    private int overlayBg80() {
        return AppTheme.isLight() ? 0xCCFFFFFF : 0xCC0B0F1A;
    }

    private void createLayout() {
        // Inflate the main content layout.
        contentRoot = (ConstraintLayout) inflater.inflate(R.layout.layout_content, rootLayout, false);

        // Grab references to all important views.
        topBar = contentRoot.findViewById(R.id.topBar);
        panelsContainer = contentRoot.findViewById(R.id.panelsContainer);
        panel1 = contentRoot.findViewById(R.id.panel1);
        panel2 = contentRoot.findViewById(R.id.panel2);
        panel3 = contentRoot.findViewById(R.id.panel3);
        panel4 = contentRoot.findViewById(R.id.panel4);
        bottomMenu = contentRoot.findViewById(R.id.bottomMenu);
        menuSection1 = contentRoot.findViewById(R.id.menuSection1);
        menuSection2 = contentRoot.findViewById(R.id.menuSection2);
        menuSection3 = contentRoot.findViewById(R.id.menuSection3);

        // Do not clip children at the root/bottom bar. Portrait active-route dome sits above
        // the bottom-menu top edge; clipping here would cut that lip.
        contentRoot.setClipChildren(false);
        contentRoot.setClipToPadding(false);
        bottomMenu.setClipChildren(false);
        bottomMenu.setClipToPadding(false);
        menuSection1.setClipChildren(false);
        menuSection1.setClipToPadding(false);

        // Place the content into the root container.
        rootLayout.addView(contentRoot, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));

        // Apply bar appearance: heights, colours and top-bar rounded corners.
        updateBarsAppearance();

        // Hide all panels except panel2.
        panel1.setVisibility(View.GONE);
        panel3.setVisibility(View.GONE);
        panel4.setVisibility(View.GONE);

        // Apply rounded corners to all panels.
        applyRoundedCorners(panel1);
        applyRoundedCorners(panel2);
        applyRoundedCorners(panel3);
        applyRoundedCorners(panel4);

        // The insets listener is installed last. Until it runs, cutoutTopPx is 0 and the top bar
        // has only its dp height.
        applyOrientationLayout(context.getResources().getConfiguration().orientation);
        applyDisplayObstructionInsets();
    }

    private static final class CutoutInsets {
        final int left;
        final int top;
        final int right;
        CutoutInsets(int left, int top, int right) {
            this.left = left;
            this.top = top;
            this.right = right;
        }
    }

    private void applyDisplayObstructionInsets() {
        // This runs on every inset dispatch and turns cutout and rounded-corner insets into
        // top-bar padding and height. The insets are returned as received.
        topBar.setOnApplyWindowInsetsListener((view, insets) -> {
            int left = 0;
            int top = 0;
            int right = 0;
            // API 30 and later read the cutout through the typed Insets API. Older levels use the
            // DisplayCutout safe insets, which stay 0 when there is no cutout.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets cut = insets.getInsets(WindowInsets.Type.displayCutout());
                left = cut.left;
                top = cut.top;
                right = cut.right;
            } else {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    left = cutout.getSafeInsetLeft();
                    top = cutout.getSafeInsetTop();
                    right = cutout.getSafeInsetRight();
                }
            }

            CutoutInsets obstruct = new CutoutInsets(left, top, right);
            int pL = obstruct.left;
            int pR = obstruct.right;

            // Pad the top-bar sides to clear rounded display corners
            // (a third of the corner radius, capped at 16dp).
            boolean roundCornersEngaged = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && insets != null) {
                RoundedCorner tl = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
                RoundedCorner tr = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
                int cap = DisplayUtils.dp(16);
                if (tl != null && tl.getRadius() > 0) {
                    // Worked numbers: a 90px corner radius gives 30px. At density 2.75 the 16dp
                    // cap is 44px, so the 30px stands, and a larger cutout inset still wins
                    // through max.
                    pL = Math.max(pL,  Math.min(tl.getRadius() / 3, cap));
                    roundCornersEngaged = true;
                }
                if (tr != null && tr.getRadius() > 0) {
                    pR = Math.max(pR, Math.min(tr.getRadius() / 3, cap));
                    roundCornersEngaged = true;
                }
            }

            // Tablets add a 26dp keep-out margin on the trailing side when a rounded
            // corner was detected or the device has any obstruction insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && DisplayUtils.getInstance().isTablet()
                    && (roundCornersEngaged || obstruct.left > 0 || obstruct.right > 0 || obstruct.top > 0)) {
                int keepoutPx = DisplayUtils.dp(26);
                boolean rtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                // The keep-out goes on the trailing edge: right in LTR, left in RTL. It is added
                // on top of the cutout or corner padding, e.g. 30px + 26dp.
                if (rtl) pL += keepoutPx; else pR += keepoutPx;
            }

            // Grow the top bar when the cutout height changes.
            if (obstruct.top != cutoutTopPx) {
                // The height is recomputed only when the top inset changes, so repeated dispatches
                // with the same cutout do not re-set the layout params.
                cutoutTopPx = obstruct.top;
                applyTopBarCutoutHeight();
            }

            // Top padding equals the cutout height, and the bar height includes it, so the content
            // below the padding keeps its full dp height. Bottom padding is always 0.
            view.setPadding(pL, cutoutTopPx, pR, 0);
            return insets;
        });
        // Requests a dispatch so the listener runs even if insets were applied before it was set.
        topBar.requestApplyInsets();
    }

    /**
     * Sets the top bar height to its dp height plus the cutout inset.
     */
    private void applyTopBarCutoutHeight() {
        if (topBar == null) return;
        int orientation = context.getResources().getConfiguration().orientation;
        ViewGroup.LayoutParams lp = topBar.getLayoutParams();
        if (lp == null) return;                             // skip; default height retained
        int dp = getTopBarHeight(orientation);
        // Example: phone portrait is 40dp, which is 110px at density 2.75; with an 80px cutout the
        // bar becomes 190px.
        lp.height = dpToPx(dp) + cutoutTopPx;
        topBar.setLayoutParams(lp);
    }



    /**
     * Clips a panel to rounded corners.
     */
    private void applyRoundedCorners(FrameLayout panel) {
        // The radius is fixed when the provider is created; width and height are read each time
        // the outline is requested.
        float radius = dpToPx(PANEL_CORNER_RADIUS);
        ViewOutlineProvider provider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        };
        panel.setOutlineProvider(provider);
        panel.setClipToOutline(true);
    }

    /**
     * Updates background and heights of top bar and bottom menu.
     */
    private void updateBarsAppearance() {
        loadThemeColors();
        int orientation = context.getResources().getConfiguration().orientation;

        // Top bar height
        int topHeightPx = dpToPx(getTopBarHeight(orientation)) + cutoutTopPx;
        ViewGroup.LayoutParams topParams = topBar.getLayoutParams();
        topParams.height = topHeightPx;
        topBar.setLayoutParams(topParams);

        // Top bar background - rounded corners only at bottom
        GradientDrawable topBg = new GradientDrawable();
        topBg.setColor(BAR_COLOR);
        float topRadius = dpToPx(TOP_BAR_CORNER_RADIUS);
        topBg.setCornerRadii(new float[]{
                0, 0,                     // top-left
                0, 0,                     // top-right
                topRadius, topRadius,     // bottom-right
                topRadius, topRadius      // bottom-left
        });
        topBar.setBackground(topBg);

        // Bottom menu height
        int bottomHeightPx = dpToPx(getBottomMenuHeight(orientation));
        ViewGroup.LayoutParams bottomParams = bottomMenu.getLayoutParams();
        bottomParams.height = bottomHeightPx;
        bottomMenu.setLayoutParams(bottomParams);
        // Bottom menu background
        bottomMenu.setBackgroundColor(BAR_COLOR);
    }

    /** Re-apply themeable chrome on a theme change. */
    @Override
    public void applyTheme() {
        updateBarsAppearance();
        View portrait = portraitMenuSeparator;
        if (portrait != null) {
            portrait.setBackgroundColor(AppTheme.dyn(0x40FFFFFF, AppTheme.divider()));
        }
        View quick = portraitQuickMenuSeparator;
        if (quick != null) {
            quick.setBackgroundColor(AppTheme.dyn(0x40FFFFFF, AppTheme.divider()));
        }
        applyPortraitQuickMenuGlyph();
        // The dome reads BAR_COLOR at draw time, so the invalidate done here picks up the colours
        // just reloaded by updateBarsAppearance.
        updatePortraitActiveDome();
        if (quickActionsOverlay != null) {
            // The colours are baked into the drawables when they are created, so the drawables are
            // rebuilt here rather than re-tinted.
            GradientDrawable fab = new GradientDrawable();
            fab.setShape(GradientDrawable.OVAL);
            fab.setColor(overlayBg80());
            fab.setStroke(dpToPx(1), AppTheme.dyn(0x40FFFFFF, AppTheme.divider()));
            quickActionsOverlay.setBackground(fab);
            quickActionsOverlay.setImageDrawable(buildQuickActionsIcon(dpToPx(24)));
        }
        if (speedOverlay != null) {
            // The background shape follows locked landscape, matching applySpeedOverlayAlignment,
            // so a theme change keeps the band shape.
            boolean locked = lockedMode && !isPortraitMode();
            speedOverlay.setBackground(buildSpeedOverlayBg(locked));
        }
    }

    private int getTopBarHeight(int orientation) {
        if (isTablet) {
            return orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    TOP_BAR_HEIGHT_TABLET_LANDSCAPE : TOP_BAR_HEIGHT_TABLET_PORTRAIT;
        } else {
            return orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    TOP_BAR_HEIGHT_PHONE_LANDSCAPE : TOP_BAR_HEIGHT_PHONE_PORTRAIT;
        }
    }

    public int getBottomMenuHeight(int orientation) {
        if (isTablet) {
            return orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    BOTTOM_MENU_HEIGHT_TABLET_LANDSCAPE : BOTTOM_MENU_HEIGHT_TABLET_PORTRAIT;
        } else {
            return orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    BOTTOM_MENU_HEIGHT_PHONE_LANDSCAPE : BOTTOM_MENU_HEIGHT_PHONE_PORTRAIT;
        }
    }

    private boolean isTabletDevice() {
        // Before DisplayUtils is initialized, the 600dp smallest-width rule applies: a 411dp
        // screen is a phone and an 800dp screen is a tablet.
        if (DisplayUtils.isInitialized()) {
            return DisplayUtils.getInstance().isTablet();
        }
        Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        updateBarsAppearance();
        applyOrientationLayout(newConfig.orientation);
    }

    /**
     * Switch menu and panel layout between orientations. Landscape: panels side by side and
     * three visible menu sections. Portrait: panels stacked vertically, section 1 and
     * section 3 visible plus the quick-menu button.
     */
    private void applyOrientationLayout(int orientation) {
        // Cancel first: a running expansion animator keeps writing section 3's weight and would
        // overwrite the weight set below for the new orientation. Expansion state always restarts
        // collapsed.
        if (mainMenuExpansionAnimator != null) {
            mainMenuExpansionAnimator.cancel();
            mainMenuExpansionAnimator = null;
        }
        mainMenuExpanded = false;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The landscape default order is panel 1, 2, 3, 4 from left to right, while portrait
            // puts panel2 on top. These match applyDefaultPanelOrder.
            ensurePanelOrder(panel1, panel2, panel3, panel4);
            // Landscape: panels side by side.
            panelsContainer.setOrientation(LinearLayout.HORIZONTAL);
            setPanelParams(panel1, 0, ViewGroup.LayoutParams.MATCH_PARENT);
            setPanelParams(panel2, 0, ViewGroup.LayoutParams.MATCH_PARENT);
            setPanelParams(panel4, 0, ViewGroup.LayoutParams.MATCH_PARENT);
            setPanelParams(panel3, 0, ViewGroup.LayoutParams.MATCH_PARENT);

            menuSection1.setVisibility(View.VISIBLE);
            menuSection2.setVisibility(View.VISIBLE);
            menuSection3.setVisibility(View.VISIBLE);

            setMenuSectionWeight(menuSection1, landscapeNavWeight());
            setMenuSectionWeight(menuSection2, 1f);
            setMenuSectionWeight(menuSection3, 1f);

            removeQuickActionsOverlay();
            removePortraitMenuSeparator();
            removePortraitQuickMenuButton();
        } else {
            ensurePanelOrder(panel2, panel1, panel3, panel4);
            // Portrait: panels stacked vertically.
            panelsContainer.setOrientation(LinearLayout.VERTICAL);
            setPanelParams(panel1, ViewGroup.LayoutParams.MATCH_PARENT, 0);
            setPanelParams(panel2, ViewGroup.LayoutParams.MATCH_PARENT, 0);
            setPanelParams(panel4, ViewGroup.LayoutParams.MATCH_PARENT, 0);
            setPanelParams(panel3, ViewGroup.LayoutParams.MATCH_PARENT, 0);

            menuSection1.setVisibility(View.VISIBLE);
            // Tablet gives section 1 a smaller share of the bottom bar.
            setMenuSectionWeight(menuSection1, isTablet ? 0.7f : 1f);
            menuSection2.setVisibility(View.GONE);
            setMenuSectionWeight(menuSection2, 0f);
            menuSection3.setVisibility(View.VISIBLE);
            // Collapsed portrait gives section 1 weight 1 (0.7 on tablets) against section 3's 4.
            // On a phone, section 1 therefore gets a fifth of the weighted width; the separator
            // and quick-menu button have fixed widths.
            setMenuSectionWeight(menuSection3, PORTRAIT_COLLAPSED_SECTION3_WEIGHT);
            removePortraitMenuSeparator();
            addPortraitQuickMenuButton();
        }
        // The speed overlay is shown in portrait or in locked mode.
        refreshSpeedOverlay();

        // Orientation changes do not clear locked mode, so the bottom menu is hidden again after
        // the layout switch. This goes through setBottomMenuVisibility so the PiP snapshot stays
        // in step.
        if (lockedMode) {
            setBottomMenuVisibility(View.GONE);
        }

        // After orientation layout is final, reposition the active-route dome.
        updatePortraitActiveDome();
    }

    private void setMenuSectionWeight(FrameLayout section, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) section.getLayoutParams();
        params.weight = weight;
        // A zero-weight section also gets zero width, so its XML width cannot take space. Non-zero
        // weights keep whatever width the params already had.
        if (weight == 0f) {
            params.width = 0;
        }
        section.setLayoutParams(params);
    }

    private void addPortraitMenuSeparator() {
        if (portraitMenuSeparator != null) {
            return;
        }
        portraitMenuSeparator = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(1), dpToPx(32));
        params.gravity = Gravity.CENTER_VERTICAL;
        portraitMenuSeparator.setLayoutParams(params);
        portraitMenuSeparator.setBackgroundColor(AppTheme.dyn(0x40FFFFFF, AppTheme.divider()));
        int index = bottomMenu.indexOfChild(menuSection3);
        if (index >= 0) {
            bottomMenu.addView(portraitMenuSeparator, index);
        }
    }

    private void removePortraitMenuSeparator() {
        if (portraitMenuSeparator != null && portraitMenuSeparator.getParent() != null) {
            ((ViewGroup) portraitMenuSeparator.getParent()).removeView(portraitMenuSeparator);
            portraitMenuSeparator = null;
        }
    }

    private void addPortraitQuickMenuButton() {
        // Guarded by the button field, so repeated portrait layouts do not add a second button.
        if (portraitQuickMenuButton != null) {
            return;
        }
        portraitQuickMenuSeparator = new View(context);
        // Vertical divider before the quick-menu button.
        LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(dpToPx(1), dpToPx(32));
        sepParams.gravity = Gravity.CENTER_VERTICAL;
        sepParams.setMarginEnd(dpToPx(8));
        portraitQuickMenuSeparator.setLayoutParams(sepParams);
        portraitQuickMenuSeparator.setBackgroundColor(AppTheme.dyn(0x40FFFFFF, AppTheme.divider()));

        portraitQuickMenuButton = new ImageButton(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
        params.gravity = Gravity.CENTER_VERTICAL;
        // Lift icon off the bottom edge.
        params.bottomMargin = dpToPx(7);
        // Keep the button off the end edge.
        params.setMarginEnd(dpToPx(8));
        portraitQuickMenuButton.setLayoutParams(params);
        applyPortraitQuickMenuGlyph();
        portraitQuickMenuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        portraitQuickMenuButton.setBackground(null);
        portraitQuickMenuButton.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        com.renvaren.dmdplayground.utils.DisplayUtils.applyTapFeedback(portraitQuickMenuButton);

        // The separator and button are appended after section 3, at the end of the bar.
        bottomMenu.addView(portraitQuickMenuSeparator);
        bottomMenu.addView(portraitQuickMenuButton);
    }

    private void removePortraitQuickMenuButton() {
        if (portraitQuickMenuSeparator != null && portraitQuickMenuSeparator.getParent() != null) {
            ((ViewGroup) portraitQuickMenuSeparator.getParent()).removeView(portraitQuickMenuSeparator);
        }
        // The fields are cleared even when the views are detached, so addPortraitQuickMenuButton
        // builds fresh views next time.
        portraitQuickMenuSeparator = null;
        if (portraitQuickMenuButton != null && portraitQuickMenuButton.getParent() != null) {
            ((ViewGroup) portraitQuickMenuButton.getParent()).removeView(portraitQuickMenuButton);
        }
        portraitQuickMenuButton = null;
    }

    /**
     * Returns the portrait quick-menu button, or null in landscape.
     */
    public ImageButton getPortraitQuickMenuButton() {
        return portraitQuickMenuButton;
    }

    /** Press-down fill feedback on the portrait active-route dome. */
    public void setPortraitActiveDomePressed(boolean pressed) {
        // The redraw is skipped when the state is unchanged. onDraw reads the field, so invalidate
        // is all that is needed.
        if (this.portraitActiveDomePressed == pressed) {
            return;
        }
        this.portraitActiveDomePressed = pressed;
        View dome = portraitActiveDome;
        if (dome != null) {
            dome.invalidate();
        }
    }

    /** Portrait active-route disk diameter in dp. Tablet larger. */
    private static int portraitActiveDiskDiameterDp() {
        // Before DisplayUtils is initialized, these helpers fall back to the phone values, even on
        // a tablet.
        if (com.renvaren.dmdplayground.utils.DisplayUtils.isInitialized()
                && com.renvaren.dmdplayground.utils.DisplayUtils.getInstance().isTablet()) {
            return 96;
        }
        return 84;
    }

    /**
     * Drop from section-1 top edge to disk center (dp). Tablet larger.
     */
    public static int portraitActiveDiskDropDp() {
        if (com.renvaren.dmdplayground.utils.DisplayUtils.isInitialized()
                && com.renvaren.dmdplayground.utils.DisplayUtils.getInstance().isTablet()) {
            return 26;
        }
        return 12;
    }

    /**
     * Horizontal offset (dp) of the disk center from the section-1 center.
     */
    public static int portraitActiveDiskXOffsetDp() {
        if (com.renvaren.dmdplayground.utils.DisplayUtils.isInitialized()
                && com.renvaren.dmdplayground.utils.DisplayUtils.getInstance().isTablet()) {
            return 10;
        }
        return 0;
    }

    /**
     * Creates the portrait active-route dome inside section 1: a bar-coloured disk with a ring,
     * tinted while pressed. Starts hidden.
     */
    private void ensurePortraitActiveDome() {
        // Nothing is created when the layout is not built, so callers must recheck
        // portraitActiveDome for null.
        if (portraitActiveDome != null || contentRoot == null || bottomMenu == null) {
            return;
        }
        portraitActiveDome = new View(context) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(android.graphics.Canvas canvas) {
                // The circle is centred at (cx, cx) using the width for both axes, so the view
                // must stay square; it is created d by d. The ring is inset by half its stroke so
                // it is not cut off at the view bounds.
                float cx = getWidth() / 2f;
                float strokePx = dpToPx(2);
                p.setColor(BAR_COLOR);
                canvas.drawCircle(cx, cx, cx, p);
                ring.setStyle(Paint.Style.STROKE);
                ring.setStrokeWidth(strokePx);
                ring.setColor(0xFF2C3340);
                canvas.drawCircle(cx, cx, cx - strokePx / 2f, ring);
                // The pressed tint is drawn last, so it covers both the fill and the ring.
                if (portraitActiveDomePressed) {
                    p.setColor(AppTheme.isLight() ? 0x1A000000 : 0x2EFFFFFF);
                    canvas.drawCircle(cx, cx, cx, p);
                }
            }
        };
        // Index 0 puts the dome first in section 1's drawing order, so section 1's own content
        // draws over it.
        int d = dpToPx(portraitActiveDiskDiameterDp());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(d, d);
        // Child of menuSection1 so it positions over section 1.
        menuSection1.addView(portraitActiveDome, 0, lp);
        portraitActiveDome.setVisibility(View.GONE);

        // This listener is registered only once, because this method returns early after the first
        // creation. Section widths change with layout, so the dome is re-centred after every
        // bottom-menu layout while it is visible.
        bottomMenu.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (portraitActiveDome != null && portraitActiveDome.getVisibility() == View.VISIBLE) {
                positionPortraitActiveDome();
            }
        });
    }

    /**
     * Shows the dome in portrait while the main menu is collapsed and the bottom menu is
     * visible; hides it otherwise.
     */
    public void updatePortraitActiveDome() {
        boolean show = isPortraitMode()
                && !mainMenuExpanded
                && bottomMenu != null
                && bottomMenu.getVisibility() == View.VISIBLE;
        if (show) {
            ensurePortraitActiveDome();
            if (portraitActiveDome == null) {
                return;
            }
            portraitActiveDome.setVisibility(View.VISIBLE);
            portraitActiveDome.invalidate();
            positionPortraitActiveDome();
            // The dome is positioned now and again after the next layout pass. Before the first
            // layout the widths are 0 and positionPortraitActiveDome returns without moving it.
            portraitActiveDome.post(this::positionPortraitActiveDome);
        } else {
            if (portraitActiveDome != null) {
                portraitActiveDome.setVisibility(View.GONE);
            }
        }

    }

    private void positionPortraitActiveDome() {
        if (portraitActiveDome == null || bottomMenu == null || menuSection1 == null) {
            return;
        }
        int bw = bottomMenu.getWidth();
        int s1w = menuSection1.getWidth();
        // A zero width means the bar is not laid out yet, so any centre computed now would be
        // wrong. The layout listener or the posted call repositions it later.
        if (bw == 0 || s1w == 0) {
            return;
        }
        // Centre horizontally on section 1, shifted by the configured offset.
        int d = dpToPx(portraitActiveDiskDiameterDp());
        float cx = (s1w / 2f) + dpToPx(portraitActiveDiskXOffsetDp());
        // Disk centre sits the drop distance below the section-1 top edge.
        float cy = dpToPx(portraitActiveDiskDropDp());
        // Coordinates are relative to section 1. On a phone y = 12dp - 42dp = -30dp, so the disk
        // rises 30dp above the bar's top edge; that is why clipping is disabled on the root, bar
        // and section 1. On a tablet it is 26dp - 48dp = -22dp. The horizontal centre is s1w/2,
        // plus 10dp on tablets.
        portraitActiveDome.setX(cx - d / 2f);
        portraitActiveDome.setY(cy - d / 2f);
    }

    /**
     * Switches the portrait quick-menu button between its open glyph and its close glyph.
     */
    public void setPortraitQuickMenuCloseState(boolean closeState) {
        portraitQuickMenuCloseState = closeState;
        applyPortraitQuickMenuGlyph();
    }

    private void applyPortraitQuickMenuGlyph() {
        if (portraitQuickMenuButton == null) {
            return;
        }
        // The glyph is rebuilt at 28dp for the current theme and close state; the panel2
        // quick-actions button uses 24dp.
        int icon = dpToPx(28);
        Drawable glyph = portraitQuickMenuCloseState
                ? buildPortraitCloseCircleIcon(icon)
                : buildQuickActionsIcon(icon);
        portraitQuickMenuButton.setImageDrawable(glyph);
    }

    /**
     * Close glyph for the portrait quick-menu button: an accent-filled circle with an X.
     */
    private Drawable buildPortraitCloseCircleIcon(int sizePx) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float s = sizePx;
        float cx = s / 2f;
        float cy = s / 2f;
        Paint circleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleFill.setColor(AppTheme.dyn(0xFF00B4FF, AppTheme.accent()));
        circleFill.setStyle(Paint.Style.FILL);
        // A radius of 0.46 of the size leaves a 4% margin on each side.
        c.drawCircle(cx, cy, s * 0.46f, circleFill);

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        line.setStyle(Paint.Style.STROKE);
        // The stroke is 2.5/28 of the size, which is 2.5dp for the 28dp icon used by
        // applyPortraitQuickMenuGlyph.
        line.setStrokeWidth(s * 0.08928572f);
        line.setStrokeCap(Paint.Cap.ROUND);
        // The X arms reach 0.22 of the size from the centre in each direction.
        float d = s * 0.22f;
        c.drawLine(cx - d, cy - d, cx + d, cy + d, line);
        c.drawLine(cx + d, cy - d, cx - d, cy + d, line);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /** Landscape section-1 weight: a quarter per configured nav slot. */
    private float landscapeNavWeight() {
        // Worked numbers: 4 slots give 1.0 and 2 give 0.5. A count below 1 is treated as 1, giving
        // 0.25.
        return Math.max(1, navSectionCount) / 4f;
    }

    /**
     * Section-3 weight while the portrait main menu is expanded.
     */
    private float portraitExpandedSection3Weight() {
        int n = Math.max(1, navSectionCount);
        // n=4 gives 0, n=3 gives 0.33, n=2 gives 1 and n=1 gives 3. With section 1 at weight 1,
        // section 1 gets n/4 of the weighted width, e.g. half for n=2.
        return (4 - n) / (float) n;
    }

    /**
     * Re-scale nav layout for user-chosen slot count (1-4).
     */
    public void setNavSectionCount(int count) {
        // The count is clamped to 1..4, so 0 becomes 1 and 7 becomes 4. An unchanged count returns
        // before any layout work.
        int capped = Math.max(1, Math.min(4, count));
        if (navSectionCount == capped) {
            return;
        }
        navSectionCount = capped;
        if (menuSection1 == null || menuSection3 == null) {
            return;
        }
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setMenuSectionWeight(menuSection1, landscapeNavWeight());
        } else if (mainMenuExpanded) {
            // Collapsed keeps section-3 weight 4 regardless of slot count.
            float targetWeight = portraitExpandedSection3Weight();
            // Expanded portrait applies the new weight at once, without the expansion animation.
            setMenuSectionWeight(menuSection3, targetWeight);
            // Hide the separator when section 3 has no weight left.
            if (portraitMenuSeparator != null) {
                portraitMenuSeparator.setAlpha(targetWeight <= 0f ? 0f : 1f);
            }
        }
    }

    /** Portrait main-menu section 3 expand / collapse animation. */
    public void setMainMenuExpanded(boolean expanded) {
        if (mainMenuExpanded == expanded) {
            return;
        }
        mainMenuExpanded = expanded;
        // The flag is stored even outside portrait, but no animation runs there, and the next
        // applyOrientationLayout resets it to false.
        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        // The dome hides as soon as expansion starts and reappears on collapse, before the weight
        // animation runs.
        updatePortraitActiveDome();

        if (mainMenuExpansionAnimator != null) {
            mainMenuExpansionAnimator.cancel();
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuSection3.getLayoutParams();
        // The animation starts from the current weight, not a constant, so reversing mid-animation
        // continues from where the previous one stopped. The same params object is changed on
        // every frame.
        final float startWeight = params.weight;
        final float endWeight = expanded
                ? portraitExpandedSection3Weight()
                : PORTRAIT_COLLAPSED_SECTION3_WEIGHT;

        // Fade the separator along with the weight (hidden when section 3 collapses to zero).
        final View separator = portraitMenuSeparator;
        final float startAlpha = separator != null ? separator.getAlpha() : 1f;
        // The separator fades out only when expanding to zero weight (navSectionCount 4);
        // otherwise it fades back to fully opaque.
        final float endAlpha = (expanded && endWeight <= 0f) ? 0f : 1f;

        mainMenuExpansionAnimator = ValueAnimator.ofFloat(0f, 1f);
        mainMenuExpansionAnimator.setDuration(MAIN_MENU_EXPAND_DURATION_MS);
        mainMenuExpansionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mainMenuExpansionAnimator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            params.weight = startWeight + (endWeight - startWeight) * f;
            menuSection3.setLayoutParams(params);
            if (separator != null) {
                separator.setAlpha(startAlpha + (endAlpha - startAlpha) * f);
            }
        });
        mainMenuExpansionAnimator.start();
    }

    public boolean isMainMenuExpanded() {
        return mainMenuExpanded;
    }

    /**
     * Whether locked mode is active: the bottom menu is hidden and, in landscape,
     * the speed overlay becomes a centred band.
     */
    public boolean isLockedMode() {
        return lockedMode;
    }

    public void setLockedMode(boolean lock) {
        // Snapshot the main-menu visibility before locking so we restore
        // it instead of forcing VISIBLE on exit. Only captured on transition.
        if (lock && !lockedMode) {
            // The visibility is captured only on the unlocked-to-locked transition. A repeated
            // lock call would otherwise record the GONE set below, and the menu would stay hidden
            // after unlock. The intended value is used so a menu hidden by PiP is not recorded as
            // GONE.
            bottomMenuVisibilityBeforeLock = getBottomMenuIntendedVisibility();
        }
        lockedMode = lock;
        // Route through setBottomMenuVisibility so PiP can snapshot/restore correctly.
        // While locked the menu stays GONE; on unlock the captured pre-lock state
        // is restored instead of assuming VISIBLE.
        setBottomMenuVisibility(lock ? View.GONE : bottomMenuVisibilityBeforeLock);
        refreshSpeedOverlay();
    }

    /** Builds the speed overlay in panel 2. No-op if it exists. */
    private void buildSpeedOverlay(boolean lockedLandscape) {
        if (speedOverlay != null) {
            return;
        }
        speedOverlay = new FrameLayout(context);
        int heightPx = dpToPx(SPEED_OVERLAY_HEIGHT_PORTRAIT);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                heightPx);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        speedOverlay.setLayoutParams(params);
        float r = dpToPx(PANEL_CORNER_RADIUS);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(speedOverlayTabBg());
        // Radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left. Only
        // top-left is rounded, which makes a tab against the panel's bottom-end corner.
        bg.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, 0, 0});
        speedOverlay.setBackground(bg);
        speedOverlay.setElevation(dpToPx(6));
        // This goes through the PiP path, so an overlay built while PiP chrome is hidden stays
        // hidden until exit.
        showChromeRespectingPip(speedOverlay);
        panel2.addView(speedOverlay);
        applySpeedOverlayAlignment(lockedLandscape);
    }

    /**
     * Shows the speed overlay in portrait or locked mode, removes it otherwise, and
     * applies the placement for locked landscape.
     */
    private void refreshSpeedOverlay() {
        boolean portrait = isPortraitMode();
        // Outside portrait, the overlay exists only in locked mode.
        if (!portrait && !lockedMode) {
            removeSpeedOverlay();
            return;
        }
        boolean lockedLandscape = lockedMode && !portrait;
        if (speedOverlay == null || speedOverlay.getParent() == null) {
            removeSpeedOverlay();
            buildSpeedOverlay(lockedLandscape);
            // buildSpeedOverlay already applies alignment and visibility, so nothing more is
            // needed after building.
            return;
        }
        applySpeedOverlayAlignment(lockedLandscape);
        showChromeRespectingPip(speedOverlay);
    }

    /**
     * Apply position, width and background. Default: wrap-width tab at bottom-end.
     * Locked landscape: one-third width band at bottom-centre.
     */
    private void applySpeedOverlayAlignment(boolean lockedLandscape) {
        if (speedOverlay == null) {
            return;
        }
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) speedOverlay.getLayoutParams();
        p.gravity = Gravity.BOTTOM | (lockedLandscape ? Gravity.CENTER_HORIZONTAL : Gravity.END);
        p.width = lockedLandscape ? lockedLandscapeOverlayWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
        speedOverlay.setLayoutParams(p);
        speedOverlay.setBackground(buildSpeedOverlayBg(lockedLandscape));
    }

    /** Locked landscape overlay width: one third of the screen width. */
    private int lockedLandscapeOverlayWidth() {
        // Integer division of the display width in pixels, e.g. 2400px gives an 800px band.
        return context.getResources().getDisplayMetrics().widthPixels / 3;
    }

    /** Background: top-left rounded tab, or band with both top corners rounded when locked landscape. Tinted by theme. */
    private GradientDrawable buildSpeedOverlayBg(boolean lockedLandscape) {
        float r = dpToPx(PANEL_CORNER_RADIUS);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(speedOverlayTabBg());
        bg.setCornerRadii(lockedLandscape
                ? new float[]{r, r, r, r, 0, 0, 0, 0}
                : new float[]{r, r, 0, 0, 0, 0, 0, 0});
        return bg;
    }

    private void removeSpeedOverlay() {
        if (speedOverlay != null && speedOverlay.getParent() != null) {
            ((ViewGroup) speedOverlay.getParent()).removeView(speedOverlay);
        }
        speedOverlay = null;
    }

    /** Return live speed overlay, or null when it is not present. */
    public FrameLayout getSpeedOverlay() {
        return speedOverlay;
    }

    /** Show speed overlay; no-op if absent. */
    public void showSpeedOverlay() {
        if (speedOverlay != null) {
            showChromeRespectingPip(speedOverlay);
        }
    }

    /** Hide speed overlay; no-op if absent. */
    public void hideSpeedOverlay() {
        if (speedOverlay != null) {
            speedOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Round quick-actions button at the bottom-end of panel 2.
     */
    private void createQuickActionsOverlay() {
        if (quickActionsOverlay != null) {
            return;
        }
        int sizePx = dpToPx(48);
        int marginRight = dpToPx(12);
        int marginBottom = dpToPx(8);
        quickActionsOverlay = new ImageButton(context);

        GradientDrawable fab = new GradientDrawable();
        fab.setShape(GradientDrawable.OVAL);
        fab.setColor(overlayBg80());
        fab.setStroke(dpToPx(1), AppTheme.dyn(0x40FFFFFF, AppTheme.divider()));
        quickActionsOverlay.setBackground(fab);

        quickActionsOverlay.setImageDrawable(buildQuickActionsIcon(dpToPx(24)));
        quickActionsOverlay.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.rightMargin = marginRight;
        params.bottomMargin = marginBottom;
        quickActionsOverlay.setLayoutParams(params);
        quickActionsOverlay.setElevation(dpToPx(8));

        panel2.addView(quickActionsOverlay);
    }

    /** Upward chevron glyph. */
    private Drawable buildQuickActionsIcon(int sizePx) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dpToPx(2));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        float size = sizePx;
        float cx = size / 2f;
        float cy = size / 2f;
        // Worked numbers for a 72px icon: half is about 20.2px. The ends sit about 9.1px below the
        // centre and the apex about 11.1px above it, so the chevron is about 20.2px tall and sits
        // slightly above centre.
        float half = size * 0.28f;
        Path up = new Path();
        up.moveTo(cx - half, cy + half * 0.45f);
        up.lineTo(cx, cy - half * 0.55f);
        up.lineTo(cx + half, cy + half * 0.45f);
        c.drawPath(up, p);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    private void removeQuickActionsOverlay() {
        if (quickActionsOverlay != null && quickActionsOverlay.getParent() != null) {
            ((ViewGroup) quickActionsOverlay.getParent()).removeView(quickActionsOverlay);
        }
        quickActionsOverlay = null;
    }

    /** Return live quick-actions button, or null. */
    public ImageButton getQuickActionsOverlay() {
        return quickActionsOverlay;
    }

    private void setPanelParams(FrameLayout panel, int width, int height) {
        // New params are created each time, so any earlier weight resets to 1. The dimension
        // passed as 0 is the one the weight fills.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width,
                height,
                1.0f
        );
        // Symmetric 2dp gutters between panels.
        int configuration = context.getResources().getConfiguration().orientation;
        if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
            params.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        } else {
            params.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        }
        panel.setLayoutParams(params);
    }

    /** Reorder panel children inside the panels container to match the given order. */
    private void ensurePanelOrder(FrameLayout... panels) {
        // Move the Nth panel to index N; panel2 itself is never moved.
        for (int pass = 0; pass < 2; pass++) {
            // Two passes are needed because panel2 is never moved directly. Its index only settles
            // as the other panels are removed and reinserted around it, and a later move can
            // disturb a panel placed earlier. Worked case: container [p2,p1,p3,p4] to order
            // (p3,p1,p2,p4). p3 goes to index 0, giving [p3,p2,p1,p4], then p1 goes to index 1,
            // giving [p3,p1,p2,p4]. The indices assume the container holds only these panels,
            // starting at index 0.
            for (int i = 0; i < panels.length; i++) {
                FrameLayout panel = panels[i];
                if (panel == panel2) {
                    continue;
                }
                if (panelsContainer.getChildAt(i) != panel) {
                    panelsContainer.removeView(panel);
                    panelsContainer.addView(panel, i);
                }
            }
        }
    }

    public void applyRoadbookSplitOrder() {
        // Roadbook split reverses the defaults: landscape puts panel2 first and portrait puts
        // panel1 on top.
        int configuration = context.getResources().getConfiguration().orientation;
        if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
            ensurePanelOrder(panel2, panel1, panel3, panel4);
        } else {
            ensurePanelOrder(panel1, panel2, panel3, panel4);
        }
    }

    /** Portrait only: put panel3 first. */
    public void applyTripOnTopOrder() {
        int configuration = context.getResources().getConfiguration().orientation;
        if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        ensurePanelOrder(panel3, panel1, panel2, panel4);
    }

    /** Restore the default panel order for the current orientation. */
    public void applyDefaultPanelOrder() {
        int configuration = context.getResources().getConfiguration().orientation;
        if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
            ensurePanelOrder(panel1, panel2, panel3, panel4);
        } else {
            ensurePanelOrder(panel2, panel1, panel3, panel4);
        }
    }

    private int dpToPx(int dp) {
        return DisplayUtils.dp(dp);
    }

    // ==================== PANEL VISIBILITY CONTROL ====================

    /**
     * Set visibility of a specific panel by index.
     * @param panelIndex 1-3 corresponding to panel1-panel3
     * @param visible Whether the panel should be visible
     */
    public void setPanelVisible(int panelIndex, boolean visible) {
        FrameLayout panel = getPanelByIndex(panelIndex);
        if (panel != null) {
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set visibility of panels 1-3 at once.
     * @param panel1Visible Whether panel1 should be visible
     * @param panel2Visible Whether panel2 should be visible
     * @param panel3Visible Whether panel3 should be visible
     */
    public void setPanelsVisibility(boolean panel1Visible, boolean panel2Visible, boolean panel3Visible) {
        panel1.setVisibility(panel1Visible ? View.VISIBLE : View.GONE);
        panel2.setVisibility(panel2Visible ? View.VISIBLE : View.GONE);
        panel3.setVisibility(panel3Visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Set content of a specific panel.
     * The content will be added to the panel's root layout.
     * @param panelIndex Panel index (1-3)
     * @param contentView The view to add as content
     */
    public void setPanelContent(int panelIndex, View contentView) {
        FrameLayout panel = getPanelByIndex(panelIndex);
        if (panel != null) {
            // removeAllViews also detaches anything else in the panel, including the speed overlay
            // and quick-actions button when they sit in panel2.
            panel.removeAllViews();
            if (contentView != null) {
                panel.addView(contentView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Set content of a specific panel from a layout resource.
     * @param panelIndex Panel index (1-3)
     * @param layoutRes The layout resource ID to inflate
     * @return The inflated content view
     */
    public View setPanelContent(int panelIndex, int layoutRes) {
        FrameLayout panel = getPanelByIndex(panelIndex);
        if (panel != null) {
            panel.removeAllViews();
            // The layout is inflated against the panel so its XML layout params resolve as
            // FrameLayout params, then attached explicitly.
            View contentView = inflater.inflate(layoutRes, panel, false);
            panel.addView(contentView);
            return contentView;
        }
        return null;
    }

    /**
     * Clear all content from a specific panel.
     * @param panelIndex Panel index (1-3)
     */
    public void clearPanelContent(int panelIndex) {
        FrameLayout panel = getPanelByIndex(panelIndex);
        if (panel != null) {
            panel.removeAllViews();
        }
    }

    /**
     * Get panel FrameLayout by index.
     * @param panelIndex Panel index (1-3)
     * @return The corresponding FrameLayout, or null if invalid index
     */
    private FrameLayout getPanelByIndex(int panelIndex) {
        // Only indices 1 to 3 are mapped. Index 4 and anything else return null, which the callers
        // treat as a no-op.
        switch (panelIndex) {
            case 1: return panel1;
            case 2: return panel2;
            case 3: return panel3;
            default: return null;
        }
    }

    // ==================== PANEL ACCESSORS ====================

    /** Get panel1 (hidden by default) */
    public FrameLayout getPanel1() { return panel1; }

    /** Get panel2 */
    public FrameLayout getPanel2() { return panel2; }

    /** Get the inflated content root */
    public ConstraintLayout getContentRoot() { return contentRoot; }
    /** Get panel3 */
    public FrameLayout getPanel3() { return panel3; }
    /** Get panel4 */
    public FrameLayout getPanel4() { return panel4; }

    /** Get top bar */
    public FrameLayout getTopBar() { return topBar; }

    /** Get bottom menu */
    public LinearLayout getBottomMenu() { return bottomMenu; }

    /** Get menu section 1 */
    public FrameLayout getMenuSection1() { return menuSection1; }

    /** Get menu section 2 */
    public FrameLayout getMenuSection2() { return menuSection2; }

    /** Get menu section 3 */
    public FrameLayout getMenuSection3() { return menuSection3; }

    /** Get panels container */
    public LinearLayout getPanelsContainer() { return panelsContainer; }

    /** Get root layout that holds content */
    public ViewGroup getRootLayout() { return rootLayout; }

    /** Check if currently in portrait mode */
    public boolean isPortraitMode() {
        // Any orientation other than portrait, including undefined, counts as not portrait here.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    // ==================== PIP MODE ====================

    /**
     * Hide the chrome for picture-in-picture: bars, dome, panels 1/3/4 and every
     * non-map child of panel2. Current visibilities are snapshotted so
     * {@link #exitPipMode()} restores them.
     */
    public void enterPipMode() {
        // Only the first entry clears the map and starts a fresh snapshot. A second call while
        // hidden keeps the original saved visibilities.
        if (!pipChromeHidden) {
            PipState.setInPipMode(true);
            pipSavedVisibilities.clear();
        }
        snapshotAndHide(topBar);
        snapshotAndHide(bottomMenu);
        if (portraitActiveDome != null) {
            snapshotAndHide(portraitActiveDome);
        }
        snapshotAndHide(panel1);
        snapshotAndHide(panel3);
        snapshotAndHide(panel4);
        // panel2 stays visible; only its non-map children are hidden.
        if (panel2 != null) {
            for (int i = 0; i < panel2.getChildCount(); i++) {
                View child = panel2.getChildAt(i);
                // The MapView is left visible so the map keeps rendering in the PiP window.
                if (child != null && !(child instanceof MapView)) {
                    snapshotAndHide(child);
                }
            }
        }
        pipChromeHidden = true;
    }

    /** True between {@link #enterPipMode()} and {@link #exitPipMode()}. */
    public boolean isPipChromeHidden() {
        return pipChromeHidden;
    }

    /**
     * Restore chrome snapshotted by {@link #enterPipMode()} and clear {@link PipState}.
     * Safe to call when chrome is not hidden; then it only clears the flag.
     */
    public void exitPipMode() {
        if (!pipChromeHidden) {
            // Even if we never hid chrome, drop PiP flag in case caller relied on it.
            PipState.setInPipMode(false);
            return;
        }
        for (Map.Entry<View, Integer> e : pipSavedVisibilities.entrySet()) {
            View v = e.getKey();
            // Every recorded view is restored, including panel2's children and views shown through
            // showChromeRespectingPip while hidden.
            if (v != null) {
                v.setVisibility(e.getValue());
            }
        }
        pipSavedVisibilities.clear();
        pipChromeHidden = false;
        PipState.setInPipMode(false);
    }

    /** Snapshot visibility for a widget, then hide it. No-op for null views. */
    private void snapshotAndHide(View v) {
        if (v == null) return;
        // The first saved value wins. Re-hiding a view that is already GONE would otherwise record
        // GONE, and exit would leave it hidden.
        if (!pipSavedVisibilities.containsKey(v)) {
            pipSavedVisibilities.put(v, v.getVisibility());
        }
        v.setVisibility(View.GONE);
    }

    /**
     * Visibility-change seam for bottom menu. While PiP chrome is hidden,
     * only the PiP snapshot is updated so exitPipMode restores the new value.
     */
    public void setBottomMenuVisibility(int vis) {
        if (pipChromeHidden) {
            pipSavedVisibilities.put(bottomMenu, vis);
            // While hidden, bottom menu stays GONE live; active-route dome stays GONE until exit.
            return;
        }
        bottomMenu.setVisibility(vis);
        updatePortraitActiveDome();
    }

    /** Intended bottom-menu visibility (snapshot first if PiP hid it). */
    private int getBottomMenuIntendedVisibility() {
        if (pipChromeHidden) {
            // During PiP the live bottom menu is GONE, so the snapshot holds the value that exit
            // will restore. The live value is used when no snapshot exists.
            Integer saved = pipSavedVisibilities.get(bottomMenu);
            if (saved != null) {
                return saved;
            }
        }
        return bottomMenu.getVisibility();
    }

    /**
     * Respect PiP chrome hiding: stash VISIBLE in snapshot and hide live if PiP active;
     * otherwise normal VISIBLE.
     */
    private void showChromeRespectingPip(View v) {
        if (v == null) return;
        if (pipChromeHidden) {
            // A view shown during PiP is recorded as VISIBLE for exit but kept GONE for now, so
            // chrome created mid-PiP does not appear in the PiP window.
            pipSavedVisibilities.put(v, View.VISIBLE);
            v.setVisibility(View.GONE);
            return;
        }
        v.setVisibility(View.VISIBLE);
    }

    // ==================== ANIMATION METHODS ====================

    /**
     * Animate panel show - simple version without weight redistribution.
     */
    public void animatePanelShow(FrameLayout overlay) {
        animatePanelShow(overlay, null);
    }

    /**
     * Animate panel show - simple version without weight redistribution.
     * Just sets visibility immediately.
     */
    public void animatePanelShow(FrameLayout overlay, Runnable onComplete) {
        // The weight is reset to 1 only when the panel was not already visible. The callback runs
        // either way.
        if (overlay.getVisibility() != View.VISIBLE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) overlay.getLayoutParams();
            params.weight = 1.0f;
            overlay.setLayoutParams(params);
            overlay.setVisibility(View.VISIBLE);
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }

    public void animatePanelHide(FrameLayout overlay, Runnable onComplete) {
        if (overlay.getVisibility() == View.VISIBLE) {
            overlay.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) overlay.getLayoutParams();
            // The hidden panel's weight is reset to 1 so showing it later starts from the default
            // share.
            params.weight = 1.0f;
            overlay.setLayoutParams(params);
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Animate panel show by shrinking main content - simple version without animation.
     * Just sets visibility immediately.
     */
    public void animatePanelShowWithShrink(FrameLayout newPanel, FrameLayout mainContent) {
        if (newPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        LinearLayout.LayoutParams mainParams = (LinearLayout.LayoutParams) mainContent.getLayoutParams();
        // Worked numbers: 3 becomes 2, while 1.5 and 1 both become 1. In this method the main
        // content never drops below weight 1.
        float mainContentWeight = Math.max(mainParams.weight - 1.0f, 1.0f);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newPanel.getLayoutParams();
        params.weight = 1.0f;
        newPanel.setLayoutParams(params);
        newPanel.setVisibility(View.VISIBLE);

        mainParams.weight = mainContentWeight;
        mainContent.setLayoutParams(mainParams);
    }

    /**
     * Animate panel hide with main content growing, without animation.
     * Just sets visibility immediately.
     */
    public void animatePanelHideWithGrow(FrameLayout panelToHide, FrameLayout mainContent, 
                                         float newMainContentWeight, Runnable onComplete) {
        if (panelToHide.getVisibility() == View.VISIBLE) {
            panelToHide.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) panelToHide.getLayoutParams();
            params.weight = 1.0f;
            panelToHide.setLayoutParams(params);

            // A weight of 0 or less leaves the main content's weight unchanged; the overload below
            // passes 0.
            if (newMainContentWeight > 0) {
                LinearLayout.LayoutParams mainParams = (LinearLayout.LayoutParams) mainContent.getLayoutParams();
                mainParams.weight = newMainContentWeight;
                mainContent.setLayoutParams(mainParams);
            }
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Animate panel hide with main content growing to fill space, without animation.
     * Just sets visibility immediately.
     */
    public void animatePanelHideWithGrow(FrameLayout panelToHide, FrameLayout mainContent,
                                         Runnable onComplete) {
        animatePanelHideWithGrow(panelToHide, mainContent, 0, onComplete);
    }

    /**
     * Animate panel slide in from left with simultaneous main content resize, without animation.
     * Just sets visibility immediately.
     */
    public void animatePanelSlideInFromLeft(FrameLayout newPanel, float newPanelWeight,
                                            FrameLayout mainContent, float mainContentWeight,
                                            Runnable onComplete) {
        LinearLayout.LayoutParams newPanelParams = (LinearLayout.LayoutParams) newPanel.getLayoutParams();
        newPanelParams.weight = newPanelWeight;
        // Width 0 lets the weights alone split the horizontal space.
        newPanelParams.width = 0;
        newPanel.setLayoutParams(newPanelParams);
        newPanel.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams mainParams = (LinearLayout.LayoutParams) mainContent.getLayoutParams();
        mainParams.weight = mainContentWeight;
        mainParams.width = 0;
        mainContent.setLayoutParams(mainParams);
        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Animate panel slide out to left with simultaneous main content resize, without animation.
     * Just sets visibility immediately.
     */
    public void animatePanelSlideOutToLeft(FrameLayout panelToHide, FrameLayout mainContent,
                                           float mainContentWeight, Runnable onComplete) {
        panelToHide.setVisibility(View.GONE);
        LinearLayout.LayoutParams hideParams = (LinearLayout.LayoutParams) panelToHide.getLayoutParams();
        hideParams.weight = 1.0f;
        hideParams.width = 0;
        panelToHide.setLayoutParams(hideParams);

        LinearLayout.LayoutParams mainParams = (LinearLayout.LayoutParams) mainContent.getLayoutParams();
        mainParams.weight = mainContentWeight;
        mainParams.width = 0;
        mainContent.setLayoutParams(mainParams);
        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Slide content out without animation.
     * Just removes from parent and runs callback.
     */
    public void slideContentOut(View contentView, boolean isRightPanel, Runnable onComplete) {
        if (contentView != null && contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Slide content back in without animation.
     * A no-op - content should already be in its correct position.
     */
    public void slideContentIn(View contentView, boolean fromRight) {
    }

}
