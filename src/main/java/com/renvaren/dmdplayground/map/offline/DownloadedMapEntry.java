/*
 * Holds one downloaded offline map: its source URL, size, state flags for loading, downloading and
 * updating, and checksums for the map and its sidecar files. toJson and fromJson write and read
 * every field except fileMissing, so that flag is false on any entry rebuilt from JSON. The
 * storage name is the last segment of the URL passed through MapFileNaming together with the path,
 * and the POI, geocode and speed camera names are derived from it by swapping a trailing .map for
 * their own suffix. Setters store values without checking them.
 */
package com.renvaren.dmdplayground.map.offline;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a downloaded offline map entry with metadata.
 */
public class DownloadedMapEntry {

    /**
     * The constructors may leave these null, while fromJson turns absent keys into empty strings.
     */
    private String id;
    private String country;
    private String continent;
    /** Optional relative path, passed to {@link MapFileNaming} when building the file name. */
    private String path;
    private String date;
    private long size;
    private String url;
    /**
     * The state flags below are independent; needsRedownload combines only two of them.
     */
    private boolean load;
    private boolean downloading;
    private boolean updateAvailable;
    private boolean updating;
    private boolean sidecarsMissing;
    /** Transient (not persisted to JSON). */
    private transient boolean fileMissing;

    /** Checksum fields for integrity checking. */
    private String mapChecksum = "";
    /**
     * Each starts empty, and setChecksums turns null into empty.
     */
    private String poiChecksum = "";
    private String geocodeChecksum = "";
    private String speedcamerasChecksum = "";

    /**
     * Leaves every field at its Java default so fromJson can fill them in.
     */
    public DownloadedMapEntry() {
    }

    /**
     * Sets the flags false explicitly; the checksums keep their empty start.
     */
    public DownloadedMapEntry(String id, String country, String continent, String path, String date, long size, String url) {
        this.id = id;
        this.country = country;
        this.continent = continent;
        this.path = path;
        this.date = date;
        this.size = size;
        this.url = url;
        this.load = false;
        this.downloading = false;
        this.updateAvailable = false;
        this.updating = false;
        this.sidecarsMissing = false;
    }

    /**
     * Passes a null path, so getFileName hands MapFileNaming a null path.
     */
    public DownloadedMapEntry(String id, String country, String continent, String date, long size, String url) {
        this(id, country, continent, null, date, size, url);
    }

    /**
     * Convert this entry to a JSONObject for persistence.
     */
    public JSONObject toJson() throws JSONException {
        // With org.json, putting a null value drops the key, so a null field is absent from the
        // object and fromJson reads it back as empty.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("country", country);
        json.put("continent", continent);
        json.put("path", path);
        json.put("date", date);
        json.put("size", size);
        json.put("url", url);
        json.put("load", load);
        json.put("downloading", downloading);
        json.put("updateAvailable", updateAvailable);
        json.put("updating", updating);
        json.put("sidecarsMissing", sidecarsMissing);
        json.put("mapChecksum", mapChecksum);
        json.put("poiChecksum", poiChecksum);
        json.put("geocodeChecksum", geocodeChecksum);
        json.put("speedcamerasChecksum", speedcamerasChecksum);
        return json;
    }

    /**
     * Create a DownloadedMapEntry from a JSONObject.
     */
    public static DownloadedMapEntry fromJson(JSONObject json) throws JSONException {
        // Every key is optional: a missing key yields an empty string, 0 or false, so a partial
        // object still builds an entry; fileMissing is not read.
        DownloadedMapEntry entry = new DownloadedMapEntry();
        entry.id = json.optString("id", "");
        entry.country = json.optString("country", "");
        entry.continent = json.optString("continent", "");
        // An absent path comes back as empty rather than the null the shorter constructor gives,
        // so MapFileNaming can see either.
        entry.path = json.optString("path", "");
        entry.date = json.optString("date", "");
        entry.size = json.optLong("size", 0);
        entry.url = json.optString("url", "");
        entry.load = json.optBoolean("load", false);
        entry.downloading = json.optBoolean("downloading", false);
        entry.updateAvailable = json.optBoolean("updateAvailable", false);
        entry.updating = json.optBoolean("updating", false);
        entry.sidecarsMissing = json.optBoolean("sidecarsMissing", false);
        entry.mapChecksum = json.optString("mapChecksum", "");
        entry.poiChecksum = json.optString("poiChecksum", "");
        entry.geocodeChecksum = json.optString("geocodeChecksum", "");
        entry.speedcamerasChecksum = json.optString("speedcamerasChecksum", "");
        return entry;
    }

    /**
     * Get the filename for storage, built from the path and the file name
     * extracted from the URL.
     */
    public String getFileName() {
        // Recomputed from path and url on each call; nothing is cached, so changing either changes
        // this and all sidecar names.
        return MapFileNaming.apply(path, rawFileName());
    }

    /**
     * The file name derived from the URL only; empty when there is no URL.
     */
    private String rawFileName() {
        // Takes the text after the last slash: a URL ending in /europe/Austria.map gives
        // Austria.map. With no slash, or a slash at the very end, the whole URL is returned
        // unchanged.
        if (url != null && !url.isEmpty()) {
            int lastSlash = url.lastIndexOf('/');
            if (lastSlash >= 0 && lastSlash < url.length() - 1) {
                return url.substring(lastSlash + 1);
            }
            return url;
        }
        return "";
    }

    /**
     * Get the POI index filename: same base as the map file, but with .poi extension.
     * e.g., "Austria.map" → "Austria.poi"
     */
    public String getPoiFileName() {
        // Austria.map gives Austria.poi; a name without .map, such as Austria.zip, gives
        // Austria.zip.poi.
        String mapFileName = getFileName();
        if (mapFileName.endsWith(".map")) {
            return mapFileName.substring(0, mapFileName.length() - 4) + ".poi";
        }
        return mapFileName + ".poi";
    }

    /**
     * Get a base name derived from the country name.
     */
    private String getCountryBaseName() {
        // Uses the root locale so the result does not depend on the device language, then replaces
        // spaces: New Zealand gives new_zealand.
        if (country != null && !country.isEmpty()) {
            return country.toLowerCase(Locale.ROOT).replace(" ", "_");
        }
        return "";
    }

    /**
     * Get the geocode database filename: same base as the map file, but with .geocode.db extension.
     */
    public String getGeocodeFileName() {
        // Cuts exactly the four characters of .map, so Austria.map gives Austria.geocode.db.
        String mapFileName = getFileName();
        if (mapFileName.endsWith(".map")) {
            return mapFileName.substring(0, mapFileName.length() - 4) + ".geocode.db";
        }
        return mapFileName + ".geocode.db";
    }

    /**
     * Get the speed cameras database filename: same base as the map file, but with .speedcameras.db extension.
     */
    public String getSpeedcamerasFileName() {
        // Same rule as the other sidecars: Austria.map gives Austria.speedcameras.db, other names
        // get the suffix appended.
        String mapFileName = getFileName();
        if (mapFileName.endsWith(".map")) {
            return mapFileName.substring(0, mapFileName.length() - 4) + ".speedcameras.db";
        }
        return mapFileName + ".speedcameras.db";
    }

    /**
     * Format a byte size to a human-readable string.
     */
    public static String formatFileSize(long bytes) {
        // Thresholds use binary units: 1,572,864 bytes gives 1.5 MB, and 500 bytes gives 0 KB
        // because the KB branch shows no decimals. String.format uses the default locale, so the
        // decimal mark follows the device.
        if (bytes >= 1024L * 1024L * 1024L) {
            return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        } else if (bytes >= 1024L * 1024L) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.0f KB", bytes / 1024.0);
        }
    }

    // --- Getters and Setters ---

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isLoad() {
        return load;
    }

    public void setLoad(boolean load) {
        this.load = load;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isSidecarsMissing() {
        return sidecarsMissing;
    }

    public void setSidecarsMissing(boolean sidecarsMissing) {
        this.sidecarsMissing = sidecarsMissing;
    }

    /**
     * Returns true if this entry needs (re-)downloading: either an
     * update is available or sidecar files are missing.
     */
    public boolean needsRedownload() {
        // Either flag alone is enough; downloading and updating are not consulted.
        return updateAvailable || sidecarsMissing;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Reports only what a caller last set; since it is not persisted, an entry loaded from JSON
     * says false until set.
     */
    public boolean isFileMissing() {
        return fileMissing;
    }

    public void setFileMissing(boolean fileMissing) {
        this.fileMissing = fileMissing;
    }

    public String getMapChecksum() { return mapChecksum; }
    public String getPoiChecksum() { return poiChecksum; }
    public String getGeocodeChecksum() { return geocodeChecksum; }
    public String getSpeedcamerasChecksum() { return speedcamerasChecksum; }

    /**
     * Replaces all four at once, storing null as an empty string.
     */
    public void setChecksums(String map, String poi, String geo, String sc) {
        this.mapChecksum = map != null ? map : "";
        this.poiChecksum = poi != null ? poi : "";
        this.geocodeChecksum = geo != null ? geo : "";
        this.speedcamerasChecksum = sc != null ? sc : "";
    }
}
