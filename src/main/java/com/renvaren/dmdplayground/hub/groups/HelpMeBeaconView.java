/*
 * Draws a round red button with a pulsing halo and a centred label, reports a tap to a listener,
 * and can be dragged to a new spot that it remembers. A pulse animator runs while the view is
 * attached and triggers each redraw. Touch handling treats a press as a tap unless the finger
 * moves past an 8 dp slop. During a drag the view moves by translation. On release that
 * translation becomes FrameLayout margins and is saved to SharedPreferences. restorePosition later
 * reads the saved spot back, clamped to the parent's bounds.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;

class HelpMeBeaconView extends View {

    /**
     * Fired from performClick, which runs only for a press that never passed the drag slop.
     */
    interface OnStopRequestedListener {
        void onStopHelpRequested();
    }

    /**
     * The 96 dp disc plus 16 dp of halo room on each side gives the 128 dp square that onMeasure
     * reports.
     */
    private static final int DISC_DIAMETER_DP = 96;
    private static final int HALO_PAD_DP = 16;
    /**
     * One halo expansion lasts 1100 ms, the same length as HelpMeFlashView's full fade cycle.
     */
    private static final long PULSE_CYCLE_MS = 1100L;

    private static final int COLOR_DISC_FILL = 0xFFE53935;
    private static final int COLOR_DISC_BORDER = 0xFFFFFFFF;
    /**
     * The halo colour carries its own partial alpha; onDraw scales that alpha down as the ring
     * grows.
     */
    private static final int COLOR_HALO = 0x55E53935;
    private static final int COLOR_LABEL = 0xFFFFFFFF;

    /**
     * The preferences file and keys hold the last dropped left and top margins, in pixels.
     */
    private static final String PREFS_NAME = "help_me_beacon";
    private static final String KEY_X = "beacon_x";
    private static final String KEY_Y = "beacon_y";

    private final Context context;
    private final SharedPreferences positionPrefs;
    /**
     * The minimum |dx| + |dy| distance, in raw pixels, before a press becomes a drag.
     */
    private final int dragSlopPx;

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ValueAnimator pulseAnimator;
    /**
     * Progress of the current pulse cycle from 0 to 1, written by the animator and read by onDraw.
     */
    private float pulseFraction = 0f;

    private OnStopRequestedListener stopListener;

    // Drag state: the final position is stored as FrameLayout margins.
    private float downRawX, downRawY, downViewX, downViewY;
    /**
     * True from ACTION_DOWN until UP or CANCEL; MOVE and UP events that arrive while it is false
     * are not consumed.
     */
    private boolean dragArmed = false;
    private boolean isDragging = false;

    HelpMeBeaconView(Context context) {
        super(context);
        this.context = context;
        this.positionPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.dragSlopPx = DisplayUtils.dp(8);

        discPaint.setStyle(Paint.Style.FILL);
        discPaint.setColor(COLOR_DISC_FILL);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DisplayUtils.dp(2));
        borderPaint.setColor(COLOR_DISC_BORDER);

        haloPaint.setStyle(Paint.Style.FILL);
        haloPaint.setColor(COLOR_HALO);

        labelPaint.setColor(COLOR_LABEL);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(DisplayUtils.dp(22));
        labelPaint.setTypeface(FontCache.getBold(context));

        // Clickable so the view receives the full touch stream and performClick; not focusable, so
        // it never takes focus.
        setClickable(true);
        setFocusable(false);
    }

    void setOnStopRequestedListener(OnStopRequestedListener l) {
        this.stopListener = l;
    }

    /**
     * (96 + 2 × 16) = 128 dp, converted through DisplayUtils.dp; used for measuring, clamping and
     * the layout params the manager creates.
     */
    int viewSizePx() {
        return DisplayUtils.dp(DISC_DIAMETER_DP + HALO_PAD_DP * 2);
    }

    /**
     * Posted so that it runs after the parent has a laid-out width and height. The saved value, or
     * the given default, is clamped into [0, parent size − view size]. Example: parent width 1080,
     * size 256 → maxX 824, so a saved X of 1000 becomes 824. If the parent is smaller than the
     * view, the maximum is 0 and the view sits at 0.
     */
    void restorePosition(int defaultLeftPx, int defaultTopPx) {
        post(() -> {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent == null) return;
            int savedX = positionPrefs.getInt(KEY_X, defaultLeftPx);
            int savedY = positionPrefs.getInt(KEY_Y, defaultTopPx);
            int size = viewSizePx();
            int maxX = Math.max(0, parent.getWidth() - size);
            int maxY = Math.max(0, parent.getHeight() - size);
            int clampedX = Math.max(0, Math.min(savedX, maxX));
            int clampedY = Math.max(0, Math.min(savedY, maxY));
            applyPosition(clampedX, clampedY);
        });
    }

    /**
     * Gravity is cleared so the margins count from the top-left corner, and the right and bottom
     * margins are zeroed. Translation is then reset, so a drag offset is not added on top of the
     * new margins. Margins are set only when the layout params support them; translation is reset
     * either way, unless there are no layout params at all.
     */
    private void applyPosition(int leftPx, int topPx) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) return;
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = Gravity.NO_GRAVITY;
        }
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.leftMargin = leftPx;
            mlp.topMargin = topPx;
            mlp.rightMargin = 0;
            mlp.bottomMargin = 0;
            setLayoutParams(mlp);
        }
        setTranslationX(0f);
        setTranslationY(0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pulse runs only while attached; onDetachedFromWindow cancels it so a removed view
        // stops invalidating.
        startPulse();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPulse();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and is always square.
        int size = viewSizePx();
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float discRadius = DisplayUtils.dp(DISC_DIAMETER_DP) / 2f;
        float haloMaxRadius = discRadius + DisplayUtils.dp(HALO_PAD_DP);

        // Pulse halo: expanding ring that fades as it grows.
        float pulseRadius = discRadius + (haloMaxRadius - discRadius) * pulseFraction;
        // Example: at pulseFraction 0.5 the ring is halfway between the disc edge and the halo
        // edge, and its alpha is half of COLOR_HALO's alpha. At 1 the ring is fully transparent.
        int haloAlpha = (int) (Color.alpha(COLOR_HALO) * (1f - pulseFraction));
        haloPaint.setAlpha(haloAlpha);
        canvas.drawCircle(cx, cy, pulseRadius, haloPaint);

        canvas.drawCircle(cx, cy, discRadius, discPaint);
        // The border circle is inset by half the stroke width, so the whole stroke stays inside
        // the disc edge.
        canvas.drawCircle(cx, cy, discRadius - borderPaint.getStrokeWidth() / 2f, borderPaint);

        String[] lines = splitLabelLines();
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        // The label block is centred vertically. Its height is the line count × line height, plus
        // 2 dp between lines. The first baseline is the block top minus ascent, which is negative,
        // so the text sits below the top. Example: 2 lines of height 30 give 30·2 + 2dp of gap.
        float lineHeight = fm.descent - fm.ascent;
        float totalTextHeight = lineHeight * lines.length
                + DisplayUtils.dp(2) * Math.max(0, lines.length - 1);
        float firstLineBaseline = cy - totalTextHeight / 2f - fm.ascent;
        for (int i = 0; i < lines.length; i++) {
            float baseline = firstLineBaseline + i * (lineHeight + DisplayUtils.dp(2));
            canvas.drawText(lines[i], cx, baseline, labelPaint);
        }
    }

    /**
     * Explicit newlines decide the lines. Otherwise the label is split at its first space into two
     * lines, so "A B C" gives "A" and "B C". Without a space it stays one line, and an empty label
     * gives one empty line.
     */
    private String[] splitLabelLines() {
        String label = context.getString(R.string.help_me_beacon_label);
        if (label == null || label.isEmpty()) return new String[]{""};
        // A limit of -1 keeps trailing empty lines, so a label ending in a newline still reserves
        // a blank line.
        if (label.contains("\n")) return label.split("\n", -1);
        int idx = label.indexOf(' ');
        if (idx < 0) return new String[]{label};
        return new String[]{label.substring(0, idx), label.substring(idx + 1).trim()};
    }

    private void startPulse() {
        // Cancels any earlier animator first, so a second attach never leaves two running.
        stopPulse();
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(PULSE_CYCLE_MS);
        // The value restarts from 0 on each repeat, so the ring grows linearly and then snaps back
        // to the disc edge.
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.addUpdateListener(a -> {
            Object value = a.getAnimatedValue();
            if (value instanceof Float) {
                pulseFraction = (float) value;
                invalidate();
            }
        });
        pulseAnimator.start();
    }

    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // Reset so the next start begins with the ring at the disc edge.
        pulseFraction = 0f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records the finger's raw screen position and the view's current on-screen
                // position as the drag origin. Returning true claims the rest of the gesture.
                dragArmed = true;
                isDragging = false;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downViewX = getX();
                downViewY = getY();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!dragArmed) return false;
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Once past the slop the press stays a drag until release, even if the finger
                // returns near its start.
                if (!isDragging && (Math.abs(dx) + Math.abs(dy)) > dragSlopPx) {
                    isDragging = true;
                }
                if (isDragging) {
                    // The new position is the origin position plus the finger's screen-space
                    // delta; both are in the same parent coordinates.
                    float newX = downViewX + dx;
                    float newY = downViewY + dy;
                    ViewGroup parent = (ViewGroup) getParent();
                    if (parent != null) {
                        // Clamp so the beacon can't be dragged off-screen.
                        float maxX = parent.getWidth() - getWidth();
                        float maxY = parent.getHeight() - getHeight();
                        newX = Math.max(0, Math.min(newX, maxX));
                        newY = Math.max(0, Math.min(newY, maxY));
                    }
                    // Moves by translation only, avoiding a layout pass on every move. getLeft and
                    // getTop stay at the margin-based position until release.
                    setTranslationX(newX - getLeft());
                    setTranslationY(newY - getTop());
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (!dragArmed) return false;
                dragArmed = false;
                if (isDragging) {
                    // The final spot is the layout position plus the translation. It is rounded
                    // and applied as margins, which also zeroes the translation, then stored with
                    // an asynchronous apply.
                    float finalLeft = getLeft() + getTranslationX();
                    float finalTop = getTop() + getTranslationY();
                    applyPosition(Math.round(finalLeft), Math.round(finalTop));
                    positionPrefs.edit()
                            .putInt(KEY_X, Math.round(finalLeft))
                            .putInt(KEY_Y, Math.round(finalTop))
                            .apply();
                    isDragging = false;
                } else {
                    // The finger never passed the slop, so the press counts as a tap.
                    performClick();
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // Clears both flags without saving a position or clicking.
                dragArmed = false;
                isDragging = false;
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // super.performClick runs the standard click handling; the stop listener is notified
        // afterwards. Always returns true.
        super.performClick();
        if (stopListener != null) stopListener.onStopHelpRequested();
        return true;
    }
}
