/*
 * Builds a full-screen themed picker: a header with a back button and title above a scrolling
 * column that holds one full-width button per source name, or a dimmed message when the list is
 * empty. The constructor builds only the frame, so the column stays blank until setSources or
 * applyTheme fills it. buildContent creates the header and an empty column, and rebuild then fills
 * that column from the current list. Taps go to the Listener, which is read at tap time.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;
import com.renvaren.dmdplayground.views.StandardButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker that lists roadbook source names. The caller supplies the list via
 * {@link #setSources(List)}; tapping a row invokes
 * {@link Listener#onSourceSelected(int)} with that row's index.
 *
 * Self-contained themed overlay with a {@link FrameLayout} root.
 */
public class roadbook_generate implements Themeable {

    /**
     * Both callbacks fire only from taps; onSourceSelected receives the zero-based position of the
     * row in the list last passed to setSources.
     */
    public interface Listener {
        void onBackTap();
        void onSourceSelected(int index);
    }

    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_ACCENT;
    private int COLOR_BACKGROUND;

    /**
     * Runs at the start of each buildContent, so a theme change is picked up before any view is
     * colored.
     */
    private void loadThemeColors() {
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_BACKGROUND = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
    }

    private final Context context;
    private final FrameLayout rootLayout;
    private LinearLayout contentLayout;
    private Listener listener;
    /**
     * Starts empty rather than null, so rebuild can call isEmpty and size with no null check.
     */
    private List<String> sources = new ArrayList<>();

    public roadbook_generate(Context context) {
        this.context = context;
        this.rootLayout = new FrameLayout(context);
        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        buildContent();
    }

    public View getView() { return rootLayout; }

    public void setListener(Listener l) { this.listener = l; }

    public void setSources(List<String> sources) {
        // A null list becomes an empty one, which shows the empty message; a non-null list is kept
        // as given, not copied, so later changes to it appear only after the next setSources or
        // applyTheme.
        this.sources = sources == null ? new ArrayList<>() : sources;
        rebuild();
    }

    @Override
    public void applyTheme() {
        // buildContent discards every child, including the old column, so rebuild must follow or
        // the body would be blank.
        buildContent();
        rebuild();
    }

    private void buildContent() {
        loadThemeColors();
        // Clearing first keeps repeated calls from stacking a second header and column over the
        // first.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        main.addView(createHeader());

        ScrollView scrollView =
                new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Height 0 with weight 1 gives the scroll view all height left under the header;
        // fillViewport stretches the column to at least that height.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setFillViewport(true);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(8),
                DisplayUtils.dp(16), DisplayUtils.dp(16));
        scrollView.addView(contentLayout);
        main.addView(scrollView);
        rootLayout.addView(main);
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        PanelHeaderStyle.applyTo(header);

        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backBtn);
        backBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackTap();
            }
        });
        header.addView(backBtn);

        TextView title = new TextView(context);
        title.setText(R.string.roadbook_generate_picker_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18f));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        header.addView(title);
        return header;
    }

    private void rebuild() {
        if (contentLayout == null) return;
        contentLayout.removeAllViews();

        // The message replaces the rows, and the return keeps the loop from running.
        if (sources.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText(R.string.roadbook_generate_empty_message);
            empty.setTextColor(COLOR_TEXT_DIM);
            empty.setTextSize(DisplayUtils.sp(15f));
            empty.setTypeface(FontCache.getRegular(context));
            FontCache.applySharpRendering(empty);
            empty.setPadding(DisplayUtils.dp(4), DisplayUtils.dp(8), DisplayUtils.dp(4), DisplayUtils.dp(4));
            contentLayout.addView(empty);
            return;
        }

        // Each source adds a button and a 12dp spacer, including after the last, so three sources
        // give six children.
        for (int i = 0; i < sources.size(); i++) {
            // Copied per pass so each click lambda reports its own row rather than the final loop
            // value.
            final int index = i;
            contentLayout.addView(fullWidth(StandardButton.create(
                    context, sources.get(i), 0xFF00B4FF,
                    v -> {
                        if (listener != null) {
                            listener.onSourceSelected(index);
                        }
                    })));
            contentLayout.addView(spacer(12));
        }
    }

    private View spacer(int dp) {
        View v = new View(context);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dp(dp)));
        return v;
    }

    /**
     * Overwrites any layout params the button had and returns the same view, so it can wrap a
     * create call inside addView.
     */
    private View fullWidth(TextView view) {
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
