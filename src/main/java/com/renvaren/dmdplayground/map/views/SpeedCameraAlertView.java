package com.renvaren.dmdplayground.map.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.renvaren.dmdplayground.map.SpeedCameraDetector;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Overlay view that displays a blinking speed camera icon.
 * Shows a speed camera symbol in red/white that blinks when approaching a speed camera.
 */
public class SpeedCameraAlertView extends View implements Themeable {

    // Match speed camera icon colors: WHITE circle background, RED ring, DARK camera
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_RED = 0xFFD32F2F;  // Classic speed camera red
    private static final int COLOR_DARK = 0xFF222222;
    private static final float OUTER_RADIUS = 0.46f;
    private static final float INNER_RADIUS = 0.37f;

    private static final int BLINK_DURATION_MS = 400; // Blink cycle duration

    private final Paint redPaint;
    private final Paint whitePaint;
    private final Paint darkPaint;
    private final Paint flashLinePaint;

    private final RectF bodyRect = new RectF(); // Reusable rect for onDraw

    private ObjectAnimator blinkAnimator;
    private boolean alertActive = false;
    private boolean showNoneState = false;
    // Lazy-allocated NONE-state paint objects (null until setShowNoneState(true) is called)
    private Paint noneRingPaint, noneFacePaint, noneGlyphPaint;

    public SpeedCameraAlertView(Context context) {
        super(context);

        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(COLOR_RED);
        redPaint.setStyle(Paint.Style.FILL);

        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(COLOR_WHITE);
        whitePaint.setStyle(Paint.Style.FILL);

        darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkPaint.setColor(COLOR_DARK);
        darkPaint.setStyle(Paint.Style.FILL);

        flashLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        flashLinePaint.setColor(COLOR_RED);
        flashLinePaint.setStrokeCap(Paint.Cap.ROUND);

        // Start hidden
        setVisibility(GONE);
        setAlpha(0f);
    }

    /**
     * Show the alert overlay for a detected speed camera.
     * @param alert The speed camera alert info.
     */
    public void showAlert(SpeedCameraDetector.SpeedCameraAlert alert) {
        // Repeated calls while an alert is already active return here, so blinking is not
        // restarted and the alert argument is not read again.
        if (alertActive) {
            return;
        }

        alertActive = true;
        setVisibility(VISIBLE);
        setAlpha(1f);
        invalidate();
        startBlinking();
    }

    /**
     * Clear the current alert.
     */
    public void clearAlert() {
        // In NONE mode this runs even when no alert is active. It leaves the view fully visible so
        // onDraw falls back to the grey idle icon instead of hiding.
        if (showNoneState) {
            // Drop the alert immediately and fall back to the idle camera icon instead
            // of fading out on the screen.
            alertActive = false;
            // The blink animator must be stopped before alpha is set, otherwise its next frame
            // would overwrite the 1f.
            stopBlinking();
            setVisibility(VISIBLE);
            setAlpha(1f);
            invalidate();
            return;
        }

        if (!alertActive) {
            return;
        }

        alertActive = false;
        stopBlinking();

        // Fade out
        animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(() -> {
                    // showAlert may run during the 300 ms fade. In that case the view must stay
                    // visible, so it is only hidden if the alert is still cleared.
                    if (!alertActive) {
                        setVisibility(GONE);
                    }
                })
                .start();
    }

    public void setShowNoneState(boolean show) {
        if (showNoneState == show) {
            return;
        }

        showNoneState = show;
        if (show) {
            // Allocate NONE-state paints once on first use
            if (noneRingPaint == null) {
                noneRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                noneRingPaint.setColor(0xFF454F5E);   // dark: NONE_RING outer
                noneRingPaint.setStyle(Paint.Style.FILL);
                noneFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                noneFacePaint.setColor(0xFF232B38);   // dark: NONE_FACE inner
                noneFacePaint.setStyle(Paint.Style.FILL);
                noneGlyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                noneGlyphPaint.setColor(0xFF6B7686);  // dark: NONE_GLYPH icon / dash lines
                noneGlyphPaint.setStyle(Paint.Style.FILL);
                noneGlyphPaint.setStrokeCap(Paint.Cap.ROUND);
            }
            // While an alert is active, the blink animator owns alpha and visibility, so they are
            // left alone here.
            if (!alertActive) {
                setVisibility(VISIBLE);
                setAlpha(1f);
                invalidate();
            }
        } else if (!alertActive) {
            setVisibility(GONE);
            setAlpha(0f);
        }
    }

    @Override
    public void applyTheme() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The icon is drawn in the largest centred square. A size of 0 before layout skips
        // drawing.
        int size = Math.min(getWidth(), getHeight());
        if (size <= 0) return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        // The paint check guards against drawing before setShowNoneState(true) has allocated the
        // NONE paints.
        boolean idleNone = showNoneState && !alertActive && noneRingPaint != null;
        Paint outerPaint = idleNone ? noneRingPaint : redPaint;
        Paint innerPaint = idleNone ? noneFacePaint : whitePaint;
        Paint glyphPaint = idleNone ? noneGlyphPaint : darkPaint;
        Paint lensPaint  = idleNone ? noneRingPaint : whitePaint;           // lens ring + lens center
        Paint knobPaint  = idleNone ? noneGlyphPaint : redPaint;            // top flash bar
        Paint flashPaint = idleNone ? noneGlyphPaint : flashLinePaint;      // flash rays

        // Background circle + ring
        canvas.drawCircle(cx, cy, size * OUTER_RADIUS, outerPaint);
        canvas.drawCircle(cx, cy, size * INNER_RADIUS, innerPaint);

        // Camera body - centered, large filled rectangle
        float bw = size * 0.40f;
        float bh = size * 0.28f;
        float bcx = cx;
        // The body is raised by 35% of its height so the body and the bar above it sit around the
        // centre. With size 100: bh = 28, and the body spans cy - 9.8 to cy + 18.2.
        float bcy = cy - bh * 0.35f;
        float bodyR = size * 0.025f;

        bodyRect.set(bcx - bw / 2f, bcy, bcx + bw / 2f, bcy + bh);
        canvas.drawRoundRect(bodyRect, bodyR, bodyR, glyphPaint);

        // Small circular lens - centered in body
        float lensR = size * 0.10f;
        // The lens is three concentric circles 55% down the body: a ring (r 0.10), a
        // glyph-coloured disc (r 0.07) and a centre dot (r 0.035).
        canvas.drawCircle(bcx, bcy + bh * 0.55f, lensR, lensPaint);

        // Lens inner dot
        canvas.drawCircle(bcx, bcy + bh * 0.55f, size * 0.07f, glyphPaint);

        // Lens center dot
        canvas.drawCircle(bcx, bcy + bh * 0.55f, size * 0.035f, lensPaint);

        // Flash bar on top
        float fh = size * 0.08f;
        float fw = size * 0.12f;
        float fcx = bcx;
        float fcy = bcy - fh;
        // bodyRect is reused for the flash bar. Its bottom edge is the body's top, bcy, so the bar
        // rests on the body.
        bodyRect.set(fcx - fw / 2f, fcy, fcx + fw / 2f, bcy);
        canvas.drawRoundRect(bodyRect, bodyR * 0.5f, bodyR * 0.5f, knobPaint);

        // Flash lightning lines
        flashPaint.setStrokeWidth(size * 0.028f);
        float ts = size * 0.06f;
        // Three rays leave the bar top: the left and right ones slant outward, and the middle one
        // is vertical and 0.02 * size longer.
        canvas.drawLine(fcx - ts, fcy, fcx - ts * 1.5f, fcy - ts, flashPaint);
        canvas.drawLine(fcx, fcy, fcx, fcy - ts - size * 0.02f, flashPaint);
        canvas.drawLine(fcx + ts, fcy, fcx + ts * 1.5f, fcy - ts, flashPaint);
    }

    private void startBlinking() {
        // Any previous animator is cancelled first, so at most one animator drives alpha.
        stopBlinking();

        // Only animate while attached; onAttachedToWindow restarts it
        if (!isAttachedToWindow()) return;

        // Alpha runs 1 to 0.2 over 400 ms, then reverses. With REVERSE, one full bright-dim-bright
        // cycle takes 800 ms.
        blinkAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.2f);
        blinkAnimator.setDuration(BLINK_DURATION_MS);
        blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        blinkAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        blinkAnimator.start();
    }

    private void stopBlinking() {
        if (blinkAnimator != null) {
            // Listeners are removed before cancel so no end callbacks fire. Clearing the target
            // drops the animator's reference to this view.
            blinkAnimator.removeAllUpdateListeners();
            blinkAnimator.removeAllListeners();
            blinkAnimator.cancel();
            blinkAnimator.setTarget(null);
            blinkAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This restarts the blink that startBlinking skipped or that onDetachedFromWindow stopped.
        if (alertActive) {
            startBlinking();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator is stopped while detached; alertActive is kept so reattaching resumes
        // blinking.
        stopBlinking();
    }

    public void onDestroy() {
        stopBlinking();
    }
}
