/*
 * Holds one map drawing read from the hub: its type, colour, title and geometry, with the geometry
 * kept as text for the caller to parse by type. fromJson is the only place fields get values,
 * since there are no setters, so an object does not change after it is read. Unlike most of the
 * other group types, missing or null text fields stay null here rather than becoming empty text.
 */
package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape drawn on a group's map (GET/POST /groups/{id}/drawings). {@code drawing_data} holds the
 * geometry for {@code drawing_type}: marker and circle {lat, lng(, radius)}, polyline and polygon
 * [{lat, lng}, ...], rectangle {north, south, east, west}.
 */
public class HubGroupDrawing {

    private String id;
    private String title;
    private String drawingType;
    private String drawingData;
    private String color;
    private boolean canDelete;

    /**
     * The server may send drawing_data as a JSON object or array, or as a JSON string; either way
     * it is kept as JSON text.
     */
    public static HubGroupDrawing fromJson(JSONObject json) {
        HubGroupDrawing d = new HubGroupDrawing();
        d.id = json.isNull("id") ? null : json.optString("id", null);
        d.title = json.isNull("title") ? null : json.optString("title", null);
        d.drawingType = json.isNull("drawing_type") ? null : json.optString("drawing_type", null);
        // opt returns the raw value, so an object such as {"lat":1,"lng":2} becomes its JSON text
        // through toString, and a string value is kept as that string.
        Object data = json.opt("drawing_data");
        d.drawingData = (data == null || data == JSONObject.NULL) ? null : data.toString();
        d.color = json.isNull("color") ? null : json.optString("color", null);
        // A missing flag gives false, so a drawing is not deletable unless the server says so.
        d.canDelete = json.optBoolean("can_delete", false);
        return d;
    }

    /** A null array gives an empty list. */
    public static List<HubGroupDrawing> fromJsonArray(JSONArray array) {
        List<HubGroupDrawing> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }

    /** Server id (numeric text). */
    public String getId() { return id; }

    public String getTitle() { return title; }

    /** marker, polyline, polygon, rectangle or circle. */
    public String getDrawingType() { return drawingType; }

    /** Geometry as JSON text. */
    public String getDrawingData() { return drawingData; }

    /** Colour as the toolbar saved it ("#RRGGBB"), or null. */
    public String getColor() { return color; }

    /** True when the server lets the current user delete this drawing. */
    public boolean isCanDelete() { return canDelete; }
}
