package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ModulesManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;
import com.renvaren.dmdplayground.views.StandardButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The hub's Profile tab: the signed-in account with sign out, my GPX files in the cloud (folders
 * with a way up, a file opens {@link hub_gpx_detail}) and my locations ({@link hub_locations},
 * whose "My Locations" lists the locations synced to the device).
 */
public class hub_profile_view {

    private static final int COLOR_BUTTON = 0xFF00B4FF;

    private final int COLOR_BG;
    private final int COLOR_TEXT;
    private final int COLOR_TEXT_SECONDARY;
    private final int COLOR_CARD;

    private final Context context;
    private final HubApiService apiService;
    private final HubSessionManager sessionManager;
    private final Runnable onSignedOut;

    private final FrameLayout rootLayout;
    private final LinearLayout gpxList;
    private final TextView gpxStatus;
    private final List<HubGpxBreadcrumb> path = new ArrayList<>();
    private Integer currentFolderId;
    /** A top folder to open once the top is listed; null lists the top. */
    private String folderToOpen;

    /** @param folderToOpen the top folder of that name opens at once (the top when there is none) */
    public hub_profile_view(Context context, HubApiService apiService, HubSessionManager sessionManager,
                            Runnable onSignedOut, String folderToOpen) {
        this.context = context;
        this.apiService = apiService;
        this.sessionManager = sessionManager;
        this.onSignedOut = onSignedOut;
        this.folderToOpen = folderToOpen;
        COLOR_BG = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_SECONDARY = AppTheme.dyn(0xB0FFFFFF, AppTheme.textSecondary());
        COLOR_CARD = AppTheme.dyn(0x14FFFFFF, AppTheme.cardScrim());

        rootLayout = new FrameLayout(context);
        rootLayout.setBackgroundColor(COLOR_BG);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(column, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);
        TextView title = text("Profile", 18, true, COLOR_TEXT);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(dp(8), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        PanelHeaderStyle.reserveFloatingToggleSpace(header);
        column.addView(header);

        ScrollView scroll = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scroll);
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));

        HubUser user = sessionManager != null ? sessionManager.getUser() : null;
        body.addView(text(user != null && !TextUtils.isEmpty(user.getName()) ? user.getName() : "", 18, true, COLOR_TEXT));
        body.addView(text(sessionManager != null ? sessionManager.getUserEmail() : "", 14, false, COLOR_TEXT_SECONDARY));
        TextView signOut = button("Sign out");
        body.addView(signOut, buttonParams());
        signOut.setOnClickListener(v -> signOut());

        TextView locations = button("My locations");
        body.addView(locations, buttonParams());
        locations.setOnClickListener(v -> openLocations());

        TextView gpxTitle = text("My GPX files", 16, true, COLOR_TEXT);
        gpxTitle.setPadding(0, dp(24), 0, dp(4));
        body.addView(gpxTitle);
        gpxStatus = text("", 14, false, COLOR_TEXT_SECONDARY);
        body.addView(gpxStatus);
        gpxList = new LinearLayout(context);
        gpxList.setOrientation(LinearLayout.VERTICAL);
        body.addView(gpxList);

        loadFolder(null);
    }

    public View getView() {
        return rootLayout;
    }

    /** Lists the shown folder again (files added or changed elsewhere). */
    public void refresh() {
        loadFolder(currentFolderId);
    }

    // ==================== Account ====================

    /** Sign out: the session and its token go, the licence no longer counts the hub subscription. */
    private void signOut() {
        if (sessionManager != null) sessionManager.clearSession();
        if (apiService != null) apiService.setAuthToken(null);
        ModulesManager mm = DMDApplication.getModulesManager();
        if (mm != null) mm.onHubLogoutForLicence();
        if (onSignedOut != null) onSignedOut.run();
    }

    // ==================== My GPX files ====================

    /** Lists one folder (null: the top) of my GPX files: an "up" row, its folders, then its files. */
    private void loadFolder(Integer folderId) {
        if (apiService == null) return;
        gpxStatus.setText("Loading\u2026");
        apiService.listMyGpx(folderId, null, new HubApiService.GpxListCallback() {
            @Override
            public void onSuccess(List<HubGpxFolder> folders, List<HubGpxFile> files,
                                  List<HubGpxBreadcrumb> breadcrumbs, Integer current) {
                String open = folderToOpen;
                folderToOpen = null;
                for (HubGpxFolder f : folders) {
                    if (open != null && open.equals(f.getName())) {
                        loadFolder(f.getId());
                        return;
                    }
                }
                currentFolderId = current;
                path.clear();
                if (breadcrumbs != null) path.addAll(breadcrumbs);
                showListing(folders, files);
            }

            @Override
            public void onError(String message) {
                gpxStatus.setText(message != null && !message.isEmpty() ? message : "Request failed");
            }
        });
    }

    private void showListing(List<HubGpxFolder> folders, List<HubGpxFile> files) {
        gpxList.removeAllViews();
        if (currentFolderId != null) {
            // The parent is the breadcrumb before the current folder, or the top.
            Integer parent = null;
            for (int i = 0; i < path.size(); i++) {
                if (path.get(i).getId() == currentFolderId && i > 0) parent = path.get(i - 1).getId();
            }
            final Integer up = parent;
            gpxList.addView(row("\u2190 " + folderName(), null, () -> loadFolder(up)));
        }
        for (HubGpxFolder f : folders) {
            gpxList.addView(row("\uD83D\uDCC1 " + f.getName(),
                    f.getFileCount() + " files", () -> loadFolder(f.getId())));
        }
        for (HubGpxFile f : files) {
            gpxList.addView(row(f.getTitle(), String.format(Locale.US, "%.1f km", f.getDistanceKm()),
                    () -> new hub_gpx_detail(context, apiService, f).show(rootLayout)));
        }
        gpxStatus.setText(folders.isEmpty() && files.isEmpty() ? "No files here" : "");
    }

    private String folderName() {
        for (HubGpxBreadcrumb b : path) {
            if (currentFolderId != null && b.getId() == currentFolderId) return b.getName();
        }
        return "";
    }

    // ==================== My locations ====================

    /** The hub's Locations screen over this tab; "My Locations" lists the synced ones. */
    private void openLocations() {
        hub_locations screen = new hub_locations(context);
        View v = screen.getView();
        screen.setListener(new hub_locations.HubLocationsListener() {
            @Override
            public void onMyLocationsTap() {
                showMyLocations();
            }

            @Override
            public void onBackTap() {
                rootLayout.removeView(v);
            }
        });
        rootLayout.addView(v, new FrameLayout.LayoutParams(-1, -1));
    }

    private void showMyLocations() {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(COLOR_BG);
        overlay.setClickable(true);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(12), dp(16), dp(24));
        ScrollView scroll = new BottomFadeScrollView(context);
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        overlay.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        column.addView(row("\u2190 My locations", null, () -> rootLayout.removeView(overlay)));
        rootLayout.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        new Thread(() -> {
            List<HubLocation> all = new HubLocationStore(context.getApplicationContext()).getAllLocations();
            overlay.post(() -> {
                for (HubLocation l : all) {
                    column.addView(row(l.getTitle(), String.format(Locale.US, "%.5f, %.5f",
                            l.getLatitude(), l.getLongitude()), null));
                }
                if (all.isEmpty()) column.addView(text("No locations yet", 14, false, COLOR_TEXT_SECONDARY));
            });
        }, "hub-my-locations").start();
    }

    // ==================== Views ====================

    private View row(String title, String detail, Runnable onTap) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundColor(COLOR_CARD);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.addView(text(title, 15, true, COLOR_TEXT));
        if (detail != null) row.addView(text(detail, 13, false, COLOR_TEXT_SECONDARY));
        if (onTap != null) {
            row.setClickable(true);
            row.setOnClickListener(v -> onTap.run());
            DisplayUtils.applyTapFeedback(row);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(6);
        row.setLayoutParams(lp);
        return row;
    }

    private TextView text(String s, int sizeSp, boolean bold, int color) {
        TextView t = new TextView(context);
        t.setText(s != null ? s : "");
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTypeface(bold ? FontCache.getBold(context) : FontCache.getRegular(context));
        FontCache.applySharpRendering(t);
        return t;
    }

    private TextView button(String label) {
        return StandardButton.create(context, label, COLOR_BUTTON, null);
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(12);
        return lp;
    }

    private int dp(int dp) {
        return DisplayUtils.dp(dp);
    }
}
