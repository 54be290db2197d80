package com.renvaren.dmdplayground.map.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Overlay card that displays a tile download progress bar at the top-right corner of the
 * screen.
 *
 * <p>The card is hidden by default. Call {@link #show(String, int)} when a download starts,
 * {@link #updateProgress(int, int)} on each tile completion, and {@link #showComplete(int)}
 * or {@link #hide()} when the download finishes or is cancelled.
 *
 * <p>The frosted card background is drawn by a {@link GradientDrawable} applied directly to
 * the wrapper {@link FrameLayout}, making it independent of any child drawing pass.
 *
 * <p>The cancel button is only visible while the download is in progress; it is hidden once
 * a completion state is shown (full success, partial, or failure), leaving a single dismiss
 * path through the auto-hide timer.
 */
public class tile_download_progress_card implements Themeable {

    private static final int CARD_MARGIN_DP          = 12;
    private static final int CARD_TOP_MARGIN_DP      = 12;
    /** Reserved space at the bottom of the parent that the card must not extend into. */
    private static final int BOTTOM_CLEARANCE_DP     = 160;
    private static final int CARD_PADDING_H_DP       = 12;
    private static final int CARD_PADDING_V_DP       = 10;
    private static final int CORNER_RADIUS_DP        = 12;
    private static final int ROW_SPACING_DP          = 8;
    private static final int TEXT_TITLE_SP           = 16;
    private static final int TEXT_STATUS_SP          = 15;
    private static final int TEXT_COUNT_SP           = 15;
    private static final int TEXT_CANCEL_SP          = 15;
    private static final int PROGRESS_BAR_H_DP       = 6;
    private static final int ANIM_DURATION_MS        = 300;

    private final Context      context;
    private final FrameLayout  cardWrapper;

    private TextView    titleView;
    private TextView    statusView;
    private ProgressBarView progressBarView;
    private TextView    countView;
    private TextView    cancelView;

    /**
     * The wrapper's GradientDrawable.  Stored so its colour can be updated on theme change
     * without recreating the view.
     */
    private GradientDrawable wrapperBg;

    private Runnable cancelListener;

    private boolean isShowing    = false;
    private boolean isPortrait   = false;
    private int     totalTiles   = 0;

    /**
     * Auto-hide on completion. Kept in a field so {@link #show(String, int)} can cancel it
     * before it fires if a new download starts while the completion state is still on screen.
     */
    private final Runnable autoHideRunnable = this::hide;

    // Theme colour constants — reloaded on every applyTheme() call.
    private int COLOR_BG;
    private int COLOR_BORDER;
    private int COLOR_WHITE;
    private int COLOR_DIM;
    private int COLOR_ACCENT;
    private int COLOR_TRACK;
    private int COLOR_WARN;

    /** Reloads all theme colour fields from {@link AppTheme}. */
    private void loadThemeColors() {
        // The alpha byte 0xD9 makes the background about 85% opaque, which gives the frosted look
        // over the map.
        COLOR_BG     = AppTheme.dynMap(0xD9141424, 0xD9FFFFFF);
        COLOR_BORDER = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
        COLOR_WHITE  = AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B);
        COLOR_DIM    = AppTheme.dynMap(0x99FFFFFF, 0x99000000);
        // Same accent for day and night.
        COLOR_ACCENT = 0xFF00B4FF;
        COLOR_TRACK  = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
        COLOR_WARN   = AppTheme.dyn(0xFFFFB300, AppTheme.warn());
    }

    /**
     * Re-applies all theme colours to the live views immediately.
     * Child view accesses are null-guarded.
     */
    @Override
    public void applyTheme() {
        // Colours are reloaded first so every setter below picks up the new theme values.
        loadThemeColors();

        if (wrapperBg != null) {
            wrapperBg.setColor(COLOR_BG);
            wrapperBg.setStroke(DisplayUtils.dp(1), COLOR_BORDER);
        }
        if (titleView    != null) titleView.setTextColor(COLOR_WHITE);
        if (statusView   != null) statusView.setTextColor(COLOR_DIM);
        if (countView    != null) countView.setTextColor(COLOR_WHITE);
        if (cancelView   != null) cancelView.setTextColor(COLOR_ACCENT);
        if (progressBarView != null) progressBarView.applyColors(COLOR_ACCENT, COLOR_TRACK);
        cardWrapper.invalidate();
    }

    public tile_download_progress_card(@NonNull Context context) {
        this.context = context;
        // Must run before createCardWrapper(), which reads the COLOR_ fields to build the views.
        loadThemeColors();
        cardWrapper = createCardWrapper();
    }

    public @NonNull View getView() {
        return cardWrapper;
    }

    // ---- Public API --------------------------------------------------------

    /**
     * Makes the card visible, resets the progress to zero, and restores the cancel button.
     *
     * @param routeName  display name of the route being downloaded
     * @param total      total number of tiles expected in this run
     */
    public void show(@NonNull String routeName, int total) {
        // Stored so that showComplete() can fill the bar even if no updateProgress() call arrived.
        this.totalTiles = total;

        // Drop any pending auto-hide so a new download's progress animation isn't cut off
        // by a queued runnable from the previous completion state.
        cardWrapper.removeCallbacks(autoHideRunnable);

        titleView.setText(routeName);
        statusView.setText(context.getString(R.string.tile_download_progress_title));
        progressBarView.setProgress(0, total);
        // Restores the normal colour, since showComplete() may have left the count in the warning
        // colour.
        countView.setTextColor(COLOR_WHITE);
        countView.setText(context.getResources().getString(
                R.string.tile_download_tiles_progress, 0, total));
        cancelView.setVisibility(View.VISIBLE);

        // A second show() while visible only resets the content; it does not replay the fade-in.
        if (!isShowing) {
            isShowing = true;
            cardWrapper.setVisibility(View.VISIBLE);
            // Starts from transparent so the fade runs fully even if a prior hide left alpha
            // partway.
            cardWrapper.setAlpha(0f);
            // Clearing the listener matters because the animator is reused and would otherwise
            // keep the GONE listener from a previous hide(), so this fade-in's end would hide the
            // card again.
            cardWrapper.animate()
                .alpha(1f)
                .setDuration(ANIM_DURATION_MS)
                .setListener(null)
                .start();
        }
    }

    /**
     * Updates the progress bar and tile count. The caller is responsible for posting to
     * the main thread if needed.
     *
     * @param completed  tiles finished so far
     * @param total      total tiles expected
     */
    public void updateProgress(int completed, int total) {
        // Updates that arrive after hide() or hideImmediate() are ignored and do not revive the
        // card.
        if (!isShowing) return;
        // Keeps the latest total, so a total that changes mid-run is the one used for the final
        // 100% snap.
        this.totalTiles = total;
        progressBarView.setProgress(completed, total);
        countView.setText(context.getResources().getString(
                R.string.tile_download_tiles_progress, completed, total));
    }

    /**
     * Animates the card out and sets visibility to GONE when the animation ends.
     */
    public void hide() {
        // Runs at most once per show. The auto-hide runnable calls this, so a manual hide before
        // it fires makes the queued call a no-op.
        if (!isShowing) return;
        isShowing = false;
        cardWrapper.animate()
            .alpha(0f)
            .setDuration(ANIM_DURATION_MS)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    cardWrapper.setVisibility(View.GONE);
                }
            })
            .start();
    }

    /** Immediately hides the card with no animation. */
    public void hideImmediate() {
        // Unlike hide(), this runs regardless of isShowing and sets GONE at once, without waiting
        // for an animation end.
        isShowing = false;
        cardWrapper.setAlpha(0f);
        cardWrapper.setVisibility(View.GONE);
    }

    /**
     * Called when the download finishes.
     * Shows a "Complete" status for full success or a warning status for partial failure.
     * Always animates out once the visible state has had time to register.
     *
     * The cancel button is hidden since the download has finished and there is nothing left
     * to cancel.
     *
     * @param failed  number of tiles that were skipped or errored
     */
    public void showComplete(int failed) {
        // A completion for a card that is already hidden posts no auto-hide and changes no text.
        if (!isShowing) return;

        if (failed > 0) {
            statusView.setText(context.getString(R.string.tile_download_complete_partial));
            // The warning colour stays on the count until the next show() resets it.
            countView.setTextColor(COLOR_WARN);
            countView.setText(context.getResources().getString(
                    R.string.tile_download_failed_tiles, failed));
        } else {
            // With a total of zero, the bar still draws empty, because setProgress treats a
            // non-positive total as no progress.
            statusView.setText(context.getString(R.string.tile_download_complete));
            // Snap the bar to 100%.
            progressBarView.setProgress(totalTiles, totalTiles);
            countView.setText(context.getResources().getString(
                    R.string.tile_download_tiles_progress, totalTiles, totalTiles));
        }

        // Completion state has no cancellable work; hide the cancel button so the user
        // doesn't see a Cancel control that no longer does anything.
        cancelView.setVisibility(View.GONE);

        // Linger on the completion state so the user can read the result; auto-dismiss after.
        cardWrapper.postDelayed(autoHideRunnable, failed > 0 ? 6000L : 2500L);
    }

    /** Registers a runnable to be run when the user taps Cancel. */
    public void setCancelListener(@Nullable Runnable listener) {
        this.cancelListener = listener;
    }

    /**
     * Tells the card which orientation the map is in so it can choose a sensible width.
     * Portrait uses 50% of the parent width; landscape uses 25%.
     */
    public void setPortraitMode(boolean portrait) {
        this.isPortrait = portrait;
        // Forces a layout pass so the global layout listener recomputes the width for the new
        // orientation.
        cardWrapper.requestLayout();
    }

    // ---- View construction -------------------------------------------------

    @NonNull
    private FrameLayout createCardWrapper() {
        FrameLayout wrapper = new FrameLayout(context);

        // Anchor to top-end (top-right in LTR layouts).
        // Width is explicitly set by the OnGlobalLayoutListener below (50 % portrait,
        // 25 % landscape of the parent).
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // END follows layout direction, so in RTL layouts the card anchors top-left.
        lp.gravity      = Gravity.TOP | Gravity.END;
        lp.setMargins(0, DisplayUtils.dp(CARD_TOP_MARGIN_DP), DisplayUtils.dp(CARD_MARGIN_DP), 0);
        wrapper.setLayoutParams(lp);

        // Background drawn directly on the wrapper so it is independent of children.
        // Kept as a field so applyTheme() can update the colour on theme change.
        wrapperBg = new GradientDrawable();
        wrapperBg.setShape(GradientDrawable.RECTANGLE);
        wrapperBg.setColor(COLOR_BG);
        wrapperBg.setCornerRadius(DisplayUtils.dp(CORNER_RADIUS_DP));
        wrapperBg.setStroke(DisplayUtils.dp(1), COLOR_BORDER);
        wrapper.setBackground(wrapperBg);
        // Clips children to the rounded background outline so content cannot paint over the
        // corners.
        wrapper.setClipToOutline(true);

        // Size the card relative to its parent as soon as the layout pass has run.
        // Portrait: 50 % of parent width.
        // Landscape: 25 % of parent width.
        wrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View parent = (View) wrapper.getParent();
                // The listener can fire before the card is attached or before the parent has been
                // measured. Sizing waits for a real width.
                if (parent == null || parent.getWidth() <= 0) return;

                // For example, a 1080 px wide parent gives 540 px in portrait and 270 px in
                // landscape.
                int targetWidth = isPortrait
                        ? parent.getWidth() / 2
                        : parent.getWidth() / 4;

                // Cap height to the parent's height minus the bottom clearance and
                // our top offset.
                int parentHeight = parent.getHeight();
                // For example, at density 2 with a 2000 px parent, 2000 - 320 - 24 = 1656 px.
                int maxHeight = parentHeight - DisplayUtils.dp(BOTTOM_CLEARANCE_DP)
                        - DisplayUtils.dp(CARD_TOP_MARGIN_DP);
                // The floor is 120 dp, which is 240 px at density 2. When it applies, the card may
                // overlap the bottom clearance.
                if (maxHeight < DisplayUtils.dp(120)) {
                    // Defensive floor — never let the card collapse below a usable size
                    // even if the parent reports an absurdly small height.
                    maxHeight = DisplayUtils.dp(120);
                }

                FrameLayout.LayoutParams cardLp = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
                boolean changed = false;
                if (cardLp.width != targetWidth) {
                    cardLp.width = targetWidth;
                    changed = true;
                }
                // Use height=maxHeight as a hard cap when the content grows too tall.
                if (wrapper.getHeight() > maxHeight) {
                    cardLp.height = maxHeight;
                    changed = true;
                } else if (cardLp.height != FrameLayout.LayoutParams.WRAP_CONTENT
                           && wrapper.getHeight() < maxHeight) {
                    // Content shrank — restore wrap_content so the card
                    // shrinks naturally rather than staying at a stale oversized height.
                    cardLp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    changed = true;
                }
                // setLayoutParams triggers another layout pass and fires this listener again, so
                // it is applied only on a real change to avoid a layout loop.
                if (changed) {
                    wrapper.setLayoutParams(cardLp);
                }
            }
        });

        int padH = DisplayUtils.dp(CARD_PADDING_H_DP);
        int padV = DisplayUtils.dp(CARD_PADDING_V_DP);
        int gap  = DisplayUtils.dp(ROW_SPACING_DP);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padH, padV, padH, padV);

        // Title (route name)
        titleView = new TextView(context);
        titleView.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(titleView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_TITLE_SP);
        titleView.setTextColor(COLOR_WHITE);
        // Single line, ellipsized at the end if the route name is too long.
        titleView.setSingleLine(true);
        // Ellipsizing only applies to a single line, and setSingleLine above provides that.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(titleView);

        addVerticalSpace(content, gap);

        // Status label
        statusView = new TextView(context);
        statusView.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(statusView);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_STATUS_SP);
        statusView.setTextColor(COLOR_DIM);
        content.addView(statusView);

        addVerticalSpace(content, gap);

        // Progress bar
        progressBarView = new ProgressBarView(context, COLOR_ACCENT, COLOR_TRACK);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp(PROGRESS_BAR_H_DP));
        progressBarView.setLayoutParams(barLp);
        content.addView(progressBarView);

        addVerticalSpace(content, gap);

        // Tile count
        countView = new TextView(context);
        countView.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(countView);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_COUNT_SP);
        countView.setTextColor(COLOR_WHITE);
        content.addView(countView);

        addVerticalSpace(content, gap);

        // Cancel button — tappable text
        cancelView = new TextView(context);
        cancelView.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(cancelView);
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_CANCEL_SP);
        cancelView.setTextColor(COLOR_ACCENT);
        cancelView.setText(context.getString(R.string.tile_download_cancel));
        cancelView.setGravity(Gravity.CENTER);
        // Small vertical padding enlarges the tap target.
        cancelView.setPadding(0, DisplayUtils.dp(2), 0, DisplayUtils.dp(2));
        // The listener may be null, either never set or cleared through setCancelListener(null),
        // so taps then do nothing.
        cancelView.setOnClickListener(v -> {
            if (cancelListener != null) {
                cancelListener.run();
            }
        });
        content.addView(cancelView);

        wrapper.addView(content);
        // Starts GONE to match isShowing being false until show() is called.
        wrapper.setVisibility(View.GONE);
        return wrapper;
    }

    private void addVerticalSpace(@NonNull LinearLayout parent, int heightPx) {
        View space = new View(context);
        parent.addView(space, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, heightPx));
    }

    // ---- Custom progress bar view ------------------------------------------

    /**
     * A minimal horizontal progress bar drawn entirely with {@link Canvas} calls.
     */
    private static class ProgressBarView extends View {

        private final Paint fillPaint;
        private final Paint trackPaint;

        private float fraction = 0f;

        ProgressBarView(Context context, int fillColor, int trackColor) {
            super(context);
            fillPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
            trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(fillColor);
            trackPaint.setColor(trackColor);
        }

        /** Updates the progress fraction and triggers a redraw. */
        void setProgress(int completed, int total) {
            // Clamps to 0..1, and a total of zero or less yields an empty bar instead of dividing
            // by zero. For example, 30 of 120 gives 0.25, and 130 of 120 clamps to 1.
            fraction = (total > 0) ? Math.min(1f, (float) completed / total) : 0f;
            invalidate();
        }

        /** Swaps bar colours in response to a theme change without recreating the view. */
        void applyColors(int fillColor, int trackColor) {
            fillPaint.setColor(fillColor);
            trackPaint.setColor(trackColor);
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // Half the height as the corner radius gives the track and fill fully rounded ends.
            float radius = h / 2f;

            // Background track
            RectF trackRect = new RectF(0, 0, w, h);
            canvas.drawRoundRect(trackRect, radius, radius, trackPaint);

            // Filled portion
            float fillW = w * fraction;
            // At zero progress only the track is drawn.
            if (fillW > 0) {
                RectF fillRect = new RectF(0, 0, fillW, h);
                canvas.drawRoundRect(fillRect, radius, radius, fillPaint);
            }
        }
    }
}
