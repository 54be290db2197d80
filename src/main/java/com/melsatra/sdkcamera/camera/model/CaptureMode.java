/*
 * Describes each capture mode by four fixed numbers: the camera's mode number, the sub-mode
 * number, a private kind (photo, video or live) and a timelapse slot. The kind drives the three
 * is*Mode tests and splits sub-mode lookups into a photo table and a video-plus-live table, since
 * sub-mode numbers restart at 0 for photo modes and for the rest. Both lookups scan values() in
 * declaration order and return the first match.
 */
package com.melsatra.sdkcamera.camera.model;

import java.util.Comparator;

/**
 * Capture modes a camera can be set to. The declaration order is the order the config classes'
 * ordinal switches expect: photo modes first (0-5), then video modes (6-11), the two live modes
 * (12, 13) and the later video modes (14-17).
 * <p>
 * nativeValue is the function-mode number the camera keeps its per-mode options under, and
 * subMode the number the camera reports for the mode in its sub-mode notifications.
 */
public enum CaptureMode {
    CAPTURE_NORMAL(1, 0, Kind.PHOTO, -1),
    HDR_CAPTURE(3, 1, Kind.PHOTO, -1),
    NIGHT_SCENE(13, 2, Kind.PHOTO, -1),
    BURST(12, 3, Kind.PHOTO, -1),
    INTERVAL_SHOOTING(4, 4, Kind.PHOTO, 2),
    STARLAPSE_SHOOTING(17, 5, Kind.PHOTO, 8),
    RECORD_NORMAL(6, 0, Kind.VIDEO, -1),
    BULLETTIME(8, 1, Kind.VIDEO, -1),
    TIMELAPSE(7, 2, Kind.VIDEO, 1),
    HDR_RECORD(9, 3, Kind.VIDEO, -1),
    TIME_SHIFT(2, 4, Kind.VIDEO, 5),
    LOOPER_RECORDING(18, 5, Kind.VIDEO, -1),
    LIVE(0, 6, Kind.LIVE, -1),
    LIVE_ANIMATION(16, 7, Kind.LIVE, -1),
    SUPER_RECORD(21, 8, Kind.VIDEO, -1),
    SLOW_MOTION(14, 9, Kind.VIDEO, -1),
    SELFIE_RECORD(22, 10, Kind.VIDEO, -1),
    PURE_RECORD(27, 11, Kind.VIDEO, -1);

    /**
     * Private, so callers see the kind only through the three is*Mode methods.
     */
    private enum Kind {PHOTO, VIDEO, LIVE}

    public final int nativeValue;
    public final int subMode;
    private final Kind kind;
    /**
     * -1 means no timelapse slot; INTERVAL_SHOOTING uses 2, TIMELAPSE 1, TIME_SHIFT 5 and
     * STARLAPSE_SHOOTING 8.
     */
    private final int timelapseMode;

    CaptureMode(int nativeValue, int subMode, Kind kind, int timelapseMode) {
        this.nativeValue = nativeValue;
        this.subMode = subMode;
        this.kind = kind;
        this.timelapseMode = timelapseMode;
    }

    public boolean isPhotoMode() {
        return kind == Kind.PHOTO;
    }

    public boolean isVideoMode() {
        return kind == Kind.VIDEO;
    }

    public boolean isLiveMode() {
        return kind == Kind.LIVE;
    }

    /**
     * The timelapse slot whose interval and duration this mode uses, or -1 for a mode that has
     * none.
     */
    public int getTimelapseMode() {
        return timelapseMode;
    }

    /**
     * The photo mode the camera reports as this sub-mode number, or null for an unknown number.
     */
    public static CaptureMode photoSubModeValueOf(int subMode) {
        for (CaptureMode mode : values()) {
            // Sub-mode 4 gives INTERVAL_SHOOTING here, while the same number in
            // videoSubModeValueOf gives TIME_SHIFT.
            if (mode.kind == Kind.PHOTO && mode.subMode == subMode) {
                return mode;
            }
        }
        return null;
    }

    /**
     * The video or live mode the camera reports as this sub-mode number, or null for an unknown
     * number.
     */
    public static CaptureMode videoSubModeValueOf(int subMode) {
        for (CaptureMode mode : values()) {
            // Live modes count here too: sub-mode 6 gives LIVE, while 0 gives RECORD_NORMAL rather
            // than CAPTURE_NORMAL.
            if (mode.kind != Kind.PHOTO && mode.subMode == subMode) {
                return mode;
            }
        }
        return null;
    }

    /**
     * Orders modes as they are declared: photo modes, then video and live modes.
     */
    public static class GeneralSubModeComparator implements Comparator<CaptureMode> {
        @Override
        public int compare(CaptureMode a, CaptureMode b) {
            // Uses ordinal, so reordering the constants changes the sort order.
            return Integer.compare(a.ordinal(), b.ordinal());
        }
    }
}
