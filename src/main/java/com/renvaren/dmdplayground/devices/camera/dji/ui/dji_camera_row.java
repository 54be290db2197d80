/*
 * Builds one tappable list row for a DJI camera: a left column with an icon, the camera name and a
 * status line, and a custom-drawn record button on the right. The constructor loads theme colours,
 * then init builds every child view and ends with applyState, which reads the client once and sets
 * the status text, colours, battery, remaining time and button look. applyTheme reloads colours
 * and rebuilds the whole view tree, which also re-reads the client state. Row taps go to the
 * Callback, while record-button taps go straight to the client's toggleRecording.
 */
package com.renvaren.dmdplayground.devices.camera.dji.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Row for a saved DJI camera: name, connection status, battery and
 * remaining record time, plus a record button on the right. Tapping the
 * row is forwarded to the {@link Callback}.
 */
public class dji_camera_row extends LinearLayout implements Themeable {

    /**
     * Receives row taps; the record button does not forward through it.
     */
    public interface Callback {
        void onRowTap();
    }

    /**
     * Status colours shared by the status text, the battery thresholds and the record button fill,
     * so they stay fixed across themes.
     */
    private static final int COLOR_OK        = 0xFF4CAF50;
    private static final int COLOR_WARN      = 0xFFFFC107;
    private static final int COLOR_OFFLINE   = 0xFFFF9800;
    private static final int COLOR_RECORDING = 0xFFFF3B30;

    // Theme-aware colors (loaded in loadThemeColors)
    private int COLOR_PANEL_BG, COLOR_PANEL_GRADIENT, COLOR_PANEL_STROKE;
    private int COLOR_TEXT, COLOR_TEXT_DIM;

    /**
     * Must run before init, because init copies these fields into drawables and text views; the
     * constructor and applyTheme both call it first.
     */
    private void loadThemeColors() {
        COLOR_PANEL_BG       = AppTheme.dyn(0xFF0F1220, AppTheme.surface());
        COLOR_PANEL_GRADIENT = AppTheme.dyn(0xFF141830, AppTheme.surfaceVariant());
        COLOR_PANEL_STROKE   = AppTheme.dyn(0xFF2A2F45, AppTheme.border());
        COLOR_TEXT           = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM       = AppTheme.dyn(0xFF8A95B5, AppTheme.textMuted());
    }

    /**
     * May be null; every read below checks for null and falls back to an idle, unknown state.
     */
    private final DjiCameraClient client;
    private final String cameraName;

    private TextView nameView;
    private TextView statusView;
    private TextView batteryView;
    private TextView batteryDot;
    private TextView timeView;
    private TextView timeDot;
    private RecordButton recordButton;

    private Callback callback;

    /**
     * Field assignment and colour loading must come before init, which reads cameraName, client
     * and the colour fields.
     */
    public dji_camera_row(Context context, DjiCameraClient client, String cameraName) {
        super(context);
        this.client = client;
        this.cameraName = cameraName != null ? cameraName : "DJI Camera";
        loadThemeColors();
        init(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void applyTheme() {
        loadThemeColors();
        // Clears the old children first, because init adds a fresh set and would otherwise stack a
        // second row beside the first.
        removeAllViews();
        init(getContext());
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(DisplayUtils.dp(14), DisplayUtils.dp(12),
                   DisplayUtils.dp(14), DisplayUtils.dp(12));
        GradientDrawable bg = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{COLOR_PANEL_GRADIENT, COLOR_PANEL_BG});
        bg.setStroke(DisplayUtils.dp(1), COLOR_PANEL_STROKE);
        bg.setCornerRadius(DisplayUtils.dp(16));
        setBackground(bg);

        setClickable(true);
        // The callback is read when the click happens, so setCallback can be called after
        // construction.
        setOnClickListener(v -> { if (callback != null) callback.onRowTap(); });
        DisplayUtils.applyTapFeedback(this);

        LinearLayout left = new LinearLayout(context);
        left.setOrientation(VERTICAL);
        // Zero width with weight 1 lets the left column take all the space left over by the fixed
        // 56dp record button.
        left.setLayoutParams(new LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Line 1 — camera name with a generic video icon prefix.
        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = new TextView(context);
        icon.setText("🎥");
        icon.setTextSize(DisplayUtils.sp(22));
        icon.setPadding(0, 0, DisplayUtils.dp(10), 0);
        nameRow.addView(icon);
        nameView = new TextView(context);
        nameView.setText(cameraName);
        nameView.setTextColor(COLOR_TEXT);
        nameView.setTextSize(DisplayUtils.sp(16));
        nameView.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(nameView);
        // One line with an end ellipsis keeps a long name from pushing the status line or the
        // button.
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(nameView);
        left.addView(nameRow);

        // Line 2 — status + battery + remaining time, all on one row.
        LinearLayout statusRow = new LinearLayout(context);
        statusRow.setOrientation(HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams statusLp = new LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.setMargins(DisplayUtils.dp(32), DisplayUtils.dp(2), 0, 0);  // align under the name
        statusRow.setLayoutParams(statusLp);

        statusView = new TextView(context);
        statusView.setTextSize(DisplayUtils.sp(15));
        statusView.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(statusView);
        statusRow.addView(statusView);

        // Each dot separator is shown or hidden together with the value after it, so no separator
        // is left dangling.
        batteryDot = makeDot(context);
        statusRow.addView(batteryDot);
        batteryView = new TextView(context);
        batteryView.setTextSize(DisplayUtils.sp(15));
        batteryView.setTextColor(COLOR_TEXT_DIM);
        batteryView.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(batteryView);
        statusRow.addView(batteryView);

        timeDot = makeDot(context);
        statusRow.addView(timeDot);
        timeView = new TextView(context);
        timeView.setTextSize(DisplayUtils.sp(15));
        timeView.setTextColor(COLOR_TEXT_DIM);
        timeView.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(timeView);
        statusRow.addView(timeView);

        left.addView(statusRow);
        addView(left);

        // Record button: a ring with a filled dot when idle and a filled
        // square when recording.
        recordButton = new RecordButton(context, COLOR_TEXT);
        int btnSize = DisplayUtils.dp(56);
        LayoutParams btnLp = new LayoutParams(btnSize, btnSize);
        recordButton.setLayoutParams(btnLp);
        recordButton.setOnClickListener(v -> {
            // With no client, the tap is ignored and the button only shows the press feedback.
            if (client == null) return;
            client.toggleRecording();
        });
        addView(recordButton);

        // Runs last, because it writes to statusView, batteryView, timeView and recordButton,
        // which exist only after the lines above.
        applyState();
    }

    /** Re-read the client state and update every element. */
    private void applyState() {
        // A null client yields not recording and IDLE; IDLE is neither ready nor connecting, so
        // the row shows disconnected.
        boolean recording = (client != null && client.isRecording());
        DjiCameraClient.State st = (client != null)
            ? client.getState() : DjiCameraClient.State.IDLE;
        boolean ready = (st == DjiCameraClient.State.READY);
        boolean connecting = (st == DjiCameraClient.State.CONNECTING
                          || st == DjiCameraClient.State.HANDSHAKING);

        // Status text and colour: waking, recording, idle, disconnected
        // or connecting.
        int statusRes;
        int statusColor;
        // Checked first, so waking wins over every connection state, even READY while recording.
        if (client != null && client.isWaking()) {
            statusRes = R.string.devices_camera_status_waking;
            statusColor = COLOR_WARN;
        } else if (ready && recording) {
            statusRes = R.string.devices_dji_status_recording;
            statusColor = COLOR_RECORDING;
        } else if (ready) {
            statusRes = R.string.devices_dji_status_idle;
            statusColor = COLOR_OK;
        } else if (!connecting) {
            statusRes = R.string.devices_dji_status_disconnected;
            statusColor = COLOR_OFFLINE;
        } else {
            statusRes = R.string.devices_dji_status_connecting;
            statusColor = COLOR_WARN;
        }
        statusView.setText(statusRes);
        statusView.setTextColor(statusColor);

        // Battery + time. Battery percent only shown when READY and known.
        // Remaining recording time only shown when READY and > 0;
        // otherwise hidden together with its dot.
        int batt = (client != null) ? client.getBatteryPercent() : -1;
        // A negative percent means unknown and hides the value. Otherwise 15 or below uses the
        // recording colour, 16 to 30 the warning colour and 31 or above the dim text colour; for
        // example 30 shows "30%" in the warning colour.
        if (ready && batt >= 0) {
            batteryView.setText(batt + "%");
            batteryView.setTextColor(batt <= 15 ? COLOR_RECORDING
                                  : batt <= 30 ? COLOR_WARN
                                  : COLOR_TEXT_DIM);
            batteryView.setVisibility(View.VISIBLE);
            batteryDot.setVisibility(View.VISIBLE);
        } else {
            batteryView.setVisibility(View.GONE);
            batteryDot.setVisibility(View.GONE);
        }

        int remainSec = (client != null) ? client.getRemainRecordTimeSeconds() : -1;
        // Zero or a negative value hides the time; for example 125 seconds shows "2m".
        if (ready && remainSec > 0) {
            timeView.setText(formatRemainTime(remainSec));
            timeView.setVisibility(View.VISIBLE);
            timeDot.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
            timeDot.setVisibility(View.GONE);
        }

        // Record button — enabled only when READY, square while recording.
        recordButton.setMode(ready, recording);
    }

    /**
     * Uses COLOR_TEXT_DIM, so the dots follow the theme only when init is rerun.
     */
    private TextView makeDot(Context ctx) {
        TextView dot = new TextView(ctx);
        dot.setText(" · ");
        dot.setTextColor(COLOR_TEXT_DIM);
        dot.setTextSize(DisplayUtils.sp(15));
        return dot;
    }

    /** Format a remaining-record-time in seconds into a compact form.
     *  Under 60s shows "<1m". */
    private static String formatRemainTime(int seconds) {
        // Whole minutes are cut off, not rounded: 59 gives "<1m", 119 gives "1m", and 3725 gives
        // 62 minutes, which is "1h 2m".
        if (seconds < 60) return "<1m";
        int mins = seconds / 60;
        if (mins < 60) return mins + "m";
        int hours = mins / 60;
        int remMin = mins % 60;
        return hours + "h " + remMin + "m";
    }

    /** Record button drawn as a shutter: outline ring with a filled dot
     *  when idle, filled square when recording, faded when disabled. */
    private static final class RecordButton extends View {
        /**
         * Paint and rectangle are created once and reused, so onDraw allocates nothing on each
         * frame.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF tmp = new RectF();
        private boolean enabledMode = false;
        private boolean recording = false;
        private final int ringRgb;

        RecordButton(Context ctx, int ringRgb) {
            super(ctx);
            // Drops the alpha byte so onDraw can OR in full or partial opacity depending on the
            // mode.
            this.ringRgb = ringRgb & 0x00FFFFFF;
            setClickable(true);
            DisplayUtils.applyTapFeedback(this);
        }

        void setMode(boolean enabled, boolean recording) {
            this.enabledMode = enabled;
            this.recording = recording;
            // invalidate schedules a redraw so the new mode shows without a layout pass.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            // Insetting by the stroke width keeps the 2dp ring, which is centred on the circle's
            // edge, inside the view; a 56dp button gives a 26dp radius.
            float r  = Math.min(w, h) / 2f - DisplayUtils.dp(2);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(DisplayUtils.dp(2));
            // Full alpha when enabled, a lower alpha when not, with the ring's own RGB kept either
            // way.
            p.setColor((enabledMode ? 0xFF000000 : 0x66000000) | ringRgb);
            canvas.drawCircle(cx, cy, r, p);

            p.setStyle(Paint.Style.FILL);
            // The disabled fill has the same RGB as COLOR_RECORDING but a lower alpha.
            p.setColor(enabledMode ? COLOR_RECORDING : 0x55FF3B30);
            if (recording) {
                // The square's side is 0.9 of the ring radius, about 23.4dp for a 56dp button,
                // with 3dp rounded corners.
                float s = r * 0.9f;
                tmp.set(cx - s/2, cy - s/2, cx + s/2, cy + s/2);
                float rad = DisplayUtils.dp(3);
                canvas.drawRoundRect(tmp, rad, rad, p);
            } else {
                // The idle dot leaves a 5dp gap inside the ring's centre line; for a 56dp button
                // its radius is 21dp.
                canvas.drawCircle(cx, cy, r - DisplayUtils.dp(5), p);
            }
        }
    }
}
