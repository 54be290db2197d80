// Stand-in for the offline routing engine (the embedded BRouter-style engine, not served):
// a plain replacement with only the members the app calls.
package com.renvaren.dmdplayground.map.router.core;

import java.util.Map;

/**
 * Settings of one route calculation. The stand-in reads the profile path (it must exist) and
 * the turn-instruction mode; profile key values and the start direction are kept but do not
 * change the straight-line track it builds.
 */
public class RoutingContext {

    /** Absolute path of the .brf profile. */
    public String localFunction;

    /** Profile parameters that override the profile's defaults. */
    public Map<String, String> keyValues;

    /** 0 = no turn symbols in the GPX; any other value writes a sym per turn. */
    public int turnInstructionMode;

    /** Heading in degrees to leave the start in; null = any. */
    public Integer startDirection;

    public boolean forceUseStartDirection;

    public RoutingContext() {
    }
}
