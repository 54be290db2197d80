/*
 * Provides a full-screen red layer that takes no touches and whose alpha pulses linearly between 0
 * and 0.35 while the view is attached. It fades up over 550 ms and back down over 550 ms. The host
 * can pause and resume the pulse, and every stop returns the layer to fully transparent.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

class HelpMeFlashView extends FrameLayout {

    private static final long CYCLE_MS = 1100L;
    private static final float PEAK_ALPHA = 0.35f;
    private static final int COLOR_RED = 0xFFE53935;

    private ValueAnimator pulseAnimator;

    HelpMeFlashView(Context context) {
        super(context);
        setBackgroundColor(COLOR_RED);
        setAlpha(0f);
        // Neither clickable nor focusable, so this layer does not consume taps meant for the views
        // beneath it.
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPulse();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPulse();
        super.onDetachedFromWindow();
    }

    private void startPulse() {
        stopPulse();
        pulseAnimator = ValueAnimator.ofFloat(0f, PEAK_ALPHA);
        // Each direction takes half of CYCLE_MS. With REVERSE mode, one up-and-down cycle is 550 +
        // 550 = 1100 ms.
        pulseAnimator.setDuration(CYCLE_MS / 2);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.addUpdateListener(a -> {
            Object value = a.getAnimatedValue();
            if (value instanceof Float) {
                setAlpha((float) value);
            }
        });
        pulseAnimator.start();
    }

    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        setAlpha(0f);
    }

    // Called by HelpMeOverlayManager when the host pauses/resumes, so the
    // animator doesn't keep running while the host is in the background.
    void onHostPaused() {
        stopPulse();
    }

    void onHostResumed() {
        // Restarts only when no animator exists and the view is still attached to a parent. A
        // resume after the overlay was removed therefore starts nothing.
        if (pulseAnimator == null && getParent() != null) {
            startPulse();
        }
    }
}
