package com.renvaren.dmdplayground.devices.fuel;

import android.graphics.Color;

/**
 * Pure helpers for mapping the fuel-remaining fraction to a semantic colour and a small
 * gradient palette suitable for the device screen background.
 *
 * <p>The thresholds:
 * <ul>
 *   <li>{@code fraction <= 0.25f}  → red</li>
 *   <li>{@code 0.25 < fraction < 0.50} → red → amber blend</li>
 *   <li>{@code 0.50 ≤ fraction < 0.75} → amber → green blend</li>
 *   <li>{@code fraction >= 0.75}    → green</li>
 * </ul></p>
 */
public final class FuelLevelStyle {

    // Strong saturated colours used for the level accent.
    private static final int LOW    = 0xFFFF3B30; // red
    private static final int MID    = 0xFFFFC107; // amber
    private static final int HIGH   = 0xFF4CAF50; // green

    // Gradient bases for dark theme panels.
    private static final int DARK_BASE   = 0xFF0D121C;
    private static final int DARK_BASE_2 = 0xFF10151F;

    // Pale gradient bases for light theme panels.
    private static final int LIGHT_BASE   = 0xFFEDF1F7;
    private static final int LIGHT_BASE_2 = 0xFFF6F8FC;

    private FuelLevelStyle() {}

    /**
     * Saturated status colour for the level.
     */
    public static int levelColor(float fraction) {
        // Example: fraction 0.6 gives t = 0.4, moving from amber towards green.
        if (fraction <= 0.25f) return LOW;
        if (fraction < 0.50f)  return lerp(LOW,  MID,  (fraction - 0.25f) / 0.25f);
        if (fraction < 0.75f)  return lerp(MID,  HIGH, (fraction - 0.50f) / 0.25f);
        return HIGH;
    }

    /**
     * Builds a 3-stop TL-BR gradient palette for the screen background.
     *
     * <p>When {@code treated}, the level tint is mixed into a neutral panel base so the
     * gradient reads as a hint of the state (red / amber / green); otherwise a neutral
     * gradient is returned.</p>
     *
     * @param isLight if true, blend the tint into a light panel base instead of a dark one.
     * @return three ARGB colours, suitable for {@code new GradientDrawable(... colors)}.
     */
    public static int[] backgroundGradient(float fraction, boolean treated, boolean isLight) {
        // A higher baseAmount means less tint, so the first stop carries the most tint and the
        // last the least. In the dark branch c1 keeps 28% tint and c3 only 7%.
        if (isLight) {
            if (!treated) {
                return new int[] { 0xFFFDFEFF, LIGHT_BASE_2, LIGHT_BASE };
            }
            int tint = levelColor(fraction);
            int c1 = blend(tint, 0xFFFFFFFF, 0.74f);
            int c2 = blend(tint, 0xFFFFFFFF, 0.85f);
            int c3 = blend(tint, LIGHT_BASE,  0.82f);
            return new int[] { c1, c2, c3 };
        }

        if (!treated) {
            return new int[] { 0xFF141B28, DARK_BASE_2, DARK_BASE };
        }
        int tint = levelColor(fraction);
        int c1 = blend(tint, DARK_BASE_2, 0.72f);
        int c2 = blend(tint, DARK_BASE,   0.84f);
        int c3 = blend(tint, DARK_BASE,   0.93f);
        return new int[] { c1, c2, c3 };
    }

    /** Mix {@code tint} into {@code base} by folding {@code baseAmount} of base over tint. */
    private static int blend(int tint, int base, float baseAmount) {
        // baseAmount 0 returns the tint and 1 returns the base.
        return lerp(tint, base, baseAmount);
    }

    public static int lerp(int c1, int c2, float t) {
        // Clamping keeps every channel within 0..255 for Color.argb. The int cast truncates, e.g.
        // green from LOW to MID at t = 0.5 is 59 + 0.5 * 134 = 126.
        if (t < 0f) t = 0f;
        if (t > 1f) t = 1f;
        int a = (int) (Color.alpha(c1) + t * (Color.alpha(c2) - Color.alpha(c1)));
        int r = (int) (Color.red(c1)   + t * (Color.red(c2)   - Color.red(c1)));
        int g = (int) (Color.green(c1) + t * (Color.green(c2) - Color.green(c1)));
        int b = (int) (Color.blue(c1)  + t * (Color.blue(c2)  - Color.blue(c1)));
        return Color.argb(a, r, g, b);
    }
}
