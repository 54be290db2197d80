package com.renvaren.dmdplayground.utils;

/**
 * 1-Euro filter (Casiez, Roussel, Vogel 2012): an adaptive low-pass filter for noisy
 * sensor values. The cut-off frequency rises with the speed of change, so the output is
 * smooth while the value holds still and still follows quick moves.
 * <p>
 * In angular mode the values are degrees on a circle: differences are taken across the
 * 0/360 wrap and the output is kept in [0, 360).
 */
public class OneEuroFilter {

    /** Cut-off (Hz) for the low-pass filter on the derivative. */
    private static final float DERIVATIVE_CUTOFF = 1.0f;

    private final float minCutoff;
    private final float beta;
    private final boolean angular;

    private boolean initialized = false;
    private float prevValue;
    private float prevDerivative;

    /**
     * @param minCutoff minimum cut-off frequency in Hz (lower = smoother at rest)
     * @param beta      speed coefficient (higher = less lag on fast moves)
     */
    public OneEuroFilter(float minCutoff, float beta) {
        this(minCutoff, beta, false);
    }

    /**
     * @param angular true for headings in degrees, filtered across the 0/360 wrap
     */
    public OneEuroFilter(float minCutoff, float beta, boolean angular) {
        this.minCutoff = minCutoff;
        this.beta = beta;
        this.angular = angular;
    }

    /**
     * Filters one sample.
     *
     * @param value the raw value (degrees in angular mode)
     * @param dt    seconds since the previous sample. The first sample after construction
     *              or {@link #reset()} is passed through unchanged; a dt of 0 or less after
     *              that keeps the previous output.
     * @return the filtered value
     */
    public float filter(float value, float dt) {
        if (!initialized) {
            initialized = true;
            prevValue = angular ? normalize(value) : value;
            prevDerivative = 0f;
            return prevValue;
        }
        if (dt <= 0f) return prevValue;

        float delta = value - prevValue;
        if (angular) delta = wrap(delta);

        // Smoothed rate of change, which sets the cut-off for the value itself.
        float derivative = delta / dt;
        float aD = alpha(DERIVATIVE_CUTOFF, dt);
        prevDerivative = prevDerivative + aD * (derivative - prevDerivative);

        float cutoff = minCutoff + beta * Math.abs(prevDerivative);
        float a = alpha(cutoff, dt);
        float out = prevValue + a * delta;
        if (angular) out = normalize(out);
        prevValue = out;
        return out;
    }

    /** Forgets the history; the next sample is taken as it is. */
    public void reset() {
        initialized = false;
        prevDerivative = 0f;
    }

    /** Smoothing factor of a first-order low-pass at {@code cutoff} Hz for a step of {@code dt} s. */
    private static float alpha(float cutoff, float dt) {
        float tau = 1f / (2f * (float) Math.PI * cutoff);
        return 1f / (1f + tau / dt);
    }

    /** Maps a difference in degrees into [-180, 180]. */
    private static float wrap(float deg) {
        deg = deg % 360f;
        if (deg > 180f) deg -= 360f;
        else if (deg < -180f) deg += 360f;
        return deg;
    }

    /** Maps an angle in degrees into [0, 360). */
    private static float normalize(float deg) {
        deg = deg % 360f;
        if (deg < 0f) deg += 360f;
        // -0.00001 % 360 + 360 rounds to 360 in float.
        if (deg >= 360f) deg -= 360f;
        return deg;
    }
}
