/*
 * Holds one shared point-of-interest listing parsed from a JSON object by fromJson, then read
 * through public fields and two display helpers. Text fields pass through clean, so absent, empty
 * or "null" values become Java null, and numbers default to 0. The vehicle, category, images and
 * best_time keys fill list fields, with vehicle and category accepted either as a JSON array or as
 * a single string. getLocationText and getCleanDescription turn the parsed fields into display
 * text.
 */
package com.renvaren.dmdplayground.hub.navigate;

import com.renvaren.dmdplayground.hub.social.HubFeedPost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HubLocationItem {
    /**
     * Every list field starts empty, so fromJson only appends and callers never see a null list.
     */
    public String id; public String title; public String description; public String userId; public String userName; public String userAvatar; public String thumbnail; public double latitude; public double longitude; public String mainCategory; public String country; public String address; public List<String> vehicles = new ArrayList<>(); public String ground; public double rating; public int reviewCount; public int saveCount; public int viewCount; public List<String> categories = new ArrayList<>(); public String continent; public String crowded; public String warnings; public String youtube; public String phone; public String website; public List<String> images = new ArrayList<>(); public List<String> bestTime = new ArrayList<>(); public long createdAt;

    public static HubLocationItem fromJson(JSONObject obj) {
        HubLocationItem item = new HubLocationItem();
        item.id = obj.optString("id", ""); item.title = obj.optString("title", "");
        item.description = clean(obj.optString("description", null)); item.userId = clean(obj.optString("user_id", null)); item.userName = clean(obj.optString("user_name", null));
        item.userAvatar = clean(obj.optString("user_avatar", null)); item.thumbnail = clean(obj.optString("thumbnail", null));
        item.latitude = obj.optDouble("latitude", 0); item.longitude = obj.optDouble("longitude", 0); item.mainCategory = clean(obj.optString("main_category", null));
        item.country = clean(obj.optString("country", null)); item.address = clean(obj.optString("address", null)); item.ground = clean(obj.optString("ground", null));

        // optJSONArray returns null when vehicle is a plain string, which sends parsing to the
        // comma-split branch below.
        JSONArray vehicleArr = obj.optJSONArray("vehicle");
        if (vehicleArr != null) {
            for (int i = 0; i < vehicleArr.length(); i++) {
                // Array entries go through clean, so empty or "null" slots are dropped.
                String v = clean(vehicleArr.optString(i, null));
                if (v != null) item.vehicles.add(v);
            }
        } else {
            String vehicleStr = clean(obj.optString("vehicle", null));
            if (vehicleStr != null) {
                // A string such as "car, bike,,4x4" yields car, bike and 4x4: pieces are trimmed
                // and empty ones skipped.
                for (String v : vehicleStr.split(",")) {
                    v = v.trim();
                    if (!v.isEmpty()) item.vehicles.add(v);
                }
            }
        }
        item.rating = obj.optDouble("rating", 0); item.reviewCount = obj.optInt("review_count", 0);
        item.saveCount = obj.optInt("save_count", 0); item.viewCount = obj.optInt("view_count", 0);

        JSONArray catArr = obj.optJSONArray("category");
        // Array entries are kept even when empty, while a plain string becomes one category
        // without comma splitting.
        if (catArr != null) { for (int i = 0; i < catArr.length(); i++) item.categories.add(catArr.optString(i, "")); }
        else { String catStr = clean(obj.optString("category", null)); if (catStr != null) item.categories.add(catStr); }

        item.continent = clean(obj.optString("continent", null)); item.crowded = clean(obj.optString("crowded", null));
        item.warnings = clean(obj.optString("warnings", null)); item.youtube = clean(obj.optString("youtube", null));
        item.phone = clean(obj.optString("phone", null)); item.website = clean(obj.optString("website", null));

        JSONArray imgArr = obj.optJSONArray("images");
        if (imgArr != null) { for (int i = 0; i < imgArr.length(); i++) { String img = clean(imgArr.optString(i, null)); if (img != null) item.images.add(img); } }

        JSONArray btArr = obj.optJSONArray("best_time");
        // best_time entries are not filtered, so a missing slot is stored as an empty string.
        if (btArr != null) { for (int i = 0; i < btArr.length(); i++) item.bestTime.add(btArr.optString(i, "")); }

        String created = obj.optString("created_at", "");
        // Without created_at the item takes the current time at parsing.
        item.createdAt = created.isEmpty() ? System.currentTimeMillis() : HubFeedPost.parseIsoDate(created);
        return item;
    }

    public String getLocationText() {
        // Prefers the address and otherwise returns country, which may itself be null.
        if (address != null && !address.isEmpty()) return address;
        return country;
    }

    public String getCleanDescription() {
        if (description == null) return null;
        // Tags are stripped and the text trimmed first, then anything over 150 characters is cut
        // to 150 plus an ellipsis.
        String clean = description.replaceAll("<[^>]*>", "").trim();
        if (clean.length() > 150) { clean = clean.substring(0, 150) + "\u2026"; }
        return clean;
    }

    private static String clean(String val) { if (val == null || val.isEmpty() || "null".equals(val)) return null; return val; }
}
