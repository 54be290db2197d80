/*
 * Displays one GoPro camera as a rounded card: a text column with the name above an inline status,
 * battery, mode and remaining-time line, plus a round record button on the right. init builds the
 * view tree and ends with applyState, which reads the client's state, waking flag, recording flag,
 * battery, mode and remaining time once to set texts, colors and visibility. applyState runs only
 * from init, so the readouts reflect the client as of the last construction or applyTheme.
 * loadThemeColors must fill the color fields before init, because init bakes them into the
 * background, text views and record button.
 */
package com.renvaren.dmdplayground.devices.camera.gopro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.camera.gopro.GoproCameraClient;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/** A single GoPro BLE connection with a large red Rec button and state readouts. */
public class gopro_camera_row extends LinearLayout implements Themeable {

    public interface Callback {
        /** Row tapped. */
        void onRowTap();
    }

    /**
     * May be null. applyState and the record tap check it and fall back to IDLE, VIDEO and -1 for
     * unknown values.
     */
    private final GoproCameraClient client;
    private TextView statusView;
    private TextView timeDot;
    private RecordButton recordButton;
    private TextView nameView;
    private TextView batteryView;
    private TextView timeView;
    private TextView modeView;
    private final String cameraName;
    private Callback callback;

    /**
     * Refreshed by loadThemeColors. They are plain fields, not constants, so applyTheme can reload
     * them before rebuilding.
     */
    private int COLOR_PANEL_BG;
    private int COLOR_PANEL_GRADIENT;
    private int COLOR_PANEL_STROKE;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;

    // Status/record states remain fixed - they're semantic, not theme-swapped.
    private static final int COLOR_OK       = 0xFF4CAF50;  // green (ready)
    private static final int COLOR_WARN     = 0xFFFFC107;  // amber (connecting / waking)
    private static final int COLOR_OFFLINE  = 0xFFFF9800;  // orange
    private static final int COLOR_RECORDING = 0xFFFF3B30; // bright red (recording / low battery)

    private void loadThemeColors() {
        COLOR_PANEL_BG       = AppTheme.dyn(0xFF0F1220, AppTheme.surface());
        COLOR_PANEL_GRADIENT = AppTheme.dyn(0xFF141830, AppTheme.surfaceVariant());
        COLOR_PANEL_STROKE   = AppTheme.dyn(0xFF2A2F45, AppTheme.border());
        COLOR_TEXT           = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM       = AppTheme.dyn(0xFF8A95B5, AppTheme.textMuted());
    }

    public gopro_camera_row(@NonNull Context ctx,
                            GoproCameraClient client,
                            String cameraName) {
        super(ctx);
        this.client = client;
        this.cameraName = cameraName != null ? cameraName : "GoPro";
        // Colors must load before init, because init reads every COLOR_ field.
        loadThemeColors();
        init(ctx);
    }

    public void setCallback(Callback cb) { this.callback = cb; }

    /**
     * Rebuilds the whole subtree instead of recoloring views. Every view field is reassigned to a
     * new instance, and RecordButton copies COLOR_TEXT only in its constructor, so rebuilding is
     * how it gets the new ring color.
     */
    @Override public void applyTheme() {
        loadThemeColors();
        removeAllViews();
        init(getContext());
    }

    private void init(@NonNull Context ctx) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(DisplayUtils.dp(14), DisplayUtils.dp(12), DisplayUtils.dp(14), DisplayUtils.dp(12));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{COLOR_PANEL_GRADIENT, COLOR_PANEL_BG});
        bg.setStroke(DisplayUtils.dp(1), COLOR_PANEL_STROKE);
        bg.setCornerRadius(DisplayUtils.dp(16));
        setBackground(bg);
        setClickable(true);
        // The callback is read at tap time, so setCallback after construction still takes effect.
        setOnClickListener(v -> { if (callback != null) callback.onRowTap(); });
        DisplayUtils.applyTapFeedback(this);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(VERTICAL);
        // Zero width with weight 1 lets the text column take all width left after the fixed 56dp
        // button.
        LayoutParams colLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        col.setLayoutParams(colLp);

        // Row 0: icon + name
        LinearLayout row0 = new LinearLayout(ctx);
        row0.setOrientation(HORIZONTAL);
        row0.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = new TextView(ctx);
        icon.setText("\uD83C\uDFAC");
        icon.setTextSize(DisplayUtils.sp(22));
        icon.setPadding(0, 0, DisplayUtils.dp(10), 0);
        row0.addView(icon);
        nameView = new TextView(ctx);
        nameView.setText(cameraName);
        nameView.setTextColor(COLOR_TEXT);
        nameView.setTextSize(DisplayUtils.sp(16));
        nameView.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(nameView);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        row0.addView(nameView);
        col.addView(row0);

        // Row 1: status · batt · mode · remain-time, all inline
        LinearLayout row1 = new LinearLayout(ctx);
        row1.setOrientation(HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams batLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 32dp start margin indents the status line relative to the name row above it.
        batLp.setMargins(DisplayUtils.dp(32), DisplayUtils.dp(2), 0, 0);
        row1.setLayoutParams(batLp);
        statusView = new TextView(ctx);
        statusView.setTextSize(DisplayUtils.sp(15));
        statusView.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(statusView);
        row1.addView(statusView);
        TextView dot1 = new TextView(ctx);
        dot1.setText(" \u00B7 ");
        dot1.setTextColor(COLOR_TEXT_DIM);
        dot1.setTextSize(DisplayUtils.sp(15));
        row1.addView(dot1);
        batteryView = new TextView(ctx);
        batteryView.setTextSize(DisplayUtils.sp(15));
        batteryView.setTextColor(COLOR_TEXT_DIM);
        batteryView.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(batteryView);
        row1.addView(batteryView);
        TextView dot2 = new TextView(ctx);
        dot2.setText(" \u00B7 ");
        dot2.setTextColor(COLOR_TEXT_DIM);
        dot2.setTextSize(DisplayUtils.sp(15));
        row1.addView(dot2);
        modeView = new TextView(ctx);
        modeView.setTextSize(DisplayUtils.sp(15));
        modeView.setTextColor(COLOR_TEXT);
        modeView.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(modeView);
        row1.addView(modeView);
        // Small secondary dot + remaining-record-time label.
        // Uses COLOR_TEXT_DIM so it reads clearly secondary to the mode label.
        timeDot = new TextView(ctx);
        timeDot.setText(" \u00B7 ");
        timeDot.setTextColor(COLOR_TEXT_DIM);
        timeDot.setTextSize(DisplayUtils.sp(15));
        row1.addView(timeDot);
        timeView = new TextView(ctx);
        timeView.setTextSize(DisplayUtils.sp(15));
        timeView.setTextColor(COLOR_TEXT_DIM);
        timeView.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(timeView);
        row1.addView(timeView);
        col.addView(row1);

        addView(col);

        // Record button on the right
        recordButton = new RecordButton(ctx, COLOR_TEXT);
        LayoutParams rb = new LayoutParams(DisplayUtils.dp(56), DisplayUtils.dp(56));
        recordButton.setLayoutParams(rb);
        // The button stays clickable in every state. enabledMode only changes how it is drawn, and
        // the row does not refresh itself after toggling.
        recordButton.setOnClickListener(v -> {
            if (client == null) return;
            client.toggleRecording();
        });
        addView(recordButton);

        applyState();
    }

    /**
     * Status is picked by priority: waking, then ready and recording, ready, connecting or
     * handshaking, and everything else as disconnected. For example, isRecording() true while
     * CONNECTING shows connecting, because recording counts only when READY.
     */
    private void applyState() {
        final boolean recording = client != null && client.isRecording();
        final GoproCameraClient.State state = client != null ? client.getState()
                : GoproCameraClient.State.IDLE;
        final boolean ready = state == GoproCameraClient.State.READY;
        final boolean connecting = state == GoproCameraClient.State.CONNECTING
                || state == GoproCameraClient.State.HANDSHAKING;

        int statusRes;
        int statusColor;
        if (client != null && client.isWaking()) {
            statusRes = R.string.devices_camera_status_waking;
            statusColor = COLOR_WARN;
        } else if (ready && recording) {
            statusRes = R.string.devices_gopro_status_recording;
            statusColor = COLOR_RECORDING;
        } else if (ready) {
            statusRes = R.string.devices_gopro_status_idle;
            statusColor = COLOR_OK;
        } else if (connecting) {
            statusRes = R.string.devices_gopro_status_connecting;
            statusColor = COLOR_WARN;
        } else {
            statusRes = R.string.devices_gopro_status_disconnected;
            statusColor = COLOR_OFFLINE;
        }
        statusView.setText(statusRes);
        statusView.setTextColor(statusColor);

        // Battery: always visible once a value is known (red <=15, amber <=30, dim otherwise).
        // Without a value we show a dash while ready and hide it otherwise.
        int batt = client != null ? client.getBatteryPercent() : -1;
        if (batt >= 0) {
            batteryView.setText(batt + "%");
            int pctColor = batt <= 15 ? COLOR_RECORDING
                    : (batt <= 30 ? COLOR_WARN : COLOR_TEXT_DIM);
            batteryView.setTextColor(pctColor);
            batteryView.setVisibility(View.VISIBLE);
        } else {
            // Unknown battery shows the dash only while ready and collapses otherwise, so the
            // middle dot before it stays visible either way.
            batteryView.setText("\u2014");
            batteryView.setVisibility(ready ? View.VISIBLE : View.GONE);
        }

        // A null client shows video. The default branch maps any other Mode value to video as
        // well.
        GoproCameraClient.Mode m = client != null ? client.getMode() : GoproCameraClient.Mode.VIDEO;
        int modeRes;
        switch (m) {
            case PHOTO:      modeRes = R.string.devices_gopro_mode_photo; break;
            case TIMELAPSE:  modeRes = R.string.devices_gopro_mode_timelapse; break;
            case VIDEO:
            default:         modeRes = R.string.devices_gopro_mode_video; break;
        }
        modeView.setText(modeRes);

        // Remaining record time - "73m" / "2h 14m" / "<1m". Hidden when not ready
        // or when we have no value yet.
        int remainSec = client != null ? client.getRemainRecordTimeSeconds() : -1;
        // Zero or negative seconds count as no value, so both the label and its leading dot are
        // hidden together to avoid a dangling separator.
        if (ready && remainSec > 0) {
            timeView.setText(formatRemainTime(remainSec));
            timeView.setVisibility(View.VISIBLE);
            timeDot.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
            timeDot.setVisibility(View.GONE);
        }

        recordButton.setMode(ready, recording);
    }

    /** "73m" / "2h 14m" / "35h 59m". Below a minute reads "<1m" so it never misleads as 0. */
    private static String formatRemainTime(int sec) {
        // Integer division truncates. 59s gives "<1m", 3599s gives 59 min "59m", and 4440s gives
        // 74 min, which is 1h and 14 left over, "1h 14m".
        if (sec < 60) return "<1m";
        int totalMin = sec / 60;
        if (totalMin < 60) return totalMin + "m";
        int h = totalMin / 60;
        int m = totalMin % 60;
        return h + "h " + m + "m";
    }

    /** Custom record button: ring + filled circle (idle) or square (recording). */
    private static final class RecordButton extends View {
        /**
         * Only the RGB of the text color is stored, and onDraw ORs in its own alpha per state.
         */
        private final int ringRgb;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private boolean enabledMode = false;
        private boolean recording = false;

        RecordButton(@NonNull Context ctx, int textColor) {
            super(ctx);
            // Strip the alpha bits from COLOR_TEXT so we can substitute our own.
            this.ringRgb = textColor & 0x00FFFFFF;
            setClickable(true);
            DisplayUtils.applyTapFeedback(this);
        }

        void setMode(boolean enabled, boolean rec) {
            this.enabledMode = enabled;
            this.recording = rec;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            // Stays 2dp inside half the smaller side so the 2dp stroke, centered on the path, does
            // not clip at the view edge. A 56dp button gives a 26dp ring, a 21dp inner circle and
            // a 23.4dp square.
            float radius = Math.min(w, h) / 2f - DisplayUtils.dp(2);

            // Ring (same style in every state, but dimmer when disabled)
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.dp(2));
            // Full alpha when ready, 0x66 alpha otherwise, over the same RGB.
            paint.setColor(ringRgb | (enabledMode ? 0xFF000000 : 0x66000000));
            canvas.drawCircle(cx, cy, radius, paint);

            // Inner fill: filled circle when idle, filled square when recording
            paint.setStyle(Paint.Style.FILL);
            // The disabled fill keeps COLOR_RECORDING's RGB with alpha lowered to 0x55.
            paint.setColor(enabledMode ? COLOR_RECORDING : 0x55FF3B30);
            if (recording) {
                // The square's side is 0.9 of the ring radius, so it sits well inside the ring,
                // which marks the recording state.
                float side = radius * 0.9f;
                rect.set(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f);
                float corner = DisplayUtils.dp(3);
                canvas.drawRoundRect(rect, corner, corner, paint);
            } else {
                canvas.drawCircle(cx, cy, radius - DisplayUtils.dp(5), paint);
            }
        }
    }
}
