/*
 * Builds a pill-shaped on/off switch from plain views rather than a platform widget. A FrameLayout
 * holds a full-size track view and a round white ImageView thumb. applyVisuals is the single place
 * that maps the on flag to visuals: track colour from AppTheme, thumb moved by gravity, and
 * optionally an eye bitmap. It is called after every state change. Once the frame is attached to a
 * window, it also widens the parent's touch area for the switch through a TouchDelegate.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ToggleSwitch {

    public interface OnToggleListener { void onToggle(boolean on); }

    private final Context context;
    private final FrameLayout frame;
    private final View track;
    private final ImageView thumb;

    /** When true, the white thumb shows an eye drawing (open vs slashed). */
    private final boolean eyeThumb;
    private boolean on;
    private OnToggleListener listener;

    /**
     * Geometry: the 32 dp height equals the 26 dp thumb plus a 3 dp margin above and below. The 16
     * dp radius is half the height, giving fully round ends. The thumb travels 52 − 26 − 2·3 = 20
     * dp between states.
     */
    private static final int FRAME_W_DP = 52;
    private static final int FRAME_H_DP = 32;
    private static final int THUMB_DP   = 26;
    private static final int MARGIN_DP  = 3;
    private static final int RADIUS_DP  = 16;

    /** Extra horizontal hit slop (dp) on each side of the toggle. */
    private static final int EXTRA_SIDE_HIT_DP = 16;

    public ToggleSwitch(Context ctx, boolean initialOn) {
        this(ctx, initialOn, false);
    }

    public ToggleSwitch(Context ctx, boolean initialOn, boolean useEyeThumb) {
        context = ctx;
        eyeThumb = useEyeThumb;
        on = initialOn;

        // The anonymous subclass hooks attachment, since the parent exists only after the frame is
        // added to one.
        frame = new FrameLayout(ctx) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                installTouchDelegate();
            }
        };
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                DisplayUtils.dp(FRAME_W_DP), DisplayUtils.dp(FRAME_H_DP)));

        track = new View(ctx);
        track.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(track);

        thumb = new ImageView(ctx);
        thumb.setScaleType(ImageView.ScaleType.CENTER);
        FrameLayout.LayoutParams thumbLp = new FrameLayout.LayoutParams(
                DisplayUtils.dp(THUMB_DP), DisplayUtils.dp(THUMB_DP));
        thumbLp.gravity = Gravity.CENTER_VERTICAL;
        // Horizontal margins keep the thumb 3 dp inside either end of the track whichever side it
        // sits on.
        thumbLp.setMargins(DisplayUtils.dp(MARGIN_DP), 0, DisplayUtils.dp(MARGIN_DP), 0);
        thumb.setLayoutParams(thumbLp);
        GradientDrawable td = new GradientDrawable();
        td.setShape(GradientDrawable.OVAL);
        td.setColor(Color.WHITE);
        thumb.setBackground(td);
        frame.addView(thumb);

        // Run once at construction so the initial state is drawn before first layout.
        applyVisuals();

        frame.setOnClickListener(v -> toggle());
    }

    public FrameLayout getView() { return frame; }

    public boolean isOn() { return on; }

    /**
     * Unlike toggle, setOn does not notify the listener, so it can sync state from outside without
     * echo.
     */
    public void setOn(boolean v) {
        on = v;
        applyVisuals();
    }

    public void toggle() {
        on = !on;
        applyVisuals();
        // The listener runs after the visuals change, so it sees isOn() already updated.
        if (listener != null) listener.onToggle(on);
    }

    public void setOnToggleListener(OnToggleListener l) { listener = l; }

    /** Widens the parent's touch target for the toggle: extra slop left/right and the parent's full height. */
    private void installTouchDelegate() {
        ViewParent p = frame.getParent();
        if (!(p instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) p;
        // Posted so the hit rectangle and parent size are read after layout rather than while
        // attaching.
        group.post(() -> {
            try {
                Rect hr = new Rect();
                // getHitRect gives the frame's bounds in the parent's coordinates, which is what
                // TouchDelegate expects.
                frame.getHitRect(hr);
                int extra = DisplayUtils.dp(EXTRA_SIDE_HIT_DP);
                hr.left = Math.max(0, hr.left - extra);
                // Example with density 1 and a frame spanning 4..56: left becomes max(0, −12) = 0;
                // in a 300-wide parent right becomes min(300, 72) = 72. Before the parent has a
                // width, both arguments are 72.
                hr.right = Math.min(group.getWidth() > 0 ? group.getWidth() : hr.right + extra, hr.right + extra);
                // Span the parent's full height once it has been laid out.
                int gh = group.getHeight();
                // Before the parent has a height, the frame's own top and bottom are kept.
                if (gh > 0) {
                    hr.top = 0;
                    hr.bottom = gh;
                }
                // A ViewGroup holds one TouchDelegate, so this replaces any delegate the parent
                // already had.
                group.setTouchDelegate(new TouchDelegate(hr, frame));
            } catch (Throwable ignored) {}
        });
    }

    private void applyVisuals() {
        GradientDrawable trackBg = new GradientDrawable();
        // Colours are read from AppTheme on every call, so calling setOn after a theme change also
        // repaints the track.
        trackBg.setColor(on ? AppTheme.accent() : AppTheme.border());
        trackBg.setCornerRadius(DisplayUtils.dp(RADIUS_DP));
        track.setBackground(trackBg);

        FrameLayout.LayoutParams tlp = (FrameLayout.LayoutParams) thumb.getLayoutParams();
        // Moving the thumb is done through gravity rather than animation, switching instantly
        // between the start and end edges.
        tlp.gravity = (on ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        thumb.setLayoutParams(tlp);

        if (eyeThumb) {
            // A new bitmap is drawn on every change of state.
            thumb.setImageDrawable(createEyeDrawable(on));
        }
    }

    /**
     * Dark eye shape with a white pupil, sized to the {@link #THUMB_DP} thumb;
     * when {@code openEye} is false a slash is drawn across it.
     */
    private Drawable createEyeDrawable(boolean openEye) {
        final int drawPx = DisplayUtils.dp(THUMB_DP);
        Bitmap bmp = Bitmap.createBitmap(drawPx, drawPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // The eye outline is the intersection of two equal circles offset vertically.
        final float s = (float) drawPx;
        float eyeHalfWidth = s * 0.36f;
        float eyeCurve     = s * 0.22f;
        // R is the radius of a circle through both eye corners (±eyeHalfWidth) and the top point
        // eyeCurve above centre. Each circle's centre sits side = R − eyeCurve away, so the
        // overlap is 2·eyeHalfWidth wide and 2·eyeCurve tall. For drawPx 78: half-width 28.08,
        // curve 17.16, R ≈ 31.55, side ≈ 14.39.
        float R            = (eyeHalfWidth * eyeHalfWidth / eyeCurve + eyeCurve) / 2f;
        float side         = R - eyeCurve;

        Path upper = new Path();
        upper.addCircle(s / 2f, s / 2f - side, R, Path.Direction.CW);
        Path lower = new Path();
        lower.addCircle(s / 2f, s / 2f + side, R, Path.Direction.CW);
        Path eyeClip = new Path();
        eyeClip.op(upper, lower, Path.Op.INTERSECT);

        Paint pupilDark = new Paint(Paint.ANTI_ALIAS_FLAG);
        pupilDark.setColor(0xFF1C2430);
        pupilDark.setStyle(Paint.Style.FILL);
        canvas.drawPath(eyeClip, pupilDark);

        Paint whiteFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteFill.setColor(Color.WHITE);
        whiteFill.setStyle(Paint.Style.FILL);
        // The pupil is a white dot of radius 0.13·s at the centre, on top of the dark lens.
        canvas.drawCircle(s * 0.5f, s * 0.5f, s * 0.13f, whiteFill);

        if (!openEye) {
            // Diagonal slash from bottom-left to top-right.
            Paint strike = new Paint(Paint.ANTI_ALIAS_FLAG);
            strike.setColor(Color.WHITE);
            strike.setStyle(Paint.Style.STROKE);
            strike.setStrokeWidth(DisplayUtils.dp(4.5f));
            strike.setStrokeCap(Paint.Cap.ROUND);
            // The wide white stroke runs from (0.16, 0.84) to (0.84, 0.16) of the bitmap. Round
            // caps extend it slightly beyond those points.
            canvas.drawLine(s * 0.16f, s * 0.84f, s * 0.84f, s * 0.16f, strike);
            // Thin dark line inside the white stroke.
            Paint slashInk = new Paint(strike);
            slashInk.setColor(0xFF1C2430);
            slashInk.setStrokeWidth(DisplayUtils.dp(1.8f));
            // The dark line is drawn inset to (0.18, 0.82)–(0.82, 0.18) and narrower, so a white
            // border shows around it and at its ends.
            canvas.drawLine(s * 0.18f, s * 0.82f, s * 0.82f, s * 0.18f, slashInk);
        }

        return new BitmapDrawable(context.getResources(), bmp);
    }
}
