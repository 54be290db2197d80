/*
 * Turns hub track JSON into a plain, mutable model that screens can read directly. It accepts two
 * input shapes: a flat list element, where owner, taxonomy and counts sit at the top level, and a
 * detail response, where they are nested in owner, gpx, stats and my_completion objects alongside
 * photos, videos and annotations. Both factories pass optional strings through clean, so absent,
 * empty or literal "null" values become Java null. Both also collect tags through readTags and
 * convert created_at through parseCreated. Two helpers then shape the distance and summary for
 * display.
 */
package com.renvaren.dmdplayground.hub.navigate;

import com.renvaren.dmdplayground.hub.social.HubFeedPost;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HubSignatureTrackItem {

    public String id;
    public String slug;
    public String gpxId;
    public String title;
    public String summary;
    /**
     * Neither factory reads a separate thumbnail key; both copy thumbnail from coverUrl.
     */
    public String coverUrl;
    public String thumbnail;

    // owner
    public String ownerId;
    public String ownerName;
    public String ownerAvatar;

    // taxonomy
    public String country;
    public String continent;
    public String difficulty;
    public double distanceKm;
    public int offRoadPercentage;
    public List<String> tags = new ArrayList<>();

    // aggregates
    public int collectedCount;
    public int riddenCount;
    public double ratingAvg;
    public int ratingCount;
    public int viewCount;

    // user-specific (only read from detail responses)
    public boolean hasCompletion;
    public boolean completed;
    public long   completedAt;
    public double coveragePct;
    public double bestCoveragePct;

    // detail-pagina differences
    public String expertise;
    public String timeRequired;
    public String authoritiesSupport;

    /**
     * Kept as raw JSON objects; null when the key is absent or not an object.
     */
    public JSONObject project;
    public JSONObject donation;

    /**
     * Filled only by fromDetailJson, in response order, after empty or missing urls are skipped.
     */
    public final List<String> photos = new ArrayList<>();
    public String image1;
    public String image2;
    public String youtube;
    public final List<Annotation> annotations = new ArrayList<>();

    /**
     * Both stay 0 when the detail response lacks a gpx object, and also in every list item.
     */
    public double firstPointLat;
    public double firstPointLon;

    public int tracksCount;
    public int routesCount;
    public int waypointsCount;

    public long createdAt;

    public static class Annotation {
        public String title;
        public String body;
    }

    /** Bouw vanuit een element uit een lijst-response */
    public static HubSignatureTrackItem fromListJson(JSONObject o) {
        HubSignatureTrackItem item = new HubSignatureTrackItem();
        // id and title default to "" rather than going through clean, so they are never null and a
        // literal "null" title is kept as text.
        item.id            = o.optString("id", "");
        item.slug          = clean(o.optString("slug", null));
        item.gpxId         = clean(o.optString("gpx_id", null));
        item.title         = o.optString("title", "");
        item.summary       = clean(o.optString("summary", null));
        item.coverUrl      = clean(o.optString("cover_url", null));
        item.thumbnail     = item.coverUrl;

        item.ownerId       = clean(o.optString("owner_id", null));
        item.ownerName     = clean(o.optString("owner_name", null));
        item.ownerAvatar   = clean(o.optString("owner_avatar", null));

        item.country       = clean(o.optString("country", null));
        item.continent     = clean(o.optString("continent", null));
        item.difficulty    = clean(o.optString("difficulty", null));
        // Missing numeric keys default to 0; a zero distance later makes getDistanceFormatted
        // return null.
        item.distanceKm    = o.optDouble("distance_km", 0);
        item.offRoadPercentage = o.optInt("off_road_percentage", 0);

        item.collectedCount = o.optInt("collected_count", 0);
        item.riddenCount    = o.optInt("ridden_count", 0);
        item.ratingAvg      = o.optDouble("rating_avg", 0);
        item.ratingCount    = o.optInt("rating_count", 0);
        item.viewCount      = o.optInt("view_count", 0);

        readTags(item, o.optJSONArray("tags"));
        item.createdAt = parseCreated(o.optString("created_at", ""));
        return item;
    }

    /** Bouw vanuit een detail-response */
    public static HubSignatureTrackItem fromDetailJson(JSONObject o) {
        HubSignatureTrackItem item = new HubSignatureTrackItem();
        item.id            = o.optString("id", "");
        item.slug          = clean(o.optString("slug", null));
        item.gpxId         = clean(o.optString("gpx_id", null));
        item.title         = o.optString("title", "");
        item.summary       = clean(o.optString("summary", null));
        item.coverUrl      = clean(o.optString("cover_url", null));
        item.thumbnail     = item.coverUrl;

        item.expertise          = clean(o.optString("expertise", null));
        item.timeRequired       = clean(o.optString("time_required", null));
        item.authoritiesSupport = clean(o.optString("authorities_support", null));

        item.project  = o.optJSONObject("project");
        item.donation = o.optJSONObject("donation");

        readTags(item, o.optJSONArray("tags"));
        item.createdAt = parseCreated(o.optString("created_at", ""));

        // Without an owner object, the three owner fields stay null.
        JSONObject owner = o.optJSONObject("owner");
        if (owner != null) {
            item.ownerId     = clean(owner.optString("id", null));
            item.ownerName   = clean(owner.optString("name", null));
            item.ownerAvatar = clean(owner.optString("avatar", null));
        }

        // Taxonomy, geometry counts and a fallback image1 live under gpx in the detail shape; when
        // gpx is absent they keep their defaults (null or 0).
        JSONObject gpx = o.optJSONObject("gpx");
        if (gpx != null) {
            item.country       = clean(gpx.optString("country", null));
            item.continent     = clean(gpx.optString("continent", null));
            item.difficulty    = clean(gpx.optString("difficulty", null));
            item.distanceKm    = gpx.optDouble("distance_km", 0);
            item.offRoadPercentage = gpx.optInt("off_road_percentage", 0);
            item.firstPointLat = gpx.optDouble("first_point_lat", 0);
            item.firstPointLon = gpx.optDouble("first_point_lon", 0);
            item.tracksCount    = gpx.optInt("tracks_count", 0);
            item.routesCount    = gpx.optInt("routes_count", 0);
            item.waypointsCount = gpx.optInt("waypoints_count", 0);
            item.image1 = clean(gpx.optString("image1_url", null));
        }

        // Entries that are not objects, or that have no usable url, are skipped rather than stored
        // as null.
        JSONArray photos = o.optJSONArray("photos");
        if (photos != null) {
            for (int i = 0; i < photos.length(); i++) {
                JSONObject p = photos.optJSONObject(i);
                if (p == null) continue;
                String url = clean(p.optString("url", null));
                if (url != null) item.photos.add(url);
            }
        }

        // Photos take precedence over gpx image1_url. For example, photos [a] gives image1 a and
        // image2 null, photos [a, b, c] gives a and b, and no photos leaves the gpx image in
        // place.
        if (!item.photos.isEmpty()) {
            item.image1 = item.photos.get(0);
            if (item.photos.size() > 1) item.image2 = item.photos.get(1);
        }

        // Only the first video is read; any later entries are ignored.
        JSONArray videos = o.optJSONArray("videos");
        if (videos != null && videos.length() > 0) {
            JSONObject v = videos.optJSONObject(0);
            if (v != null) item.youtube = clean(v.optString("url", null));
        }

        JSONArray annotations = o.optJSONArray("annotations");
        if (annotations != null) {
            for (int i = 0; i < annotations.length(); i++) {
                JSONObject a = annotations.optJSONObject(i);
                if (a == null) continue;

                String t = clean(a.optString("title", null));
                String b = clean(a.optString("body", null));
                // An annotation is kept when at least one of title or body is present, so either
                // may still be null.
                if (t != null || b != null) {
                    Annotation ann = new Annotation();
                    ann.title = t;
                    ann.body  = b;
                    item.annotations.add(ann);
                }
            }
        }

        // Without stats, the aggregate counts stay 0 because detail responses are not expected to
        // repeat them at the top level.
        JSONObject stats = o.optJSONObject("stats");
        if (stats != null) {
            item.collectedCount = stats.optInt("collected_count", 0);
            item.riddenCount    = stats.optInt("ridden_count", 0);
            item.ratingAvg      = stats.optDouble("rating_avg", 0);
            item.ratingCount    = stats.optInt("rating_count", 0);
            item.viewCount      = stats.optInt("view_count", 0);
        }

        JSONObject myCompletion = o.optJSONObject("my_completion");
        if (myCompletion != null) {
            item.hasCompletion = true;
            item.completed        = myCompletion.optBoolean("completed", false);
            // Read as a raw long with 0 meaning absent; unlike createdAt, it is not parsed from an
            // ISO string.
            item.completedAt      = myCompletion.optLong("completed_at", 0L);
            item.coveragePct      = myCompletion.optDouble("coverage_pct", 0);
            item.bestCoveragePct  = myCompletion.optDouble("best_coverage_pct", 0);
        }

        return item;
    }

    /**
     * Appends to the existing list, so calling it twice on one item would duplicate tags; empty
     * and "null" entries are dropped.
     */
    private static void readTags(HubSignatureTrackItem item, JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            String t = clean(arr.optString(i, null));
            if (t != null) item.tags.add(t);
        }
    }

    private static long parseCreated(String iso) {
        // Both factories pass "" when created_at is missing, so such items get the current time
        // instead of 0.
        if (iso == null || iso.isEmpty()) return System.currentTimeMillis();
        return HubFeedPost.parseIsoDate(iso);
    }

    public String getDistanceFormatted() {
        // Zero or negative distances give null so callers can hide the field; otherwise UnitUtils
        // chooses the unit and format.
        if (distanceKm <= 0) return null;
        return UnitUtils.distanceSmart(distanceKm);
    }

    /** Samenvatting zonder eventuele inline HTML tags. */
    public String getCleanSummary() {
        if (summary == null) return null;
        // Removes anything from a "<" to the next ">", then trims. Text longer than 150 characters
        // is cut to 150 with an ellipsis added, so a 200-character summary becomes 151 characters.
        String s = summary.replaceAll("<[^>]*>", "").trim();
        return s.length() > 150 ? s.substring(0, 150) + "…" : s;
    }

    private static String clean(String s) {
        // Folds the JSON library's possible "null" text for a JSON null, and empty strings, into a
        // real null so callers test just one case.
        if (s == null || s.isEmpty() || "null".equals(s)) return null;
        return s;
    }
}
