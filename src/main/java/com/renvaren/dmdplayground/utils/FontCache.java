package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of loaded typefaces keyed by asset path, resolved through the user's persisted
 * FontPrefs family choice.
 */
public class FontCache {

    /** Asset paths of the bundled regular and bold fonts. */
    public static final String FONT_REGULAR = "fonts/apotek_comp.otf";
    public static final String FONT_BOLD = "fonts/microgrammanormal_bold.otf";

    /** Typeface cache keyed by asset path (plus axis settings for variable fonts). */
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Loads (or returns cached) the Typeface for the given asset path. If loading fails, the
     * bold asset falls back to a monospace Typeface and everything else to Typeface.DEFAULT.
     */
    public static synchronized Typeface get(String assetName, Context c) {
        // Cache hits return before any asset access; only successful loads are stored, so a
        // failing path is retried on every call.
        Typeface tf = cache.get(assetName);
        if (tf != null) return tf;
        try {
            tf = Typeface.createFromAsset(c.getAssets(), assetName);
            cache.put(assetName, tf);
            return tf;
        } catch (Exception e) {
            // The fallback Typeface is returned but never cached.
            if (FONT_BOLD.equals(assetName)) {
                return Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
            }
            return Typeface.DEFAULT;
        }
    }

    /**
     * Resolves the bold Typeface for the user's persisted family.
     */
    public static Typeface getBold(Context c) {
        return resolve(c, FontPrefs.getCurrentFamily(), true);
    }

    /**
     * Resolves the regular Typeface for the user's persisted family.
     */
    public static Typeface getRegular(Context c) {
        return resolve(c, FontPrefs.getCurrentFamily(), false);
    }

    /**
     * Preview / per-family lookup. Same routing as getBold/getRegular but with an explicit
     * family id. Unknown ids fall back to the default family.
     */
    public static Typeface getForFamily(Context c, String familyId, boolean bold) {
        return resolve(c, familyId, bold);
    }

    private static Typeface resolve(Context c, String familyId, boolean bold) {
        // Unknown or null family ids resolve to the default family's Spec inside FontPrefs.
        FontPrefs.Spec s = bold ? FontPrefs.boldSpec(familyId) : FontPrefs.regularSpec(familyId);
        // System specs bypass the asset cache entirely.
        if (s.isSystem()) {
            return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        }
        if (s.isVariable()) {
            return getVariable(s.asset, s.wght, s.wdth, c);
        }
        return get(s.asset, c);
    }

    /**
     * Loads (and caches) a variable-font instance with the given axis values using
     * Typeface.Builder.setFontVariationSettings. Falls back to the plain file load if the
     * builder returns null, and to get() on any exception. Cache key includes axis values so
     * distinct instances get distinct Typefaces.
     */
    public static synchronized Typeface getVariable(String assetName, int weight, int wdth,
                                                    Context c) {
        // A wdth of 0 omits the width axis: (700, 0) gives "'wght' 700", and (450, 140) gives
        // "'wght' 450, 'wdth' 140".
        String settings = "'wght' " + weight + (wdth > 0 ? ", 'wdth' " + wdth : "");
        // The "|" suffix keeps variable instances apart from get()'s plain-path entries for the
        // same file, e.g. "fonts/robotoflex.ttf|'wght' 700".
        String key = assetName + "|" + settings;
        Typeface tf = cache.get(key);
        if (tf != null) return tf;
        try {
            tf = new Typeface.Builder(c.getAssets(), assetName)
                    .setFontVariationSettings(settings).build();
            // A null build is replaced by the file's default instance, which is then cached under
            // the axis key.
            if (tf == null) tf = Typeface.createFromAsset(c.getAssets(), assetName);
            cache.put(key, tf);
            return tf;
        } catch (Exception e) {
            // get() locks the same class monitor, and the reentrant lock lets this nested call
            // proceed.
            return get(assetName, c);
        }
    }

    /**
     * Enables subpixel, linear and anti-aliased text rendering plus font hinting on the view.
     */
    public static void applySharpRendering(TextView tv) {
        if (tv == null) return;
        // The new flags are ORed onto the existing ones, so flags already set on the view are
        // kept.
        tv.setPaintFlags(tv.getPaintFlags()
                | Paint.SUBPIXEL_TEXT_FLAG
                | Paint.LINEAR_TEXT_FLAG
                | Paint.ANTI_ALIAS_FLAG);
        tv.getPaint().setHinting(Paint.HINTING_ON);
    }
}
