/*
 * Draws a circular map button whose bitmap icon shows group health: a ring in the status colour, a
 * people glyph, a count label, a help badge and an unread chat badge. updateState clamps and
 * stores the state, skips the redraw when nothing changed, and for RED starts a repeating animator
 * whose updates redraw a halo that grows and fades. Every render draws into one reused bitmap,
 * canvas, paint, rect and path, and then sets that same bitmap on the button. Placement, resize
 * and saved-position calls go to a MapButtonDragHelper built with the id that getPlacementId
 * returns, and resetToDefaultLayout is the reset action handed to it.
 */
package com.renvaren.dmdplayground.map;

import android.animation.ValueAnimator;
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
import android.view.animation.LinearInterpolator;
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
 * Persistent circular "active group" shortcut on the map. It shows the active group's health:
 * a status ring, the active (or ok/active) rider count, a help badge and an unread chat badge.
 *
 * This class owns only the visual view, its minimal state, and icon rendering.
 * All focus/resize/drag/placement mechanics live in the shared {@link MapButtonDragHelper}.
 */
public class MapActiveGroupButton implements PlacementSelectable, Themeable {

    /** Group health; selects the ring colour. */
    public enum Status { NEUTRAL, GREEN, AMBER, RED }

    private static final int BUTTON_SIZE_DP = 80;
    /**
     * Edge of the icon bitmap. In landscape the button is 80dp with 4dp padding on each side, so
     * the 72dp icon fits exactly. In portrait only 48dp is left, and CENTER_INSIDE scales the icon
     * down.
     */
    private static final int ICON_CANVAS_DP = 72;
    /** Transparent padding around the image content. */
    private static final int ICON_PADDING_DP = 4;
    private static final int BUTTON_SIZE_PORTRAIT_DP = 56;
    /**
     * Used only as the landscape top margin.
     */
    private static final int BUTTON_MARGIN_DP = 12;
    /** Default left margin in landscape. */
    private static final int DEFAULT_LEFT_DP = 100;

    /**
     * Ring colours chosen by statusColor. COLOR_RED also fills the help badge and tints the pulse
     * halo.
     */
    private static final int COLOR_GREEN = 0xFF3CCF4E;
    private static final int COLOR_AMBER = 0xFFFFA726;
    private static final int COLOR_RED = 0xFFFF4136;
    private static final int COLOR_NEUTRAL = 0xFF9E9E9E;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_CHAT_BLUE = 0xFF2F80ED; // chat-bubble blue

    /** Theme-aware colours, reloaded by applyTheme(). */
    private int COLOR_ON_SURFACE;
    private int COLOR_BG_DARK;
    private int COLOR_BORDER;

    /**
     * Runs in the constructor before createButton so the first background uses loaded colours, and
     * again from applyTheme.
     */
    private void loadThemeColors() {
        COLOR_BG_DARK = AppTheme.dynMap(0xCC1A1A2E, 0xCCFFFFFF);
        COLOR_BORDER = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
        COLOR_ON_SURFACE = AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B);
    }

    /**
     * Reads the configuration on every call, so the default* helpers give the orientation current
     * at call time, not at construction time.
     */
    private boolean isPortraitNow() {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    private int defaultSizeDp() {
        return isPortraitNow() ? BUTTON_SIZE_PORTRAIT_DP : BUTTON_SIZE_DP;
    }

    private int defaultLeftDp() {
        // Portrait anchors at 24dp left and 176dp top. Landscape anchors at 100dp left and 12dp
        // top.
        return isPortraitNow() ? 24 : DEFAULT_LEFT_DP;
    }

    private int defaultTopDp() {
        return isPortraitNow() ? 176 : BUTTON_MARGIN_DP;
    }

    private final Context context;
    private final ImageButton button;
    private Listener listener;
    private final MapButtonDragHelper dragHelper;
    /**
     * Kept so applyTheme can re-tint the same drawable in place. It is also passed to the drag
     * helper as its border drawable.
     */
    private GradientDrawable buttonBg;

    // Latest group-health state.
    private Status status = Status.NEUTRAL;
    /**
     * After updateState these are never negative, and okCount is clamped into the range 0 to
     * sharingCount.
     */
    private int sharingCount = 0;
    private int okCount = 0;
    private int helpCount = 0;
    private int unread = 0;

    // Pulse (only animates while status == RED), cached bitmap, change detection.
    private ValueAnimator pulseAnimator;
    /**
     * Animated value between 0 and 1. It is reset to 0 whenever the pulse stops.
     */
    private float pulsePhase = 0f;
    private Bitmap iconBitmap;
    private Canvas iconCanvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path badgePath = new Path();
    // Start as null/-1 so the first updateState() always renders.
    private Status lastStatus = null;
    /**
     * Hold the values after clamping, which are what later calls to updateState compare against.
     */
    private int lastSharing = -1, lastOk = -1, lastHelp = -1, lastUnread = -1;

    public interface Listener {
        /** Tap on the button. */
        void onTap();

        /** Long-press on the button. */
        default void onLongPress() {
        }
    }

    /**
     * Order matters here: colours load before the button is built, the helper needs the button,
     * and renderNow runs last so the view never appears without an icon.
     */
    public MapActiveGroupButton(Context context) {
        this.context = context;
        loadThemeColors();
        button = createButton();

        // This id string must match getPlacementId.
        dragHelper = new MapButtonDragHelper(button, "active_group_shortcut");
        dragHelper.install();
        dragHelper.setBorderDrawable(buttonBg);
        // Register with the shared placement reset; resetToDefaultLayout() below restores this
        // button's default position/size/margins.
        dragHelper.setPlacementRequester(this);
        dragHelper.setTapFeedbackEnabled(true);

        // Drive the pulse off attach state so it stops when the view leaves the hierarchy
        // and restarts on re-attach.
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // On re-attach the pulse restarts only if the stored status is still RED.
                if (status == Status.RED) startPulse();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stopPulse();
            }
        });

        renderNow();
    }

    private ImageButton createButton() {
        int sizePx = dpToPx(defaultSizeDp());
        ImageButton btn = new ImageButton(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx);
        params.gravity = Gravity.START | Gravity.TOP;
        params.setMargins(dpToPx(defaultLeftDp()), dpToPx(defaultTopDp()), 0, 0);
        btn.setLayoutParams(params);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(COLOR_BG_DARK);
        bg.setStroke(dpToPx(1), COLOR_BORDER);
        btn.setBackground(bg);
        buttonBg = bg;

        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.setPadding(dpToPx(ICON_PADDING_DP), dpToPx(ICON_PADDING_DP),
                dpToPx(ICON_PADDING_DP), dpToPx(ICON_PADDING_DP));

        btn.setOnClickListener(v -> {
            if (listener != null) listener.onTap();
        });
        // Returns true only when a listener exists; otherwise the long press is left unconsumed.
        btn.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onLongPress();
                return true;
            }
            return false;
        });

        return btn;
    }

    /** Orientation-default layout: left + top anchored. */
    public void resetToDefaultLayout() {
        // The cast expects FrameLayout params, which createButton sets. If the view has no params,
        // the method returns without changing anything.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (params == null) return;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = params.height = dpToPx(defaultSizeDp());
        params.leftMargin = dpToPx(defaultLeftDp());
        params.topMargin = dpToPx(defaultTopDp());
        params.rightMargin = 0;
        params.bottomMargin = 0;
        button.setLayoutParams(params);
        // Clearing translation makes the margins alone decide the position.
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    public void restoreSavedPosition() {
        dragHelper.restoreSavedPosition();
    }

    /**
     * Example: updateState(AMBER, 5, 7, -1, 12) stores sharing 5, ok 5 (clamped to sharing), help
     * 0 and unread 12. The label shows "5" because ok is not below sharing, and the chat badge
     * shows "9+".
     */
    public void updateState(Status newStatus, int activeCount, int okCount_, int helpCount_, int unreadCount) {
        if (newStatus == null) newStatus = Status.NEUTRAL;
        // If the inputs equal the stored values, the call does nothing: no animator change and no
        // redraw.
        if (newStatus == lastStatus && activeCount == lastSharing && okCount_ == lastOk
                && helpCount_ == lastHelp && unreadCount == lastUnread) return;

        status = newStatus;
        sharingCount = Math.max(0, activeCount);
        okCount = Math.max(0, Math.min(okCount_, sharingCount));
        helpCount = Math.max(0, helpCount_);
        unread = Math.max(0, unreadCount);

        lastStatus = status;
        lastSharing = sharingCount;
        lastOk = okCount;
        lastHelp = helpCount;
        lastUnread = unread;

        // The pulse starts or stops before rendering, because createIcon draws the halo only while
        // pulseAnimator is non-null.
        if (status == Status.RED) startPulse();
        else stopPulse();
        renderNow();
    }

    private void startPulse() {
        // Never allocate/start an animator for a view that isn't attached to a window.
        if (!button.isAttachedToWindow()) return;
        // A running animator is left alone. A stopped leftover is cleared before a fresh animator
        // is created.
        if (pulseAnimator != null) {
            if (pulseAnimator.isRunning()) return;
            // Drop any half-torn-down animator before starting a fresh one.
            stopPulse();
        }
        // One linear sweep from 0 to 1 every 900 ms, repeated forever, so the halo jumps back to
        // its smallest size each cycle.
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(900);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        // Skip re-rendering for tiny phase steps.
        pulseAnimator.addUpdateListener(anim -> {
            float newP = (float) anim.getAnimatedValue();
            // With a 0.05 threshold the icon is redrawn about 20 times per cycle instead of on
            // every frame. The wrap from near 1 back to near 0 always passes the threshold.
            if (Math.abs(newP - pulsePhase) < 0.05f) return;
            pulsePhase = newP;
            renderNow();
        });
        pulseAnimator.start();
    }

    private void stopPulse() {
        if (pulseAnimator != null) {
            // Drop the listener references before cancel so a pending onAnimationUpdate
            // can't call renderNow().
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // Phase is reset even when no animator existed.
        pulsePhase = 0f;
    }

    private void renderNow() {
        // setImageBitmap is called every time, even though the bitmap object is usually the same
        // one.
        button.setImageBitmap(createIcon());
    }

    private int statusColor() {
        switch (status) {
            case GREEN: return COLOR_GREEN;
            case AMBER: return COLOR_AMBER;
            case RED:   return COLOR_RED;
            case NEUTRAL:
            default:    return COLOR_NEUTRAL;
        }
    }

    /** Reuse one bitmap/canvas rather than allocating a fresh bitmap every frame. */
    private Canvas beginIcon(int canvasDp) {
        // The parameter holds pixels, as createIcon passes sizePx. The bitmap is reallocated only
        // when that size changes; otherwise it is cleared to transparent so no earlier frame shows
        // through.
        if (iconBitmap != null && iconBitmap.getWidth() == canvasDp) {
            iconBitmap.eraseColor(Color.TRANSPARENT);
        } else {
            iconBitmap = Bitmap.createBitmap(canvasDp, canvasDp, Bitmap.Config.ARGB_8888);
            iconCanvas = new Canvas(iconBitmap);
        }
        return iconCanvas;
    }

    /** Reset the shared paint to an anti-aliased default. */
    private Paint freshPaint() {
        // reset clears colour, style, stroke, text size, typeface and the anti-alias flag, so
        // anti-aliasing is set again. All callers get this one Paint object, so each drawing step
        // must finish before the next call.
        paint.reset();
        paint.setAntiAlias(true);
        return paint;
    }

    private Bitmap createIcon() {
        int sizePx = dpToPx(ICON_CANVAS_DP);
        Canvas c = beginIcon(sizePx);

        float cx = sizePx / 2f;
        float cy = sizePx / 2f;
        // All geometry is a fraction of the canvas edge. The ring radius is 0.42 of it; with a
        // stroke of 0.085, the outer edge lands at 0.4625, inside the 0.5 half-width.
        float ringR = sizePx * 0.42f;

        int color = statusColor();

        // RED status pulse halo.
        if (status == Status.RED && pulseAnimator != null) {
            Paint haloPaint = freshPaint();
            haloPaint.setStyle(Paint.Style.STROKE);
            haloPaint.setStrokeWidth(dpToPxF(2.5f));
            // At phase 0.5 the halo radius is ringR plus 5dp and its alpha is 65 of 255. The alpha
            // byte replaces the one in COLOR_RED while the RGB stays the same.
            float haloR = ringR + dpToPxF(2f) + pulsePhase * dpToPxF(6f);
            int haloAlpha = Math.round(130f * (1f - pulsePhase));
            haloPaint.setColor((haloAlpha << 24) | (COLOR_RED & 0x00FFFFFF));
            c.drawCircle(cx, cy, haloR, haloPaint);
        }

        // Group ring (status colour).
        Paint ring = freshPaint();
        ring.setStyle(Paint.Style.STROKE);
        float ringStroke = sizePx * 0.085f;
        ring.setStrokeWidth(ringStroke);
        ring.setColor(color);
        c.drawCircle(cx, cy, ringR, ring);

        // Group / "people" glyph: two heads + a shared shoulder bar.
        Paint glyph = freshPaint();
        glyph.setStyle(Paint.Style.FILL);
        glyph.setColor(COLOR_ON_SURFACE);
        float headR = sizePx * 0.062f;
        float headSep = sizePx * 0.11f;  // keep left/right within the ring
        // The two heads sit 0.16 of the edge above centre, each 0.11 to either side.
        float headCy = cy - sizePx * 0.16f;
        c.drawCircle(cx - headSep, headCy, headR, glyph);
        c.drawCircle(cx + headSep, headCy, headR, glyph);
        float shoulderW = sizePx * 0.36f;
        // The shoulder bar starts half a head radius below the head centres and is as tall as the
        // ring stroke. Its corner radius is half that height, so both ends are fully rounded.
        float shoulderT = headCy + headR * 0.5f;
        rect.set(cx - shoulderW / 2f, shoulderT, cx + shoulderW / 2f, shoulderT + ringStroke);
        c.drawRoundRect(rect, ringStroke * 0.5f, ringStroke * 0.5f, glyph);

        // Sub-label: "ok/active" shortfall in amber, else just the active count.
        String label;
        // Example: AMBER with ok 3 of 5 shows "3/5". Any other status, or ok equal to sharing,
        // shows just "5".
        if (status == Status.AMBER && okCount < sharingCount) {
            label = okCount + "/" + sharingCount;
        } else {
            label = String.valueOf(sharingCount);
        }
        Paint labelPaint = freshPaint();
        labelPaint.setColor(COLOR_ON_SURFACE);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // Labels of one or two characters use 0.30 of the edge. Longer ones such as "3/5" or "100"
        // use 0.22.
        labelPaint.setTextSize(label.length() <= 2 ? sizePx * 0.30f : sizePx * 0.22f);
        // Subtracting half of descent plus ascent puts the glyphs' vertical middle at cy plus 0.17
        // of the edge.
        float baseline = cy + sizePx * 0.17f - (labelPaint.descent() + labelPaint.ascent()) / 2f;
        c.drawText(label, cx, baseline, labelPaint);

        // Help badge: help count, top-left.
        if (helpCount > 0) {
            // Counts above 9 are shown as "9+" so the badge text stays at two characters at most.
            drawHelpBadge(c, sizePx, (helpCount > 9) ? "9+" : String.valueOf(helpCount));
        }
        // Chat badge: unread count, top-right.
        if (unread > 0) {
            drawChatBadge(c, sizePx, (unread > 9) ? "9+" : String.valueOf(unread));
        }
        return iconBitmap;
    }

    /**
     * Chat badge, top-right: a rounded speech bubble with a small tail, filled with the
     * chat blue and the unread count (or "9+").
     */
    private void drawChatBadge(Canvas c, int sizePx, String text) {
        // The bubble is 0.36 by 0.27 of the edge, centred at 0.75 across and 0.19 down. Its corner
        // radius is 0.38 of its height.
        float bw = sizePx * 0.36f, bh = sizePx * 0.27f;
        float bcx = sizePx * 0.75f, bcy = sizePx * 0.19f;
        final float RX = bh * 0.38f;
        float left = bcx - bw / 2f, top = bcy - bh / 2f, right = bcx + bw / 2f, bottom = bcy + bh / 2f;

        Paint fill = freshPaint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(COLOR_CHAT_BLUE);

        // The shared path is reset first because it still holds the previous frame's bubble.
        Path tail = badgePath;
        tail.reset();
        tail.addRoundRect(left, top, right, bottom, RX, RX, Path.Direction.CW);
        // Small tail hanging from the bottom-left.
        tail.moveTo(left + bw * 0.18f, bottom - dpToPxF(0.5f));
        tail.lineTo(left + bw * 0.42f, bottom - dpToPxF(0.5f));
        tail.lineTo(left + bw * 0.12f, bottom + sizePx * 0.10f);
        tail.close();
        c.drawPath(tail, fill);

        // Crisp white outline so the badge reads on any map/theme.
        Paint ring = freshPaint();
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dpToPxF(1.2f));
        ring.setColor(COLOR_WHITE);
        // The white outline traces only the rounded rect, not the tail.
        rect.set(left, top, right, bottom);
        c.drawRoundRect(rect, RX, RX, ring);

        Paint numPaint = freshPaint();
        numPaint.setColor(COLOR_WHITE);
        numPaint.setTypeface(Typeface.DEFAULT_BOLD);
        numPaint.setTextAlign(Paint.Align.CENTER);
        // Text height is 0.62 of the bubble height, and the baseline is centred on bcy the same
        // way as the main label.
        numPaint.setTextSize(bh * 0.62f);
        float baseline = bcy - (numPaint.descent() + numPaint.ascent()) / 2f;
        c.drawText(text, bcx, baseline, numPaint);
    }

    /**
     * Help badge, top-left: filled red circle with the help count, sized as a fixed fraction
     * of the icon.
     */
    private void drawHelpBadge(Canvas c, int sizePx, String text) {
        // Circle radius 0.17 of the edge, centred at 0.21 across and 0.20 down.
        float r = sizePx * 0.17f;
        float cx = sizePx * 0.21f, cy = sizePx * 0.20f;

        Paint fill = freshPaint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(COLOR_RED);
        c.drawCircle(cx, cy, r, fill);

        Paint border = freshPaint();
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(dpToPxF(1.5f));
        border.setColor(COLOR_WHITE);
        c.drawCircle(cx, cy, r, border);

        Paint numPaint = freshPaint();
        numPaint.setColor(COLOR_WHITE);
        numPaint.setTypeface(Typeface.DEFAULT_BOLD);
        numPaint.setTextAlign(Paint.Align.CENTER);
        // Two-character text such as "9+" uses 1.05 of the radius. A single digit uses 1.3.
        numPaint.setTextSize(r * (text.length() > 1 ? 1.05f : 1.3f));
        float baseline = cy - (numPaint.descent() + numPaint.ascent()) / 2f;
        c.drawText(text, cx, baseline, numPaint);
    }

    /** The button view. */
    public View getView() {
        return button;
    }

    /** Re-tint the background fill + stroke and re-render the icon against the new theme. */
    @Override
    public void applyTheme() {
        // Colours are reloaded before the drawable is re-tinted and the icon redrawn, since both
        // read these fields.
        loadThemeColors();
        if (buttonBg != null) {
            buttonBg.setColor(COLOR_BG_DARK);
            buttonBg.setStroke(dpToPx(1), COLOR_BORDER);
        }
        renderNow();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ── Resize mode ───────────────────────────────────────────────────────────

    public void exitResizeMode() {
        dragHelper.exitResizeMode();
    }

    public void reloadForActiveProfile() {
        dragHelper.reloadForActiveProfile();
    }

    // ── PlacementSelectable ───────────────────────────────────────────────────

    @Override
    public String getPlacementId() {
        // Same id passed to the drag helper in the constructor.
        return "active_group_shortcut";
    }

    @Override
    public String getPlacementTitle() {
        return context.getString(R.string.map_overlay_title_active_group_shortcut);
    }

    @Override
    public List<PlacementOption> getPlacementOptions() {
        // The button offers no placement options.
        return Collections.emptyList();
    }

    @Override
    public boolean isRemovable() {
        // It cannot be removed, but it can be reset to its orientation default.
        return false;
    }

    @Override
    public boolean isResettable() {
        return true;
    }

    @Override
    public void toggleResize() {
        // Flips the helper between resize mode and normal mode based on the state the helper
        // reports.
        if (dragHelper.isInResizeMode()) dragHelper.exitResizeMode();
        else dragHelper.beginResizeMode();
    }

    @Override
    public boolean isResizing() {
        return dragHelper.isInResizeMode();
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        dragHelper.setPlacementSelected(selected);
    }

    @Override
    public void resetPlacement() {
        // The helper receives resetToDefaultLayout as the action that restores size, margins and
        // translation.
        dragHelper.resetPlacement(this::resetToDefaultLayout);
    }

    /** Re-apply the orientation-default position/size for the current orientation. */
    public void resetPlacementForCurrentOrientation() {
        dragHelper.resetPlacementForCurrentOrientation(this::resetToDefaultLayout);
    }

    /**
     * Both converters pass straight to DisplayUtils.dp; the float form keeps fractional stroke
     * widths and offsets.
     */
    private int dpToPx(int dp) {
        return DisplayUtils.dp(dp);
    }

    private float dpToPxF(float dp) {
        return DisplayUtils.dp(dp);
    }
}
