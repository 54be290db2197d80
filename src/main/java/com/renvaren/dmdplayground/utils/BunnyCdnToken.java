package com.renvaren.dmdplayground.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * BunnyCDN Token Authentication helper.
 * <p>
 * Requests to the CDN are signed with a path segment placed before the resource path:
 * /bcdn_token=<Base64_SHA256>&expires=<unix_timestamp>  (path-based format)
 * <p>
 * Token = Base64UrlNoPadding( SHA-256( security_key + resource_path + expires_timestamp ) )
 */
public final class BunnyCdnToken {

    private static final String TAG = "BunnyCdnToken";

    // CDN hostname — requests to any other host are passed through untouched
    private static final String CDN_HOST = "maps-cdn.example";

    // Token Auth security key
    private static final String SECURITY_KEY = "YOUR_SECURITY_KEY";

    private BunnyCdnToken() {
    }

    /**
     * Only requests to CDN_HOST are rewritten. The hash covers the encoded path without the query,
     * and the query string stays on the signed URL unchanged.
     */
    public static Interceptor interceptor() {
        return chain -> {
            Request original = chain.request();
            HttpUrl url = original.url();

            if (!CDN_HOST.equals(url.host())) {
                return chain.proceed(original);
            }

            // Token valid for 24 h from the time of signing (per-request)
            long expires = System.currentTimeMillis() / 1000L + 86400L;
            // The token and the prepended segment must use this same path string and the same
            // expires value, or the hash won't match.
            String resourcePath = url.encodedPath();

            String token = computeToken(resourcePath, expires);
            // If hashing fails, the request goes out unsigned instead of failing.
            if (token == null) {
                return chain.proceed(original);
            }

            // Path-based token: /bcdn_token=<hash>&expires=<ts>/actual/resource/path
            String tokenSegment = "/bcdn_token=" + token + "&expires=" + expires;
            // The token segment is prepended to the original path; host, scheme and query are
            // kept.
            HttpUrl signedUrl = url.newBuilder()
                    .encodedPath(tokenSegment + resourcePath)
                    .build();

            Request signed = original.newBuilder().url(signedUrl).build();
            return chain.proceed(signed);
        };
    }

    /**
     * Signs a CDN file URL for use outside OkHttp (e.g. in a WebView), valid for 24 h,
     * using the path-based token format.
     */
    public static String signFileUrl(String cdnUrl) {
        return signUrl(cdnUrl, 86400L);
    }

    /**
     * Signs a CDN file URL with a custom expiry (in seconds from now),
     * using the path-based token format.
     */
    public static String signUrl(String cdnUrl, long expiresInSeconds) {
        // Any exception returns the input URL unchanged, so callers always get a usable string.
        try {
            long expires = System.currentTimeMillis() / 1000L + expiresInSeconds;
            // Extract path from URL (everything after host)
            int schemeIdx = cdnUrl.indexOf("://");
            if (schemeIdx < 0) return cdnUrl;
            int hostEnd = cdnUrl.indexOf("/", schemeIdx + 3);
            if (hostEnd < 0) return cdnUrl;

            String urlBase = cdnUrl.substring(0, hostEnd);  // e.g. https://cdn.example
            String urlPath = cdnUrl.substring(hostEnd);       // e.g. /styles/bright/Dark.json?access_token=x
            // Strip query string — token must be computed on path only
            int qIdx = urlPath.indexOf('?');
            String pathOnly = qIdx >= 0 ? urlPath.substring(0, qIdx) : urlPath;

            String token = computeToken(pathOnly, expires);
            if (token == null) return cdnUrl;

            // Path-based token: insert /bcdn_token=... before the resource path
            String tokenSegment = "/bcdn_token=" + token + "&expires=" + expires;
            // Unlike the interceptor, this signs any host. The query stays after the path but is
            // not hashed.
            return urlBase + tokenSegment + urlPath;
        } catch (Exception e) {
            Log.e(TAG, "Failed to sign URL: " + e.getMessage());
            return cdnUrl;
        }
    }

    /**
     * The hashed input is the key, then the path, then expires in decimal: path "/a.json" with
     * expires 1000 hashes the key followed by "/a.json1000". The 32-byte digest encodes to 43
     * characters.
     */
    private static String computeToken(String resourcePath, long expires) {
        try {
            String toSign = SECURITY_KEY + resourcePath + expires;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(toSign.getBytes(StandardCharsets.UTF_8));
            // URL-safe Base64, no padding
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Token computation failed: " + e.getMessage());
            return null;
        }
    }
}
