/*
 * Turns one event object from the API into a HubEvent with public fields, then formats its dates
 * and text for display. fromJson gives every field a default when its key is absent, runs optional
 * text through cleanNull, and converts date text to epoch milliseconds with
 * HubFeedPost.parseIsoDate. A startDate or endDate of 0 means no date, and both date formatters
 * check for it before formatting. The formatters set no time zone, so their output follows the JVM
 * default zone.
 */
package com.renvaren.dmdplayground.hub.social;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Hub event from API */
public class HubEvent {
    public String id;
    public String title;
    public String description;
    public String thumbnail;
    public String location;
    /**
     * 0 is the fromJson default when the key is missing, and hasCoordinates reads 0 as no
     * position.
     */
    public double latitude;
    public double longitude;
    public String category;
    public String community;
    public String organizerId;
    public String organizerName;
    public String organizerAvatar;
    public int attendeeCount;
    public int maxAttendees;
    public double price;
    public String currency;
    public String website;
    public boolean isFeatured;
    public boolean isOnline;
    /**
     * Epoch milliseconds; 0 means no date was given.
     */
    public long startDate;
    public long endDate;
    public long createdAt;

    /**
     * Missing keys get defaults instead of throwing. Optional text goes through cleanNull. A
     * missing, null or empty start_date or end_date becomes 0, which the formatters read as "no
     * date".
     */
    public static HubEvent fromJson(JSONObject json) {
        HubEvent e = new HubEvent();
        e.id = json.optString("id", "");
        e.title = json.optString("title", "");
        e.description = cleanNull(json.optString("description", null));
        e.thumbnail = cleanNull(json.optString("thumbnail", null));
        e.location = cleanNull(json.optString("location", null));
        e.latitude = json.optDouble("latitude", 0);
        e.longitude = json.optDouble("longitude", 0);
        e.category = cleanNull(json.optString("category", null));
        e.community = cleanNull(json.optString("community", null));
        e.organizerId = cleanNull(json.optString("organizer_id", null));
        e.organizerName = cleanNull(json.optString("organizer_name", null));
        e.organizerAvatar = cleanNull(json.optString("organizer_avatar", null));
        e.attendeeCount = json.optInt("attendee_count", 0);
        e.maxAttendees = json.optInt("max_attendees", 0);
        e.price = json.optDouble("price", 0);
        // Currency skips cleanNull, and "USD" applies only when the key is absent.
        e.currency = json.optString("currency", "USD");
        e.website = cleanNull(json.optString("website", null));
        e.isFeatured = json.optBoolean("is_featured", false);
        e.isOnline = json.optBoolean("is_online", false);

        // isNull is true both for a missing key and for a JSON null, so either one gives 0 and
        // skips parsing.
        String startStr = json.isNull("start_date") ? "" : json.optString("start_date", "");
        // Text that matches none of parseIsoDate's patterns comes back as the current time, not 0.
        e.startDate = startStr.isEmpty() ? 0 : HubFeedPost.parseIsoDate(startStr);
        String endStr = json.isNull("end_date") ? "" : json.optString("end_date", "");
        e.endDate = endStr.isEmpty() ? 0 : HubFeedPost.parseIsoDate(endStr);
        String createdStr = json.optString("created_at", "");
        e.createdAt = createdStr.isEmpty() ? System.currentTimeMillis() : HubFeedPost.parseIsoDate(createdStr);
        return e;
    }

    /** Returns formatted date range: "Apr 4" or "Apr 4 - Apr 6" */
    public String getFormattedDateRange() {
        if (startDate == 0) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.US);
        String start = sdf.format(new Date(startDate));
        // Days are compared as yyyyMMdd, so times on the same day print once. A start at 10:00 and
        // an end at 18:00 on Apr 4 give "Apr 4", while an end on Apr 6 gives "Apr 4 - Apr 6".
        if (endDate > 0 && endDate != startDate) {
            SimpleDateFormat dayFmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String startDay = dayFmt.format(new Date(startDate));
            String endDay = dayFmt.format(new Date(endDate));
            if (!startDay.equals(endDay)) {
                return start + " - " + sdf.format(new Date(endDate));
            }
        }
        return start;
    }

    /** Returns formatted time: "3:30 PM" */
    public String getFormattedTime() {
        // Returns null here, where getFormattedDateRange returns an empty string.
        if (startDate == 0) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
        return sdf.format(new Date(startDate));
    }

    /**
     * The pattern removes each run from < to the next >, and a < with no later > is kept.
     */
    public String getCleanDescription() {
        if (description == null) return null;
        // Only tag markup is stripped; HTML entities such as &amp; stay as they are.
        return description.replaceAll("<[^>]*>", "").trim();
    }

    public boolean hasCoordinates() {
        return latitude != 0 && longitude != 0;
    }

    /**
     * Null, empty and the literal text "null" all become null, so callers only need to test for
     * null.
     */
    private static String cleanNull(String v) {
        if (v == null || v.isEmpty() || "null".equals(v)) return null;
        return v;
    }
}
