/*
 * An immutable pair whose accessor methods are named like the fields. The time is a double, so
 * fractional milliseconds are kept.
 */
package com.melsatra.graphicpath.insmedia.common;

/**
 * A time in one item of a list: the item's index and the time in milliseconds.
 */
public class IdxTimed {

    private final int index;
    private final double timeMs;

    public IdxTimed(int index, double timeMs) {
        this.index = index;
        this.timeMs = timeMs;
    }

    public int index() {
        return index;
    }

    public double timeMs() {
        return timeMs;
    }
}
