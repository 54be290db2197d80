package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * Per-class profile-scope indicator helper: a small accent-blue dot in
 * the top-end corner of a FrameLayout, marking settings that are
 * profile-scoped.
 */
public final class ProfileScopedDot {

    /** Accent-blue dot color. */
    private static final int DOT_COLOR = 0xFF00B4FF;
    /** Translucent black outline behind the dot so it stays visible on
     *  light backgrounds. */
    private static final int DOT_OUTLINE = 0x33000000;
    private static final int DOT_SIZE_DP = 10;
    private static final int DOT_INSET_DP = 8;
    /** Tag the dot view so it can be found again. */
    private static final String DOT_TAG = "profile_scoped_dot";

    private ProfileScopedDot() {}

    /**
     * Wrap a view in a FrameLayout and run {@link #attach(FrameLayout)} on it.
     * Returns the wrapper so caller can addView() it in place of the original.
     */
    public static FrameLayout wrap(View original) {
        Context ctx = original.getContext();
        FrameLayout wrapper = new FrameLayout(ctx);
        android.view.ViewGroup.LayoutParams lp = original.getLayoutParams();
        // The wrapper takes over the original's layout params so it fills the same spot in the
        // parent.
        if (lp != null) wrapper.setLayoutParams(lp);
        FrameLayout.LayoutParams childLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                lp != null ? lp.height : FrameLayout.LayoutParams.WRAP_CONTENT);
        // A view that still has a parent cannot be added elsewhere. addView would throw
        // IllegalStateException.
        if (original.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) original.getParent()).removeView(original);
        }
        wrapper.addView(original, childLp);
        attach(wrapper);
        return wrapper;
    }

    /** Currently only removes any previously attached dot from the root. */
    public static void attach(FrameLayout root) {
        if (root == null) return;
        detach(root);
    }

    private static void attachInternal(FrameLayout root) {
        if (root == null) return;
        // The tag lookup keeps at most one dot per root.
        if (root.findViewWithTag(DOT_TAG) != null) return;  // already attached
        Context ctx = root.getContext();

        ImageView dot = new ImageView(ctx);
        dot.setTag(DOT_TAG);
        // At density 3, 10dp gives a 30px dot.
        final int sz = DisplayUtils.dp(DOT_SIZE_DP);
        dot.setImageBitmap(buildDotBitmap(sz));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sz, sz);
        lp.gravity = Gravity.TOP | Gravity.END;
        final int inset = DisplayUtils.dp(DOT_INSET_DP);
        lp.setMargins(0, inset, inset, 0);
        // Pass touches through — overlay shouldn't swallow taps on switches.
        dot.setClickable(false);
        dot.setFocusable(false);
        dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(dot, lp);
    }

    /** Remove the scoped dot from a root frame, if attached. */
    public static void detach(FrameLayout root) {
        if (root == null) return;
        View dot = root.findViewWithTag(DOT_TAG);
        if (dot != null) root.removeView(dot);
    }

    private static Bitmap buildDotBitmap(int sizePx) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        // Outline: full-size translucent-black circle.
        p.setColor(DOT_OUTLINE);
        // The radius is half the size so the outline touches the bitmap edges. For 30px, the
        // center is 15 and the radius 15.
        float cx = sizePx / 2f, cy = sizePx / 2f, r = sizePx / 2f;
        c.drawCircle(cx, cy, r, p);
        // Fill: accent circle inset by 1px so the outline reads.
        p.setColor(DOT_COLOR);
        // The fill radius is one pixel smaller, e.g. 14 for 30px, which leaves a 1px translucent
        // ring.
        c.drawCircle(cx, cy, r - 1f, p);
        return bmp;
    }
}
