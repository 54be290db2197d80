/*
 * Maps one shared GPX entry from JSON to an object, and an array of entries to a list. The int id
 * names the share itself, while gpxId is the text id of the GPX file; a missing id gives 0 and a
 * missing text field gives empty text.
 */
package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A hub GPX file shared with a group (GET /groups/{id} shared_gpx; set_active_gpx takes its id). */
public class HubGroupSharedGpx {
    public int id;
    public String gpxId = "";
    public String title = "";

    public static HubGroupSharedGpx fromJson(JSONObject json) {
        HubGroupSharedGpx v = new HubGroupSharedGpx();
        v.id = json.optInt("id", 0);
        v.gpxId = json.optString("gpx_id", "");
        v.title = json.optString("title", "");
        return v;
    }

    /** A null array gives an empty list. */
    public static List<HubGroupSharedGpx> fromJsonArray(JSONArray array) {
        List<HubGroupSharedGpx> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }
}
