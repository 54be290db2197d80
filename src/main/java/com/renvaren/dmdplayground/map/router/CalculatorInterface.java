/*
 * Callbacks for reporting a calculation's outcome, error text, missing segments, and the finished
 * track with its named nodes.
 */
package com.renvaren.dmdplayground.map.router;

import com.renvaren.dmdplayground.map.router.core.OsmNodeNamed;
import com.renvaren.dmdplayground.map.router.core.OsmTrack;

import java.util.List;

public interface CalculatorInterface {
    void trackReady(boolean isOk);
    void calculationError(String error);
    void missingSegments(String s);
    void getInstructions(OsmTrack track, List<OsmNodeNamed> list);
}
