package com.renvaren.dmdplayground.map.offline;

/**
 * URL host rewrite between the two map download hosts.
 */
public final class MapCdn {

    /** Free-tier map host. */
    public static final String FREE_HOST = "tilehost.example";

    /** Paid pull-zone map host. */
    public static final String PAID_HOST = "tilemirror.example";

    private MapCdn() {}

    /**
     * Returns {@code baseUrl} with a {@link #PAID_HOST} host replaced by
     * {@link #FREE_HOST} when {@code useFreeHost} is true; any other URL is
     * returned unchanged.
     */
    public static String hostFor(String baseUrl, boolean useFreeHost) {
        // Null or empty input and useFreeHost == false return baseUrl unchanged.
        if (!useFreeHost || baseUrl == null || baseUrl.isEmpty()) return baseUrl;
        if (FREE_HOST.isEmpty()) return baseUrl;

        int schemeEnd = baseUrl.indexOf("://");
        if (schemeEnd < 0) return baseUrl;
        int hostStart = schemeEnd + 3;
        // The host runs up to the first '/'. A port stays part of it, so "tilemirror.example:443"
        // doesn't match.
        int pathStart = baseUrl.indexOf('/', hostStart);
        String currentHost = pathStart < 0
                ? baseUrl.substring(hostStart)
                : baseUrl.substring(hostStart, pathStart);

        if (!currentHost.equalsIgnoreCase(PAID_HOST)) {
            // Some other host — leave as-is.
            return baseUrl;
        }
        String path = pathStart < 0 ? "" : baseUrl.substring(pathStart);
        return baseUrl.substring(0, hostStart) + FREE_HOST + path;
    }
}
