/*
 * Holds the fixed position, elevation and time of one GPX point, with a name and three
 * route-editing flags that callers can change after construction.
 */
package com.renvaren.dmdplayground.map.gpx;

/**
 * A single GPX point (trkpt / rtept / calculated route point): WGS84 position,
 * elevation, timestamp and optional name, plus the route-editing flags.
 * <p>
 * Elevation 0 means unknown, and a time of 0 or less means no timestamp
 * (GpxWriter leaves out {@code <ele>} and {@code <time>} in those cases).
 */
public class GpxPoint {
    /**
     * Latitude and longitude in degrees, fixed at construction, so a point that moves has to be
     * replaced by a new GpxPoint.
     */
    private final double lat;
    private final double lon;
    private final double ele;   // metres, 0 = unknown
    private final long time;    // epoch ms UTC, <= 0 = no timestamp
    private String name;        // <name> of the point, or null

    // A disabled route point stays in the list but is skipped by routing.
    private boolean enabled = true;
    // True for a point the rider added to the route by hand.
    private boolean userAdded = false;
    // Position of the point in the route as first loaded; -1 = not set.
    private int originalIndex = -1;

    /**
     * Position only: elevation 0 and time 0L mark both as absent, and the name is null.
     */
    public GpxPoint(double lat, double lon) {
        this(lat, lon, 0, 0L, null);
    }

    public GpxPoint(double lat, double lon, double ele, long time) {
        this(lat, lon, ele, time, null);
    }

    /**
     * No constructor sets the route flags, so every new point starts enabled, not user-added and
     * with originalIndex -1.
     */
    public GpxPoint(double lat, double lon, double ele, long time, String name) {
        this.lat = lat;
        this.lon = lon;
        this.ele = ele;
        this.time = time;
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /** Elevation in metres; 0 when unknown. */
    public double getEle() {
        return ele;
    }

    /** Timestamp in epoch milliseconds (UTC); 0 or less when the point has none. */
    public long getTime() {
        return time;
    }

    /** Point name, or null. */
    public String getName() {
        return name;
    }

    /**
     * The name is the only one of the file's values that can change after construction.
     */
    public void setName(String name) {
        this.name = name;
    }

    /** False for a route point the rider switched off. Defaults to true. */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** True when the rider added this point to the route. */
    public boolean isUserAdded() {
        return userAdded;
    }

    public void setUserAdded(boolean userAdded) {
        this.userAdded = userAdded;
    }

    /** Index of the point in the route as first loaded, or -1 when not set. */
    public int getOriginalIndex() {
        return originalIndex;
    }

    /**
     * The value is stored unchecked, so -1 can be written back to mark the point as not set again.
     */
    public void setOriginalIndex(int originalIndex) {
        this.originalIndex = originalIndex;
    }
}
