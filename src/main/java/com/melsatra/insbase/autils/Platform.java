/*
 * Two static lookups of the system-on-chip, both read from android.os.Build and recomputed on
 * every call with no caching.
 */
package com.melsatra.insbase.autils;

import android.os.Build;

import java.util.Locale;

/**
 * The phone's system-on-chip.
 */
public final class Platform {

    /** SoC vendors as getSocVendor reports them. */
    public static final int SOC_UNKNOWN = 0;
    public static final int SOC_QUALCOMM = 1;
    public static final int SOC_HISILICON = 2;
    public static final int SOC_MEDIATEK = 3;
    public static final int SOC_EXYNOS = 4;

    private Platform() {
    }

    /**
     * The SoC vendor from Build.SOC_MANUFACTURER (Android 12 and later), or SOC_UNKNOWN.
     */
    public static int getSocVendor() {
        // SOC_MANUFACTURER exists only from API 31 (S), so older releases return here before
        // touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || Build.SOC_MANUFACTURER == null) {
            return SOC_UNKNOWN;
        }
        // Locale.ROOT keeps the lowercasing independent of the device language, so QTI becomes qti
        // everywhere. The first matching substring wins, so the order of the checks matters only
        // for a name that contains two vendors.
        String manufacturer = Build.SOC_MANUFACTURER.toLowerCase(Locale.ROOT);
        if (manufacturer.contains("qti") || manufacturer.contains("qualcomm")) {
            return SOC_QUALCOMM;
        } else if (manufacturer.contains("hisilicon")) {
            return SOC_HISILICON;
        } else if (manufacturer.contains("mediatek")) {
            return SOC_MEDIATEK;
        } else if (manufacturer.contains("samsung")) {
            return SOC_EXYNOS;
        }
        return SOC_UNKNOWN;
    }

    /**
     * The SoC model in upper case, e.g. "SM8350": Build.SOC_MODEL on Android 12 and later,
     * Build.HARDWARE before.
     */
    public static String getSocSerial() {
        String model = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.HARDWARE;
        // A null model becomes an empty string, so callers never receive null.
        return model == null ? "" : model.toUpperCase(Locale.ROOT);
    }
}
