package com.renvaren.dmdplayground.map.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.utils.UnitUtils;

/**
 * Overlay view that displays a speed limit sign on screen.
 * 
 * Renders a classic speed limit sign: red circle ring with white center and black number.
 * Animates in from center with scale + fade when a new speed limit is detected,
 * and animates out with scale + fade when the limit clears.
 */
public class SpeedLimitSignView extends View implements Themeable {

    private static final String TAG = "SpeedLimitSign";
    private static final DecelerateInterpolator DECELERATE = new DecelerateInterpolator();

    private static final int ANIM_DURATION_MS = 300;
    private static final float OUTER_RADIUS = 0.46f;
    private static final float INNER_RADIUS = 0.36f;

    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_RED_RING = 0xFFCC0000;
    private static final int COLOR_BLACK = 0xFF000000;

    // Current limit in km/h
    private int limitKmh = -1;
    // Current display value (converted to km/h or mph)
    private int displayValue = -1;
    private String displayText = "";

    private boolean showing = false;

    // "NONE" state - shown when showNoneState is true and no active speed limit
    private boolean showNoneState = false;
    private Paint noneRingPaint, noneFacePaint, noneDashPaint;
    
    private final Paint redPaint;
    private final Paint whitePaint;
    private final Paint textPaint;
    private final Paint textStrokePaint;
    
    private Typeface customTypeface;
    
    // Reusable FontMetrics to avoid per-frame allocation in onDraw
    private final Paint.FontMetrics reuseFm = new Paint.FontMetrics();
    // Cached text size for onDraw optimization
    private float cachedTextSize = -1f;

    public SpeedLimitSignView(Context context) {
        super(context);
        
        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(COLOR_RED_RING);
        redPaint.setStyle(Paint.Style.FILL);
        
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(COLOR_WHITE);
        whitePaint.setStyle(Paint.Style.FILL);
        
        // Create text paint
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(COLOR_BLACK);
        textPaint.setTypeface(getCustomTypeface());
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        // Create stroke paint for text outline (white border around black text)
        textStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textStrokePaint.setColor(COLOR_WHITE);
        textStrokePaint.setTypeface(getCustomTypeface());
        textStrokePaint.setTextAlign(Paint.Align.CENTER);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        
        // Do not clip drawing to the view outline
        setClipToOutline(false);
        
        // Start hidden
        setVisibility(GONE);
        setAlpha(0f);
    }
    
    /**
     * Set the speed limit value in km/h and animate the sign in.
     * 
     * @param speedKmh The speed limit in km/h.
     *                 Pass 0 or negative to clear.
     */
    public void setSpeedLimit(int speedKmh) {
        // A value of 0 or below means no limit, and is handled as a clear.
        if (speedKmh <= 0) {
            clearSpeedLimit();
            return;
        }
        
        this.limitKmh = speedKmh;
        this.displayValue = convertToDisplayUnit(speedKmh);
        this.displayText = String.valueOf(displayValue);
        
        invalidate();
        
        // If the sign is already showing, only the number changes and it is redrawn without
        // replaying the entry animation.
        if (!showing) {
            showing = true;
            setVisibility(VISIBLE);
            animateIn();
        }
    }
    
    /**
     * Clear the speed limit sign with animation.
     */
    public void clearSpeedLimit() {
        // NONE mode resets state at once and restores the scale and alpha that the entry or exit
        // animations change, so the grey sign is drawn at full size.
        if (showNoneState) {
            // Stay visible showing the "none" state
            showing = false;
            limitKmh = -1;
            displayValue = -1;
            displayText = "";
            setVisibility(VISIBLE);
            setAlpha(1f);
            setScaleX(1f);
            setScaleY(1f);
            invalidate();
            return;
        }

        if (!showing) {
            return;
        }

        showing = false;
        animateOut();
    }

    /**
     * Show or hide the "NONE" state — a grey "No Limit" sign drawn when no
     * speed limit is available.
     * When false (default) the view is invisible when there is no active limit.
     * Has no effect while a speed limit is being displayed.
     */
    public void setShowNoneState(boolean show) {
        if (showNoneState == show) return;
        showNoneState = show;
        if (show) {
            if (noneRingPaint == null) {
                noneRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                noneRingPaint.setStyle(Paint.Style.FILL);
                noneFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                noneFacePaint.setStyle(Paint.Style.FILL);
                noneDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                noneDashPaint.setStyle(Paint.Style.STROKE);
                noneDashPaint.setStrokeCap(Paint.Cap.ROUND);
                // Colours are set here once. After that, applyTheme keeps them in step with the
                // light or dark theme.
                applyNoneColors();
            }
            // Show immediately if not currently showing a limit
            if (!showing) {
                setVisibility(VISIBLE);
                setAlpha(1f);
                setScaleX(1f);
                setScaleY(1f);
                invalidate();
            }
        }
    }

    /**
     * Recompute the displayed value from the stored limit, e.g. after a unit change.
     * Does nothing when no speed limit is set.
     */
    public void refreshUnits() {
        if (limitKmh > 0) {
            this.displayValue = convertToDisplayUnit(limitKmh);
            this.displayText = String.valueOf(displayValue);
            invalidate();
        }
    }

    /**
     * Returns true if the view is currently displaying a speed limit sign.
     */
    public boolean isShowingLimit() {
        // Both conditions are needed. During the exit fade limitKmh is still positive, but showing
        // is already false.
        return showing && limitKmh > 0;
    }

    /**
     * Get the current speed limit in km/h, or -1 if none.
     */
    public int getLimitKmh() {
        return limitKmh;
    }

    @Override
    public void applyTheme() {
        applyNoneColors();
        invalidate();
    }

    private void applyNoneColors() {
        // This does nothing until setShowNoneState(true) has created the NONE paints.
        if (noneRingPaint == null) return;
        boolean light = AppTheme.isLight();
        noneRingPaint.setColor(light ? 0xFFC9D1DC : 0xFF454F5E);
        noneFacePaint.setColor(light ? 0xFFF4F6FA : 0xFF232B38);
        noneDashPaint.setColor(light ? 0xFF8A93A6 : 0xFF6B7686);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int size = Math.min(getWidth(), getHeight());
        if (size <= 0) return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        // This branches on displayValue, not showing, so the sign keeps its number while fading
        // out. animateOut resets displayValue only at the end.
        if (displayValue > 0) {
            // Active speed limit — draw the red ring sign with the value
            canvas.drawCircle(cx, cy, size * OUTER_RADIUS, redPaint);
            canvas.drawCircle(cx, cy, size * INNER_RADIUS, whitePaint);

            // One or two digits use 0.48 of the size, and three or more use 0.36. At size 100,
            // "80" is 48 px and "130" is 36 px.
            float baseTextSize = size * (displayText.length() <= 2 ? 0.48f : INNER_RADIUS);
            // Text size, stroke width and font metrics are updated only when the derived text size
            // changes. Stroke width is 0.04 * size.
            if (baseTextSize != cachedTextSize) {
                cachedTextSize = baseTextSize;
                textPaint.setTextSize(baseTextSize);
                textStrokePaint.setTextSize(baseTextSize);
                textStrokePaint.setStrokeWidth(size * 0.04f);
                textPaint.getFontMetrics(reuseFm);
            }
            // ascent is negative, so this baseline centres the glyph box on cy, using the metrics
            // cached for the current text size.
            float textY = cy - (reuseFm.ascent + reuseFm.descent) / 2f;
            canvas.drawText(displayText, cx, textY, textStrokePaint);
            canvas.drawText(displayText, cx, textY, textPaint);
        } else if (showNoneState && noneRingPaint != null) {
            // "NONE" state — grey ring with a horizontal dash in the center
            canvas.drawCircle(cx, cy, size * OUTER_RADIUS, noneRingPaint);
            canvas.drawCircle(cx, cy, size * INNER_RADIUS, noneFacePaint);

            // Draw a horizontal dash (no-limit indicator)
            float dashHalf = size * 0.12f;
            noneDashPaint.setStrokeWidth(size * 0.06f);
            canvas.drawLine(cx - dashHalf, cy, cx + dashHalf, cy, noneDashPaint);
        }
    }
    
    /**
     * Convert speed from km/h to display unit based on current settings.
     */
    private int convertToDisplayUnit(int kmh) {
        return (int) Math.round(UnitUtils.getInstance().convertSpeed(kmh));
    }
    
    private void animateIn() {
        // Start values are set before the animators run, so the first frame does not show the
        // previous scale or alpha.
        setScaleX(0.8f);
        setScaleY(0.8f);
        setAlpha(0f);
        
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(this, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(this, "scaleX", 0.8f, 1f),
                ObjectAnimator.ofFloat(this, "scaleY", 0.8f, 1f)
        );
        set.setDuration(ANIM_DURATION_MS);
        set.setInterpolator(DECELERATE);
        set.start();
    }
    
    private void animateOut() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 0f),
                ObjectAnimator.ofFloat(this, "scaleX", getScaleX(), 0.8f),
                ObjectAnimator.ofFloat(this, "scaleY", getScaleY(), 0.8f)
        );
        set.setDuration(ANIM_DURATION_MS);
        set.setInterpolator(DECELERATE);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A setSpeedLimit call during the fade sets showing back to true. In that case the
                // view stays visible and keeps its new value.
                if (!showing) {
                    setVisibility(GONE);
                    limitKmh = -1;
                    displayValue = -1;
                }
            }
        });
        set.start();
    }
    
    private Typeface getCustomTypeface() {
        if (customTypeface == null) {
            customTypeface = FontCache.getBold(getContext());
        }
        return customTypeface;
    }
}
