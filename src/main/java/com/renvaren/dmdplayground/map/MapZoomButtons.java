/*
 * Builds a vertical panel with a zoom-in button, a 1dp divider and a zoom-out button, anchored
 * bottom-start inside a FrameLayout, and passes button taps to a ZoomListener. Dragging, resizing,
 * selection and saved position are handled by a MapButtonDragHelper that is given the container
 * and its background drawable. Most of the PlacementSelectable methods simply delegate to that
 * helper. Colors come from AppTheme. applyTheme re-reads them, recolors the shared background and
 * the divider, and redraws both icons, because their color is painted into the bitmaps.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.map.views.PlacementSelectable;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.Collections;
import java.util.List;

/**
 * Zoom +/− control for the map. Draggable via MapButtonDragHelper.
 *
 * Layout: vertical LinearLayout in bottom-left corner
 * - Zoom in (+), divider, Zoom out (−) as ImageButtons
 * - Rounded background with thin border
 */
public class MapZoomButtons implements PlacementSelectable, Themeable {

    private static final int CONTAINER_MARGIN_DP = 12;
    private static final int CONTAINER_BOTTOM_MARGIN_PORTRAIT_DP = 70;
    private static final int CONTAINER_BOTTOM_MARGIN_LANDSCAPE_DP = 44;
    private static final int BUTTON_WIDTH_DP = 64;
    private static final int BUTTON_HEIGHT_DP = 56;
    private static final int ICON_SIZE_DP = 24;
    private static final int CORNER_RADIUS_DP = 12;

    // Dynamic colors loaded from AppTheme
    private int COLOR_WHITE;
    /**
     * These are set by loadThemeColors. Any drawing code that runs before that call would read 0,
     * which is fully transparent.
     */
    private int COLOR_BG_DARK;
    private int COLOR_BORDER;
    private int COLOR_DIVIDER;

    /**
     * Re-reads every color on each call, which is how applyTheme picks up a theme change.
     */
    private void loadThemeColors() {
        COLOR_WHITE    = AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B);
        COLOR_BG_DARK  = AppTheme.dynMap(0xCC1A1A2E, 0xCCFFFFFF);
        COLOR_BORDER   = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
        COLOR_DIVIDER  = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
    }

    private final Context context;
    private final LinearLayout container;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private GradientDrawable containerBg;
    private View dividerView;
    private ZoomListener listener;

    private final MapButtonDragHelper dragHelper;

    public interface ZoomListener {
        void onZoomIn();
        void onZoomOut();
    }

    /**
     * The order matters: the colors must be loaded before createContainer paints with them, and
     * createContainer must run before the helper gets containerBg, which it assigns.
     */
    public MapZoomButtons(Context context) {
        this.context = context;
        loadThemeColors();
        this.container = createContainer();
        this.dragHelper = new MapButtonDragHelper(container, "zoom_buttons");
        this.dragHelper.install();
        this.dragHelper.setBorderDrawable(containerBg);
        this.dragHelper.setPlacementRequester(this);
    }

    /**
     * Delegates to the drag helper, which was built with the id "zoom_buttons".
     */
    public void restoreSavedPosition() {
        dragHelper.restoreSavedPosition();
    }

    // ==================== UI construction ====================

    private LinearLayout createContainer() {
        // While MapOverlayCard reports placement mode, every touch is intercepted, so the buttons
        // get no clicks and the container itself receives the gesture.
        LinearLayout layout = new LinearLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                if (MapOverlayCard.isPlacementMode()) return true;
                return super.onInterceptTouchEvent(ev);
            }
        };
        layout.setOrientation(LinearLayout.VERTICAL);

        // Position in bottom-left
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DisplayUtils.dp(BUTTON_WIDTH_DP),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The bottom margin depends on orientation: 70dp in portrait, 44dp otherwise. The same
        // values are reapplied by updateLayoutForOrientation.
        params.gravity = Gravity.START | Gravity.BOTTOM;
        params.setMargins(
                DisplayUtils.dp(CONTAINER_MARGIN_DP),
                0,
                0,
                DisplayUtils.dp(getBottomMarginDp())
        );
        layout.setLayoutParams(params);

        // Background with border
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(COLOR_BG_DARK);
        background.setCornerRadius(DisplayUtils.dp(CORNER_RADIUS_DP));
        background.setStroke(DisplayUtils.dp(1), COLOR_BORDER);
        layout.setBackground(background);
        // This drawable is kept so that applyTheme and the drag helper both change the same
        // background.
        containerBg = background;

        // Clip children to rounded corners so button highlights are constrained
        layout.setClipChildren(true);

        // Zoom in button (first - top)
        zoomInButton = createZoomButton(true);
        // In a vertical layout, children stack in the order they are added: plus, then divider,
        // then minus.
        layout.addView(zoomInButton);

        // Divider line (between buttons)
        dividerView = new View(context);
        dividerView.setBackgroundColor(COLOR_DIVIDER);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp(1)
        );
        dividerView.setLayoutParams(dividerParams);
        layout.addView(dividerView);

        // Zoom out button (second - bottom)
        zoomOutButton = createZoomButton(false);
        layout.addView(zoomOutButton);

        return layout;
    }


    /**
     * Create a zoom button.
     * @param isZoomIn true for zoom in (top), false for zoom out (bottom)
     */
    private ImageButton createZoomButton(boolean isZoomIn) {
        ImageButton button = new ImageButton(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                DisplayUtils.dp(BUTTON_WIDTH_DP),
                DisplayUtils.dp(BUTTON_HEIGHT_DP)
        );
        button.setLayoutParams(params);
        // Removing the default button background lets the container's rounded background show
        // through.
        button.setBackground(null);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setImageDrawable(isZoomIn ? createPlusIcon() : createMinusIcon());
        button.setContentDescription(
                context.getString(isZoomIn ? R.string.zoom_in : R.string.zoom_out));

        // The listener is read when the button is clicked, so setListener may be called after
        // construction. A click with no listener does nothing.
        button.setOnClickListener(v -> {
            if (listener != null) {
                if (isZoomIn) listener.onZoomIn(); else listener.onZoomOut();
            }
        });
        DisplayUtils.applyTapFeedback(button);

        return button;
    }


    /**
     * The icon is drawn in COLOR_WHITE from the current theme. For example, at 72px the half
     * length is 21.6, so the stroke runs from 14.4 to 57.6, and the round caps extend each end by
     * half the stroke width.
     */
    private Drawable createPlusIcon() {
        int size = DisplayUtils.dp(ICON_SIZE_DP);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float center = size / 2f;
        float halfLen = size * 0.3f;

        // Horizontal
        canvas.drawLine(center - halfLen, center, center + halfLen, center, paint);
        // Vertical
        canvas.drawLine(center, center - halfLen, center, center + halfLen, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Uses the same stroke and length as the horizontal bar of the plus icon, so the two icons
     * match.
     */
    private Drawable createMinusIcon() {
        int size = DisplayUtils.dp(ICON_SIZE_DP);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float center = size / 2f;
        float halfLen = size * 0.3f;

        canvas.drawLine(center - halfLen, center, center + halfLen, center, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ==================== Public API ====================

    public void setListener(ZoomListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return container;
    }

    /**
     * The icons are rebuilt rather than tinted, because their color is part of the bitmap.
     */
    @Override
    public void applyTheme() {
        loadThemeColors();
        if (containerBg != null) {
            containerBg.setColor(COLOR_BG_DARK);
            containerBg.setStroke(DisplayUtils.dp(1), COLOR_BORDER);
        }
        if (dividerView != null) {
            dividerView.setBackgroundColor(COLOR_DIVIDER);
        }
        if (zoomInButton != null) {
            zoomInButton.setImageDrawable(createPlusIcon());
        }
        if (zoomOutButton != null) {
            zoomOutButton.setImageDrawable(createMinusIcon());
        }
    }

    public void exitResizeMode() {
        dragHelper.exitResizeMode();
    }

    /** See MapButtonDragHelper.reloadForActiveProfile. */
    public void reloadForActiveProfile() {
        dragHelper.reloadForActiveProfile();
    }

    // ==================== PlacementSelectable ====================

    @Override
    public String getPlacementTitle() {
        return context.getString(R.string.map_overlay_title_zoom_buttons);
    }

    @Override
    public List<PlacementOption> getPlacementOptions() {
        // The control offers no extra placement choices.
        return Collections.emptyList();
    }

    /**
     * Toggles the drag helper's resize mode.
     */
    @Override
    public void toggleResize() {
        // Each call switches the helper between resize mode and normal mode.
        if (dragHelper.isInResizeMode()) dragHelper.exitResizeMode();
        else dragHelper.beginResizeMode();
    }

    @Override
    public boolean isResizing() {
        return dragHelper.isInResizeMode();
    }

    /**
     * This id matches the one given to the drag helper in the constructor.
     */
    @Override public String getPlacementId() { return "zoom_buttons"; }

    @Override
    public void setPlacementSelected(boolean selected) {
        dragHelper.setPlacementSelected(selected);
    }

    @Override
    public boolean isResettable() { return true; }

    /**
     * The control can be reset but not removed.
     */
    @Override
    public boolean isRemovable() { return false; }

    @Override
    public void resetPlacement() {
        // Gives the helper updateLayoutForOrientation as the routine that restores the default
        // anchor.
        dragHelper.resetPlacement(this::updateLayoutForOrientation);
    }

    /**
     * Re-anchor the buttons to bottom-left on the current orientation.
     */
    public void updateLayoutForOrientation() {
        // The cast expects FrameLayout.LayoutParams, which createContainer sets. The method
        // returns early if no params are present.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        if (params == null) return;
        params.gravity = Gravity.START | Gravity.BOTTOM;
        params.leftMargin = DisplayUtils.dp(CONTAINER_MARGIN_DP);
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = DisplayUtils.dp(getBottomMarginDp());
        container.setLayoutParams(params);
        // Clearing the translation means the position comes only from gravity and margins, which
        // drops any offset applied earlier.
        container.setTranslationX(0);
        container.setTranslationY(0);
    }

    private int getBottomMarginDp() {
        // Any orientation other than portrait, including undefined, uses the landscape margin.
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
                ? CONTAINER_BOTTOM_MARGIN_PORTRAIT_DP
                : CONTAINER_BOTTOM_MARGIN_LANDSCAPE_DP;
    }
}
