/*
 * Holds one offline map offered by the server, parsed from its JSON by fromServerJson, together
 * with optional per-file metadata for the map, POI, geocode and speed-camera files. The URL
 * getters choose, in order, a development base URL, the server's per-file URL, and a URL derived
 * from the top-level map URL. The file-name getters build sidecar names from the name
 * MapFileNaming returns. A local entry set from outside drives the download, load and update
 * checks, and the volatile progress, message and abort fields can be read and written from
 * different threads. identityKey matches server and local entries, and refreshFrom copies server
 * metadata onto an existing instance.
 */
package com.renvaren.dmdplayground.map.offline;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MapServerEntry {

    // Development override: when non-empty, every URL is built from this base,
    // the country base name and the matching extension. Leave null for
    // production (uses server-provided URLs).
    static final String TEMP_BASE_URL = null;

    /**
     * Gates the first branch of every URL getter; because TEMP_BASE_URL is null here, those
     * branches are skipped and server data decides each URL.
     */
    private static boolean useTempBaseUrl() {
        return TEMP_BASE_URL != null && !TEMP_BASE_URL.isEmpty();
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the device language, and swaps
     * only spaces for underscores, e.g. "New Zealand" becomes "new_zealand"; a null or empty
     * country gives "".
     */
    private String getCountryBaseName() {
        if (country == null || country.isEmpty()) {
            return "";
        }
        return country.toLowerCase(Locale.ROOT)
                .replace(" ", "_");
    }

    /**
     * The id may be a plain string, Extended JSON {@code {"$oid":"..."}} given as a string,
     * or a {@link JSONObject} carrying {@code $oid}. The {@code $oid} value is preferred
     * when present.
     */
    private static String extractId(JSONObject json, String key) {
        if (json == null || key == null) {
            return "";
        }
        Object raw = json.opt(key);
        if (raw == null) {
            return "";
        }
        if (raw instanceof String) {
            String s = ((String) raw).trim();
            // A string starting with "{" is tried as Extended JSON; a parse error, or an object
            // with no non-blank $oid, falls through to the trimmed string itself.
            if (s.startsWith("{")) {
                try {
                    JSONObject nested = new JSONObject(s);
                    String oid = nested.optString("$oid", "").trim();
                    if (!oid.isEmpty()) {
                        return oid;
                    }
                } catch (JSONException ignored) {
                }
            }
            return s;
        }
        if (raw instanceof JSONObject) {
            JSONObject obj = (JSONObject) raw;
            String oid = obj.optString("$oid", "").trim();
            if (!oid.isEmpty()) {
                return oid;
            }
            // An object without a usable $oid is returned as its JSON text rather than "", so it
            // still yields a non-empty id.
            return raw.toString();
        }
        return raw.toString();
    }

    /** Per-file metadata from the server's files object. */
    public static class FileInfo {
        public final String url;
        public final long size;
        public final String checksum;

        public FileInfo(String url, long size, String checksum) {
            this.url = url;
            this.size = size;
            this.checksum = checksum;
        }
    }

    // From server JSON
    private String serverId;
    private String country;
    private String continent;
    private String path;
    private String date;
    private long filesize;
    private String url;
    private String grid;

    // Per-file metadata extracted from files object
    private FileInfo mapFile;
    private FileInfo poiFile;
    private FileInfo geocodeFile;
    private FileInfo speedcamerasFile;

    /**
     * Null means the map has no local copy; isDownloaded, isDownloading, isLoaded and the update
     * checks all return false in that case.
     */
    private DownloadedMapEntry localEntry;
    /**
     * Volatile so a value written by one thread is seen by another without locking; these fields
     * are runtime state and refreshFrom leaves them alone.
     */
    private volatile int downloadProgress;
    private volatile String downloadMessage;
    private volatile boolean abortDownload;

    public static MapServerEntry fromServerJson(JSONObject json) throws JSONException {
        MapServerEntry entry = new MapServerEntry();
        // extractId runs even when "id" is present, but its result is used only when "id" is
        // missing.
        entry.serverId = json.optString("id", extractId(json, "_id"));
        entry.country = json.optString("country", "");
        entry.continent = json.optString("continent", "");
        entry.path = json.optString("path", "");
        entry.date = json.optString("date", "");
        // Read as a string and parsed so non-numeric text falls back to 0 instead of throwing,
        // e.g. "12345" gives 12345 and "12MB" gives 0.
        entry.filesize = parseLong(json.optString("filesize", "0"));
        entry.url = json.optString("url", "");
        entry.grid = json.optString("grid", "");

        JSONObject filesObj = json.optJSONObject("files");
        if (filesObj != null) {
            entry.mapFile = parseFileInfo(filesObj.optJSONObject("map"));
            entry.poiFile = parseFileInfo(filesObj.optJSONObject("poi"));
            entry.geocodeFile = parseFileInfo(filesObj.optJSONObject("geocode_db"));
            entry.speedcamerasFile = parseFileInfo(filesObj.optJSONObject("speedcameras_db"));

            // Populate convenience fields from files.map when available
            if (entry.mapFile != null) {
                // Top-level url and filesize take precedence; files.map only fills them when they
                // are empty or not positive, so a 0 from a bad filesize is replaced by
                // files.map.size.
                if (entry.url == null || entry.url.isEmpty()) {
                    entry.url = entry.mapFile.url;
                }
                if (entry.filesize <= 0) {
                    entry.filesize = entry.mapFile.size;
                }
            }
        }

        return entry;
    }

    private static FileInfo parseFileInfo(JSONObject fileObj) {
        if (fileObj == null) return null;
        String url = fileObj.optString("url", "");
        long size = fileObj.optLong("size", 0);
        String checksum = fileObj.optString("checksum", "");
        // An entry with no url is dropped as null, so the URL getters fall through to their
        // derived URL for that file.
        if (url.isEmpty()) return null;
        return new FileInfo(url, size, checksum);
    }

    /**
     * Callers always pass an optString result with a default, so value is never null here;
     * trimming lets " 42 " parse as 42.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Precedence is development base, then files.map.url, then top-level url; the last may be null
     * only if set so through setUrl.
     */
    public String getEffectiveUrl() {
        if (useTempBaseUrl() && country != null && !country.isEmpty()) {
            return TEMP_BASE_URL + getCountryBaseName() + ".map";
        }
        if (mapFile != null && !mapFile.url.isEmpty()) {
            return mapFile.url;
        }
        return url;
    }

    /**
     * The path and the raw URL basename are both passed through, so the name on disk can differ
     * from the basename in the URL.
     */
    public String getFileName() {
        return MapFileNaming.apply(path, rawFileName());
    }

    /** Raw basename from the effective URL; used as the source input for {@link MapFileNaming#apply}. */
    private String rawFileName() {
        String u = getEffectiveUrl();
        if (u == null || u.isEmpty()) {
            return "";
        }
        // A URL ending in "/" has no basename after its last slash, so the whole URL is returned;
        // ".../de/germany.map" gives "germany.map".
        int lastSlash = u.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < u.length() - 1) {
            return u.substring(lastSlash + 1);
        }
        return u;
    }

    public String getPoiUrl() {
        if (useTempBaseUrl() && country != null && !country.isEmpty()) {
            return TEMP_BASE_URL + getCountryBaseName() + ".poi";
        }
        if (poiFile != null && !poiFile.url.isEmpty()) {
            return poiFile.url;
        }
        // Fallback: derive the .poi filename from the map URL when the server
        // did not provide a files.poi.url.
        String base = url;
        if (base == null) return "";
        if (base.endsWith(".map")) {
            return base.substring(0, base.length() - 4) + ".poi";
        }
        return base;
    }

    /** Bundle filename (with extension rename) used to locate the .poi on disk. */
    public String getPoiFileName() {
        // Built from the final map file name, not the URL, so "germany.map" gives "germany.poi"
        // and a name without ".map", such as "germany", gives "germany.poi".
        String base = getFileName();
        if (base.endsWith(".map")) {
            return base.substring(0, base.length() - 4) + ".poi";
        }
        return base + ".poi";
    }

    public String getGeocodeUrl() {
        if (useTempBaseUrl() && country != null && !country.isEmpty()) {
            return TEMP_BASE_URL + getCountryBaseName() + ".geocode.db";
        }
        if (geocodeFile != null && !geocodeFile.url.isEmpty()) {
            return geocodeFile.url;
        }
        if (url == null) return "";
        // Keeps the directory of the map URL but names the file from the country, not the map
        // basename, e.g. url ".../eu/germany-latest.map" with country "Germany" gives
        // ".../eu/germany.geocode.db"; a URL not ending in ".map" gives "", meaning no geocode
        // URL.
        if (url.endsWith(".map")) {
            int lastSlash = url.lastIndexOf('/');
            return url.substring(0, lastSlash + 1) + getCountryBaseName() + ".geocode.db";
        }
        return "";
    }

    public String getGeocodeFileName() {
        String base = getFileName();
        if (base.endsWith(".map")) {
            return base.substring(0, base.length() - 4) + ".geocode.db";
        }
        return base + ".geocode.db";
    }

    public String getSpeedcamerasUrl() {
        if (useTempBaseUrl() && country != null && !country.isEmpty()) {
            return TEMP_BASE_URL + getCountryBaseName() + ".speedcameras.db";
        }
        if (speedcamerasFile != null && !speedcamerasFile.url.isEmpty()) {
            return speedcamerasFile.url;
        }
        if (url == null) return "";
        // Same derivation as the geocode URL: map URL directory plus country base name, or "" when
        // the URL does not end in ".map".
        if (url.endsWith(".map")) {
            int lastSlash = url.lastIndexOf('/');
            return url.substring(0, lastSlash + 1) + getCountryBaseName() + ".speedcameras.db";
        }
        return "";
    }

    public String getSpeedcamerasFileName() {
        String base = getFileName();
        if (base.endsWith(".map")) {
            return base.substring(0, base.length() - 4) + ".speedcameras.db";
        }
        return base + ".speedcameras.db";
    }

    /**
     * Dates are compared as plain strings, so any difference counts as an update, whether it is
     * newer or older; a missing date on either side never does.
     */
    public boolean updateAvailable() {
        if (localEntry == null || localEntry.getDate() == null || date == null) {
            return false;
        }
        return !date.equals(localEntry.getDate());
    }

    public boolean needsRedownload() {
        // Also true when the local copy lacks its sidecar files, even if the dates match.
        return updateAvailable()
                || (localEntry != null && localEntry.isSidecarsMissing());
    }

    /**
     * Counts a local entry as downloaded only once its download has finished; isLoaded adds the
     * local load flag on top of this.
     */
    public boolean isDownloaded() {
        return localEntry != null && !localEntry.isDownloading();
    }

    public boolean isDownloading() {
        return localEntry != null && localEntry.isDownloading();
    }

    public boolean isLoaded() {
        return localEntry != null && localEntry.isLoad() && !localEntry.isDownloading();
    }

    /**
     * Identity key used for merging local and server entries. Priority:
     * server id → path → download URL → country. Empty strings are treated
     * as missing so entries do not collide on the empty string.
     */
    public static String identityKey(String serverId, String path, String url, String country) {
        // Prefixes keep the namespaces apart, so id "abc" and path "abc" give "id:abc" and
        // "path:abc"; null is returned when all four are null or empty.
        if (serverId != null && !serverId.isEmpty()) return "id:" + serverId;
        if (path != null && !path.isEmpty()) return "path:" + path;
        if (url != null && !url.isEmpty()) return "url:" + url;
        if (country != null && !country.isEmpty()) return "country:" + country;
        return null;
    }

    /**
     * Uses the current fields, so the key can change after refreshFrom replaces serverId, path or
     * url.
     */
    public String identityKey() {
        return identityKey(serverId, path, url, country);
    }

    // Getters and setters
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getContinent() {
        return continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getGroup() {
        if (path == null || path.isEmpty()) return null;
        // For "europe/germany/bayern.map" the segments are europe, germany and bayern.map, giving
        // "germany"; a two-segment path such as "europe/germany.map" gives null.
        String[] segments = path.split("/");
        // path: continent/group/...
        if (segments.length >= 3) {
            return segments[1];
        }
        return null;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGrid() {
        return grid;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }

    public DownloadedMapEntry getLocalEntry() {
        return localEntry;
    }

    public void setLocalEntry(DownloadedMapEntry localEntry) {
        this.localEntry = localEntry;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getDownloadMessage() {
        return downloadMessage;
    }

    public void setDownloadMessage(String downloadMessage) {
        this.downloadMessage = downloadMessage;
    }

    public boolean isAbortDownload() {
        return abortDownload;
    }

    public void setAbortDownload(boolean abortDownload) {
        this.abortDownload = abortDownload;
    }

    public FileInfo getMapFile() {
        return mapFile;
    }

    public FileInfo getPoiFile() {
        return poiFile;
    }

    public FileInfo getGeocodeFile() {
        return geocodeFile;
    }

    public FileInfo getSpeedcamerasFile() {
        return speedcamerasFile;
    }

    /** Primary .map checksum for integrity verification. Returns "" if not available. */
    public String getMapChecksum() {
        // "" rather than null when the server sent no usable files.map, so callers can test
        // isEmpty without a null check.
        return mapFile != null ? mapFile.checksum : "";
    }

    public String getPoiChecksum() {
        return poiFile != null ? poiFile.checksum : "";
    }

    public String getGeocodeChecksum() {
        return geocodeFile != null ? geocodeFile.checksum : "";
    }

    public String getSpeedcamerasChecksum() {
        return speedcamerasFile != null ? speedcamerasFile.checksum : "";
    }

    /** Update metadata fields from a freshly-fetched server copy, preserving local runtime state. */
    public void refreshFrom(MapServerEntry fresh) {
        // Copies only the server-side identity, URL, size, date, path and per-file metadata;
        // country, continent, grid, the local entry and the download fields keep their current
        // values.
        if (fresh == null) return;
        this.serverId = fresh.serverId;
        this.url = fresh.url;
        this.filesize = fresh.filesize;
        this.date = fresh.date;
        this.path = fresh.path;
        this.mapFile = fresh.mapFile;
        this.poiFile = fresh.poiFile;
        this.geocodeFile = fresh.geocodeFile;
        this.speedcamerasFile = fresh.speedcamerasFile;
    }
}
