/*
 * Holds one imported GPX document in memory, with its tracks, routes and waypoints plus the flags
 * and sharing metadata the app keeps for it, and converts it to and from a JSON object for
 * storage. toJson writes a compact form: most optional fields are left out when they are null,
 * empty, false or at their default, and fromJson fills those same defaults back in when a key is
 * missing. The geometry helpers (visible-geometry check, bounding box, point count, fingerprint,
 * summary) all read the same three lists. Those lists are final, so callers change the content by
 * mutating the lists returned by the getters, not by replacing them.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable model of one GPX document. Apart from serverModifiedAt, fields are plain and not
 * volatile, and the class itself does no locking.
 */
public class GpxFile {

    private static final boolean VERBOSE_INSTR_LOG = false;

    private String id;
    private String name;
    private final String uri;
    private boolean visible;
    private final long importedAt;
    private final List<GpxTrack> tracks;
    private final List<GpxRoute> routes;
    private final List<GpxWaypoint> waypoints;
    private String hubGpxId;
    private String signatureTrackId;
    private String syncedAccountId;
    private String folderId;
    private String description;
    private String warnings;
    private String tags;
    private String difficulty;
    private boolean isPublic;
    /**
     * Minus one means "not set". toJson writes the value only when it is zero or more, and
     * fromJson restores minus one when the key is absent.
     */
    private int offRoadPercentage = -1;
    private String continent;
    private String country;
    private String youtube;
    private final List<String> vehicles = new ArrayList<>();
    private final List<String> bestTime = new ArrayList<>();
    private boolean isRecording;
    private boolean isNavigation;
    private boolean isReturnToRoute;
    private boolean progressLocked;
    /**
     * Volatile, so a write from one thread is seen by a later read on another without extra
     * locking. Zero means no server time is known, and toJson then omits it.
     */
    private volatile long serverModifiedAt;
    private boolean hubSyncDeclined;
    private boolean hubCommunity;
    private boolean inverted;
    /**
     * Transient keeps it out of Java serialization. toJson does not write it either, so it is
     * false after fromJson.
     */
    private transient boolean groupActive;
    /**
     * Not written by toJson, so it comes back false after a round trip through JSON.
     */
    private boolean preview;

    /**
     * Public constructor for a freshly imported file. It gets a random UUID as id, starts visible
     * and takes the current wall-clock time as importedAt, with empty geometry lists that the
     * caller fills through the getters.
     */
    public GpxFile(String name, String uri) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.uri = uri;
        this.visible = true;
        this.importedAt = System.currentTimeMillis();
        this.tracks = new ArrayList<>();
        this.routes = new ArrayList<>();
        this.waypoints = new ArrayList<>();
    }

    /**
     * Used by fromJson and structuralSnapshot. The lists are stored as given, without copying, so
     * the caller decides whether they are shared or fresh. Field initializers still run, so
     * offRoadPercentage starts at minus one and vehicles and bestTime start empty.
     */
    private GpxFile(String id, String name, String uri, boolean visible,
                    long importedAt, List<GpxTrack> tracks, List<GpxRoute> routes,
                    List<GpxWaypoint> waypoints, String hubGpxId) {
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.visible = visible;
        this.importedAt = importedAt;
        this.tracks = tracks;
        this.routes = routes;
        this.waypoints = waypoints;
        this.hubGpxId = hubGpxId;
    }

    /**
     * The copy gets new list objects, so adding or removing tracks, routes or waypoints on one
     * side does not affect the other. The elements themselves are the same objects, so changing a
     * track inside the copy is seen in the original. Only identity, visibility, import time, hub
     * id and the navigation and return-to-route flags are carried over; the other metadata stays
     * at its defaults in the copy.
     */
    public GpxFile structuralSnapshot() {
        GpxFile copy = new GpxFile(id, name, uri, visible, importedAt,
                new ArrayList<>(tracks),
                new ArrayList<>(routes),
                new ArrayList<>(waypoints),
                hubGpxId);
        copy.isNavigation = this.isNavigation;
        copy.isReturnToRoute = this.isReturnToRoute;
        return copy;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUri() { return uri; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public long getImportedAt() { return importedAt; }
    public List<GpxTrack> getTracks() { return tracks; }
    public List<GpxRoute> getRoutes() { return routes; }

    /**
     * Reports whether anything could be drawn as a line. A visible track segment or a visible
     * route needs at least two points, so a single point does not count. Null lists, null elements
     * and null segment lists are skipped instead of throwing. Waypoints are not considered.
     */
    public boolean hasAnyVisibleGeometry() {
        if (tracks != null) {
            for (GpxTrack track : tracks) {
                if (track == null || !track.isVisible()) continue;
                if (track.getSegments() == null) continue;
                for (List<GpxPoint> seg : track.getSegments()) {
                    if (seg != null && seg.size() >= 2) return true;
                }
            }
        }
        if (routes != null) {
            for (GpxRoute route : routes) {
                if (route == null || !route.isVisible()) continue;
                List<GpxPoint> pts;
                // A calculated route line takes precedence over the raw route points when the
                // route has one.
                if (route.hasCalculatedRoute()) {
                    pts = route.getCalculatedPoints();
                } else if (!isNavigation) {
                    pts = route.getPoints();
                } else {
                    continue;
                }
                if (pts != null && pts.size() >= 2) return true;
            }
        }
        return false;
    }
    public List<GpxWaypoint> getWaypoints() { return waypoints; }

    public String getHubGpxId() { return hubGpxId; }
    public void setHubGpxId(String hubGpxId) { this.hubGpxId = hubGpxId; }

    public String getSignatureTrackId() { return signatureTrackId; }
    public void setSignatureTrackId(String signatureTrackId) { this.signatureTrackId = signatureTrackId; }
    /**
     * Treats an empty id the same as null, matching toJson and fromJson, which also skip an empty
     * signature track id.
     */
    public boolean hasSignatureTrack() { return signatureTrackId != null && !signatureTrackId.isEmpty(); }

    public String getSyncedAccountId() { return syncedAccountId; }
    public void setSyncedAccountId(String syncedAccountId) { this.syncedAccountId = syncedAccountId; }

    public String getFolderId() { return folderId; }
    public void setFolderId(String folderId) { this.folderId = folderId; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getWarnings() { return warnings; }
    public void setWarnings(String warnings) { this.warnings = warnings; }

    public String getTags() { return tags; }
    public void setTags(String tags) { this.tags = tags; }

    public String getDifficulty() { return difficulty; }
    public void setDifficulty(String difficulty) { this.difficulty = difficulty; }

    public boolean isPublic() { return isPublic; }
    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }

    public int getOffRoadPercentage() { return offRoadPercentage; }
    public void setOffRoadPercentage(int offRoadPercentage) { this.offRoadPercentage = offRoadPercentage; }

    public String getContinent() { return continent; }
    public void setContinent(String continent) { this.continent = continent; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getYoutube() { return youtube; }
    public void setYoutube(String youtube) { this.youtube = youtube; }

    public List<String> getVehicles() { return vehicles; }
    public List<String> getBestTime() { return bestTime; }

    public boolean isRecording() { return isRecording; }
    public void setRecording(boolean rec) { this.isRecording = rec; }

    public boolean isNavigation() { return isNavigation; }
    public void setNavigation(boolean nav) { this.isNavigation = nav; }

    public boolean isProgressLocked() { return progressLocked; }
    public void setProgressLocked(boolean progressLocked) { this.progressLocked = progressLocked; }

    public boolean isReturnToRoute() { return isReturnToRoute; }
    public void setReturnToRoute(boolean isReturnToRoute) { this.isReturnToRoute = isReturnToRoute; }

    public boolean isGroupActive() { return groupActive; }
    public void setGroupActive(boolean groupActive) { this.groupActive = groupActive; }

    public long getServerModifiedAt() { return serverModifiedAt; }
    public void setServerModifiedAt(long ts) { this.serverModifiedAt = ts; }

    public boolean isHubSyncDeclined() { return hubSyncDeclined; }
    public void setHubSyncDeclined(boolean declined) { this.hubSyncDeclined = declined; }

    public boolean isHubCommunity() { return hubCommunity; }
    public void setHubCommunity(boolean hubCommunity) { this.hubCommunity = hubCommunity; }

    public boolean isInverted() { return inverted; }
    public void setInverted(boolean inverted) { this.inverted = inverted; }

    public boolean isPreview() { return preview; }

    /**
     * True as soon as one non-null route is marked as having failed calculation; a null route list
     * gives false.
     */
    public boolean hasFailedRoutes() {
        if (routes == null) return false;
        for (GpxRoute r : routes) {
            if (r != null && r.isCalcFailed()) return true;
        }
        return false;
    }

    public void setPreview(boolean preview) { this.preview = preview; }

    /**
     * Adds every track segment's point count and every route's raw points. Calculated route points
     * are not counted. Unlike hasAnyVisibleGeometry, it reads the lists directly without null
     * checks and ignores visibility.
     */
    public int getTotalPointCount() {
        int count = 0;
        for (GpxTrack track : tracks) {
            for (List<GpxPoint> seg : track.getSegments()) {
                count += seg.size();
            }
        }
        for (GpxRoute route : routes) {
            count += route.getPoints().size();
        }
        return count;
    }

    /**
     * Builds a short string from counts and extent that changes when the geometry changes, for
     * comparing content cheaply. For example, 2 tracks, 1 route, 0 waypoints, 500 points and a box
     * from 47,8 to 47.5,8.6 give "T2R1W0P500B47.00000,8.00000,47.50000,8.60000". A file with no
     * coordinates ends in "Bnull".
     */
    public String getContentFingerprint() {
        int pointCount = getTotalPointCount();
        double[] bbox = getBoundingBox();
        // Locale.US fixes the decimal separator as a dot, so the same data gives the same string
        // on any device locale. Five decimals means coordinate shifts below 0.00001 degrees do not
        // change the string.
        String bboxStr = bbox != null ? String.format(Locale.US, "%.5f,%.5f,%.5f,%.5f", bbox[0], bbox[1], bbox[2], bbox[3]) : "null";
        return "T" + tracks.size() + "R" + routes.size() + "W" + waypoints.size() + "P" + pointCount + "B" + bboxStr;
    }

    /**
     * Returns {minLat, minLon, maxLat, maxLon} over all track points, route points and waypoints,
     * whatever their visibility, or null when none exist. The starting values are the largest and
     * smallest finite doubles, so the first point sets both bounds. No antimeridian handling is
     * done: points at longitude 179 and -179 give a box that spans almost the whole globe.
     */
    public double[] getBoundingBox() {
        double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        boolean hasPoints = false;

        for (GpxTrack track : tracks) {
            for (List<GpxPoint> seg : track.getSegments()) {
                for (GpxPoint pt : seg) {
                    minLat = Math.min(minLat, pt.getLat());
                    minLon = Math.min(minLon, pt.getLon());
                    maxLat = Math.max(maxLat, pt.getLat());
                    maxLon = Math.max(maxLon, pt.getLon());
                    hasPoints = true;
                }
            }
        }
        for (GpxRoute route : routes) {
            // Uses the same precedence as hasAnyVisibleGeometry: calculated points when the route
            // has a calculated route, otherwise the raw points. The navigation flag plays no part
            // here.
            List<GpxPoint> pts = route.hasCalculatedRoute() ? route.getCalculatedPoints() : route.getPoints();
            for (GpxPoint pt : pts) {
                minLat = Math.min(minLat, pt.getLat());
                minLon = Math.min(minLon, pt.getLon());
                maxLat = Math.max(maxLat, pt.getLat());
                maxLon = Math.max(maxLon, pt.getLon());
                hasPoints = true;
            }
        }
        for (GpxWaypoint wp : waypoints) {
            minLat = Math.min(minLat, wp.getLat());
            minLon = Math.min(minLon, wp.getLon());
            maxLat = Math.max(maxLat, wp.getLat());
            maxLon = Math.max(maxLon, wp.getLon());
            hasPoints = true;
        }

        // hasPoints, not the min/max values, decides emptiness, so one point at 0,0 still yields a
        // box of {0,0,0,0}.
        if (!hasPoints) return null;
        return new double[]{minLat, minLon, maxLat, maxLon};
    }

    /**
     * Lists only the non-empty categories with singular or plural nouns, joined by commas. For
     * example, 1 track, no routes and 3 waypoints gives "1 track, 3 waypoints".
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        if (!tracks.isEmpty()) {
            sb.append(tracks.size()).append(tracks.size() == 1 ? " track" : " tracks");
        }
        if (!routes.isEmpty()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(routes.size()).append(routes.size() == 1 ? " route" : " routes");
        }
        if (!waypoints.isEmpty()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(waypoints.size()).append(waypoints.size() == 1 ? " waypoint" : " waypoints");
        }
        // Reached only when all three lists are empty, because each non-empty list appends at
        // least its count.
        if (sb.length() == 0) sb.append("Empty file");
        return sb.toString();
    }

    /**
     * Writes the file as one JSON object that fromJson reads back. Track and calculated route
     * points are written as compact arrays [lat, lon, ele, time], which is the index order
     * fromJson reads them in. Keys are left out whenever fromJson would rebuild the same value
     * from its default.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("name", name);
        obj.put("uri", uri);
        obj.put("visible", visible);
        obj.put("importedAt", importedAt);
        // Null ids are left out rather than written as JSON null. fromJson also turns an empty id
        // back into null, so a missing key, null and empty all read back as null.
        if (hubGpxId != null) {
            obj.put("hub_gpx_id", hubGpxId);
        }
        if (signatureTrackId != null && !signatureTrackId.isEmpty()) {
            obj.put("signature_track_id", signatureTrackId);
        }
        if (syncedAccountId != null) {
            obj.put("synced_account_id", syncedAccountId);
        }
        if (folderId != null) {
            obj.put("folder_id", folderId);
        }
        if (description != null && !description.isEmpty()) obj.put("description", description);
        if (warnings != null && !warnings.isEmpty()) obj.put("warnings", warnings);
        if (tags != null && !tags.isEmpty()) obj.put("tags", tags);
        if (difficulty != null && !difficulty.isEmpty()) obj.put("difficulty", difficulty);
        if (isPublic) obj.put("is_public", true);
        // Zero is a real value and is written. Only the minus-one "unset" marker is left out.
        if (offRoadPercentage >= 0) obj.put("off_road_percentage", offRoadPercentage);
        if (continent != null && !continent.isEmpty()) obj.put("continent", continent);
        if (country != null && !country.isEmpty()) obj.put("country", country);
        if (youtube != null && !youtube.isEmpty()) obj.put("youtube", youtube);
        if (!vehicles.isEmpty()) obj.put("vehicles", new JSONArray(vehicles));
        if (!bestTime.isEmpty()) obj.put("best_time", new JSONArray(bestTime));
        if (isRecording) obj.put("is_recording", true);
        if (isNavigation) obj.put("is_navigation", true);
        if (isReturnToRoute) obj.put("is_return_to_route", true);
        if (hubSyncDeclined) obj.put("hub_sync_declined", true);
        if (hubCommunity) obj.put("hub_community", true);
        if (inverted) obj.put("inverted", true);
        if (progressLocked) obj.put("progress_locked", true);
        // Only positive times are written, and fromJson defaults a missing key to zero, so zero
        // and negative values both come back as zero.
        if (serverModifiedAt > 0) obj.put("server_modified_at", serverModifiedAt);

        JSONArray tracksArr = new JSONArray();
        for (GpxTrack track : tracks) {
            JSONObject trackObj = new JSONObject();
            // Null name and color are written as empty strings. fromJson turns an empty color back
            // into null, but an empty name stays empty.
            trackObj.put("name", track.getName() != null ? track.getName() : "");
            trackObj.put("color", track.getColor() != null ? track.getColor() : "");
            trackObj.put("visible", track.isVisible());
            if (track.getUserColor() != null) {
                trackObj.put("userColor", track.getUserColor());
            }
            trackObj.put("reversed", track.isReversed());
            if (track.isProgressLocked()) trackObj.put("progressLocked", true);
            if (track.isAutoConverted()) trackObj.put("autoConverted", true);

            JSONArray segsArr = new JSONArray();
            for (List<GpxPoint> segment : track.getSegments()) {
                JSONArray segArr = new JSONArray();
                for (GpxPoint pt : segment) {
                    JSONArray ptArr = new JSONArray();
                    ptArr.put(pt.getLat());
                    ptArr.put(pt.getLon());
                    ptArr.put(pt.getEle());
                    ptArr.put(pt.getTime());
                    segArr.put(ptArr);
                }
                segsArr.put(segArr);
            }
            trackObj.put("segments", segsArr);
            tracksArr.put(trackObj);
        }
        obj.put("tracks", tracksArr);

        JSONArray routesArr = new JSONArray();
        for (GpxRoute route : routes) {
            JSONObject routeObj = new JSONObject();
            routeObj.put("name", route.getName() != null ? route.getName() : "");
            routeObj.put("color", route.getColor() != null ? route.getColor() : "");
            routeObj.put("visible", route.isVisible());
            if (route.getUserColor() != null) {
                routeObj.put("userColor", route.getUserColor());
            }
            routeObj.put("reversed", route.isReversed());
            if (route.isProgressLocked()) routeObj.put("progressLocked", true);
            if (route.isCalcFailed()) {
                routeObj.put("calcFailed", true);
                if (route.getCalcFailReason() != null && !route.getCalcFailReason().isEmpty()) {
                    routeObj.put("calcFailReason", route.getCalcFailReason());
                }
            }

            JSONArray ptsArr = new JSONArray();
            for (GpxPoint pt : route.getPoints()) {
                // A route point is written as a compact array when it carries nothing beyond
                // position, elevation and time, and as an object with named keys otherwise.
                // fromJson tells the two apart by element type. For example, a plain point becomes
                // [47.1, 8.2, 430.0, 0], while a user-added point becomes
                // {"lat":47.1,"lon":8.2,"ele":430.0,"time":0,"userAdded":true}. An originalIndex
                // of minus one counts as "none".
                boolean hasExtras = pt.getName() != null || !pt.isEnabled() || pt.isUserAdded() || pt.getOriginalIndex() >= 0;
                if (!hasExtras) {
                    JSONArray ptArr = new JSONArray();
                    ptArr.put(pt.getLat());
                    ptArr.put(pt.getLon());
                    ptArr.put(pt.getEle());
                    ptArr.put(pt.getTime());
                    ptsArr.put(ptArr);
                } else {
                    JSONObject ptObj = new JSONObject();
                    ptObj.put("lat", pt.getLat());
                    ptObj.put("lon", pt.getLon());
                    ptObj.put("ele", pt.getEle());
                    ptObj.put("time", pt.getTime());
                    if (pt.getName() != null) ptObj.put("name", pt.getName());
                    if (!pt.isEnabled()) ptObj.put("enabled", false);
                    if (pt.isUserAdded()) ptObj.put("userAdded", true);
                    if (pt.getOriginalIndex() >= 0) ptObj.put("originalIndex", pt.getOriginalIndex());
                    ptsArr.put(ptObj);
                }
            }
            routeObj.put("points", ptsArr);

            // The calculated points array is written even when it is empty, so fromJson always
            // finds it and calls setCalculatedPoints, possibly with an empty list.
            JSONArray calcArr = new JSONArray();
            for (GpxPoint pt : route.getCalculatedPoints()) {
                JSONArray ptArr = new JSONArray();
                ptArr.put(pt.getLat());
                ptArr.put(pt.getLon());
                ptArr.put(pt.getEle());
                ptArr.put(pt.getTime());
                calcArr.put(ptArr);
            }
            routeObj.put("calculatedPoints", calcArr);

            if (route.getRoutingProfile() != null && !route.getRoutingProfile().isEmpty()) {
                routeObj.put("routingProfile", route.getRoutingProfile());
            }
            if (route.getOriginalRoutingProfile() != null && !route.getOriginalRoutingProfile().isEmpty()) {
                routeObj.put("originalRoutingProfile", route.getOriginalRoutingProfile());
            }
            if (route.getForeignRoutingProfile() != null && !route.getForeignRoutingProfile().isEmpty()) {
                routeObj.put("foreignRoutingProfile", route.getForeignRoutingProfile());
            }
            if (route.getAdventureSettings() != null && !route.getAdventureSettings().isEmpty()) {
                routeObj.put("adventureSettings", route.getAdventureSettings());
            }
            if (route.getRouterTotalTimeSec() > 0) {
                routeObj.put("routerTotalTimeSec", route.getRouterTotalTimeSec());
            }

            if (route.hasServerBakedBlock()) {
                routeObj.put("serverBakedHash", route.getServerBakedHash());
            }

            JSONArray instArr = new JSONArray();
            for (InstructionPoint ip : route.getInstructionPoints()) {
                JSONObject ipObj = new JSONObject();
                ipObj.put("lat", ip.getLat());
                ipObj.put("lon", ip.getLon());
                ipObj.put("instruction", ip.getInstruction());
                if (ip.getRoadName() != null) ipObj.put("roadName", ip.getRoadName());
                if (ip.getRoadRef() != null) ipObj.put("roadRef", ip.getRoadRef());
                if (ip.getDestination() != null) ipObj.put("destination", ip.getDestination());
                if (ip.getDestinationRef() != null) ipObj.put("destinationRef", ip.getDestinationRef());
                if (ip.getJunctionRef() != null) ipObj.put("junctionRef", ip.getJunctionRef());
                if (ip.getSurface() != null) ipObj.put("surface", ip.getSurface());
                if (ip.getTracktype() != null) ipObj.put("tracktype", ip.getTracktype());
                if (ip.isUnpaved()) ipObj.put("unpaved", true);
                if (ip.hasStopSign()) ipObj.put("stopSign", true);
                if (ip.hasGiveWay()) ipObj.put("giveWay", true);
                if (ip.isPassthrough()) ipObj.put("passthrough", true);
                if (ip.isSlightTurnNoise()) ipObj.put("slightTurnNoise", true);
                if (ip.isClusteredNoise()) ipObj.put("clusteredNoise", true);
                if (ip.hasMaxSpeed()) ipObj.put("maxSpeed", ip.getMaxSpeed());
                if (ip.hasRoundaboutTurnAngle()) ipObj.put("roundaboutAngleDeg", ip.getRoundaboutTurnAngleDeg());
                if (ip.hasLaneTurns()) ipObj.put("laneTurns", new JSONArray(ip.getLaneTurns()));
                if (ip.hasApproachPoint()) {
                    ipObj.put("approachLat", ip.getApproachLat());
                    ipObj.put("approachLon", ip.getApproachLon());
                }
                if (ip.hasFarApproachPoint()) {
                    ipObj.put("farApproachLat", ip.getFarApproachLat());
                    ipObj.put("farApproachLon", ip.getFarApproachLon());
                }
                instArr.put(ipObj);
            }
            // An empty instruction list omits the key, and fromJson then leaves the route's
            // instruction points untouched.
            if (instArr.length() > 0) {
                routeObj.put("instructions", instArr);
            }

            routesArr.put(routeObj);
        }
        obj.put("routes", routesArr);

        JSONArray wpsArr = new JSONArray();
        for (GpxWaypoint wp : waypoints) {
            JSONObject wpObj = new JSONObject();
            wpObj.put("name", wp.getName() != null ? wp.getName() : "");
            wpObj.put("desc", wp.getDesc() != null ? wp.getDesc() : "");
            wpObj.put("lat", wp.getLat());
            wpObj.put("lon", wp.getLon());
            wpObj.put("ele", wp.getEle());
            wpObj.put("sym", wp.getSym() != null ? wp.getSym() : "");
            if (!wp.isVisible()) wpObj.put("visible", false);
            if (wp.isPriority()) wpObj.put("priority", true);
            if (wp.isShowNavigationCard()) wpObj.put("show_nav_card", true);
            // 1000 metres is the default distance, and fromJson falls back to it when the key is
            // absent. Only other values need to be stored.
            if (wp.getWarningDistanceM() != 1000) wpObj.put("warning_distance_m", wp.getWarningDistanceM());
            String warnMsg = wp.getWarningMessage();
            if (warnMsg != null && !warnMsg.isEmpty()) wpObj.put("warning_message", warnMsg);
            wpsArr.put(wpObj);
        }
        obj.put("waypoints", wpsArr);

        return obj;
    }

    /**
     * Rebuilds a file from the object toJson produces. The route point reader also accepts the
     * object form for route points, while track and calculated points must be four-element arrays.
     * id and name are required, and getString throws JSONException when either is missing. So do
     * malformed point arrays and instruction or waypoint entries without lat or lon. Collections
     * are built into fresh lists before the private constructor takes them, and the flat metadata
     * is set on the new file afterwards.
     */
    public static GpxFile fromJson(JSONObject obj) throws JSONException {
        String id = obj.getString("id");
        String name = obj.getString("name");
        String uri = obj.optString("uri", "");
        boolean visible = obj.optBoolean("visible", true);
        long importedAt = obj.optLong("importedAt", 0);
        // A missing key gives null, and a present but empty value is turned into null in the next
        // step. So a missing key and an empty id read back the same way.
        String hubGpxIdRaw = obj.has("hub_gpx_id") ? obj.optString("hub_gpx_id", "") : null;
        String hubGpxId = (hubGpxIdRaw != null && hubGpxIdRaw.isEmpty()) ? null : hubGpxIdRaw;

        List<GpxTrack> tracks = new ArrayList<>();
        List<GpxRoute> routes = new ArrayList<>();
        List<GpxWaypoint> waypoints = new ArrayList<>();

        JSONArray tracksArr = obj.optJSONArray("tracks");
        if (tracksArr != null) {
            for (int i = 0; i < tracksArr.length(); i++) {
                JSONObject trackObj = tracksArr.getJSONObject(i);
                String trackName = trackObj.optString("name", "");
                List<List<GpxPoint>> segments = new ArrayList<>();
                JSONArray segsArr = trackObj.optJSONArray("segments");
                if (segsArr != null) {
                    for (int s = 0; s < segsArr.length(); s++) {
                        JSONArray segArr = segsArr.getJSONArray(s);
                        List<GpxPoint> segment = new ArrayList<>();
                        for (int p = 0; p < segArr.length(); p++) {
                            JSONArray ptArr = segArr.getJSONArray(p);
                            segment.add(new GpxPoint(
                                    ptArr.getDouble(0), ptArr.getDouble(1),
                                    ptArr.getDouble(2), ptArr.getLong(3)));
                        }
                        segments.add(segment);
                    }
                }
                // Reverses the toJson mapping of a null color to an empty string, so the color
                // reads back as null.
                String trackColorRaw = trackObj.optString("color", "");
                String trackColor = trackColorRaw.isEmpty() ? null : trackColorRaw;
                GpxTrack track = new GpxTrack(trackName, segments, trackColor);
                track.setVisible(trackObj.optBoolean("visible", true));
                String userColor = trackObj.optString("userColor", "");
                if (!userColor.isEmpty()) track.setUserColor(userColor);
                track.setReversed(trackObj.optBoolean("reversed", false));
                track.setProgressLocked(trackObj.optBoolean("progressLocked", false));
                track.setAutoConverted(trackObj.optBoolean("autoConverted", false));
                tracks.add(track);
            }
        }

        JSONArray routesArr = obj.optJSONArray("routes");
        if (routesArr != null) {
            for (int i = 0; i < routesArr.length(); i++) {
                JSONObject routeObj = routesArr.getJSONObject(i);
                String routeName = routeObj.optString("name", "");
                List<GpxPoint> points = new ArrayList<>();
                JSONArray ptsArr = routeObj.optJSONArray("points");
                if (ptsArr != null) {
                    for (int p = 0; p < ptsArr.length(); p++) {
                        // Each route point may be an object with named keys (when it has extras)
                        // or a plain array. The instanceof check picks the matching reader. In the
                        // object form, ele and time default to zero, enabled defaults to true, and
                        // originalIndex defaults to minus one, so these match what toJson leaves
                        // out.
                        Object ptItem = ptsArr.get(p);
                        GpxPoint pt;
                        if (ptItem instanceof JSONObject) {
                            JSONObject ptObj = (JSONObject) ptItem;
                            pt = new GpxPoint(
                                    ptObj.getDouble("lat"), ptObj.getDouble("lon"),
                                    ptObj.optDouble("ele", 0), ptObj.optLong("time", 0),
                                    ptObj.optString("name", null));
                            // An empty name is turned into null, so toJson sees a point without
                            // extras and writes it back in the compact array form.
                            if (pt.getName() != null && pt.getName().isEmpty()) pt.setName(null);
                            pt.setEnabled(ptObj.optBoolean("enabled", true));
                            pt.setUserAdded(ptObj.optBoolean("userAdded", false));
                            pt.setOriginalIndex(ptObj.optInt("originalIndex", -1));
                        } else {
                            JSONArray ptArr = ptsArr.getJSONArray(p);
                            pt = new GpxPoint(ptArr.getDouble(0), ptArr.getDouble(1),
                                    ptArr.getDouble(2), ptArr.getLong(3));
                        }
                        points.add(pt);
                    }
                }
                String routeColorRaw = routeObj.optString("color", "");
                String routeColor = routeColorRaw.isEmpty() ? null : routeColorRaw;
                String routingProfileRaw = routeObj.optString("routingProfile", "");
                String routingProfile = routingProfileRaw.isEmpty() ? null : routingProfileRaw;
                GpxRoute route = new GpxRoute(routeName, points, routeColor, routingProfile);
                route.setVisible(routeObj.optBoolean("visible", true));
                String origRoutingProfile = routeObj.optString("originalRoutingProfile", "");
                if (!origRoutingProfile.isEmpty()) route.setOriginalRoutingProfile(origRoutingProfile);
                String foreignProfile = routeObj.optString("foreignRoutingProfile", "");
                if (!foreignProfile.isEmpty()) route.setForeignRoutingProfile(foreignProfile);
                String userColor = routeObj.optString("userColor", "");
                if (!userColor.isEmpty()) route.setUserColor(userColor);
                route.setReversed(routeObj.optBoolean("reversed", false));
                route.setProgressLocked(routeObj.optBoolean("progressLocked", false));
                route.setCalcFailed(routeObj.optBoolean("calcFailed", false));
                String calcFailReason = routeObj.optString("calcFailReason", "");
                if (!calcFailReason.isEmpty()) route.setCalcFailReason(calcFailReason);
                String advSettings = routeObj.optString("adventureSettings", "");
                if (!advSettings.isEmpty()) route.setAdventureSettings(advSettings);
                // Minus one as the default, together with the positive check, means a missing,
                // zero or negative time leaves the route's own default in place.
                double routerTime = routeObj.optDouble("routerTotalTimeSec", -1);
                if (routerTime > 0) route.setRouterTotalTimeSec(routerTime);

                String serverBakedHash = routeObj.optString("serverBakedHash", "");
                if (!serverBakedHash.isEmpty()) {
                    route.setServerBakedHash(serverBakedHash);
                }

                // The calculated points are set whenever the key exists, even as an empty array.
                // Data written by toJson always has this key.
                JSONArray calcArr = routeObj.optJSONArray("calculatedPoints");
                if (calcArr != null) {
                    List<GpxPoint> calcPoints = new ArrayList<>();
                    for (int c = 0; c < calcArr.length(); c++) {
                        JSONArray ptArr = calcArr.getJSONArray(c);
                        calcPoints.add(new GpxPoint(
                                ptArr.getDouble(0), ptArr.getDouble(1),
                                ptArr.getDouble(2), ptArr.getLong(3)));
                    }
                    route.setCalculatedPoints(calcPoints);
                }

                JSONArray instArr = routeObj.optJSONArray("instructions");
                if (instArr != null) {
                    List<InstructionPoint> instPoints = new ArrayList<>();
                    for (int q = 0; q < instArr.length(); q++) {
                        JSONObject ipObj = instArr.getJSONObject(q);
                        InstructionPoint ip = new InstructionPoint(
                                ipObj.getDouble("lat"), ipObj.getDouble("lon"),
                                ipObj.optString("instruction", ""));

                        String rn = ipObj.optString("roadName", null);
                        String rr = ipObj.optString("roadRef", null);
                        String dest = ipObj.optString("destination", null);
                        String destRef = ipObj.optString("destinationRef", null);
                        String jref = ipObj.optString("junctionRef", null);
                        String surf = ipObj.optString("surface", null);
                        String tt = ipObj.optString("tracktype", null);

                        if (rn != null) ip.setRoadName(rn);
                        if (rr != null) ip.setRoadRef(rr);
                        if (dest != null) ip.setDestination(dest);
                        if (destRef != null) ip.setDestinationRef(destRef);
                        if (jref != null) ip.setJunctionRef(jref);
                        if (surf != null) ip.setSurface(surf);
                        if (tt != null) ip.setTracktype(tt);

                        if (ipObj.optBoolean("unpaved", false)) ip.setUnpaved(true);
                        if (ipObj.optBoolean("stopSign", false)) ip.setStopSign(true);
                        if (ipObj.optBoolean("giveWay", false)) ip.setGiveWay(true);
                        if (ipObj.optBoolean("passthrough", false)) ip.setPassthrough(true);
                        if (ipObj.optBoolean("slightTurnNoise", false)) ip.setSlightTurnNoise(true);
                        if (ipObj.optBoolean("clusteredNoise", false)) ip.setClusteredNoise(true);

                        // Only positive speeds are applied. A missing key or zero leaves the
                        // instruction without a speed limit, matching hasMaxSpeed-guarded writing.
                        int ms = ipObj.optInt("maxSpeed", -1);
                        if (ms > 0) ip.setMaxSpeed(ms);

                        // NaN stands in for "absent" because any real angle, zero included, is a
                        // valid value to restore.
                        double roundaboutAngle = ipObj.optDouble("roundaboutAngleDeg", Double.NaN);
                        if (!Double.isNaN(roundaboutAngle)) ip.setRoundaboutTurnAngleDeg(roundaboutAngle);

                        JSONArray ltArr = ipObj.optJSONArray("laneTurns");
                        if (ltArr != null && ltArr.length() > 0) {
                            List<String> laneTurns = new ArrayList<>(ltArr.length());
                            for (int k = 0; k < ltArr.length(); k++) {
                                laneTurns.add(ltArr.optString(k, ""));
                            }
                            ip.setLaneTurns(laneTurns);
                        }

                        // The approach point is set only when both coordinates are present. A lone
                        // lat or lon is ignored.
                        double appLat = ipObj.optDouble("approachLat", Double.NaN);
                        double appLon = ipObj.optDouble("approachLon", Double.NaN);
                        if (!Double.isNaN(appLat) && !Double.isNaN(appLon)) {
                            ip.setApproachPoint(appLat, appLon);
                        }

                        double farLat = ipObj.optDouble("farApproachLat", Double.NaN);
                        double farLon = ipObj.optDouble("farApproachLon", Double.NaN);
                        if (!Double.isNaN(farLat) && !Double.isNaN(farLon)) {
                            ip.setFarApproachPoint(farLat, farLon);
                        }

                        instPoints.add(ip);
                    }
                    route.setInstructionPoints(instPoints);
                }

                routes.add(route);
            }
        }

        JSONArray wpsArr = obj.optJSONArray("waypoints");
        if (wpsArr != null) {
            for (int i = 0; i < wpsArr.length(); i++) {
                JSONObject wpObj = wpsArr.getJSONObject(i);
                String symRaw = wpObj.optString("sym", "");
                String sym = symRaw.isEmpty() ? null : symRaw;
                GpxWaypoint wp = new GpxWaypoint(
                        wpObj.optString("name", ""),
                        wpObj.optString("desc", ""),
                        wpObj.getDouble("lat"), wpObj.getDouble("lon"),
                        wpObj.optDouble("ele", 0), sym);
                wp.setVisible(wpObj.optBoolean("visible", true));
                wp.setPriority(wpObj.optBoolean("priority", false));
                wp.setShowNavigationCard(wpObj.optBoolean("show_nav_card", false));
                // Defaults to 1000 because toJson leaves that value out.
                wp.setWarningDistanceM(wpObj.optInt("warning_distance_m", 1000));
                String warnMsg = wpObj.optString("warning_message", "");
                wp.setWarningMessage(warnMsg.isEmpty() ? null : warnMsg);
                waypoints.add(wp);
            }
        }

        // The lists built above go into the file without copying. Flags and metadata not taken by
        // the constructor are set directly on its fields afterwards.
        GpxFile file = new GpxFile(id, name, uri, visible, importedAt, tracks, routes, waypoints, hubGpxId);
        file.isRecording = obj.optBoolean("is_recording", false);
        file.isNavigation = obj.optBoolean("is_navigation", false);
        file.isReturnToRoute = obj.optBoolean("is_return_to_route", false);
        file.serverModifiedAt = obj.optLong("server_modified_at", 0);
        file.hubSyncDeclined = obj.optBoolean("hub_sync_declined", false);
        file.hubCommunity = obj.optBoolean("hub_community", false);
        // Same missing-or-empty-means-null rule as the hub id, so hasSignatureTrack is false for
        // both cases.
        String sigTrackRaw = obj.has("signature_track_id") ? obj.optString("signature_track_id", "") : null;
        if (sigTrackRaw != null && !sigTrackRaw.isEmpty()) {
            file.signatureTrackId = sigTrackRaw;
        }
        file.inverted = obj.optBoolean("inverted", false);
        file.progressLocked = obj.optBoolean("progress_locked", false);
        String accountIdRaw = obj.has("synced_account_id") ? obj.optString("synced_account_id", "") : null;
        if (accountIdRaw != null && !accountIdRaw.isEmpty()) file.syncedAccountId = accountIdRaw;
        String folderIdRaw = obj.has("folder_id") ? obj.optString("folder_id", "") : null;
        if (folderIdRaw != null && !folderIdRaw.isEmpty()) file.folderId = folderIdRaw;
        // These optional text fields use the shared helper, so a missing key and an empty string
        // both become null. This matches toJson, which leaves out null and empty values.
        file.description = nullableString(obj, "description");
        file.warnings = nullableString(obj, "warnings");
        file.tags = nullableString(obj, "tags");
        file.difficulty = nullableString(obj, "difficulty");
        file.isPublic = obj.optBoolean("is_public", false);
        file.offRoadPercentage = obj.optInt("off_road_percentage", -1);
        file.continent = nullableString(obj, "continent");
        file.country = nullableString(obj, "country");
        file.youtube = nullableString(obj, "youtube");
        readStringArrayInto(obj, "vehicles", file.vehicles);
        readStringArrayInto(obj, "best_time", file.bestTime);
        return file;
    }

    /**
     * Appends non-empty strings from the named array to sink, in order, skipping null or empty
     * entries. It does not clear sink first. fromJson calls it on a newly built file whose lists
     * start empty, so each list ends up holding exactly the stored values. A missing key leaves
     * sink unchanged.
     */
    private static void readStringArrayInto(JSONObject obj, String key, List<String> sink) {
        JSONArray arr = obj.optJSONArray(key);
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            String v = arr.optString(i, null);
            if (v != null && !v.isEmpty()) sink.add(v);
        }
    }

    /**
     * Returns null for a missing key or an empty value, otherwise the stored string.
     */
    private static String nullableString(JSONObject obj, String key) {
        if (!obj.has(key)) return null;
        String v = obj.optString(key, "");
        return v.isEmpty() ? null : v;
    }
}
