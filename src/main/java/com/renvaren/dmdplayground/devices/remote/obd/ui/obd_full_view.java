/*
 * Builds a full-screen OBD screen: a header bar with a back button, a title and a connection
 * badge, above a grid of large sensor tiles laid out four per row. Each tile is bound to the PID
 * stored in ObdUserConfig for its slot of the FULL view and to the client's repository. A
 * connection listener registered on ObdClient recolors the badge as the link state changes, and
 * detach() removes it. A theme change reloads the colors and rebuilds the whole tree. Back and
 * tile taps go to the host's Listener.
 */
package com.renvaren.dmdplayground.devices.remote.obd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdUserConfig;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ObdConnectionListener;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Full-screen OBD tile grid.
 *
 * <p>Self-contained: builds its own root layout + header bar, listens to
 * {@link ObdClient} state for the connection status badge, and reads each
 * tile's PID from the {@link ObdUserConfig}. Tap dispatch is
 * surfaced via {@link Listener} so the host decides what to do.
 */
public class obd_full_view implements Themeable {

    /**
     * Callbacks for the host; both are skipped while no listener is set.
     */
    public interface Listener {
        /** Called when the back button is tapped. */
        void onBackTap();

        /** Called when the tile at {@code slotIndex} is tapped. */
        void onSlotTap(int slotIndex);
    }

    private final Context context;
    private final FrameLayout rootLayout;

    /**
     * Holds one horizontal row per four tiles; rebuildGrid clears and refills it, so it must exist
     * before that method runs.
     */
    private LinearLayout gridContainer;
    /**
     * Badge in the header that applyState rewrites; it is replaced each time the header is
     * rebuilt.
     */
    private TextView liveBadge;

    private final ObdClient client;
    private final ObdUserConfig config;
    private Listener listener;

    /**
     * Kept as a field so detach() can pass the same instance to removeConnectionListener.
     */
    private ObdConnectionListener connectionListener;

    /**
     * Colors must be loaded before buildContent, because the background, title and badge read them
     * as they are created.
     */
    public obd_full_view(Context context, ObdClient client, ObdUserConfig config) {
        this.context = context;
        this.client = client;
        this.config = config;

        loadThemeColors();
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setClickable(true);   // swallow stray touches
        rootLayout.setFocusable(true);

        buildContent();
    }

    private void buildContent() {
        // Clears the previous tree so applyTheme can call this again without stacking a second
        // header and grid.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(COLOR_BG);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout header = buildHeader();
        // The header stores its badge in its tag, so this picks up the TextView that buildHeader
        // just created.
        liveBadge = (TextView) header.getTag();
        content.addView(header);

        gridContainer = new LinearLayout(context);
        gridContainer.setOrientation(LinearLayout.VERTICAL);
        gridContainer.setPadding(
                DisplayUtils.dp(8), DisplayUtils.dp(4),
                DisplayUtils.dp(8), DisplayUtils.dp(8));
        // A height of 0 with weight 1 lets the grid take all the height left below the header.
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        gridContainer.setLayoutParams(gridParams);
        content.addView(gridContainer);

        rootLayout.addView(content);

        // Runs after gridContainer is assigned, since rebuildGrid writes into it.
        rebuildGrid();

        if (client != null) {
            // The lambda is created on the first build only and is reused on later rebuilds.
            if (connectionListener == null) {
                connectionListener = (state, msg) -> applyState(state);
            }
            client.addConnectionListener(connectionListener);
            // Sets the badge from the current state at once, without waiting for the next state
            // change.
            applyState(client.getState());
        }
    }

    /** Returns the root view to attach to a host container. */
    public View getView() { return rootLayout; }

    /** Unregisters the connection listener. Host should call on dispose. */
    public void detach() {
        // Does nothing when there is no client or no listener was ever created.
        if (client != null && connectionListener != null) {
            client.removeConnectionListener(connectionListener);
        }
    }

    /**
     * A null listener makes back and tile taps do nothing.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ===== Themeable =====

    private int COLOR_BG;
    private int COLOR_TEXT;
    private int COLOR_ACCENT;
    private int COLOR_OK;
    private int COLOR_MUTE;

    /**
     * Each color comes from AppTheme.dyn, given a fixed ARGB value and the matching theme color;
     * the results are cached in fields until the next applyTheme.
     */
    private void loadThemeColors() {
        COLOR_BG     = AppTheme.dyn(0xFF0B0F1A,               AppTheme.background());
        COLOR_TEXT   = AppTheme.dyn(Color.WHITE,              AppTheme.textPrimary());
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF,               AppTheme.accentText());
        COLOR_OK     = AppTheme.dyn(0xFF4CAF50,               AppTheme.ok());
        COLOR_MUTE   = AppTheme.dyn(0xFF5A6480,               AppTheme.textMuted());
    }

    /**
     * Reloads the colors first and then rebuilds everything, because views built earlier keep the
     * colors they were given.
     */
    @Override
    public void applyTheme() {
        loadThemeColors();
        buildContent();
    }

    // ===== Grid =====

    public void rebuildGrid() {
        // Drops the old tiles so that calling this again redraws every slot from the current
        // config.
        gridContainer.removeAllViews();
        ObdUserConfig.View kind = ObdUserConfig.View.FULL;
        // Rows round up. Say defaultCount is 10: 10 / 4 = 2.5, which gives 3 rows, and the last
        // row holds slots 8 and 9 and two spacers.
        int rows = (int) Math.ceil((float) kind.defaultCount / 4f);
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Weight 1 with a height of 0 gives every row an equal share of the grid's height.
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            for (int c = 0; c < 4; c++) {
                int index = r * 4 + c;
                // Slots past defaultCount get an empty View with the same weight and margins, so a
                // partial last row keeps the same column widths.
                if (index >= kind.defaultCount) {
                    View spacer = new View(context);
                    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                    sp.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4));
                    spacer.setLayoutParams(sp);
                    row.addView(spacer);
                    continue;
                }
                obd_sensor_tile tile = new obd_sensor_tile(context, obd_sensor_tile.Size.LARGE);
                // With no config the PID is null; with no client the repository is null; the tile
                // is bound either way.
                ObdPid pid = config != null ? config.get(kind, index) : null;
                tile.bind(pid, client == null ? null : client.getRepository());
                // A final copy of the loop index, so the lambda reports this tile's slot and not a
                // later value.
                final int slotIndex = index;
                tile.setListener(t -> {
                    if (listener != null) listener.onSlotTap(slotIndex);
                });
                // A width of 0 with weight 1 splits the row into four equal columns.
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                tp.setMargins(DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4), DisplayUtils.dp(4));
                tile.setLayoutParams(tp);
                row.addView(tile);
            }
            gridContainer.addView(row);
        }
    }

    private LinearLayout buildHeader() {
        LinearLayout bar = new LinearLayout(context);
        // PanelHeaderStyle sets up the bar's shared look before the children are added.
        PanelHeaderStyle.applyTo(bar);

        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(DisplayUtils.createBackIconLeft(context));
        PanelHeaderStyle.styleBackButton(backBtn);
        backBtn.setOnClickListener(v -> {
            if (listener != null) listener.onBackTap();
        });
        bar.addView(backBtn);

        TextView title = new TextView(context);
        title.setText(R.string.obd2_fullscreen_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(18f));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setPadding(DisplayUtils.dp(12), 0, 0, 0);
        // The title takes weight 1, which pushes the badge to the far end of the bar.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        title.setLayoutParams(lp);
        bar.addView(title);

        liveBadge = new TextView(context);
        // Starts in the no-link look; buildContent then calls applyState with the client's real
        // state when a client is present.
        liveBadge.setText(R.string.obd2_no_link);
        liveBadge.setTextColor(COLOR_MUTE);
        liveBadge.setTextSize(DisplayUtils.sp(14f));
        liveBadge.setTypeface(FontCache.getBold(context));
        liveBadge.setLetterSpacing(0.15f);
        FontCache.applySharpRendering(liveBadge);
        bar.addView(liveBadge);

        // Stash the badge so applyState can update it later.
        bar.setTag(liveBadge);
        // The badge is returned through the bar's tag, since the method can only return one view.
        return bar;
    }

    /**
     * Needs liveBadge to be set by buildHeader first, and runs both on the first build and from
     * the connection listener.
     */
    private void applyState(ObdConnectionListener.State state) {
        switch (state) {
            case READY:
                liveBadge.setText(R.string.obd2_live);
                liveBadge.setTextColor(COLOR_OK);
                break;
            case CONNECTING:
            // CONNECTING and INITIALIZING share the same accent "connecting" look.
            case INITIALIZING:
                liveBadge.setText(R.string.obd2_connecting);
                liveBadge.setTextColor(COLOR_ACCENT);
                break;
            case ERROR:
                liveBadge.setText(R.string.obd2_error);
                // The danger color is read from AppTheme on each call and is not cached with the
                // other colors.
                liveBadge.setTextColor(AppTheme.danger());
                break;
            // Any other state falls back to the muted no-link label.
            default:
                liveBadge.setText(R.string.obd2_no_link);
                liveBadge.setTextColor(COLOR_MUTE);
                break;
        }
    }

    private Drawable createBackArrow() {
        int size = DisplayUtils.dp(24);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float a = size * 0.3f;
        Path path = new Path();
        path.moveTo(cx + a * 0.5f, cy - a);
        path.lineTo(cx - a * 0.5f, cy);
        path.lineTo(cx + a * 0.5f, cy + a);
        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bmp);
    }
}
