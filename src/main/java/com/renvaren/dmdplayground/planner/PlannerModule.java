/*
 * Runs an interactive route planner on a vtm map, binding a PlannerController that holds
 * waypoints, profile, legs and undo history to a pin layer, an async snapper, a BRouter-backed
 * router and a PlannerSheet placed in a host panel. Controller listener callbacks fan out: a state
 * change redraws the sheet and pins and starts a route recalculation, whose result is handed back
 * through controller.setLegs, while a route change redraws the summary and a preview track in
 * GpxMapLayerManager. open() must run first, since map and tap entry points do nothing while
 * inactive, and closeInternal() undoes everything open() and the overlays set up. Three map-tap
 * modes share one echo timestamp: long-press add or move, armed add-from-map, and armed
 * search-center pick.
 */
package com.renvaren.dmdplayground.planner;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.views.routing_profile_picker;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.DmdEditText;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.views.Dialogs;
import com.renvaren.dmdplayground.views.StandardButton;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;

/**
 * Single-threaded by design: UI work and snap and route callbacks are expected on the main thread,
 * and most callbacks re-check active because they can land after close.
 */
public class PlannerModule {
    private static final String TAG = "PlannerModule";

    // A tap arriving within this window after a handled one is treated as an echo of it,
    // so a single tap only acts once.
    private static final long TAP_ECHO_WINDOW_MS = 400;
    // Id of the in-memory preview file that draws the planned route on the map.
    private static final String PLANNER_ROUTE_PREVIEW_ID = "__planner_route_preview__";
    /**
     * Gate for every public entry point; set in open() and cleared first thing in closeInternal(),
     * so late callbacks see the planner as closed.
     */
    private boolean active;
    /**
     * Set by open() and nulled on close; every overlay (dialogs, POI sheet, profile picker) is
     * added to this panel and refuses to show while it is null.
     */
    private FrameLayout hostPanel;

    /**
     * Uptime of the last handled tap, shared by single taps, place taps and pin taps so that one
     * physical tap delivered through several paths acts only once.
     */
    private long tapHandledAtMs;
    private final Context context;
    private final Map vtmMap;
    private final GpxDataStore gpxDataStore;
    private final BRouterClient brouterClient;
    private final PlannerRouter router;
    private final PlannerController controller;
    private final PlannerLayer layer;
    private final PlannerSnapper snapper;
    /**
     * Bumped on every snap request; a snap result is applied only if no newer request started
     * meanwhile, so a slow reply cannot overwrite a later edit.
     */
    private final AtomicInteger snapGeneration = new AtomicInteger();
    /**
     * Used to defer work to a later main-loop pass, after the current view or dialog callback has
     * finished.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlannerSheet sheet;

    private PlannerPoiSheet poiSheet;
    /**
     * When true, the next single map tap adds a waypoint; mirrored into the sheet so it can show
     * the mode.
     */
    private boolean addFromMapArmed;
    /** Armed search-center pick: the next map tap becomes the location-search center. */
    private boolean searchCenterPickArmed;
    /**
     * The open pin-edit dialog, kept so closeInternal() can dismiss it; cleared by the dialog's
     * own dismiss callback.
     */
    private Dialogs stopDialog;

    /**
     * Uses uptimeMillis, which is monotonic, so wall-clock changes cannot break the echo window.
     */
    private void markTapHandled() { tapHandledAtMs = SystemClock.uptimeMillis(); }

    /**
     * Example: a tap handled at uptime 1000 makes a tap at 1300 an echo (300 < 400), while one at
     * 1400 is acted on again.
     */
    private boolean isTapEcho() {
        return SystemClock.uptimeMillis() - tapHandledAtMs < TAP_ECHO_WINDOW_MS;
    }
    /**
     * Non-null only while the profile picker overlay is shown; showProfilePicker's preview-clear
     * path checks it to tell whether the picker is still live.
     */
    private routing_profile_picker profilePicker;
    private final HostCallbacks host;

    /**
     * Services the planner needs from its host; host itself may be null, and every use below
     * checks for that first.
     */
    public interface HostCallbacks {
        GpxMapLayerManager getGpxMapLayerManager();
        java.util.List<File> getPoiFiles();
        void popToast(String title, String message);
        void onPlannerClosed();
        default void setBottomMenuVisible(boolean visible) {}
        default void setOverlaysSuppressed(boolean suppressed) {}
        /** Called with a formatted GpxFile after the user saves the planner route. */
        default void onPlannerRouteSaved(GpxFile file) {}
        /** GPS fix for "Search nearest to current location"; null when unavailable. */
        default double[] getUserLocation() { return null; }
        /** Opens a location search centered on the given point. */
        default void openPlannerLocationSearch(double lat, double lon) {}
        /** Closes the planner location search without stopping the planner. */
        default void closePlannerLocationSearch() {}
    }

    /**
     * Builds the routing, pin, snap and controller parts once; they outlive open/close cycles and
     * only the snapper is shut down, in onDestroy().
     */
    public PlannerModule(Context context, Map vtmMap, GpxDataStore gpxDataStore,
                         BRouterClient brouterClient, HostCallbacks host) {
        this.context = context;
        this.vtmMap = vtmMap;
        this.gpxDataStore = gpxDataStore;
        this.brouterClient = brouterClient;
        this.host = host;

        this.router = new PlannerRouter(brouterClient);

        this.layer = new PlannerLayer(context, vtmMap);
        this.snapper = new PlannerSnapper();

        this.controller = new PlannerController();
        // Controller events map to the narrowest redraw: state changes redraw everything and
        // recalculate, route changes redraw only summary and preview, label changes redraw without
        // recalculating.
        this.controller.setListener(new PlannerController.Listener() {
            @Override
            public void onPlannerStateChanged() {
                // Renders before scheduling so the sheet shows the new waypoint list before
                // scheduleRecalc switches it to the calculating state.
                renderState();
                scheduleRecalc();
            }

            @Override
            public void onPlannerRoutesChanged() {
                renderRoutes();
            }

            @Override
            public void onPlannerLabelsChanged() {
                // A name change does not move any point, so no route recalculation is started.
                renderState();
            }

            @Override
            public void onPlannerMoveModeChanged(String pendingWaypointId) {
                // Move mode changes only the highlighted waypoint, so the sheet list and pins are
                // updated without recomputing the summary or route.
                if (sheet != null) sheet.setMoveMode(pendingWaypointId);
                if (sheet != null) sheet.setWaypoints(controller.getWaypoints(), pendingWaypointId);
                renderLayer();
            }
        });
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public boolean isActive() { return active; }

    /**
     * A second call while active is ignored, keeping the first host panel and sheet; firstWaypoint
     * may be null to start with an empty plan.
     */
    public void open(FrameLayout hostPanel, GeoPoint firstWaypoint) {
        if (active) return;
        this.hostPanel = hostPanel;
        this.active = true;

        if (host != null) {
            // Overlays are suppressed and the bottom menu hidden for the whole session;
            // closeInternal() restores both.
            host.setOverlaysSuppressed(true);
            // Hide the bottom menu while planning.
            host.setBottomMenuVisible(false);
        }

        // The layer is attached before the pin listener is set so pin taps route to
        // handlePinTapFromMap from the first frame.
        layer.attach();

        layer.setPinTapListener(this::handlePinTapFromMap);

        // A fresh sheet per open; the previous one was dropped on close.
        sheet = new PlannerSheet(context);
        sheet.setListener(sheetListener);

        if (hostPanel != null) {
            // The planner takes over the whole panel, replacing whatever it showed before.
            hostPanel.removeAllViews();
            hostPanel.addView(sheet.getView(),
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            // Watchdog: if the sheet leaves its host unexpectedly, close the module
            // rather than wedge active=true with a dead UI.
            sheet.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {}
                @Override public void onViewDetachedFromWindow(View v) {
                    // Deferred to the next loop pass so a view that is detached and re-attached in
                    // the same pass is not mistaken for an eviction; it closes only if the view
                    // still has no parent then.
                    mainHandler.post(() -> {
                        // Skips if the planner already closed or opened a newer sheet, so a stale
                        // listener cannot close a later session.
                        if (!active || sheet == null || sheet.getView() != v) return;
                        if (v.getParent() == null) {
                            Log.w(TAG, "Planner sheet evicted from its panel — closing planner");
                            closeEvicted();
                        }
                    });
                }
            });
        }

        // Adding a waypoint goes through the controller, whose state callback renders; with no
        // first point the empty sheet is rendered directly.
        if (firstWaypoint != null) {
            controller.addWaypoint(firstWaypoint, "");
        } else {
            renderState();
        }
    }

    /**
     * Full close: clears the panel and tells the host through onPlannerClosed.
     */
    public void close(boolean userInitiated) {
        closeInternal(true);
    }

    /** Watchdog path: the sheet was evicted by the host UI, not closed by the user. */
    private void closeEvicted() {
        if (!active) return;
        // Read before closeInternal(), which clears the controller and would make the plan look
        // empty.
        boolean hadWork = !controller.isEmpty();
        closeInternal(false);
        // Losing an in-progress route is worth a toast so the user isn't left
        // staring at the map with no explanation.
        if (hadWork && host != null) {
            host.popToast(null, context.getString(R.string.planner_closed_interrupted));
        }
    }

    /**
     * Idempotent: a second call returns at once because active is already false.
     */
    private void closeInternal(boolean updateHost) {
        if (!active) return;
        active = false;

        if (host != null) {
            host.setOverlaysSuppressed(false);
            host.setBottomMenuVisible(true);
        }

        GpxMapLayerManager manager = host != null ? host.getGpxMapLayerManager() : null;
        // Drops the route preview so it does not stay on the map after planning ends.
        if (manager != null) manager.removeFileFromMap(PLANNER_ROUTE_PREVIEW_ID);

        // Cancels any running route request so its callback does not touch cleared state.
        router.cancel();
        layer.detach();
        // Only a user or host close clears the panel; on eviction the panel already belongs to
        // another view.
        if (updateHost && hostPanel != null) hostPanel.removeAllViews();
        hostPanel = null;
        addFromMapArmed = false;
        searchCenterPickArmed = false;
        // Also disarms both tap modes and closes any open location search, so the next session
        // starts with plain map taps.
        if (host != null) host.closePlannerLocationSearch();
        if (poiSheet != null) { poiSheet.onDestroy(); poiSheet = null; }
        if (stopDialog != null) { stopDialog.dismiss(); stopDialog = null; }
        profilePicker = null;
        sheet = null;
        // Wipes waypoints, legs and history so a later open() starts from an empty plan.
        controller.clearAll();

        // The host is told only on a full close, never on eviction.
        if (updateHost && host != null) host.onPlannerClosed();
    }

    /**
     * Closes a live session, then shuts down the snapper; the module is not meant for reuse after
     * this.
     */
    public void onDestroy() {
        if (active) close(true);
        snapper.shutdown();
    }

    // ── Map interaction ───────────────────────────────────────────────────────

    /**
     * Handles a map long-press. Adds a new waypoint unless we are in move mode,
     * in which case the long-press picks the destination for the pending move.
     */
    public boolean onMapLongPress(GeoPoint raw) {
        // Returning false lets the map handle the press itself when the planner is closed.
        if (!active || raw == null) return false;
        // A long-press adds or moves on its own, so any armed single-tap mode is dropped to avoid
        // a second add on the next tap.
        if (addFromMapArmed) setAddFromMapArmed(false);
        cancelSearchCenterPick();
        String affectedId;
        // If a move is pending, the controller takes this point as the destination; the moved
        // waypoint is then found by its exact new position so it can be snapped.
        if (controller.consumeMoveTap(raw)) {
            affectedId = controller.getWaypoints().isEmpty()
                    ? null
                    : findIdAt(raw);
        } else {
            // Otherwise the press appends a new waypoint at the raw point, which is snapped
            // afterwards.
            affectedId = controller.addWaypoint(raw, "").getId();
        }
        if (affectedId != null) {
            snapWaypointAsync(affectedId, raw);
        }
        return true;
    }

    /**
     * Exact GeoPoint equality, first match wins; returns null when no waypoint sits exactly on
     * target.
     */
    private String findIdAt(GeoPoint target) {
        for (PlannerWaypoint wp : controller.getWaypoints()) {
            if (wp.getGeoPoint().equals(target)) return wp.getId();
        }
        return null;
    }

    /**
     * The waypoint keeps its raw position until the snap returns, so a failed or dropped snap
     * leaves it where the user pressed.
     */
    private void snapWaypointAsync(String id, GeoPoint original) {
        int gen = snapGeneration.incrementAndGet();
        snapper.snap(original, (snapped, success) -> {
            if (!active) return;
            // Example: waypoint A asks for generation 1, waypoint B for 2; when A's reply arrives,
            // 1 != 2, so A stays unsnapped.
            if (gen != snapGeneration.get()) return;
            if (!success) return;
            PlannerWaypoint current = controller.findWaypoint(id);
            // The waypoint may have been deleted or undone while the snap was running.
            if (current == null) return;
            // Only apply the snap if the waypoint hasn't moved since the request started.
            if (!current.getGeoPoint().equals(original)) return;
            // Goes through the controller, so the move fires its normal state callback and route
            // recalculation.
            controller.moveWaypoint(id, snapped);
        });
    }

    /** True while the next map tap is reserved for the planner. */
    public boolean isAddFromMapArmed() { return active && (addFromMapArmed || searchCenterPickArmed); }

    /**
     * When the planner is in add-from-map or search-center-pick mode, the first
     * tap adds a waypoint or opens the search there. Returns true if the tap
     * was consumed.
     */
    public boolean onMapSingleTap(GeoPoint raw) {
        // Returns false whenever nothing is armed so ordinary taps reach the map.
        if (!active || raw == null) return false;
        if (!addFromMapArmed && !searchCenterPickArmed) return false;
        // An echo is reported as consumed, so the map does not act on it either.
        if (isTapEcho()) return true;
        markTapHandled();
        // Search-center pick wins if both modes happen to be armed.
        if (searchCenterPickArmed) {
            cancelSearchCenterPick();
            openSearchAt(raw.getLatitude(), raw.getLongitude());
            return true;
        }
        // Disarmed before adding so each arming yields exactly one waypoint.
        setAddFromMapArmed(false);
        PlannerWaypoint added = controller.addWaypoint(raw, "");
        snapWaypointAsync(added.getId(), raw);
        return true;
    }

    /**
     * Keeps the flag and the sheet's mode indicator in step; the sheet may be null after close.
     */
    private void setAddFromMapArmed(boolean armed) {
        addFromMapArmed = armed;
        if (sheet != null) sheet.setAddFromMapMode(armed);
    }

    /**
     * Open the "add this place as a stop?" confirmation for a tapped map place.
     * Deduped with the tap echo (mirrors {@link #onMapSingleTap}) so a repeated
     * delivery of the same tap only ever produces one dialog.
     */
    public void offerAddStop(final double lat, final double lon, final String rawName) {
        // Shares the echo window with single taps, so a tap also delivered as a map single tap
        // does not open this dialog as well.
        if (!active || hostPanel == null || isTapEcho()) return;
        markTapHandled();
        // A null or blank name becomes empty, which picks the unnamed body text and stores an
        // empty waypoint name.
        final String name = rawName != null ? rawName.trim() : "";
        String body = name.isEmpty()
                ? context.getString(R.string.planner_add_stop_body_unnamed)
                : context.getString(R.string.planner_add_stop_body_named, name);
        Dialogs d = new Dialogs(context);
        d.showCenteredOverlay(hostPanel,
                context.getString(R.string.planner_add_stop_title),
                body,
                context.getString(R.string.planner_add_stop_confirm),
                context.getString(R.string.cancel),
                null,
                0xFF00B4FF, 0xB3FFFFFF, 0xB3FFFFFF,
                new Dialogs.DialogCallback() {
                    @Override public void onButton1() {
                        // The dialog can outlive the session, so a confirm after close adds
                        // nothing.
                        if (!active) return;
                        // Added at the place's exact coordinates with no snapping.
                        controller.addWaypoint(new GeoPoint(lat, lon), name);
                    }
                    @Override public void onButton2() {}
                });
    }

    // ── Pin interactions ──────────────────────────────────────────────────────

    private void handlePinTapFromMap(String waypointId) {
        if (isTapEcho()) return;
        markTapHandled();
        handlePinTap(waypointId);
    }

    /** Tap a waypoint pin to edit it: rename, move, or delete in one dialog. */
    private void handlePinTap(String waypointId) {
        if (sheet == null || hostPanel == null) return;
        // Used only for the fallback title; the third stop has index 2 and is titled with 3.
        int handleIndex = indexOfWaypoint(waypointId);
        PlannerWaypoint wp = controller.findWaypoint(waypointId);
        if (wp == null) return;
        final String currentName = wp.getName();
        final String fallbackTitle = context.getString(R.string.planner_label_stop_n,
                handleIndex + 1);

        // Body: one name field (system input method) over the coordinates.
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(4), 0, dp(4));

        EditText nameField = new DmdEditText(context);
        nameField.setHint(R.string.planner_stop_name_hint);
        nameField.setText(currentName != null ? currentName : "");
        nameField.setHintTextColor(AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary()));
        nameField.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        nameField.setTextSize(DisplayUtils.sp(16));
        nameField.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(nameField);
        // Single-line field with a Done action and no fullscreen extract UI, so the dialog stays
        // visible while typing.
        nameField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameField.setSingleLine(true);
        nameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE);
        nameField.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable fieldBg = new GradientDrawable();
        fieldBg.setColor(AppTheme.dyn(0xFF2A2A3A, AppTheme.surfaceVariant()));
        fieldBg.setCornerRadius(dp(8));
        nameField.setBackground(fieldBg);
        nameField.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(nameField);

        TextView coords = new TextView(context);
        // Locale.US keeps a dot as decimal separator; five decimals is about a metre of precision.
        coords.setText(String.format(Locale.US, "%.5f, %.5f",
                wp.getGeoPoint().getLatitude(), wp.getGeoPoint().getLongitude()));
        coords.setTextColor(AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary()));
        coords.setTextSize(DisplayUtils.sp(15));
        coords.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(coords);
        coords.setGravity(Gravity.CENTER);
        coords.setPadding(0, dp(10), 0, 0);
        body.addView(coords);

        Dialogs d = new Dialogs(context);
        // Tracked so closeInternal() can dismiss it if the planner closes while it is open.
        stopDialog = d;
        // Compares trimmed text against the old name; "Cafe " over "Cafe" is no change, while
        // clearing the field renames to an empty string.
        Runnable commitRename = () -> {
            String newName = nameField.getText().toString().trim();
            String prev = currentName != null ? currentName : "";
            if (!newName.equals(prev)) {
                controller.renameWaypoint(waypointId, newName);
            }
        };

        Context ctx = context;
        TextView saveBtn = StandardButton.create(ctx, ctx.getString(R.string.save),
                0xFF00B4FF,
                v -> { commitRename.run(); d.dismiss(); });
        TextView moveBtn = StandardButton.create(ctx, ctx.getString(R.string.planner_pin_action_move),
                0xFFFF8C00,
                v -> {
                    // The rename is committed before the move request so an edited name is not
                    // lost when entering move mode.
                    commitRename.run();
                    d.dismiss();
                    controller.requestMove(waypointId);
                });
        TextView deleteBtn = StandardButton.create(ctx, ctx.getString(R.string.planner_pin_action_delete),
                0xFFE53935,
                v -> {
                    // Delete discards any edit in the name field.
                    d.dismiss();
                    controller.removeWaypoint(waypointId);
                });

        String title = currentName != null && !currentName.isEmpty()
                ? currentName : fallbackTitle;
        d.showCenteredCustomOverlay(hostPanel,
                title,
                body,
                java.util.Arrays.asList(saveBtn, moveBtn, deleteBtn),
                java.util.Arrays.asList(0xFF00B4FF, 0xFFFF8C00, 0xFFE53935),
                () -> { if (stopDialog == d) stopDialog = null; },
                false);
    }

    private int dp(int v) { return DisplayUtils.dp(v); }

    /**
     * Returns 0, not -1, for an unknown id, so callers must validate the id separately as
     * handlePinTap does.
     */
    private int indexOfWaypoint(String waypointId) {
        java.util.List<PlannerWaypoint> list = controller.getWaypoints();
        for (int i = 0; i < list.size(); i++) if (list.get(i).getId().equals(waypointId)) return i;
        return 0;
    }

    // ── Add from POIs ─────────────────────────────────────────────────────────

    private void showPoiSheet() {
        // The POI sheet is created once per session and reused; closeInternal() destroys it.
        if (hostPanel == null) return;
        if (poiSheet == null) {
            poiSheet = new PlannerPoiSheet(context);
            poiSheet.setListener(new PlannerPoiSheet.Listener() {
                @Override
                public void onPlannerPoiClose() {
                    hidePoiSheet();
                }

                @Override
                public void onPlannerPoiPicked(double lat, double lon, String displayName) {
                    // A null display name is stored as empty; the POI position is used as is, with
                    // no snapping.
                    controller.addWaypoint(new GeoPoint(lat, lon),
                            displayName == null ? "" : displayName);
                    hidePoiSheet();
                }
            });
            poiSheet.setFilesProvider(new PlannerPoiSheet.FilesProvider() {
                @Override
                public java.util.List<File> getPoiFiles() {
                    return host != null ? host.getPoiFiles()
                            : java.util.Collections.emptyList();
                }

                @Override
                public GeoPoint getSearchCenter() {
                    if (vtmMap == null) return null;
                    MapPosition pos = new MapPosition();
                    vtmMap.getMapPosition(pos);
                    return new GeoPoint(pos.getLatitude(), pos.getLongitude());
                }
            });
        }
        // Reset on every show so an earlier query or scroll state is not carried over.
        poiSheet.reset();
        View view = poiSheet.getView();
        // A view with a parent cannot be added again, so it is detached first in case an earlier
        // show left it attached.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        hostPanel.addView(view,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void hidePoiSheet() {
        // Only removes the view; the instance is kept for the next show.
        if (hostPanel == null || poiSheet == null) return;
        View view = poiSheet.getView();
        hostPanel.removeView(view);
    }

    // ── Add from search ───────────────────────────────────────────────────────

    /**
     * Entry point for "Add from search". Always offers a map pick
     * ({@link #armSearchCenterPick}) and adds up to two quick centers:
     *
     * <ul>
     *   <li>"Current location" — only when a GPS fix is available.</li>
     *   <li>"Last stop" — once the plan has at least one waypoint:
     *       search near where the user last planned a stop.</li>
     * </ul>
     */
    private void showSearchCenterChoice() {
        // Rows are built in parallel lists; actions maps a row index to a code: 1 current
        // location, 2 last stop, 3 pick on map.
        if (!active || hostPanel == null) return;
        double[] userLocation = host != null ? host.getUserLocation() : null;
        java.util.List<PlannerWaypoint> wps = controller.getWaypoints();
        // The last stop is the last waypoint in list order, not the most recently added one.
        PlannerWaypoint lastStop = wps.isEmpty() ? null : wps.get(wps.size() - 1);

        final java.util.List<String> labels = new java.util.ArrayList<>();
        final java.util.List<Integer> colors = new java.util.ArrayList<>();
        final java.util.List<Integer> actions = new java.util.ArrayList<>();
        // A fix needs both latitude and longitude; shorter arrays are treated as no fix.
        if (userLocation != null && userLocation.length >= 2) {
            labels.add(context.getString(R.string.planner_search_near_current));
            colors.add(0xFF00B4FF);
            actions.add(1);
        }
        if (lastStop != null) {
            labels.add(context.getString(R.string.planner_search_near_last_stop));
            colors.add(0xFF4CAF50);
            actions.add(2);
        }
        labels.add(context.getString(R.string.planner_search_near_pick));
        colors.add(0xFFFF8C00);
        actions.add(3);

        // Only the map pick left: go straight to picking, skip the choice sheet.
        if (labels.size() == 1) {
            armSearchCenterPick();
            return;
        }

        final double[] loc = userLocation;
        final PlannerWaypoint stop = lastStop;
        Dialogs d = new Dialogs(context);
        d.showCenteredListOverlay(hostPanel,
                context.getString(R.string.planner_search_near_title),
                labels, colors,
                index -> {
                    // Example: no fix and two waypoints gives actions [2, 3]; tapping row 0 runs
                    // case 2 and searches near the last waypoint.
                    if (index < 0 || index >= actions.size()) return;
                    switch (actions.get(index)) {
                        case 1:
                            openSearchAt(loc[0], loc[1]);
                            break;
                        case 2:
                            openSearchAt(stop.getGeoPoint().getLatitude(),
                                    stop.getGeoPoint().getLongitude());
                            break;
                        case 3:
                            armSearchCenterPick();
                            break;
                        default:
                            break;
                    }
                });
    }

    private void openSearchAt(double latitude, double longitude) {
        // The host may open the search at any time, but only an active planner asks it to.
        if (!active || host == null) return;
        host.openPlannerLocationSearch(latitude, longitude);
    }

    /**
     * Leaves move and add-from-map modes first so the next tap can only pick the search centre.
     */
    private void armSearchCenterPick() {
        // Cancel any move in flight before arming the pick.
        controller.cancelMove();
        setAddFromMapArmed(false);
        searchCenterPickArmed = true;
        if (sheet != null) sheet.setSearchCenterPickMode(true);
    }

    private void cancelSearchCenterPick() {
        // No-op when not armed, so callers can call it unconditionally without touching the sheet.
        if (!searchCenterPickArmed) return;
        searchCenterPickArmed = false;
        if (sheet != null) sheet.setSearchCenterPickMode(false);
    }

    /**
     * Invoked when the user picks a search hit. Appends the hit as a planner
     * waypoint and, when it has a name, pops a toast so the user knows the
     * stop was added.
     */
    public boolean addStopFromLocationSearch(double latitude, double longitude, String displayName) {
        // Returns false when the planner is closed, so the caller knows the hit was not taken.
        if (!active) return false;
        String name = displayName != null ? displayName.trim() : "";
        // The hit is added at its exact coordinates with no snapping; the toast only appears for a
        // non-blank name.
        controller.addWaypoint(new GeoPoint(latitude, longitude), name);
        if (host != null && !name.isEmpty()) {
            host.popToast(null, context.getString(R.string.planner_stop_added, name));
        }
        return true;
    }

    // ── Profile picker overlay ────────────────────────────────────────────────

    private void showProfilePicker() {
        // The previous picker is removed first so two pickers never stack; p is the profile to
        // restore on cancel.
        if (hostPanel == null) return;
        hideProfilePicker();
        PlannerProfile p = controller.getProfile();
        profilePicker = new routing_profile_picker(context, p.getBrouterProfile(), null);
        profilePicker.setListener(new routing_profile_picker.ProfilePickerListener() {
            @Override
            public void onProfileSelected(String brouterProfile, String vehicle) {
                // The chosen profile becomes the controller profile, with its vehicle, before the
                // picker closes.
                PlannerProfile newProfile = PlannerProfile.fromBrouterProfile(brouterProfile, vehicle);
                controller.setProfile(newProfile);
                hideProfilePicker();
            }

            @Override
            public void onAdventureConfigRequested() {
                if (host != null) {
                    host.popToast(null, context.getString(R.string.planner_profile_adventure_unsupported));
                }
            }

            @Override
            public void onCancelTap() {
                // Cancelling keeps the profile that was set when the picker opened.
                if (controller.getProfile() != p) controller.setProfile(p);
                hideProfilePicker();
            }

            @Override
            public void onPreviewRequested(String brouterProfile) {
                // Previews change the controller profile live, without a vehicle, so the route and
                // pins show the candidate before it is chosen.
                PlannerProfile preview = PlannerProfile.fromBrouterProfile(brouterProfile, null);
                controller.setProfile(preview);
            }

            @Override
            public void onPreviewClear() {
                // Clearing a preview restores the profile that was set when the picker opened.
                if (profilePicker != null && controller.getProfile() != p) controller.setProfile(p);
            }
        });
        View view = profilePicker.getView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        hostPanel.addView(view,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void hideProfilePicker() {
        // The field is always cleared, even without a panel to remove the view from.
        if (profilePicker == null || hostPanel == null) {
            profilePicker = null;
            return;
        }
        hostPanel.removeView(profilePicker.getView());
        profilePicker = null;
    }

    // ── Sheet rendering ───────────────────────────────────────────────────────

    private void renderState() {
        if (sheet != null) {
            sheet.setProfile(controller.getProfile());
            sheet.setWaypoints(controller.getWaypoints(), controller.getPendingMoveWaypointId());
            sheet.renderSummary(controller.getWaypoints().size(),
                    controller.getTotalDistanceMeters(),
                    controller.getTotalTimeSeconds());
            refreshUndoRedo();
        }
        renderLayer();
    }

    private void renderLayer() {
        layer.setWaypoints(controller.getWaypoints(),
                controller.getPendingMoveWaypointId(),
                controller.getProfile());
    }

    /**
     * Lighter than renderState: routes affect only totals and the preview line, not the waypoint
     * list.
     */
    private void renderRoutes() {
        if (sheet != null) {
            sheet.renderSummary(controller.getWaypoints().size(),
                    controller.getTotalDistanceMeters(),
                    controller.getTotalTimeSeconds());
        }
        renderRoutePreviewLayer();
    }

    /**
     * Pushes the leg polylines into GpxMapLayerManager as a single in-memory preview file
     * with the id {@link #PLANNER_ROUTE_PREVIEW_ID}, replacing any earlier preview.
     */
    private void renderRoutePreviewLayer() {
        GpxMapLayerManager manager = host != null ? host.getGpxMapLayerManager() : null;
        if (manager == null) return;
        // Removed first so each call replaces the preview rather than adding another track; it
        // stays removed when there is nothing to draw.
        manager.removeFileFromMap(PLANNER_ROUTE_PREVIEW_ID);
        java.util.List<RoutedLeg> legs = controller.getLegs();
        if (legs == null || legs.isEmpty()) {
            Log.d(TAG, "renderRoutes → cleared route preview (no legs)");
            return;
        }
        int totalPoints = 0;
        for (RoutedLeg leg : legs) {
            totalPoints += leg.getPoints().size();
        }
        // A line needs at least two points; fewer leaves the map without a preview.
        if (totalPoints < 2) {
            Log.d(TAG, "renderRoutes → cleared route preview (<2 points)");
            return;
        }
        java.util.List<java.util.List<GpxPoint>> segments = new java.util.ArrayList<>();
        // All legs are concatenated into one segment, so the preview is drawn as a single
        // continuous track.
        java.util.List<GpxPoint> combined = new java.util.ArrayList<>(totalPoints);
        for (RoutedLeg leg : legs) {
            combined.addAll(leg.getPoints());
        }
        segments.add(combined);
        // The mask drops alpha for an RGB hex string: 0xFF00B4FF becomes "#00B4FF"; the default
        // profile colour is used when there is no profile.
        int rgb = controller.getProfile() != null
                ? (controller.getProfile().getColor() & 0xFFFFFF)
                : (PlannerProfile.getDefault().getColor() & 0xFFFFFF);
        String color = String.format(Locale.US, "#%06X", rgb);
        GpxTrack track = new GpxTrack("Planner Route", segments, color);
        GpxFile previewFile = new GpxFile("Planner Route", "");
        previewFile.setId(PLANNER_ROUTE_PREVIEW_ID);
        previewFile.getTracks().add(track);
        previewFile.setVisible(true);
        previewFile.setNavigation(true);
        Log.d(TAG, "renderRoutes → addFileToMap(" + totalPoints + " points, color=" + color + ")");
        manager.addFileToMap(previewFile);
    }

    private void refreshUndoRedo() {
        if (sheet != null) {
            sheet.setUndoRedoState(controller.canUndo(), controller.canRedo());
        }
    }

    // ── Routing ───────────────────────────────────────────────────────────────

    private void scheduleRecalc() {
        boolean hasRoutableSegments = controller.getWaypoints().size() >= 2;
        if (sheet != null) {
            sheet.setRouteState(
                    hasRoutableSegments
                            ? PlannerSheet.RouteState.CALCULATING
                            : PlannerSheet.RouteState.IDLE,
                    null);
            sheet.renderSummary(controller.getWaypoints().size(),
                    controller.getTotalDistanceMeters(),
                    controller.getTotalTimeSeconds());
        }
        Log.d(TAG, "scheduleRecalc: waypoints=" + controller.getWaypoints().size()
                + " profile=" + controller.getProfile().getBrouterProfile());
        router.recalculate(controller.getWaypoints(), controller.getProfile(), new PlannerRouter.Callback() {
            @Override
            public void onRouteReady(RoutedLeg leg) {
                Log.d(TAG, "Route ready: " + leg.getPoints().size() + " points, "
                        + (int) leg.getDistanceMeters() + " m");
                if (sheet != null) {
                    sheet.setRouteState(PlannerSheet.RouteState.READY, null);
                }
                // The router delivers one leg for the whole plan, which replaces any earlier legs.
                controller.setLegs(Arrays.asList(leg));
            }

            @Override
            public void onRouteError(String message) {
                Log.w(TAG, "Routing failed: " + message);
                // Old legs are cleared so neither the preview nor saving uses a route that no
                // longer matches the waypoints.
                controller.setLegs(java.util.Collections.emptyList());
                String sheetMessage = cleanErrorMessage(message);
                if (sheet != null) {
                    sheet.setRouteState(PlannerSheet.RouteState.ERROR, sheetMessage);
                    // Totals are forced to zero instead of using the controller's values while the
                    // route is in error.
                    sheet.renderSummary(controller.getWaypoints().size(), 0, 0);
                }
            }
        });
    }

    /**
     * Example: "NO_ROUTE: no path found" has its colon at index 8 with an all-caps prefix, so it
     * becomes "no path found"; "Error: x" is kept as is because of its lowercase letters.
     */
    private String cleanErrorMessage(String message) {
        if (message == null) return "";
        // Strip an upper-case reason prefix such as "CODE:" so the sheet's
        // red label reads as a clean user-facing message.
        int colon = message.indexOf(':');
        // Requires a non-empty prefix shorter than 32 characters, so a colon deep inside ordinary
        // text is not treated as a code.
        if (colon > 0 && colon < 32) {
            String prefix = message.substring(0, colon);
            if (prefix.matches("[A-Z_]+")) return message.substring(colon + 1).trim();
        }
        return message;
    }

    // ── Save ──────────────────────────────────────────────────────────────────

    private void saveAndClose() {
        // Silently ignored with fewer than two waypoints; with no routed points yet the user is
        // told to wait instead.
        if (controller.getWaypoints().size() < 2) return;
        RoutedLeg firstLeg = controller.getLegs().isEmpty() ? null : controller.getLegs().get(0);
        if (firstLeg == null || !firstLeg.hasPoints()) {
            if (host != null) {
                host.popToast(null, context.getString(R.string.planner_save_wait_for_route));
            }
            return;
        }
        // Without a panel to show the choice, the plan is saved as a route.
        if (hostPanel == null) {
            saveAndClose(firstLeg, false);
            return;
        }
        // Ask whether the route should be saved as a route or as a track.
        Dialogs d = new Dialogs(context);
        d.showCenteredOverlay(hostPanel,
                context.getString(R.string.planner_save_format_title),
                context.getString(R.string.planner_save_format_body),
                context.getString(R.string.planner_save_format_route),
                context.getString(R.string.planner_save_format_track),
                context.getString(R.string.cancel),
                0xFF00B4FF, 0xFFFF8C00, 0xB3FFFFFF,
                new Dialogs.DialogCallback() {
                    @Override public void onButton1() { saveAndClose(firstLeg, false); }
                    @Override public void onButton2() { saveAndClose(firstLeg, true); }
                    @Override public void onButton3() {}
                });
    }

    /**
     * Builds the GPX file before closing, while waypoints and profile still exist; close clears
     * them.
     */
    private void saveAndClose(RoutedLeg firstLeg, boolean asTrack) {
        if (!active) return;
        GpxFile savedFile = PlannerGpxBridge.toGpxFile(
                controller.getWaypoints(),
                firstLeg,
                controller.getProfile(),
                asTrack);
        final GpxFile persistedFile = savedFile;
        // Posted so the close runs after the current dialog callback returns, not inside it.
        mainHandler.post(() -> {
            // Passes false, but close() performs the same full close as a user close, so the host
            // is notified before the saved file is delivered.
            close(false);
            if (host != null) {
                host.onPlannerRouteSaved(persistedFile);
                host.popToast(null,
                        context.getString(R.string.planner_saved_toast, persistedFile.getName()));
            }
        });
    }

    // ── Close confirmation ────────────────────────────────────────────────────

    private void confirmClose() {
        if (controller.isEmpty()) {
            close(true);
            return;
        }
        if (hostPanel == null) {
            close(true);
            return;
        }
        Dialogs d = new Dialogs(context);
        d.showCenteredOverlay(hostPanel,
                context.getString(R.string.planner_close_confirm_title),
                context.getString(R.string.planner_close_confirm_body),
                context.getString(R.string.planner_close_keep_planning),
                context.getString(R.string.planner_close_discard),
                null,
                0xFF00B4FF, 0xFFE53935, 0xB3FFFFFF,
                new Dialogs.DialogCallback() {
                    @Override public void onButton1() { /* keep planning */ }
                    @Override public void onButton2() { close(true); }
                });
    }

    // ── Listener wired into the sheet ─────────────────────────────────────────

    private final PlannerSheet.Listener sheetListener = new PlannerSheet.Listener() {
        @Override public void onPlannerClose() { confirmClose(); }
        // Undo and redo also trigger the controller's own callbacks; availability is refreshed
        // right after either way.
        @Override public void onPlannerUndo() { controller.undo(); refreshUndoRedo(); }
        @Override public void onPlannerRedo() { controller.redo(); refreshUndoRedo(); }
        @Override public void onPlannerOpenProfilePicker() { showProfilePicker(); }
        @Override public void onPlannerWaypointTapped(String id) { handlePinTap(id); }
        @Override public void onPlannerAddNearby() { showPoiSheet(); }
        @Override public void onPlannerAddFromMap() {
            // A pending move is cancelled so the armed tap adds a new waypoint instead of
            // finishing the move.
            controller.cancelMove();
            setAddFromMapArmed(true);
        }
        @Override public void onPlannerAddFromSearch() {
            // Search centers on a user-chosen point — arms the map-pick for the
            // center, or jumps straight to search around the current location.
            setAddFromMapArmed(false);
            showSearchCenterChoice();
        }
        @Override public void onPlannerStopsReordered(java.util.List<String> orderedIds) {
            // When the controller rejects the new order, the sheet is redrawn so its list goes
            // back to the controller's order.
            if (!controller.setWaypointOrder(orderedIds)) renderState();
        }
        @Override public void onPlannerSave() { saveAndClose(); }
        @Override public void onPlannerDiscard() { confirmClose(); }
        @Override public void onPlannerCancelMoveMode() { controller.cancelMove(); }
        @Override public void onPlannerCancelAddFromMap() {
            setAddFromMapArmed(false);
            cancelSearchCenterPick();
        }
        // Retries with the current waypoints and profile, the same as after a state change.
        @Override public void onPlannerRouteRetry() { scheduleRecalc(); }
    };
}
