/*
 * Holds one GPX waypoint. Name, description, coordinates, elevation and symbol are fixed at
 * construction, while visibility, priority and the navigation-card warning settings can change
 * later. A warning card counts as present only when its flag is on and a non-empty message is set.
 */
package com.renvaren.dmdplayground.map.gpx;

/**
 * Represents a waypoint (POI) from a GPX file.
 */
public class GpxWaypoint {
    private final String name;
    private final String desc;
    private final double lat;
    private final double lon;
    private final double ele;
    private final String sym;
    private boolean visible = true;
    private boolean showNavigationCard = false;
    /**
     * Starts at 1000 until a caller sets another value. The setter accepts any int and does not
     * check the range.
     */
    private int warningDistanceM = 1000;
    private String warningMessage = null;
    private boolean priority = false;

    public GpxWaypoint(String name, String desc, double lat, double lon, double ele, String sym) {
        this.name = name;
        this.desc = desc;
        this.lat = lat;
        this.lon = lon;
        this.ele = ele;
        this.sym = sym;
    }

    /**
     * Leaves sym null, and GpxSymbolUtils.getDrawableForSym maps a null symbol to the generic pin.
     */
    public GpxWaypoint(String name, String desc, double lat, double lon, double ele) {
        this(name, desc, lat, lon, ele, null);
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getEle() {
        return ele;
    }

    public String getSym() {
        return sym;
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isPriority() { return priority; }
    public void setPriority(boolean priority) { this.priority = priority; }

    public boolean isShowNavigationCard() { return showNavigationCard; }
    public void setShowNavigationCard(boolean v) { this.showNavigationCard = v; }

    public int getWarningDistanceM() { return warningDistanceM; }
    public void setWarningDistanceM(int v) { this.warningDistanceM = v; }

    public String getWarningMessage() { return warningMessage; }
    public void setWarningMessage(String v) { this.warningMessage = v; }

    /**
     * Turning the flag on is not enough by itself: with the flag true and a message of null or "",
     * this returns false.
     */
    public boolean hasNavigationCard() {
        return showNavigationCard && warningMessage != null && !warningMessage.isEmpty();
    }
}
