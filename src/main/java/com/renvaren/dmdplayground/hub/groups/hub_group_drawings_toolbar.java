/*
 * A floating map toolbar lets a group member place markers, polylines, polygons, rectangles and
 * circles, or delete an existing drawing, and sends each change to the hub API. The host passes
 * map taps and long presses to onMapTap and onMapLongPress. Taps build up the shape in inProgress,
 * with rectCorner1 or circleCenter holding the first of two taps, and the preview is redrawn
 * through the layer manager. A marker tap or the ✓ button opens a title/description dialog, and
 * its Save builds a JSON payload from inProgress and calls saveGroupDrawing. Delete mode hit-tests
 * the list given to setExistingDrawings and asks for confirmation before calling
 * deleteGroupDrawing. Results reach the host through Listener, and input is ignored until start()
 * is called.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.DmdEditText;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.Dialogs;
import com.renvaren.dmdplayground.views.StandardButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;

/**
 * Contextual toolbar shown when a ride-group leader is drawing or erasing
 * a map overlay.
 *
 * Supports six modes:
 *  - Marker    – 1 tap; opens the metadata dialog right away
 *  - Polyline  – 2+ taps; user taps the "done" button to finalise
 *  - Polygon   – 2+ taps; user taps the "done" button to finalise
 *  - Rectangle – 2 taps (corners); user taps the "done" button to finalise
 *  - Circle    – 2 taps (center + edge); user taps the "done" button to finalise
 *  - Delete    – 1 tap; deletes the closest drawing within tolerance
 *
 * Host events are forwarded through {@link Listener}. Live previews are
 * drawn through the {@link GpxMapLayerManager}.
 */
public class hub_group_drawings_toolbar implements Themeable {

    /**
     * Log tag, used only when building a save payload throws.
     */
    private static final String TAG = "HubGroupDrawings";

    /**
     * The theme-dependent colors are not final because loadThemeColors reassigns them on every
     * theme change, and the view builders read them when they create views.
     */
    private int COLOR_BG;
    private int COLOR_TEXT;
    private int COLOR_DIM;
    /**
     * Stays the same in every theme. It colors the ✓ button, the active tool and chip highlight,
     * and is the fallback whenever a hex string fails to parse.
     */
    private static final int COLOR_ACCENT = 0xFF00B4FF;
    private int COLOR_BTN_BG;
    private int COLOR_CHIP_RING;

    /**
     * Curated palette of "fav" colors for the toolbar swatch strip.
     */
    private static final String[] PALETTE = {
            "#00b4ff", // accent blue
            "#ff5252", // red
            "#4CAF50", // green
            "#FF9800", // orange
            "#8E44AD", // purple
            "#FFFFFF", // white
            "#FFD700", // gold
            "#000000", // black
    };

    private final Context context;
    private final HubApiService apiService;
    /**
     * Sent unchanged with every save and delete request.
     */
    private final String groupId;

    /**
     * Created once in the constructor. applyTheme refills it rather than replacing it, so a view
     * the host got from getView() stays attached and current.
     */
    private FrameLayout rootView;
    /**
     * Reassigned by every createLayout call. addToolButton appends to whatever this field holds,
     * so it must be set before the tool buttons are added.
     */
    private LinearLayout toolbarColumn;
    /**
     * Also replaced on each rebuild. updateStatus writes to it, so it must exist before any state
     * change; the constructor guarantees this.
     */
    private TextView statusLabel;

    /** Tracks each tool's button so we can highlight the active one. */
    private final Map<Tool, LinearLayout> toolButtons = new HashMap<>();

    /** Color swatches keyed by hex string for quick lookup / highlight. */
    private final Map<String, View> colorChips = new HashMap<>();

    /**
     * May be null. Most preview calls check for that before using it.
     */
    private final GpxMapLayerManager layerManager;

    /**
     * NONE is the idle state: onMapTap returns false, so the host handles the tap.
     */
    private Tool activeTool = Tool.NONE;
    /**
     * Always one of the PALETTE hex strings. It is sent as the drawing color on save and parsed by
     * parseColor for previews. It survives tool changes and theme rebuilds.
     */
    private String activeColor = PALETTE[0];

    /**
     * Points of the shape being drawn. A marker has one; a polyline or polygon has its vertices in
     * tap order; a rectangle has two corners; a circle has its center, then an edge point. For
     * rectangles and circles the list is filled only on the second tap, so a size of two means
     * both taps are done.
     */
    private final List<GeoPoint> inProgress = new ArrayList<>();
    /**
     * First rectangle corner, held between the two taps. Null means the next tap sets the first
     * corner, and updateStatus uses it to pick the prompt text.
     */
    private GeoPoint rectCorner1;
    /**
     * Circle center, held between the two taps. It works like rectCorner1, including choosing the
     * status prompt.
     */
    private GeoPoint circleCenter;

    /** Cached drawings for delete mode hit-testing. Set by the host. */
    private List<HubGroupDrawing> existingDrawings = new ArrayList<>();

    /**
     * Optional; every callback site checks it for null.
     */
    private Listener listener;
    /**
     * Created on first use and then reused by both the metadata dialog and the delete
     * confirmation. The button handlers dismiss through this same instance.
     */
    private Dialogs drawingsDialogs;
    /**
     * Set by start and stop. Both map handlers return false while it is false.
     */
    private boolean active = false;

    /**
     * NONE is set by start, by stop and after a successful save. Each other value has its own
     * button, created in createLayout.
     */
    public enum Tool {
        NONE,
        /**
         * Single tap → persists a {@code marker} drawing. The metadata
         * dialog is required (title mandatory).
         */
        MARKER,
        /**
         * Each tap adds a vertex, and a long press or undo removes the last one. Saving needs at
         * least two vertices.
         */
        POLYLINE,
        /**
         * Works the same as POLYLINE, but the preview is drawn closed and the saved type is
         * "polygon".
         */
        POLYGON,
        /**
         * The two corner taps are saved as north/south/east/west bounds.
         */
        RECTANGLE,
        /**
         * Saved as the center point plus a radius in meters, measured from the center to the
         * second tap.
         */
        CIRCLE,
        /**
         * Each tap looks for a nearby drawing and asks before removing it.
         */
        DELETE
    }

    /**
     * onDrawingSaved fires only after the server confirms a save. onDrawingDeleted receives the
     * numeric id as a string. onDismiss follows the close button, after stop() has run.
     */
    public interface Listener {
        void onDrawingSaved(HubGroupDrawing drawing);
        void onDrawingDeleted(String drawingId);
        void onDismiss();
    }

    /**
     * (Re)loads the live theme colors from {@link AppTheme}. Must be called
     * before the first {@link #createLayout()} call and again on theme flip
     * before re-creating the view tree.
     */
    private void loadThemeColors() {
        // Each value comes from AppTheme.dyn, given a fixed color and a live theme value. Some
        // combine a fixed alpha byte with the theme's RGB by OR-ing the two.
        COLOR_BG       = AppTheme.dyn(0xEE1E1E2E, 0xEE000000 | AppTheme.surfaceRgb());
        COLOR_TEXT     = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_DIM      = AppTheme.dyn(0xB0FFFFFF, 0xB0000000 | AppTheme.textPrimaryRgb());
        COLOR_BTN_BG   = AppTheme.dyn(0xFF2A2A3A, AppTheme.surfaceVariant());
        COLOR_CHIP_RING = AppTheme.dyn(0xFFFFFFFF, AppTheme.textMuted());
    }

    public hub_group_drawings_toolbar(Context context,
                                      HubApiService apiService,
                                      String groupId,
                                      GpxMapLayerManager layerManager) {
        this.context = context;
        this.apiService = apiService;
        this.groupId = groupId;
        this.layerManager = layerManager;

        // Colors must be loaded first, because createLayout bakes the COLOR_* fields into the
        // drawables it creates.
        loadThemeColors();
        // The root comes back hidden; start() shows it.
        this.rootView = createLayout();
    }

    public void setListener(Listener listener) { this.listener = listener; }
    /**
     * Returns the same view for the toolbar's whole lifetime, even across theme changes.
     */
    public View getView() { return rootView; }

    /** {@inheritDoc} */
    @Override
    public void applyTheme() {
        // Nothing to rebuild when no view tree exists.
        if (rootView == null) return;
        // Re-pull live AppTheme colors and rebuild the layout.
        loadThemeColors();
        // The maps are cleared so that they hold only views from the new tree. A rebuild also
        // discards any shape in progress, because the final setActiveTool call resets the geometry
        // and clears the preview.
        rootView.removeAllViews();
        toolButtons.clear();
        colorChips.clear();
        // Also points toolbarColumn and statusLabel at new views. Only the children are moved
        // over, so rootView keeps its own visibility and layout params.
        FrameLayout fresh = createLayout();
        // Move children from the freshly built root back into the existing
        // rootView so the rest of the app keeps the same view reference.
        while (fresh.getChildCount() > 0) {
            // A view must be removed from its old parent before it can be added to another. Index
            // 0 is read each time because each removal shifts the rest down.
            View c = fresh.getChildAt(0);
            fresh.removeView(c);
            rootView.addView(c);
        }
        // Restore the previously active tool's visual state.
        setActiveTool(activeTool);
    }

    public boolean isActive() { return active; }
    public Tool getActiveTool() { return activeTool; }

    /** Updates the cached list of drawings used for delete-mode hit testing. */
    public void setExistingDrawings(List<HubGroupDrawing> drawings) {
        // Null becomes an empty list, so findNearestDrawing can loop without a check. The host's
        // list is stored as given, so later changes the host makes to it are seen in delete mode.
        this.existingDrawings = (drawings == null) ? new ArrayList<>() : drawings;
    }

    /**
     * Each session starts visible, idle, with no tool selected and no geometry.
     */
    public void start() {
        active = true;
        rootView.setVisibility(View.VISIBLE);
        resetGeometry();
        setActiveTool(Tool.NONE);
        updateStatus();
    }

    /**
     * Clears the preview before hiding. The close button calls this before notifying the listener.
     */
    public void stop() {
        active = false;
        if (layerManager != null) layerManager.clearDrawingPreview();
        rootView.setVisibility(View.GONE);
        resetGeometry();
        setActiveTool(Tool.NONE);
    }

    /**
     * Handles a single tap on the map. Returns {@code true} when the toolbar
     * consumed the event.
     */
    public boolean onMapTap(GeoPoint point) {
        // Returning false lets the host handle the tap itself.
        if (!active || point == null) return false;
        switch (activeTool) {
            // Replaces any previous point, so a marker has exactly one point. If the dialog is
            // cancelled, the point and preview stay, and the next tap replaces them.
            case MARKER:
                inProgress.clear();
                inProgress.add(point);
                if (layerManager != null) {
                    layerManager.setDrawingPreviewMarker(point, parseColor());
                }
                promptForMetadataAndSave();
                return true;

            // Each tap appends a vertex. The preview is redrawn even with a single point, and the
            // boolean closes the outline for polygons.
            case POLYLINE:
            case POLYGON:
                inProgress.add(point);
                if (layerManager != null) {
                    layerManager.setDrawingPreviewPolyline(
                            inProgress, parseColor(), activeTool == Tool.POLYGON);
                }
                updateStatus();
                return true;

            // The first tap only stores the corner. Later taps each replace the second corner,
            // because rectCorner1 stays set: tapping A, then B, then C leaves inProgress as [A,
            // C].
            case RECTANGLE:
                if (rectCorner1 == null) {
                    rectCorner1 = point;
                    updateStatus();
                } else {
                    if (layerManager != null) {
                        layerManager.setDrawingPreviewRectangle(rectCorner1, point, parseColor());
                    }
                    inProgress.clear();
                    inProgress.add(rectCorner1);
                    inProgress.add(point);
                    updateStatus();
                }
                return true;

            // Like the rectangle, later taps replace the edge point. A zero radius (tapping the
            // center twice) skips the preview, but both points are still stored, so ✓ accepts it.
            case CIRCLE:
                if (circleCenter == null) {
                    circleCenter = point;
                    updateStatus();
                } else {
                    double r = GpxMapLayerManager.distanceMeters(circleCenter, point);
                    if (r > 0 && layerManager != null) {
                        layerManager.setDrawingPreviewCircle(circleCenter, r, parseColor());
                    }
                    inProgress.clear();
                    inProgress.add(circleCenter);
                    inProgress.add(point);
                    updateStatus();
                }
                return true;

            // The tap is consumed even when nothing is hit, so the host does not also act on it.
            case DELETE:
                tryDeleteNearestDrawing(point);
                return true;

            case NONE:
            default:
                return false;
        }
    }

    /**
     * Only polyline and polygon respond; other tools return false. Unlike the tap path, the layer
     * manager is used here without a null check.
     */
    public boolean onMapLongPress(GeoPoint point) {
        if (!active) return false;
        // Long-press undo for polyline / polygon — removes the last vertex.
        if (activeTool == Tool.POLYLINE || activeTool == Tool.POLYGON) {
            if (!inProgress.isEmpty()) {
                inProgress.remove(inProgress.size() - 1);
                // A preview needs two points. With three vertices, one long press leaves two and
                // redraws; a second long press leaves one and clears the preview.
                if (inProgress.size() >= 2) {
                    layerManager.setDrawingPreviewPolyline(inProgress, parseColor(),
                            activeTool == Tool.POLYGON);
                } else {
                    layerManager.clearDrawingPreview();
                }
                updateStatus();
                return true;
            }
        }
        return false;
    }

    // ── UI construction ─────────────────────────────────────────────────

    private boolean isPortrait() {
        // Read on every call, so a rebuild after rotation picks up the new orientation.
        return context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * In portrait it builds a vertical column docked at the left center; in landscape, a
     * horizontal bar docked at the top center. Children are added in order: close, the five shape
     * tools, delete, the color strip, undo, ✓ and the status text. It also fills toolButtons and
     * colorChips and reassigns the view fields.
     */
    private FrameLayout createLayout() {
        FrameLayout root = new FrameLayout(context);
        boolean portrait = isPortrait();

        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                portrait ? (Gravity.START | Gravity.CENTER_VERTICAL)
                        : (Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // The margin goes on the edge the toolbar is docked against.
        if (portrait) rootParams.setMargins(dp(8), 0, 0, 0);
        else          rootParams.setMargins(0, dp(8), 0, 0);
        root.setLayoutParams(rootParams);
        root.setVisibility(View.GONE);

        // Must be assigned before addToolButton runs, because that method appends to this field.
        toolbarColumn = new LinearLayout(context);
        toolbarColumn.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        toolbarColumn.setGravity(Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_BG);
        bg.setCornerRadius(dp(10));
        toolbarColumn.setBackground(bg);
        toolbarColumn.setPadding(dp(6), dp(6), dp(6), dp(6));

        // Close
        toolbarColumn.addView(createIconButton("×", () -> {
            // Stopping first means the preview is cleared and the bar hidden before the host
            // reacts.
            stop();
            if (listener != null) listener.onDismiss();
        }, false));
        // Spacers take their size along the strip's main axis, so one size in dp works for both
        // orientations.
        toolbarColumn.addView(createSpacer(portrait ? 6 : 4));

        // Tools
        toolButtons.put(Tool.MARKER,    addToolButton("▤", Tool.MARKER,    R.string.hub_group_draw_marker));
        // addToolButton adds the button and its trailing spacer. The returned view is stored so
        // setActiveTool can recolor it.
        toolButtons.put(Tool.POLYLINE,  addToolButton("─", Tool.POLYLINE,  R.string.hub_group_draw_polyline));
        toolButtons.put(Tool.POLYGON,   addToolButton("◌", Tool.POLYGON,   R.string.hub_group_draw_polygon));
        toolButtons.put(Tool.RECTANGLE, addToolButton("□", Tool.RECTANGLE, R.string.hub_group_draw_rectangle));
        toolButtons.put(Tool.CIRCLE,    addToolButton("◯", Tool.CIRCLE,    R.string.hub_group_draw_circle));

        toolbarColumn.addView(createSpacer(8));
        // The wider gap before it sets delete apart from the shape tools.
        toolButtons.put(Tool.DELETE, addToolButton("✕", Tool.DELETE, R.string.hub_group_draw_delete));

        toolbarColumn.addView(createSpacer(8));

        // Color swatch strip — pairs of chips per row in portrait so it
        // stays compact. In landscape we let the eight chips run in a single
        // horizontal strip.
        toolbarColumn.addView(createColorStrip(portrait));
        // Separates the color strip from the undo and ✓ buttons.
        toolbarColumn.addView(createSpacer(8));

        // Undo
        toolbarColumn.addView(createIconButton("↺", this::undoLastPoint, false));
        // Small gap between undo and ✓.
        toolbarColumn.addView(createSpacer(4));
        // Confirm / done
        toolbarColumn.addView(createIconButton("✓", this::finalizeDrawing, true));

        toolbarColumn.addView(createSpacer(8));
        // Starts with the idle text; updateStatus replaces it on each state change.
        statusLabel = new TextView(context);
        statusLabel.setTextColor(COLOR_DIM);
        statusLabel.setTextSize(DisplayUtils.sp(14));
        statusLabel.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(statusLabel);
        statusLabel.setGravity(Gravity.CENTER);
        statusLabel.setText(R.string.hub_group_draw_status_idle);

        LinearLayout.LayoutParams statusParams;
        if (portrait) {
            // In portrait a narrow maximum width keeps the column slim, and longer prompts wrap.
            statusLabel.setMaxWidth(dp(130));
            statusParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            statusLabel.setMaxWidth(dp(220));
            statusParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            statusParams.gravity = Gravity.CENTER_VERTICAL;
        }
        statusLabel.setLayoutParams(statusParams);
        toolbarColumn.addView(statusLabel);

        root.addView(toolbarColumn);
        return root;
    }

    private LinearLayout addToolButton(String symbol, Tool tool, int labelRes) {
        // Selecting a tool, even the one already active, goes through setActiveTool, which
        // discards the current geometry. Tapping the active tool again therefore restarts its
        // shape.
        LinearLayout b = createIconButton(symbol, () -> setActiveTool(tool), false);
        // The button shows only a symbol; this label gives it a readable name for accessibility
        // services.
        b.setContentDescription(context.getString(labelRes));
        toolbarColumn.addView(b);
        toolbarColumn.addView(createSpacer(4));
        return b;
    }

    /**
     * Builds a fixed 40×36 dp button holding a centered symbol. isAccent sets only the first
     * background; setActiveTool later replaces the backgrounds of the tool buttons.
     */
    private LinearLayout createIconButton(String symbol, Runnable action, boolean isAccent) {
        LinearLayout b = new LinearLayout(context);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(8), dp(6), dp(8), dp(6));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(isAccent ? COLOR_ACCENT : COLOR_BTN_BG);
        bg.setCornerRadius(dp(6));
        b.setBackground(bg);
        // LinearLayout params, because every caller adds the button to a LinearLayout.
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(36)));
        b.setClickable(true);
        b.setFocusable(true);
        com.renvaren.dmdplayground.utils.DisplayUtils.applyTapFeedback(b);

        TextView tv = new TextView(context);
        tv.setText(symbol);
        tv.setTextColor(COLOR_TEXT);
        tv.setTextSize(DisplayUtils.sp(18));
        tv.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(tv);
        tv.setGravity(Gravity.CENTER);
        b.addView(tv);

        // Clicks simply run the given action; a button holds no state of its own.
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Portrait stacks two-chip lines vertically; landscape puts every chip in one row.
     */
    private LinearLayout createColorStrip(boolean portrait) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);

        int chipSize = dp(20);
        if (portrait) {
            row.setOrientation(LinearLayout.VERTICAL);
            // 8 chips → 4 rows of 2 to keep the column narrow.
            LinearLayout line = null;
            // i=0 creates the first line, which takes chips 0 and 1; i=2 creates the next. Eight
            // entries give four lines. `line` is never null on an odd index, because the even
            // index before it created it.
            for (int i = 0; i < PALETTE.length; i++) {
                if (i % 2 == 0) {
                    line = new LinearLayout(context);
                    line.setOrientation(LinearLayout.HORIZONTAL);
                    row.addView(line);
                }
                line.addView(createColorChip(PALETTE[i], chipSize));
            }
        } else {
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (String hex : PALETTE) {
                row.addView(createColorChip(hex, chipSize));
            }
        }

        // Runs after every chip is registered in colorChips. It replaces each chip's starting ring
        // and, on rebuild, re-marks the selected color.
        highlightColor(activeColor);
        return row;
    }

    /**
     * Builds one round swatch and registers it under its hex string.
     */
    private View createColorChip(String hex, int sizePx) {
        View chip = new View(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // A hex string that fails to parse is drawn in the accent color instead.
        try { bg.setColor(Color.parseColor(hex)); }
        catch (Exception ignored) { bg.setColor(COLOR_ACCENT); }
        // This starting ring is replaced once highlightColor runs at the end of createColorStrip.
        bg.setStroke(dp(1), 0xFFFFFFFF);
        chip.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizePx, sizePx);
        lp.setMargins(dp(3), dp(3), dp(3), dp(3));
        chip.setLayoutParams(lp);
        chip.setClickable(true);
        DisplayUtils.applyTapFeedback(chip);
        // Changing the color keeps the current tool and geometry.
        chip.setOnClickListener(v -> setActiveColor(hex));
        // Keyed by hex string, so a repeated palette entry would leave only its last chip here.
        colorChips.put(hex, chip);
        return chip;
    }

    // ── State transitions ───────────────────────────────────────────────

    private void setActiveTool(Tool tool) {
        // Every tool switch, even to the same tool, drops the geometry and preview before the new
        // tool takes effect.
        resetGeometry();
        if (layerManager != null) layerManager.clearDrawingPreview();
        this.activeTool = tool;

        // Each button gets a new background. Only the one matching the tool is accented, so NONE
        // leaves all of them neutral.
        for (Map.Entry<Tool, LinearLayout> e : toolButtons.entrySet()) {
            LinearLayout b = e.getValue();
            if (b == null) continue;
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(e.getKey() == tool ? COLOR_ACCENT : COLOR_BTN_BG);
            bg.setCornerRadius(dp(6));
            b.setBackground(bg);
        }
        updateStatus();
    }

    /**
     * Only the color changes; the points already tapped stay.
     */
    private void setActiveColor(String hex) {
        this.activeColor = hex;
        highlightColor(hex);
        // Recolor preview if we have one in flight.
        redrawPreview();
    }

    /**
     * Each chip's drawable is rebuilt: the matching chip gets a 3 dp accent ring, the others a 1
     * dp theme ring. A hex string with no chip leaves every chip unmarked.
     */
    private void highlightColor(String hex) {
        for (Map.Entry<String, View> e : colorChips.entrySet()) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            try { bg.setColor(Color.parseColor(e.getKey())); }
            catch (Exception ignored) { bg.setColor(COLOR_ACCENT); }
            boolean isActive = e.getKey().equals(hex);
            bg.setStroke(dp(isActive ? 3 : 1), isActive ? COLOR_ACCENT : COLOR_CHIP_RING);
            e.getValue().setBackground(bg);
        }
    }

    /**
     * Draws only from inProgress, so a rectangle or circle with just its first tap shows nothing.
     * A polyline needs two points here, while onMapTap previews from one.
     */
    private void redrawPreview() {
        if (layerManager == null) return;
        switch (activeTool) {
            case POLYLINE:
            case POLYGON:
                if (inProgress.size() >= 2) {
                    layerManager.setDrawingPreviewPolyline(
                            inProgress, parseColor(), activeTool == Tool.POLYGON);
                }
                break;
            // Reads both corners from inProgress, not from rectCorner1.
            case RECTANGLE:
                if (inProgress.size() == 2) {
                    layerManager.setDrawingPreviewRectangle(
                            inProgress.get(0), inProgress.get(1), parseColor());
                }
                break;
            case CIRCLE:
                if (inProgress.size() == 2) {
                    double r = GpxMapLayerManager.distanceMeters(
                            inProgress.get(0), inProgress.get(1));
                    if (r > 0) layerManager.setDrawingPreviewCircle(
                            inProgress.get(0), r, parseColor());
                }
                break;
            case MARKER:
                if (!inProgress.isEmpty()) {
                    layerManager.setDrawingPreviewMarker(inProgress.get(0), parseColor());
                }
                break;
            default:
                break;
        }
    }

    /**
     * A rectangle or circle has only its two taps, so undo restarts it completely. For marker,
     * delete or no tool, only the status text is refreshed. Like the long-press path, this uses
     * the layer manager without a null check.
     */
    private void undoLastPoint() {
        if (activeTool == Tool.POLYLINE || activeTool == Tool.POLYGON) {
            if (!inProgress.isEmpty()) {
                inProgress.remove(inProgress.size() - 1);
                if (inProgress.size() >= 2) {
                    layerManager.setDrawingPreviewPolyline(
                            inProgress, parseColor(), activeTool == Tool.POLYGON);
                } else {
                    layerManager.clearDrawingPreview();
                }
            }
        } else if (activeTool == Tool.RECTANGLE || activeTool == Tool.CIRCLE) {
            // Clearing rectCorner1 and circleCenter sends the status prompt back to "first point".
            resetGeometry();
            layerManager.clearDrawingPreview();
        }
        updateStatus();
    }

    /**
     * Checks that enough points exist before opening the dialog; the save itself happens in the
     * dialog.
     */
    private void finalizeDrawing() {
        // The finalize button opens the per-tool metadata dialog (see
        // {@link #promptForMetadataAndSave()}); saving happens from there so
        // users can attach a title / description before POSTing the payload.
        switch (activeTool) {
            case MARKER:
                // Marker opens its dialog on tap; the ✓ only shows a hint.
                DMDApplication.popToast(context.getString(R.string.hub_group_draw_marker_hint));
                break;
            case POLYLINE:
            case POLYGON:
                // For example, after a single polyline tap the size is 1, so a toast appears and
                // no dialog opens.
                if (inProgress.size() < 2) {
                    DMDApplication.popToast(context.getString(R.string.hub_group_draw_need_points));
                    return;
                }
                promptForMetadataAndSave();
                break;
            case RECTANGLE:
            case CIRCLE:
                // The size is two only after the second tap, so one tap is refused.
                if (inProgress.size() != 2) {
                    DMDApplication.popToast(context.getString(R.string.hub_group_draw_need_two_points));
                    return;
                }
                promptForMetadataAndSave();
                break;
            // No tool and delete mode ignore ✓.
            default:
                break;
        }
    }

    // ── Save metadata dialog ────────────────────────────────────────────

    /**
     * Pops a themed overlay asking for a title and description before the
     * payload is POSTed to the server. Cancel returns to draw mode without
     * clearing geometry; Save forwards the strings to
     * {@link HubApiService#saveGroupDrawing}. The marker tool requires a
     * non-empty title.
     */
    private void promptForMetadataAndSave() {
        // Read once here and captured by the Save handler below.
        boolean requireTitle = (activeTool == Tool.MARKER);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(4), 0, dp(4));

        final EditText titleInput = new DmdEditText(context);
        titleInput.setHint(requireTitle ? R.string.hub_group_draw_title_hint_required
                : R.string.hub_group_draw_title_hint_optional);
        titleInput.setHintTextColor(AppTheme.dyn(0xB3FFFFFF, AppTheme.textMuted()));
        titleInput.setTextColor(COLOR_TEXT);
        titleInput.setTextSize(DisplayUtils.sp(15));
        titleInput.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(titleInput);
        // Single-line title input with sentence capitalization.
        titleInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        titleInput.setSingleLine(true);
        titleInput.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable titleBg = new GradientDrawable();
        titleBg.setColor(COLOR_BTN_BG);
        titleBg.setCornerRadius(dp(8));
        titleInput.setBackground(titleBg);
        body.addView(titleInput);

        View gap = new View(context);
        gap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(8)));
        body.addView(gap);

        final EditText descInput = new DmdEditText(context);
        descInput.setHint(R.string.hub_group_draw_description_hint);
        descInput.setHintTextColor(AppTheme.dyn(0xB3FFFFFF, AppTheme.textMuted()));
        descInput.setTextColor(COLOR_TEXT);
        descInput.setTextSize(DisplayUtils.sp(15));
        descInput.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(descInput);
        descInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The description grows from two to four visible lines.
        descInput.setMinLines(2);
        descInput.setMaxLines(4);
        descInput.setGravity(Gravity.TOP | Gravity.START);
        descInput.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable descBg = new GradientDrawable();
        descBg.setColor(COLOR_BTN_BG);
        descBg.setCornerRadius(dp(8));
        descInput.setBackground(descBg);
        body.addView(descInput);

        // The same Dialogs instance is reused for the metadata dialog and the delete confirmation.
        if (drawingsDialogs == null) {
            drawingsDialogs = new Dialogs(context);
        }

        // Cancel only closes the dialog. The geometry and preview stay, so the user can keep
        // editing and press ✓ again.
        TextView cancelBtn = StandardButton.create(context,
                context.getString(android.R.string.cancel),
                0xB3FFFFFF,
                v -> drawingsDialogs.dismiss());
        TextView saveBtn = StandardButton.create(context,
                context.getString(R.string.hub_group_draw_save),
                COLOR_ACCENT,
                v -> {
                    // Both fields are trimmed, so a title made only of spaces counts as empty. An
                    // empty title is allowed for every tool except marker.
                    String title = titleInput.getText().toString().trim();
                    String description = descInput.getText().toString().trim();
                    if (requireTitle && title.isEmpty()) {
                        DMDApplication.popToast(context.getString(
                                R.string.hub_group_draw_title_required));
                        return;
                    }
                    // The dialog closes before the request is sent. If the request fails, the
                    // geometry stays, but the dialog does not reopen.
                    drawingsDialogs.dismiss();
                    submitSave(title, description);
                });

        // The color list matches the button list in order: cancel, then save.
        drawingsDialogs.showCenteredCustomOverlay(
                rootView,
                context.getString(titleForCurrentTool()),
                body,
                Arrays.asList(cancelBtn, saveBtn),
                Arrays.asList(0xB3FFFFFF, COLOR_ACCENT),
                null,
                true);
    }

    /** Returns the localised dialog header for the in-flight tool. */
    private int titleForCurrentTool() {
        // Only NONE and DELETE use the fallback string, and no dialog is opened for those tools.
        switch (activeTool) {
            case MARKER:    return R.string.hub_group_draw_marker;
            case POLYLINE:  return R.string.hub_group_draw_polyline;
            case POLYGON:   return R.string.hub_group_draw_polygon;
            case RECTANGLE: return R.string.hub_group_draw_rectangle;
            case CIRCLE:    return R.string.hub_group_draw_circle;
            default:        return R.string.hub_group_draw_title_hint_optional;
        }
    }

    /**
     * Builds the wire-format payload for the in-flight drawing and POSTs it
     * to the server. Called from the metadata dialog's Save button.
     */
    private void submitSave(String title, String description) {
        // Reads activeTool and inProgress at the moment Save is pressed.
        String drawingType;
        String drawingData;
        try {
            switch (activeTool) {
                // Example payload: {"lat":..., "lng":...} built from the single tapped point.
                case MARKER: {
                    GeoPoint p = inProgress.get(0);
                    drawingType = "marker";
                    JSONObject d = new JSONObject();
                    d.put("lat", p.getLatitude());
                    d.put("lng", p.getLongitude());
                    drawingData = d.toString();
                    break;
                }
                case POLYLINE:
                case POLYGON: {
                    // An array of {lat, lng} objects in tap order. The polygon is not closed by
                    // repeating its first point.
                    drawingType = activeTool == Tool.POLYLINE ? "polyline" : "polygon";
                    JSONArray pts = new JSONArray();
                    for (GeoPoint p : inProgress) {
                        JSONObject pt = new JSONObject();
                        pt.put("lat", p.getLatitude());
                        pt.put("lng", p.getLongitude());
                        pts.put(pt);
                    }
                    drawingData = pts.toString();
                    break;
                }
                case RECTANGLE: {
                    GeoPoint a = inProgress.get(0);
                    GeoPoint b = inProgress.get(1);
                    drawingType = "rectangle";
                    JSONObject d = new JSONObject();
                    // Normalizes the corners whatever the tap order. Taps at (10, 20) and (5, 25)
                    // give north 10, south 5, east 25 and west 20.
                    double north = Math.max(a.getLatitude(), b.getLatitude());
                    double south = Math.min(a.getLatitude(), b.getLatitude());
                    double east  = Math.max(a.getLongitude(), b.getLongitude());
                    double west  = Math.min(a.getLongitude(), b.getLongitude());
                    d.put("north", north);
                    d.put("south", south);
                    d.put("east",  east);
                    d.put("west",  west);
                    drawingData = d.toString();
                    break;
                }
                case CIRCLE: {
                    GeoPoint c = inProgress.get(0);
                    GeoPoint e = inProgress.get(1);
                    // The radius is recomputed from the two stored points, in meters.
                    double radius = GpxMapLayerManager.distanceMeters(c, e);
                    drawingType = "circle";
                    JSONObject d = new JSONObject();
                    d.put("lat", c.getLatitude());
                    d.put("lng", c.getLongitude());
                    d.put("radius", radius);
                    drawingData = d.toString();
                    break;
                }
                // No tool or delete mode: nothing is sent.
                default:
                    return;
            }
        } catch (Exception e) {
            // A JSON or indexing error shows a toast and keeps the geometry.
            Log.e(TAG, "Failed to build drawing payload", e);
            DMDApplication.popToast(context.getString(R.string.hub_group_draw_save_failed));
            return;
        }

        // The color is sent as the palette hex string, not as the parsed int.
        apiService.saveGroupDrawing(groupId, drawingType, drawingData, activeColor,
                title, description, null,
                new HubApiService.GroupDrawingCallback() {
                    @Override
                    public void onSuccess(HubGroupDrawing drawing) {
                        // On success the geometry and preview are cleared, the tool returns to
                        // none, and the host receives the saved drawing.
                        DMDApplication.popToast(context.getString(R.string.hub_group_draw_saved));
                        resetGeometry();
                        if (layerManager != null) layerManager.clearDrawingPreview();
                        // Reset back to no-tool so subsequent taps no-op.
                        setActiveTool(Tool.NONE);
                        if (listener != null) listener.onDrawingSaved(drawing);
                    }

                    @Override
                    public void onError(String message) {
                        // On error the server message is shown, and the tool, geometry and preview
                        // remain, so ✓ can retry.
                        DMDApplication.popToast(message);
                    }
                });
    }

    /**
     * Erases the closest drawing to {@code tap} within a 150m tolerance.
     * Shows a destructive confirmation overlay before firing the DELETE
     * request.
     */
    private void tryDeleteNearestDrawing(GeoPoint tap) {
        // No hit and no permission each end with a toast before any dialog opens.
        HubGroupDrawing best = findNearestDrawing(tap);
        if (best == null) {
            DMDApplication.popToast(context.getString(R.string.hub_group_draw_no_hit));
            return;
        }
        // The permission flag comes from the cached drawing, not from a server call.
        if (!best.isCanDelete()) {
            DMDApplication.popToast(context.getString(R.string.hub_group_draw_no_permission));
            return;
        }

        final HubGroupDrawing target = best;
        // An untitled drawing is named by its type, so an untitled circle is labeled "circle".
        String label = best.getTitle() != null && !best.getTitle().isEmpty()
                ? best.getTitle()
                : best.getDrawingType();
        if (drawingsDialogs == null) {
            drawingsDialogs = new Dialogs(context);
        }
        drawingsDialogs.showDestructiveConfirm(
                rootView,
                context.getString(R.string.hub_group_draw_delete_confirm_title),
                context.getString(R.string.hub_group_draw_delete_confirm, label),
                context.getString(R.string.hub_group_draw_delete),
                () -> {
                    int drawingId;
                    // The model holds the id as a string but the API takes an int. "42" becomes
                    // 42; a non-numeric id becomes 0 and is refused below, so no request is sent.
                    try { drawingId = Integer.parseInt(target.getId()); }
                    catch (NumberFormatException e) { drawingId = 0; }
                    if (drawingId <= 0) {
                        DMDApplication.popToast(context.getString(R.string.hub_group_draw_save_failed));
                        return;
                    }
                    final int finalId = drawingId;
                    apiService.deleteGroupDrawing(groupId, drawingId, new HubApiService.SimpleCallback() {
                        @Override
                        public void onSuccess(String message) {
                            DMDApplication.popToast(message);
                            // The id is passed on as the parsed int turned back into a string. The
                            // cached list is not changed here; it changes only through
                            // setExistingDrawings.
                            if (listener != null) listener.onDrawingDeleted(String.valueOf(finalId));
                        }

                        @Override
                        public void onError(String message) {
                            DMDApplication.popToast(message);
                        }
                    });
                });
    }

    /** Returns the drawing closest to {@code tap} or {@code null} if none is within the hit radius. */
    private HubGroupDrawing findNearestDrawing(GeoPoint tap) {
        // Only drawings within 150 m of the tap can match. With drawings at 40 m and 120 m, the 40
        // m one wins; with one at 200 m only, the result is null.
        final double toleranceMeters = 150.0;
        HubGroupDrawing best = null;
        double bestMeters = Double.MAX_VALUE;
        for (HubGroupDrawing d : existingDrawings) {
            double dist = drawingDistance(d, tap);
            // The strict comparison keeps the earlier of two equally close drawings. Unsupported
            // types return MAX_VALUE, which fails the tolerance check.
            if (dist < bestMeters && dist <= toleranceMeters) {
                bestMeters = dist;
                best = d;
            }
        }
        return best;
    }

    /**
     * Best-effort distance (meters) from {@code tap} to the drawing's
     * geometry. Returns {@link Double#MAX_VALUE} for unsupported types so
     * the caller skips them.
     */
    private double drawingDistance(HubGroupDrawing drawing, GeoPoint tap) {
        // Any exception, including a null type reaching the switch, is turned into MAX_VALUE.
        try {
            String type = drawing.getDrawingType();
            String data = drawing.getDrawingData();
            if (data == null || data.isEmpty()) return Double.MAX_VALUE;
            switch (type) {
                case "marker":
                // A circle is measured to its center, not its rim. A tap on the edge of a 500 m
                // circle is about 500 m away and is not hit.
                case "circle": {
                    JSONObject obj = new JSONObject(data);
                    // A missing lat or lng is read as 0.
                    GeoPoint p = new GeoPoint(obj.optDouble("lat", 0), obj.optDouble("lng", 0));
                    return GpxMapLayerManager.distanceMeters(p, tap);
                }
                case "polyline":
                case "polygon": {
                    // Measures to the nearest vertex, not the nearest segment. An empty array
                    // returns MAX_VALUE.
                    JSONArray arr = new JSONArray(data);
                    double best = Double.MAX_VALUE;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jp = arr.optJSONObject(i);
                        if (jp == null) continue;
                        GeoPoint p = new GeoPoint(jp.optDouble("lat", 0), jp.optDouble("lng", 0));
                        double d = GpxMapLayerManager.distanceMeters(p, tap);
                        if (d < best) best = d;
                    }
                    return best;
                }
                case "rectangle": {
                    JSONObject obj = new JSONObject(data);
                    double north = obj.optDouble("north", 0);
                    double south = obj.optDouble("south", 0);
                    double east  = obj.optDouble("east", 0);
                    double west  = obj.optDouble("west", 0);
                    // A tap inside the box counts as distance 0.
                    if (tap.getLatitude() >= south && tap.getLatitude() <= north
                            && tap.getLongitude() >= west && tap.getLongitude() <= east) {
                        return 0d;
                    }
                    // Clamp the tap into the box to get the nearest point on its edge.
                    double nearestLat = Math.max(south, Math.min(north, tap.getLatitude()));
                    double nearestLng = Math.max(west, Math.min(east, tap.getLongitude()));
                    GeoPoint nearest = new GeoPoint(nearestLat, nearestLng);
                    return GpxMapLayerManager.distanceMeters(nearest, tap);
                }
                default:
                    return Double.MAX_VALUE;
            }
        } catch (Exception e) {
            // Malformed JSON lands here and the drawing is skipped.
            return Double.MAX_VALUE;
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    private void resetGeometry() {
        // The preview is left untouched; callers clear it separately when needed.
        inProgress.clear();
        rectCorner1 = null;
        circleCenter = null;
    }

    /**
     * The rectangle and circle prompts depend on whether the first tap has been stored.
     * statusLabel must already exist.
     */
    private void updateStatus() {
        int resId;
        switch (activeTool) {
            case MARKER:    resId = R.string.hub_group_draw_status_marker; break;
            case POLYLINE:  resId = R.string.hub_group_draw_status_polyline; break;
            case POLYGON:   resId = R.string.hub_group_draw_status_polygon; break;
            case RECTANGLE:
                resId = (rectCorner1 == null)
                        ? R.string.hub_group_draw_status_rect_first
                        : R.string.hub_group_draw_status_rect_second;
                break;
            case CIRCLE:
                resId = (circleCenter == null)
                        ? R.string.hub_group_draw_status_circle_first
                        : R.string.hub_group_draw_status_circle_second;
                break;
            case DELETE:    resId = R.string.hub_group_draw_status_delete; break;
            case NONE:
            default:        resId = R.string.hub_group_draw_status_idle; break;
        }
        statusLabel.setText(resId);
    }

    /**
     * Falls back to the accent color if activeColor cannot be parsed.
     */
    private int parseColor() {
        try { return Color.parseColor(activeColor); }
        catch (Exception e) { return COLOR_ACCENT; }
    }

    /**
     * Reads the orientation on each call, so it matches the orientation createLayout used. It has
     * thickness along the strip and spans the full width across it.
     */
    private View createSpacer(int sizeDp) {
        View spacer = new View(context);
        boolean isPortrait = isPortrait();
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                isPortrait ? LinearLayout.LayoutParams.MATCH_PARENT : dp(sizeDp),
                isPortrait ? dp(sizeDp) : LinearLayout.LayoutParams.MATCH_PARENT));
        return spacer;
    }

    /**
     * Converts dp to pixels through DisplayUtils.
     */
    private int dp(int dp) { return DisplayUtils.dp(dp); }
}
