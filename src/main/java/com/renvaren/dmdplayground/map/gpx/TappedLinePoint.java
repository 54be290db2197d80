package com.renvaren.dmdplayground.map.gpx;

/**
 * Data about a line point that was tapped on the map.
 */
public class TappedLinePoint {
    /** The fileId of the GPX file containing the tapped line */
    public final String fileId;
    /** True if the tapped line was a track, false if it was a route */
    public final boolean isTrack;
    /** The index of the nearest point on the tapped line */
    public final int index;
    /** Latitude of the tapped position */
    public final double lat;
    /** Longitude of the tapped position */
    public final double lon;
    /** Distance to the line's start in meters */
    public final double distToStartM;
    /** Distance to the line's end in meters */
    public final double distToEndM;

    /**
     * Values are stored as given without checks. A null fileId or an index outside the line passes
     * through unchanged.
     */
    public TappedLinePoint(String fileId, boolean isTrack, int index, double lat, double lon,
                           double distToStartM, double distToEndM) {
        this.fileId = fileId;
        this.isTrack = isTrack;
        this.index = index;
        this.lat = lat;
        this.lon = lon;
        this.distToStartM = distToStartM;
        this.distToEndM = distToEndM;
    }
}
