package com.renvaren.dmdplayground;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * Draggable Trenner fuer panel_2 ⇄ Karte.
 * {@code vertical=true} zeichnet eine senkrechte Bar,
 * {@code vertical=false} eine waagerechte Bar.
 */
public class RoadbookSplitHandleView extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grip = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Defaults to a vertical bar. The portrait split switches it to horizontal before showing it.
     */
    private boolean vertical = true;
    /** Rueckmeldung fuer den Drag: groesserer Griff beim Greifen, kleiner beim Loslassen. */
    private boolean pressed = false;
    /**
     * Dormant: Handle rendert nur einen gedimmten Platzhalter-Strich.
     */
    private boolean dormant = false;
    private final Paint dormantLine = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoadbookSplitHandleView(Context ctx) {
        super(ctx);
        track.setColor(0x59000000);
        knob.setColor(0xFF2F6BD6);
        grip.setColor(0xFFFFFFFF);
        dormantLine.setColor(0xCC8A8F99);
        setClickable(true);
    }

    public void setBarVertical(boolean v) {
        // Each setter redraws only when the value changes.
        if (vertical != v) {
            vertical = v;
            invalidate();
        }
    }

    public void setPressedState(boolean p) {
        if (pressed != p) {
            pressed = p;
            invalidate();
        }
    }

    /** Handle als verwaisten Platzhalter anzeigen (true) bzw. wieder als voll
     *  bedienbaren Drag-Griff (false). Steuert nur Optik + {@link #isDormant()}. */
    public void setDormant(boolean d) {
        if (dormant != d) {
            dormant = d;
            invalidate();
        }
    }

    public boolean isDormant() {
        return dormant;
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // All drawing is centred on the view, so the view's size sets the track length and where
        // the knob sits.
        float cx = w / 2f, cy = h / 2f;
        int trackWpx = DisplayUtils.dp(2);

        // Dormant draws only the dimmed bar, with no track, knob or dots.
        if (dormant) {
            // Verwaister Griff: ruhiger, kurzer, mittiger Platzhalter (eingedimmt).
            int barLen = DisplayUtils.dp(40);
            int thick = DisplayUtils.dp(5);
            RectF r = vertical
                    ? new RectF(cx - thick / 2f, cy - barLen / 2f, cx + thick / 2f, cy + barLen / 2f)
                    : new RectF(cx - barLen / 2f, cy - thick / 2f, cx + barLen / 2f, cy + thick / 2f);
            float rr = thick / 2f;
            c.drawRoundRect(r, rr, rr, dormantLine);
            return;
        }

        // Track quer durch.
        if (vertical) {
            // The track is 2 × trackWpx = 4dp thick and spans the full length of the view.
            c.drawRect(cx - trackWpx, 0, cx + trackWpx, h, track);
        } else {
            c.drawRect(0, cy - trackWpx, w, cy + trackWpx, track);
        }

        // Haupt-Bar (pressed: lang + breit, ruhend: kurz + schmal).
        int barLen = DisplayUtils.dp(pressed ? 48 : 40);
        int barWidthPx = DisplayUtils.dp(pressed ? 18 : 15);
        RectF r = vertical
                ? new RectF(cx - barWidthPx / 2f, cy - barLen / 2f, cx + barWidthPx / 2f, cy + barLen / 2f)
                : new RectF(cx - barLen / 2f, cy - barWidthPx / 2f, cx + barLen / 2f, cy + barWidthPx / 2f);
        float rr = DisplayUtils.dp(8);
        c.drawRoundRect(r, rr, rr, knob);

        // Griff-Dots (3 mittig).
        int dotGap = DisplayUtils.dp(5);
        int dotRad = DisplayUtils.dp(2);
        // Three dots sit at -5, 0 and +5dp along the bar. With a 2dp radius, neighbouring dots are
        // 1dp apart.
        for (int i = -1; i <= 1; i++) {
            if (vertical)
                c.drawCircle(cx, cy + i * dotGap, dotRad, grip);
            else
                c.drawCircle(cx + i * dotGap, cy, dotRad, grip);
        }
    }
}
