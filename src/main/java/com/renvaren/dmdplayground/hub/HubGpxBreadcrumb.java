/*
 * Turns a JSON breadcrumb array into id/name pairs, keeping the array's order, through
 * fromJsonArray only. No setters exist, so instances cannot change after parsing.
 */
package com.renvaren.dmdplayground.hub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One step of the folder path above the listed folder ("breadcrumb" of /my-gpx,
 * "breadcrumbs" of a group's file list), root first.
 */
public class HubGpxBreadcrumb {

    private int id;
    private String name;

    /** A null array gives an empty list. Entries that are not objects are skipped. */
    public static List<HubGpxBreadcrumb> fromJsonArray(JSONArray array) {
        List<HubGpxBreadcrumb> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            HubGpxBreadcrumb b = new HubGpxBreadcrumb();
            // A missing id gives 0 and a missing name gives an empty string, so an object entry is
            // always kept even when both are absent.
            b.id = o.optInt("id", 0);
            b.name = o.optString("name", "");
            list.add(b);
        }
        return list;
    }

    public int getId() { return id; }
    public String getName() { return name; }
}
