/*
 * Builds a vertical card in code from a rounded GradientDrawable background, a header row and a
 * body frame. The header holds an ellipsized title and a status text on the right, and the body
 * frame is weighted to take the remaining height. applyTheme() sets every colour from AppTheme,
 * runs at the end of the constructor and can run again to recolour the tile in place. The three
 * static colour helpers let subclasses use the same muted, dim and stroke colours.
 */
package com.renvaren.dmdplayground.devices.dashboard;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * One titled card of the car dashboard.
 *
 * <p>Layout, built in code: a rounded panel holding a title bar (title on the left, a status
 * text on the right set by {@link #setTitleRight}) over a body frame that fills the rest of the
 * card. Subclasses add their content to {@link #getBody()}.
 *
 * <p>The constructor ends with {@link #applyTheme()}, so an override runs before the subclass
 * fields are assigned and must check them for null.
 */
abstract class DashboardTile extends LinearLayout implements Themeable {

    private final TextView titleView;
    private final TextView titleRightView;
    private final FrameLayout body;
    /**
     * One drawable kept for the tile's lifetime, so applyTheme can recolour it without replacing
     * the background.
     */
    private final GradientDrawable panel = new GradientDrawable();

    /** Colour last given to setTitleRight; 0 until the first call. */
    private int titleRightColor;

    DashboardTile(Context context, @StringRes int titleRes) {
        super(context);
        setOrientation(VERTICAL);
        int pad = DisplayUtils.dp(10);
        // The top padding (8dp) is smaller than the sides and bottom (10dp), which pulls the title
        // bar closer to the edge.
        setPadding(pad, DisplayUtils.dp(8), pad, pad);

        panel.setCornerRadius(DisplayUtils.dp(16));
        setBackground(panel);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        titleView = new TextView(context);
        titleView.setText(titleRes);
        titleView.setAllCaps(true);
        titleView.setTextSize(DisplayUtils.sp(14f));
        titleView.setTypeface(FontCache.getBold(context));
        titleView.setLetterSpacing(0.15f);
        titleView.setSingleLine(true);
        // Only the title is ellipsized. With a long title and a status, the title is cut first and
        // the status stays whole.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        FontCache.applySharpRendering(titleView);
        // Width 0 with weight 1 makes the title take the width the status text leaves.
        header.addView(titleView, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));

        titleRightView = new TextView(context);
        titleRightView.setTextSize(DisplayUtils.sp(14f));
        titleRightView.setTypeface(FontCache.getBold(context));
        titleRightView.setLetterSpacing(0.15f);
        titleRightView.setSingleLine(true);
        FontCache.applySharpRendering(titleRightView);
        header.addView(titleRightView, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(header, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        body = new FrameLayout(context);
        // Height 0 with weight 1 makes the body fill the card height left under the header.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f);
        bodyParams.topMargin = DisplayUtils.dp(6);
        addView(body, bodyParams);

        // Must come after every view above is created, since applyTheme reads titleView and
        // titleRightView.
        applyTheme();
    }

    /** Frame the tile content goes into (FrameLayout params). */
    protected FrameLayout getBody() {
        return body;
    }

    /** Text and colour of the status at the right end of the title bar. */
    protected void setTitleRight(String text, int color) {
        // Stored so a later applyTheme does not replace this colour with the muted one.
        titleRightColor = color;
        titleRightView.setText(text);
        titleRightView.setTextColor(color);
    }

    @Override
    public void applyTheme() {
        // The colours are read from AppTheme on each call, so a repeat call after a theme change
        // recolours the fill and outline on the same drawable.
        panel.setColor(AppTheme.dyn(0xFF0F1220, AppTheme.surface()));
        panel.setStroke(DisplayUtils.dp(1), strokeColor());
        titleView.setTextColor(textDimColor());
        // A status set before keeps its own colour; only an unset one gets the muted colour.
        if (titleRightColor == 0) titleRightView.setTextColor(textMuteColor());
    }

    /** Captions, units and inactive states. */
    static int textMuteColor() {
        return AppTheme.dyn(0xFF5A6480, AppTheme.textMuted());
    }

    /** Secondary labels: the tile title and small units. */
    static int textDimColor() {
        return AppTheme.dyn(0xFF8A95B5, AppTheme.textSecondary());
    }

    /** Panel outline and gauge tracks. */
    static int strokeColor() {
        return AppTheme.dyn(0xFF2A2F45, AppTheme.border());
    }
}
