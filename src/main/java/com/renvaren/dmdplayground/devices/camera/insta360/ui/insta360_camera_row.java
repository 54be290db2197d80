/*
 * Builds a horizontal summary row for an Insta360 camera client. The left column holds an icon,
 * the name and a status line (status, battery, mode, storage), and the right side holds a round
 * record button. The constructor and applyTheme both run init, which builds every child view from
 * scratch and ends with applyState. applyState reads the client's state, recording flag, battery,
 * mode and storage into text, colors and visibility. The record button toggles recording on the
 * client, and a tap anywhere else on the row goes to an optional Callback. The theme color fields
 * are read by init, so loadThemeColors must run before it.
 */
package com.renvaren.dmdplayground.devices.camera.insta360.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatra.sdkcamera.camera.model.CaptureMode;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.camera.insta360.Insta360CameraClient;
import com.renvaren.dmdplayground.devices.camera.insta360.Insta360Modes;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Camera summary row inside the devices stack.
 *
 * Layout:
 *   [icon] Name                           [○ record]
 *   Status · Battery · Mode · Storage
 */
public class insta360_camera_row extends LinearLayout implements Themeable {

    /**
     * Receives taps on the row body; with no callback set, those taps do nothing.
     */
    public interface Callback {
        void onRowTap();
    }

    /**
     * These status colors stay the same in every theme; COLOR_RECORDING also marks low battery and
     * fills the record button.
     */
    private static final int COLOR_RECORDING     = 0xFFFF3B30;
    private static final int COLOR_OK            = 0xFF4CAF50;
    private static final int COLOR_WARN          = 0xFFFFC107;
    private static final int COLOR_OFFLINE       = 0xFFFF9800;

    /**
     * Theme-dependent colors are not final because applyTheme reloads them before rebuilding the
     * views.
     */
    private int COLOR_PANEL_BG, COLOR_PANEL_GRADIENT, COLOR_PANEL_STROKE;
    private int COLOR_TEXT, COLOR_TEXT_DIM;

    private final Insta360CameraClient client;
    private final String cameraName;
    private Callback callback;

    private TextView nameView;
    private TextView statusView;
    private TextView batteryView;
    private TextView modeView;
    private TextView storageView;
    private TextView storageDot;     // separator before storage info — hidden when no storage line
    private RecordButton recordButton;

    public void setCallback(Callback cb) { this.callback = cb; }

    /**
     * Each color passes a fixed ARGB value together with the matching current AppTheme value to
     * AppTheme.dyn, and the result is stored in a field for init to use.
     */
    private void loadThemeColors() {
        COLOR_PANEL_BG       = AppTheme.dyn(0xFF0F1220, AppTheme.surface());
        COLOR_PANEL_GRADIENT = AppTheme.dyn(0xFF141830, AppTheme.surfaceVariant());
        COLOR_PANEL_STROKE   = AppTheme.dyn(0xFF2A2F45, AppTheme.border());
        COLOR_TEXT           = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM       = AppTheme.dyn(0xFF8A95B5, AppTheme.textMuted());
    }

    /**
     * The order matters here: colors are reloaded first because init bakes them into the new
     * views, and removeAllViews runs before init because init only appends children, so skipping
     * it would duplicate the whole row.
     */
    @Override public void applyTheme() {
        loadThemeColors();
        removeAllViews();
        init(getContext());
    }

    public insta360_camera_row(Context ctx, Insta360CameraClient client, String cameraName) {
        super(ctx);
        this.client = client;
        // A null name falls back to "Insta360", so nameView always gets text.
        this.cameraName = cameraName != null ? cameraName : "Insta360";
        // This must run before init; otherwise every themed color field is still 0 (fully
        // transparent) when the views are built.
        loadThemeColors();
        init(ctx);
    }

    private void init(Context ctx) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(DisplayUtils.dp(14), DisplayUtils.dp(12), DisplayUtils.dp(14), DisplayUtils.dp(12));

        // The background gradient runs from COLOR_PANEL_GRADIENT at the top to COLOR_PANEL_BG at
        // the bottom, with a 1dp stroke and 16dp corners.
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{COLOR_PANEL_GRADIENT, COLOR_PANEL_BG});
        bg.setStroke(DisplayUtils.dp(1), COLOR_PANEL_STROKE);
        bg.setCornerRadius(DisplayUtils.dp(16));
        setBackground(bg);
        setClickable(true);
        // The callback field is read at click time, so calling setCallback after construction
        // still takes effect.
        setOnClickListener(v -> { if (callback != null) callback.onRowTap(); });
        DisplayUtils.applyTapFeedback(this);

        // Left column — icon + name, then status row
        LinearLayout left = new LinearLayout(ctx);
        left.setOrientation(VERTICAL);
        // A width of 0 with weight 1 gives the left column all the space the fixed-size record
        // button leaves over.
        left.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout titleRow = new LinearLayout(ctx);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView iconView = new TextView(ctx);
        iconView.setText("\uD83D\uDCF7");
        iconView.setTextSize(DisplayUtils.sp(22));
        iconView.setPadding(0, 0, DisplayUtils.dp(10), 0);
        titleRow.addView(iconView);
        nameView = new TextView(ctx);
        nameView.setText(cameraName);
        nameView.setTextColor(COLOR_TEXT);
        nameView.setTextSize(DisplayUtils.sp(16));
        nameView.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(nameView);
        // The name is kept to one line and ellipsized at the end, so a long name cannot grow the
        // title row.
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(nameView);
        left.addView(titleRow);

        LinearLayout statusLine = new LinearLayout(ctx);
        statusLine.setOrientation(HORIZONTAL);
        statusLine.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams statusLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 32dp left margin indents the status line relative to the title row's left edge.
        statusLp.setMargins(DisplayUtils.dp(32), DisplayUtils.dp(2), 0, 0);
        statusLine.setLayoutParams(statusLp);

        statusView = new TextView(ctx);
        statusView.setTextSize(DisplayUtils.sp(15));
        statusView.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(statusView);
        statusLine.addView(statusView);

        TextView dot = new TextView(ctx);
        dot.setText(" \u00B7 ");
        dot.setTextColor(COLOR_TEXT_DIM);
        dot.setTextSize(DisplayUtils.sp(15));
        statusLine.addView(dot);

        batteryView = new TextView(ctx);
        batteryView.setTextSize(DisplayUtils.sp(15));
        batteryView.setTextColor(COLOR_TEXT_DIM);
        batteryView.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(batteryView);
        statusLine.addView(batteryView);

        TextView dot2 = new TextView(ctx);
        dot2.setText(" \u00B7 ");
        dot2.setTextColor(COLOR_TEXT_DIM);
        dot2.setTextSize(DisplayUtils.sp(15));
        statusLine.addView(dot2);

        modeView = new TextView(ctx);
        modeView.setTextSize(DisplayUtils.sp(15));
        modeView.setTextColor(COLOR_TEXT);
        modeView.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(modeView);
        statusLine.addView(modeView);

        // Storage — shown directly after mode, only when camera is READY and
        // we have a non-zero reading.
        storageDot = new TextView(ctx);
        storageDot.setText(" \u00B7 ");
        storageDot.setTextColor(COLOR_TEXT_DIM);
        storageDot.setTextSize(DisplayUtils.sp(15));
        // storageDot is kept in a field, unlike the other separators, so that applyState can hide
        // it together with storageView.
        statusLine.addView(storageDot);
        storageView = new TextView(ctx);
        storageView.setTextSize(DisplayUtils.sp(15));
        storageView.setTextColor(COLOR_TEXT_DIM);
        storageView.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(storageView);
        statusLine.addView(storageView);

        left.addView(statusLine);
        addView(left);

        // Right column — record button
        recordButton = new RecordButton(ctx, COLOR_TEXT);
        // The record button is a fixed 56dp square; RecordButton.onDraw sizes its ring from the
        // smaller side.
        int btnSize = DisplayUtils.dp(56);
        recordButton.setLayoutParams(new LayoutParams(btnSize, btnSize));
        // The click logs the client state and then toggles recording; a null client makes it a
        // no-op. The button itself does not call applyState after toggling.
        recordButton.setOnClickListener(v -> {
            Log.d("INSTA360-CLIENT",
                    "recordButton click — client=" + (client == null ? "null" : client.getState()));
            if (client == null) return;
            client.toggleRecording();
        });
        addView(recordButton);

        // Running applyState last means freshly built views show the client's current state right
        // away.
        applyState();
    }

    /** Pull current client state into the row's visuals. */
    private void applyState() {
        // A null client counts as IDLE, not recording, battery -1, mode null and storage 0. The
        // row then shows the disconnected status with battery, mode and storage hidden.
        boolean recording = client != null && client.isRecording();
        Insta360CameraClient.State s = client != null
                ? client.getState() : Insta360CameraClient.State.IDLE;
        boolean ready        = s == Insta360CameraClient.State.READY;
        boolean connecting   = s == Insta360CameraClient.State.CONNECTING;

        // Status text + colour. "Waking…" overrides the generic state while
        // the camera is waking.
        String status;
        int    statusColor;
        // The checks run in priority order: waking, ready and recording, ready, connecting,
        // otherwise disconnected. A recording flag while the client is not READY therefore never
        // shows the recording status.
        if (client != null && client.isWaking()) {
            status = getContext().getString(R.string.devices_camera_status_waking);
            statusColor = COLOR_WARN;
        } else if (ready && recording) {
            status = getContext().getString(R.string.devices_insta360_status_recording);
            statusColor = COLOR_RECORDING;
        } else if (ready) {
            status = getContext().getString(R.string.devices_insta360_status_idle);
            statusColor = COLOR_OK;
        } else if (connecting) {
            status = getContext().getString(R.string.devices_insta360_status_connecting);
            statusColor = COLOR_WARN;
        } else {
            status = getContext().getString(R.string.devices_insta360_status_disconnected);
            statusColor = COLOR_OFFLINE;
        }
        statusView.setText(status);
        statusView.setTextColor(statusColor);

        // Battery. Lightning bolt on the end when the camera reports
        // it is charging.
        int battery = client != null ? client.getBatteryPercent() : -1;
        // Examples: a reading of 12 is shown in COLOR_RECORDING, 25 in COLOR_WARN and 80 in dim
        // text. A charging camera at 42 shows "42%⚡".
        if (battery >= 0) {
            String label = battery + "%";
            if (client != null && client.isBatteryCharging()) {
                label += "\u26A1";
            }
            batteryView.setText(label);
            batteryView.setTextColor(battery <= 15 ? COLOR_RECORDING
                    : battery <= 30 ? COLOR_WARN
                    : COLOR_TEXT_DIM);
            batteryView.setVisibility(VISIBLE);
        } else {
            batteryView.setText("\u2014"); // em dash
            // A negative (unknown) battery reading shows a dash only when the client is READY and
            // is hidden otherwise.
            batteryView.setVisibility(ready ? VISIBLE : GONE);
        }

        // Mode (only shown for user-selectable modes). Normal recording with
        // HDR enabled gets its own HDR label.
        CaptureMode mode = client != null ? client.getCaptureMode() : null;
        // The HDR label applies only when HDR recording is enabled and the mode is exactly
        // RECORD_NORMAL; other modes keep their normal labels.
        boolean hdr = client != null && client.isHdrRecordEnabled()
                && mode == CaptureMode.RECORD_NORMAL;
        // A null mode, or one that Insta360Modes does not report as user-selectable, hides the
        // mode label entirely.
        if (mode != null && Insta360Modes.isUserSelectable(mode)) {
            String modeLabel = hdr
                    ? getContext().getString(R.string.devices_insta360_mode_record_normal_hdr)
                    : Insta360Modes.labelOf(getContext(), mode);
            modeView.setText(modeLabel);
            modeView.setVisibility(VISIBLE);
        } else {
            modeView.setVisibility(GONE);
        }

        // Storage free — shown after the mode. Hidden when not READY or no
        // reading yet.
        long storageFree = client != null ? client.getStorageFreeBytes() : 0L;
        // Storage needs READY and a positive byte count. storageView and storageDot are shown or
        // hidden together, so no separator is left trailing.
        if (ready && storageFree > 0) {
            storageView.setText(formatBytes(storageFree));
            storageView.setVisibility(VISIBLE);
            storageDot.setVisibility(VISIBLE);
        } else {
            storageView.setVisibility(GONE);
            storageDot.setVisibility(GONE);
        }

        // Record button drawn as active only when ready
        recordButton.setMode(ready, recording);
    }

    /**
     * Integer division rounds down. For example, 5368709120 bytes gives "5 GB", 1610612736 bytes
     * (1.5 GB) gives "1 GB", 524288000 bytes gives "500 MB", and anything below 1 MB gives "0 MB".
     */
    private static String formatBytes(long bytes) {
        long gb = bytes / (1024L * 1024 * 1024);
        if (gb >= 1) return gb + " GB";
        long mb = bytes / (1024L * 1024);
        return mb + " MB";
    }

    // ── Round record button ───────────────────────────────────────────────

    private static final class RecordButton extends View {
        /**
         * paint and rect are reused on every onDraw call instead of being created each frame.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int ringRgb;
        private final RectF rect = new RectF();
        private boolean enabledMode = false;
        private boolean recording = false;

        RecordButton(Context ctx, int textColor) {
            super(ctx);
            // The alpha is stripped from the text color so that onDraw can OR in its own alpha:
            // 0xFF when enabled and 0x66 when disabled.
            this.ringRgb = 0xFFFFFF & textColor;
            setClickable(true);
            DisplayUtils.applyTapFeedback(this);
        }

        /**
         * invalidate schedules a redraw so the new enabled and recording flags show up on the next
         * frame.
         */
        void setMode(boolean enabled, boolean recording) {
            this.enabledMode = enabled;
            this.recording = recording;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            // The radius is inset by the 2dp stroke width so the stroke, which is centered on the
            // circle, stays inside the view. For a 56dp button, ringR is 26dp.
            float ringR = Math.min(w, h) / 2f - DisplayUtils.dp(2);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.dp(2));
            paint.setColor(ringRgb | (enabledMode ? 0xFF000000 : 0x66000000));
            canvas.drawCircle(cx, cy, ringR, paint);

            paint.setStyle(Paint.Style.FILL);
            // When enabled, the fill uses the opaque recording red; otherwise it uses the same red
            // at alpha 0x55.
            paint.setColor(enabledMode ? COLOR_RECORDING : 0x55FF3B30);

            if (recording) {
                // While recording, a rounded square with sides of 0.9 × ringR is drawn (about
                // 23.4dp on a 56dp button) with 3dp corners. Otherwise a filled circle of radius
                // ringR minus 5dp (21dp) is drawn.
                float sq = ringR * 0.9f;
                rect.set(cx - sq / 2, cy - sq / 2, cx + sq / 2, cy + sq / 2);
                float rr = DisplayUtils.dp(3);
                canvas.drawRoundRect(rect, rr, rr, paint);
            } else {
                canvas.drawCircle(cx, cy, ringR - DisplayUtils.dp(5), paint);
            }
        }
    }
}
