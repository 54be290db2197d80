package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;

/**
 * Shared look of the header bar at the top of every panel: a horizontal bar with the
 * title-bar gradient, a fixed minimum height and a back button on its start side.
 */
public final class PanelHeaderStyle {

    /** Minimum height of a header bar. */
    private static final int HEADER_MIN_HEIGHT_DP = 56;

    /** Size of the back button's square touch target. */
    private static final int BACK_BUTTON_DP = 44;

    /**
     * Space kept free at the end of a header for the portrait split's floating toggle: its 38 dp
     * button plus its default 14 dp inset from the panel edge.
     */
    private static final int FLOATING_TOGGLE_SPACE_DP = 38 + 14;

    private PanelHeaderStyle() {
    }

    /**
     * Turns the given layout into a panel header bar: horizontal, children centred vertically,
     * full width, the title-bar gradient as background and the standard paddings.
     */
    public static void applyTo(LinearLayout header) {
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setMinimumHeight(DisplayUtils.dp(HEADER_MIN_HEIGHT_DP));
        header.setPadding(DisplayUtils.dp(8), DisplayUtils.dp(4),
                DisplayUtils.dp(12), DisplayUtils.dp(4));

        // Title bar base to its second stop, left to right.
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{AppTheme.titleBar(), AppTheme.titleBarCorner()});
        header.setBackground(bg);
    }

    /**
     * Styles a header's back button: square touch target, rounded translucent chip behind the
     * arrow, icon centred, dimmed while pressed. The caller sets the drawable and the click
     * listener.
     */
    public static void styleBackButton(ImageButton button) {
        int size = DisplayUtils.dp(BACK_BUTTON_DP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        button.setLayoutParams(lp);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = DisplayUtils.dp(10);
        button.setPadding(pad, pad, pad, pad);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppTheme.dyn(0x20FFFFFF, 0x14000000));
        bg.setCornerRadius(DisplayUtils.dp(10));
        button.setBackground(bg);

        button.setClickable(true);
        button.setFocusable(true);
        DisplayUtils.applyTapFeedback(button);
    }

    /**
     * Keeps the end of the header free for the floating view-split toggle and marks the header
     * as the toggle's anchor, so the toggle is centred on it. The space is added after the
     * children present at the time of the call.
     */
    public static void reserveFloatingToggleSpace(ViewGroup header) {
        header.setTag(R.id.panel_header_toggle_anchor, Boolean.TRUE);
        View spacer = new View(header.getContext());
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                DisplayUtils.dp(FLOATING_TOGGLE_SPACE_DP), 1));
        header.addView(spacer);
    }

    /**
     * A header bar with a back button and a bold single-line title that takes the remaining
     * width, keeping the floating toggle's space free at its end.
     */
    public static LinearLayout titledHeader(Context context, String title, int titleColor,
                                            View.OnClickListener onBack) {
        LinearLayout header = new LinearLayout(context);
        applyTo(header);
        ImageButton back = new ImageButton(context);
        back.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        styleBackButton(back);
        back.setOnClickListener(onBack);
        header.addView(back);

        TextView titleView = new TextView(context);
        titleView.setText(title != null ? title : "");
        titleView.setTextColor(titleColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(titleView);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        header.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        reserveFloatingToggleSpace(header);
        return header;
    }
}
