package com.renvaren.dmdplayground.utils;

/**
 * Maps internal hardware / build product names to user-facing DMD branding,
 * so any text surfaced to the user is rewritten before display.
 */
public final class DeviceNaming {

    // Public-facing replacement for the brand token.
    private static final String DMD = "DMD Navigation";

    private DeviceNaming() {
    }

    /**
     * Returns {@code name} with every brand token rewritten to
     * "DMD Navigation" branding:
     * <ul>
     *   <li>{@code Topicon} → "DMD Navigation"</li>
     *   <li>{@code MDT781} / {@code T781} → "NOR7E"</li>
     *   <li>collapses adjacent duplicate {@code DMD Navigation DMD Navigation}
     *       runs into a single "DMD Navigation"</li>
     * </ul>
     * Runs of whitespace are collapsed and the result is trimmed.
     */
    public static String sanitize(String name) {
        if (name == null) return "";
        // Order matters. The brand token is replaced before duplicates are collapsed, so "Topicon
        // DMD Navigation" ends as one "DMD Navigation". Whitespace is collapsed last, so "T781  X"
        // becomes "NOR7E X".
        return name
                .replaceAll("(?i)\\btopicon\\b", DMD)
                .replaceAll("(?i)\\b(?:mdt|t)781\\b", "NOR7E")
                .replaceAll("(?i)\\b" + DMD + "(?:\\s+" + DMD + ")+\\b", DMD)
                .replaceAll("\\s{2,}", " ")
                .trim();
    }
}
