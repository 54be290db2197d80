package com.renvaren.dmdplayground.alerts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * A short radial flash laid over a host view — transparent at the edges,
 * coloured at the centre, pulsing a few times.
 *
 * Implementation notes:
 *  - Drawn into {@code host.getOverlay()} so it draws on top of the host's
 *    children.
 *  - Single reusable Drawable — every pulse recolours the gradient and
 *    animates a uniform alpha multiplier.
 *  - Each pulse runs {@code PULSE_DURATION_MS} and {@link #DEFAULT_PULSES}
 *    pulses run by default with a small gap between them.
 *  - Uses a main-looper {@link Handler} and {@link ValueAnimator}; call from
 *    the main thread.
 */
public class FlashOverlay {

    /** Per-pulse fade-in / fade-out, total wall time. */
    private static final long PULSE_DURATION_MS = 280L;
    /** Gap between back-to-back pulses. */
    private static final long PULSE_GAP_MS = 90L;
    /** Default pulse count. */
    private static final int DEFAULT_PULSES = 4;
    /** Peak alpha multiplier at the centre of each pulse. */
    private static final float PULSE_MAX_ALPHA = 0.85f;

    /**
     * Pending next-pulse posts sit on this handler, so cancel() can drop them all at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The view whose overlay holds the Drawable, or null when detached. */
    private View host;
    /** Single reusable Drawable, recoloured per pulse. */
    private RadialFlashDrawable drawable;
    /** The currently running pulse animator — cancelled by a fresh pulse or detach. */
    private ValueAnimator currentAnimator;
    /** Number of pulses left in the current sequence. */
    private int pulseRemaining;

    /** Call {@link #attachTo(View)} before pulsing and {@link #detach()} when the host tears down. */
    public FlashOverlay(Context ctx) {}

    /**
     * Attach the flash to the given host. Re-attaches if a different host
     * is supplied, no-ops if the same host is already attached.
     */
    public void attachTo(View host) {
        // Re-attaching the same host would register a second layout listener, so it is ignored.
        if (host == null || this.host == host) return;
        detach();
        this.host = host;
        drawable = new RadialFlashDrawable();
        // The null check covers layout callbacks that arrive after detach() cleared the drawable.
        host.addOnLayoutChangeListener((v, left, top, right, bottom, ol, ot, orr, ob) -> {
            if (drawable != null) drawable.setBounds(0, 0, right - left, bottom - top);
        });
        // Initial bounds from the host's current size.
        drawable.setBounds(0, 0, host.getWidth(), host.getHeight());
        // The host overlay draws above the host's children and is sized by the bounds set here.
        host.getOverlay().add(drawable);
    }

    /** Stop any running pulse + remove the Drawable from the host overlay. */
    public void detach() {
        cancel();
        if (host != null && drawable != null) host.getOverlay().remove(drawable);
        drawable = null;
        host = null;
    }

    /** Cancel any in-flight pulse — leaves the overlay invisible. Idempotent. */
    public void cancel() {
        if (currentAnimator != null) {
            // Cancelling fires onAnimationEnd synchronously, which may post the next pulse while
            // pulseRemaining is still above zero. The removal and reset below must come after this
            // call.
            currentAnimator.cancel();
            currentAnimator = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        pulseRemaining = 0;
        if (drawable != null) drawable.setPulseAlpha(0f);
    }

    /**
     * Fire a {@link #DEFAULT_PULSES}-pulse flash in {@code color}. Cancels any
     * in-flight pulse first so a new alert replaces the old one.
     */
    public void pulse(int color) {
        pulse(color, DEFAULT_PULSES);
    }

    /** Same as {@link #pulse(int)} but with an explicit pulse count. */
    public void pulse(int color, int pulses) {
        if (drawable == null || host == null) return;
        cancel();
        drawable.setColor(color);
        // Zero or negative counts still give one pulse.
        pulseRemaining = Math.max(1, pulses);
        runNextPulse();
    }

    private void runNextPulse() {
        if (drawable == null) return;
        if (pulseRemaining <= 0) return;
        // Decremented before starting so onAnimationEnd sees only the pulses still to come. Four
        // pulses take 4 × 280 + 3 × 90 = 1390 ms.
        pulseRemaining--;
        currentAnimator = ValueAnimator.ofFloat(0f, PULSE_MAX_ALPHA, 0f);
        currentAnimator.setDuration(PULSE_DURATION_MS);
        currentAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        currentAnimator.addUpdateListener(anim -> {
            if (drawable == null) return;
            drawable.setPulseAlpha((float) anim.getAnimatedValue());
        });
        currentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                if (pulseRemaining > 0) {
                    mainHandler.postDelayed(FlashOverlay.this::runNextPulse, PULSE_GAP_MS);
                } else {
                    currentAnimator = null;
                    if (drawable != null) drawable.setPulseAlpha(0f);
                }
            }
        });
        currentAnimator.start();
    }

    /**
     * Single reusable radial gradient — colour is set per pulse, alpha
     * via {@link #setPulseAlpha(float)}.
     */
    private static class RadialFlashDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int color = 0xffffffff;
        private float pulseAlpha = 0f;
        private int lastW = -1, lastH = -1;

        RadialFlashDrawable() {
            paint.setStyle(Paint.Style.FILL);
        }

        void setColor(int c) {
            color = c;
            // Resetting the cached size makes the next draw rebuild the gradient with the new
            // colour.
            lastW = lastH = -1;   // force shader rebuild on next draw
            invalidateSelf();
        }

        void setPulseAlpha(float a) {
            float clamped = Math.max(0f, Math.min(1f, a));
            // Repeated equal values skip the redraw.
            if (clamped == pulseAlpha) return;
            pulseAlpha = clamped;
            invalidateSelf();
        }

        private void rebuildShader(int w, int h) {
            float cx = w / 2f, cy = h / 2f;
            // The radius is half the diagonal, so the gradient reaches full transparency exactly
            // at the corners. An 800×600 host gives a radius of 500.
            float r = (float) Math.hypot(w / 2f, h / 2f);
            int cinner = color;
            int cmid   = color;
            int cedge  = (color & 0x00ffffff);  // same colour with alpha 0
            // The colour is solid out to 35% of the radius, then fades to transparent at the edge.
            paint.setShader(new RadialGradient(cx, cy, r,
                    new int[]{ cinner, cmid, cedge },
                    new float[]{ 0f, 0.35f, 1f },
                    Shader.TileMode.CLAMP));
        }

        @Override public void draw(Canvas canvas) {
            if (pulseAlpha <= 0f) return;
            Rect b = getBounds();
            int w = b.width(), h = b.height();
            if (w <= 0 || h <= 0) return;
            if (w != lastW || h != lastH) { rebuildShader(w, h); lastW = w; lastH = h; }
            // The peak of 0.85 becomes paint alpha 216. The paint alpha scales the gradient's own
            // colour alpha.
            paint.setAlpha((int) (pulseAlpha * 255f));
            canvas.drawRect(b, paint);
        }

        /**
         * Overall alpha is driven only through setPulseAlpha; values passed here are ignored.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
