/*
 * Builds a feed post from API JSON and holds the date parsing that the other Hub model classes
 * here reuse. fromJson reads created_at as Unix seconds when it parses as a number and otherwise
 * as date text through parseIsoDate. getTimeAgo then turns the result into a short relative label.
 */
package com.renvaren.dmdplayground.hub.social;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/** Social feed post from API */
public class HubFeedPost {
    public String id;
    public String type;
    public String userId;
    public String userName;
    public String userAvatar;
    public String content;
    public String image;
    public String referenceTitle;
    public String referenceThumbnail;
    public int likeCount;
    public int commentCount;
    public boolean isLiked;
    public boolean isOwn;
    public long createdAt;

    public static HubFeedPost fromJson(JSONObject json) {
        HubFeedPost p = new HubFeedPost();
        p.id = json.optString("id", "");
        p.type = json.optString("type", "post");
        p.userId = json.optString("user_id", "");
        p.userName = json.optString("user_name", "");
        // Unlike the other optional text, userAvatar skips cleanNullString, so empty or "null"
        // text is kept.
        p.userAvatar = json.optString("user_avatar", null);
        p.content = cleanNullString(json.optString("content", null));
        p.image = cleanNullString(json.optString("image", null));
        p.referenceTitle = cleanNullString(json.optString("reference_title", null));
        p.referenceThumbnail = cleanNullString(json.optString("reference_thumbnail", null));
        p.likeCount = json.optInt("like_count", 0);
        p.commentCount = json.optInt("comment_count", 0);
        p.isLiked = json.optBoolean("is_liked", false);
        p.isOwn = json.optBoolean("is_own", false);
        String ts = json.optString("created_at", "");
        if (!ts.isEmpty()) {
            try {
                // Numeric text counts as seconds, so "1700000000" becomes 1700000000000 ms.
                // Anything Long.parseLong rejects goes to parseIsoDate.
                p.createdAt = Long.parseLong(ts) * 1000L;
            } catch (NumberFormatException e) {
                p.createdAt = parseIsoDate(ts);
            }
        } else {
            p.createdAt = System.currentTimeMillis();
        }
        return p;
    }

    private static String cleanNullString(String v) {
        if (v == null || v.isEmpty() || "null".equals(v)) return null;
        return v;
    }

    /**
     * Patterns are tried in order and the first that parses wins. Patterns with no X or Z letter
     * are read as UTC, and XXX accepts offsets such as +02:00 or Z.
     */
    public static long parseIsoDate(String dateStr) {
        String[] formats = {
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
        };
        for (String fmt : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
                if (!fmt.contains("X") && !fmt.contains("Z")) {
                    sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                }
                java.util.Date d = sdf.parse(dateStr);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {}
        }
        // If no pattern parses, the current time is returned, so unreadable text shows as just
        // posted.
        return System.currentTimeMillis();
    }

    /**
     * Integer division floors each step, with 30-day months and 365-day years. 90 minutes gives
     * "1h" and 400 days gives "1y". At 360 days mo is 12 and day/365 is 0, which Math.max lifts to
     * "1y". A future createdAt gives a negative diff and "now".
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
}
