// Stand-in for the offline routing engine (the embedded BRouter-style engine, not served):
// a plain replacement with only the members the app calls.
package com.renvaren.dmdplayground.map.router.core;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** A found track: its nodes in order, the turn symbols at some of them, its length and time. */
public class OsmTrack {

    public List<OsmNodeNamed> nodes = new ArrayList<>();

    /** Node index → turn symbol ("left", "slight_right", "u_turn", ...). */
    final TreeMap<Integer, String> turnSymbols = new TreeMap<>();

    int distanceMeters;
    int totalSeconds;
}
