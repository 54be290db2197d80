/*
 * Shows a blocking progress card inside a FrameLayout the caller supplies, and updates it while a
 * map storage operation runs. show() adds a full-size scrim to the host panel; the scrim absorbs
 * touches and holds a centred card with a title, a horizontal bar, a percentage label and a detail
 * line. setProgress() and applyTheme() write into the views that show() stored in fields, so each
 * does nothing visible until show() has run. dismiss() detaches the scrim and clears overlay,
 * which turns later applyTheme() calls into no-ops.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.Dialogs;

/**
 * Inline progress overlay for map storage operations.
 * Non-cancelable - user waits for operation to complete.
 */
public class map_storage_progress_dialog implements Themeable {

    // Dynamic theme-aware colors (loaded in show())
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_CARD_BG;

    private final Context context;
    private FrameLayout overlay;
    private FrameLayout hostPanel;
    private LinearLayout cardView;
    private ProgressBar progressBar;
    private TextView titleView, percentView, detailView;

    public map_storage_progress_dialog(Context context) {
        this.context = context;
    }

    /**
     * Shows the progress overlay inside the given panel.
     * @param hostPanel FrameLayout container to add overlay to
     * @param operationName Title text
     */
    public void show(FrameLayout hostPanel, String operationName) {
        // With no host panel nothing is built and no field changes, so later calls act only on
        // views from an earlier show(), if there was one.
        if (hostPanel == null) return;
        this.hostPanel = hostPanel;
        // Colours must be loaded before the views are created, because each view reads its colour
        // from these fields as it is built.
        loadThemeColors();

        // Full-screen dimmed background — consume all touches (non-cancelable)
        overlay = new FrameLayout(context);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ));
        overlay.setBackgroundColor(Dialogs.overlayScrimColor());
        // A clickable, focusable scrim that fills the host takes every touch, so the views
        // underneath cannot be used and there is no tap-to-cancel path.
        overlay.setClickable(true);
        overlay.setFocusable(true);

        // Card container
        LinearLayout card = new LinearLayout(context);
        this.cardView = card;
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(
                DisplayUtils.dp(24), DisplayUtils.dp(24),
                DisplayUtils.dp(24), DisplayUtils.dp(24)
        );
        card.setBackground(Dialogs.overlayCardBackground());

        // A fixed 300dp width with centre gravity keeps the card the same size whatever the host's
        // size, while its height follows its contents.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                DisplayUtils.dp(300),
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.gravity = Gravity.CENTER;
        card.setLayoutParams(cardParams);

        // Title
        titleView = new TextView(context);
        titleView.setText(operationName);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(DisplayUtils.sp(18));
        titleView.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(titleView);
        titleView.setGravity(Gravity.CENTER);
        card.addView(titleView);

        // Progress bar
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams progParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp(6)
        );
        progParams.setMargins(0, DisplayUtils.dp(20), 0, DisplayUtils.dp(12));
        progressBar.setLayoutParams(progParams);
        // With a maximum of 100, the progress value reads directly as a percentage. ProgressBar
        // clamps values to 0..max, but the label in setProgress() does not: passing 120 fills the
        // bar and shows "120%".
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // SRC_IN paints the accent colour only where the bar drawable has pixels, so the bar keeps
        // its shape and takes the theme colour.
        progressBar.getProgressDrawable().setColorFilter(COLOR_ACCENT, PorterDuff.Mode.SRC_IN);
        card.addView(progressBar);

        // Percentage
        percentView = new TextView(context);
        percentView.setText("0%");
        percentView.setTextColor(COLOR_ACCENT);
        percentView.setTextSize(DisplayUtils.sp(16));
        percentView.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(percentView);
        percentView.setGravity(Gravity.CENTER);
        card.addView(percentView);

        // Detail text (current file / status)
        detailView = new TextView(context);
        detailView.setTextColor(COLOR_TEXT_DIM);
        detailView.setTextSize(DisplayUtils.sp(15));
        detailView.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(detailView);
        detailView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        detailParams.setMargins(0, DisplayUtils.dp(6), 0, 0);
        detailView.setLayoutParams(detailParams);
        card.addView(detailView);

        overlay.addView(card);
        hostPanel.addView(overlay);
    }

    /**
     * Updates progress bar, percentage, and detail text.
     */
    public void setProgress(int progress, String detailText) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        if (percentView != null) {
            percentView.setText(progress + "%");
        }
        if (detailView != null) {
            // Null or empty detail text sets the view to GONE rather than INVISIBLE, so the card
            // shrinks and no blank gap is left under the percentage.
            if (detailText != null && !detailText.isEmpty()) {
                detailView.setVisibility(View.VISIBLE);
                detailView.setText(detailText);
            } else {
                detailView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Load theme-aware colors.
     */
    private void loadThemeColors() {
        // The colours are re-read on every show() and applyTheme(), so a theme change between
        // operations is picked up.
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_CARD_BG = AppTheme.dyn(0xFF213D57, AppTheme.surface());
    }

    @Override
    public void applyTheme() {
        // Before show() or after dismiss() there is no overlay, so there is nothing to recolour.
        if (overlay == null) return;
        loadThemeColors();
        // The card background is rebuilt from Dialogs rather than from COLOR_CARD_BG, which
        // matches how show() sets it.
        if (cardView != null) cardView.setBackground(Dialogs.overlayCardBackground());
        if (titleView != null) titleView.setTextColor(COLOR_TEXT);
        if (percentView != null) percentView.setTextColor(COLOR_ACCENT);
        if (detailView != null) detailView.setTextColor(COLOR_TEXT_DIM);
        // The progress drawable is checked for null here, unlike in show(), before the accent tint
        // is applied again.
        if (progressBar != null && progressBar.getProgressDrawable() != null) {
            progressBar.getProgressDrawable().setColorFilter(COLOR_ACCENT, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Removes the overlay from its host panel.
     */
    public void dismiss() {
        // The guard makes dismiss() safe to call twice or before show().
        if (hostPanel != null && overlay != null) {
            hostPanel.removeView(overlay);
        }
        // Only overlay and hostPanel are cleared; the child view fields keep their references, so
        // a later setProgress() still updates the detached views.
        overlay = null;
        hostPanel = null;
    }
}
