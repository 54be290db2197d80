/*
 * Extends ImageView with three draw-time transforms, each set through its own setter that stores
 * the value and redraws only when it changes. onDraw wraps the normal image drawing in a saved
 * canvas state, so the transforms shape only the pixels of this frame.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * Icon that can bob: a vertical offset, a scale and a rotation applied to the drawn image only.
 * The view's own position and size stay put, so the animation never moves neighbouring views or
 * triggers a layout pass.
 */
public class BobbingIconView extends ImageView {

    private float bobTranslationY = 0f;
    private float bobScale = 1f;
    private float bobRotation = 0f;

    public BobbingIconView(Context context) {
        super(context);
    }

    /** Vertical offset of the image, in pixels. */
    public void setBobTranslationY(float px) {
        // The exact float comparison skips a redundant redraw when an animator repeats a value.
        if (px == bobTranslationY) return;
        bobTranslationY = px;
        invalidate();
    }

    /** Scale of the image around the view's centre (1 = unscaled). */
    public void setBobScale(float scale) {
        if (scale == bobScale) return;
        bobScale = scale;
        invalidate();
    }

    /** Rotation of the image around the view's centre, in degrees. */
    public void setBobRotation(float degrees) {
        if (degrees == bobRotation) return;
        bobRotation = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int save = canvas.save();
        // Canvas transforms apply to drawing in reverse order. The image is first scaled about the
        // centre, then rotated about it, then shifted down by the offset, so the offset itself is
        // never rotated.
        canvas.translate(0f, bobTranslationY);
        canvas.rotate(bobRotation, cx, cy);
        canvas.scale(bobScale, bobScale, cx, cy);
        super.onDraw(canvas);
        // Restoring to the saved count undoes all three transforms, even if super.onDraw left
        // extra saves behind.
        canvas.restoreToCount(save);
    }
}
