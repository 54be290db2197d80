package com.renvaren.dmdplayground.devices.fuel;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Arrays;

/**
 * Smoothly tweens a view's {@link GradientDrawable} background (and optional stroke)
 * between arrays of colors.
 *
 * <p>{@link #animateTo(int[], long)} ignores arrays shorter than the initial color array
 * and targets equal to the last requested one.</p>
 */
public final class FuelLevelBackground {

    private final View target;
    private final float cornerRadiusPx;
    private final int strokePx;
    private int strokeColor;

    private ValueAnimator animator;

    private final int[] current;
    private int[] lastTarget;

    public FuelLevelBackground(View target,
                               float cornerRadiusPx,
                               int strokePx,
                               int strokeColor,
                               int[] initialColors) {
        this.target        = target;
        this.cornerRadiusPx = cornerRadiusPx;
        this.strokePx      = strokePx;
        this.strokeColor   = strokeColor;
        // Cloned so later edits to the caller's array do not reach the tween state. Its length is
        // fixed here and sets the stop count for the object's lifetime.
        this.current       = initialColors.clone();
        apply();
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        apply();
    }

    /** Snap to the given colors immediately, cancelling any in-flight animation. */
    public void setColorsImmediate(int[] colors) {
        cancel();
        // Copies at most current.length entries; a shorter array leaves the remaining stops as
        // they were. lastTarget then matches the snapshot, so a later animateTo with these colours
        // is skipped.
        System.arraycopy(colors, 0, current, 0, Math.min(colors.length, current.length));
        lastTarget = current.clone();
        apply();
    }

    /** Tween from the current colors to the requested {@code colors} over {@code durationMs}. */
    public void animateTo(int[] colors, long durationMs) {
        // Shorter arrays are rejected. Longer ones are accepted, but only the first current.length
        // entries are tweened, while the duplicate check compares the whole array.
        if (colors == null || colors.length < current.length) return;
        if (lastTarget != null && Arrays.equals(lastTarget, colors)) return;
        lastTarget = colors.clone();

        cancel();
        // Snapshot the live colours so a retarget mid-tween continues from where the last one
        // stopped instead of jumping.
        final int[] from = current.clone();
        final int[] to   = colors.clone();

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            for (int i = 0; i < current.length; i++) {
                current[i] = FuelLevelStyle.lerp(from[i], to[i], t);
            }
            apply();
        });
        animator.start();
    }

    public void cancel() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void apply() {
        // A new drawable each frame, given a copy so it never shares the array the animator keeps
        // writing.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, current.clone());
        gd.setCornerRadius(cornerRadiusPx);
        if (strokePx > 0) {
            gd.setStroke(strokePx, strokeColor);
        }
        target.setBackground(gd);
    }
}
