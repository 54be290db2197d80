package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.renvaren.dmdplayground.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * In-app language selection. Lets the user pick an app-supported locale
 * that overrides the device locale for this app only.
 *
 * Notes on behaviour:
 *  - Available locales come from the "app_locales" string array, always
 *    starting with "en".
 *  - "Follow device" is the empty-string sentinel — meaning "do not override
 *    the Configuration; let Android use the system locale".
 *  - The chosen tag is persisted synchronously via commit().
 *  - The resolved locale is also pushed into Locale.setDefault.
 */
public final class AppLocale {

    private static final String PREFS_NAME = "app_locale_prefs";
    private static final String KEY_LANGUAGE = "app_language";
    public static final String FOLLOW_SYSTEM = "";

    /**
     * This holds only normalised tags. Until init() runs it stays FOLLOW_SYSTEM, and resolved()
     * returns the device locale.
     */
    private static String currentTag = FOLLOW_SYSTEM;

    private AppLocale() {}

    /** Loads the persisted tag and applies it as the JVM default locale. */
    public static void init(Context context) {
        currentTag = read(context);
        Locale.setDefault(resolved());
    }

    /** The currently-persisted language tag (or {@link #FOLLOW_SYSTEM}). */
    public static String getCurrentTag() {
        return currentTag;
    }

    public static boolean isFollowingSystem() {
        return FOLLOW_SYSTEM.equals(currentTag);
    }

    /**
     * The Locale we want to push into Configuration. Returns the device
     * locale when "follow system" is selected or the tag has no language.
     */
    public static Locale resolved() {
        if (isFollowingSystem()) {
            return systemLocale();
        }
        Locale override = Locale.forLanguageTag(currentTag);
        if (override.getLanguage().isEmpty()) {
            return systemLocale();
        }
        return override;
    }

    /**
     * Returns the device locale, or {@link Locale#US} as a last-ditch
     * fallback. Reads from {@link Resources#getSystem()} rather than
     * {@link Locale#getDefault()} because the latter is overwritten by this
     * class.
     */
    public static Locale systemLocale() {
        Configuration sys = Resources.getSystem().getConfiguration();
        // Resources.getSystem() ignores this app's Configuration overrides, so a chosen locale
        // never hides the device's locale.
        Locale loc = sys.getLocales().isEmpty() ? null : sys.getLocales().get(0);
        return loc != null ? loc : Locale.US;
    }

    /**
     * Update the persisted setting AND the in-memory state. The shared
     * prefs write is {@code commit()} so the value is durably on disk
     * before we return.
     */
    public static void setLanguage(Context context, String tag) {
        // Contexts already created keep their Configuration. Only later wrap() or applyTo() calls
        // pick up the new tag.
        currentTag = normalise(tag);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LANGUAGE, currentTag)
                .commit();
        Locale.setDefault(resolved());
    }

    /** Returns a Context whose Configuration locale matches the selection. */
    public static Context wrap(Context base) {
        Locale loc = resolved();
        // The Configuration is copied so the base Context's own Configuration is left unchanged.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(loc);
        // A right-to-left language such as "ar" also flips the layout direction.
        config.setLayoutDirection(loc);
        return base.createConfigurationContext(config);
    }

    /**
     * Mutates the locale fields of the supplied {@code Configuration} in
     * place to match the current selection.
     */
    public static void applyTo(Configuration config) {
        Locale loc = resolved();
        config.setLocale(loc);
        config.setLayoutDirection(loc);
    }

    /**
     * App-supported locale tags: "en" first, then the entries of the
     * "app_locales" array, without blanks or duplicates.
     */
    public static List<String> shippedTags(Context context) {
        List<String> tags = new ArrayList<>();
        tags.add("en");
        try {
            for (String tag : context.getResources().getStringArray(R.array.app_locales)) {
                // Matching is exact. For {"de","en","","hu"} the result is [en, de, hu], and "de"
                // and "de-DE" would both be kept.
                if (tag != null && !tag.isEmpty() && !tags.contains(tag)) {
                    tags.add(tag);
                }
            }
        } catch (Resources.NotFoundException ignored) {}
        return tags;
    }

    /** Display name in the locale's own language ("Deutsch", "Magyar", …). */
    public static String displayName(String tag) {
        Locale loc = Locale.forLanguageTag(tag);
        // "" (FOLLOW_SYSTEM) yields an empty name and is returned as is, so callers must label
        // that choice themselves.
        String name = loc.getDisplayName(loc);
        if (name == null || name.isEmpty()) {
            return tag;
        }
        return name.substring(0, 1).toUpperCase(loc) + name.substring(1);
    }

    private static String read(Context context) {
        return normalise(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, FOLLOW_SYSTEM));
    }

    /** Treats blank/invalid tags as "follow system" so we never store junk. */
    private static String normalise(String tag) {
        if (tag == null) return FOLLOW_SYSTEM;
        tag = tag.trim();
        if (tag.isEmpty()) return FOLLOW_SYSTEM;
        // Surrounding spaces are trimmed, so " de " becomes "de". "und" has no language and maps
        // to FOLLOW_SYSTEM.
        if (Locale.forLanguageTag(tag).getLanguage().isEmpty()) return FOLLOW_SYSTEM;
        return tag;
    }
}
