/*
 * Shows up to three recent notifications as tappable tiles inside a rounded strip, or a single
 * tap-to-enable notice while notification access is denied. The notification, permission, compact
 * and tall setters and applyTheme all lead to render(), which clears the strip and rebuilds every
 * tile from the current fields, so tiles are never patched in place. Theme colors are cached in
 * fields by loadThemeColors, and they must be reloaded before a render for new colors to appear.
 * Tile and notice taps go to an optional Listener. Icons are sampled on a 16x16 bitmap and
 * inverted when they would blend into the card.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class home_last_notifications_row implements Themeable {
    /**
     * Number of tiles render builds when access is granted: list entries past the third are
     * ignored, and missing ones become placeholders.
     */
    private static final int    SLOTS       = 3;

    // Two-stop gradient used for card backgrounds in dark mode.
    private static final int[]  CARD_GRADIENT = { 0xFF1B2334, 0xFF141A27 };

    // Dynamic theme colors
    private int COLOR_ACCENT;
    private int COLOR_TITLE;
    private int COLOR_BODY;
    private int COLOR_MUTE;
    private int COLOR_CARD_BG;
    private int COLOR_ROOT_BG;
    private int COLOR_CARD_STROKE;
    private int COLOR_ICON_BG;

    /**
     * render and buildSquare read these cached fields instead of asking AppTheme each time, so
     * this must run before any render; the constructor and applyTheme both call it first.
     */
    private void loadThemeColors() {
        COLOR_ACCENT      = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TITLE       = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_BODY        = AppTheme.dyn(0xFFB8C2D4, AppTheme.textSecondary());
        COLOR_MUTE        = AppTheme.dyn(0xFF6A7488, AppTheme.textMuted());
        COLOR_CARD_BG     = AppTheme.surface();
        COLOR_ROOT_BG     = AppTheme.dyn(0x40000000, AppTheme.cardScrim());
        COLOR_CARD_STROKE = AppTheme.dyn(0xFF2A3142, AppTheme.border());
        COLOR_ICON_BG     = AppTheme.dyn(0xFF3A4256, AppTheme.surfaceVariant());
    }

    /**
     * A populated tile passes its own NotificationData and the permission notice asks for
     * settings; both taps are dropped while no listener is set.
     */
    public interface Listener {
        void onNotificationTap(notifications.NotificationData notification);
        void onOpenSettings();
    }

    private final Context ctx;
    private final FrameLayout rootLayout;
    private final LinearLayout squaresRow;

    private Listener listener;
    /**
     * Starts as an empty list so the constructor's render can call size(); setNotifications stores
     * the caller's reference, so edits made to that list later appear only on the next render.
     */
    private List<notifications.NotificationData> notifications = new ArrayList<>();
    /**
     * Defaults to granted, so the first render draws three placeholder tiles, not the access
     * notice.
     */
    private boolean permissionGranted = true;
    /**
     * compactMode only affects rendering while tallMode is false.
     */
    private boolean compactMode = false;
    private boolean tallMode = false;

    /**
     * The root frame holds the rounded scrim background and the padded row holds the tiles;
     * rendering once here means the view already has content before any data arrives.
     */
    public home_last_notifications_row(Context context) {
        this.ctx = context;

        loadThemeColors();

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setColor(COLOR_ROOT_BG);
        rootBg.setCornerRadius(DisplayUtils.dp(12));
        rootLayout.setBackground(rootBg);

        // Inner LinearLayout that holds the 3 squares side-by-side
        squaresRow = new LinearLayout(context);
        squaresRow.setOrientation(LinearLayout.HORIZONTAL);
        squaresRow.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        squaresRow.setPadding(DisplayUtils.dp(6), DisplayUtils.dp(6), DisplayUtils.dp(6), DisplayUtils.dp(6));
        rootLayout.addView(squaresRow);

        // With the initial empty list, this draws three "No notification" placeholders.
        render();
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public View getView() {
        return rootLayout;
    }

    // ── Theme applied / units refreshed ──

    /**
     * Refresh cached theme colors and rebuild views so notifications use the
     * new theme colors.
     */
    @Override
    public void applyTheme() {
        // Colors are reloaded first because the render below reads only the cached fields.
        loadThemeColors();
        // Update root background
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setColor(COLOR_ROOT_BG);
        rootBg.setCornerRadius(DisplayUtils.dp(12));
        rootLayout.setBackground(rootBg);
        render();
    }

    /**
     * Does no work; the strip is rebuilt only by the setters and applyTheme.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    }


    public void refreshUnits() {
    }

    // ── Setters ──

    public void setNotifications(List<notifications.NotificationData> notifications) {
        // A null list becomes an empty one, which renders as three placeholders.
        this.notifications = (notifications != null) ? notifications : new ArrayList<>();
        render();
    }

    public void setPermissionGranted(boolean granted) {
        // An unchanged value returns early and skips a full rebuild.
        if (this.permissionGranted == granted) return;
        this.permissionGranted = granted;
        render();
    }

    // ── Render ──

    private void render() {
        // Each render discards every child, so tiles, notice and their listeners are rebuilt from
        // scratch.
        squaresRow.removeAllViews();

        // While access is denied, one full-size clickable notice stands in for all three tiles.
        if (!permissionGranted) {
            TextView notice = new TextView(ctx);
            notice.setText("Tap to enable notification access");
            notice.setTextColor(COLOR_ACCENT);
            notice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(16f));
            notice.setTypeface(FontCache.getBold(ctx));
            FontCache.applySharpRendering(notice);
            notice.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            notice.setLayoutParams(nlp);
            notice.setClickable(true);
            DisplayUtils.applyTapFeedback(notice);
            notice.setOnClickListener(v -> {
                if (listener != null) listener.onOpenSettings();
            });
            squaresRow.addView(notice);
        } else {
            // Compact sizing is dropped in tall mode, matching setCompactMode, which skips the
            // render then.
            boolean compact = compactMode && !tallMode;
            for (int i = 0; i < SLOTS; i++) {
                // An index past the list end yields null, which buildSquare draws as a
                // placeholder; a one-item list gives one card and two placeholders.
                notifications.NotificationData data = (i < notifications.size()) ? notifications.get(i) : null;
                View square = buildSquare(data, i, compact);
                squaresRow.addView(square);
            }
        }
        // Orient the strip according to tall mode
        DisplayUtils.flipStripOrientation(squaresRow, tallMode);
    }

    // ── Single square builder ──

    /**
     * Builds one notification square.
     *
     * Layout (LinearLayout VERTICAL):
     *
     *   ┌─────────────────┐
     *   │  [icon 30dp]    │  ← centered image, scaleType=fitCenter
     *   │                  │
     *   │  Title (16-18sp) │  ← bold, 1 line, ellipsize
     *   │  Body  (17sp)    │  ← up to 3 lines, flexible height
     *   │                  │  ← weight=1 filler pushes time to the bottom
     *   │             5m   │  ← relative timestamp, right aligned
     *   └─────────────────┘
     *
     * The body TextView uses a pre-draw listener that calculates how many
     * lines fit in its allocated height and sets maxLines accordingly (1-3).
     *
     * For empty slots, a centered placeholder is shown instead.
     *
     * @param compact When true, uses smaller text/padding and hides the body.
     */
    private View buildSquare(notifications.NotificationData data, int index, boolean compact) {
        // Zero width with weight 1 makes the tiles share the row's width evenly.
        LinearLayout square = new LinearLayout(ctx);
        square.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        lp.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(2), DisplayUtils.dp(4), DisplayUtils.dp(2));
        square.setLayoutParams(lp);
        // Compact tiles use 10/8/10/7 dp padding, normal tiles 13/10/13/9 dp.
        square.setPadding(
                DisplayUtils.dp(compact ? 10 : 13), DisplayUtils.dp(compact ? 8 : 10),
                DisplayUtils.dp(compact ? 10 : 13), DisplayUtils.dp(compact ? 7 : 9));

        // ── Empty slot placeholder ──
        if (data == null) {
            GradientDrawable placeholder = new GradientDrawable();
            // A fixed 0x18 alpha byte is combined with the primary text color's RGB bits, giving a
            // faint wash of the text color.
            placeholder.setColor(0x18000000 | AppTheme.textPrimaryRgb());
            placeholder.setCornerRadius(DisplayUtils.dp(12));
            placeholder.setStroke(DisplayUtils.dp(1), AppTheme.dyn(0x14FFFFFF, AppTheme.divider()));
            // Placeholders get no click listener, so empty slots never reach the Listener.
            square.setBackground(placeholder);
            square.setGravity(Gravity.CENTER);

            TextView emptyLabel = new TextView(ctx);
            emptyLabel.setText("No notification");
            emptyLabel.setTextColor(COLOR_MUTE);
            emptyLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
            emptyLabel.setTypeface(FontCache.getRegular(ctx));
            FontCache.applySharpRendering(emptyLabel);
            square.addView(emptyLabel);
            return square;
        }

        // ── Card background ─────────────────────────────────────────────────
        // Light → flat surface; Dark → two-stop gradient.
        GradientDrawable cardBg;
        // Only light mode calls setColor below, because on a GradientDrawable a solid color would
        // replace the CARD_GRADIENT stops used in dark mode.
        if (AppTheme.isLight()) {
            cardBg = new GradientDrawable();
        } else {
            cardBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, CARD_GRADIENT);
        }
        if (AppTheme.isLight()) cardBg.setColor(COLOR_CARD_BG);
        cardBg.setCornerRadius(DisplayUtils.dp(12));
        cardBg.setStroke(DisplayUtils.dp(1), COLOR_CARD_STROKE);
        square.setBackground(cardBg);

        square.setClickable(true);
        DisplayUtils.applyTapFeedback(square);
        // The lambda captures this tile's data, so a tap reports the notification that was drawn
        // even if the list changes before the next render.
        square.setOnClickListener(v -> {
            if (listener != null) listener.onNotificationTap(data);
        });

        // Body text appears only when it is non-empty and the tile is not compact; otherwise a
        // filler takes its place.
        boolean hasBody = data.text != null && !data.text.isEmpty() && !compact;

        // In compact mode: icon + title only
        // ── Icon at the top ──
        ImageView icon = new ImageView(ctx);
        // Without an icon, a plain circle in COLOR_ICON_BG is used and is never inverted.
        icon.setImageDrawable(data.icon != null ? data.icon : createDefaultIcon());
        if (data.icon != null) {
            // A mostly black icon in dark mode, or a mostly white one in light mode, is inverted
            // so it contrasts with the card; each check draws the icon once more into a small
            // bitmap.
            if (!AppTheme.isLight() && isIconBlack(data.icon)) {
                icon.setColorFilter(new ColorMatrixColorFilter(invertMatrix()));
            } else if (AppTheme.isLight() && isIconWhite(data.icon)) {
                icon.setColorFilter(new ColorMatrixColorFilter(invertMatrix()));
            }
        }
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Compact tiles get a 24 dp icon, normal tiles 30 dp.
        int iconSizeDp = compact ? 24 : 30;
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                DisplayUtils.dp(iconSizeDp), DisplayUtils.dp(iconSizeDp));
        iconLp.gravity = Gravity.CENTER_HORIZONTAL;
        iconLp.bottomMargin = DisplayUtils.dp(compact ? 5 : 7);
        icon.setLayoutParams(iconLp);
        square.addView(icon);

        // ── Title (bold, 1 line) ──
        TextView title = new TextView(ctx);
        // A null or empty title falls back to the text "Notification".
        title.setText(data.title != null && !data.title.isEmpty() ? data.title : "Notification");
        title.setTextColor(COLOR_TITLE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(compact ? 16f : 18f));
        title.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(title);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(DisplayUtils.dp(1), 1.0f);
        title.setGravity(Gravity.START);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(titleLp);
        square.addView(title);

        // ── Body (flexible, dynamic 1-3 lines depending on rendered height) ──
        if (hasBody) {
            TextView body = new TextView(ctx);
            body.setText(data.text);
            body.setTextColor(COLOR_BODY);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(17f));
            body.setTypeface(FontCache.getRegular(ctx));
            FontCache.applySharpRendering(body);
            // Three is the starting cap; the pre-draw listener below lowers it to what the height
            // allows.
            body.setMaxLines(3);
            body.setEllipsize(TextUtils.TruncateAt.END);
            body.setLineSpacing(DisplayUtils.dp(2), 1.0f);
            body.setGravity(Gravity.TOP | Gravity.START);
            // Zero height with weight 1 gives the body whatever height is left between title and
            // timestamp, which the fit listener then divides by the line height.
            LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
            bodyLp.topMargin = DisplayUtils.dp(4);
            body.setLayoutParams(bodyLp);

            // Fit maxLines to the number of lines the allocated height can hold
            ViewTreeObserver.OnPreDrawListener fit = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // A pre-draw pass runs after layout, so the body's final height is known here.
                    // The fit is height / line height, clamped to 1..3: a 130 px body with 44 px
                    // lines gives 2. Until both values are positive, the draw goes ahead; once
                    // layout leaves the body no height, the listener is removed.
                    int lh = body.getLineHeight();
                    if (lh > 0 && body.getHeight() > 0) {
                        int fitLines = Math.max(1, Math.min(3, body.getHeight() / lh));
                        // Returning false only when the cap changes cancels this frame; on the
                        // next pass the values match and the listener removes itself.
                        if (body.getMaxLines() != fitLines) {
                            body.setMaxLines(fitLines);
                            return false; // re-draw with new maxLines
                        }
                        body.getViewTreeObserver().removeOnPreDrawListener(this);
                    } else if (body.isLaidOut()) {
                        body.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            };
            body.getViewTreeObserver().addOnPreDrawListener(fit);
            // The listener leaves the window with the body and is fitted again on reattach.
            body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removing before adding keeps the listener registered once even if it is
                    // already present.
                    v.getViewTreeObserver().removeOnPreDrawListener(fit);
                    v.getViewTreeObserver().addOnPreDrawListener(fit);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Dropping the listener on detach stops the old window's observer from holding
                    // it.
                    v.getViewTreeObserver().removeOnPreDrawListener(fit);
                }
            });
            square.addView(body);
        } else {
            // Filler so timestamp stays at the bottom even without body text
            View filler = new View(ctx);
            filler.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0, 1.0f));
            square.addView(filler);
        }

        // ── Relative timestamp (bottom-right aligned) ──
        TextView time = new TextView(ctx);
        // A tile with no positive timestamp shows an empty timestamp line.
        time.setText(formatTimestamp(data.timestamp));
        time.setTextColor(COLOR_ACCENT);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15f));
        time.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(time);
        // Single line keeps the timestamp's height fixed so the body or filler takes the rest.
        time.setSingleLine(true);
        time.setGravity(Gravity.END);
        LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        timeLp.topMargin = DisplayUtils.dp(4);
        time.setLayoutParams(timeLp);
        square.addView(time);

        return square;
    }

    /**
     * Differences are floored to whole minutes, then whole hours: 90 minutes gives "1h", 59.9
     * minutes gives "59m", and 1500 minutes (25 hours) falls through to a month-and-day date. A
     * timestamp in the future gives a negative difference and shows "now".
     */
    private static String formatTimestamp(long tsMillis) {
        if (tsMillis <= 0) return "";
        long diffMin = (System.currentTimeMillis() - tsMillis) / 60000;
        if (diffMin < 1)  return "now";
        if (diffMin < 60) return diffMin + "m";
        long diffHr = diffMin / 60;
        if (diffHr < 24)  return diffHr + "h";
        // A new formatter is made on each call, using the device's default locale for the month
        // name.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.getDefault());
        return sdf.format(new Date(tsMillis));
    }

    /**
     * Returns an oval filled with COLOR_ICON_BG, so it follows the theme colors cached at the time
     * of the render.
     */
    private Drawable createDefaultIcon() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(COLOR_ICON_BG);
        return circle;
    }

    // ── Color matrix for invert (makes black icons white) ──

    /** ColorMatrix that inverts a drawable (makes black icons white). */
    private static ColorMatrix invertMatrix() {
        // Each color row computes 255 minus the channel and the alpha row keeps alpha: black
        // (0,0,0) becomes white, and a channel at 200 becomes 55.
        return new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0
        });
    }

    // ── Icon luminance helper ──

    /**
     * Renders the drawable to a tiny bitmap and checks if the icon is
     * predominantly black (more than 70% of visible pixels have luminance < 50).
     */
    private static boolean isIconBlack(Drawable drawable) {
        // The drawable is drawn into a 16x16 bitmap, giving a sample of 256 pixels.
        try {
            Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            drawable.setBounds(0, 0, 16, 16);
            drawable.draw(c);
            int blackPixels = 0;
            int opaquePixels = 0;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int px = bmp.getPixel(x, y);
                    int a = Color.alpha(px);
                    // Pixels with alpha below 40 count as transparent and are left out of both
                    // counts.
                    if (a < 40) continue;
                    opaquePixels++;
                    // Luminance is a plain average of the channels: (30,40,50) averages 40 and
                    // counts as black.
                    int lum = (Color.red(px)
                             + Color.green(px)
                             + Color.blue(px)) / 3;
                    if (lum < 50) blackPixels++;
                }
            }
            bmp.recycle();
            // More than 70% of the opaque pixels must be black: with 100 opaque pixels, 71 are
            // needed. A fully transparent icon gives false.
            return opaquePixels > 0 && blackPixels > opaquePixels * 0.7;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Returns true if the drawable renders as predominantly white.
     * Used in light mode to invert white icons on a white background.
     */
    private static boolean isIconWhite(Drawable drawable) {
        // Uses the same 16x16 sampling as isIconBlack, with the opposite luminance test.
        try {
            Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            drawable.setBounds(0, 0, 16, 16);
            drawable.draw(c);
            int whitePixels = 0;
            int opaquePixels = 0;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int px = bmp.getPixel(x, y);
                    int a = Color.alpha(px);
                    if (a < 40) continue;
                    opaquePixels++;
                    int lum = (Color.red(px)
                             + Color.green(px)
                             + Color.blue(px)) / 3;
                    // Average luminance above 205 counts as white: (210,210,210) does,
                    // (200,220,190) averaging 203 does not.
                    if (lum > 205) whitePixels++;
                }
            }
            bmp.recycle();
            // Same 70% rule as isIconBlack: a strict majority of opaque pixels must be white, and
            // a fully transparent icon gives false.
            return opaquePixels > 0 && whitePixels > opaquePixels * 0.7;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Switches populated tiles to smaller text/padding without body text.
     * Has no visible effect while tall mode is active.
     */
    public void setCompactMode(boolean compact) {
        if (this.compactMode == compact) return;
        // In tall mode the new value is only stored; it takes effect when setTallMode(false)
        // renders again.
        this.compactMode = compact;
        if (!tallMode) render();
    }

    /** Sets tall mode; the strip orientation follows it and compact sizing is disabled. */
    public void setTallMode(boolean tall) {
        if (this.tallMode == tall) return;
        this.tallMode = tall;
        // A full render is needed because both the strip orientation and the compact flag depend
        // on tall mode.
        render();
    }
}
