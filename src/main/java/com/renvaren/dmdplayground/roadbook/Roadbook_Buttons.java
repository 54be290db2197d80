/*
 * Builds a horizontal toolbar of canvas-drawn icon buttons for the roadbook screen and forwards
 * each tap to one listener. buildContent loads the theme colors, clears the reused root layout and
 * recreates every button. The stored active flags and the night flag decide which icons and
 * indicators each rebuild shows. The public setters change those flags and update the live
 * indicator and icon in place, without a rebuild. The icons bake the colors into their bitmaps, so
 * a theme change only shows after a rebuild.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

public class Roadbook_Buttons implements Themeable {

    /**
     * Indicator bar size in dp; the bar is a 32×3 dp pill under its button.
     */
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int INDICATOR_WIDTH_DP = 32;

    // ── Dynamic theme colors (loaded in buildContent via AppTheme) ──
    private int COLOR_WHITE;
    /**
     * Read by every create* icon method when it draws, so each must be set before any icon is
     * made; buildContent sets them first.
     */
    private int COLOR_ACCENT;
    private int COLOR_SEPARATOR;


    /**
     * Per-button state that outlives rebuilds: buildContent reads these to pick icons and to show
     * indicators at once, without animation.
     */
    private boolean globalSettingsActive = false;
    private boolean rbSettingsActive = false;
    private boolean mapSplitActive = false;
    private boolean importActive = false;
    private boolean generateActive = false;
    /**
     * Picks moon (true) or sun (false) for the theme button on each rebuild.
     */
    private boolean themeNight = false;

    /**
     * Used to create every view and to read the current orientation on each build.
     */
    private final Context context;
    /**
     * Created once and only refilled, so the view returned by getView stays valid across rebuilds.
     */
    private LinearLayout rootLayout;

    /**
     * Replaced on every build; the setters update icons through these references and skip a button
     * whose reference is null.
     */
    private ImageButton themeButton, rbSettingsButton, mapSplitButton,
            importButton, generateButton, quickMenuButton;
    private View rbSettingsIndicator, mapSplitIndicator, importIndicator, generateIndicator;

    /**
     * Null until setListener; each click checks it at tap time, so taps before then do nothing.
     */
    private RoadbookButtonsListener listener;

    /**
     * Builds the buttons right away so getView returns a filled layout at once.
     */
    public Roadbook_Buttons(Context context) {
        this.context = context;
        rootLayout = new LinearLayout(context);
        buildContent();
    }

    /**
     * Rebuilds everything, unlike refreshThemeIcon, which only swaps the one icon.
     */
    public void setThemeNight(boolean night) {
        this.themeNight = night;
        buildContent();
    }

    /**
     * Rebuild UI for orientation change.
     */
    public void onConfigurationChanged() {
        // Orientation decides the container widths and whether the quick-menu button exists, so a
        // full rebuild is needed.
        buildContent();
    }

    /**
     * Re-runnable: colors first, then clear, then recreate the buttons in order: map split,
     * generate, open file, theme, and in landscape a separator and the quick-menu button.
     */
    private void buildContent() {
        // ── Load theme colors ──
        COLOR_WHITE     = AppTheme.dyn(Color.WHITE,        AppTheme.textPrimary());
        // Each color comes from AppTheme.dyn with a literal and a theme value; these must run
        // before any icon is drawn.
        COLOR_SEPARATOR = AppTheme.dyn(0x40FFFFFF,         AppTheme.divider());
        COLOR_ACCENT    = AppTheme.dyn(0xFF00B4FF,         AppTheme.accent());

        // Without this each rebuild would append a second full set of buttons.
        rootLayout.removeAllViews();

        // Old references point at views just removed; they are reset here, and most are reassigned
        // below.
        themeButton = null;
        rbSettingsButton = null;
        rbSettingsIndicator = null;
        mapSplitButton = null;
        mapSplitIndicator = null;
        importButton = null;
        importIndicator = null;
        generateButton = null;
        generateIndicator = null;

        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // FrameLayout params make the row fill its host in both directions.
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // 8 dp of padding at each end keeps the right-aligned buttons off the edge.
        rootLayout.setPadding(DisplayUtils.dp(8), 0, DisplayUtils.dp(8), 0);

        // Map Split toggle
        mapSplitButton = createIconButton(createMapSplitIcon());
        // Only reports the tap; the caller must call setMapSplitActive to show the new state.
        mapSplitButton.setOnClickListener(v -> {
            if (listener != null) listener.onMapSplitToggle();
        });
        DisplayUtils.applyTapFeedback(mapSplitButton);
        mapSplitIndicator = createIndicator();
        // Restores the indicator after a rebuild with no animation, since a new indicator starts
        // invisible.
        if (mapSplitActive) mapSplitIndicator.setVisibility(View.VISIBLE);
        rootLayout.addView(createButtonContainer(mapSplitButton, mapSplitIndicator));

        // Generate Roadbook — toggles icon between generate and close-circle.
        Drawable genIcon = generateActive ? createCloseCircleIcon() : createGenerateIcon();
        // The same callback fires whether the icon shows generate or close; the caller tells the
        // two apart by its own state.
        generateButton = createIconButton(genIcon);
        generateButton.setOnClickListener(v -> {
            if (listener != null) listener.onGenerateRoadbook();
        });
        DisplayUtils.applyTapFeedback(generateButton);
        generateIndicator = createIndicator();
        if (generateActive) generateIndicator.setVisibility(View.VISIBLE);
        rootLayout.addView(createButtonContainer(generateButton, generateIndicator));

        // Open saved roadbook — toggles icon between folder and close-circle.
        Drawable impIcon = importActive ? createCloseCircleIcon() : createFolderIcon();
        // As with generate, one callback serves both the folder state and the close state.
        importButton = createIconButton(impIcon);
        importButton.setOnClickListener(v -> {
            if (listener != null) listener.onOpenFile();
        });
        DisplayUtils.applyTapFeedback(importButton);
        importIndicator = createIndicator();
        if (importActive) importIndicator.setVisibility(View.VISIBLE);
        rootLayout.addView(createButtonContainer(importButton, importIndicator));

        // Theme toggle (sun/moon)
        themeButton = createIconButton(createThemeIcon(themeNight));
        // Tapping does not change the icon; it changes once the caller calls setThemeNight or
        // refreshThemeIcon.
        themeButton.setOnClickListener(v -> {
            if (listener != null) listener.onRoadbookThemeToggle();
        });
        DisplayUtils.applyTapFeedback(themeButton);
        // The theme button gets an indicator that no field keeps and that stays invisible, so its
        // container has the same layout as the others.
        rootLayout.addView(createButtonContainer(themeButton, createIndicator()));

        // Quick menu / close-global-settings toggle with a separator before it
        // (landscape only).
        if (isLandscape()) {
            // A 1 dp divider sets the quick-menu button apart from the button group.
            rootLayout.addView(createVerticalSeparator());

            // Generic open-quick-menu icon and close-circle icon depending on state.
            Drawable qmIcon = globalSettingsActive
                    ? createCloseCircleIcon()
                    : createArrowUpIcon();
            // Added straight to the row, not in a container, so it keeps its fixed 48 dp box and
            // has no indicator or weight.
            quickMenuButton = createIconButton(qmIcon);
            quickMenuButton.setOnClickListener(v -> {
                if (listener != null) listener.onQuickMenuTap();
            });
            DisplayUtils.applyTapFeedback(quickMenuButton);
            rootLayout.addView(quickMenuButton);
        }
    }

    /**
     * Swaps the quick-menu icon to a close-circle while the global settings
     * panel is open.
     */
    public void setGlobalSettingsActive(boolean active) {
        // The flag is stored even when the button does not exist (portrait), so the next landscape
        // build shows the right icon.
        this.globalSettingsActive = active;
        if (quickMenuButton != null) {
            quickMenuButton.setImageDrawable(active
                    ? createCloseCircleIcon()
                    : createArrowUpIcon());
        }
    }

    /** Simple "^" chevron — used when global settings panel is closed. */
    private Drawable createArrowUpIcon() {
        // The bitmap is 32 dp square; with size 100 the chevron runs (18,55) → (50,35) → (82,55),
        // a wide, shallow caret.
        int size = DisplayUtils.dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.dp(2.5f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float dx = size * 0.32f;
        float bottom = size * 0.55f, top = size * 0.35f;
        Path arrow = new Path();
        arrow.moveTo(cx - dx, bottom);
        arrow.lineTo(cx,       top);
        arrow.lineTo(cx + dx,  bottom);
        canvas.drawPath(arrow, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A 1×32 dp vertical line with 6 dp side margins, filled with the separator color.
     */
    private android.view.View createVerticalSeparator() {
        android.view.View sep = new android.view.View(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                DisplayUtils.dp(1), DisplayUtils.dp(32));
        lp.setMargins(DisplayUtils.dp(6), 0, DisplayUtils.dp(6), 0);
        sep.setLayoutParams(lp);
        sep.setBackgroundColor(COLOR_SEPARATOR);
        return sep;
    }

    // ---- Icon creation (Canvas-drawn Drawables) ----

    private ImageButton createIconButton(Drawable icon) {
        // A 48 dp box minus 8 dp padding on each side leaves exactly 32 dp, the icon bitmap size,
        // so CENTER_INSIDE shows the icons at full size.
        ImageButton btn = new ImageButton(context);
        int size = DisplayUtils.dp(48);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(DisplayUtils.dp(8), 0, DisplayUtils.dp(8), 0);
        btn.setLayoutParams(lp);
        btn.setImageDrawable(icon);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Removing the default background leaves only the icon visible; tap feedback comes from
        // DisplayUtils.applyTapFeedback.
        btn.setBackground(null);
        btn.setPadding(DisplayUtils.dp(8), DisplayUtils.dp(8), DisplayUtils.dp(8), DisplayUtils.dp(8));
        return btn;
    }

    /** Drawn "curved trail + sparkle" icon for the generate-roadbook button. */
    private Drawable createGenerateIcon() {
        // A white curved stroke ends at an accent sparkle, on a 32 dp bitmap.
        int size = DisplayUtils.dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.dp(2f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        // Curved trail from bottom-left up to the sparkle.
        float cx = size * 0.72f, cy = size * 0.30f;
        Path trail = new Path();
        trail.moveTo(size * 0.18f, size * 0.78f);
        // With size 100 the trail goes from (18,78) to (55,50), then on to the sparkle center
        // (72,30).
        trail.cubicTo(size * 0.40f, size * 0.85f, size * 0.30f, size * 0.45f, size * 0.55f, size * 0.50f);
        trail.cubicTo(size * 0.70f, size * 0.55f, cx, size * 0.40f, cx, cy);
        canvas.drawPath(trail, p);

        // Accent sparkle at the end of the trail.
        p.setColor(COLOR_ACCENT);
        // The paint is switched to the accent color and a thinner stroke only after the trail is
        // drawn, so the trail stays white.
        p.setStrokeWidth(DisplayUtils.dp(1.6f));
        // With size 100, d is 10: the arms span 62–82 across and 20–40 down, and the diagonals
        // reach only ±5.5, which gives a star shape.
        float d = size * 0.1f;
        canvas.drawLine(cx - d, cy, cx + d, cy, p);
        canvas.drawLine(cx, cy - d, cx, cy + d, p);
        canvas.drawLine(cx - d * 0.55f, cy - d * 0.55f, cx + d * 0.55f, cy + d * 0.55f, p);
        canvas.drawLine(cx - d * 0.55f, cy + d * 0.55f, cx + d * 0.55f, cy - d * 0.55f, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Map-shape icon with a split line — toggles full/split map mode. */
    private Drawable createMapSplitIcon() {
        // A page outline with text lines is drawn first; a map shape is then cut out of it and
        // outlined on top.
        int size = DisplayUtils.dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // --- Left panel: page outline ---
        Paint wall = new Paint(Paint.ANTI_ALIAS_FLAG);
        wall.setColor(COLOR_WHITE);
        wall.setStyle(Paint.Style.STROKE);
        wall.setStrokeWidth(DisplayUtils.dp(1.8f));
        wall.setStrokeJoin(Paint.Join.ROUND);
        wall.setStrokeCap(Paint.Cap.ROUND);
        // Left rounded rectangle
        canvas.drawRoundRect(size * 0.10f, size * 0.14f, size * 0.52f, size * 0.80f,
                size * 0.04f, size * 0.04f, wall);
        // Three small horizontal lines simulating content
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(COLOR_WHITE);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(DisplayUtils.dp(1.5f));
        line.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(size * 0.17f, size * 0.30f, size * 0.45f, size * 0.30f, line);
        canvas.drawLine(size * 0.17f, size * 0.44f, size * 0.45f, size * 0.44f, line);
        canvas.drawLine(size * 0.17f, size * 0.58f, size * 0.45f, size * 0.58f, line);

        // --- Right panel: folded "map piece" overlapping the page ---
        Path piece = new Path();
        // The piece's left edge sits at 0.42, inside the page's right edge at 0.52, so the two
        // overlap.
        float px = size * 0.42f, py = size * 0.40f;
        piece.moveTo(px, py);
        piece.lineTo(size * 0.60f, size * 0.33f);
        piece.lineTo(size * 0.76f, py);
        piece.lineTo(size * 0.92f, size * 0.33f);
        piece.lineTo(size * 0.92f, size * 0.80f);
        piece.lineTo(size * 0.76f, size * 0.87f);
        piece.lineTo(size * 0.60f, size * 0.80f);
        piece.lineTo(px, size * 0.87f);
        // Zig-zag top and bottom edges at 0.33/0.40 and 0.80/0.87 give the folded-map look.
        piece.close();

        // Clear the area under the piece so the page lines don't show through
        Paint cut = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR makes the pixels under the piece transparent, erasing the page lines and the
        // outline drawn there.
        cut.setStyle(Paint.Style.FILL);
        cut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPath(piece, cut);

        // Wider clear band around the piece so it looks separated, then its outline
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.STROKE);
        // This stroke also clears about 1.75 dp outside the piece edge, cutting a gap in the page
        // outline before the 1.8 dp outline is drawn.
        fill.setStrokeWidth(DisplayUtils.dp(3.5f));
        fill.setStrokeJoin(Paint.Join.ROUND);
        fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPath(piece, fill);
        canvas.drawPath(piece, wall);

        // Fold lines on right piece (map folding lines)
        Paint fold = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The fold lines run down from the upper corners at 0.60 and 0.76, matching the zig-zag
        // vertices.
        fold.setColor(COLOR_WHITE);
        fold.setStyle(Paint.Style.STROKE);
        fold.setStrokeWidth(DisplayUtils.dp(1.2f));
        canvas.drawLine(size * 0.60f, size * 0.33f, size * 0.60f, size * 0.80f, fold);
        canvas.drawLine(size * 0.76f, size * 0.40f, size * 0.76f, size * 0.87f, fold);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Drawn "folder" icon for the open-saved-roadbook button. */
    private Drawable createFolderIcon() {
        // With size 100 the outline runs (12,32) → (38,32) → (46,24) → (88,24) → (88,80) →
        // (12,80); the raised back edge forms the tab.
        int size = DisplayUtils.dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.dp(2));
        p.setStrokeJoin(Paint.Join.ROUND);

        float left = size * 0.12f, right = size - left;
        float top = size * 0.32f, bottom = size * 0.80f;
        float tabH = size * 0.08f;

        Path folder = new Path();
        folder.moveTo(left, top);
        folder.lineTo(size * 0.38f, top);
        folder.lineTo(size * 0.46f, top - tabH);
        folder.lineTo(right, top - tabH);
        folder.lineTo(right, bottom);
        folder.lineTo(left, bottom);
        folder.close();
        canvas.drawPath(folder, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The moon is a disc with part of it erased; the sun is a disc with eight rays.
     */
    private Drawable createThemeIcon(boolean isNight) {
        int size = DisplayUtils.dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_WHITE);

        float cx = size / 2f;
        float cy = size / 2f;

        // With size 100: a disc of r=26 at (50,50) minus a circle of radius about 24.7 at about
        // (64.3,39.6), which leaves a crescent open to the upper right.
        if (isNight) {
            // Moon: crescent via two overlapping circles
            p.setStyle(Paint.Style.FILL);
            float r = size * 0.26f;
            canvas.drawCircle(cx, cy, r, p);
            // Cut out an offset circle for the crescent look
            Paint cutP = new Paint(Paint.ANTI_ALIAS_FLAG);
            cutP.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawCircle(cx + r * 0.55f, cy - r * 0.4f, r * 0.95f, cutP);
        } else {
            // Sun: small filled circle + 8 outward rays
            p.setStyle(Paint.Style.FILL);
            float sunR = size * 0.16f;
            canvas.drawCircle(cx, cy, sunR, p);

            p.setColor(COLOR_WHITE);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(DisplayUtils.dp(2f));
            p.setStrokeCap(Paint.Cap.ROUND);
            // With size 100, sunR is 16, so each ray runs from 25.6 to 36.8 from the center,
            // leaving a gap after the disc edge.
            float r1 = sunR * 1.6f;
            float r2 = sunR * 2.3f;
            for (int i = 0; i < 8; i++) {
                // Eight steps of 45°, starting at 0 (pointing right); the y axis points down in
                // canvas space.
                double angle = i * Math.PI * 2 / 8;
                float dx = (float) Math.cos(angle);
                float dy = (float) Math.sin(angle);
                canvas.drawLine(cx + dx * r1, cy + dy * r1,
                        cx + dx * r2, cy + dy * r2, p);
            }
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }



    /**
     * Three white lines carry accent dots at 70%, 35% and 55% of their length.
     */
    private Drawable createSlidersIcon() {
        int size = DisplayUtils.dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.dp(2));
        p.setStrokeCap(Paint.Cap.ROUND);

        float lineLeft = size * 0.18f;
        float lineRight = size * 0.82f;
        float y1 = size * 0.30f, y2 = size * 0.55f, y3 = size * 0.80f;

        canvas.drawLine(lineLeft, y1, lineRight, y1, p);
        canvas.drawLine(lineLeft, y2, lineRight, y2, p);
        canvas.drawLine(lineLeft, y3, lineRight, y3, p);

        p.setStyle(Paint.Style.FILL);
        p.setColor(COLOR_ACCENT);
        float dotR = DisplayUtils.dp(3.5f);
        canvas.drawCircle(lineLeft + (lineRight - lineLeft) * 0.7f, y1, dotR, p);
        canvas.drawCircle(lineLeft + (lineRight - lineLeft) * 0.35f, y2, dotR, p);
        canvas.drawCircle(lineLeft + (lineRight - lineLeft) * 0.55f, y3, dotR, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ---- Active state ----

    /** Settings button: shows the indicator and swaps the icon while the panel is open. */
    public void setRbSettingsActive(boolean active) {
        // Both views are null-checked, so when neither exists the call only stores the flag.
        this.rbSettingsActive = active;
        animateIndicator(rbSettingsIndicator, active);
        // Icon-Swap wenn Panel offen: X statt Slider-Icon
        if (rbSettingsButton != null) {
            Drawable icon = active ? createCloseCircleIcon() : createSlidersIcon();
            rbSettingsButton.setImageDrawable(icon);
        }
    }

    /**
     * Only this button's indicator and icon change; the flag lets the next rebuild show the close
     * icon again.
     */
    public void setImportActive(boolean active) {
        this.importActive = active;
        animateIndicator(importIndicator, active);
        // Toggle this button only.
        if (importButton != null) {
            Drawable icon = active ? createCloseCircleIcon() : createFolderIcon();
            importButton.setImageDrawable(icon);
        }
    }

    /**
     * Same pattern as setImportActive: animate the indicator, then swap between the close and
     * generate icons.
     */
    public void setGenerateActive(boolean active) {
        this.generateActive = active;
        animateIndicator(generateIndicator, active);
        // While active, swap the generate icon to a close-circle.
        if (generateButton != null) {
            Drawable icon = active ? createCloseCircleIcon() : createGenerateIcon();
            generateButton.setImageDrawable(icon);
        }
    }

    /** Close-circle icon (white X on an accent-filled circle) — used while a
     *  surface that this button normally opens is currently active. */
    private Drawable createCloseCircleIcon() {
        // A filled accent disc of radius 0.42·size with a white X whose arms reach ±0.20·size from
        // the center.
        int size = DisplayUtils.dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = size / 2f, cy = size / 2f;

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(COLOR_ACCENT);
        ring.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, size * 0.42f, ring);

        Paint x = new Paint(Paint.ANTI_ALIAS_FLAG);
        x.setColor(COLOR_WHITE);
        x.setStyle(Paint.Style.STROKE);
        x.setStrokeWidth(DisplayUtils.dp(2.5f));
        x.setStrokeCap(Paint.Cap.ROUND);
        float d = size * 0.20f;
        canvas.drawLine(cx - d, cy - d, cx + d, cy + d, x);
        canvas.drawLine(cx + d, cy - d, cx - d, cy + d, x);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Only the indicator changes; the map-split icon stays the same in both states.
     */
    public void setMapSplitActive(boolean active) {
        this.mapSplitActive = active;
        animateIndicator(mapSplitIndicator, active);
    }

    // ---- Indicator ----

    private View createIndicator() {
        // INVISIBLE rather than GONE keeps the bar's space, so showing it does not shift the
        // button above it.
        View indicator = new View(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.dp(INDICATOR_WIDTH_DP), DisplayUtils.dp(INDICATOR_HEIGHT_DP));
        indicator.setLayoutParams(lp);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(COLOR_ACCENT);
        // A radius of half the height rounds the 3 dp bar into a pill.
        gd.setCornerRadius(DisplayUtils.dp(INDICATOR_HEIGHT_DP) / 2f);
        indicator.setBackground(gd);
        indicator.setVisibility(View.INVISIBLE);
        return indicator;
    }

    /**
     * A vertical stack with the button centered in the upper space and the indicator pinned at the
     * bottom.
     */
    private LinearLayout createButtonContainer(ImageButton btn, View indicator) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        // Portrait = equal weight spread, landscape = fixed width
        int orientation = context.getResources().getConfiguration().orientation;
        // In portrait, zero width with weight 1 shares the row evenly between the containers. Any
        // other orientation uses a fixed 64 dp.
        if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            container.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        } else {
            container.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dp(64), ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Button in a vertically centered wrapper (weight 1, centers its content)
        LinearLayout btnWrapper = new LinearLayout(context);
        btnWrapper.setGravity(Gravity.CENTER);
        // Zero height with weight 1 takes all vertical space the indicator row leaves.
        btnWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f));
        btnWrapper.addView(btn);

        // Indicator at bottom
        LinearLayout indWrapper = new LinearLayout(context);
        indWrapper.setGravity(Gravity.CENTER);
        indWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 4 dp of bottom padding lifts the indicator off the bottom edge.
        indWrapper.setPadding(0, 0, 0, DisplayUtils.dp(4));
        indWrapper.addView(indicator);

        container.addView(btnWrapper);
        container.addView(indWrapper);
        return container;
    }

    /**
     * Returns at once for a null indicator. Showing resets alpha and x-scale to 0, then grows the
     * bar in 200 ms. Hiding shrinks it in 150 ms and sets INVISIBLE only when the animation ends.
     */
    private void animateIndicator(View indicator, boolean active) {
        if (indicator == null) return;
        if (active) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setAlpha(0f);
            indicator.setScaleX(0f);
            indicator.animate().alpha(1f).scaleX(1f).setDuration(200).start();
        } else {
            indicator.animate().alpha(0f).scaleX(0f).setDuration(150)
                    .withEndAction(() -> indicator.setVisibility(View.INVISIBLE)).start();
        }
    }

    // ---- API ----

    public void setListener(RoadbookButtonsListener listener) {
        // Can be set or replaced at any time, since the click handlers read the field on each tap.
        this.listener = listener;
    }

    /**
     * Swaps only the theme icon without a rebuild, and stores the flag so later rebuilds agree.
     */
    public void refreshThemeIcon(boolean isNight) {
        this.themeNight = isNight;
        if (themeButton != null) {
            themeButton.setImageDrawable(createThemeIcon(isNight));
        }
    }

    /**
     * True only for landscape; portrait and undefined give false.
     */
    private boolean isLandscape() {
        return context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A rebuild re-reads the theme colors and redraws every icon with them.
     */
    @Override
    public void applyTheme() { buildContent(); }

    /**
     * Always the same layout instance, whatever rebuilds happen.
     */
    public View getView() { return rootLayout; }

    /**
     * The buttons call these from their click handlers on the UI thread; each shown button maps to
     * one method.
     */
    public interface RoadbookButtonsListener {
        /**
         * Fired from the generate button in both its open and close icon states.
         */
        void onGenerateRoadbook();
        /**
         * The caller is expected to answer with setMapSplitActive for the indicator to change.
         */
        void onMapSplitToggle();
        /**
         * The icon only changes once the caller calls setThemeNight or refreshThemeIcon.
         */
        void onRoadbookThemeToggle();
        void onGlobalSettingsTap();
        void onShutdownTap();
        /**
         * Fired from the folder button, both when it shows the folder and when it shows the close
         * icon.
         */
        void onOpenFile();
        /** Landscape-only combined quick-menu toggle. */
        void onQuickMenuTap();
    }
}
