package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persisted font-family preference + per-family file mapping.
 *
 * Each family registers a Regular Spec and a Bold Spec (callers call FontCache.getRegular /
 * FontCache.getBold). A Spec is either a static asset file, a variable font with axis values,
 * or the system Typeface.
 */
public class FontPrefs {

    /**
     * Renaming this file or key drops every stored choice, and users fall back to the default
     * family.
     */
    private static final String PREFS_NAME = "font_prefs";
    private static final String KEY_FAMILY = "font_family";

    /** Asset paths of the bundled regular and bold fonts. */
    private static final String DEFAULT_REGULAR = "fonts/apotek_comp.otf";
    /**
     * These strings must stay equal to FontCache.FONT_REGULAR and FONT_BOLD. FontCache's monospace
     * fallback matches on the bold path.
     */
    private static final String DEFAULT_BOLD = "fonts/microgrammanormal_bold.otf";

    /** Asset path of the Roboto Flex variable font. */
    public static final String ROBOTO_FLEX_ASSET  = "fonts/robotoflex.ttf";

    /**
     * This has the same value as FAMILY_DEFAULT.
     */
    public static final String DEFAULT_FAMILY = "default";

    // Family ids.
    public static final String FAMILY_DEFAULT = "default";
    public static final String FAMILY_MICROGRAMMA = "microgramma";
    public static final String FAMILY_SYSTEM = "system";
    public static final String FAMILY_INTER = "inter";
    public static final String FAMILY_MONTSERRAT = "montserrat";
    public static final String FAMILY_SOURCE_SANS_3 = "source_sans_3";
    public static final String FAMILY_ROBOTO = "roboto";
    public static final String FAMILY_LATO = "lato";
    public static final String FAMILY_NOTO_SANS = "noto_sans";
    public static final String FAMILY_CABIN = "cabin";
    public static final String FAMILY_BARLOW = "barlow";
    public static final String FAMILY_B612 = "b612";
    public static final String FAMILY_TEKO = "teko";
    public static final String FAMILY_ROBOTO_FLEX = "roboto_flex";

    /** All registered family ids, in registration order. */
    public static final String[] ALL_FAMILIES;

    /** Per-family asset spec. wght of 0 means "not variable" (static file). See FontCache. */
    static final class Spec {
        /**
         * A null asset makes isSystem() true, and resolve() then ignores wght and wdth.
         */
        final String asset;   // null => system Typeface (DEFAULT / DEFAULT_BOLD)
        final int wght;
        final int wdth;
        private Spec(String a, int w, int s) { asset = a; wght = w; wdth = s; }
        boolean isSystem() { return asset == null; }
        /**
         * A wght of 0 marks a static file. A wdth of 0 leaves the width axis out of the variation
         * settings.
         */
        boolean isVariable() { return wght > 0; }
        static Spec system()              { return new Spec(null, 0, 0); }
        static Spec stat(String assetPath) { return new Spec(assetPath, 0, 0); }
        static Spec var(String assetPath, int wght, int wdth) {
            return new Spec(assetPath, wght, wdth);
        }
    }

    /** Per-family registry entry: UI display string + the two Specs. */
    private static final class Entry {
        final int labelRes;
        final Spec regular;
        final Spec bold;
        Entry(int l, Spec r, Spec b) { labelRes = l; regular = r; bold = b; }
    }

    /**
     * This field must be declared before the static block, because static initialisers run in
     * textual order and reg() would otherwise hit null.
     */
    private static final Map<String, Entry> REGISTRY = new LinkedHashMap<>();

    /** Helper for the block below. Not public; call sites go through the public API. */
    private static void reg(String id, int labelRes, Spec regular, Spec bold) {
        // Registering an existing id again replaces its entry but keeps its original position in
        // the iteration order.
        REGISTRY.put(id, new Entry(labelRes, regular, bold));
    }

    static {
        // Family -> (Regular, Bold) asset specs.
        reg(FAMILY_DEFAULT,        R.string.font_default,
                Spec.stat("fonts/inter_regular.ttf"),
                Spec.stat(DEFAULT_BOLD));
        // This points at the same asset as FontCache.FONT_REGULAR.
        reg(FAMILY_MICROGRAMMA,    R.string.font_microgramma,
                Spec.stat(DEFAULT_REGULAR),
                Spec.stat(DEFAULT_BOLD));
        reg(FAMILY_SYSTEM,         R.string.font_system,
                Spec.system(),
                Spec.system());

        reg(FAMILY_ROBOTO,         R.string.font_roboto,
                Spec.stat("fonts/roboto_regular.ttf"),
                Spec.stat("fonts/roboto_bold.ttf"));
        // Each "_black" variant shifts one weight up: the base family's bold file serves as its
        // regular, and the black file as its bold. These ids have no constants and are matched
        // only by string.
        reg("roboto_black",        R.string.font_roboto_black,
                Spec.stat("fonts/roboto_bold.ttf"),
                Spec.stat("fonts/roboto_black.ttf"));
        // All Roboto Flex specs share one file; FontCache keys each weight/width pair separately,
        // so each gets its own cached Typeface.
        reg(FAMILY_ROBOTO_FLEX,    R.string.font_roboto_flex,
                Spec.var(ROBOTO_FLEX_ASSET, 400, 0),
                Spec.var(ROBOTO_FLEX_ASSET, 700, 0));
        reg("roboto_flex_black",   R.string.font_roboto_flex_black,
                Spec.var(ROBOTO_FLEX_ASSET, 700, 0),
                Spec.var(ROBOTO_FLEX_ASSET, 900, 0));
        // wdth=140 selects the extended width instance.
        reg("roboto_flex_extended", R.string.font_roboto_flex_extended,
                Spec.var(ROBOTO_FLEX_ASSET, 450, 140),
                Spec.var(ROBOTO_FLEX_ASSET, 700, 140));

        reg(FAMILY_NOTO_SANS,      R.string.font_noto_sans,
                Spec.stat("fonts/notosans_regular.ttf"),
                Spec.stat("fonts/notosans_bold.ttf"));
        reg("noto_sans_black",     R.string.font_noto_sans_black,
                Spec.stat("fonts/notosans_bold.ttf"),
                Spec.stat("fonts/notosans_black.ttf"));

        reg(FAMILY_INTER,          R.string.font_inter,
                Spec.stat("fonts/inter_regular.ttf"),
                Spec.stat("fonts/inter_bold.ttf"));
        reg("inter_black",         R.string.font_inter_black,
                Spec.stat("fonts/inter_bold.ttf"),
                Spec.stat("fonts/inter_black.ttf"));

        reg(FAMILY_SOURCE_SANS_3,  R.string.font_source_sans_3,
                Spec.stat("fonts/sourcesans3_regular.ttf"),
                Spec.stat("fonts/sourcesans3_bold.ttf"));
        reg("source_sans_3_black", R.string.font_source_sans_3_black,
                Spec.stat("fonts/sourcesans3_bold.ttf"),
                Spec.stat("fonts/sourcesans3_black.ttf"));

        reg(FAMILY_MONTSERRAT,     R.string.font_montserrat,
                Spec.stat("fonts/montserrat_regular.ttf"),
                Spec.stat("fonts/montserrat_bold.ttf"));
        reg("montserrat_black",    R.string.font_montserrat_black,
                Spec.stat("fonts/montserrat_bold.ttf"),
                Spec.stat("fonts/montserrat_black.ttf"));

        reg(FAMILY_CABIN,          R.string.font_cabin,
                Spec.stat("fonts/cabin_regular.ttf"),
                Spec.stat("fonts/cabin_bold.ttf"));

        reg(FAMILY_LATO,           R.string.font_lato,
                Spec.stat("fonts/lato_regular.ttf"),
                Spec.stat("fonts/lato_bold.ttf"));
        reg("lato_black",          R.string.font_lato_black,
                Spec.stat("fonts/lato_bold.ttf"),
                Spec.stat("fonts/lato_black.ttf"));

        reg(FAMILY_BARLOW,         R.string.font_barlow,
                Spec.stat("fonts/barlow_regular.ttf"),
                Spec.stat("fonts/barlow_bold.ttf"));
        reg("barlow_black",        R.string.font_barlow_black,
                Spec.stat("fonts/barlow_bold.ttf"),
                Spec.stat("fonts/barlow_black.ttf"));

        reg(FAMILY_B612,           R.string.font_b612,
                Spec.stat("fonts/b612_regular.ttf"),
                Spec.stat("fonts/b612_bold.ttf"));

        reg(FAMILY_TEKO,           R.string.font_teko,
                Spec.var("fonts/teko.ttf", 400, 0),
                Spec.var("fonts/teko.ttf", 700, 0));
        // This bold spec equals teko's bold spec, so both families share one cached instance.
        reg("teko_semibold",       R.string.font_teko_semibold,
                Spec.var("fonts/teko.ttf", 600, 0),
                Spec.var("fonts/teko.ttf", 700, 0));

        // This is a snapshot taken once; it must stay after the last reg() call, since later
        // registrations would be missing from it.
        ALL_FAMILIES = REGISTRY.keySet().toArray(new String[0]);
    }

    /**
     * This holds the default until init() runs.
     */
    private static String currentFamily = FAMILY_DEFAULT;

    /** Loads the persisted family; call once on app start. */
    public static void init(Context context) {
        currentFamily = read(context);
    }

    public static String getCurrentFamily() {
        return currentFamily;
    }

    /**
     * Persists the new family synchronously with commit(). Unknown ids fall back to the
     * default family. The typeface cache is not cleared.
     */
    public static void setFamily(Context context, String family) {
        // Unknown ids are normalised before storing, so the persisted value is always a registered
        // id.
        if (!isKnown(family)) family = FAMILY_DEFAULT;
        currentFamily = family;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread, and its success result is ignored.
        preferences.edit().putString(KEY_FAMILY, family).commit();
    }

    private static String read(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String family = preferences.getString(KEY_FAMILY, FAMILY_DEFAULT);
        // Stored ids that are no longer registered read back as the default family.
        return isKnown(family) ? family : FAMILY_DEFAULT;
    }

    public static boolean isKnown(String family) {
        // A null family returns false instead of querying the map.
        return family != null && REGISTRY.containsKey(family);
    }

    // ---- Internal hooks for FontCache to consume the registry. ----

    private static Entry entry(String family) {
        Entry e = REGISTRY.get(family);
        // This relies on FAMILY_DEFAULT being registered; without it, regularSpec() and boldSpec()
        // would throw NullPointerException.
        return e != null ? e : REGISTRY.get(FAMILY_DEFAULT);
    }

    static Spec regularSpec(String family) { return entry(family).regular; }
    static Spec boldSpec(String family)    { return entry(family).bold; }

    /**
     * Resolves a family id to its display string resource; unknown ids use the default family.
     */
    public static int labelRes(String family) { return entry(family).labelRes; }
}
