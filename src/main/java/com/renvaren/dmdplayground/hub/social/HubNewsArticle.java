/*
 * Maps a news or blog article from API JSON onto public fields and derives display values from
 * them. fromJson runs optional text through cleanNull and converts dates through
 * HubFeedPost.parseIsoDate. The getters then build a YouTube ID, a location line, a date and a
 * relative age from those fields. A publishedAt of 0 marks an absent publish date, and
 * getFormattedDate replaces it with createdAt.
 */
package com.renvaren.dmdplayground.hub.social;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** News article/blog from API */
public class HubNewsArticle {
    public String id;
    public String title;
    public String excerpt;
    public String thumbnail;
    public String category;
    public String community;
    public String author;
    public String authorId;
    public String authorAvatar;
    public int viewCount;
    public int commentCount;
    public String content;
    public String content2;
    public String image2;
    public String youtubeLink;
    public String continent;
    public String country;
    public String authorBio;
    public String writerDisclosure;
    public long createdAt;
    public long publishedAt;

    /**
     * A missing created_at becomes now. A missing or null published_at stays 0, and
     * getFormattedDate then falls back to createdAt.
     */
    public static HubNewsArticle fromJson(JSONObject json) {
        HubNewsArticle a = new HubNewsArticle();
        a.id = json.optString("id", "");
        a.title = json.optString("title", "");
        a.excerpt = cleanNull(json.optString("excerpt", null));
        a.thumbnail = cleanNull(json.optString("thumbnail", null));
        a.category = cleanNull(json.optString("category", null));
        a.community = cleanNull(json.optString("community", null));
        a.author = cleanNull(json.optString("author", null));
        a.authorId = cleanNull(json.optString("author_id", null));
        a.authorAvatar = cleanNull(json.optString("author_avatar", null));
        a.viewCount = json.optInt("view_count", 0);
        a.commentCount = json.optInt("comment_count", 0);
        a.content = cleanNull(json.optString("content", null));
        a.content2 = cleanNull(json.optString("content2", null));
        a.image2 = cleanNull(json.optString("image2", null));
        a.youtubeLink = cleanNull(json.optString("youtube_link", null));
        a.continent = cleanNull(json.optString("continent", null));
        a.country = cleanNull(json.optString("country", null));
        a.authorBio = cleanNull(json.optString("author_bio", null));
        a.writerDisclosure = cleanNull(json.optString("writer_disclosure", null));

        String createdStr = json.optString("created_at", "");
        // Created_at text that parseIsoDate cannot read also becomes the current time.
        a.createdAt = createdStr.isEmpty() ? System.currentTimeMillis() : HubFeedPost.parseIsoDate(createdStr);
        // isNull covers both a missing key and a JSON null, so either one leaves publishedAt at 0.
        String publishedStr = json.isNull("published_at") ? "" : json.optString("published_at", "");
        a.publishedAt = publishedStr.isEmpty() ? 0 : HubFeedPost.parseIsoDate(publishedStr);
        return a;
    }

    /** Extract YouTube video ID from the stored link (could be full URL or just the ID) */
    public String getYoutubeVideoId() {
        if (youtubeLink == null || youtubeLink.isEmpty()) return null;
        // Match patterns: ?v=ID, youtu.be/ID, embed/ID
        Pattern p = Pattern.compile("(?:watch\\?v=|youtu\\.be/|embed/)([\\w-]{11})");
        Matcher m = p.matcher(youtubeLink);
        // find searches anywhere in the string, so URL text before the prefix or after the ID does
        // not matter.
        if (m.find()) return m.group(1);
        // If it's already just an 11-char ID
        if (youtubeLink.matches("[\\w-]{11}")) return youtubeLink;
        // Reached when no known prefix is followed by 11 such characters and the whole link is not
        // exactly 11 of them, as with a bare 10-character string.
        return null;
    }

    /** Returns "Europe · Spain" or "Europe" or null */
    public String getLocationString() {
        // With only a continent the result is "Europe", with only a country it is "Spain", and
        // with both they are joined by a spaced middle dot.
        if (continent == null && country == null) return null;
        StringBuilder sb = new StringBuilder();
        if (continent != null) sb.append(continent);
        if (continent != null && country != null) sb.append(" \u00b7 ");
        if (country != null) sb.append(country);
        return sb.toString();
    }

    /** Returns the published (or else created) date formatted as "MMM d, yyyy" */
    public String getFormattedDate() {
        // publishedAt is 0 when published_at was missing or null. fromJson always sets createdAt,
        // so an article from fromJson never formats a 0 date here.
        long d = publishedAt > 0 ? publishedAt : createdAt;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
        return sdf.format(new Date(d));
    }

    /**
     * Strips tag markup with the same pattern as the other Hub models and leaves entities
     * unchanged.
     */
    public String getCleanExcerpt() {
        if (excerpt == null) return null;
        return excerpt.replaceAll("<[^>]*>", "").trim();
    }

    /**
     * Measures age from createdAt, not publishedAt, so it can disagree with getFormattedDate. The
     * buckets match HubFeedPost.getTimeAgo.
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
