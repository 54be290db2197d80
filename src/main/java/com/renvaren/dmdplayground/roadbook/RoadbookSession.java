/*
 * Contract the `roadbook` module drives for one loaded PDF or OpenRally roadbook. Every index
 * change, whether from next, previous, goTo or a GPS fix, is reported through the one registered
 * listener.
 */
package com.renvaren.dmdplayground.roadbook;

import android.location.Location;

/**
 * One loaded roadbook as seen by the {@link roadbook} module: an ordered list of positions (PDF
 * pages or OpenRally entries) with a current index that moves by hand or by GPS.
 */
public interface RoadbookSession {

    /** Kind of roadbook behind the session. */
    enum Type { PDF, OPENRALLY }

    /** Told whenever the current index changes. */
    interface OnChangeListener {
        /**
         * Receives the new zero-based index, within 0 to `getTotalCount()` - 1.
         */
        void onIndexChanged(int index);
    }

    /** Zero-based current position. */
    int getCurrentIndex();

    /** Number of positions (pages or entries). */
    int getTotalCount();

    /** Steps one position forward; false (and no event) at the end. */
    boolean next();

    /** Steps one position back; false (and no event) at the start. */
    boolean previous();

    /** Jumps to a position; out-of-range or unchanged indices do nothing. */
    void goTo(int index);

    Type getType();

    /** Lets the session move on from a GPS fix (no-op where the roadbook has no positions). */
    void advanceToLocation(Location loc);

    /** Releases the session; no more change events are sent. */
    void close();

    void setOnChangeListener(OnChangeListener l);
}
