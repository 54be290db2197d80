/*
 * Builds a home-screen card that shows paired action cameras, each with status text and a record
 * button. Callers pass snapshots through setCameras. setCompactMode, setTallMode and applyTheme
 * can each call rebuild, which throws away every tile and recreates it from the current list, mode
 * flags and theme colour fields. Colours are copied into views when they are created, so
 * loadThemeColors must run before a rebuild for a theme change to show. An empty list shows a
 * placeholder and makes a card tap ask the listener to open devices, one camera gets an enlarged
 * hero tile, and two or more share the row equally.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the view tree returned by getView; every update goes through this object, which recreates
 * child views rather than editing them.
 */
public class home_cameras_row implements Themeable {

    /**
     * Called only when the card is tapped while the camera list is empty.
     */
    public interface Listener {
        void onOpenDevices();
    }

    /**
     * Immutable per-camera snapshot read by the tile builders; to change what a tile shows, pass a
     * new list to setCameras. A null onToggleRecord leaves the record button without effect.
     */
    public static class CameraInfo {
        public final String name;
        public final int brand;
        /**
         * A non-negative value is shown only when the camera is neither waking nor recording.
         */
        public final int batteryPercent; // negative when unknown
        public final boolean recording;
        public final boolean ready;
        public final boolean waking;
        public final Runnable onToggleRecord;
        public CameraInfo(String name, int brand, int batteryPercent,
                          boolean recording, boolean ready, boolean waking,
                          Runnable onToggleRecord) {
            this.name = name; this.brand = brand; this.batteryPercent = batteryPercent;
            this.recording = recording; this.ready = ready; this.waking = waking;
            this.onToggleRecord = onToggleRecord;
        }
    }
    /**
     * Mapped to icons by brandEmoji; any other value falls into its default case.
     */
    public static final int BRAND_DJI = 0;
    public static final int BRAND_INSTA360 = 1;
    public static final int BRAND_GOPRO = 2;

    /**
     * Theme-dependent colours are mutable fields refilled by loadThemeColors, while the fixed
     * status colours below are static constants.
     */
    private int COLOR_TEXT;
    private int COLOR_DIM;
    private int COLOR_MUTE;
    private int COLOR_TILE_BG;
    private int COLOR_CARD_BG;
    private static final int COLOR_OK = 0xFF7BD88F;
    private static final int COLOR_WARN = 0xFFF2C14E;
    private static final int COLOR_DANGER = 0xFFFF4D4F;
    private static final int COLOR_REC = 0xFFFF3B30;
    /**
     * Gradient stops for the dark-theme card background, drawn from top-left to bottom-right.
     */
    private static final int[] BACKGROUND_GRADIENT_COLORS = {0xFF141B28, 0xFF11161F, 0xFF0D121C};

    /**
     * Builders read these fields when they create views, so views already on screen keep their old
     * colours until they are rebuilt.
     */
    private void loadThemeColors() {
        COLOR_TEXT    = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_DIM     = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_MUTE    = AppTheme.dyn(0xFF5A6480, AppTheme.textMuted());
        COLOR_TILE_BG = AppTheme.dyn(0xFF11192A, AppTheme.surfaceVariant());
        COLOR_CARD_BG = AppTheme.surface();
    }

    /**
     * Light theme gets a flat COLOR_CARD_BG fill, and dark theme gets the fixed gradient and
     * ignores COLOR_CARD_BG. A new drawable is returned on each call so applyTheme can swap it in.
     */
    private GradientDrawable cardBackground() {
        GradientDrawable bg = AppTheme.isLight()
                ? new GradientDrawable()
                : new GradientDrawable(GradientDrawable.Orientation.TL_BR, BACKGROUND_GRADIENT_COLORS);
        // The no-argument GradientDrawable has no colours, so the light variant needs its fill set
        // here.
        if (AppTheme.isLight()) bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(DisplayUtils.dp(12));
        return bg;
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private final LinearLayout tilesRow;

    private Listener listener;
    /**
     * Holds the caller's list reference without copying, so changes the caller makes to that list
     * appear at the next rebuild.
     */
    private List<CameraInfo> cameras = new ArrayList<>();
    /**
     * Only takes effect while tallMode is false; rebuild computes the effective value as
     * compactMode && !tallMode.
     */
    private boolean compactMode = false;
    private boolean tallMode    = false;

    public home_cameras_row(Context context) {
        this.context = context;
        // Must come before any view is created, because the label and the card background read the
        // colour fields.
        loadThemeColors();

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackground(cardBackground());

        LinearLayout vert = new LinearLayout(context);
        vert.setOrientation(LinearLayout.VERTICAL);
        vert.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int hPad = DisplayUtils.dp(8);
        int vPad = DisplayUtils.dp(6);
        vert.setPadding(hPad, vPad, hPad, DisplayUtils.dp(8));
        rootLayout.addView(vert);

        TextView label = new TextView(context);
        label.setText("ACTION CAMERAS");
        label.setAllCaps(true);
        label.setLetterSpacing(0.1f);
        label.setTextColor(COLOR_MUTE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        label.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(label);
        vert.addView(label);

        tilesRow = new LinearLayout(context);
        tilesRow.setOrientation(LinearLayout.HORIZONTAL);
        tilesRow.setGravity(Gravity.CENTER_VERTICAL);
        // Height 0 with weight 1 makes the tile row fill whatever vertical space remains below the
        // label.
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        rowLp.topMargin = DisplayUtils.dp(4);
        tilesRow.setLayoutParams(rowLp);
        vert.addView(tilesRow);

        rootLayout.setClickable(true);
        DisplayUtils.applyTapFeedback(rootLayout);
        // Acts only in the empty state; when cameras exist, the clickable record buttons handle
        // their own taps.
        rootLayout.setOnClickListener(v -> {
            if (cameras.isEmpty() && listener != null) listener.onOpenDevices();
        });

        // The list starts empty, so this first pass shows the placeholder.
        rebuild();
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public View getView() { return rootLayout; }

    public void refreshUnits() { /* cameras have no units */ }
    public void onConfigurationChanged(Configuration c) { }

    /**
     * Order matters: colours reload first so that both the new background and the rebuilt tiles
     * use them.
     */
    @Override
    public void applyTheme() {
        loadThemeColors();
        rootLayout.setBackground(cardBackground());
        rebuild();
    }

    public void setCameras(List<CameraInfo> cameras) {
        // Null is replaced by an empty list, so rebuild and the click handler never see a null
        // list.
        this.cameras = cameras == null ? new ArrayList<>() : cameras;
        rebuild();
    }

    private void rebuild() {
        // Clearing first keeps repeated rebuilds from stacking duplicate tiles.
        tilesRow.removeAllViews();
        // For example, compactMode true with tallMode true gives compact false, so the tall layout
        // always uses full sizes.
        boolean compact = compactMode && !tallMode;

        if (cameras.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText("No action cameras paired");
            empty.setTextColor(COLOR_MUTE);
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
            empty.setTypeface(FontCache.getRegular(context));
            FontCache.applySharpRendering(empty);
            empty.setGravity(Gravity.CENTER);
            empty.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tilesRow.addView(empty);
        } else if (cameras.size() == 1) {
            // A single camera gets a larger tile than the multi-camera layout.
            tilesRow.addView(buildHeroTile(cameras.get(0), compact, tallMode));
        } else {
            // Each tile has width 0 and weight 1, so the cameras split the row evenly; with three
            // cameras each tile gets one third.
            for (CameraInfo info : cameras) tilesRow.addView(buildTile(info, compact));
        }
        // Runs after every branch, the placeholder included, so the strip's orientation always
        // follows the current tallMode.
        DisplayUtils.flipStripOrientation(tilesRow, tallMode);
    }

    /**
     * Magnified single-camera tile. Two looks depending on mode:
     *   - normal: icon, name+status and a big record button side by side
     *     (horizontal layout)
     *   - tall: all elements stacked vertically and centred.
     */
    private LinearLayout buildHeroTile(CameraInfo info, boolean compact, boolean tall) {
        LinearLayout lin = new LinearLayout(context);
        lin.setOrientation(tall ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        lin.setGravity(tall ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        lp.setMargins(DisplayUtils.dp(3), DisplayUtils.dp(2), DisplayUtils.dp(3), DisplayUtils.dp(2));
        lin.setLayoutParams(lp);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_TILE_BG);
        bg.setCornerRadius(DisplayUtils.dp(12));
        // A half-transparent red outline marks a recording camera.
        if (info.recording) {
            bg.setStroke(DisplayUtils.dp(1), 0x80FF3B30);
        }
        lin.setBackground(bg);
        // Left padding is 12 dp when tall or compact and 18 dp otherwise, while right padding is
        // 12 tall, 10 compact and 16 normal; compact and not tall gives 12 left and 10 right.
        int hPad = DisplayUtils.dp(tall || compact ? 12 : 18);
        lin.setPadding(hPad, DisplayUtils.dp(6), DisplayUtils.dp(tall ? 12 : (compact ? 10 : 16)), DisplayUtils.dp(6));

        TextView icon = new TextView(context);
        icon.setText(brandEmoji(info.brand));
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(compact ? 24f : 30f));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The icon's gap goes below it when the tile is stacked and to its right when it is laid
        // out in a row.
        if (tall) ilp.bottomMargin = DisplayUtils.dp(6);
        else      ilp.rightMargin  = DisplayUtils.dp(compact ? 12 : 16);
        icon.setLayoutParams(ilp);
        lin.addView(icon);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(tall ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        // In the tall layout the text block wraps its content so it can be centred. Otherwise
        // width 0 with weight 1 fills the space between the icon and the button, which pushes the
        // button to the right edge.
        LinearLayout.LayoutParams tlp = tall
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (tall) tlp.bottomMargin = DisplayUtils.dp(8);
        else      tlp.rightMargin  = DisplayUtils.dp(12);
        text.setLayoutParams(tlp);

        TextView name = new TextView(context);
        name.setText(info.name);
        name.setTextColor(COLOR_TEXT);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(compact ? 16f : 18f));
        name.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(name);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(tall ? Gravity.CENTER : Gravity.START);
        text.addView(name);

        TextView status = new TextView(context);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(compact ? 15f : 16f));
        status.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(status);
        status.setSingleLine(true);
        status.setGravity(tall ? Gravity.CENTER : Gravity.START);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = DisplayUtils.dp(2);
        status.setLayoutParams(slp);
        applyStatus(status, info);
        text.addView(status);
        lin.addView(text);

        RecordButton rec = new RecordButton(context, COLOR_TEXT);
        // A waking camera draws its button at full opacity, the same as a ready one.
        rec.setMode(info.ready || info.waking, info.recording);
        int sz = DisplayUtils.dp(compact ? 36 : 44);
        rec.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
        rec.setClickable(true);
        DisplayUtils.applyTapFeedback(rec);
        // The handler captures this snapshot's callback, so a rebuild with new CameraInfo objects
        // is needed to change what it runs.
        rec.setOnClickListener(v -> {
            if (info.onToggleRecord != null) info.onToggleRecord.run();
        });
        lin.addView(rec);

        return lin;
    }

    /**
     * Checks conditions in a fixed order: waking, recording, known battery, ready, offline. A
     * recording camera at 80% shows "● REC". A camera that is not ready but reports 50% shows
     * "50%". A ready camera with battery -1 shows "Ready".
     */
    private void applyStatus(TextView status, CameraInfo info) {
        if (info.waking) {
            status.setText("Waking…");
            status.setTextColor(COLOR_WARN);
        } else if (info.recording) {
            status.setText("● REC");
            // This red is lighter than COLOR_REC, which the record button uses.
            status.setTextColor(0xFFFF6A60);
        } else if (info.batteryPercent >= 0) {
            status.setText(info.batteryPercent + "%");
            status.setTextColor(batteryColor(info.batteryPercent));
        } else if (info.ready) {
            status.setText("Ready");
            status.setTextColor(COLOR_DIM);
        } else {
            status.setText("Offline");
            status.setTextColor(COLOR_MUTE);
        }
    }

    private LinearLayout buildTile(CameraInfo info, boolean compact) {
        LinearLayout lin = new LinearLayout(context);
        lin.setOrientation(LinearLayout.HORIZONTAL);
        lin.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        lp.setMargins(DisplayUtils.dp(3), DisplayUtils.dp(2), DisplayUtils.dp(3), DisplayUtils.dp(2));
        lin.setLayoutParams(lp);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_TILE_BG);
        // The corner radius is 11 dp here, compared with 12 dp on the hero tile.
        bg.setCornerRadius(DisplayUtils.dp(11));
        if (info.recording) {
            // Subtle red ring while recording, like the record-button dot.
            bg.setStroke(DisplayUtils.dp(1), 0x80FF3B30);
        }
        lin.setBackground(bg);
        lin.setPadding(DisplayUtils.dp(compact ? 6 : 8), DisplayUtils.dp(4),
                       DisplayUtils.dp(compact ? 4 : 6), DisplayUtils.dp(4));

        // Brand icon (emoji).
        TextView icon = new TextView(context);
        icon.setText(brandEmoji(info.brand));
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(compact ? 16f : 18f));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ilp.rightMargin = DisplayUtils.dp(compact ? 5 : 8);
        icon.setLayoutParams(ilp);
        lin.addView(icon);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView name = new TextView(context);
        name.setText(info.name);
        name.setTextColor(COLOR_TEXT);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        name.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(name);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);

        // Compact tiles drop the status line, which leaves the outline and the record button as
        // the only signs of state.
        if (!compact) {
            TextView status = new TextView(context);
            status.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
            status.setTypeface(FontCache.getRegular(context));
            FontCache.applySharpRendering(status);
            status.setSingleLine(true);
            applyStatus(status, info);
            text.addView(status);
        }
        lin.addView(text);

        RecordButton rec = new RecordButton(context, COLOR_TEXT);
        rec.setMode(info.ready || info.waking, info.recording);
        // Smaller than the hero button, which is 36 or 44 dp.
        int sz = DisplayUtils.dp(compact ? 28 : 32);
        rec.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
        rec.setClickable(true);
        DisplayUtils.applyTapFeedback(rec);
        rec.setOnClickListener(v -> {
            if (info.onToggleRecord != null) info.onToggleRecord.run();
        });
        lin.addView(rec);

        return lin;
    }

    /**
     * The default case returns the same icon as BRAND_GOPRO, so unknown brand values look like
     * that brand.
     */
    private static String brandEmoji(int brand) {
        switch (brand) {
            case BRAND_DJI:       return "🎥";
            case BRAND_INSTA360:  return "📷";
            case BRAND_GOPRO:     return "🎬";
            default:              return "🎬";
        }
    }

    /**
     * The new value is stored even while tall mode is on, but the rebuild is skipped because tall
     * mode overrides compact. The stored value then takes effect when setTallMode(false) rebuilds.
     */
    public void setCompactMode(boolean compact) {
        if (compactMode == compact) return;
        compactMode = compact;
        if (!tallMode) rebuild();
    }

    /**
     * Always rebuilds on a change, since both the hero tile layout and the effective compact flag
     * depend on this value.
     */
    public void setTallMode(boolean tall) {
        if (tallMode == tall) return;
        tallMode = tall;
        rebuild();
    }

    /**
     * Values up to 15 get the danger colour, 16 to 30 the warning colour, and higher values the ok
     * colour; 15 is danger, 30 is warning and 31 is ok.
     */
    private static int batteryColor(int percent) {
        if (percent <= 15) return COLOR_DANGER;
        if (percent <= 30) return COLOR_WARN;
        return COLOR_OK;
    }

    /**
     * Custom-drawn record button: outlined ring and a red inner dot (square
     * while recording); both are dimmed when the camera is not ready.
     */
    private static class RecordButton extends View {
        /**
         * Both paints and the rect are allocated once and reused by onDraw, so drawing a frame
         * creates no objects.
         */
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF tmp = new RectF();
        private boolean ready = false;
        private boolean recording = false;
        /**
         * The ring colour is stored without its alpha so that onDraw can apply its own ready or
         * dimmed alpha.
         */
        private final int ringRgb;

        RecordButton(Context ctx, int color) {
            super(ctx);
            // Masking drops the alpha byte, so 0xFFFFFFFF becomes 0x00FFFFFF.
            ringRgb = color & 0x00FFFFFF;
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(DisplayUtils.dp(2.0f));
            fill.setStyle(Paint.Style.FILL);
        }

        /**
         * invalidate schedules a redraw so the new state appears on screen.
         */
        void setMode(boolean ready, boolean recording) {
            this.ready = ready;
            this.recording = recording;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            // Subtracting 2 dp keeps the 2 dp stroke, which is centred on the circle's path,
            // inside the view. A 44 dp square gives an outerR of 22 - 2 = 20 dp.
            float outerR = Math.min(w, h) / 2f - DisplayUtils.dp(2);

            // 0x66 is about 40% opacity and dims both the ring and the inner mark when the camera
            // is not ready.
            int alpha = ready ? 0xFF000000 : 0x66000000;
            ring.setColor(ringRgb | alpha);
            canvas.drawCircle(cx, cy, outerR, ring);

            // Inner dot / square
            fill.setColor(alpha | (COLOR_REC & 0x00FFFFFF));
            // With outerR 20 dp, the recording square is 24.8 dp across (half side 0.62 × 20) and
            // the idle dot has a radius of 11.6 dp (0.58 × 20).
            if (recording) {
                float half = outerR * 0.62f;
                tmp.set(cx - half, cy - half, cx + half, cy + half);
                canvas.drawRoundRect(tmp, DisplayUtils.dp(3), DisplayUtils.dp(3), fill);
            } else {
                canvas.drawCircle(cx, cy, outerR * 0.58f, fill);
            }
        }
    }
}
