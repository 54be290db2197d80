package com.renvaren.dmdplayground.planner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Owns the VTM {@link ItemizedLayer} that renders numbered planner waypoint pins.
 *
 * <p>Pins are drawn as programmatic circles with the waypoint index
 * centered inside.
 *
 * <p>Markers carry the {@link PlannerWaypoint#getId()} as their UID so map-tap
 * hit testing can resolve back to a planner waypoint without index math.
 */
public class PlannerLayer {

    /**
     * Symbols are reused across setWaypoints calls, which rebuild every marker each time.
     */
    private final Map<Integer, MarkerSymbol> symbolCache = new HashMap<>();

    /**
     * With the 2dp border on each side, the bitmap is 40dp square.
     */
    private static final int PIN_DIAMETER_DP = 36;
    /** Fill color used when the profile color is 0. */
    private static final int PIN_COLOR = 0xFF00B4FF;
    /** Fill color of the pin awaiting a move tap. */
    private static final int PIN_PENDING_COLOR = 0xFFFFD54F;
    /** Index text color. */
    private static final int PIN_TEXT_COLOR = 0xFFFFFFFF;
    private static final int PIN_BORDER_COLOR = 0xFF0B0F1A;
    private static final int PIN_BORDER_DP = 2;

    /** Callback interface for pin tap events. */
    public interface PinTapListener {
        void onPinTap(String waypointId);
    }

    private final org.oscim.map.Map vtmMap;
    private final Context context;

    private ItemizedLayer markerLayer;

    private PinTapListener pinTapListener;


    public PlannerLayer(Context context, org.oscim.map.Map vtmMap) {
        this.context = context;
        this.vtmMap = vtmMap;
    }

    public void setPinTapListener(PinTapListener listener) {
        this.pinTapListener = listener;
    }

    /** Attach the marker layer exactly once. Safe to call multiple times. */
    public void attach() {
        // A second call, or a null map, does nothing, so exactly one marker layer is ever added.
        if (markerLayer != null || vtmMap == null) {
            Log.d("PlannerLayer",
                    "attach() skipped: markerLayer=" + (markerLayer != null)
                            + " vtmMap=" + (vtmMap != null));
            return;
        }

        Log.d("PlannerLayer",
                "attach() \u2014 creating marker layer, vtmMap.layers().size()=" + vtmMap.layers().size());

        // ItemizedLayer requires a default symbol; per-item symbols set via
        // MarkerItem.setMarker(...) override it.
        MarkerSymbol defaultSymbol = buildSymbol(1, false, PlannerProfile.getDefault().getColor());

        markerLayer = new ItemizedLayer(vtmMap,
                new ArrayList<MarkerInterface>(),
                defaultSymbol,
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                        // Only String uids are dispatched. Returning true marks the tap as
                        // handled; anything else falls through with false.
                        if (pinTapListener != null && item instanceof MarkerItem) {
                            Object uid = ((MarkerItem) item).getUid();
                            if (uid instanceof String) {
                                pinTapListener.onPinTap((String) uid);
                                return true;
                            }
                        }
                        return false;
                    }
                    @Override
                    public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
                });

        vtmMap.layers().add(markerLayer);
        Log.d("PlannerLayer",
                "attach() done \u2014 vtmMap.layers().size()=" + vtmMap.layers().size()
                        + " (marker at " + vtmMap.layers().indexOf(markerLayer) + ")");
        vtmMap.updateMap(true);
    }

    /** Detach the layer from the map. Idempotent. */
    public void detach() {
        if (markerLayer != null && vtmMap != null) {
            vtmMap.layers().remove(markerLayer);
            // Nulling the field lets attach() create a fresh layer later.
            markerLayer = null;
            vtmMap.updateMap(true);
        }
        // Cleared even when not attached. Symbols are rebuilt lazily on next use.
        symbolCache.clear();
    }

    /**
     * Replace the layer's contents with the provided waypoint list. The pin of the
     * waypoint awaiting a move is drawn highlighted.
     */
    public void setWaypoints(List<PlannerWaypoint> waypoints,
                              String pendingMoveId,
                              PlannerProfile profile) {
        // Calls before attach() are dropped and the list is not kept, so the caller must push it
        // again after attaching.
        if (markerLayer == null) return;
        // A full rebuild. Pin numbers come from list position, so a reorder renumbers every pin.
        markerLayer.removeAllItems();
        // A null list leaves the layer empty.
        if (waypoints == null) {
            vtmMap.updateMap(true);
            return;
        }

        int profileColor = (profile != null ? profile : PlannerProfile.getDefault()).getColor();
        for (int i = 0; i < waypoints.size(); i++) {
            PlannerWaypoint wp = waypoints.get(i);
            boolean isPending = pendingMoveId != null && pendingMoveId.equals(wp.getId());
            // The 1-based number matches the "Stop n" labels used in GPX output.
            MarkerSymbol symbol = obtainSymbol(i + 1, isPending, profileColor);
            // The uid is the waypoint id, which the tap handler passes back to PinTapListener.
            MarkerItem item = new MarkerItem(wp.getId(),
                    wp.getName() != null ? wp.getName() : "", "", wp.getGeoPoint());
            item.setMarker(symbol);
            markerLayer.addItem(item);
        }
        vtmMap.updateMap(true);
    }

    /** Build (or reuse) a numbered pin symbol. */
    private MarkerSymbol obtainSymbol(int number, boolean pending, int profileColor) {
        int key = (number << 2) | (pending ? 1 : 0) | ((profileColor & 0xFF) << 8);
        MarkerSymbol cached = symbolCache.get(key);
        if (cached != null) return cached;
        MarkerSymbol symbol = buildSymbol(number, pending, profileColor);
        symbolCache.put(key, symbol);
        return symbol;
    }

    private MarkerSymbol buildSymbol(int number, boolean pending, int profileColor) {
        int diameterPx = dp(PIN_DIAMETER_DP);
        int borderPx = dp(PIN_BORDER_DP);
        int bmpSize = diameterPx + borderPx * 2;

        Bitmap bmp = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = bmpSize / 2f;
        float cy = bmpSize / 2f;

        // Outer border (always solid border color, even while pending)
        p.setStyle(Paint.Style.FILL);
        p.setColor(PIN_BORDER_COLOR);
        // The border circle is drawn first. The fill drawn over it leaves a ring borderPx wide.
        canvas.drawCircle(cx, cy, diameterPx / 2f + borderPx, p);

        // Inner fill: profile color, or pending color while waiting to tap the map.
        int fillColor = pending ? PIN_PENDING_COLOR
                : (profileColor != 0 ? profileColor : PIN_COLOR);
        p.setColor(fillColor);
        canvas.drawCircle(cx, cy, diameterPx / 2f, p);

        // Index text in the cached bold typeface.
        p.setTypeface(FontCache.getBold(context));
        // Pending pins use the dark border color for text, because the fill is the light pending
        // color.
        p.setColor(pending ? PIN_BORDER_COLOR : PIN_TEXT_COLOR);
        p.setTextAlign(Paint.Align.CENTER);
        // The text height is 55% of the pin diameter.
        p.setTextSize(diameterPx * 0.55f);
        Paint.FontMetrics fm = p.getFontMetrics();
        // Ascent is negative and descent positive, so this centers the glyph box vertically. For
        // example, ascent -14 and descent 4 put the baseline 5px below center.
        float textY = cy - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(String.valueOf(number), cx, textY, p);

        // Anchor the bitmap's center to the geopoint
        return new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
    }

    private int dp(int dp) {
        return DisplayUtils.dp(dp);
    }
}
