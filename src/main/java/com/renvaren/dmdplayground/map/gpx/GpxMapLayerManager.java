package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.HubGroupDrawing;
import com.renvaren.dmdplayground.hub.groups.HubGroupMember;
import com.renvaren.dmdplayground.map.views.CurveIconGenerator;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.MemoryGuard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.oscim.theme.styles.LineStyle;

/**
 * Draws GPX files on the VTM map: every visible track segment and route as a line, route
 * points and waypoints as pins (waypoint icons from {@link GpxSymbolUtils}, optional name
 * labels that give way to plain pins once the visible map is wider than the rider's limit),
 * all with the GPX appearance settings of the active profile (line thickness and opacity, pin
 * size, label size), and, when the rider has them on, arrows where a track comes back over
 * itself. Recordings take the recorder's line settings instead (opacity, dashed).
 *
 * <p>It also owns the overlays the map layer manager orders explicitly: the live recording
 * path (the last segment of a recording file), the navigation lines (navigation files and the
 * Track-Nav routed window), the line-tap layer with its measure highlight, the riding-group
 * member markers, the group's drawings with the drawing preview and the Track-Nav curve marker.</p>
 */
public class GpxMapLayerManager {

    private static final String TAG = "GpxMapLayerManager";

    /**
     * "Hide waypoint labels when zoomed out" ladder: labels show while the visible map is at most
     * this many km wide. Indexed by the pref {@code gpx_waypoint_label_hide_idx}.
     */
    public static final int[] WAYPOINT_LABEL_HIDE_DISTANCES_KM = {1, 2, 3, 5, 8, 10, 15, 20, 30, 50, 100};

    private static final String PREFS_NAME = "DMDPlayground";
    private static final String KEY_LINE_THICKNESS = "gpx_line_thickness";
    private static final String KEY_LINE_OPACITY = "gpx_line_opacity";
    private static final String KEY_WAYPOINT_SIZE = "gpx_waypoint_size";
    private static final String KEY_SHOW_WAYPOINT_LABELS = "gpx_show_waypoint_labels";
    private static final String KEY_WAYPOINT_LABEL_SIZE = "gpx_waypoint_label_size_percent";
    private static final String KEY_WAYPOINT_LABEL_HIDE_IDX = "gpx_waypoint_label_hide_idx";
    private static final String KEY_SHOW_ROUTE_POINTS = "gpx_show_route_points";
    private static final String KEY_SHOW_OVERLAP_ARROWS = "gpx_show_overlap_arrows";
    private static final String KEY_ARROW_SIZE = "gpx_arrow_size_percent";
    private static final String KEY_TRACK_NAV_MODE = "gpx_track_navigation_mode";
    private static final String KEY_TRACK_NAV_FLASH = "gpx_track_nav_curve_alert_flash";
    private static final String KEY_TRACK_NAV_VOICE = "gpx_track_nav_curve_alert_voice";

    private static final float DEFAULT_THICKNESS = 5f;
    private static final int DEFAULT_OPACITY = 100;
    private static final int DEFAULT_WAYPOINT_SIZE = 44;
    private static final int DEFAULT_LABEL_SIZE = 100;
    private static final int DEFAULT_HIDE_LABELS_IDX = 3;

    private static final int DASH_LENGTH_DP = 12;

    /** {@link TrackNavigationManager#MODE_OFF} and {@link TrackNavigationManager#MODE_HYBRID}. */
    private static final int TRACK_NAV_MODE_OFF = 0;
    private static final int TRACK_NAV_MODE_HYBRID = 3;

    /** Mean earth radius used for great-circle distances, metres. */
    private static final double EARTH_RADIUS_M = 6371008.8;

    private static final int TRACK_NAV_ROUTE_COLOR = 0xFF00B4FF;
    private static final int MEASURE_COLOR = 0xFFFFEB3B;
    private static final int ROUTE_POINT_COLOR = 0xFFFFFFFF;
    private static final int GROUP_MEMBER_COLOR = 0xFF2F80ED;
    private static final int GROUP_HELP_COLOR = 0xFFFF4136;
    private static final int CURVE_MARKER_SIZE_DP = 48;
    private static final int OVERLAP_ARROW_SIZE_DP = 22;
    /**
     * Two stretches of one track within {@link OverlapDetector#INTERSECTION_RADIUS_M} of each
     * other count as the track coming back over itself only when this far apart along it.
     */
    private static final double OVERLAP_MIN_ALONG_TRACK_M = 500.0;
    private static final int DRAWING_LINE_WIDTH_DP = 3;
    private static final int CIRCLE_SEGMENTS = 64;
    /** Taps this close to a line (screen distance) hit it. */
    private static final int LINE_TAP_TOLERANCE_DP = 24;

    private final Context context;
    private final Map vtmMap;
    private final SharedPreferences prefs;
    /** The recorder's settings, whose line settings (SettingsCatalog gpx.recording.line) recordings take. */
    private final SharedPreferences recorderPrefs;

    /** Layers drawn for one GPX file. */
    private static final class FileLayers {
        final GpxFile file;
        final List<PathLayer> lines = new ArrayList<>();
        ItemizedLayer markers;
        /** Waypoint items with both of their symbols, for the label show/hide swap. */
        final List<WaypointMarker> waypoints = new ArrayList<>();

        FileLayers(GpxFile file) {
            this.file = file;
        }
    }

    private static final class WaypointMarker {
        final MarkerItem item;
        final MarkerSymbol plain;
        final MarkerSymbol labelled;

        WaypointMarker(MarkerItem item, MarkerSymbol plain, MarkerSymbol labelled) {
            this.item = item;
            this.plain = plain;
            this.labelled = labelled;
        }
    }

    private final LinkedHashMap<String, FileLayers> fileLayers = new LinkedHashMap<>();

    private final GpxLineTapLayer lineTapLayer;
    private final List<Layer> measureOverlayLayers = new ArrayList<>();
    private PathLayer recordingPathLayer;
    private ItemizedLayer groupMemberMarkerLayer;

    private PathLayer trackNavRouteLayer;
    private ItemizedLayer trackNavCurveLayer;

    private PathLayer drawingPreviewPath;
    private ItemizedLayer drawingPreviewMarker;
    private final List<Layer> groupDrawingLayers = new ArrayList<>();

    /** Whether labelled waypoint symbols are in use; null until the first map event. */
    private Boolean labelsShown;

    private final Map.UpdateListener labelZoomListener = this::onMapEvent;

    public GpxMapLayerManager(Context context, Map vtmMap) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.vtmMap = vtmMap;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.recorderPrefs = this.context.getSharedPreferences(GpxRecordingManager.PREFS_NAME, Context.MODE_PRIVATE);
        this.lineTapLayer = new GpxLineTapLayer(vtmMap, this::onLineTap);
        vtmMap.layers().add(lineTapLayer);
        vtmMap.events.bind(labelZoomListener);
    }

    // ===================== GPX FILES =====================

    /**
     * Draw a file, replacing whatever was drawn for its id. Invisible files are only removed.
     * Nothing is added while the heap is nearly exhausted.
     */
    public void addFileToMap(GpxFile file) {
        if (file == null || file.getId() == null) return;
        removeFileFromMap(file.getId());
        if (!file.isVisible()) return;
        if (MemoryGuard.check() == MemoryGuard.Level.BLOCK) {
            Log.w(TAG, "Memory critical, skipping addFileToMap: " + file.getName()
                    + " (" + MemoryGuard.headroomMB() + " MB free)");
            return;
        }

        FileLayers fl = new FileLayers(file);
        float width = readFloat(KEY_LINE_THICKNESS, DEFAULT_THICKNESS) * CanvasAdapter.getScale();
        int opacity = Math.max(0, Math.min(100, readInt(KEY_LINE_OPACITY, DEFAULT_OPACITY)));
        // A recording's line takes the recorder's opacity and dash.
        boolean dashed = false;
        if (file.isRecording()) {
            String k = scopedKeyFor(recorderPrefs, GpxRecordingManager.KEY_RECORDING_PATH_TRANSPARENCY);
            opacity = k != null ? recorderPrefs.getInt(k, GpxRecordingManager.DEFAULT_RECORDING_PATH_TRANSPARENCY)
                    : GpxRecordingManager.DEFAULT_RECORDING_PATH_TRANSPARENCY;
            k = scopedKeyFor(recorderPrefs, GpxRecordingManager.KEY_RECORDING_PATH_DASHED);
            dashed = k != null && recorderPrefs.getBoolean(k, false);
        }

        for (GpxTrack track : file.getTracks()) {
            if (track == null || !track.isVisible() || track.getSegments() == null) continue;
            String raw = track.getUserColor() != null ? track.getUserColor() : track.getColor();
            int color = withOpacity(GpxColorUtils.getColorInt(raw, GpxImportColorOverride.DEFAULT_TRACK_COLOR), opacity);
            for (List<GpxPoint> seg : track.getSegments()) {
                PathLayer line = newLine(seg, color, width);
                if (line == null) continue;
                if (dashed) line.setStyle(dashedStyle(color, width));
                fl.lines.add(line);
                if (file.isRecording()) recordingPathLayer = line;
            }
        }

        boolean showRoutePoints = readBool(KEY_SHOW_ROUTE_POINTS, true);
        List<MarkerItem> pins = new ArrayList<>();
        for (GpxRoute route : file.getRoutes()) {
            if (route == null || !route.isVisible()) continue;
            String raw = route.getUserColor() != null ? route.getUserColor() : route.getColor();
            int color = withOpacity(GpxColorUtils.getColorInt(raw, GpxImportColorOverride.DEFAULT_ROUTE_COLOR), opacity);
            // A navigation file shows only its calculated line, never the straight legs.
            List<GpxPoint> pts = route.hasCalculatedRoute() ? route.getCalculatedPoints()
                    : (!file.isNavigation() ? route.getPoints() : null);
            PathLayer line = newLine(pts, color, width);
            if (line != null) fl.lines.add(line);
            if (showRoutePoints && !file.isNavigation()) {
                MarkerSymbol dot = new MarkerSymbol(new AndroidBitmap(dotBitmap(color)),
                        MarkerSymbol.HotspotPlace.CENTER, true);
                for (GpxPoint p : route.getEnabledPoints()) {
                    MarkerItem item = new MarkerItem(p.getName(), null, new GeoPoint(p.getLat(), p.getLon()));
                    item.setMarker(dot);
                    pins.add(item);
                }
            }
        }

        addWaypoints(fl, pins);
        if (readBool(KEY_SHOW_OVERLAP_ARROWS, false)) addOverlapArrows(file, pins);

        for (PathLayer line : fl.lines) vtmMap.layers().add(line);
        if (!pins.isEmpty()) {
            fl.markers = new ItemizedLayer(vtmMap, (MarkerSymbol) null);
            fl.markers.addItems(new ArrayList<>(pins));
            vtmMap.layers().add(fl.markers);
        }
        fileLayers.put(file.getId(), fl);
        vtmMap.updateMap(true);
    }

    /** Remove every layer drawn for the file with this id. */
    public void removeFileFromMap(String fileId) {
        if (fileId == null) return;
        FileLayers fl = fileLayers.remove(fileId);
        if (fl == null) return;
        for (PathLayer line : fl.lines) {
            vtmMap.layers().remove(line);
            if (line == recordingPathLayer) recordingPathLayer = null;
        }
        if (fl.markers != null) vtmMap.layers().remove(fl.markers);
        vtmMap.updateMap(true);
    }

    private void addWaypoints(FileLayers fl, List<MarkerItem> pins) {
        boolean labels = readBool(KEY_SHOW_WAYPOINT_LABELS, false);
        int sizePx = Math.round(readInt(KEY_WAYPOINT_SIZE, DEFAULT_WAYPOINT_SIZE) * CanvasAdapter.getScale());
        int labelPercent = readInt(KEY_WAYPOINT_LABEL_SIZE, DEFAULT_LABEL_SIZE);
        boolean labelsNow = labels && labelsWanted(vtmMap.getMapPosition());
        for (GpxWaypoint wp : fl.file.getWaypoints()) {
            if (wp == null || !wp.isVisible()) continue;
            Bitmap icon = pinBitmap(GpxSymbolUtils.getDrawableForSym(wp.getSym()), sizePx);
            if (icon == null) continue;
            MarkerSymbol plain = new MarkerSymbol(new AndroidBitmap(icon), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            MarkerSymbol labelled = plain;
            String name = wp.getName();
            if (labels && name != null && !name.isEmpty()) {
                labelled = labelledSymbol(icon, name, labelPercent);
            }
            MarkerItem item = new MarkerItem(name, wp.getDesc(), new GeoPoint(wp.getLat(), wp.getLon()));
            item.setMarker(labelsNow ? labelled : plain);
            fl.waypoints.add(new WaypointMarker(item, plain, labelled));
            pins.add(item);
        }
    }

    /**
     * Where a visible track comes back over itself, an arrow on each of the two legs shows which
     * way that leg runs (arrow size from the GPX appearance).
     */
    private void addOverlapArrows(GpxFile file, List<MarkerItem> pins) {
        int sizePx = Math.round(OVERLAP_ARROW_SIZE_DP * CanvasAdapter.getScale()
                * readInt(KEY_ARROW_SIZE, 100) / 100f);
        AndroidBitmap arrow = null;
        for (int t = 0; t < file.getTracks().size(); t++) {
            GpxTrack track = file.getTracks().get(t);
            if (track == null || !track.isVisible() || track.getSegments() == null) continue;
            for (List<GpxPoint> seg : track.getSegments()) {
                if (seg == null) continue;
                List<GeoPoint> geo = new ArrayList<>(seg.size());
                for (GpxPoint p : seg) {
                    if (p != null) geo.add(new GeoPoint(p.getLat(), p.getLon()));
                }
                OverlapDetector.TrackGeometry g = new OverlapDetector.TrackGeometry(
                        file.getId(), file.getId() + "#" + t, geo, 0);
                for (OverlapDetector.IntersectionPoint ip : OverlapDetector.detectSelfIntersections(
                        g, OverlapDetector.INTERSECTION_RADIUS_M, OVERLAP_MIN_ALONG_TRACK_M)) {
                    if (arrow == null) arrow = new AndroidBitmap(arrowBitmap(sizePx));
                    pins.add(arrowItem(ip.armACenter, ip.armABearing, arrow));
                    pins.add(arrowItem(ip.armBCenter, ip.armBBearing, arrow));
                }
            }
        }
    }

    /** A flat symbol turns with the map; the rotation (the leg's bearing) is the symbol's own. */
    private static MarkerItem arrowItem(GeoPoint at, float bearing, AndroidBitmap arrow) {
        MarkerItem item = new MarkerItem("overlap", null, at);
        item.setMarker(new MarkerSymbol(arrow, MarkerSymbol.HotspotPlace.CENTER, false));
        item.setRotation(bearing);
        return item;
    }

    private PathLayer newLine(List<GpxPoint> pts, int color, float width) {
        if (pts == null || pts.size() < 2) return null;
        List<GeoPoint> geo = new ArrayList<>(pts.size());
        for (GpxPoint p : pts) {
            if (p != null) geo.add(new GeoPoint(p.getLat(), p.getLon()));
        }
        if (geo.size() < 2) return null;
        PathLayer line = new PathLayer(vtmMap, color, width);
        line.setPoints(geo);
        return line;
    }

    /** Dashes of the colour over a clear line (vtm's stipple). */
    private static LineStyle dashedStyle(int color, float width) {
        return LineStyle.builder().color(0).strokeWidth(width).fixed(true)
                .cap(org.oscim.backend.canvas.Paint.Cap.BUTT)
                .stipple(Math.round(DASH_LENGTH_DP * CanvasAdapter.getScale()))
                .stippleColor(color).stippleWidth(1f).build();
    }

    // ===================== WAYPOINT LABELS =====================

    private void onMapEvent(Event e, MapPosition pos) {
        if (e != Map.POSITION_EVENT && e != Map.SCALE_EVENT && e != Map.CLEAR_EVENT) return;
        boolean want = labelsWanted(pos);
        if (labelsShown != null && labelsShown == want) return;
        labelsShown = want;
        for (FileLayers fl : fileLayers.values()) {
            if (fl.waypoints.isEmpty() || fl.markers == null) continue;
            for (WaypointMarker wm : fl.waypoints) {
                wm.item.setMarker(want ? wm.labelled : wm.plain);
            }
            fl.markers.populate();
        }
    }

    /** Labels show while the visible map is no wider than the rider's limit. */
    private boolean labelsWanted(MapPosition pos) {
        if (pos == null || vtmMap.getWidth() <= 0) return true;
        int idx = Math.max(0, Math.min(WAYPOINT_LABEL_HIDE_DISTANCES_KM.length - 1,
                readInt(KEY_WAYPOINT_LABEL_HIDE_IDX, DEFAULT_HIDE_LABELS_IDX)));
        double widthKm = vtmMap.getWidth() * MercatorProjection.groundResolution(pos) / 1000.0;
        return widthKm <= WAYPOINT_LABEL_HIDE_DISTANCES_KM[idx];
    }

    // ===================== LINE TAP / MEASURE =====================

    /**
     * A tap on a visible track or route highlights the stretch from the line's start to the
     * tapped point; any other tap clears the highlight. The tap is not consumed, so the map and
     * the other tap users still see it.
     */
    private boolean onLineTap(float screenX, float screenY) {
        clearMeasureOverlay();
        GeoPoint tap = vtmMap.viewport().fromScreenPoint(screenX, screenY);
        if (tap == null) return false;
        double toleranceM = LINE_TAP_TOLERANCE_DP * CanvasAdapter.getScale()
                * MercatorProjection.groundResolution(vtmMap.getMapPosition());

        LineMeasureEngine best = null;
        LineMeasureEngine.LineSnap bestSnap = null;
        for (FileLayers fl : fileLayers.values()) {
            GpxFile f = fl.file;
            for (int i = 0; i < f.getTracks().size(); i++) {
                if (!f.getTracks().get(i).isVisible()) continue;
                LineMeasureEngine eng = new LineMeasureEngine(f, true, i);
                LineMeasureEngine.LineSnap s = eng.isEmpty() ? null : eng.snapToLine(tap.getLatitude(), tap.getLongitude());
                if (s != null && s.crossM <= toleranceM && (bestSnap == null || s.crossM < bestSnap.crossM)) {
                    best = eng;
                    bestSnap = s;
                }
            }
            for (int i = 0; i < f.getRoutes().size(); i++) {
                if (!f.getRoutes().get(i).isVisible()) continue;
                LineMeasureEngine eng = new LineMeasureEngine(f, false, i);
                LineMeasureEngine.LineSnap s = eng.isEmpty() ? null : eng.snapToLine(tap.getLatitude(), tap.getLongitude());
                if (s != null && s.crossM <= toleranceM && (bestSnap == null || s.crossM < bestSnap.crossM)) {
                    best = eng;
                    bestSnap = s;
                }
            }
        }
        if (best == null) return false;

        List<GeoPoint> part = best.subPolyline(0, bestSnap.alongDisplayM);
        if (part.size() >= 2) {
            float width = (readFloat(KEY_LINE_THICKNESS, DEFAULT_THICKNESS) + 2f) * CanvasAdapter.getScale();
            PathLayer highlight = new PathLayer(vtmMap, MEASURE_COLOR, width);
            highlight.setPoints(part);
            measureOverlayLayers.add(highlight);
            vtmMap.layers().add(highlight);
            vtmMap.updateMap(true);
        }
        return false;
    }

    private void clearMeasureOverlay() {
        if (measureOverlayLayers.isEmpty()) return;
        for (Layer l : measureOverlayLayers) vtmMap.layers().remove(l);
        measureOverlayLayers.clear();
        vtmMap.updateMap(true);
    }

    // ===================== LAYERS FOR ORDERING =====================

    /** Line of the live recording (last segment of a recording file), or null. */
    public Layer getRecordingPathLayer() {
        return recordingPathLayer;
    }

    public Layer getLineTapLayer() {
        return lineTapLayer;
    }

    public List<Layer> getMeasureOverlayLayers() {
        return new ArrayList<>(measureOverlayLayers);
    }

    /** Lines of navigation files and the Track-Nav routed window. */
    public Collection<? extends Layer> getNavigationLayers() {
        List<Layer> out = new ArrayList<>();
        for (FileLayers fl : fileLayers.values()) {
            if (fl.file.isNavigation()) out.addAll(fl.lines);
        }
        if (trackNavRouteLayer != null) out.add(trackNavRouteLayer);
        return out;
    }

    /** Marker layer of the riding-group members, or null while no group is shown. */
    public ItemizedLayer getGroupMemberMarkerLayer() {
        return groupMemberMarkerLayer;
    }

    /**
     * Show the riding-group members that have a position: a named dot each, red for a member
     * asking for help. Null or no positions removes the layer.
     */
    public void setGroupMembers(List<HubGroupMember> members) {
        if (groupMemberMarkerLayer != null) vtmMap.layers().remove(groupMemberMarkerLayer);
        groupMemberMarkerLayer = null;
        List<MarkerItem> items = new ArrayList<>();
        if (members != null) {
            for (HubGroupMember m : members) {
                if (m == null || !m.hasLocation()) continue;
                items.add(namedDot(m.getUserId(), m.getName(), new GeoPoint(m.getLatitude(), m.getLongitude()),
                        m.isNeedsHelp() ? GROUP_HELP_COLOR : GROUP_MEMBER_COLOR));
            }
        }
        if (!items.isEmpty()) {
            groupMemberMarkerLayer = new ItemizedLayer(vtmMap, (MarkerSymbol) null);
            groupMemberMarkerLayer.addItems(new ArrayList<>(items));
            vtmMap.layers().add(groupMemberMarkerLayer);
        }
        vtmMap.updateMap(true);
    }

    /** A dot in the colour, with the name beside it when there is one. */
    private MarkerItem namedDot(String uid, String name, GeoPoint point, int argb) {
        Bitmap dot = dotBitmap(argb);
        MarkerItem item = new MarkerItem(uid, name, null, point);
        item.setMarker(name != null && !name.isEmpty()
                ? labelledSymbol(dot, name, DEFAULT_LABEL_SIZE)
                : new MarkerSymbol(new AndroidBitmap(dot), MarkerSymbol.HotspotPlace.CENTER, true));
        return item;
    }

    // ===================== GROUP DRAWINGS =====================

    /** Layers of the group's drawings shown now. */
    public List<Layer> getGroupDrawingLayers() {
        return new ArrayList<>(groupDrawingLayers);
    }

    /**
     * Show the group's drawings in their colours: a marker as a titled dot, the other shapes as
     * lines (polygon, rectangle and circle closed). Null or empty removes them.
     */
    public void setGroupDrawings(List<HubGroupDrawing> drawings) {
        for (Layer l : groupDrawingLayers) vtmMap.layers().remove(l);
        groupDrawingLayers.clear();
        for (HubGroupDrawing d : drawings != null ? drawings : new ArrayList<HubGroupDrawing>()) {
            List<GeoPoint> pts = drawingPoints(d);
            int argb = GpxColorUtils.getColorInt(d.getColor(), GROUP_MEMBER_COLOR);
            if (pts.size() == 1) {
                ItemizedLayer marker = new ItemizedLayer(vtmMap, (MarkerSymbol) null);
                marker.addItem(namedDot(d.getId(), d.getTitle(), pts.get(0), argb));
                groupDrawingLayers.add(marker);
            } else if (pts.size() > 1) {
                PathLayer line = new PathLayer(vtmMap, argb, DRAWING_LINE_WIDTH_DP * CanvasAdapter.getScale());
                line.setPoints(pts);
                groupDrawingLayers.add(line);
            }
        }
        for (Layer l : groupDrawingLayers) vtmMap.layers().add(l);
        vtmMap.updateMap(true);
    }

    /** The points of a drawing's shape ({@link HubGroupDrawing} tells the forms); none when unreadable. */
    private static List<GeoPoint> drawingPoints(HubGroupDrawing d) {
        List<GeoPoint> pts = new ArrayList<>();
        try {
            String data = d.getDrawingData();
            switch (String.valueOf(d.getDrawingType())) {
                case "marker":
                case "circle": {
                    JSONObject o = new JSONObject(data);
                    GeoPoint c = new GeoPoint(o.getDouble("lat"), o.getDouble("lng"));
                    if ("circle".equals(d.getDrawingType())) return circlePoints(c, o.getDouble("radius"));
                    pts.add(c);
                    return pts;
                }
                case "rectangle": {
                    JSONObject o = new JSONObject(data);
                    return rectanglePoints(new GeoPoint(o.getDouble("north"), o.getDouble("west")),
                            new GeoPoint(o.getDouble("south"), o.getDouble("east")));
                }
                case "polyline":
                case "polygon": {
                    JSONArray a = new JSONArray(data);
                    for (int i = 0; i < a.length(); i++) {
                        pts.add(new GeoPoint(a.getJSONObject(i).getDouble("lat"), a.getJSONObject(i).getDouble("lng")));
                    }
                    if ("polygon".equals(d.getDrawingType()) && pts.size() > 2) pts.add(pts.get(0));
                    return pts;
                }
                default:
                    return pts;
            }
        } catch (JSONException | NullPointerException e) {
            Log.w(TAG, "Unreadable group drawing " + d.getId() + ": " + e.getMessage());
            return new ArrayList<>();
        }
    }

    // ===================== GROUP DRAWING PREVIEW =====================

    public void clearDrawingPreview() {
        boolean had = drawingPreviewPath != null || drawingPreviewMarker != null;
        if (drawingPreviewPath != null) vtmMap.layers().remove(drawingPreviewPath);
        if (drawingPreviewMarker != null) vtmMap.layers().remove(drawingPreviewMarker);
        drawingPreviewPath = null;
        drawingPreviewMarker = null;
        if (had) vtmMap.updateMap(true);
    }

    public void setDrawingPreviewMarker(GeoPoint point, int argb) {
        clearDrawingPreview();
        if (point == null) return;
        drawingPreviewMarker = new ItemizedLayer(vtmMap, (MarkerSymbol) null);
        MarkerItem item = new MarkerItem("preview", null, point);
        item.setMarker(new MarkerSymbol(new AndroidBitmap(dotBitmap(argb)), MarkerSymbol.HotspotPlace.CENTER, true));
        drawingPreviewMarker.addItem(item);
        vtmMap.layers().add(drawingPreviewMarker);
        vtmMap.updateMap(true);
    }

    /** Line through the points; {@code closed} joins the last point back to the first. */
    public void setDrawingPreviewPolyline(List<GeoPoint> points, int argb, boolean closed) {
        if (points == null || points.isEmpty()) {
            clearDrawingPreview();
            return;
        }
        List<GeoPoint> pts = new ArrayList<>(points);
        if (closed && pts.size() > 2) pts.add(pts.get(0));
        showDrawingPath(pts, argb);
    }

    /** Outline of the lat/lon box with the two corners. */
    public void setDrawingPreviewRectangle(GeoPoint c1, GeoPoint c2, int argb) {
        if (c1 == null || c2 == null) {
            clearDrawingPreview();
            return;
        }
        showDrawingPath(rectanglePoints(c1, c2), argb);
    }

    private static List<GeoPoint> rectanglePoints(GeoPoint c1, GeoPoint c2) {
        List<GeoPoint> pts = new ArrayList<>(5);
        pts.add(new GeoPoint(c1.getLatitude(), c1.getLongitude()));
        pts.add(new GeoPoint(c1.getLatitude(), c2.getLongitude()));
        pts.add(new GeoPoint(c2.getLatitude(), c2.getLongitude()));
        pts.add(new GeoPoint(c2.getLatitude(), c1.getLongitude()));
        pts.add(new GeoPoint(c1.getLatitude(), c1.getLongitude()));
        return pts;
    }

    /** Outline of the circle of {@code radiusM} metres around the center. */
    public void setDrawingPreviewCircle(GeoPoint center, double radiusM, int argb) {
        if (center == null || radiusM <= 0) {
            clearDrawingPreview();
            return;
        }
        showDrawingPath(circlePoints(center, radiusM), argb);
    }

    private static List<GeoPoint> circlePoints(GeoPoint center, double radiusM) {
        double lat1 = Math.toRadians(center.getLatitude());
        double lon1 = Math.toRadians(center.getLongitude());
        double d = radiusM / EARTH_RADIUS_M;
        List<GeoPoint> pts = new ArrayList<>(CIRCLE_SEGMENTS + 1);
        for (int i = 0; i <= CIRCLE_SEGMENTS; i++) {
            double brg = 2 * Math.PI * i / CIRCLE_SEGMENTS;
            double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brg));
            double lon2 = lon1 + Math.atan2(Math.sin(brg) * Math.sin(d) * Math.cos(lat1),
                    Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
            pts.add(new GeoPoint(Math.toDegrees(lat2), normalizeLon(Math.toDegrees(lon2))));
        }
        return pts;
    }

    private void showDrawingPath(List<GeoPoint> pts, int argb) {
        clearDrawingPreview();
        if (pts.size() == 1) {
            setDrawingPreviewMarker(pts.get(0), argb);
            return;
        }
        drawingPreviewPath = new PathLayer(vtmMap, argb, DRAWING_LINE_WIDTH_DP * CanvasAdapter.getScale());
        drawingPreviewPath.setPoints(pts);
        vtmMap.layers().add(drawingPreviewPath);
        vtmMap.updateMap(true);
    }

    private static double normalizeLon(double lon) {
        while (lon > 180) lon -= 360;
        while (lon < -180) lon += 360;
        return lon;
    }

    /** Great-circle distance in metres (haversine); 0 when either point is missing. */
    public static double distanceMeters(GeoPoint a, GeoPoint b) {
        if (a == null || b == null) return 0;
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    // ===================== TRACK-NAV =====================

    /** TrackNavigationManager mode (MODE_OFF .. MODE_HYBRID) from the active profile. */
    public int getTrackNavigationMode() {
        int mode = readInt(KEY_TRACK_NAV_MODE, TRACK_NAV_MODE_OFF);
        return mode < TRACK_NAV_MODE_OFF || mode > TRACK_NAV_MODE_HYBRID ? TRACK_NAV_MODE_OFF : mode;
    }

    public boolean isTrackNavCurveAlertFlash() {
        return readBool(KEY_TRACK_NAV_FLASH, false);
    }

    public boolean isTrackNavCurveAlertVoice() {
        return readBool(KEY_TRACK_NAV_VOICE, false);
    }

    /** Show the routed Track-Nav window, points as {lat, lon}. */
    public void showTrackNavRoute(List<double[]> latLonPts) {
        if (latLonPts == null || latLonPts.size() < 2) {
            clearTrackNavRoute();
            return;
        }
        List<GeoPoint> geo = new ArrayList<>(latLonPts.size());
        for (double[] p : latLonPts) {
            if (p != null && p.length >= 2) geo.add(new GeoPoint(p[0], p[1]));
        }
        if (trackNavRouteLayer == null) {
            float width = (readFloat(KEY_LINE_THICKNESS, DEFAULT_THICKNESS) + 1f) * CanvasAdapter.getScale();
            trackNavRouteLayer = new PathLayer(vtmMap, TRACK_NAV_ROUTE_COLOR, width);
            vtmMap.layers().add(trackNavRouteLayer);
        }
        trackNavRouteLayer.setPoints(geo);
        vtmMap.updateMap(true);
    }

    public void clearTrackNavRoute() {
        if (trackNavRouteLayer == null) return;
        vtmMap.layers().remove(trackNavRouteLayer);
        trackNavRouteLayer = null;
        vtmMap.updateMap(true);
    }

    /** Put the curve icon (its top-down shape in the difficulty colour) on the curve apex. */
    public void updateTrackNavCurveMarker(long curveId, double apexLat, double apexLon,
                                          float[] geometry, int difficulty) {
        int sizePx = Math.round(CURVE_MARKER_SIZE_DP * CanvasAdapter.getScale());
        Bitmap icon = CurveIconGenerator.getIconBitmapPx(curveId, geometry, difficulty, sizePx);
        if (icon == null) {
            clearTrackNavCurveMarker();
            return;
        }
        if (trackNavCurveLayer == null) {
            trackNavCurveLayer = new ItemizedLayer(vtmMap, (MarkerSymbol) null);
            vtmMap.layers().add(trackNavCurveLayer);
        }
        trackNavCurveLayer.removeAllItems();
        MarkerItem item = new MarkerItem(curveId, "curve", null, new GeoPoint(apexLat, apexLon));
        // The cached icon bitmap is shared, so the marker gets its own copy.
        item.setMarker(new MarkerSymbol(new AndroidBitmap(icon.copy(Bitmap.Config.ARGB_8888, false)),
                MarkerSymbol.HotspotPlace.CENTER, true));
        trackNavCurveLayer.addItem(item);
        trackNavCurveLayer.populate();
        vtmMap.updateMap(true);
    }

    public void clearTrackNavCurveMarker() {
        if (trackNavCurveLayer == null) return;
        vtmMap.layers().remove(trackNavCurveLayer);
        trackNavCurveLayer = null;
        vtmMap.updateMap(true);
    }

    // ===================== BITMAPS =====================

    private Bitmap pinBitmap(int drawableRes, int sizePx) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        if (src == null || sizePx <= 0) return src;
        // Keeps the aspect ratio; the longer side becomes sizePx.
        float f = sizePx / (float) Math.max(src.getWidth(), src.getHeight());
        int w = Math.max(1, Math.round(src.getWidth() * f));
        int h = Math.max(1, Math.round(src.getHeight() * f));
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
        if (scaled != src) src.recycle();
        return scaled;
    }

    /** Pin with its name below it; the hotspot stays at the pin's bottom centre. */
    private MarkerSymbol labelledSymbol(Bitmap icon, String name, int labelPercent) {
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(FontCache.getBold(context));
        text.setTextSize(12f * CanvasAdapter.getScale() * Math.max(100, labelPercent) / 100f);
        text.setColor(0xFFFFFFFF);
        Paint halo = new Paint(text);
        halo.setColor(0xFF000000);
        halo.setStyle(Paint.Style.STROKE);
        halo.setStrokeWidth(3f * CanvasAdapter.getScale());

        Rect bounds = new Rect();
        text.getTextBounds(name, 0, name.length(), bounds);
        int pad = Math.round(2 * CanvasAdapter.getScale());
        int textW = bounds.width() + 2 * pad;
        int textH = Math.round(text.getFontSpacing()) + pad;
        int w = Math.max(icon.getWidth(), textW);
        int h = icon.getHeight() + textH;

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawBitmap(icon, (w - icon.getWidth()) / 2f, 0, null);
        float x = (w - bounds.width()) / 2f - bounds.left;
        float y = icon.getHeight() + pad - text.ascent();
        c.drawText(name, x, y, halo);
        c.drawText(name, x, y, text);
        return new MarkerSymbol(new AndroidBitmap(out), 0.5f, icon.getHeight() / (float) h, true);
    }

    /** Filled dot with a dark rim, for route points and drawing previews. */
    private static Bitmap dotBitmap(int argb) {
        int size = Math.round(14 * CanvasAdapter.getScale());
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF222222);
        c.drawCircle(size / 2f, size / 2f, size / 2f, p);
        p.setColor(argb == 0 ? ROUTE_POINT_COLOR : (argb | 0xFF000000));
        c.drawCircle(size / 2f, size / 2f, size / 2f - 2f * CanvasAdapter.getScale(), p);
        return bmp;
    }

    /** White arrow with a dark rim, pointing up (north at rotation 0). */
    private static Bitmap arrowBitmap(int sizePx) {
        int size = Math.max(8, sizePx);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(size / 2f, size * 0.1f);
        path.lineTo(size * 0.85f, size * 0.85f);
        path.lineTo(size / 2f, size * 0.65f);
        path.lineTo(size * 0.15f, size * 0.85f);
        path.close();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        c.drawPath(path, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, size / 12f));
        p.setColor(0xFF222222);
        c.drawPath(path, p);
        return bmp;
    }

    private static int withOpacity(int color, int opacityPercent) {
        int a = (color >>> 24) * opacityPercent / 100;
        return (a << 24) | (color & 0x00FFFFFF);
    }

    // ===================== PREFS (active profile; slot 0 also reads the bare key) =====================

    private String scopedKeyFor(String key) {
        return scopedKeyFor(prefs, key);
    }

    private String scopedKeyFor(SharedPreferences prefs, String key) {
        ProfileManager pm = ProfileManager.getInstance(context);
        String scoped = pm.activeKey(key);
        if (prefs.contains(scoped)) return scoped;
        if (pm.getActiveSlotId() == 0 && prefs.contains(key)) return key;
        return null;
    }

    private boolean readBool(String key, boolean def) {
        String k = scopedKeyFor(key);
        return k != null ? prefs.getBoolean(k, def) : def;
    }

    private int readInt(String key, int def) {
        String k = scopedKeyFor(key);
        return k != null ? prefs.getInt(k, def) : def;
    }

    private float readFloat(String key, float def) {
        String k = scopedKeyFor(key);
        return k != null ? prefs.getFloat(k, def) : def;
    }
}
