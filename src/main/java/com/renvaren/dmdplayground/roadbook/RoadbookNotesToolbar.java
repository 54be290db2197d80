/*
 * Builds the annotation toolbar: a horizontal scroll strip holding three tool buttons, seven color
 * swatches and three line-width dots, followed by a fixed DONE button on the right. Each tap
 * passes the choice to the overlay (setMode, setColor, setWidthDp) and repaints that group's
 * highlight backgrounds. build() runs from the constructor and again from applyTheme(). It reloads
 * the colors first, then discards and recreates every child view. It then reapplies the saved
 * swatch and width indices to both the views and the overlay. The tool highlight is set to draw
 * mode on every build, and syncMode() lets outside code move it.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Toolbar holding the drawing tools (pan / pencil / eraser), a color swatch row,
 * a line-width row, and a DONE button that notifies the listener.
 *
 * Colors follow the active app theme and are re-read when applyTheme() rebuilds the bar.
 */
public class RoadbookNotesToolbar extends LinearLayout implements Themeable {

    /** Swatch colors (ARGB ints, always vivid). */
    private static final int[] SWATCHES = {
            0xFFFF3B30, // red
            0xFFFF9500, // orange
            0xFFFFCC00, // yellow
            0xFF34C759, // green
            0xFF0A84FF, // blue
            0xFFFFFFFF, // white
            0xFF000000, // black
    };
    /** Line widths (dp): thin / medium / thick. */
    private static final float[] THICKNESS = {2.5f, 5f, 9f};

    /**
     * Kept to create every child view and to supply resources for the icon bitmaps.
     */
    private final Context ctx;
    /**
     * Receives every selection; build() calls overlay.setColor during construction, so this must
     * be non-null by then.
     */
    private final RoadbookNotesOverlay overlay;
    /**
     * May stay null; the DONE click handler checks it before calling.
     */
    private Listener listener;

    /**
     * Rebuilt in step with SWATCHES by build(), so view i always pairs with SWATCHES[i] in
     * selectSwatch().
     */
    private final java.util.List<View> swatchViews = new java.util.ArrayList<>();
    /**
     * Rebuilt in step with THICKNESS, so view i pairs with THICKNESS[i] in selectThickness().
     */
    private final java.util.List<View> thicknessViews = new java.util.ArrayList<>();
    /**
     * Replaced on each build(); highlightTool() always paints the current instances.
     */
    private android.widget.ImageButton panBtn, drawBtn, eraseBtn;
    /**
     * Survives rebuilds, so a theme change keeps the chosen color; defaults to the first swatch.
     */
    private int selectedSwatch = 0;
    /**
     * Defaults to index 1, the 5 dp medium width, and also survives rebuilds.
     */
    private int selectedThickness = 1;

    // Theme-resolved colors - refreshed in build().
    private int COLOR_BAR_BG, COLOR_BORDER, COLOR_ICON, COLOR_ACCENT, COLOR_BTN_BG, COLOR_BTN_ACTIVE;

    /**
     * Must run before any view is created, because every make/apply helper reads these fields and
     * bakes the values into new drawables and bitmaps.
     */
    private void loadThemeColors() {
        // ORs alpha 0xF2 (242/255, about 95 %) onto the theme surface RGB to give a nearly opaque
        // bar background.
        COLOR_BAR_BG     = AppTheme.dyn(0xF21A2530, 0xF2000000 | AppTheme.surfaceRgb());   // shell 95 %
        COLOR_BORDER     = AppTheme.dyn(0xFF26394D, AppTheme.border());                   // border
        COLOR_ICON       = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());              // textPrimary
        COLOR_ACCENT     = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());               // accentText
        COLOR_BTN_BG     = AppTheme.dyn(0xFF14202B, AppTheme.surfaceVariant());           // surfaceVariant
        COLOR_BTN_ACTIVE = AppTheme.dyn(0x3300B4FF, AppTheme.selected());                 // accent 20 %
    }

    /**
     * Single callback fired when DONE is tapped; the toolbar itself does nothing else on DONE.
     */
    public interface Listener {
        void onDone();
    }

    /**
     * build() runs immediately, so the overlay receives the default color and width during
     * construction.
     */
    public RoadbookNotesToolbar(Context ctx, RoadbookNotesOverlay overlay) {
        super(ctx);
        this.ctx = ctx;
        this.overlay = overlay;
        build();
    }

    /**
     * Passing null silences the DONE button without error.
     */
    public void setListener(Listener l) { this.listener = l; }

    // ── Theme ───────────────────────────────────────────────────────

    /** Rebuild the bar so geometry/state are re-created with the new theme colors. */
    @Override
    public void applyTheme() {
        // A full rebuild is needed because theme colors are baked into every drawable and icon
        // bitmap; existing views are never recolored in place.
        build();
    }

    // ── Build ───────────────────────────────────────────────────────

    private void build() {
        // Colors load first so that all views created below use the new theme.
        loadThemeColors();
        // Old children and both lists are cleared together; stale list entries would break the
        // index pairing with SWATCHES and THICKNESS.
        removeAllViews();
        swatchViews.clear();
        thicknessViews.clear();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setColor(COLOR_BAR_BG);
        barBg.setStroke(DisplayUtils.dp(1), COLOR_BORDER);
        setBackground(barBg);
        int pad = DisplayUtils.dp(8);
        setPadding(pad, DisplayUtils.dp(6), pad, DisplayUtils.dp(6));

        // Scrollable middle region so the DONE button always stays visible.
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(ctx);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout scrollLayout = new LinearLayout(ctx);
        scrollLayout.setOrientation(HORIZONTAL);
        scrollLayout.setGravity(Gravity.CENTER_VERTICAL);
        // WRAP_CONTENT lets the inner row grow wider than the screen, which is what makes it
        // scrollable.
        scroll.addView(scrollLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 gives the scroll view only the space left after DONE is
        // measured, so DONE keeps its full size.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f);
        scroll.setLayoutParams(scrollLp);

        // ── Drawing tool buttons (modes: 0 = pan, 1 = draw, 2 = erase). ──
        panBtn = makeToolButton(createPanIcon());
        panBtn.setOnClickListener(v -> selectTool(0));
        scrollLayout.addView(panBtn);

        drawBtn = makeToolButton(createPencilIcon());
        drawBtn.setOnClickListener(v -> selectTool(1));
        scrollLayout.addView(drawBtn);

        eraseBtn = makeToolButton(createEraserIcon());
        eraseBtn.setOnClickListener(v -> selectTool(2));
        scrollLayout.addView(eraseBtn);

        scrollLayout.addView(makeSeparator());

        // idx is a final per-iteration copy so each click lambda captures its own index.
        for (int i = 0; i < SWATCHES.length; i++) {
            final int idx = i;
            View sw = makeSwatch(SWATCHES[i]);
            sw.setOnClickListener(v -> selectSwatch(idx));
            swatchViews.add(sw);
            scrollLayout.addView(sw);
        }

        scrollLayout.addView(makeSeparator());

        for (int i = 0; i < THICKNESS.length; i++) {
            final int idx = i;
            View th = makeThickness(THICKNESS[i]);
            th.setOnClickListener(v -> selectThickness(idx));
            thicknessViews.add(th);
            scrollLayout.addView(th);
        }

        // Added before DONE so the scroll area sits on the left and DONE stays at the right edge.
        addView(scroll);

        // DONE button (right side, fixed).
        TextView done = new TextView(ctx);
        done.setText(R.string.roadbook_notes_done);
        done.setAllCaps(true);
        done.setLetterSpacing(0.06f);
        done.setTextColor(COLOR_ICON);
        done.setTextSize(DisplayUtils.sp(15f));
        done.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(done);
        done.setGravity(Gravity.CENTER);
        done.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8), DisplayUtils.dp(16), DisplayUtils.dp(8));
        GradientDrawable doneBg = new GradientDrawable();
        doneBg.setColor(COLOR_ACCENT);
        doneBg.setCornerRadius(DisplayUtils.dp(8));
        done.setBackground(doneBg);
        done.setClickable(true);
        // Looks up listener at click time, so a listener set after build() still receives the
        // call.
        done.setOnClickListener(v -> { if (listener != null) listener.onDone(); });
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The left margin keeps DONE separated from the end of the scroll strip.
        doneLp.leftMargin = DisplayUtils.dp(8);
        done.setLayoutParams(doneLp);
        addView(done);

        // Apply initial selection visuals (draw mode).
        selectSwatch(selectedSwatch);
        // These calls also push the saved color and width to the overlay, not just the visuals.
        selectThickness(selectedThickness);
        // Only repaints the buttons; the overlay's mode is not changed here.
        highlightTool(1);
    }

    // ── Tools ───────────────────────────────────────────────────────

    private void selectTool(int mode) {
        // The overlay is updated first, then the buttons are repainted to match.
        overlay.setMode(mode);
        highlightTool(mode);
    }

    /**
     * Exactly one button lights up for modes 0–2; any other value leaves all three unselected.
     */
    private void highlightTool(int mode) {
        applyToolHighlight(panBtn, mode == 0);
        applyToolHighlight(drawBtn, mode == 1);
        applyToolHighlight(eraseBtn, mode == 2);
    }

    /** Reflect a mode change made from outside the toolbar. */
    public void syncMode(int mode) {
        // Visual only, with no overlay call, so outside code can report a mode change without the
        // toolbar sending it back.
        highlightTool(mode);
    }

    // ── Selection ───────────────────────────────────────────────────

    private void selectSwatch(int idx) {
        // idx must be in 0..6; any other value throws when indexing SWATCHES.
        selectedSwatch = idx;
        overlay.setColor(SWATCHES[idx]);
        // Repaints every swatch, so the previously selected one loses its accent ring.
        for (int i = 0; i < swatchViews.size(); i++) {
            applySwatchHighlight(swatchViews.get(i), SWATCHES[i], i == idx);
        }
    }

    /**
     * idx must be in 0..2, matching THICKNESS.
     */
    private void selectThickness(int idx) {
        selectedThickness = idx;
        overlay.setWidthDp(THICKNESS[idx]);
        for (int i = 0; i < thicknessViews.size(); i++) {
            applyThicknessHighlight(thicknessViews.get(i), i == idx);
        }
    }

    // ── Views ───────────────────────────────────────────────────────

    /** A square icon button (one of the pan / pencil / eraser drawing tools). */
    private android.widget.ImageButton makeToolButton(Drawable icon) {
        // The button is 44 dp square with 8 dp padding on each side, leaving 44 − 16 = 28 dp,
        // exactly the size of the icon bitmaps.
        android.widget.ImageButton b = new android.widget.ImageButton(ctx);
        int size = DisplayUtils.dp(44);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.rightMargin = DisplayUtils.dp(4);
        b.setLayoutParams(lp);
        b.setImageDrawable(icon);
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setPadding(DisplayUtils.dp(8), DisplayUtils.dp(8), DisplayUtils.dp(8), DisplayUtils.dp(8));
        // Starts unselected; build() applies the real highlight afterwards.
        applyToolHighlight(b, false);
        return b;
    }

    private void applyToolHighlight(android.widget.ImageButton b, boolean selected) {
        // Returns quietly for a null button.
        if (b == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(selected ? COLOR_BTN_ACTIVE : COLOR_BTN_BG);
        bg.setCornerRadius(DisplayUtils.dp(8));
        // Selected gets a 2 dp accent stroke; unselected gets a 1 dp border stroke.
        bg.setStroke(DisplayUtils.dp(selected ? 2 : 1),
                selected ? COLOR_ACCENT : COLOR_BORDER);
        b.setBackground(bg);
    }

    /**
     * A 30 dp clickable view whose oval background is the color itself.
     */
    private View makeSwatch(int argb) {
        View v = new View(ctx);
        int size = DisplayUtils.dp(30);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.rightMargin = DisplayUtils.dp(6);
        v.setLayoutParams(lp);
        v.setClickable(true);
        applySwatchHighlight(v, argb, false);
        return v;
    }

    /**
     * For example, the white swatch unselected gets a 1 dp COLOR_BORDER ring, while any selected
     * swatch gets a 3 dp COLOR_ACCENT ring.
     */
    private void applySwatchHighlight(View v, int argb, boolean selected) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(argb);
        // Unselected swatches get a black ring; white uses the border color instead.
        int ringColor = selected ? COLOR_ACCENT
                : (argb == 0xFFFFFFFF ? COLOR_BORDER : 0xFF000000);
        gd.setStroke(DisplayUtils.dp(selected ? 3 : 1), ringColor);
        v.setBackground(gd);
    }

    /**
     * A 40×36 dp cell; the dot color is captured now, so only a rebuild recolors it.
     */
    private View makeThickness(float widthDp) {
        // A dot whose diameter previews the stroke width.
        FrameLayoutDot dot = new FrameLayoutDot(ctx, widthDp, COLOR_ICON);
        int size = DisplayUtils.dp(40);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, DisplayUtils.dp(36));
        lp.rightMargin = DisplayUtils.dp(6);
        dot.setLayoutParams(lp);
        dot.setClickable(true);
        applyThicknessHighlight(dot, false);
        return dot;
    }

    /**
     * Uses the same fill and stroke rule as applyToolHighlight, but applies it to any View.
     */
    private void applyThicknessHighlight(View v, boolean selected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(selected ? COLOR_BTN_ACTIVE : COLOR_BTN_BG);
        bg.setCornerRadius(DisplayUtils.dp(8));
        bg.setStroke(DisplayUtils.dp(selected ? 2 : 1),
                selected ? COLOR_ACCENT : COLOR_BORDER);
        v.setBackground(bg);
    }

    /**
     * A 1×28 dp vertical rule in the border color, with 4 dp of space before it and 8 dp after.
     */
    private View makeSeparator() {
        View v = new View(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                DisplayUtils.dp(1), DisplayUtils.dp(28));
        lp.leftMargin = DisplayUtils.dp(4);
        lp.rightMargin = DisplayUtils.dp(8);
        v.setLayoutParams(lp);
        v.setBackgroundColor(COLOR_BORDER);
        return v;
    }

    /** Tiny view that draws a filled circle of a given dp diameter. */
    private static class FrameLayoutDot extends View {
        /**
         * The fill color is set once in the constructor and never changed.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float widthDp;
        FrameLayoutDot(Context ctx, float widthDp, int color) {
            super(ctx);
            this.widthDp = widthDp;
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The radius is half the width in pixels, but never less than 2 dp: 2.5 dp gives 1.25,
            // raised to 2; 5 gives 2.5; 9 gives 4.5.
            float r = Math.max(DisplayUtils.dp(2f), DisplayUtils.dp(widthDp) / 2f);
            // The dot is centered in the view's current bounds, so it stays centered at any layout
            // size.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, p);
        }
    }

    // ── Drawing tool icons (drawn on a Canvas, theme color) ──────────

    private Drawable createPanIcon() {
        // Each icon is a transparent 28 dp ARGB bitmap with coordinates given as fractions of its
        // size, so the shape scales with density; COLOR_ICON is captured at build time.
        int size = DisplayUtils.dp(28);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_ICON); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.dp(2f));
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        float s = size;
        // Palm
        float left = s * 0.32f, right = s * 0.68f, top = s * 0.45f, bottom = s * 0.80f;
        Path palm = new Path();
        palm.moveTo(left, top);
        palm.lineTo(left, bottom);
        palm.lineTo(right, bottom);
        palm.lineTo(right, top);
        c.drawPath(palm, p);
        // Fingers
        c.drawLine(s * 0.40f, top, s * 0.40f, s * 0.22f, p);
        c.drawLine(s * 0.50f, top, s * 0.50f, s * 0.18f, p);
        c.drawLine(s * 0.60f, top, s * 0.60f, s * 0.22f, p);
        // The one slanted stroke from the palm's left side outward forms the thumb.
        c.drawLine(left, s * 0.55f, s * 0.20f, s * 0.62f, p);
        return new BitmapDrawable(ctx.getResources(), bmp);
    }

    /**
     * The body is stroked in the icon color, then the paint color is switched so that only the
     * lead at the tip uses the accent.
     */
    private Drawable createPencilIcon() {
        int size = DisplayUtils.dp(28);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_ICON); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.dp(2f));
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        float s = size;
        // A pencil pointing down-left: tip at bottom-left, body along the diagonal.
        float tx = s * 0.24f, ty = s * 0.76f;      // point
        float ex = s * 0.74f, ey = s * 0.26f;      // eraser end
        float w = s * 0.07f;                       // body half-width
        Path body = new Path();
        body.moveTo(tx, ty);         // tip
        body.lineTo(ex - w, ey - w); // eraser top
        body.lineTo(ex + w, ey + w); // eraser bottom
        // The fourth corner is the tip offset by w, closing the body into a slim quadrilateral.
        body.lineTo(tx + w, ty + w); // body bottom
        body.close();
        c.drawPath(body, p);
        // Lead
        p.setColor(COLOR_ACCENT);
        // A short accent stroke starting at the tip, going 4 % of the size up and right.
        c.drawLine(tx, ty, tx + s * 0.04f, ty - s * 0.04f, p);
        return new BitmapDrawable(ctx.getResources(), bmp);
    }

    private Drawable createEraserIcon() {
        int size = DisplayUtils.dp(28);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_ICON); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.dp(2f));
        // Unlike the other icons, no round cap is set; only the joins are rounded.
        p.setStrokeJoin(Paint.Join.ROUND);
        float s = size;
        // Chisel/eraser block tilted down-left.
        Path eraser = new Path();
        eraser.moveTo(s * 0.26f, s * 0.60f);
        eraser.lineTo(s * 0.52f, s * 0.30f);
        eraser.lineTo(s * 0.78f, s * 0.50f);
        eraser.lineTo(s * 0.52f, s * 0.80f);
        eraser.close();
        c.drawPath(eraser, p);
        // Dividing line separating the eraser sleeve.
        c.drawLine(s * 0.39f, s * 0.70f, s * 0.65f, s * 0.40f, p);
        return new BitmapDrawable(ctx.getResources(), bmp);
    }
}
