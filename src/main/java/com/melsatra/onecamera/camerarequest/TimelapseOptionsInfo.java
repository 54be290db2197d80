/*
 * Holds a timelapse slot's frame interval in milliseconds and its duration in seconds. Both fields
 * stay publicly writable after construction.
 */
package com.melsatra.onecamera.camerarequest;

/**
 * The options of one timelapse slot: the time between frames and the recording length.
 */
public class TimelapseOptionsInfo {

    public int mIntervalMs;
    public int mDurationS;

    public TimelapseOptionsInfo(int intervalMs, int durationS) {
        this.mIntervalMs = intervalMs;
        this.mDurationS = durationS;
    }
}
