/*
 * Maps one location shared with a group from JSON to an object, and an array of them to a list.
 * The int id names the share, while locationId is the text id of the hub location itself; missing
 * keys give 0 or empty text.
 */
package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A hub location shared with a group (GET /groups/{id} shared_locations, share_location reply; unshare_location takes its id). */
public class HubGroupSharedLocation {
    public int id;
    public String locationId = "";
    public String title = "";

    public static HubGroupSharedLocation fromJson(JSONObject json) {
        HubGroupSharedLocation v = new HubGroupSharedLocation();
        v.id = json.optInt("id", 0);
        v.locationId = json.optString("location_id", "");
        v.title = json.optString("title", "");
        return v;
    }

    /** A null array gives an empty list. */
    public static List<HubGroupSharedLocation> fromJsonArray(JSONArray array) {
        List<HubGroupSharedLocation> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) list.add(fromJson(obj));
        }
        return list;
    }
}
