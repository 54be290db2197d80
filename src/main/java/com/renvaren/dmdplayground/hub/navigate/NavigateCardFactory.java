package com.renvaren.dmdplayground.hub.navigate;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Cards for the Discover lists: title, a line with author and place, a line of key figures and
 * the start of the description. Lines whose values are all missing are left out. Colours are read
 * from AppTheme when the card is built.
 */
public final class NavigateCardFactory {

    private NavigateCardFactory() {
    }

    public static LinearLayout createGpxCard(Context context, HubGpxItem item) {
        LinearLayout card = createCard(context);
        addTitle(context, card, item.title);
        addLine(context, card, join(item.userName, item.country, item.trackType), false);
        addLine(context, card, join(
                item.getDistanceFormatted(),
                item.difficulty,
                item.offRoadPercentage > 0 ? item.offRoadPercentage + "% off-road" : null,
                ratingText(item.rating, item.ratingCount)), true);
        addDescription(context, card, item.getCleanDescription());
        return card;
    }

    public static LinearLayout createLocationCard(Context context, HubLocationItem item) {
        LinearLayout card = createCard(context);
        addTitle(context, card, item.title);
        addLine(context, card, join(item.mainCategory, item.getLocationText()), false);
        addLine(context, card, join(
                item.vehicles.isEmpty() ? null : TextUtils.join(", ", item.vehicles),
                ratingText(item.rating, item.reviewCount)), true);
        addDescription(context, card, item.getCleanDescription());
        return card;
    }

    public static LinearLayout createServiceCard(Context context, HubServiceItem item) {
        LinearLayout card = createCard(context);
        addTitle(context, card, item.title);
        addLine(context, card, join(item.category, item.community), false);
        addLine(context, card, join(item.getLocationText(),
                ratingText(item.rating, item.reviewCount)), true);
        addDescription(context, card, item.getCleanShortDescription());
        return card;
    }

    // ==================== Building ====================

    private static LinearLayout createCard(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppTheme.dyn(0xFF1E1E2E, AppTheme.surface()));
        bg.setCornerRadius(dp(12));
        bg.setStroke(Math.max(1, dp(1)), AppTheme.dyn(0x20FFFFFF, AppTheme.border()));
        card.setBackground(bg);
        card.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return card;
    }

    private static void addTitle(Context context, LinearLayout card, String text) {
        TextView title = new TextView(context);
        title.setText(text != null ? text : "");
        title.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        title.setTextSize(DisplayUtils.sp(17));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);
    }

    private static void addLine(Context context, LinearLayout card, String text, boolean accent) {
        if (text == null || text.isEmpty()) return;
        TextView line = new TextView(context);
        line.setText(text);
        line.setTextColor(accent
                ? AppTheme.dyn(0xFF00B4FF, AppTheme.accentText())
                : AppTheme.dyn(0xB0FFFFFF, AppTheme.textSecondary()));
        line.setTextSize(DisplayUtils.sp(14));
        line.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(line);
        line.setSingleLine(true);
        line.setEllipsize(TextUtils.TruncateAt.END);
        line.setPadding(0, dp(4), 0, 0);
        card.addView(line);
    }

    private static void addDescription(Context context, LinearLayout card, String text) {
        if (text == null || text.isEmpty()) return;
        TextView desc = new TextView(context);
        desc.setText(text);
        desc.setTextColor(AppTheme.dyn(0xB0FFFFFF, AppTheme.textSecondary()));
        desc.setTextSize(DisplayUtils.sp(14));
        desc.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(desc);
        desc.setMaxLines(3);
        desc.setEllipsize(TextUtils.TruncateAt.END);
        desc.setPadding(0, dp(6), 0, 0);
        card.addView(desc);
    }

    /** "★ 4.5 (12)", or null when nothing was rated yet. */
    static String ratingText(double rating, int count) {
        if (rating <= 0 && count <= 0) return null;
        return String.format(Locale.US, "\u2605 %.1f (%d)", rating, count);
    }

    /** The non-empty parts joined with " · ", or null when there are none. */
    static String join(String... parts) {
        List<String> present = new ArrayList<>();
        for (String p : parts) {
            if (p != null && !p.trim().isEmpty()) present.add(p.trim());
        }
        return present.isEmpty() ? null : TextUtils.join(" \u00B7 ", present);
    }

    private static int dp(int dp) {
        return DisplayUtils.dp(dp);
    }
}
