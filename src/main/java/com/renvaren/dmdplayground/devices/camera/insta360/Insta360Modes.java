/*
 * Holds the fixed set of SDK capture modes the app offers and maps a mode to a short display
 * label. isUserSelectable tests membership of that set. labelOf switches over the mode and falls
 * back to the enum name.
 */
package com.renvaren.dmdplayground.devices.camera.insta360;

import android.content.Context;

import com.melsatra.sdkcamera.camera.model.CaptureMode;

import java.util.EnumSet;
import java.util.Set;

/**
 * Capture modes the user can pick for an Insta360 camera, and their display labels.
 *
 * <p>A mode is user-selectable when {@link Insta360CameraClient} can start and stop it with its
 * own record/capture calls; the live-stream modes are driven by the SDK only and are never
 * offered or shown.
 */
public final class Insta360Modes {

    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private Insta360Modes() {}

    /**
     * An EnumSet gives a cheap contains check. A mode added here without a case in labelOf is
     * shown by its raw enum name.
     */
    private static final Set<CaptureMode> USER_SELECTABLE = EnumSet.of(
            CaptureMode.RECORD_NORMAL,
            CaptureMode.HDR_RECORD,
            CaptureMode.BULLETTIME,
            CaptureMode.TIMELAPSE,
            CaptureMode.TIME_SHIFT,
            CaptureMode.LOOPER_RECORDING,
            CaptureMode.SUPER_RECORD,
            CaptureMode.SLOW_MOTION,
            CaptureMode.SELFIE_RECORD,
            CaptureMode.PURE_RECORD,
            CaptureMode.INTERVAL_SHOOTING,
            CaptureMode.STARLAPSE_SHOOTING,
            CaptureMode.CAPTURE_NORMAL,
            CaptureMode.HDR_CAPTURE,
            CaptureMode.NIGHT_SCENE,
            CaptureMode.BURST);

    /** True when the mode may be chosen, persisted and shown on the camera row. */
    public static boolean isUserSelectable(CaptureMode mode) {
        // A null mode gives false instead of reaching the set.
        return mode != null && USER_SELECTABLE.contains(mode);
    }

    /** Short label of a mode for the camera row; the enum name for a mode without one. */
    public static String labelOf(Context context, CaptureMode mode) {
        // An empty string for null lets callers pass the result straight to a text view.
        if (mode == null) return "";
        switch (mode) {
            case RECORD_NORMAL:      return "Video";
            case HDR_RECORD:         return "HDR Video";
            case BULLETTIME:         return "Bullet Time";
            case TIMELAPSE:          return "Timelapse";
            case TIME_SHIFT:         return "TimeShift";
            case LOOPER_RECORDING:   return "Loop Recording";
            case SUPER_RECORD:       return "Super Video";
            case SLOW_MOTION:        return "Slow Motion";
            case SELFIE_RECORD:      return "Selfie";
            case PURE_RECORD:        return "PureVideo";
            case INTERVAL_SHOOTING:  return "Interval";
            case STARLAPSE_SHOOTING: return "Starlapse";
            case CAPTURE_NORMAL:     return "Photo";
            case HDR_CAPTURE:        return "HDR Photo";
            case NIGHT_SCENE:        return "Night Shot";
            case BURST:              return "Burst";
            // Reached by modes outside the switch, such as the live-stream ones, which then show
            // their enum name.
            default:                 return mode.name();
        }
    }
}
