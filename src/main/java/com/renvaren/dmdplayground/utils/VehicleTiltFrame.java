package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Two-axis tilt frame captured from a rest gravity sample, in the DEVICE frame (not the screen frame).
 *
 * Storage layout (relative to captured rest frame):
 *   - up     — unit vector along the gravity sample captured at rest
 *   - fwd    — unit vector perpendicular to up, used for pitch
 *   - right  — cross(fwd, up) — completes the frame, used for lean
 *
 * Reading a sample (pitch, lean) in degrees given current gravity (gx, gy, gz):
 *   pitch = atan2(-(g·fwd),   (g·up))
 *   lean  = atan2(-(g·right), (g·up))
 */
public class VehicleTiltFrame {
    private static final String PREFS_NAME = "vehicle_tilt_frame";
    private static final String KEY_SET = "frame_set";

    private final float[] upAxis = new float[3];        // unit, along the rest gravity sample
    private final float[] forwardAxis = new float[3];   // unit, perpendicular to up — pitch axis
    private final float[] rightAxis = new float[3];     // unit, lean axis (= cross(forward, up))

    private boolean captured = false;

    public boolean isCaptured() { return captured; }

    /** Capture the rest frame from a single gravity sample in device coords.
     *  A device axis is projected off gravity to get the forward direction;
     *  the cross product with gravity gives the right direction. */
    public void capture(float gx, float gy, float gz) {
        float mag = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
        // A zero-length sample gives no direction. It leaves the previous frame and the captured
        // flag unchanged.
        if (mag < 1e-6f) return;   // bad sample; ignore
        upAxis[0] = gx / mag; upAxis[1] = gy / mag; upAxis[2] = gz / mag;

        // Pick the device Y axis, or -Z when Y is closer to gravity, and remove its
        // component along up to get a horizontal forward direction.
        float tx, ty, tz;
        // Picks whichever of device Y or -Z is less aligned with gravity. The chosen axis then has
        // |dot| ≤ about 0.707, so fmag below stays ≥ about 0.707 and the division is never by
        // zero.
        if (Math.abs(upAxis[2]) > Math.abs(upAxis[1])) { tx = 0f; ty = 1f; tz = 0f; }
        else                                            { tx = 0f; ty = 0f; tz = -1f; }
        float dot = tx * upAxis[0] + ty * upAxis[1] + tz * upAxis[2];
        float fx = tx - dot * upAxis[0];
        float fy = ty - dot * upAxis[1];
        float fz = tz - dot * upAxis[2];
        float fmag = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        forwardAxis[0] = fx / fmag; forwardAxis[1] = fy / fmag; forwardAxis[2] = fz / fmag;

        // Right must be rebuilt after forward changes; computing it earlier would use the previous
        // forward.
        crossFwdUp();
        captured = true;
    }

    /**
     * Forward and up are orthogonal unit vectors, so their cross product is already unit length
     * and needs no normalising.
     */
    private void crossFwdUp() {
        // rightAxis = cross(forwardAxis, upAxis)
        rightAxis[0] = forwardAxis[1] * upAxis[2] - forwardAxis[2] * upAxis[1];
        rightAxis[1] = forwardAxis[2] * upAxis[0] - forwardAxis[0] * upAxis[2];
        rightAxis[2] = forwardAxis[0] * upAxis[1] - forwardAxis[1] * upAxis[0];
    }

    /** Pitch in degrees relative to the captured frame. Returns 0 when not
     *  captured so a missing frame reads "level" rather than garbage. */
    public float pitchDeg(float gx, float gy, float gz) {
        if (!captured) return 0f;
        float g2u = gx * upAxis[0]      + gy * upAxis[1]      + gz * upAxis[2];
        float g2f = gx * forwardAxis[0] + gy * forwardAxis[1] + gz * forwardAxis[2];
        // Only the ratio matters, so the gravity magnitude cancels out. A sample equal to the rest
        // sample reads 0, and g·fwd = -(g·up) reads 45°.
        return (float) Math.toDegrees(Math.atan2(-g2f, g2u));
    }

    /** Lean in degrees relative to the captured frame; 0 when not captured. */
    public float leanDeg(float gx, float gy, float gz) {
        if (!captured) return 0f;
        float g2u = gx * upAxis[0]    + gy * upAxis[1]    + gz * upAxis[2];
        float g2r = gx * rightAxis[0] + gy * rightAxis[1] + gz * rightAxis[2];
        return (float) Math.toDegrees(Math.atan2(-g2r, g2u));
    }

    // ── Persistence ─────────────────────────────────────────────────────────

    public void save(Context ctx) {
        // With no frame, nothing is written and any previously saved frame stays in prefs.
        if (!captured) return;
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        e.putBoolean(KEY_SET, true);
        for (int i = 0; i < 3; i++) {
            // Only up and forward are stored, under "u00".."u02" and "f00".."f02". Right is
            // rebuilt on load.
            e.putFloat("u0" + i, upAxis[i]);
            e.putFloat("f0" + i, forwardAxis[i]);
        }
        // commit() writes synchronously, so the frame is on disk when save returns.
        e.commit();
    }

    /** Load saved frame; returns true when a saved frame exists. */
    public boolean load(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without the flag, the fields and captured state are left as they were.
        if (!prefs.getBoolean(KEY_SET, false)) return false;
        for (int i = 0; i < 3; i++) {
            upAxis[i]      = prefs.getFloat("u0" + i, 0f);
            forwardAxis[i] = prefs.getFloat("f0" + i, 0f);
        }
        // Right is not persisted, so it is derived here from the loaded up and forward.
        crossFwdUp();
        captured = true;
        return true;
    }
}
