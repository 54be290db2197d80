/*
 * Builds the app's standard tappable button in code. create turns a plain TextView into the
 * button: bold sharp-rendered label, ink picked by AppTheme.contrastOn for the fill, padding, the
 * shared minimum height, a rounded GradientDrawable fill, click handling and tap feedback;
 * minHeightPx exposes that same minimum height so other buttons can match it.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;

/**
 * The app's standard button: a rounded fill in the given colour with a bold, centred label in
 * the ink that reads on that fill, and a minimum height that keeps it an easy tap target.
 */
public final class StandardButton {

    /** Minimum height of a button, before the display scale. */
    private static final int MIN_HEIGHT_DP = 48;

    /**
     * Only static helpers, so no instances.
     */
    private StandardButton() {
    }

    /** Minimum height of a standard button in pixels; other buttons use it too. */
    public static int minHeightPx() {
        // Converted on every call, so the result follows the current display scale.
        return DisplayUtils.dp(MIN_HEIGHT_DP);
    }

    /**
     * Builds a button. No layout params are set: the parent's defaults apply unless the caller
     * sets its own.
     *
     * @param color fill colour; the label takes {@link AppTheme#contrastOn(int)} of it
     */
    public static TextView create(Context context, String label, int color,
                                  View.OnClickListener onClick) {
        TextView b = new TextView(context);
        b.setText(label);
        b.setTextSize(DisplayUtils.sp(16f));
        b.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(b);
        b.setTextColor(AppTheme.contrastOn(color));
        b.setGravity(Gravity.CENTER);
        // The minimum height keeps the tap target at full size when the label and its 12dp top and
        // bottom padding would be shorter.
        b.setMinHeight(minHeightPx());
        b.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(12), DisplayUtils.dp(16), DisplayUtils.dp(12));

        // Each button gets its own drawable, so changing one fill leaves other buttons alone.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(DisplayUtils.dp(12));
        b.setBackground(bg);

        // Clickable and focusable so the plain TextView takes taps and keyboard focus like a
        // button.
        b.setClickable(true);
        b.setFocusable(true);
        b.setOnClickListener(onClick);
        DisplayUtils.applyTapFeedback(b);
        return b;
    }
}
