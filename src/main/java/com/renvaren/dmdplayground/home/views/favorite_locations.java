/*
 * Shows up to six favorite saved locations as tiles and passes the tapped one to the host. reload
 * reads the location store on a single worker thread, keeps the favorites in store order, and
 * posts the result to the main thread. Only the main thread replaces the favorites list and
 * rebuilds the tiles. buildContent is the one rebuild path for data, mode, configuration and theme
 * changes, drawing either a placeholder text or one weighted tile per favorite.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.HubLocationStore;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Favorite locations row of Home: tiles for the rider's favorite saved locations (the
 * {@link HubLocation#isFavorite() favorites} of the location store), newest first. A tap hands
 * the location to the host, which offers to navigate there.
 * <p>
 * The list is read from the store off the main thread on every {@link #onResume()}.
 * Normal mode shows the tiles side by side, tall mode stacks them.
 */
public class favorite_locations implements Themeable {

    public interface Listener {
        void onFavoriteLocationTap(HubLocation location);
    }

    /** Tiles that fit a Home row. */
    private static final int MAX_TILES = 6;
    /**
     * Icon edge in dp, the same in both modes.
     */
    private static final int ICON_DP = 28;

    private final Context context;
    /**
     * Results from the worker are posted here, so favorites and the views are only touched on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so overlapping reloads run one after another and their results post
     * in that order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LinearLayout rootLayout;
    /**
     * Created on the first reload, on the worker thread, and only used there.
     */
    private HubLocationStore store;
    private Listener listener;

    /**
     * Cached copy of the last read; rebuilds for mode, configuration or theme reuse it without
     * reading the store.
     */
    private final List<HubLocation> favorites = new ArrayList<>();
    private boolean tallMode = false;

    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_ACCENT;
    private int COLOR_TILE_BG;

    public favorite_locations(Context context) {
        this.context = context;
        loadThemeColors();
        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setPadding(dp(6), dp(6), dp(6), dp(6));
        // Builds the empty placeholder at once, and reload replaces it when the read finishes.
        buildContent();
        reload();
    }

    private void loadThemeColors() {
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xB3FFFFFF, AppTheme.textSecondary());
        COLOR_ACCENT = AppTheme.dyn(0xFFFFC107, AppTheme.accentText());
        COLOR_TILE_BG = AppTheme.dyn(0x1AFFFFFF, AppTheme.surfaceVariant());
    }

    public View getView() {
        return rootLayout;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ==================== LIFECYCLE ====================

    public void onResume() {
        reload();
    }

    public void onPause() {
        // Drops results already posted but not yet shown; a read still running on the worker posts
        // its result after this call.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Reads the favorites off the main thread and shows them. */
    public void reload() {
        try {
            executor.execute(() -> {
                if (store == null) store = new HubLocationStore(context.getApplicationContext());
                List<HubLocation> found = new ArrayList<>();
                // Keeps store order: with ten favorites only the first six found are kept, and the
                // loop stops as soon as six are in.
                for (HubLocation l : store.getAllLocations()) {
                    if (l.isFavorite()) found.add(l);
                    if (found.size() >= MAX_TILES) break;
                }
                // found is a fresh list handed over whole, so the worker never touches favorites.
                mainHandler.post(() -> {
                    favorites.clear();
                    favorites.addAll(found);
                    buildContent();
                });
            });
        } catch (RejectedExecutionException ignored) {
            // Shut down.
        }
    }

    // ==================== MODES ====================

    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds from the cached list without rereading the store, so new views pick up any
        // changed resources.
        buildContent();
    }

    public void setTallMode(boolean tall) {
        if (tallMode == tall) return;
        tallMode = tall;
        buildContent();
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        buildContent();
    }

    // ==================== BUILDING ====================

    private void buildContent() {
        rootLayout.removeAllViews();
        // Tall mode stacks the tiles vertically; normal mode puts them side by side.
        rootLayout.setOrientation(tallMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);

        // Also the state before the first read completes and when the store holds no favorites.
        if (favorites.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText("No favorite locations yet");
            empty.setTextColor(COLOR_TEXT_DIM);
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(16));
            empty.setTypeface(FontCache.getRegular(context));
            FontCache.applySharpRendering(empty);
            empty.setGravity(Gravity.CENTER);
            rootLayout.addView(empty, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }

        for (HubLocation loc : favorites) {
            rootLayout.addView(createTile(loc));
        }
    }

    private LinearLayout createTile(HubLocation loc) {
        LinearLayout tile = new LinearLayout(context);
        // A tile's orientation is the opposite of the row's: a stacked tile puts the icon beside
        // the text, a side-by-side tile puts it above.
        tile.setOrientation(tallMode ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(6), dp(6), dp(6), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setColor(COLOR_TILE_BG);
        tile.setBackground(bg);
        // Weight 1 along the row's axis splits the space equally, so three favorites each get a
        // third.
        LinearLayout.LayoutParams lp = tallMode
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        lp.setMargins(dp(3), dp(3), dp(3), dp(3));
        tile.setLayoutParams(lp);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_locations);
        // SRC_IN tints the drawable's shape with the accent color, ignoring its own colors.
        icon.setColorFilter(COLOR_ACCENT, PorterDuff.Mode.SRC_IN);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(ICON_DP), dp(ICON_DP));
        iconLp.setMargins(dp(2), dp(2), dp(4), dp(2));
        tile.addView(icon, iconLp);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(tallMode ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
        // In tall mode the text block takes the width left after the icon.
        tile.addView(texts, tallMode
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(context);
        title.setText(loc.getTitle());
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(15));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setGravity(tallMode ? Gravity.START : Gravity.CENTER);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);

        // Region if present, else country; with neither, the subtitle is left out.
        String where = !TextUtils.isEmpty(loc.getRegion()) ? loc.getRegion() : loc.getCountry();
        if (!TextUtils.isEmpty(where)) {
            TextView sub = new TextView(context);
            sub.setText(where);
            sub.setTextColor(COLOR_TEXT_DIM);
            sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.sp(13));
            sub.setTypeface(FontCache.getRegular(context));
            FontCache.applySharpRendering(sub);
            sub.setGravity(tallMode ? Gravity.START : Gravity.CENTER);
            sub.setMaxLines(1);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(sub);
        }

        tile.setClickable(true);
        tile.setOnClickListener(v -> {
            // loc is the object captured when the tile was built, from the list as it was then.
            if (listener != null) listener.onFavoriteLocationTap(loc);
        });
        DisplayUtils.applyTapFeedback(tile);
        return tile;
    }

    private static int dp(int v) {
        return DisplayUtils.dp(v);
    }
}
