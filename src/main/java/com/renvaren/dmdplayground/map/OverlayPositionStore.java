package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.renvaren.dmdplayground.PipState;
import com.renvaren.dmdplayground.PortraitMapViewSplit;
import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Shared save/restore policy for free-form overlay positions.
 *
 * <p>Keeping the <em>decision</em> policy here (see {@link #decideRestore}) means it
 * works on plain numbers; the actual View movement is done by the caller.
 */
public final class OverlayPositionStore {

    private OverlayPositionStore() {}

    /** The single prefs file every overlay reads/writes. */
    public static final String PREFS = "map_overlays";

    // ── Coordinate projection ───────────────────────────────────────────────

    /**
     * True while in picture-in-picture, or while the map geometry is transient.
     * A coordinate captured while this holds is not to be trusted.
     */
    public static boolean isTransientWindow(Context ctx) {
        // This is evaluated when called, and the answer can change right after.
        return PipState.isInPipMode() || PortraitMapViewSplit.isMapGeometryTransient();
    }

    /**
     * Orientation key segment. Each orientation has its own pair of XY keys so a
     * box placed in landscape does not move the portrait layout.
     */
    public static String orientationPrefix(Context ctx) {
        // Any orientation other than portrait, including undefined, uses the "land" keys.
        return ctx.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? "port" : "land";
    }

    /** Scopes an overlay key to the active profile. */
    public static String profileKey(Context ctx, String key) {
        return ProfileManager.getInstance(ctx).activeKey(key);
    }

    public static boolean isSlotZero(Context ctx) {
        return ProfileManager.getInstance(ctx).getActiveSlotId() == 0;
    }

    /**
     * Reads a float profile-scoped preference: the profile key first, then on slot
     * 0 the unsuffixed key, then {@code def}. The unsuffixed fallback only runs
     * when slot 0 is active. Pass an already-orientation-qualified {@code baseKey}.
     */
    public static float readFloatProfile(Context ctx, SharedPreferences prefs,
                                         String baseKey, float def) {
        String profKey = profileKey(ctx, baseKey);
        // contains() is used so that a stored value equal to def still counts as saved.
        if (prefs.contains(profKey)) return prefs.getFloat(profKey, def);
        // A non-zero slot never falls back to the unsuffixed key.
        if (isSlotZero(ctx)) return prefs.getFloat(baseKey, def);
        return def;
    }

    // ── Restore decision ────────────────────────────────────────────────────

    /** What {@link #decideRestore} tells the caller to do. */
    public enum Action {
        /** The saved position can be trusted; apply it as-is. */
        APPLY,
        /** Never returned by {@link #decideRestore}. */
        @Deprecated
        APPLY_CLAMPED,
        /** Not measured yet; try again later. */
        DEFER,
        /** A transient window geometry is in effect; ignore it. */
        SKIP_TRANSIENT,
        /** No saved position - leave the default corner in place. */
        USE_DEFAULT
    }

    /** Result of {@link #decideRestore}. {@code x}/{@code y} echo the saved value. */
    public static final class Outcome {
        public final Action action;
        public final float x;
        public final float y;
        Outcome(Action a, float x, float y) { action = a; this.x = x; this.y = y; }
    }

    /**
     * Decides whether a freshly-bound widget can trust a saved position. Arguments
     * are plain numbers apart from the context.
     *
     * <p>The last two parameters are not used; {@link Action#APPLY_CLAMPED} is never
     * returned from here.
     */
    public static Outcome decideRestore(Context ctx, boolean hasSaved, float savedX,
                                        float savedY, int viewW, int viewH,
                                        int maxLeft, int maxTop) {
        // USE_DEFAULT carries 0,0 instead of the saved values.
        if (!hasSaved) return new Outcome(Action.USE_DEFAULT, 0f, 0f);
        // Widget not measured yet; defer.
        if (viewW <= 0 || viewH <= 0) return new Outcome(Action.DEFER, savedX, savedY);
        // Do not apply a saved position while the window geometry is transient.
        if (isTransientWindow(ctx)) return new Outcome(Action.SKIP_TRANSIENT, savedX, savedY);
        // The saved coordinates are returned unclamped, so bounds are the caller's concern.
        return new Outcome(Action.APPLY, savedX, savedY);
    }
}
