/*
 * Holds one shared GPX track listing built from a JSON object by fromJson, then read through
 * public fields and two display helpers. Text fields pass through clean, so absent, empty or
 * "null" values become Java null, while absent numbers become 0 and allow_download becomes false.
 * The creation time is parsed by HubFeedPost.parseIsoDate, or set to the current time when
 * missing.
 */
package com.renvaren.dmdplayground.hub.navigate;

import com.renvaren.dmdplayground.hub.social.HubFeedPost;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HubGpxItem {

    public String id;
    public String title;
    public String description;
    public String userId;
    public String userName;
    public String userAvatar;
    public String thumbnail;
    public double distanceKm;
    public String difficulty;
    public double firstPointLat;
    public double firstPointLon;
    public String country;
    public String continent;
    public String trackType;
    public double rating;
    public int ratingCount;
    public int saveCount;
    public int downloadCount;
    public int viewCount;
    public int commentCount;
    public long createdAt;
    public String image1;
    public String image2;
    public int tracksCount;
    public int routesCount;
    public int waypointsCount;
    public boolean allowDownload;
    /**
     * Starts empty so callers can iterate it even when the JSON has no vehicles array; fromJson
     * only appends to it.
     */
    public List<String> vehicles = new ArrayList<>();
    public String youtube;
    public String warnings;
    public int offRoadPercentage;
    public int elevation;
    /** The signature track this GPX is (null when it is none). */
    public String signatureTrackId;

    public static HubGpxItem fromJson(JSONObject obj) {
        HubGpxItem item = new HubGpxItem();
        // id and title fall back to an empty string rather than null, unlike the other text
        // fields, which go through clean.
        item.id = obj.optString("id", "");
        item.title = obj.optString("title", "");
        item.description = clean(obj.optString("description", null));
        item.userId = clean(obj.optString("user_id", null));
        item.userName = clean(obj.optString("user_name", null));
        item.userAvatar = clean(obj.optString("user_avatar", null));
        item.thumbnail = clean(obj.optString("thumbnail", null));
        item.distanceKm = obj.optDouble("distance_km", 0);
        item.elevation = obj.optInt("elevation", 0);
        item.offRoadPercentage = obj.optInt("off_road_percentage", 0);
        item.difficulty = clean(obj.optString("difficulty", null));
        item.country = clean(obj.optString("country", null));
        item.rating = obj.optDouble("rating", 0);
        item.ratingCount = obj.optInt("rating_count", 0);
        item.saveCount = obj.optInt("save_count", 0);
        item.downloadCount = obj.optInt("download_count", 0);
        item.viewCount = obj.optInt("view_count", 0);
        item.commentCount = obj.optInt("comment_count", 0);
        item.image1 = clean(obj.optString("image1_url", null));
        item.image2 = clean(obj.optString("image2_url", null));
        item.youtube = clean(obj.optString("youtube", null));
        item.warnings = clean(obj.optString("warnings", null));
        item.continent = clean(obj.optString("continent", null));
        item.trackType = clean(obj.optString("track_type", null));
        item.tracksCount = obj.optInt("tracks_count", 0);
        item.routesCount = obj.optInt("routes_count", 0);
        item.waypointsCount = obj.optInt("waypoints_count", 0);
        item.allowDownload = obj.optBoolean("allow_download", false);
        // A missing coordinate becomes 0, so an item without a first point reads as lying at
        // latitude 0, longitude 0.
        item.firstPointLat = obj.optDouble("first_point_lat", 0);
        item.firstPointLon = obj.optDouble("first_point_lon", 0);
        item.signatureTrackId = clean(obj.optString("signature_track_id", null));

        JSONArray vArr = obj.optJSONArray("vehicles");
        if (vArr != null) {
            for (int i = 0; i < vArr.length(); i++) {
                // Entries are kept as given: a missing slot becomes an empty string, and empty
                // entries are not dropped.
                item.vehicles.add(vArr.optString(i, ""));
            }
        }

        String created = obj.optString("created_at", "");
        // An absent or empty created_at is stamped with the moment of parsing rather than a real
        // creation time.
        item.createdAt = created.isEmpty() ? System.currentTimeMillis() : HubFeedPost.parseIsoDate(created);

        return item;
    }

    public String getCleanDescription() {
        if (description == null) return null;
        // The regex removes every run from < to the next >, so "<b>Alps</b> loop" becomes "Alps
        // loop"; the result is then trimmed.
        String clean = description.replaceAll("<[^>]*>", "").trim();
        // Texts over 150 characters are cut to their first 150 plus an ellipsis, giving at most
        // 151 characters.
        if (clean.length() > 150) {
            clean = clean.substring(0, 150) + "\u2026";
        }
        return clean;
    }

    public String getDistanceFormatted() {
        // Zero or negative distances, including a missing distance_km, yield null instead of a
        // formatted string.
        if (distanceKm <= 0) return null;
        return UnitUtils.distanceSmart(distanceKm);
    }
    /**
     * Maps null, the empty string and the text "null" to null, so each optional field holds real
     * text or null.
     */
    private static String clean(String val) {
        if (val == null || val.isEmpty() || "null".equals(val)) return null;
        return val;
    }
}
