package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom-right indicator for active map layers: one circular icon disc per layer, recolored
 * to the theme. Shows at most 5 discs; beyond that the 5th slot becomes a bold "+N" count
 * disc. Tapping any disc notifies the listener.
 *
 * Pure view-state component: layers arrive here as {@link ActiveLayerBadge}s. This class only
 * renders, gates visibility, anchors to the configuration orientation, and re-themes.
 */
public class MapActiveLayersIndicator implements Themeable {

    public interface Listener {
        /** A disc was tapped. */
        void onTap();
    }

    /**
     * Icons are drawn at 34 - 12 = 22dp, which matches the 6dp padding on each side of the disc.
     */
    private static final int ICON_SIZE_DP = 34;
    private static final int ICON_GAP_DP = 6;
    private static final int MARGIN_DP = 10;
    /** Discs shown in total; a 6th layer switches disc 5 to "+N". */
    private static final int MAX_VISIBLE = 5;

    /** Theme colors, loaded via loadThemeColors() and reloaded by applyTheme(). */
    private int colorBg;
    private int colorBorder;
    private int colorOnSurface;

    private void loadThemeColors() {
        colorBg = AppTheme.dynMap(0xCC1A1A2E, 0xCCFFFFFF);
        colorBorder = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
        colorOnSurface = AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B);
    }

    private final Context context;

    private final LinearLayout row;
    private Listener listener;

    private final List<ActiveLayerBadge> lastBadges = new ArrayList<>();
    private boolean hostVisible = false;

    public MapActiveLayersIndicator(Context context) {
        this.context = context;
        loadThemeColors();

        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(0, 0, DisplayUtils.dp(MARGIN_DP), DisplayUtils.dp(MARGIN_DP));
        row.setLayoutParams(params);
        row.setVisibility(View.GONE);
        // Apply the orientation margin once now; the row stays GONE until badges arrive and the
        // host is visible.
        applyAnchorForOrientation();
    }

    /**
     * Re-anchor the indicator to the active configuration orientation.
     * Portrait lifts the row by an extra 54dp; landscape keeps the bottom corner margin.
     * Also applied whenever the row's visibility refreshes.
     */
    public void onOrientationChanged() {
        applyAnchorForOrientation();
    }

    private void applyAnchorForOrientation() {
        boolean portrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        // The bottom margin is 10dp in landscape and 10 + 54 = 64dp in portrait.
        int bottom = DisplayUtils.dp(MARGIN_DP) + (portrait ? DisplayUtils.dp(54) : 0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) row.getLayoutParams();
        // Layout params are only reassigned when the margin actually changes, avoiding needless
        // layout requests.
        if (lp != null && lp.bottomMargin != bottom) {
            lp.bottomMargin = bottom;
            row.setLayoutParams(lp);
        }
    }

    public View getView() {
        return row;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Gate the whole indicator on the host screen being visible. While hidden the indicator
     * keeps holding its badges, ready to show.
     */
    public void setHostVisible(boolean visible) {
        hostVisible = visible;
        applyVisibility();
    }

    /**
     * Refresh with the currently active layers. Rebuild only when the set of layer ids
     * (or their order) changed.
     */
    public void refresh(List<ActiveLayerBadge> badges) {
        // Null is treated as a change and empties the indicator. Only ids and their order are
        // compared, so a changed label or icon kind with the same ids does not rebuild.
        boolean changed = badges == null || badges.size() != lastBadges.size();
        if (!changed) {
            for (int i = 0; i < badges.size(); i++) {
                // Each badge id must be non-null here.
                if (!badges.get(i).id.equals(lastBadges.get(i).id)) {
                    changed = true;
                    break;
                }
            }
        }
        // The stored list is replaced even when unchanged, so a later rebuild (for example on a
        // theme change) uses the newest labels and icons.
        lastBadges.clear();
        if (badges != null) lastBadges.addAll(badges);
        if (changed) rebuild();
    }

    /** Re-evaluate theme colors and rebuild the discs. */
    @Override
    public void applyTheme() {
        loadThemeColors();
        // Colours are baked into each disc's background and bitmap, so all discs are recreated.
        rebuild();
    }

    private void rebuild() {
        row.removeAllViews();

        int total = lastBadges.size();
        // Show up to 5 discs; when any are hidden the last visible disc becomes the "+N" overflow.
        int visibleCount = total > MAX_VISIBLE ? MAX_VISIBLE - 1 : total;
        for (int i = 0; i < visibleCount; i++) {
            // Only the first disc has no leading gap.
            row.addView(createIconDisc(lastBadges.get(i), i == 0));
        }
        if (total > MAX_VISIBLE) {
            row.addView(createOverflowDisc(total - visibleCount));
        }

        applyVisibility();
    }

    private void applyVisibility() {
        applyAnchorForOrientation();
        // The row is shown only while the host is visible and at least one badge is held.
        row.setVisibility(hostVisible && !lastBadges.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // ── views ────────────────────────────────────────────────────────────────────

    private GradientDrawable createDiscBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(colorBg);
        bg.setStroke(DisplayUtils.dp(1), colorBorder);
        return bg;
    }

    private LinearLayout.LayoutParams createDiscParams(boolean first) {
        int sizePx = DisplayUtils.dp(ICON_SIZE_DP);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(sizePx, sizePx);
        p.setMargins(first ? 0 : DisplayUtils.dp(ICON_GAP_DP), 0, 0, 0);
        return p;
    }

    /** A layer disc: the layer's icon recolored to the theme's on-surface color. */
    private View createIconDisc(ActiveLayerBadge badge, boolean first) {
        ImageView disc = new ImageView(context);
        disc.setLayoutParams(createDiscParams(first));
        disc.setBackground(createDiscBackground());
        int iconPad = DisplayUtils.dp(6);
        disc.setPadding(iconPad, iconPad, iconPad, iconPad);
        disc.setScaleType(ImageView.ScaleType.FIT_CENTER);

        int iconSize = DisplayUtils.dp(ICON_SIZE_DP - 12);
        disc.setImageBitmap(ActiveLayerIcons.render(badge.iconKind, iconSize, colorOnSurface));
        disc.setContentDescription(badge.label);
        disc.setOnClickListener(v -> {
            if (listener != null) listener.onTap();
        });
        // Same tap feedback as the other map controls.
        DisplayUtils.applyTapFeedback(disc);
        return disc;
    }

    /** The 5th slot: a bold "+N" count disc standing in for every layer beyond the visible four. */
    private View createOverflowDisc(int extra) {
        ImageView disc = new ImageView(context);
        disc.setLayoutParams(createDiscParams(false));
        disc.setBackground(createDiscBackground());
        disc.setScaleType(ImageView.ScaleType.FIT_CENTER);

        int size = DisplayUtils.dp(ICON_SIZE_DP);
        // The overflow bitmap is the full disc size and is allocated anew on every rebuild.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        ActiveLayerIcons.drawOverflowCount(new Canvas(bmp), size,
                new Paint(Paint.ANTI_ALIAS_FLAG),
                colorOnSurface, "+" + extra, FontCache.getBold(context));
        disc.setImageBitmap(bmp);
        disc.setOnClickListener(v -> {
            if (listener != null) listener.onTap();
        });
        DisplayUtils.applyTapFeedback(disc);
        return disc;
    }
}
