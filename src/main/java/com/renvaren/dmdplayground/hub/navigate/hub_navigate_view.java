/*
 * Builds a vertical screen with a three-item tab bar above a content frame, and each tab lazily
 * creates a paginated list that pulls its pages from a HubApiService call. The constructor and
 * applyTheme rebuild the bar and frame through buildContent, which then calls showSubTab. That
 * order matters because showSubTab reads the tabViews and tabIndicators arrays that createTabBar
 * fills, and it adds to the current contentFrame. Tapping a card asks the service for that item's
 * detail and opens it with hub_navigate_detail over the window's content root, showing the tapped
 * summary instead if the request fails. The API service can arrive after construction through
 * setApiService, which reloads every list created so far.
 */
package com.renvaren.dmdplayground.hub.navigate;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.List;

/**
 * Browse public hub content.
 *
 * Three sub-tabs: GPX Routes, Locations, Services.
 * Each sub-tab loads data from the public API via getPublic* methods.
 *
 * Detail view opens as an overlay when user taps an item.
 */
public class hub_navigate_view implements Themeable {

    /**
     * Constant order is load-bearing: indexOf, the labels array in createTabBar and the three-slot
     * tabViews and tabIndicators arrays all treat position 0, 1 and 2 as GPX, LOCATIONS and
     * SERVICES.
     */
    public enum SubTab { GPX, LOCATIONS, SERVICES }

    // Theme colors (loaded dynamically from AppTheme)
    private int COLOR_BG;
    /**
     * Each colour field is 0 until loadThemeColors runs, so any view built before that call would
     * bake in a zero colour.
     */
    private int COLOR_TAB_BG;
    private int COLOR_TAB_ACTIVE;
    private int COLOR_TAB_INACTIVE;
    private int COLOR_INDICATOR;

    private final Context context;
    private final LinearLayout rootLayout;
    private HubApiService apiService;

    private SubTab currentSubTab = SubTab.GPX;
    /**
     * Sized for the three sub-tabs and refilled by createTabItem on every rebuild; showSubTab
     * walks all slots, so each must be filled before it runs.
     */
    private final TextView[] tabViews = new TextView[3];
    private final View[] tabIndicators = new View[3];
    private FrameLayout contentFrame;

    // Reusable list instances
    private hub_navigate_list<HubGpxItem> gpxList;
    private hub_navigate_list<HubLocationItem> locationsList;
    private hub_navigate_list<HubServiceItem> servicesList;

    // Cached sub-tab views, created once and reused
    private View gpxView;
    private View locationsView;
    private View servicesView;

    /**
     * Re-read on every call, so applyTheme picks up the current theme before any view is rebuilt.
     */
    private void loadThemeColors() {
        COLOR_BG              = AppTheme.dyn(0xFF121218, AppTheme.background());
        COLOR_TAB_BG          = AppTheme.dyn(0xFF213D57, AppTheme.titleBar());
        COLOR_TAB_ACTIVE      = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TAB_INACTIVE    = AppTheme.dyn(0x99FFFFFF, AppTheme.textSecondary());
        COLOR_INDICATOR       = AppTheme.dyn(0xFF00B4FF, AppTheme.accent());
    }

    public hub_navigate_view(Context context) {
        this.context = context;
        this.rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT, so the root fills its FrameLayout parent in both directions.
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Must run before buildContent, because the tab bar and background read the colour fields.
        loadThemeColors();
        buildContent();
    }

    @Override
    public void applyTheme() {
        // Rebuilding with the current tab and its index keeps the user on the same sub-tab instead
        // of jumping back to GPX.
        loadThemeColors();
        // Rebuild tab bar and content frame (they bake colors into views)
        buildContent(currentSubTab, indexOf(currentSubTab));
        // Propagate theme to lists (they hold cached views/colors)
        if (gpxList != null) gpxList.applyTheme();
        if (locationsList != null) locationsList.applyTheme();
        if (servicesList != null) servicesList.applyTheme();
    }

    /**
     * A linear scan that gives the same result as the enum ordinal, so SERVICES gives 2; a null
     * tab matches nothing and falls back to 0.
     */
    private int indexOf(SubTab tab) {
        SubTab[] values = SubTab.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == tab) return i;
        }
        return 0;
    }

    // =========================================================================
    // CONTENT LAYOUT — sub-tab bar + content area
    // =========================================================================

    private void buildContent() {
        // Starts on GPX at index 0, which matches the active styling createTabItem gives index 0.
        buildContent(SubTab.GPX, 0);
    }

    private void buildContent(SubTab tab, int index) {
        // Drops the old tab bar and frame; the old frame may still hold a cached list view, which
        // showSubTab later detaches.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BG);

        rootLayout.addView(createTabBar());

        contentFrame = new FrameLayout(context);
        // Zero height with weight 1 makes the frame take all vertical space left below the tab
        // bar.
        contentFrame.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
        rootLayout.addView(contentFrame);

        showSubTab(tab, index);
    }

    // =========================================================================
    // SUB-TAB BAR
    // =========================================================================

    private LinearLayout createTabBar() {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(COLOR_TAB_BG);

        LinearLayout tabRow = new LinearLayout(context);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        SubTab[] subTabs = SubTab.values();
        // Must stay in the same order as SubTab; a fourth enum constant would read past this array
        // and the three-slot arrays and throw.
        int[] labels = {R.string.hub_navigate_gpx, R.string.hub_navigate_locations, R.string.hub_navigate_services};

        for (int i = 0; i < subTabs.length; i++) {
            tabRow.addView(createTabItem(subTabs[i], labels[i], i));
        }

        bar.addView(tabRow);
        return bar;
    }

    private LinearLayout createTabItem(SubTab tab, int labelRes, int index) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);

        // Zero width with weight 1 on each of the three items splits the row into equal thirds.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        item.setLayoutParams(lp);
        item.setPadding(0, dp(12), 0, 0);

        TextView label = new TextView(context);
        label.setText(labelRes);
        // Only a provisional look; showSubTab restyles every tab from the real index right after
        // the bar is built, so a rebuild on LOCATIONS ends with LOCATIONS highlighted.
        label.setTextColor((index == 0) ? COLOR_TAB_ACTIVE : COLOR_TAB_INACTIVE);
        label.setTextSize(DisplayUtils.sp(15));
        label.setTypeface((index == 0) ? FontCache.getBold(context) : FontCache.getRegular(context));
        FontCache.applySharpRendering(label);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(12), dp(4), dp(12), dp(8));
        tabViews[index] = label;
        item.addView(label);

        View indicator = new View(context);
        LinearLayout.LayoutParams indLp = new LinearLayout.LayoutParams(-1, dp(3));
        indLp.setMargins(dp(16), 0, dp(16), 0);
        indicator.setLayoutParams(indLp);
        GradientDrawable indBg = new GradientDrawable();
        indBg.setCornerRadius(dp(2));
        // Inactive indicators get a fully transparent fill rather than being hidden, so each keeps
        // its 3dp height and the labels do not shift between states.
        indBg.setColor((index == 0) ? COLOR_INDICATOR : 0x00000000);
        indicator.setBackground(indBg);
        tabIndicators[index] = indicator;
        item.addView(indicator);

        item.setClickable(true);
        // The listener captures this item's enum value and index, so a tap goes through the same
        // path as a programmatic switch.
        item.setOnClickListener(v -> showSubTab(tab, index));
        DisplayUtils.applyTapFeedback(item);

        return item;
    }

    // =========================================================================
    // SUB-TAB SWITCHING
    // =========================================================================

    private void showSubTab(SubTab tab, int index) {
        // Recorded first so applyTheme can rebuild onto this tab later.
        currentSubTab = tab;

        for (int i = 0; i < tabViews.length; i++) {
            boolean active = (i == index);
            tabViews[i].setTextColor(active ? COLOR_TAB_ACTIVE : COLOR_TAB_INACTIVE);
            tabViews[i].setTypeface(active ? FontCache.getBold(context) : FontCache.getRegular(context));
            FontCache.applySharpRendering(tabViews[i]);

            // A new drawable is made per tab on each switch, so no background instance is shared
            // between indicators.
            GradientDrawable indBg = new GradientDrawable();
            indBg.setCornerRadius(dp(2));
            indBg.setColor(active ? COLOR_INDICATOR : 0x00000000);
            tabIndicators[i].setBackground(indBg);
        }

        // Clears whatever sub-tab view was shown so only the selected list stays in the frame.
        contentFrame.removeAllViews();
        // Builds the list on the first visit only; later visits return the cached view with its
        // pages intact.
        View subView = getOrCreateContent(tab);
        if (subView != null) {
            // After applyTheme the cached view can still be a child of the discarded frame, and
            // Android's addView throws IllegalStateException for a child that already has a
            // parent, so it is detached first.
            if (subView.getParent() instanceof ViewGroup) {
                ((ViewGroup) subView.getParent()).removeView(subView);
            }
            contentFrame.addView(subView);
        }
    }

    // =========================================================================
    // SUB-TAB CONTENTS — lists with pagination and in-app detail
    // =========================================================================

    private View getOrCreateContent(SubTab tab) {
        // The checks use the cached view fields, not the list fields, so each list is built and
        // loaded once and a tab revisit triggers no new request.
        switch (tab) {
            case GPX:
                if (gpxView == null) {
                    gpxList = new hub_navigate_list<>(context, R.string.hub_navigate_gpx_empty);
                    // Adapts the service's page callback to the list's callback, passing the page
                    // number and the hasMore flag straight through; while apiService is null the
                    // loader returns without calling cb.
                    gpxList.setDataLoader((page, cb) -> {
                        if (apiService != null) {
                            apiService.getPublicGpx(page, new HubApiService.PublicGpxCallback() {
                                @Override public void onSuccess(List<HubGpxItem> items, boolean hasMore) {
                                    cb.onSuccess(items, hasMore);
                                }
                                @Override public void onError(String message) {
                                    cb.onError(message);
                                }
                            });
                        }
                    });
                    // Wraps every card so a tap opens the detail for that exact item, with the
                    // standard tap feedback applied.
                    gpxList.setCardFactory(item -> {
                        LinearLayout card = NavigateCardFactory.createGpxCard(context, item);
                        card.setClickable(true);
                        card.setOnClickListener(v -> openGpxDetail(item));
                        DisplayUtils.applyTapFeedback(card);
                        return card;
                    });
                    // Runs only after the loader and card factory are set, so the first page
                    // request has both available.
                    gpxList.loadData();
                    gpxView = gpxList.getView();
                }
                return gpxView;

            case LOCATIONS:
                if (locationsView == null) {
                    locationsList = new hub_navigate_list<>(context, R.string.hub_navigate_locations_empty);
                    locationsList.setDataLoader((page, cb) -> {
                        if (apiService != null) {
                            apiService.getPublicLocations(page, new HubApiService.PublicLocationCallback() {
                                @Override public void onSuccess(List<HubLocationItem> items, boolean hasMore) {
                                    cb.onSuccess(items, hasMore);
                                }
                                @Override public void onError(String message) {
                                    cb.onError(message);
                                }
                            });
                        }
                    });
                    locationsList.setCardFactory(item -> {
                        LinearLayout card = NavigateCardFactory.createLocationCard(context, item);
                        card.setClickable(true);
                        card.setOnClickListener(v -> openLocationDetail(item));
                        DisplayUtils.applyTapFeedback(card);
                        return card;
                    });
                    locationsList.loadData();
                    locationsView = locationsList.getView();
                }
                return locationsView;

            case SERVICES:
                if (servicesView == null) {
                    servicesList = new hub_navigate_list<>(context, R.string.hub_navigate_services_empty);
                    servicesList.setDataLoader((page, cb) -> {
                        if (apiService != null) {
                            apiService.getPublicServices(page, new HubApiService.PublicServiceCallback() {
                                @Override public void onSuccess(List<HubServiceItem> items, boolean hasMore) {
                                    cb.onSuccess(items, hasMore);
                                }
                                @Override public void onError(String message) {
                                    cb.onError(message);
                                }
                            });
                        }
                    });
                    servicesList.setCardFactory(item -> {
                        LinearLayout card = NavigateCardFactory.createServiceCard(context, item);
                        card.setClickable(true);
                        card.setOnClickListener(v -> openServiceDetail(item));
                        DisplayUtils.applyTapFeedback(card);
                        return card;
                    });
                    servicesList.loadData();
                    servicesView = servicesList.getView();
                }
                return servicesView;

            default:
                // Not reached for the three current constants; showSubTab skips a null view, so
                // the frame would stay empty.
                return null;
        }
    }

    // =========================================================================
    // DETAIL OPENING — overlay on the window's content root
    // =========================================================================

    private ViewGroup getRootContainer() {
        // Content root of the window hosting this view
        return (ViewGroup) rootLayout.getRootView().findViewById(android.R.id.content);
    }

    /**
     * Does nothing without a service. Otherwise it fetches the full item by the summary's id and
     * creates a fresh hub_navigate_detail for each open, whatever the result.
     */
    private void openGpxDetail(HubGpxItem summary) {
        if (apiService == null) return;
        apiService.getGpxDetail(summary.id, new HubApiService.NavigateDetailCallback<HubGpxItem>() {
            @Override
            public void onSuccess(HubGpxItem detail) {
                // The container is looked up when the callback runs, so if the view has left its
                // window by then, nothing is shown.
                ViewGroup container = getRootContainer();
                if (container != null) {
                    hub_navigate_detail detailView = new hub_navigate_detail(context, apiService);
                    detailView.showGpx(container, detail);
                }
            }
            
            @Override
            public void onError(String message) {
                // Fallback to summary if detail fails
                ViewGroup container = getRootContainer();
                if (container != null) {
                    hub_navigate_detail detailView = new hub_navigate_detail(context, apiService);
                    // Shows the summary object itself; when it comes from openDetail it carries
                    // only the id.
                    detailView.showGpx(container, summary);
                }
            }
        });
    }

    /**
     * Same flow as openGpxDetail, using the location endpoint and showLocation.
     */
    private void openLocationDetail(HubLocationItem summary) {
        if (apiService == null) return;
        apiService.getLocationDetail(summary.id, new HubApiService.NavigateDetailCallback<HubLocationItem>() {
            @Override
            public void onSuccess(HubLocationItem detail) {
                ViewGroup container = getRootContainer();
                if (container != null) {
                    hub_navigate_detail detailView = new hub_navigate_detail(context, apiService);
                    detailView.showLocation(container, detail);
                }
            }
            
            @Override
            public void onError(String message) {
                ViewGroup container = getRootContainer();
                if (container != null) {
                    hub_navigate_detail detailView = new hub_navigate_detail(context, apiService);
                    detailView.showLocation(container, summary);
                }
            }
        });
    }
    
    /**
     * Same flow as openGpxDetail, using the service endpoint and showService.
     */
    private void openServiceDetail(HubServiceItem summary) {
        if (apiService == null) return;
        apiService.getServiceDetail(summary.id, new HubApiService.NavigateDetailCallback<HubServiceItem>() {
            @Override
            public void onSuccess(HubServiceItem detail) {
                ViewGroup container = getRootContainer();
                if (container != null) {
                    hub_navigate_detail detailView = new hub_navigate_detail(context, apiService);
                    detailView.showService(container, detail);
                }
            }
            
            @Override
            public void onError(String message) {
                ViewGroup container = getRootContainer();
                if (container != null) {
                    hub_navigate_detail detailView = new hub_navigate_detail(context, apiService);
                    detailView.showService(container, summary);
                }
            }
        });
    }

    // =========================================================================
    // PUBLIC API
    // =========================================================================

    /** Opens the detail of one item by type ("gpx", "location" or "service") and id. */
    public void openDetail(String type, String id) {
        // A missing type or id is ignored without error.
        if (type == null || id == null) return;
        // Locale.US keeps lowercasing fixed; under a Turkish default locale, "LOCATION" would
        // lowercase with a dotless i and miss the "location" case.
        switch (type.toLowerCase(java.util.Locale.US)) {
            case "gpx":
                // A stub carrying only the id is enough for the detail request, which needs
                // nothing else from the summary.
                HubGpxItem gpx = new HubGpxItem();
                gpx.id = id;
                openGpxDetail(gpx);
                break;
            case "location":
                HubLocationItem location = new HubLocationItem();
                location.id = id;
                openLocationDetail(location);
                break;
            case "service":
                HubServiceItem service = new HubServiceItem();
                service.id = id;
                openServiceDetail(service);
                break;
            // Unrecognised types are ignored, with no request and no overlay.
            default:
                break;
        }
    }

    /**
     * Forwards only to lists already built; a list built later starts out with the current layout,
     * as nothing here is stored for it.
     */
    public void onOrientationChanged() {
        if (gpxList != null) gpxList.onOrientationChanged();
        if (locationsList != null) locationsList.onOrientationChanged();
        if (servicesList != null) servicesList.onOrientationChanged();
    }

    /**
     * Lists not yet created need no reload, because getOrCreateContent loads them with the current
     * service the first time their tab is shown.
     */
    public void setApiService(HubApiService service) {
        this.apiService = service;
        // Reload data with new API service
        if (gpxList != null) gpxList.loadData();
        if (locationsList != null) locationsList.loadData();
        if (servicesList != null) servicesList.loadData();
    }

    /**
     * Theme rebuilds only swap the children, so callers can keep this same root instance.
     */
    public View getView() {
        return rootLayout;
    }

    /**
     * Shorthand so layout code can write sizes such as dp(12) inline.
     */
    private int dp(int dp) {
        return DisplayUtils.dp(dp);
    }

}
