/*
 * Builds and runs the Hub screen: a full-size frame that holds either the sign-in view or a
 * vertical container with a content area, a one-pixel divider and a five-tab bottom bar. The
 * constructor reads the theme colors and builds the layout. setSessionManager and setApiService
 * must come before show(), since the tab modules receive those services only when first built.
 * show() picks the sign-in screen or the main app from the session, and a successful sign-in saves
 * the session and switches to the main app. Tab taps go through selectTab, which recolors the bar,
 * swaps the lazily built tab view into the content area and tells the listener.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.navigate.hub_navigate_view;
import com.renvaren.dmdplayground.hub.social.hub_social_view;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Main shell for the Hub application.
 * Contains bottom navigation bar with 5 tabs and manages content switching.
 * Implements Themeable for centralized theme management.
 */
public class hub_app_shell implements Themeable {

    /**
     * Declaration order is used as an index: position i in Tab.values() matches slot i of
     * tabItems, tabIcons and tabLabels and of the label array in createBottomNav, and ordinal() is
     * passed as that index.
     */
    public enum Tab {
        SOCIAL, NAVIGATE, GROUPS, PLANNER, PROFILE
    }

    /**
     * Called after a tap changes the current tab. It is not called for a repeated tap on the
     * current tab, nor when showMainApp switches to Profile for a pending GPX folder.
     */
    public interface ShellListener {
        void onTabSelected(Tab tab);
    }

    // Dynamic theme colors — read from AppTheme
    private int COLOR_BG;
    /**
     * Like COLOR_BG, each color field is filled by loadThemeColors and read when views are built
     * or recolored. Views built earlier keep the old value until applyTheme recolors or rebuilds
     * them.
     */
    private int COLOR_NAV_BG;
    private int COLOR_NAV_DIVIDER;
    private int COLOR_ACTIVE;
    private int COLOR_INACTIVE;
    private int COLOR_TEXT;
    private int COLOR_HEADER_BG;

    private final Context context;
    /**
     * The only view callers get, via getView(). It holds mainContainer and, while signed out, the
     * sign-in view on top of it.
     */
    private final FrameLayout rootLayout;
    private LinearLayout mainContainer;
    /**
     * Holds one tab view at a time; showTabContent empties it before adding the next.
     */
    private FrameLayout contentFrame;
    private LinearLayout bottomNav;

    /**
     * These are handed to modules only when the modules are constructed, so replacing them later
     * does not reach modules already built.
     */
    private HubSessionManager sessionManager;
    private HubApiService apiService;
    private ShellListener listener;

    /**
     * Module objects and their root views are cached together; a null view means the next visit to
     * that tab builds it anew.
     */
    private hub_auth authView;
    private hub_social_view socialModule;
    private hub_navigate_view navigateModule;
    private View socialView;
    private View navigateView;

    /**
     * Starts at SOCIAL to match updateTabSelection(0) in createBottomNav.
     */
    private Tab currentTab = Tab.SOCIAL;

    /**
     * Filled once by createTabItem at the tab's position. updateTabSelection indexes all three
     * arrays up to Tab.values().length, so they must stay as long as the enum.
     */
    private final LinearLayout[] tabItems = new LinearLayout[5];
    private final ImageView[] tabIcons = new ImageView[5];
    private final TextView[] tabLabels = new TextView[5];

    /**
     * Set to null by applyTheme, and profileView also on sign-out, so these are rebuilt with
     * current colors or for a new account.
     */
    private View plannerView;
    private View groupsView;
    private View profileView;
    /** A top folder of my GPX files the Profile tab opens at when it is next built. */
    private String gpxFolderToOpen;
    /**
     * Kept so refresh() can be called on the cached Profile view; reset to null on sign-out.
     */
    private hub_profile_view profileModule;
    private View navDivider;

    /**
     * Colors are loaded before createLayout because every view built there reads the color fields
     * at construction; before that they are 0, which is fully transparent.
     */
    public hub_app_shell(Context context) {
        this.context = context;
        loadThemeColors();
        rootLayout = createLayout();
    }

    // ─── Themeable ─────────────────────────────────────────────────────────

    private void loadThemeColors() {
        // Each color comes from AppTheme.dyn, which is given a fixed ARGB value and the current
        // theme's value.
        COLOR_BG = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());              // #1A1A2A
        COLOR_NAV_BG = AppTheme.dyn(0xFF1A1A2A, AppTheme.bar());                 // #1A1A2A
        COLOR_NAV_DIVIDER = AppTheme.dyn(0x20FFFFFF, AppTheme.divider());        // 12% white
        COLOR_ACTIVE = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());          // #00B4FF
        COLOR_INACTIVE = AppTheme.dyn(0x99FFFFFF, AppTheme.textSecondary());     // 60% white
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());           // white
        COLOR_HEADER_BG = AppTheme.dyn(0x20000000, AppTheme.cardScrim());        // 12% black
    }

    /**
     * Rereads the colors and pushes them to the views that persist: the root, the bar, the divider
     * and the tab icons and labels. Scanning Tab.values() for currentTab gives the same index as
     * currentTab.ordinal().
     */
    @Override
    public void applyTheme() {
        loadThemeColors();
        rootLayout.setBackgroundColor(COLOR_BG);
        if (bottomNav != null) bottomNav.setBackgroundColor(COLOR_NAV_BG);
        if (navDivider != null) navDivider.setBackgroundColor(COLOR_NAV_DIVIDER);

        // Refresh tab selection colors
        Tab[] tabs = Tab.values();
        int selectedIdx = 0;
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == currentTab) {
                selectedIdx = i;
                break;
            }
        }
        // Redraws all five icons, since each bitmap bakes in the colors it was drawn with.
        updateTabSelection(selectedIdx);

        // Null out inline-built detail views so they're rebuilt with new colors
        groupsView = null;
        // Profile is rebuilt too, so the next visit constructs a new hub_profile_view and passes
        // gpxFolderToOpen as it is at that moment.
        plannerView = null;
        profileView = null;

        // Propagate to embedded modules
        if (socialModule instanceof Themeable) {
            ((Themeable) socialModule).applyTheme();
        }
        if (navigateModule instanceof Themeable) {
            ((Themeable) navigateModule).applyTheme();
        }
        if (authView instanceof Themeable) {
            ((Themeable) authView).applyTheme();
        }
        // Social and Navigate keep their view objects and recolor themselves, so only a rebuilt
        // tab that is on screen needs re-showing. While the main container is hidden behind
        // sign-in, the rebuild waits for the next showTabContent.
        if (currentTab == Tab.GROUPS || currentTab == Tab.PLANNER || currentTab == Tab.PROFILE) {
            if (mainContainer != null && mainContainer.getVisibility() == View.VISIBLE) {
                showTabContent(currentTab);
            }
        }
    }

    /**
     * Builds the view tree once. mainContainer, contentFrame, navDivider and bottomNav are
     * assigned here as side effects and reused for the life of the shell.
     */
    private FrameLayout createLayout() {
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(COLOR_BG);

        // Main container (content + bottom nav)
        mainContainer = new LinearLayout(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Content frame (tabs switch content here)
        contentFrame = new FrameLayout(context);
        // Height 0 with weight 1 makes the content area take all the height left after the 1px
        // divider and the 64dp bar.
        contentFrame.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mainContainer.addView(contentFrame);

        // Divider
        navDivider = new View(context);
        navDivider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        navDivider.setBackgroundColor(COLOR_NAV_DIVIDER);
        mainContainer.addView(navDivider);

        // Bottom navigation
        bottomNav = createBottomNav();
        mainContainer.addView(bottomNav);

        // Initially hidden until we decide auth vs main
        mainContainer.setVisibility(View.GONE);
        root.addView(mainContainer);

        return root;
    }

    /**
     * Builds five equal-width tab items in Tab.values() order; the labels array must stay in that
     * same order.
     */
    private LinearLayout createBottomNav() {
        LinearLayout nav = new LinearLayout(context);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setBackgroundColor(COLOR_NAV_BG);
        nav.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));

        Tab[] tabs = Tab.values();
        int[] labels = {
                R.string.hub_tab_social,
                R.string.hub_tab_navigate,
                R.string.hub_tab_groups,
                R.string.hub_tab_planner,
                R.string.hub_tab_profile
        };

        for (int i = 0; i < tabs.length; i++) {
            LinearLayout tabItem = createTabItem(tabs[i], labels[i], i);
            tabItems[i] = tabItem;
            nav.addView(tabItem);
        }

        // Runs after the loop because updateTabSelection touches every slot of tabIcons and
        // tabLabels, which are null until each createTabItem call fills them. Index 0 marks SOCIAL
        // as selected, matching the starting value of currentTab.
        updateTabSelection(0);
        return nav;
    }

    private LinearLayout createTabItem(Tab tab, int labelRes, int index) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 splits the bar's width equally among the five items.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        item.setLayoutParams(lp);

        // Icon (canvas-drawn bitmap)
        ImageView icon = new ImageView(context);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
        // Only a starting image; the updateTabSelection(0) call in createBottomNav replaces every
        // icon right after.
        icon.setImageDrawable(createTabIcon(tab, false));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tabIcons[index] = icon;
        item.addView(icon);

        // Label
        TextView label = new TextView(context);
        label.setText(labelRes);
        label.setTextColor(COLOR_INACTIVE);
        label.setTextSize(DisplayUtils.sp(14));
        label.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(label);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, dp(2), 0, 0);
        tabLabels[index] = label;
        item.addView(label);

        // Click handler
        item.setClickable(true);
        // The lambda captures this tab and its index, so a tap needs no lookup.
        item.setOnClickListener(v -> selectTab(tab, index));

        // Shared tap feedback
        DisplayUtils.applyTapFeedback(item);

        return item;
    }

    /**
     * Ignores a tap on the tab already current, so its view is not re-added and the listener is
     * not called. Otherwise it updates the state, recolors the bar, swaps the content and then
     * notifies the listener, in that order.
     */
    private void selectTab(Tab tab, int index) {
        if (currentTab == tab) return;
        currentTab = tab;
        updateTabSelection(index);
        showTabContent(tab);
        
        if (listener != null) {
            listener.onTabSelected(tab);
        }
    }

    /**
     * Each call draws five new bitmaps, one per tab. The selected tab gets the active color and
     * bold font, and the rest get the inactive color and regular font. An index outside 0 to 4
     * leaves every tab inactive.
     */
    private void updateTabSelection(int selectedIndex) {
        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = (i == selectedIndex);
            tabIcons[i].setImageDrawable(createTabIcon(tabs[i], selected));
            tabLabels[i].setTextColor(selected ? COLOR_ACTIVE : COLOR_INACTIVE);
            tabLabels[i].setTypeface(selected
                    ? FontCache.getBold(context)
                    : FontCache.getRegular(context));
        }
    }

    private void showTabContent(Tab tab) {
        // Removing first means a cached view has no parent when it is added again; adding a view
        // that still has a parent throws.
        contentFrame.removeAllViews();
        
        // A null result leaves the content area empty.
        View content = getOrCreateTabContent(tab);
        if (content != null) {
            contentFrame.addView(content);
        }
    }

    /**
     * Returns the cached view for the tab and builds it on first use. Social and Navigate are
     * built once and kept, Groups and Planner are static placeholders, and Profile is built once
     * per account or theme and refreshed on later visits.
     */
    private View getOrCreateTabContent(Tab tab) {
        switch (tab) {
            case SOCIAL:
                if (socialView == null) {
                    socialModule = new hub_social_view(context);
                    // The services are passed now and never again, so setApiService and
                    // setSessionManager must have run before the first visit to this tab.
                    socialModule.setApiService(apiService);
                    socialModule.setSessionManager(sessionManager);
                    socialView = socialModule.getView();
                }
                return socialView;
                
            case NAVIGATE:
                // Navigate receives only the API service, not the session manager.
                if (navigateView == null) {
                    navigateModule = new hub_navigate_view(context);
                    navigateModule.setApiService(apiService);
                    navigateView = navigateModule.getView();
                }
                return navigateView;
                
            case GROUPS:
                if (groupsView == null) {
                    groupsView = createPlaceholderView(R.string.hub_groups, R.string.hub_groups_desc);
                }
                return groupsView;
                
            case PLANNER:
                if (plannerView == null) {
                    plannerView = createPlaceholderView(R.string.hub_planner_title, R.string.hub_planner_desc);
                }
                return plannerView;
                
            case PROFILE:
                // Example: openMyGpxFolder("Trips") while signed in stores the name and nulls
                // profileView in showMainApp. This branch then builds the view opening at that
                // folder and clears the field, so later rebuilds start at the top.
                if (profileView == null) {
                    // onSignedOut is passed as the callback the Profile view uses when the user
                    // signs out.
                    profileModule = new hub_profile_view(context, apiService, sessionManager, this::onSignedOut,
                            gpxFolderToOpen);
                    profileView = profileModule.getView();
                    gpxFolderToOpen = null;
                } else {
                    // Opening the tab shows the files added since (library uploads, other devices).
                    profileModule.refresh();
                }
                return profileView;
                
            default:
                return null;
        }
    }

    /**
     * Builds a full-size page with a 56dp header holding the title, and a centered body with the
     * description and a coming-soon line. The colors are read at build time, which is why
     * applyTheme discards these views.
     */
    private View createPlaceholderView(int titleRes, int descRes) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        container.setBackgroundColor(COLOR_BG);

        // Header
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(COLOR_HEADER_BG);
        header.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dp(56)));
        header.setPadding(dp(16), 0, dp(16), 0);

        TextView title = new TextView(context);
        title.setText(titleRes);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(20));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        header.addView(title);

        container.addView(header);

        // Content
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView desc = new TextView(context);
        desc.setText(descRes);
        desc.setTextColor(COLOR_INACTIVE);
        desc.setTextSize(DisplayUtils.sp(16));
        desc.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(desc);
        desc.setGravity(Gravity.CENTER);
        desc.setPadding(dp(20), dp(8), dp(20), 0);
        content.addView(desc);

        TextView comingSoon = new TextView(context);
        comingSoon.setText(R.string.hub_section_coming_soon);
        comingSoon.setTextColor(COLOR_ACTIVE);
        comingSoon.setTextSize(DisplayUtils.sp(15));
        comingSoon.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(comingSoon);
        comingSoon.setGravity(Gravity.CENTER);
        comingSoon.setPadding(0, dp(16), 0, 0);
        content.addView(comingSoon);

        container.addView(content);

        return container;
    }

    // ─── Canvas-drawn Tab Icons ───────────────────────────────────────────────

    private Drawable createTabIcon(Tab tab, boolean selected) {
        // Draws each icon into a fresh ARGB_8888 bitmap dp(24) pixels square, the same size as the
        // ImageView, so FIT_CENTER does not scale it. Selection changes only the paint color.
        int size = dp(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(selected ? COLOR_ACTIVE : COLOR_INACTIVE);
        
        // An enum value with no case here leaves the bitmap blank.
        switch (tab) {
            case SOCIAL:
                drawSocialIcon(canvas, paint, size);
                break;
            case NAVIGATE:
                drawNavigateIcon(canvas, paint, size);
                break;
            case GROUPS:
                drawGroupsIcon(canvas, paint, size);
                break;
            case PLANNER:
                drawPlannerIcon(canvas, paint, size);
                break;
            case PROFILE:
                drawProfileIcon(canvas, paint, size);
                break;
        }
        
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Two chat bubbles with rounded bodies and triangle tails. */
    private void drawSocialIcon(Canvas canvas, Paint paint, int size) {
        // All coordinates are fractions of the side length. With size 48 the stroke is 3.84px, and
        // the back bubble spans 3.84 to 31.2 horizontally.
        float s = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.08f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        
        // First chat bubble (back)
        RectF bubble1 = new RectF(s * 0.08f, s * 0.12f, s * 0.65f, s * 0.55f);
        canvas.drawRoundRect(bubble1, s * 0.1f, s * 0.1f, paint);
        // Each tail is an open two-segment path hanging from its bubble's bottom edge and pointing
        // down and outward.
        Path tail1 = new Path();
        tail1.moveTo(s * 0.18f, s * 0.55f);
        tail1.lineTo(s * 0.12f, s * 0.68f);
        tail1.lineTo(s * 0.32f, s * 0.55f);
        canvas.drawPath(tail1, paint);
        
        // Second chat bubble (front)
        RectF bubble2 = new RectF(s * 0.35f, s * 0.4f, s * 0.92f, s * 0.78f);
        canvas.drawRoundRect(bubble2, s * 0.1f, s * 0.1f, paint);
        Path tail2 = new Path();
        tail2.moveTo(s * 0.78f, s * 0.78f);
        tail2.lineTo(s * 0.85f, s * 0.9f);
        tail2.lineTo(s * 0.65f, s * 0.78f);
        canvas.drawPath(tail2, paint);
    }

    /** Rounded map-pin drawn with arc + triangle. */
    private void drawNavigateIcon(Canvas canvas, Paint paint, int size) {
        float s = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.08f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        
        // Worked for size 48: cx is 24, radius 12 and top 5.76, so the circle's box runs from 12
        // to 36 across and from 5.76 to 29.76 down, and the tip sits at y 39.36.
        float cx = s * 0.5f;
        float radius = s * 0.25f;
        float top = s * 0.12f;
        
        Path pin = new Path();
        // Start angle -180 with a sweep of 180 traces the upper half of the circle from its left
        // point clockwise to its right point. lineTo then runs down to the tip, and close()
        // returns to the left point to form the pin outline.
        pin.addArc(new RectF(cx - radius, top, cx + radius, top + radius * 2), -180, 180);
        pin.lineTo(cx, s * 0.82f);
        pin.close();
        canvas.drawPath(pin, paint);
        
        // The filled dot sits at the arc's center, y = top + radius, which is 17.76 for size 48.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, top + radius, s * 0.08f, paint);
    }

    /** Three person silhouettes (left, center, right). */
    private void drawGroupsIcon(Canvas canvas, Paint paint, int size) {
        // Heads are circles and bodies are open upper half-ovals (useCenter false), so each figure
        // reads as head and shoulders. The side figures have smaller heads set lower than the
        // center one.
        float s = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.08f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        // Center person (bigger, in front)
        float cx = s * 0.5f;
        float cy = s * 0.26f;
        float r = s * 0.11f;
        canvas.drawCircle(cx, cy, r, paint);
        RectF body1 = new RectF(s * 0.28f, s * 0.52f, s * 0.72f, s * 0.82f);
        canvas.drawArc(body1, -180, 180, false, paint);
        
        // Left person (behind)
        float lx = s * 0.18f;
        canvas.drawCircle(lx, s * 0.32f, s * 0.08f, paint);
        RectF body2 = new RectF(s * 0.02f, s * 0.52f, s * 0.34f, s * 0.78f);
        canvas.drawArc(body2, -180, 180, false, paint);
        
        // Right person (behind)
        float rx = s * 0.82f;
        canvas.drawCircle(rx, s * 0.32f, s * 0.08f, paint);
        RectF body3 = new RectF(s * 0.66f, s * 0.52f, s * 0.98f, s * 0.78f);
        canvas.drawArc(body3, -180, 180, false, paint);
    }

    /** Rounded rectangle with a route path inside. */
    private void drawPlannerIcon(Canvas canvas, Paint paint, int size) {
        // The route is a cubic Bezier from the lower left (0.25, 0.7) to the upper right (0.75,
        // 0.3). The filled dots are drawn at those same two points, so moving an endpoint means
        // changing both places.
        float s = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.08f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        
        // Outer frame
        RectF frame = new RectF(s * 0.1f, s * 0.1f, s * 0.9f, s * 0.9f);
        canvas.drawRoundRect(frame, s * 0.08f, s * 0.08f, paint);
        
        // Route squiggle inside
        Path route = new Path();
        route.moveTo(s * 0.25f, s * 0.7f);
        route.cubicTo(s * 0.35f, s * 0.35f, s * 0.65f, s * 0.65f, s * 0.75f, s * 0.3f);
        canvas.drawPath(route, paint);
        
        // Endpoint dots
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(s * 0.25f, s * 0.7f, s * 0.05f, paint);
        canvas.drawCircle(s * 0.75f, s * 0.3f, s * 0.05f, paint);
    }

    /** Head + shoulder (simple avatar). */
    private void drawProfileIcon(Canvas canvas, Paint paint, int size) {
        // The same head-and-shoulders shape as one Groups figure, drawn larger: a head radius of
        // 0.16 of the side and shoulders as an upper half-oval in the bottom third.
        float s = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.08f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        // Head
        float cx = s * 0.5f;
        float cy = s * 0.3f;
        float r = s * 0.16f;
        canvas.drawCircle(cx, cy, r, paint);
        
        // Shoulders (arc below head)
        RectF shoulders = new RectF(s * 0.18f, s * 0.62f, s * 0.82f, s * 0.98f);
        canvas.drawArc(shoulders, -180, 180, false, paint);
    }

    // Public API
    
    public void setListener(ShellListener listener) {
        this.listener = listener;
    }

    public void setSessionManager(HubSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Also passes the service to ContentModerationHelper as a static setting.
     */
    public void setApiService(HubApiService service) {
        this.apiService = service;
        ContentModerationHelper.setApiService(service);
    }

    /**
     * Shows the app. If logged in, shows main app. Otherwise shows auth screen.
     */
    public void show() {
        // With no session manager, the sign-in screen is shown.
        if (sessionManager != null && sessionManager.isLoggedIn()) {
            showMainApp();
        } else {
            showAuth();
        }
    }

    /**
     * Hides the main container and puts the sign-in view on top of rootLayout. The same view is
     * reused across calls until onSignedOut clears it.
     */
    private void showAuth() {
        mainContainer.setVisibility(View.GONE);
        
        if (authView == null) {
            authView = new hub_auth(context, apiService);
            authView.setBackArrowVisible(false); // Auth is standalone screen; no back target
        }
        
        // The listener is set on every call and reads the sessionManager and apiService fields
        // when it runs. After a successful sign-in it saves the session, gives the token to the
        // API service, tells the modules manager and shows the main app. If sessionManager is null
        // nothing is saved, but the main app still shows.
        authView.setListener((token, refreshToken, user) -> {
            // Save session after successful login/registration
            if (sessionManager != null) {
                sessionManager.saveSession(token, refreshToken, user);
                if (apiService != null) {
                    apiService.setAuthToken(token);
                }
            }
            com.renvaren.dmdplayground.ModulesManager mm =
                    com.renvaren.dmdplayground.DMDApplication.getModulesManager();
            if (mm != null) mm.onHubSignedIn();
            showMainApp();
        });
        
        View authViewRoot = authView.getView();
        // Detaching from any previous parent first keeps the add below from throwing, for example
        // when show() runs twice while signed out.
        if (authViewRoot.getParent() != null) {
            ((ViewGroup) authViewRoot.getParent()).removeView(authViewRoot);
        }
        rootLayout.addView(authViewRoot, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes the sign-in view off only while it is still a child of rootLayout, then shows the main
     * container.
     */
    private void showMainApp() {
        // Remove auth view if present
        if (authView != null && authView.getView().getParent() == rootLayout) {
            rootLayout.removeView(authView.getView());
        }
        
        mainContainer.setVisibility(View.VISIBLE);
        // A pending GPX folder takes precedence over the current tab: Profile is selected and
        // rebuilt at that folder. currentTab is set directly, so the listener is not told.
        if (gpxFolderToOpen != null) {
            // The Profile tab is built anew at that folder.
            profileView = null;
            currentTab = Tab.PROFILE;
            updateTabSelection(Tab.PROFILE.ordinal());
        }
        showTabContent(currentTab);
    }

    /** After sign out the account's views go and an empty sign-in screen shows. */
    private void onSignedOut() {
        // Clears the account's Profile state and the sign-in view so a new sign-in starts empty,
        // then show() picks the screen from the session manager. The Social and Navigate modules
        // are kept.
        contentFrame.removeAllViews();
        profileView = null;
        profileModule = null;
        authView = null;
        show();
    }

    /** My GPX files changed on the hub (the sync cursor): the Profile tab's list reloads. */
    public void refreshMyGpx() {
        // Does nothing until the Profile tab has been built at least once.
        if (profileModule != null) profileModule.refresh();
    }

    /**
     * Only the Social and Navigate modules are told; the placeholders and Profile are not.
     */
    public void onOrientationChanged() {
        // Notify nested views that support orientation changes
        if (socialModule != null) {
            socialModule.onOrientationChanged();
        }
        if (navigateModule != null) {
            navigateModule.onOrientationChanged();
        }
    }

    /**
     * Opens the Navigate tab and the detail of one Discover item ("gpx", "location" or
     * "service"). Signed out, the sign-in screen stays in front.
     */
    public void openDiscoverDetail(String type, String id) {
        // When signed out, returns before touching any tab.
        if (sessionManager == null || !sessionManager.isLoggedIn()) return;
        int index = Tab.NAVIGATE.ordinal();
        // Both branches make sure navigateModule exists before openDetail: selectTab builds it
        // through showTabContent, and the else branch re-adds the cached view.
        if (currentTab != Tab.NAVIGATE) selectTab(Tab.NAVIGATE, index);
        else showTabContent(Tab.NAVIGATE);
        navigateModule.openDetail(type, id);
    }

    /**
     * Opens the Profile tab's GPX files at the top folder of that name. Signed out, the sign-in
     * screen stays in front and the folder opens after the sign-in.
     */
    public void openMyGpxFolder(String name) {
        // The name is stored first so that, when signed out, the sign-in listener's call to
        // showMainApp picks it up.
        gpxFolderToOpen = name;
        if (sessionManager != null && sessionManager.isLoggedIn()) showMainApp();
    }

    /** Opens the Groups tab. Signed out, the sign-in screen stays in front. */
    public void openGroups() {
        if (sessionManager == null || !sessionManager.isLoggedIn()) return;
        // selectTab would ignore Groups if it were already current, so in that case nothing is
        // re-shown.
        if (currentTab != Tab.GROUPS) selectTab(Tab.GROUPS, Tab.GROUPS.ordinal());
    }

    public Tab getCurrentTab() {
        return currentTab;
    }

    public View getView() {
        return rootLayout;
    }

    private int dp(int dp) {
        return DisplayUtils.dp(dp);
    }
}
