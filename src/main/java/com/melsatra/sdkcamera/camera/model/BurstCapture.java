/*
 * Immutable pair of photo count and seconds with value equality, so two bursts with the same
 * numbers compare equal and hash alike.
 */
package com.melsatra.sdkcamera.camera.model;

import java.util.Objects;

/**
 * A burst: num photos taken over time seconds.
 */
public class BurstCapture {

    public final int num;
    public final int time;

    /**
     * Checks nothing; use valueOf to turn non-positive values into null.
     */
    public BurstCapture(int num, int time) {
        this.num = num;
        this.time = time;
    }

    /**
     * The burst of these values, or null when either is not positive, as for a camera that has
     * no burst setting stored.
     */
    public static BurstCapture valueOf(int num, int time) {
        if (num <= 0 || time <= 0) {
            return null;
        }
        return new BurstCapture(num, time);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BurstCapture)) return false;
        BurstCapture that = (BurstCapture) o;
        return num == that.num && time == that.time;
    }

    @Override
    public int hashCode() {
        return Objects.hash(num, time);
    }

    @Override
    public String toString() {
        // Count then seconds, e.g. 10/5 for ten photos over five seconds.
        return num + "/" + time;
    }
}
