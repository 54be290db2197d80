/*
 * Holds one service listing parsed from a JSON object by fromJson, with text fields turned to null
 * when absent, empty or "null", numbers defaulting to 0, and created_at parsed by
 * HubFeedPost.parseIsoDate or replaced by the current time. Two helpers derive display text from
 * the parsed fields.
 */
package com.renvaren.dmdplayground.hub.navigate;

import com.renvaren.dmdplayground.hub.social.HubFeedPost;

import org.json.JSONObject;

public class HubServiceItem {
    public String id; public String title; public String shortDescription; public String description; public String userId; public String userName; public String userAvatar; public String thumbnail; public String community; public String category; public String country; public String address; public String phone; public String website; public double latitude; public double longitude; public double rating; public int reviewCount; public long createdAt;

    public static HubServiceItem fromJson(JSONObject obj) {
        HubServiceItem item = new HubServiceItem();
        item.id = obj.optString("id", ""); item.title = obj.optString("title", "");
        item.shortDescription = clean(obj.optString("short_description", null));
        item.description = clean(obj.optString("description", null));
        item.userId = clean(obj.optString("user_id", null)); item.userName = clean(obj.optString("user_name", null));
        // The thumbnail comes from the image1_url key, not from a thumbnail key.
        item.userAvatar = clean(obj.optString("user_avatar", null)); item.thumbnail = clean(obj.optString("image1_url", null));
        item.community = clean(obj.optString("community", null)); item.category = clean(obj.optString("category", null));
        item.country = clean(obj.optString("country", null)); item.address = clean(obj.optString("address", null));
        item.phone = clean(obj.optString("phone", null));
        item.website = clean(obj.optString("website", null));
        item.latitude = obj.optDouble("latitude", 0); item.longitude = obj.optDouble("longitude", 0);
        item.rating = obj.optDouble("rating", 0); item.reviewCount = obj.optInt("review_count", 0);
        String created = obj.optString("created_at", "");
        item.createdAt = created.isEmpty() ? System.currentTimeMillis() : HubFeedPost.parseIsoDate(created);
        return item;
    }

    public String getCleanShortDescription() {
        // Falls back to the full description when there is no short one; tags are stripped and the
        // text trimmed, but unlike the other item types it is not cut at 150 characters.
        String text = shortDescription != null ? shortDescription : description;
        if (text == null) return null;
        return text.replaceAll("<[^>]*>", "").trim();
    }

    public String getLocationText() {
        // Returns the address when present, else country, which may be null.
        if (address != null && !address.isEmpty()) return address;
        return country;
    }

    private static String clean(String val) { if (val == null || val.isEmpty() || "null".equals(val)) return null; return val; }
}
