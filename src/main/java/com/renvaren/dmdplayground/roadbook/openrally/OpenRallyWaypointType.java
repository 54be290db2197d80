package com.renvaren.dmdplayground.roadbook.openrally;

/**
 * Tipo de entry OpenRally, seleccionado por el subnodo {@code openrally:} presente en el waypoint.
 */
public enum OpenRallyWaypointType {
    /** Waypoint sin subnodo de tipo. */
    WAYPOINT,
    /**
     * From DSS down, each value is set by the lower-case openrally: element of the same name.
     */
    DSS,
    ASS,
    WPS,
    WPN,
    WPC,
    WPV,
    WPP,
    WPE,
    WPM,
    DZ,
    FZ
}
