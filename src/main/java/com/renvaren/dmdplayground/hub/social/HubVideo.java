/*
 * Maps a video from API JSON and turns its youtubeId or videoUrl into links for display. fromJson
 * sends optional text through cleanNull, so empty and "null" values arrive as null. The link
 * getters still check for empty strings before building a YouTube URL.
 */
package com.renvaren.dmdplayground.hub.social;

import org.json.JSONObject;

/** Video from API */
public class HubVideo {
    public String id;
    public String title;
    public String description;
    public String youtubeId;
    public String videoUrl;
    public String category;
    public String community;
    public String userId;
    public String userName;
    public String userAvatar;
    public int viewCount;
    public int likeCount;
    public int commentCount;
    public long createdAt;

    public static HubVideo fromJson(JSONObject json) {
        HubVideo v = new HubVideo();
        v.id = json.optString("id", "");
        v.title = json.optString("title", "");
        v.description = cleanNull(json.optString("description", null));
        v.youtubeId = cleanNull(json.optString("youtube_id", null));
        v.videoUrl = cleanNull(json.optString("video_url", null));
        v.category = cleanNull(json.optString("category", null));
        v.community = cleanNull(json.optString("community", null));
        v.userId = cleanNull(json.optString("user_id", null));
        v.userName = cleanNull(json.optString("user_name", null));
        v.userAvatar = cleanNull(json.optString("user_avatar", null));
        v.viewCount = json.optInt("view_count", 0);
        v.likeCount = json.optInt("like_count", 0);
        v.commentCount = json.optInt("comment_count", 0);

        String createdStr = json.optString("created_at", "");
        // A missing created_at becomes now, and so does text that parseIsoDate cannot read.
        v.createdAt = createdStr.isEmpty() ? System.currentTimeMillis() : HubFeedPost.parseIsoDate(createdStr);
        return v;
    }

    /** Returns the YouTube thumbnail URL (hqdefault) */
    public String getThumbnailUrl() {
        // Only youtubeId yields a thumbnail, so a video with just a videoUrl gets null.
        if (youtubeId != null && !youtubeId.isEmpty()) {
            return "https://img.youtube.com/vi/" + youtubeId + "/hqdefault.jpg";
        }
        return null;
    }

    /** Returns the full playable URL (direct video, else YouTube watch) */
    public String getPlayUrl() {
        // A direct videoUrl wins over youtubeId: with both set videoUrl is returned, and with
        // neither the result is null.
        if (videoUrl != null && !videoUrl.isEmpty()) return videoUrl;
        if (youtubeId != null && !youtubeId.isEmpty()) {
            return "https://www.youtube.com/watch?v=" + youtubeId;
        }
        return null;
    }

    /**
     * Removes only tag markup, from each < to the next >, then trims.
     */
    public String getCleanDescription() {
        if (description == null) return null;
        return description.replaceAll("<[^>]*>", "").trim();
    }

    /**
     * Uses the same buckets as HubFeedPost.getTimeAgo: 30-day months, 365-day years, and at least
     * "1y" once 12 months pass.
     */
    public String getTimeAgo() {
        long diff = System.currentTimeMillis() - createdAt;
        long sec = diff / 1000;
        if (sec < 60) return "now";
        long min = sec / 60;
        if (min < 60) return min + "m";
        long hr = min / 60;
        if (hr < 24) return hr + "h";
        long day = hr / 24;
        if (day < 30) return day + "d";
        long mo = day / 30;
        if (mo < 12) return mo + "mo";
        long yr = Math.max(1, day / 365);
        return yr + "y";
    }

    /**
     * Null, empty and literal "null" text all become null.
     */
    private static String cleanNull(String v) {
        if (v == null || v.isEmpty() || "null".equals(v)) return null;
        return v;
    }
}
