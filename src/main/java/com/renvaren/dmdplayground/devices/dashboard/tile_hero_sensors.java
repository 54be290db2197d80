/*
 * Draws an attitude tile: a nested view listens to orientation sensors while it is attached to a
 * window, turns each event into heading, pitch and roll, smooths them, and repaints. Sensor
 * callbacks write three filtered angle fields that onDraw reads, drawing a clipped circular
 * horizon on the left and three text readouts on the right. Each attach resets the filters, the
 * event timestamp and the tilt frame before sensors are registered, so smoothing restarts whenever
 * the view comes back. Detaching unregisters the listener, and repaints are requested only while
 * the view reports itself visible.
 */
package com.renvaren.dmdplayground.devices.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.OneEuroFilter;
import com.renvaren.dmdplayground.utils.VehicleTiltFrame;

import java.util.Locale;

/**
 * Artificial-horizon attitude indicator built from the rotation-vector sensor,
 * falling back to accelerometer + magnetometer when it is missing.
 * Pitch, roll and heading each pass through a {@link OneEuroFilter}; a
 * {@link VehicleTiltFrame} captured from the gravity row of the rotation matrix
 * gives pitch and lean relative to the mounting position. Colors come from the
 * tile palette; redraws only while it's actually on screen
 * ({@link HorizonView#onVisibilityAggregated}).
 */
class tile_hero_sensors extends DashboardTile {

    private final HorizonView horizon;

    tile_hero_sensors(Context context) {
        super(context, R.string.dashboard_sensors_title);
        horizon = new HorizonView(context);
        // The horizon view fills the whole tile body.
        getBody().addView(horizon, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // onDraw reads the accent and text colors on every pass, so a redraw is enough to show the
        // new theme.
        if (horizon != null) horizon.invalidate();
    }

    private static class HorizonView extends View implements SensorEventListener {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF tmp = new RectF();
        private final Path clipPath = new Path();

        private SensorManager sensorMgr;
        private Sensor rotationVector, accelerometer, magnetometer;
        private boolean useRotationVector;
        /**
         * gravity and geomagnetic keep the latest reading from each fallback sensor, because
         * getRotationMatrix needs both and they arrive in separate events.
         */
        private final float[] gravity = new float[3];
        private final float[] geomagnetic = new float[3];
        /**
         * Row-major 3x3 matrix; indices 6, 7 and 8 form its third row, the gravity row passed to
         * the tilt frame.
         */
        private final float[] rotationMatrix = new float[9];
        private final float[] orientation = new float[3];

        private final VehicleTiltFrame frame = new VehicleTiltFrame();
        private final OneEuroFilter headingFilter = new OneEuroFilter(0.4f, 0.01f, true);
        private final OneEuroFilter pitchFilter = new OneEuroFilter(0.4f, 0.01f);
        private final OneEuroFilter rollFilter = new OneEuroFilter(0.4f, 0.01f);
        /**
         * Zero means no earlier event, so the first event after an attach gets a time step of 0.
         */
        private long lastNanos = 0;

        /**
         * Filtered angles in degrees, written by onSensorChanged and read by the draw methods.
         */
        private float pitch = 0, roll = 0, heading = 0;
        /**
         * Starts true so events that arrive before the first visibility callback still trigger
         * repaints.
         */
        private boolean visible = true;

        HorizonView(Context context) {
            super(context);
            textPaint.setTypeface(FontCache.getBold(context));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Clears state from any earlier attachment so old samples and timestamps don't bleed
            // into the new session.
            headingFilter.reset();
            pitchFilter.reset();
            rollFilter.reset();
            lastNanos = 0;
            frame.load(getContext());

            sensorMgr = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorMgr != null) {
                rotationVector = sensorMgr.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                // When the rotation-vector sensor exists, only it is registered and the fallback
                // sensors stay unused.
                if (rotationVector != null) {
                    sensorMgr.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_GAME);
                    useRotationVector = true;
                } else {
                    accelerometer = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    magnetometer = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    // Each fallback sensor is registered only if the device has it.
                    if (accelerometer != null)
                        sensorMgr.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                    if (magnetometer != null)
                        sensorMgr.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Unregisters this listener from every sensor it was registered with.
            if (sensorMgr != null) sensorMgr.unregisterListener(this);
            super.onDetachedFromWindow();
        }

        @Override
        public void onVisibilityAggregated(boolean isVisible) {
            super.onVisibilityAggregated(isVisible);
            visible = isVisible;
            // Repaints at once on becoming visible, because angle updates made while hidden did
            // not invalidate.
            if (visible) invalidate();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (useRotationVector) {
                // In rotation-vector mode any other sensor type is ignored.
                if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            } else {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                    System.arraycopy(event.values, 0, gravity, 0, 3);
                else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                    System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                // When getRotationMatrix cannot build a matrix from the current readings it
                // returns false, and the event is dropped without touching the angles.
                if (!SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) return;
            }

            SensorManager.getOrientation(rotationMatrix, orientation);
            float headingRaw = (float) Math.toDegrees(orientation[0]);
            // Azimuth comes back in radians, from -π to π, so degrees run from -180 to 180;
            // negatives are shifted into 0..360, e.g. -90 becomes 270.
            if (headingRaw < 0) headingRaw += 360;

            // The first usable event after the frame is loaded sets the reference orientation, so
            // pitch and lean are measured against that pose.
            if (!frame.isCaptured()) frame.capture(rotationMatrix[6], rotationMatrix[7], rotationMatrix[8]);
            float pitchRaw = frame.pitchDeg(rotationMatrix[6], rotationMatrix[7], rotationMatrix[8]);
            float rollRaw = frame.leanDeg(rotationMatrix[6], rotationMatrix[7], rotationMatrix[8]);

            float deltaTime = 0f;
            if (lastNanos != 0) {
                // Seconds since the previous event, clamped to 1–100 ms: a 16,666,667 ns gap gives
                // about 0.0167 s, while a 2 s gap after a pause is cut to 0.1 s.
                deltaTime = Math.max(1e-3f, Math.min(1e-1f, (event.timestamp - lastNanos) * 1e-9f));
            }
            lastNanos = event.timestamp;

            heading = headingFilter.filter(headingRaw, deltaTime);
            pitch = pitchFilter.filter(pitchRaw, deltaTime);
            roll = rollFilter.filter(rollRaw, deltaTime);
            if (visible) invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // Skips drawing before layout has given the view a size.
            if (width <= 0 || height <= 0) return;

            // The horizon takes the left 55% of the width: a 400 px view gives a 220 px horizon,
            // with the readouts starting 8 dp to its right.
            int horizonWidth = (int) (width * 0.55f);
            float padding = DisplayUtils.dp(2);
            drawHorizon(canvas, padding, padding, horizonWidth, height - padding);
            drawReadouts(canvas, horizonWidth + DisplayUtils.dp(8), padding, width - padding, height - padding);
        }

        private void drawHorizon(Canvas canvas, float left, float top, float right, float bottom) {
            float cx = (left + right) / 2f;
            float cy = (top + bottom) / 2f;
            // Radius fits the shorter side of the horizon box, less 4 dp so the ring stays inside
            // it.
            float radius = Math.min(right - left, bottom - top) / 2f - DisplayUtils.dp(4);

            // The outer save holds the circular clip, and the inner save at the next step holds
            // the roll and pitch transform; the two restores below pop them in reverse order.
            canvas.save();
            clipPath.reset();
            clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);

            canvas.save();
            // The scene turns opposite to roll and shifts by pitch, e.g. radius 100 px and pitch
            // 10° move it 25 px down.
            canvas.rotate(-roll, cx, cy);
            canvas.translate(0, pitchToPx(pitch, radius));

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(cx, cy - radius * 3, cx, cy,
                    0xFF1E4E80, 0xFF2D6AA3, Shader.TileMode.CLAMP));
            // Sky and ground reach three to four radii out so they still cover the clip circle
            // after rotating and after the largest ladder offset of one radius.
            canvas.drawRect(cx - radius * 3, cy - radius * 4, cx + radius * 3, cy, paint);
            paint.setShader(new LinearGradient(cx, cy, cx, cy + radius * 3,
                    0xFF6B4423, 0xFF3A2510, Shader.TileMode.CLAMP));
            canvas.drawRect(cx - radius * 3, cy, cx + radius * 3, cy + radius * 4, paint);
            paint.setShader(null);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.dp(1.5f));
            paint.setColor(0xFFFFFFFF);
            canvas.drawLine(cx - radius * 3, cy, cx + radius * 3, cy, paint);

            paint.setStrokeWidth(DisplayUtils.dp(1));
            // Pitch ladder from -40° to +40° every 10°, skipping 0 where the horizon line is
            // drawn; y is cy minus the offset, so positive degrees sit above the horizon.
            for (int deg = -40; deg <= 40; deg += 10) {
                if (deg == 0) continue;
                float y = cy - pitchToPx(deg, radius);
                // Multiples of 20 get longer marks and a label; in Java -20 % 20 is 0, so negative
                // marks follow the same rule.
                float halfWidth = (deg % 20 == 0) ? radius * 0.5f : radius * 0.3f;
                canvas.drawLine(cx - halfWidth, y, cx + halfWidth, y, paint);
                if (deg % 20 == 0) {
                    textPaint.setTextSize(DisplayUtils.dp(10));
                    textPaint.setColor(0xC0FFFFFF);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    // Labels show the absolute angle, right-aligned 4 dp left of the mark.
                    canvas.drawText(String.valueOf(Math.abs(deg)), cx - halfWidth - DisplayUtils.dp(4),
                            y + DisplayUtils.dp(3), textPaint);
                }
            }
            canvas.restore();
            canvas.restore();

            // Drawn after both restores, so the ring, aircraft symbol and scale arc stay fixed
            // while the horizon moves.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.dp(2));
            paint.setColor(car_dashboard.colorAccent());
            canvas.drawCircle(cx, cy, radius, paint);

            paint.setStrokeWidth(DisplayUtils.dp(3));
            paint.setColor(0xFFFFD54F);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Aircraft symbol: wing segments from 0.2 to 0.55 radius on each side plus a center
            // dot, all drawn with round caps.
            canvas.drawLine(cx - radius * 0.55f, cy, cx - radius * 0.2f, cy, paint);
            canvas.drawLine(cx + radius * 0.2f, cy, cx + radius * 0.55f, cy, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, DisplayUtils.dp(3), paint);
            // The paint is shared, so the cap is set back to butt before later strokes.
            paint.setStrokeCap(Paint.Cap.BUTT);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.dp(1.5f));
            paint.setColor(0xB0FFFFFF);
            tmp.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // Canvas angles run clockwise from 3 o'clock, so 210° plus a 120° sweep gives an arc
            // over the top of the dial, centered at 270°.
            canvas.drawArc(tmp, 210, 120, false, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFD54F);
            canvas.save();
            // The pointer rotates with the roll transform, so its tip moves along the arc from the
            // top of the ring.
            canvas.rotate(-roll, cx, cy);
            Path indicator = new Path();
            indicator.moveTo(cx, cy - radius);
            indicator.lineTo(cx - DisplayUtils.dp(5), cy - radius + DisplayUtils.dp(8));
            indicator.lineTo(cx + DisplayUtils.dp(5), cy - radius + DisplayUtils.dp(8));
            indicator.close();
            canvas.drawPath(indicator, paint);
            canvas.restore();
        }

        private void drawReadouts(Canvas canvas, float left, float top, float right, float bottom) {
            // Three equal cells; the heading is truncated by the int cast and zero-padded, so 7.9
            // shows "007", while pitch and roll round with a sign, so 3.6 shows "+4".
            float cellHeight = (bottom - top) / 3f;
            String headingStr = String.format(Locale.US, "%03d°", (int) heading);
            drawReadoutCell(canvas, left, top, right, top + cellHeight, "HEADING", headingStr, car_dashboard.colorAccent());
            drawReadoutCell(canvas, left, top + cellHeight, right, top + 2 * cellHeight, "PITCH",
                    String.format(Locale.US, "%+.0f°", pitch), car_dashboard.colorText());
            drawReadoutCell(canvas, left, top + 2 * cellHeight, right, bottom, "ROLL",
                    String.format(Locale.US, "%+.0f°", roll), car_dashboard.colorText());
        }

        private void drawReadoutCell(Canvas canvas, float left, float top, float right, float bottom,
                                     String label, String value, int valueColor) {
            float cellCenterX = (left + right) / 2f;
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(DisplayUtils.dp(14));
            textPaint.setColor(textMuteColor());
            textPaint.setLetterSpacing(0.2f);
            Paint.FontMetrics labelMetrics = textPaint.getFontMetrics();
            // Subtracting half of ascent plus descent centers the label's glyphs near top + 13 dp
            // instead of placing its baseline there.
            canvas.drawText(label, cellCenterX, top + DisplayUtils.dp(18) - (labelMetrics.ascent + labelMetrics.descent) / 2f - DisplayUtils.dp(5), textPaint);
            // Letter spacing is cleared so the larger value text is drawn unspaced.
            textPaint.setLetterSpacing(0);
            textPaint.setTextSize(DisplayUtils.dp(32));
            textPaint.setColor(valueColor);
            Paint.FontMetrics valueMetrics = textPaint.getFontMetrics();
            // The value is centered 8 dp below the middle of the cell, using the same metric
            // offset.
            canvas.drawText(value, cellCenterX, (bottom + top) / 2f + DisplayUtils.dp(8) - (valueMetrics.ascent + valueMetrics.descent) / 2f, textPaint);
        }

        private static int textMuteColor() {
            return DashboardTile.textMuteColor();
        }

        // 40 degrees of pitch span the full radius.
        private float pitchToPx(float deg, float radius) {
            // Linear scale, e.g. 20° with a 100 px radius gives 50 px; negative degrees give
            // negative offsets.
            return deg * radius / 40f;
        }
    }
}
