/*
 * Builds a horizontal toolbar row of icon buttons whose icons are painted into bitmaps at runtime
 * using the current theme colors. buildContent throws away and recreates every child whenever the
 * theme, the MIL state or the configuration changes, so any state that must survive lives in
 * fields (milState, globalSettingsActive, dashboardActive) and is read back during the rebuild.
 * The MIL button appears only when milState is not HIDDEN, and the separator and quick-menu button
 * only outside portrait. Taps go to an optional listener that is looked up at tap time, so it can
 * be attached after construction.
 */
package com.renvaren.dmdplayground.devices;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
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

public class devices_menu implements Themeable {

    /**
     * HIDDEN leaves the MIL button out; OK draws its icon in the primary text color and ERROR in
     * AppTheme.danger().
     */
    public enum MilState { HIDDEN, OK, ERROR }

    private final Context context;
    private final LinearLayout rootLayout;
    private DevicesMenuListener listener;
    private ImageButton quickMenuButton;
    /**
     * Chooses the quick-menu icon on every rebuild, so it must be kept here rather than read from
     * the button.
     */
    private boolean globalSettingsActive = false;
    private MilState milState = MilState.HIDDEN;

    /**
     * Refreshed at the start of every buildContent; the icon factories read these fields, so they
     * must be drawn after loadThemeColors runs.
     */
    private int COLOR_WHITE;
    private int COLOR_ACCENT;
    private int COLOR_SEPARATOR;

    /**
     * Each color comes from AppTheme.dyn, given a fixed ARGB value and the matching theme value.
     */
    private void loadThemeColors() {
        COLOR_WHITE     = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_ACCENT    = AppTheme.dyn(0xFF00B4FF, AppTheme.accent());
        COLOR_SEPARATOR = AppTheme.dyn(0x30FFFFFF, AppTheme.divider());
    }

    /**
     * Only the first two callbacks must be implemented; the rest default to doing nothing.
     */
    public interface DevicesMenuListener {
        void onQuickMenuTap();
        void onAddDeviceTap();
        default void onArrangeRowsTap() {}
        default void onDashboardTap() {}
        default void onMilTap() {}
    }

    /**
     * The root uses FrameLayout params, which fit a FrameLayout parent, and the content is built
     * at once so getView returns a filled row.
     */
    public devices_menu(Context context) {
        this.context = context;
        this.rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        buildContent();
    }

    /**
     * Null or an unchanged state returns early to skip a needless rebuild; the rebuild clears the
     * indicator reference, so the dashboard flag is applied again afterwards.
     */
    public void setMilState(MilState state) {
        if (state == null || state == this.milState) return;
        this.milState = state;
        buildContent();
        if (dashboardActive) setDashboardActive(true);
    }

    @Override
    public void applyTheme() {
        // Rebuilding redraws every bitmap icon, because icons keep the colors they were painted
        // with.
        buildContent();
        if (dashboardActive) setDashboardActive(true);
    }

    private void buildContent() {
        loadThemeColors();
        // Old children are discarded, so the saved indicator would point at a detached view and is
        // cleared.
        rootLayout.removeAllViews();
        dashboardIndicator = null;
        int orientation = context.getResources().getConfiguration().orientation;

        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        rootLayout.setPadding(dp(8), 0, dp(8), 0);

        // Added first, so it sits furthest from the end edge of the END-gravity row.
        if (milState != MilState.HIDDEN) {
            ImageButton milBtn = createIconButton(createMilIcon(milState == MilState.ERROR));
            milBtn.setOnClickListener(v -> { if (listener != null) listener.onMilTap(); });
            DisplayUtils.applyTapFeedback(milBtn);
            rootLayout.addView(inActionCell(milBtn));
        }

        ImageButton arrangeBtn = createIconButton(createArrangeIcon());
        arrangeBtn.setOnClickListener(v -> { if (listener != null) listener.onArrangeRowsTap(); });
        DisplayUtils.applyTapFeedback(arrangeBtn);
        rootLayout.addView(inActionCell(arrangeBtn));

        ImageButton addBtn = createIconButton(createAddIcon());
        addBtn.setOnClickListener(v -> { if (listener != null) listener.onAddDeviceTap(); });
        DisplayUtils.applyTapFeedback(addBtn);
        rootLayout.addView(inActionCell(addBtn));

        // Portrait shows only the action buttons, with no separator or quick-menu button.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) return;

        rootLayout.addView(createVerticalSeparator());

        // Not wrapped in an action cell, so it keeps its 48dp size and 8dp side margins from
        // createIconButton.
        quickMenuButton = createIconButton(
                globalSettingsActive ? createCloseCircleIcon() : createArrowUpIcon());
        quickMenuButton.setOnClickListener(v -> {
            if (listener != null) listener.onQuickMenuTap();
        });
        DisplayUtils.applyTapFeedback(quickMenuButton);
        rootLayout.addView(quickMenuButton);
    }

    /**
     * Swaps only the drawable, with no rebuild; if no quick-menu button has been built yet, the
     * flag is still stored and used by the next buildContent.
     */
    public void setGlobalSettingsActive(boolean active) {
        this.globalSettingsActive = active;
        if (quickMenuButton != null) {
            quickMenuButton.setImageDrawable(active ? createCloseCircleIcon() : createArrowUpIcon());
        }
    }

    /**
     * Accent disc with a white X. Example: if dp(32) is 64px, cx is 32, r is about 26.9 and arm is
     * 12.8, so each stroke runs from 19.2 to 44.8 on both axes.
     */
    private Drawable createCloseCircleIcon() {
        int size = dp(32);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = size / 2f;
        float r = size * 0.42f;

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(COLOR_ACCENT);
        circlePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cx, r, circlePaint);

        Paint xPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xPaint.setColor(COLOR_WHITE);
        xPaint.setStyle(Paint.Style.STROKE);
        xPaint.setStrokeWidth(DisplayUtils.dp(2.5f));
        xPaint.setStrokeCap(Paint.Cap.ROUND);
        float arm = size * 0.20f;
        canvas.drawLine(cx - arm, cx - arm, cx + arm, cx + arm, xPaint);
        canvas.drawLine(cx + arm, cx - arm, cx - arm, cx + arm, xPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Gives a 48dp square with 8dp side margins and 6dp padding. setClickable(false) is reversed
     * for each button that later gets a click listener, since View.setOnClickListener makes a view
     * clickable; focus stays off.
     */
    private ImageButton createIconButton(Drawable icon) {
        ImageButton button = new ImageButton(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48));
        lp.setMargins(dp(8), 0, dp(8), 0);
        button.setLayoutParams(lp);
        button.setImageDrawable(icon);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(6), dp(6), dp(6), dp(6));
        button.setClickable(false);
        button.setFocusable(false);
        return button;
    }

    /**
     * In portrait the child keeps its LinearLayout params and margins. Otherwise it is centered in
     * a 64dp-wide, full-height FrameLayout cell, and its params are replaced by FrameLayout params
     * that copy only width and height (48dp if none were set), which drops its margins.
     */
    private View inActionCell(View child) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) return child;
        FrameLayout cell = new FrameLayout(context);
        cell.setLayoutParams(new LinearLayout.LayoutParams(dp(64), LinearLayout.LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams childLp = child.getLayoutParams();
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                childLp != null ? childLp.width : dp(48),
                childLp != null ? childLp.height : dp(48));
        flp.gravity = Gravity.CENTER;
        child.setLayoutParams(flp);
        cell.addView(child);
        return cell;
    }

    private View createVerticalSeparator() {
        View separator = new View(context);
        // A 1dp by 32dp line with 6dp on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(1), dp(32));
        lp.setMargins(dp(6), 0, dp(6), 0);
        separator.setLayoutParams(lp);
        separator.setBackgroundColor(COLOR_SEPARATOR);
        return separator;
    }

    /**
     * Two arrows side by side: the left one at 34% of the width points up, the right one at 66%
     * points down, both running from 18% to 82% of the height, with head arms 13% of the size
     * long.
     */
    private Drawable createArrangeIcon() {
        int size = dp(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(size * 0.09f);

        float arrow = size * 0.13f;
        float leftX = size * 0.34f;
        float upY = size * 0.18f;
        float downY = size * 0.82f;
        canvas.drawLine(leftX, downY, leftX, upY, p);
        Path upHead = new Path();
        upHead.moveTo(leftX - arrow, upY + arrow);
        upHead.lineTo(leftX, upY);
        upHead.lineTo(leftX + arrow, upY + arrow);
        canvas.drawPath(upHead, p);

        float rightX = size * 0.66f;
        canvas.drawLine(rightX, upY, rightX, downY, p);
        Path downHead = new Path();
        downHead.moveTo(rightX - arrow, downY - arrow);
        downHead.lineTo(rightX, downY);
        downHead.lineTo(rightX + arrow, downY - arrow);
        canvas.drawPath(downHead, p);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * A thick diagonal stroke from 42% to 76% of the size, then a ring of radius 15% centered at
     * 32%, with a thinner stroke set between the two draws.
     */
    private Drawable createMilIcon(boolean errored) {
        int size = dp(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(errored ? AppTheme.danger() : COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);

        p.setStrokeWidth(size * 0.14f);
        float wStart = size * 0.42f;
        float wEnd = size * 0.76f;
        canvas.drawLine(wStart, wStart, wEnd, wEnd, p);
        float hr = size * 0.15f;
        p.setStrokeWidth(size * 0.09f);
        float hCx = size * 0.32f;
        canvas.drawCircle(hCx, hCx, hr, p);

        // The CLEAR mode makes this rectangle transparent wherever it lands, cutting a gap into
        // the ring; rotating 45° around (21%, 17%) tilts the cut, and save/restore keeps the
        // rotation from affecting anything drawn later.
        Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.save();
        canvas.rotate(45f, size * 0.21f, size * 0.17f);
        canvas.drawRect(size * 0.08f, size * 0.08f, size * 0.34f, size * 0.26f, mask);
        canvas.restore();

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * A circle of radius 35% of the size with a centered plus whose arms reach 18% from the
     * center, drawn with round caps.
     */
    private Drawable createAddIcon() {
        int size = dp(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(2));
        float cx = size / 2f, cy = size / 2f;
        canvas.drawCircle(cx, cy, size * 0.35f, p);
        p.setStrokeCap(Paint.Cap.ROUND);
        float armLen = size * 0.18f;
        canvas.drawLine(cx - armLen, cy, cx + armLen, cy, p);
        canvas.drawLine(cx, cy - armLen, cx, cy + armLen, p);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * A gauge: an arc centered at 58% of the height and a needle from the center.
     */
    private Drawable createDashboardIcon() {
        int size = dp(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);

        float cx = size / 2f;
        float cy = size * 0.58f;
        float r = size * 0.38f;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);

        // The track uses textPrimaryRgb OR'd with 0x60 in the alpha byte, making it fainter than
        // the accent arc drawn over it.
        p.setColor(0x60000000 | AppTheme.textPrimaryRgb());
        p.setStrokeWidth(DisplayUtils.dp(2f));
        // Angles are measured clockwise from 3 o'clock, so a 220° sweep from 160° ends at 20°; the
        // accent arc covers the first 55° of it.
        canvas.drawArc(oval, 160f, 220f, false, p);

        p.setColor(COLOR_ACCENT);
        p.setStrokeWidth(DisplayUtils.dp(2.5f));
        canvas.drawArc(oval, 160f, 55f, false, p);

        p.setColor(COLOR_WHITE);
        p.setStrokeWidth(DisplayUtils.dp(2f));
        // With y growing downward, 300° gives cos 0.5 and sin about -0.87, so the needle points up
        // and to the right; it stops 3dp short of the arc.
        double angle = Math.toRadians(300);
        float nx = cx + (float) Math.cos(angle) * (r - dp(3));
        float ny = cy + (float) Math.sin(angle) * (r - dp(3));
        canvas.drawLine(cx, cy, nx, ny, p);
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, DisplayUtils.dp(2.2f), p);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Set by wrapWithIndicator and cleared by each buildContent, so it is null until a wrapped
     * button exists.
     */
    private android.view.View dashboardIndicator;
    private boolean dashboardActive;

    /**
     * Places the button above a 28dp by 3dp accent pill. INVISIBLE rather than GONE keeps the
     * pill's space, so toggling it does not shift the button.
     */
    private LinearLayout wrapWithIndicator(ImageButton button) {
        LinearLayout wrap = new LinearLayout(context);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.addView(button);

        android.view.View indicator = new android.view.View(context);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(28), dp(3));
        ilp.topMargin = dp(2);
        indicator.setLayoutParams(ilp);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(COLOR_ACCENT);
        pill.setCornerRadius(DisplayUtils.dp(1.5f));
        indicator.setBackground(pill);
        indicator.setVisibility(dashboardActive
                ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
        wrap.addView(indicator);
        dashboardIndicator = indicator;
        return wrap;
    }

    /**
     * Stores the flag even when no indicator exists, so a later wrapWithIndicator creates the pill
     * with the right visibility.
     */
    public void setDashboardActive(boolean active) {
        this.dashboardActive = active;
        if (dashboardIndicator != null) {
            dashboardIndicator.setVisibility(active
                    ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
        }
    }

    /**
     * The apex sits at 35% of the height and the arms end 20% lower and 30% of the size to each
     * side, so the chevron points up.
     */
    private Drawable createArrowUpIcon() {
        int size = dp(32);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLOR_WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(2));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        float cx = size / 2f, cy = size * 0.35f;
        float halfW = size * 0.30f, h = size * 0.20f;
        Path chevron = new Path();
        chevron.moveTo(cx - halfW, cy + h);
        chevron.lineTo(cx, cy);
        chevron.lineTo(cx + halfW, cy + h);
        canvas.drawPath(chevron, p);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    private int dp(int dp) { return DisplayUtils.dp(dp); }

    public void setListener(DevicesMenuListener listener) { this.listener = listener; }

    /**
     * Orientation decides which buttons exist and whether they are wrapped in cells, so the whole
     * row is rebuilt.
     */
    public void onConfigurationChanged() { buildContent(); }

    public View getView() { return rootLayout; }
}
