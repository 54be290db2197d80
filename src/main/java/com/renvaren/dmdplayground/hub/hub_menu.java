/*
 * Builds a top-bar container that holds one button with a drawn up-arrow in landscape and nothing
 * in portrait; the button forwards taps to HubMenuListener.onQuickMenuTap when a listener is set.
 * buildContent reloads the colour, clears the container and rebuilds it for the current
 * orientation. It runs from the constructor, from applyTheme and from onConfigurationChanged, so
 * the host must call onConfigurationChanged after a rotation for the button to appear or
 * disappear. quickMenuButton is null whenever no button is shown.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * HUB TopBar component — floating card-style layout.
 *
 * Landscape: Arrow-up quick menu button (right side)
 * Portrait: Empty
 */
public class hub_menu implements Themeable {
    private static final String TAG = "HubMenu";

    // ── Colours ──
    private int COLOR_WHITE;

    // ── Callback ──
    public interface HubMenuListener {
        void onQuickMenuTap();
    }

    private final Context context;
    private HubMenuListener listener;

    // Root layout — transparent container, children manage their own styling
    private final LinearLayout rootLayout;
    private ImageButton quickMenuButton;

    private boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    public hub_menu(Context context) {
        this.context = context;

        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        buildContent();
    }

    @Override
    public void applyTheme() {
        buildContent();
    }

    private void buildContent() {
        // The colour is loaded first because createArrowUpIcon reads COLOR_WHITE when it draws the
        // bitmap.
        loadThemeColors();
        rootLayout.removeAllViews();
        // Resetting the field drops the reference to a button that removeAllViews has just
        // detached.
        quickMenuButton = null;
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        // END with CENTER_VERTICAL places the button at the trailing edge, vertically centred in
        // the bar.
        rootLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        rootLayout.setPadding(dp(8), 0, dp(8), 0);

        // Portrait: empty
        if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        quickMenuButton = createIconButton(createArrowUpIcon());
        quickMenuButton.setOnClickListener(v -> {
            if (listener != null)
                listener.onQuickMenuTap();
        });
        DisplayUtils.applyTapFeedback(quickMenuButton);
        rootLayout.addView(quickMenuButton);
    }

    private ImageButton createIconButton(android.graphics.drawable.Drawable icon) {
        ImageButton btn = new ImageButton(context);
        // A 48dp square with 8dp padding on each side leaves 32dp for the image, matching the
        // dp(32) bitmap from createArrowUpIcon.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48));
        lp.setMargins(dp(8), 0, dp(8), 0);
        btn.setLayoutParams(lp);
        btn.setImageDrawable(icon);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Removing the default background leaves only the icon and the tap feedback visible.
        btn.setBackground(null);
        btn.setPadding(dp(8), dp(8), dp(8), dp(8));
        return btn;
    }

    private Drawable createArrowUpIcon() {
        int size = dp(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(2.5f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        // Arrow pointing up
        float cx = size / 2f;
        // The chevron runs from the left arm end up to the apex and down to the right arm end; for
        // a 32 px bitmap that is (5.76, 17.6), (16, 11.2) and (26.24, 17.6).
        float cy = size * 0.55f;
        float armLen = size * 0.32f;

        Path arrow = new Path();
        arrow.moveTo(cx - armLen, cy);
        arrow.lineTo(cx, size * 0.35f);
        arrow.lineTo(cx + armLen, cy);
        canvas.drawPath(arrow, p);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    private void loadThemeColors() {
        COLOR_WHITE = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
    }

    // ── Public API ──

    public void setListener(HubMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds for the new orientation; nothing in this class calls it, so the host must.
     */
    public void onConfigurationChanged() {
        buildContent();
    }

    public View getView() {
        return rootLayout;
    }

    // ── Helpers ──

    private int dp(int value) {
        return DisplayUtils.dp(value);
    }

    /**
     * This float overload allows fractional sizes such as the 2.5dp arrow stroke.
     */
    private float dp(float value) {
        return DisplayUtils.dp(value);
    }
}
