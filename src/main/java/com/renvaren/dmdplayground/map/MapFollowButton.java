package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.views.PlacementSelectable;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.Collections;
import java.util.List;

/**
 * Floating button that shows and controls the map follow mode.
 *
 * <p>Taps and long presses are forwarded to the {@link FollowButtonListener}.
 *
 * <h3>Icon states</h3>
 * <ul>
 *   <li>NOT_FOLLOWING – compass rose with red‑north tick, heading needle + pause badge
 *   <li>NORTH_UP – blue arrow with a white "N"
 *   <li>BEARING_UP – compass needle from {@link #updateCompassBearing(float)}
 *   <li>BEARING_UP_3D – compass needle + "3D" badge from {@link #updateCompassBearing(float)}
 * </ul>
 */
public class MapFollowButton implements PlacementSelectable, Themeable {

    public interface FollowButtonListener {
        void onFollowButtonTapped();
        default void onFollowButtonLongPressed() {}
    }

    private final Context        context;
    private final ImageButton    button;
    private final MapButtonDragHelper dragHelper;

    private FollowButtonListener listener;

    private MapFollowManager.FollowMode currentMode = MapFollowManager.FollowMode.NOT_FOLLOWING;

    /** When true, a small padlock badge is drawn on the compass face in NOT_FOLLOWING mode. */
    private boolean locked = false;

    private GradientDrawable buttonBg;

    // ── Icon bitmap renderer: reuse one Canvas, pen, and Path across redraws ──
    // The bitmap is only reallocated when the icon size changes; otherwise it is
    // cleared with eraseColor(TRANSPARENT) and drawn again.
    private Bitmap        iconBitmap;
    private Canvas        iconCanvas;
    /**
     * Separate bitmap and canvas for the 72 dp compass-face renders (NOT_FOLLOWING and
     * BEARING_UP_3D). Allocated on first need; reallocated only when the pixel size changes.
     */
    private Bitmap        compassFaceBitmap;
    private Canvas        compassFaceCanvas;
    private final Paint   iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path    iconPath  = new Path();
    private final RectF   iconRect  = new RectF();

    // ── Cached theme colors, refreshed in applyTheme() ──────────
    private int COLOR_WHITE;
    private int COLOR_BG_DARK;
    private int COLOR_BORDER;
    private int COLOR_BADGE_BG;

    private static final int COLOR_ACCENT_BLUE = 0xFF00B4FF; // not theme-dependent
    // Red-north compass color, not theme-dependent.
    private static final int COLOR_NORTH_RED   = 0xFFF44336;

    public static final int PORTRAIT_COLUMN_TOP_DP = 88;
    private static final int BUTTON_MARGIN_DP = 12;

    private void loadThemeColors() {
        COLOR_WHITE    = AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B);
        COLOR_BG_DARK   = AppTheme.dynMap(0xCC1A1A2E, 0xCCFFFFFF);
        COLOR_BORDER  = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
        COLOR_BADGE_BG = AppTheme.dynMap(0xFF1A1A2E, 0xFFFFFFFF);
    }

    public MapFollowButton(Context context) {
        this.context = context;
        // Colors must be loaded before createButton, which paints the background from
        // COLOR_BG_DARK and COLOR_BORDER.
        loadThemeColors();
        this.button  = createButton();
        updateIcon();

        dragHelper = new MapButtonDragHelper(button, "follow_button");
        dragHelper.install();
        // buttonBg is assigned inside createButton, so this call must stay after it.
        dragHelper.setBorderDrawable(buttonBg);
        dragHelper.setPlacementRequester(this);
        dragHelper.setTapFeedbackEnabled(true);
    }

    public void restoreSavedPosition() {
        dragHelper.restoreSavedPosition();
    }

    public void resetToDefaultLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (lp == null) return;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.leftMargin  = dpToPx(BUTTON_MARGIN_DP);
        lp.topMargin   = dpToPx(defaultTopDp());
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        button.setLayoutParams(lp);
        // Translation offsets are cleared as well, so only the gravity and margins decide the
        // reset position.
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    private int defaultTopDp() {
        // Portrait puts the button 88 dp from the top. Any other orientation value uses the 12 dp
        // margin.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT
                ? PORTRAIT_COLUMN_TOP_DP
                : BUTTON_MARGIN_DP;
    }

    // ── Button creation ───────────────────────────────────────────────────────

    private static final int BUTTON_SIZE_DP = 80;
    private static final int ICON_SIZE_DP   = 48;
    private static final int COMPASS_FACE_SIZE_DP = 72;
    private static final int ICON_PADDING_DP = 4;

    private ImageButton createButton() {
        ImageButton btn = new ImageButton(context);
        int sizePx = dpToPx(BUTTON_SIZE_DP);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.setMargins(dpToPx(BUTTON_MARGIN_DP), dpToPx(defaultTopDp()), 0, 0);
        btn.setLayoutParams(lp);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(COLOR_BG_DARK);
        shape.setStroke(dpToPx(1), COLOR_BORDER);
        btn.setBackground(shape);
        buttonBg = shape;

        // With 4 dp padding on each side, the 80 dp button leaves 72 dp for the image, matching
        // COMPASS_FACE_SIZE_DP; the 48 dp icons are smaller than that space.
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.setPadding(dpToPx(ICON_PADDING_DP), dpToPx(ICON_PADDING_DP), dpToPx(ICON_PADDING_DP), dpToPx(ICON_PADDING_DP));

        btn.setOnClickListener(v -> {
            if (listener != null) listener.onFollowButtonTapped();
        });

        // Returning true even with no listener consumes the long press, so releasing it does not
        // also fire the tap handler. Haptic feedback is given only when a listener will act on it.
        btn.setOnLongClickListener(v -> {
            if (listener != null) {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                listener.onFollowButtonLongPressed();
            }
            return true;
        });

        return btn;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Updates the icon to reflect the current follow mode.
     */
    public void setMode(MapFollowManager.FollowMode mode) {
        currentMode = mode;
        // The compass redraw gate is not reset here; updateIcon draws the new mode at once with
        // the last stored bearing.
        updateIcon();
    }

    // State of the last compass draw — used to skip redraws for changes under half a degree.
    private float currentMapBearing       = 0f;
    private MapFollowManager.FollowMode lastCompassDrawMode    = null;
    private float               lastCompassDrawBearing = Float.NaN;
    private float       lastDrawnHeading       = Float.NaN;

    /**
     * Updates the icon when the map bearing changes (compass modes and the NOT_FOLLOWING face).
     */
    public void updateCompassBearing(float mapBearing) {
        // The bearing is stored before the skip check, so updateIcon and NOT_FOLLOWING face
        // redraws always rotate to the newest value, even when this call draws nothing. The first
        // call, and the first after applyTheme, always draw: lastCompassDrawMode is null, and a
        // NaN start bearing makes the delta NaN, which never compares below 0.5.
        currentMapBearing = mapBearing;
        // Skip the expensive bitmap rebuild if the visual change would be < 0.5°.
        if (currentMode == lastCompassDrawMode
                && Math.abs(shortestArcDelta(lastCompassDrawBearing, mapBearing)) < 0.5f) return;
        // The gate values move only when a redraw happens, so slow drift adds up: with 0.2° steps
        // from 10.0, the draws at 10.2 and 10.4 are skipped and 10.6 redraws. In NORTH_UP nothing
        // is drawn, but the gate still records the mode and bearing.
        lastCompassDrawMode    = currentMode;
        lastCompassDrawBearing = mapBearing;

        if (currentMode == MapFollowManager.FollowMode.BEARING_UP) {
            button.setImageBitmap(createBearingUpIcon(mapBearing));
        } else if (currentMode == MapFollowManager.FollowMode.BEARING_UP_3D) {
            button.setImageBitmap(createBearingUpIcon(mapBearing, /* is3D */ true));
        } else if (currentMode == MapFollowManager.FollowMode.NOT_FOLLOWING) {
            button.setImageBitmap(createNotFollowingIcon());
        }
    }

    /**
     * Sets the heading shown by the needle on the NOT_FOLLOWING compass face;
     * {@code NaN} hides the needle.
     *
     * <p>Only redraws when the needle appears or disappears, or the heading changes by at
     * least 0.5°.
     */
    public void setHeading(float headingDeg) {
        boolean hadHeading = !Float.isNaN(lastDrawnHeading);
        boolean hasHeading = !Float.isNaN(headingDeg);
        // A change from no heading to a heading, or back to NaN, always redraws. Otherwise the
        // plain difference is used, not shortestArcDelta, so 359.8 → 0.1 counts as 359.7° and
        // redraws. As with the bearing gate, lastDrawnHeading moves only on a redraw, so small
        // steps add up.
        if (hadHeading == hasHeading
                && (!hasHeading || Math.abs(headingDeg - lastDrawnHeading) < 0.5f)) {
            return;
        }
        // The heading is kept in every mode. Only the NOT_FOLLOWING face shows it, and the next
        // face draw after a mode change picks it up.
        lastDrawnHeading = headingDeg;
        if (currentMode == MapFollowManager.FollowMode.NOT_FOLLOWING) {
            button.setImageBitmap(createNotFollowingIcon());
        }
    }

    /**
     * Toggles the "locked" overlay — a small padlock drawn on the compass face in
     * NOT_FOLLOWING mode.
     */
    public void setLocked(boolean locked) {
        // Returns early when the value is unchanged, so repeated calls do not rebuild the face
        // bitmap.
        if (this.locked == locked) return;
        this.locked = locked;
        if (currentMode == MapFollowManager.FollowMode.NOT_FOLLOWING) {
            button.setImageBitmap(createNotFollowingIcon());
        }
    }

    public boolean isLocked() { return locked; }

    // ── Icon rendering ────────────────────────────────────────────────────────

    private void updateIcon() {
        switch (currentMode) {
            case NOT_FOLLOWING:
                button.setImageBitmap(createNotFollowingIcon());
                button.setContentDescription(context.getString(R.string.follow_mode_free));
                break;
            case NORTH_UP:
                button.setImageBitmap(createNorthUpIcon());
                button.setContentDescription(context.getString(R.string.follow_mode_north));
                break;
            case BEARING_UP:
                button.setImageBitmap(createBearingUpIcon(currentMapBearing));
                button.setContentDescription(context.getString(R.string.follow_mode_compass));
                break;
            case BEARING_UP_3D:
                button.setImageBitmap(createBearingUpIcon(currentMapBearing, /* is3D */ true));
                button.setContentDescription(context.getString(R.string.follow_mode_compass_3d));
                break;
        }
    }

    /**
     * Returns the one shared Paint after a reset, so every local Paint in a draw method is the
     * same object. Finish with one before calling freshPaint again. The reset also drops the
     * ANTI_ALIAS_FLAG given at construction, so it is set again here.
     */
    private Paint freshPaint() {
        iconPaint.reset();
        iconPaint.setAntiAlias(true);
        return iconPaint;
    }

    /**
     * Returns the same bitmap every time, erased and redrawn, so a Bitmap returned earlier by
     * createNotFollowingIcon or the 3D createBearingUpIcon changes under its holder. Both modes
     * share it; only the active mode draws into it. Only the width is compared because the bitmap
     * is always square.
     */
    private Canvas beginCompassFace(int sizePx) {
        if (compassFaceBitmap == null || compassFaceBitmap.getWidth() != sizePx) {
            compassFaceBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            compassFaceCanvas = new Canvas(compassFaceBitmap);
        } else {
            compassFaceBitmap.eraseColor(Color.TRANSPARENT);
        }
        return compassFaceCanvas;
    }

    /**
     * Same reuse rule as beginCompassFace, for the 48 dp NORTH_UP and BEARING_UP icons.
     */
    private Canvas beginIcon(int sizePx) {
        if (iconBitmap == null || iconBitmap.getWidth() != sizePx) {
            iconBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            iconCanvas = new Canvas(iconBitmap);
        } else {
            iconBitmap.eraseColor(Color.TRANSPARENT);
        }
        return iconCanvas;
    }

    /**
     * Draws the NOT_FOLLOWING compass face: ring and tick marks rotated with the map bearing,
     * a red/white heading needle when a heading is known, plus the lock and pause badges.
     */
    private Bitmap createNotFollowingIcon() {
        final int sizePx   = dpToPx(COMPASS_FACE_SIZE_DP);
        final Canvas canvas = beginCompassFace(sizePx);

        final float cx = sizePx / 2f;
        final float cy = sizePx / 2f;
        final float r  = sizePx * 0.42f;

        // The ring and ticks rotate with the map bearing.
        canvas.save();
        // Positive rotation is clockwise. The save/restore pair confines this rotation to the ring
        // and ticks, so the needle and badges drawn after restore do not turn with the map.
        canvas.rotate(currentMapBearing, cx, cy);

        // Base ring
        Paint p = freshPaint();
        // Keeps the theme's white RGB but forces alpha 0xB3 (about 70 %), so the ring reads
        // fainter than the ticks.
        p.setColor(0xB3000000 | (COLOR_WHITE & 0x00FFFFFF));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dpToPxF(1.2f));
        canvas.drawCircle(cx, cy, r, p);

        // Compass tick cross (N S E W) — labels omitted, colors do the work:
        //   North: longer red stroke
        //   East/South/West: white short strokes
        Paint tp = freshPaint();
        tp.setStyle(Paint.Style.STROKE);
        tp.setStrokeCap(Paint.Cap.ROUND);

        final float tickLen  = dpToPxF(3.5f);
        final float tickGap  = dpToPxF(0.5f);
        final float outer    = r + tickGap;
        final float inner    = r - tickLen;
        final float redOuter = r + dpToPxF(1.5f);
        final float redInner = r - dpToPxF(5f);

        // Red north notch (slightly longer to "point north" outward)
        tp.setColor(COLOR_NORTH_RED);
        tp.setStrokeWidth(dpToPxF(3f));
        canvas.drawLine(cx, cy - redOuter, cx, cy - redInner, tp);

        // White S/E/W ticks
        tp.setColor(COLOR_WHITE);
        tp.setStrokeWidth(dpToPxF(2.5f));
        canvas.drawLine(cx + inner, cy, cx + outer, cy, tp);
        canvas.drawLine(cx, cy + inner, cx, cy + outer, tp);
        canvas.drawLine(cx - outer, cy, cx - inner, cy, tp);

        canvas.restore();

        // Heading needle, rotated by the negated heading; omitted when no heading is known.
        if (Float.isNaN(lastDrawnHeading)) {
            if (locked) drawLockBadge(canvas, sizePx);
            drawPauseBadge(canvas, sizePx);
            return compassFaceBitmap;
        }

        canvas.save();
        // The needle turns by the negated heading, opposite in sign to the ring's map-bearing
        // rotation above. At heading 90 the red tip points left.
        canvas.rotate(-lastDrawnHeading, cx, cy);

        // The red half ends at the centre and the white half starts there. Both share the base
        // from cx - headW to cx + headW, so together they form one diamond of length 2 × 0.70 r.
        final float arrowLen   = r * 0.70f;
        final float headW      = sizePx * 0.09f;
        final float shaftEndY  = cy + arrowLen;

        // Red north portion (from tip to center)
        Paint redP = freshPaint();
        redP.setColor(COLOR_NORTH_RED);
        redP.setStyle(Paint.Style.FILL);
        iconPath.reset();
        iconPath.moveTo(cx,          cy - arrowLen);
        iconPath.lineTo(cx + headW,  cy);
        iconPath.lineTo(cx - headW,  cy);
        iconPath.close();
        canvas.drawPath(iconPath, redP);

        // White south portion (from tail to center)
        Paint whiteP = freshPaint();
        whiteP.setColor(COLOR_WHITE);
        whiteP.setStyle(Paint.Style.FILL);
        iconPath.reset();
        iconPath.moveTo(cx,         shaftEndY);
        iconPath.lineTo(cx + headW, cy);
        iconPath.lineTo(cx - headW, cy);
        iconPath.close();
        canvas.drawPath(iconPath, whiteP);

        canvas.restore();

        if (locked) drawLockBadge(canvas, sizePx);
        drawPauseBadge(canvas, sizePx);

        return compassFaceBitmap;
    }

    /**
     * Renders a small white padlock in the lower-right corner of the compass face,
     * on the same dark disc with white ring as the pause badge.
     */
    private void drawLockBadge(Canvas canvas, int faceSize) {
        // badgeR is 18 % of the face, about 13 dp on a 72 dp face. The centre sits badgeR + 1 dp
        // from the right and bottom edges, so the disc stays 1 dp clear of them. That covers the
        // half of the 1 dp ring stroke that falls outside the radius.
        final float badgeR = faceSize * 0.18f;
        final float margin = badgeR;           // center sits at the corner
        final float cx = faceSize - margin - dpToPxF(1f);
        final float cy = faceSize - margin - dpToPxF(1f);

        Paint bg = freshPaint();
        bg.setColor(COLOR_BADGE_BG);
        bg.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, badgeR, bg);

        Paint ring = freshPaint();
        ring.setColor(COLOR_WHITE);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dpToPxF(1f));
        canvas.drawCircle(cx, cy, badgeR, ring);

        // Lock body — small rounded rect
        final float bodyW = badgeR * 1.1f;
        final float bodyH = badgeR * 0.85f;
        // The body top sits 20 % of its height above the badge centre, so most of the body is
        // below centre and the shackle above it stays inside the disc.
        final float bodyTop = cy - bodyH * 0.20f;
        Paint body = freshPaint();
        body.setColor(COLOR_WHITE);
        body.setStyle(Paint.Style.FILL);
        iconRect.set(cx - bodyW / 2f, bodyTop, cx + bodyW / 2f, bodyTop + bodyH);
        canvas.drawRoundRect(iconRect, badgeR * 0.18f, badgeR * 0.18f, body);

        // Shackle — semicircle above the body
        final float shackleR = bodyW * 0.32f;
        Paint shackle = freshPaint();
        shackle.setColor(COLOR_WHITE);
        shackle.setStyle(Paint.Style.STROKE);
        shackle.setStrokeWidth(dpToPxF(1.4f));
        shackle.setStrokeCap(Paint.Cap.ROUND);
        iconRect.set(cx - shackleR, bodyTop - shackleR, cx + shackleR, bodyTop + shackleR);
        // A 180° start with a 180° sweep runs clockwise from the left point over the top (screen y
        // grows downward). This gives the upper semicircle, centred on the body's top edge.
        canvas.drawArc(iconRect, 180f, 180f, false, shackle);

        // Keyhole dot
        Paint hole = freshPaint();
        // The keyhole is painted in the badge background color so it reads as a hole in the white
        // body.
        hole.setColor(COLOR_BADGE_BG);
        hole.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, bodyTop + bodyH * 0.5f, bodyW * 0.10f, hole);
    }

    /** Classic media-pause badge — two tall rounded bars, centred on a small dark disc. */
    private void drawPauseBadge(Canvas canvas, int faceSize) {
        final float badgeR = faceSize * 0.18f;
        // Anchored in the top-right corner of the face.
        final float cx = faceSize - badgeR - dpToPxF(1f);
        final float cy = dpToPxF(1f) + badgeR;

        Paint bg = freshPaint();
        bg.setColor(COLOR_BADGE_BG);
        bg.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, badgeR, bg);

        Paint ring = freshPaint();
        ring.setColor(COLOR_WHITE);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dpToPxF(1f));
        canvas.drawCircle(cx, cy, badgeR, ring);

        Paint bars = freshPaint();
        bars.setColor(COLOR_WHITE);
        bars.setStyle(Paint.Style.FILL);

        final float barW   = badgeR * 0.26f;
        final float barH   = badgeR * 0.95f;
        final float barTop = cy - barH / 2f;
        final float barBot = cy + barH / 2f;
        final float corner = barW * 0.5f;
        final float gap    = badgeR * 0.30f;

        // Two bars of width 0.26 badgeR with a 0.30 badgeR gap span 0.82 badgeR, centred on cx. A
        // corner radius of half the bar width makes the ends fully rounded.
        iconRect.set(cx - gap / 2f - barW, barTop, cx - gap / 2f, barBot);
        canvas.drawRoundRect(iconRect, corner, corner, bars);
        iconRect.set(cx + gap / 2f, barTop, cx + gap / 2f + barW, barBot);
        canvas.drawRoundRect(iconRect, corner, corner, bars);
    }

    /**
     * Small blue "3D" badge in the top-left corner, drawn over the compass face in
     * {@link MapFollowManager.FollowMode#BEARING_UP_3D}. The compass needle is drawn
     * underneath via {@link #drawBearingCompass}.
     */
    private void draw3DBadge(Canvas canvas, int faceSize) {
        final float badgeR = faceSize * 0.18f;
        final float margin = badgeR;
        // Mirrors the pause badge's inset on the left side: the centre is badgeR + 1 dp from the
        // top and left edges.
        final float cx = margin + dpToPxF(1f);
        final float cy = margin + dpToPxF(1f);

        Paint bg = freshPaint();
        bg.setColor(COLOR_BADGE_BG);
        bg.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, badgeR, bg);

        Paint ring = freshPaint();
        ring.setColor(COLOR_WHITE);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dpToPxF(1f));
        canvas.drawCircle(cx, cy, badgeR, ring);

        Paint text = freshPaint();
        text.setColor(COLOR_ACCENT_BLUE);
        text.setStyle(Paint.Style.FILL);
        text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        text.setTextSize(badgeR * 1.05f);
        text.setTextAlign(Paint.Align.CENTER);
        // Vertically centre the text on the badge centre: baseline = cy - (ascent+descent)/2.
        float textY = cy - (text.descent() + text.ascent()) / 2f;
        canvas.drawText("3D", cx, textY, text);
    }

    private Bitmap createNorthUpIcon() {
        final int sizePx  = dpToPx(ICON_SIZE_DP);
        final Canvas canvas = beginIcon(sizePx);

        final float cx = sizePx / 2f;
        final float cy = sizePx / 2f;

        // Blue upward arrow
        Paint arrowPaint = freshPaint();
        arrowPaint.setColor(COLOR_ACCENT_BLUE);
        arrowPaint.setStyle(Paint.Style.FILL);

        final float top = sizePx * 0.08f;
        final float tip = sizePx * 0.5f;
        final float base = sizePx * 0.68f;
        final float w   = sizePx * 0.28f;

        // The inner vertex at half height, above the base corners at 0.68, cuts a notch into the
        // arrow's back. The "N" baseline at 0.96, with text size 0.3, places the letter below the
        // arrow.
        iconPath.reset();
        iconPath.moveTo(cx, top);
        iconPath.lineTo(cx + w, base);
        iconPath.lineTo(cx, tip);
        iconPath.lineTo(cx - w, base);
        iconPath.close();
        canvas.drawPath(iconPath, arrowPaint);

        // White "N" label
        Paint tp = freshPaint();
        tp.setColor(COLOR_WHITE);
        tp.setTextSize(sizePx * 0.3f);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("N", cx, sizePx * 0.96f, tp);

        return iconBitmap;
    }

    /**
     * BEARING_UP icon: compass needle rotated by the given bearing.
     * Blue triangle points toward the bearing, white tail points the opposite way.
     */
    private Bitmap createBearingUpIcon(float bearingDeg) {
        final int sizePx  = dpToPx(ICON_SIZE_DP);
        final Canvas canvas = beginIcon(sizePx);
        drawBearingCompass(canvas, sizePx, sizePx, bearingDeg);
        return iconBitmap;
    }

    /**
     * BEARING_UP_3D variant of {@link #createBearingUpIcon(float)} that draws the same
     * rotating compass needle inside a 72 dp compass-face bitmap and overlays a small "3D"
     * badge.
     */
    private Bitmap createBearingUpIcon(float bearingDeg, boolean is3D) {
        if (!is3D) return createBearingUpIcon(bearingDeg);
        final int faceSizePx = dpToPx(COMPASS_FACE_SIZE_DP);
        final Canvas canvas  = beginCompassFace(faceSizePx);
        // Compass needle uses the same ICON_SIZE_DP draw footprint so the proportions match the
        // 2D BEARING_UP icon; we just centre it on the larger face bitmap.
        drawBearingCompass(canvas, faceSizePx, dpToPx(ICON_SIZE_DP), bearingDeg);
        draw3DBadge(canvas, faceSizePx);
        return compassFaceBitmap;
    }

    private void drawBearingCompass(Canvas canvas, int bitmapSizePx, float needleFootprintPx, float bearingDeg) {
        final float cx = bitmapSizePx / 2f;
        final float cy = bitmapSizePx / 2f;

        canvas.save();
        // Canvas.rotate() is clockwise, so rotating by bearingDeg points the blue triangle at that bearing
        canvas.rotate(bearingDeg, cx, cy);

        // Each half reaches 0.95 of triLen from the centre. triW is a half-width, so the needle is
        // 2 × 0.14 = 0.28 of the footprint wide.
        final float triLen = needleFootprintPx * 0.44f;   // triangle length
        final float triW   = needleFootprintPx * 0.14f;   // triangle half-width

        // Blue triangle — pointing toward the bearing
        Paint nPaint = freshPaint();
        nPaint.setColor(COLOR_ACCENT_BLUE);
        nPaint.setStyle(Paint.Style.FILL);
        iconPath.reset();
        iconPath.moveTo(cx, cy - triLen * 0.95f);
        iconPath.lineTo(cx + triW, cy);
        iconPath.lineTo(cx - triW, cy);
        iconPath.close();
        canvas.drawPath(iconPath, nPaint);

        // White tail — pointing opposite (South)
        Paint sPaint = freshPaint();
        sPaint.setColor(COLOR_WHITE);
        sPaint.setStyle(Paint.Style.FILL);
        iconPath.reset();
        iconPath.moveTo(cx, cy + triLen * 0.95f);
        iconPath.lineTo(cx + triW, cy);
        iconPath.lineTo(cx - triW, cy);
        iconPath.close();
        canvas.drawPath(iconPath, sPaint);

        // restore undoes the rotation, so the 3D badge drawn afterwards stays upright in its
        // corner.
        canvas.restore();
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    /** The underlying {@link ImageButton} view. */
    public View getView() {
        return button;
    }

    /**
     * Re-resolves cached palette colors and re-draws the active icon so
     * a runtime theme switch is reflected on the running button.
     */
    @Override
    public void applyTheme() {
        loadThemeColors();
        if (buttonBg != null) {
            buttonBg.setColor(COLOR_BG_DARK);
            buttonBg.setStroke(dpToPx(1), COLOR_BORDER);
        }
        // Force the compass-face bitmap to be rebuilt next time
        // updateCompassBearing() is called — its gating values would otherwise
        // skip the redraw because the bearing has not actually moved.
        lastCompassDrawMode = null;
        lastCompassDrawBearing = Float.NaN;
        // Redraws the active mode with the new colors. NOT_FOLLOWING uses the stored bearing and
        // heading.
        updateIcon();
    }

    public void setListener(FollowButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Leaves resize mode.
     */
    public void exitResizeMode() {
        dragHelper.exitResizeMode();
    }

    public void reloadForActiveProfile() {
        dragHelper.reloadForActiveProfile();
    }

    /**
     * The same string is passed to MapButtonDragHelper in the constructor, so keep both in step.
     */
    @Override public String getPlacementId() { return "follow_button"; }

    @Override public String getPlacementTitle() {
        return context.getString(R.string.map_overlay_title_follow_button);
    }

    @Override
    public List<PlacementOption> getPlacementOptions() {
        return Collections.emptyList();
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        dragHelper.setPlacementSelected(selected);
    }

    @Override
    public void resetPlacement() {
        dragHelper.resetPlacement(this::resetToDefaultLayout);
    }

    public void resetPlacementForCurrentOrientation() {
        dragHelper.resetPlacementForCurrentOrientation(this::resetToDefaultLayout);
    }

    @Override public boolean isResizing()     { return dragHelper.isInResizeMode(); }
    @Override public void toggleResize()      {
        if (dragHelper.isInResizeMode()) dragHelper.exitResizeMode();
        else                             dragHelper.beginResizeMode();
    }

    private int dpToPx(int dp) {
        return DisplayUtils.dp(dp);
    }

    private float dpToPxF(float dp) {
        return DisplayUtils.dp(dp);
    }

    /**
     * Signed difference from {@code fromDeg} to {@code toDeg} on the compass, in (−180..180].
     * Positive means "turning clockwise from → to"; negative means counter-clockwise. Used by
     * the bearing redraw gate so a value crossing 0°/360° (e.g. 359.9 → 0.1) is treated as
     * 0.2° apart rather than 359.8° apart.
     */
    private static float shortestArcDelta(float fromDeg, float toDeg) {
        // Java's % keeps the sign of the dividend, so 360 is added and % applied again to land in
        // [0, 360). From 359.9 to 0.1: -359.8 % 360 = -359.8, plus 360 gives 0.2. From 10 to 350:
        // 340 is over 180, giving -20. A delta of exactly 180 stays 180. A NaN input gives NaN.
        float delta = ((toDeg - fromDeg) % 360f + 360f) % 360f;
        return delta > 180f ? delta - 360f : delta;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isResettable() {
        return true;
    }
}
