package com.renvaren.dmdplayground.intake;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * One payload's identity, normalised from whatever Intent shape delivered it.
 *
 * <p>Exactly one of {@link #uri} or {@link #text} is non-null.
 */
public final class IntakeItem {

    /** A URI to a file or a geo/navigation link. */
    @Nullable public final Uri uri;

    /** Raw text (a location link pasted as text, a Process-Text selection). */
    @Nullable public final String text;

    /** MIME type as the sender declared it — a hint only, {@link IntakeSniffer} decides. */
    @Nullable public final String declaredMime;

    /** Display name, if one was set. */
    @Nullable public final String displayName;

    private IntakeItem(@Nullable Uri uri, @Nullable String text,
                       @Nullable String declaredMime, @Nullable String displayName) {
        this.uri = uri;
        this.text = text;
        this.declaredMime = declaredMime;
        this.displayName = displayName;
    }

    public static IntakeItem ofUri(@NonNull Uri uri, @Nullable String declaredMime) {
        return new IntakeItem(uri, null, declaredMime, null);
    }

    public static IntakeItem ofText(@NonNull String text) {
        // Text items are always declared as text/plain.
        return new IntakeItem(null, text, "text/plain", null);
    }

    public IntakeItem withDisplayName(@Nullable String name) {
        // Returns a copy; all fields are final, so items never change after creation.
        return new IntakeItem(uri, text, declaredMime, name);
    }

    /** Whether {@link #text} is the payload. */
    public boolean isText() {
        return uri == null && text != null;
    }

    /** Whether the URI is a routing/geo link rather than a file. */
    public boolean isLocationUri() {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        // Compared in lower case with Locale.ROOT, so "GEO:" matches whatever the device language.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "geo":
            case "google.navigation":
            case "dmdloc":
                return true;
            default:
                return false;
        }
    }

    /**
     * The string a location resolver should examine.
     */
    @Nullable
    public String locationSource() {
        // For a text item the text is the source; a URI is examined as its full string.
        if (text != null) {
            return text;
        }
        return uri != null ? uri.toString() : null;
    }

    @Override
    public String toString() {
        return "IntakeItem{"
                + (isText() ? ("text=" + abbreviate(text)) : ("uri=" + uri))
                + ", mime=" + declaredMime
                + ", name=" + displayName
                + '}';
    }

    private static String abbreviate(String s) {
        if (s == null) {
            return "null";
        }
        // Keeps 120 characters plus an ellipsis; a 300-character text logs as 121 characters. URIs
        // are logged in full.
        return s.length() <= 120 ? s : s.substring(0, 120) + "…";
    }
}
