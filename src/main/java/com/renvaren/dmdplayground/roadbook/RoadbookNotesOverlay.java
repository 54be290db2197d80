/*
 * Draws freehand note strokes over a scrolling list and edits them by touch. Strokes are kept in
 * document coordinates: a touch y has the supplier's scroll offset added, and onDraw subtracts the
 * current offset, so ink stays fixed to the content as it scrolls and onListScrolled only has to
 * invalidate. The mode decides whether touches pass through, extend an in-progress stroke held in
 * reusable buffers, or remove whole stored strokes. A finished stroke, an erase that removes
 * something and a clear of a non-empty list each run onChanged, so the owner can read getStrokes
 * and persist them.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

public class RoadbookNotesOverlay extends View {

    public static final int MODE_PAN   = 0; // events pass through to the list
    public static final int MODE_DRAW  = 1; // events consumed, draw a stroke
    public static final int MODE_ERASE = 2; // events consumed, erase under finger

    private IntSupplier scrollOffset;   // vertical scroll offset of the underlying content
    /**
     * Runs when the stored strokes change, not for each drawn point; during an erase drag it can
     * run on every move that removes a stroke.
     */
    private Runnable onChanged;

    /**
     * Committed strokes in drawing order; later entries paint over earlier ones, and the eraser
     * scans from the end.
     */
    private final List<RoadbookNotesStore.Stroke> strokes = new ArrayList<>();

    // One reusable Paint + Path — allocated once, mutated per stroke (no per-frame allocation).
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path scratch = new Path();

    private int mode = MODE_PAN;
    private int currentColor = 0xFFFF3B30;        // red
    /**
     * Kept in dp and converted by DisplayUtils.dp only at draw time; finished strokes store this
     * dp value, not pixels.
     */
    private float currentWidthDp = 4f;

    // In-progress stroke (doc coords). Reused buffers.
    private float[] curX = new float[64];
    /**
     * Only the first curN entries are live; the arrays double when full and are never shrunk, so
     * each new stroke overwrites them instead of reallocating.
     */
    private float[] curY = new float[64];
    private int curN = 0;
    /**
     * True only between a draw-mode down and its up or cancel; onDraw shows the live stroke and
     * MOVE appends points only while it is set.
     */
    private boolean drawing = false;

    public RoadbookNotesOverlay(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    // ----- configuration -----

    public void setScrollOffsetProvider(IntSupplier provider) { this.scrollOffset = provider; }

    public void setOnChanged(Runnable onChanged) { this.onChanged = onChanged; }

    public void setMode(int mode) { this.mode = mode; }
    public int getMode() { return mode; }

    public void setColor(int color) { this.currentColor = color; }
    public int getColor() { return currentColor; }

    public void setWidthDp(float widthDp) { this.currentWidthDp = widthDp; }
    public float getWidthDp() { return currentWidthDp; }

    /**
     * Replaces the list with the loaded entries (null means none) without calling onChanged.
     */
    public void setStrokes(List<RoadbookNotesStore.Stroke> loaded) {
        strokes.clear();
        if (loaded != null) strokes.addAll(loaded);
        invalidate();
    }

    public List<RoadbookNotesStore.Stroke> getStrokes() {
        // Returns a copy of the list, so the caller can add or remove entries without affecting
        // the overlay; the Stroke objects themselves are shared.
        return new ArrayList<>(strokes);
    }

    public boolean hasNotes() { return !strokes.isEmpty(); }

    public void clear() {
        // Clearing an empty overlay only redraws and does not call onChanged.
        if (strokes.isEmpty()) { invalidate(); return; }
        strokes.clear();
        // Dropping the live stroke here means a finger still down cannot commit it on up, since
        // finishStroke needs drawing to be true.
        drawing = false;
        curN = 0;
        invalidate();
        fireChanged();
    }

    /** Redraws so strokes track the list's scroll position. */
    public void onListScrolled() {
        invalidate();
    }

    // ----- helpers -----

    private int currentOffset() {
        // With no provider the offset is 0, so screen and document coordinates coincide.
        return scrollOffset == null ? 0 : scrollOffset.getAsInt();
    }

    private void fireChanged() {
        if (onChanged != null) onChanged.run();
    }

    // ----- drawing -----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once per frame so every stroke is shifted by the same offset.
        int off = currentOffset();
        int h = getHeight();

        for (RoadbookNotesStore.Stroke st : strokes) {
            // Uses the shorter array, so mismatched lengths never index past either one.
            int n = Math.min(st.xs.length, st.ys.length);
            if (n == 0) continue;
            // Cheap cull: skip strokes wholly above/below the viewport.
            float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                if (st.ys[i] < minY) minY = st.ys[i];
                if (st.ys[i] > maxY) maxY = st.ys[i];
            }
            // Padding by the stroke width keeps a stroke drawn when only its thickness reaches the
            // view. Example: offset 1000, height 800, pad 8; a stroke spanning y 100..300 has maxY
            // - off = -700 < -8 and is skipped.
            float pad = DisplayUtils.dp(st.widthDp);
            if (maxY - off < -pad || minY - off > h + pad) continue;

            scratch.reset();
            scratch.moveTo(st.xs[0], st.ys[0] - off);
            // A single point gets a 0.1 px segment so the round cap draws a dot for a tap.
            if (n == 1) {
                scratch.lineTo(st.xs[0] + 0.1f, st.ys[0] - off);
            } else {
                for (int i = 1; i < n; i++) {
                    scratch.lineTo(st.xs[i], st.ys[i] - off);
                }
            }
            // The shared paint is restyled per stroke, so color and width must be set before each
            // drawPath.
            paint.setColor(st.color);
            paint.setStrokeWidth(DisplayUtils.dp(st.widthDp));
            canvas.drawPath(scratch, paint);
        }

        // The live stroke is painted last, on top of stored strokes, with the current color and
        // width.
        if (drawing && curN > 0) {
            scratch.reset();
            scratch.moveTo(curX[0], curY[0] - off);
            if (curN == 1) {
                scratch.lineTo(curX[0] + 0.1f, curY[0] - off);
            } else {
                for (int i = 1; i < curN; i++) {
                    scratch.lineTo(curX[i], curY[i] - off);
                }
            }
            paint.setColor(currentColor);
            paint.setStrokeWidth(DisplayUtils.dp(currentWidthDp));
            canvas.drawPath(scratch, paint);
        }
    }

    // ----- touch -----

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false in pan mode lets the event reach the views below, such as the list.
        if (mode == MODE_PAN) return false;

        int off = currentOffset();
        float dx = e.getX();
        // Adding the offset converts to document coordinates, matching what onDraw subtracts.
        float dy = e.getY() + off;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new down always restarts the point buffer; in any mode other than draw the
                // down erases at the touch point.
                if (mode == MODE_DRAW) {
                    drawing = true;
                    curN = 0;
                    addPoint(dx, dy);
                } else {
                    eraseAt(dx, dy);
                }
                // Stops parent views from intercepting the rest of the gesture, such as a
                // scrolling list taking a vertical drag; released on up or cancel.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAW && drawing) {
                    addPoint(dx, dy);
                } else if (mode == MODE_ERASE) {
                    eraseAt(dx, dy);
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel commits the stroke just as up does.
                if (mode == MODE_DRAW && drawing) {
                    finishStroke();
                }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
        }
        // Other actions, such as extra pointers, are consumed without effect.
        return true;
    }

    private void addPoint(float x, float y) {
        // Growing before the jitter check guarantees room for the write below; 64 doubles to 128,
        // then 256.
        if (curN == curX.length) {
            int grown = curX.length * 2;
            curX = Arrays.copyOf(curX, grown);
            curY = Arrays.copyOf(curY, grown);
        }
        // Skip sub-pixel jitter so long lazy strokes don't write thousands of points.
        if (curN > 0) {
            float ddx = x - curX[curN - 1];
            float ddy = y - curY[curN - 1];
            float minDist = DisplayUtils.dp(1.5f);
            // Squared distances avoid a square root. If dp(1.5f) is 3, a step of (2, 2) gives 8 <
            // 9 and is dropped. The first point is always kept.
            if (ddx * ddx + ddy * ddy < minDist * minDist) return;
        }
        curX[curN] = x;
        curY[curN] = y;
        curN++;
    }

    private void finishStroke() {
        drawing = false;
        // A stroke with no points is never stored.
        if (curN <= 0) return;
        // Copies trimmed to curN so the stored stroke no longer shares the reusable buffers.
        float[] xs = Arrays.copyOf(curX, curN);
        float[] ys = Arrays.copyOf(curY, curN);
        strokes.add(new RoadbookNotesStore.Stroke(currentColor, currentWidthDp, xs, ys));
        curN = 0;
        fireChanged();
    }

    private void eraseAt(float x, float y) {
        // Any stored point within this radius of the finger removes its whole stroke; both sides
        // are in document coordinates since y already includes the offset.
        float hit = DisplayUtils.dp(18);
        boolean removedAny = false;
        // Walking from the end means remove(i) only shifts entries already checked.
        for (int i = strokes.size() - 1; i >= 0; i--) {
            RoadbookNotesStore.Stroke st = strokes.get(i);
            int n = Math.min(st.xs.length, st.ys.length);
            for (int j = 0; j < n; j++) {
                float ddx = st.xs[j] - x, ddy = st.ys[j] - y;
                if (ddx * ddx + ddy * ddy <= hit * hit) {
                    strokes.remove(i);
                    removedAny = true;
                    // One hit is enough; stop scanning this stroke's points.
                    break;
                }
            }
        }
        // onChanged runs at most once per call, and only when something was removed.
        if (removedAny) fireChanged();
    }
}
