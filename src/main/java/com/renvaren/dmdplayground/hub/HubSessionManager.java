package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Manages the user's Hub session: auth token, user info, and profile picture cache.
 *
 * Auth tokens are encrypted at rest using an Android Keystore AES-GCM key.
 * Legacy plaintext tokens are auto-migrated on first read.
 */
public class HubSessionManager {

    private static final String PREFS_NAME = "dmd_hub_session";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_AVATAR = "user_avatar";
    private static final String KEY_CACHED_AVATAR_URL = "cached_avatar_url";

    private static final String KEY_ALIAS = "dmd_hub_session_key";
    private static final String ENC_PREFIX = "ENC:";
    private static final String AVATAR_CACHE_FILE = "hub_avatar.png";
    // Time of the last startup re-validation attempt.
    private static final String KEY_LAST_STARTUP_VALIDATION_MS = "last_startup_validation_ms";
    // Minimum time between startup re-validation attempts.
    private static final long STARTUP_VALIDATION_COOLDOWN_MS = 60_000;

    // ===== Login diagnostics =====
    // Kept in a separate prefs file so clearSession() never erases them.
    private static final String REAUTH_PREFS_NAME = "dmd_hub_reauth";
    private static final String KEY_NEEDS_REAUTH = "needs_reauth";
    private static final String KEY_LAST_AUTH_SUCCESS_MS = "last_auth_success_ms";
    private static final String KEY_TOKEN_EVER_STORED = "token_ever_stored";
    private static final String KEY_TOKEN_DECRYPT_LOST = "token_decrypt_lost";
    private static final int GCM_TAG_BITS = 128;

    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences reauthPrefs;

    // Cached plaintext tokens — avoids repeated Android Keystore calls.
    // Keyed by the encrypted string so we detect token changes.
    private static volatile TokenCache cachedAuth;
    /**
     * Static, so every instance, including the warm-up thread's, shares these caches.
     */
    private static volatile TokenCache cachedRefresh;
    private static volatile javax.crypto.SecretKey cachedSecretKey;

    private static final class TokenCache {
        final String enc;
        final String plain;
        TokenCache(String enc, String plain) { this.enc = enc; this.plain = plain; }
    }

    public HubSessionManager(Context context) {
        // Application context, so a long-lived manager never holds on to an Activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.reauthPrefs = this.context.getSharedPreferences(REAUTH_PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ===== Session Management =====

    // Notify the companion AdvSOS app of the current Hub token (best-effort broadcast,
    // restricted to receivers holding its permission).
    public void republishSessionToAdvSos() {
        // A token is sent only when one decrypts. When logged out, an empty token goes out
        // together with the stored user id.
        publishSessionToAdvSos(isLoggedIn() ? getToken() : null, getUserId());
    }

    private void publishSessionToAdvSos(String token, String userId) {
        // Logs only the length (-1 for null), never the token itself.
        android.util.Log.i("HubSession", "AdvSOS handoff: publishing token len="
                + (token == null ? -1 : token.length()));
        try {
            android.content.Intent si = new android.content.Intent("com.renvaren.advsos.theft")
                    .setPackage("com.renvaren.advsos")
                    .addFlags(android.content.Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                    .putExtra("cmd", "hub_token")
                    .putExtra("token", token != null ? token : "")
                    .putExtra("user_id", userId != null ? userId : "");
            // Delivered only to receivers holding this permission. Failures are swallowed, so
            // session writes never fail because of the broadcast.
            context.sendBroadcast(si, "com.renvaren.advsos.permission.THEFT_CONTROL");
        } catch (Exception ignored) {}
    }

    /**
     * Save auth session.
     */
    public void saveSession(String token, String refreshToken, HubUser user) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(KEY_AUTH_TOKEN, encryptSafe(token));
        ed.putString(KEY_REFRESH_TOKEN, encryptSafe(refreshToken));
        if (user != null) {
            ed.putString(KEY_USER_ID, user.getId());
            ed.putString(KEY_USER_NAME, user.getName());
            ed.putString(KEY_USER_EMAIL, user.getEmail());
            ed.putString(KEY_USER_AVATAR, user.getAvatar());
        }
        ed.apply();
        stampAuthSuccess();
        // Falls back to the stored user id when no user is given.
        publishSessionToAdvSos(token, user != null ? user.getId() : getUserId());
    }

    /**
     * A freshly written token was encrypted with the current key, so the decrypt-lost marker is
     * reset.
     */
    private void stampAuthSuccess() {
        reauthPrefs.edit()
                .putLong(KEY_LAST_AUTH_SUCCESS_MS, System.currentTimeMillis())
                .putBoolean(KEY_TOKEN_EVER_STORED, true)
                .putBoolean(KEY_TOKEN_DECRYPT_LOST, false)
                .apply();
    }

    /**
     * Back-fill the diagnostics auth stamps for sessions stored before these stamps
     * existed. Only stamps when no marker exists yet, so it never overwrites history.
     */
    private void backfillLegacyAuthStamps() {
        try {
            // Existing stamps are left untouched.
            if (reauthPrefs.getBoolean(KEY_TOKEN_EVER_STORED, false)) return;
            reauthPrefs.edit()
                    .putBoolean(KEY_TOKEN_EVER_STORED, true)
                    .putLong(KEY_LAST_AUTH_SUCCESS_MS, System.currentTimeMillis())
                    .apply();
            android.util.Log.i("HubSession", "Back-filled legacy auth stamps (pre-diagnostics install)");
        } catch (Throwable ignored) {}
    }

    /**
     * Update user info.
     * Preserves auth token.
     */
    public void updateUser(HubUser user) {
        if (user == null) return;
        prefs.edit()
                .putString(KEY_USER_ID, user.getId())
                .putString(KEY_USER_NAME, user.getName())
                .putString(KEY_USER_EMAIL, user.getEmail())
                .putString(KEY_USER_AVATAR, user.getAvatar())
                .apply();
    }

    /**
     * Update just the auth token (and the refresh token when given).
     */
    public void updateToken(String newToken, String newRefreshToken) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(KEY_AUTH_TOKEN, encryptSafe(newToken));
        // A null refresh token leaves the stored one in place.
        if (newRefreshToken != null) ed.putString(KEY_REFRESH_TOKEN, encryptSafe(newRefreshToken));
        ed.apply();
        stampAuthSuccess();
    }

    /**
     * Clear session (logout).
     */
    public void clearSession() {
        // Clear cached avatar
        clearAvatarCache();

        // Clear prefs
        prefs.edit().clear().apply();
        // Tell the companion app the session is gone.
        publishSessionToAdvSos(null, null);
    }

    // ===== Re-auth marker =====

    /** Mark/clear the needs-reauth condition. */
    public void setNeedsReauth(boolean needs) {
        // Kept in the reauth prefs file, so clearSession leaves it set.
        reauthPrefs.edit().putBoolean(KEY_NEEDS_REAUTH, needs).apply();
    }
    public boolean needsReauth() {
        return reauthPrefs.getBoolean(KEY_NEEDS_REAUTH, false);
    }

    /**
     * Check if user is logged into Hub. Decrypts the auth token; returns
     * false if the Keystore key was invalidated (no token is readable).
     */
    public boolean isLoggedIn() {
        // Can write prefs as a side effect, since plaintext migration and the legacy stamp
        // back-fill both happen inside getToken.
        String token = getToken();
        return token != null && !token.isEmpty();
    }

    // ===== Diagnostics accessors (no decrypt, no side effects) =====

    /** True if an encrypted/plain auth token blob is stored (does not decrypt). */
    public boolean hasStoredToken() {
        // Counts plaintext and encrypted blobs alike, including ones that no longer decrypt.
        String t = prefs.getString(KEY_AUTH_TOKEN, null);
        return t != null && !t.isEmpty();
    }

    /** True if a token was ever successfully written on this install. */
    public boolean wasTokenEverStored() {
        return reauthPrefs.getBoolean(KEY_TOKEN_EVER_STORED, false);
    }

    /**
     * Add the login-diagnostics fields to a JSONObject. No decrypt, no side effects.
     * The decrypt-lost marker is set in {@link #decryptSafe} when a stored token
     * can't be decrypted.
     */
    public void putAuthDiagnostics(org.json.JSONObject out) {
        if (out == null) return;
        try {
            out.put("has_stored_auth_token", hasStoredToken());
            out.put("token_ever_stored", reauthPrefs.getBoolean(KEY_TOKEN_EVER_STORED, false));
            out.put("token_decrypt_lost", reauthPrefs.getBoolean(KEY_TOKEN_DECRYPT_LOST, false));
            out.put("needs_reauth", needsReauth());
            long lastOk = reauthPrefs.getLong(KEY_LAST_AUTH_SUCCESS_MS, 0);
            // Reports -1 when no success was ever stamped; a stamp 90,000 ms old reports 90000.
            out.put("last_success_age_ms", lastOk > 0 ? System.currentTimeMillis() - lastOk : -1);
        } catch (Throwable ignored) {}
    }

    /**
     * True when the token base64-decodes to text containing one to four colons,
     * the shape of a legacy Hub token.
     */
    public static boolean isLegacyHubToken(String token) {
        if (token == null || token.isEmpty()) return false;
        try {
            String decoded = new String(android.util.Base64.decode(token, android.util.Base64.DEFAULT),
                    java.nio.charset.StandardCharsets.UTF_8);
            int colons = 0;
            for (int i = 0; i < decoded.length(); i++) if (decoded.charAt(i) == ':') colons++;
            // Requires 1 to 4 colons; e.g. "a:b:c" has 2 and matches. Text that isn't valid Base64
            // throws and gives false.
            return colons > 0 && colons < 5;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** True when the cooldown since the last startup re-validation attempt has elapsed. */
    public boolean shouldAttemptStartupValidation() {
        // A missing stamp reads as 0, so the first check passes. With the last attempt at t=0 ms,
        // t=59,999 gives false and t=60,000 true. If the clock goes backwards, the difference is
        // negative and this stays false until the clock catches up.
        long last = prefs.getLong(KEY_LAST_STARTUP_VALIDATION_MS, 0L);
        return (System.currentTimeMillis() - last) >= STARTUP_VALIDATION_COOLDOWN_MS;
    }

    public void markStartupValidationAttempt() {
        // Stored in the session prefs, so clearSession also resets the cooldown.
        prefs.edit().putLong(KEY_LAST_STARTUP_VALIDATION_MS, System.currentTimeMillis()).apply();
    }

    /**
     * Get auth token, or {@code null} if not stored OR un-decryptable
     * (e.g. Keystore key invalidated).
     */
    public String getToken() {
        String raw = prefs.getString(KEY_AUTH_TOKEN, null);
        if (raw == null || raw.isEmpty()) {
            android.util.Log.d("HubSession", "getToken: no token stored");
            return null;
        }
        if (raw.startsWith(ENC_PREFIX)) {
            // Fast path — serve from in-memory cache if the stored ciphertext hasn't
            // changed, skipping the Keystore.
            TokenCache cached = cachedAuth;
            // The cache is keyed on the exact stored ciphertext. Each encryption draws a new IV,
            // so a rewritten token misses the cache and is decrypted again. An empty plaintext is
            // never served from it.
            if (cached != null && raw.equals(cached.enc) && !cached.plain.isEmpty()) {
                return cached.plain;
            }
            // Cache miss — decrypt and store. decryptSafe returns "" if the key was invalidated.
            String plain = decryptSafe(raw);
            // Returning null makes isLoggedIn false, so an undecryptable blob reads as logged out
            // while hasStoredToken still reports it.
            if (plain == null || plain.isEmpty()) {
                // The encrypted blob is unrecoverable without the original Keystore
                // key — treat the session as expired so the user re-authenticates.
                android.util.Log.w("HubSession", "getToken: encrypted token exists but decryption returned empty — session lost");
                return null;
            }
            cachedAuth = new TokenCache(raw, plain);
            // Stored+decryptable ⇒ a genuine session exists; stamp installs that carry no markers yet.
            backfillLegacyAuthStamps();
            return plain;
        }
        // Legacy plaintext token — auto-migrate now
        android.util.Log.d("HubSession", "getToken: migrating plaintext token to encrypted");
        // The token is returned even if encryption fails. It then stays plaintext in prefs, and
        // migration is tried again on the next read.
        try {
            String enc = encryptToString(raw);
            prefs.edit().putString(KEY_AUTH_TOKEN, enc).apply();
            // Don't cache legacy plaintext — next read will hit the Keystore path.
            return raw;
        } catch (Exception e) {
            android.util.Log.w("HubSession", "getToken: migration to encrypted failed: " + e.getMessage());
            return raw;
        }
    }

    /**
     * Get refresh token.
     */
    public String getRefreshToken() {
        String raw = prefs.getString(KEY_REFRESH_TOKEN, null);
        if (raw == null || raw.isEmpty()) return null;
        if (raw.startsWith(ENC_PREFIX)) {
            TokenCache cached = cachedRefresh;
            if (cached != null && raw.equals(cached.enc) && !cached.plain.isEmpty()) {
                return cached.plain;
            }
            String plain = decryptSafe(raw);
            // On a decrypt failure this returns null and leaves the blob in place; decryptSafe has
            // already set the decrypt-lost marker.
            if (plain == null || plain.isEmpty()) return null;
            cachedRefresh = new TokenCache(raw, plain);
            return plain;
        }
        // Migrate legacy plaintext refresh token
        try {
            String enc = encryptToString(raw);
            prefs.edit().putString(KEY_REFRESH_TOKEN, enc).apply();
        } catch (Exception ignored) {}
        // Returned as-is whether or not the migration succeeded.
        return raw;
    }

    /**
     * Pre-warm the Android Keystore and the token caches on a background thread,
     * so later reads on the UI thread can be served from memory.
     * Safe to call from any thread.
     */
    public static void warmSessionCachesAsync(Context ctx) {
        // The thread keeps only the application context. A fresh manager shares the static caches,
        // so warming fills them for every instance.
        final Context appCtx = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                HubSessionManager mgr = new HubSessionManager(appCtx);
                mgr.getToken();
                mgr.getRefreshToken();
            } catch (Throwable ignored) {}
        }, "hub-keystore-warmup").start();
    }

    /**
     * Get current user info as HubUser object.
     */
    public HubUser getUser() {
        String userId = prefs.getString(KEY_USER_ID, null);
        // Returns null only when no id is stored. An empty id still yields a user, unlike
        // getUserId.
        if (userId == null) return null;
        HubUser u = new HubUser();
        u.setId(userId);
        u.setName(prefs.getString(KEY_USER_NAME, ""));
        u.setEmail(prefs.getString(KEY_USER_EMAIL, ""));
        u.setAvatar(prefs.getString(KEY_USER_AVATAR, null));
        return u;
    }

    /**
     * Get user name.
     */
    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, "");
    }

    /**
     * Get user email.
     */
    public String getUserEmail() {
        return prefs.getString(KEY_USER_EMAIL, "");
    }

    /**
     * Get user ID.
     */
    public String getUserId() {
        String id = prefs.getString(KEY_USER_ID, null);
        // An empty stored id is reported as null.
        return (id == null || id.isEmpty()) ? null : id;
    }

    // ===== Profile Picture Cache =====

    /**
     * Get cached avatar URL.
     */
    public String getCachedAvatarUrl() {
        return prefs.getString(KEY_CACHED_AVATAR_URL, null);
    }

    /**
     * Save avatar bitmap to local file and record the URL.
     * Call from background thread.
     */
    public void cacheAvatar(Bitmap bitmap, String url) {
        if (bitmap == null || url == null) return;
        try {
            File file = new File(context.getFilesDir(), AVATAR_CACHE_FILE);
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            // The URL is recorded only after the file is written, so a failed write keeps the
            // previous URL.
            prefs.edit().putString(KEY_CACHED_AVATAR_URL, url).apply();
        } catch (Exception e) {
            android.util.Log.w("HubSession", "Failed to cache avatar: " + e.getMessage());
        }
    }

    /**
     * Load cached avatar from file system.
     * Returns null if no cached avatar exists.
     * Call from background thread.
     */
    public Bitmap loadCachedAvatar() {
        try {
            File file = new File(context.getFilesDir(), AVATAR_CACHE_FILE);
            if (!file.exists()) return null;
            FileInputStream fis = new FileInputStream(file);
            // Also null for a file that can't be decoded.
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            fis.close();
            return bmp;
        } catch (Exception e) {
            android.util.Log.w("HubSession", "Failed to load cached avatar: " + e.getMessage());
            return null;
        }
    }

    private void clearAvatarCache() {
        try {
            File file = new File(context.getFilesDir(), AVATAR_CACHE_FILE);
            if (file.exists()) file.delete();
        } catch (Exception e) {
            android.util.Log.w("HubSession", "Failed to clear avatar cache: " + e.getMessage());
        }
    }

    // ===== Android Keystore encryption for auth tokens =====

    private javax.crypto.SecretKey getOrCreateSecretKey() throws Exception {
        // Fast path — cached from a previous Keystore call.
        javax.crypto.SecretKey cached = cachedSecretKey;
        // Static, so all instances share one key. decryptSafe clears it after a failure so the
        // next call goes back to the Keystore.
        if (cached != null) return cached;

        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // A missing alias, or a null key below, leads to a new key under the same alias. Tokens
        // encrypted with the old key can then no longer be decrypted.
        if (!ks.containsAlias(KEY_ALIAS)) {
            javax.crypto.SecretKey key = generateNewKey();
            cachedSecretKey = key;
            return key;
        }
        javax.crypto.SecretKey key = (javax.crypto.SecretKey) ks.getKey(KEY_ALIAS, null);
        if (key == null) {
            key = generateNewKey();
            cachedSecretKey = key;
            return key;
        }
        cachedSecretKey = key;
        return key;
    }

    private javax.crypto.SecretKey generateNewKey() throws Exception {
        javax.crypto.KeyGenerator kg = javax.crypto.KeyGenerator.getInstance(
                android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        android.security.keystore.KeyGenParameterSpec.Builder builder =
                new android.security.keystore.KeyGenParameterSpec.Builder(KEY_ALIAS,
                        android.security.keystore.KeyProperties.PURPOSE_ENCRYPT
                        | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false);
        // Don't invalidate on biometric enrollment changes
        builder.setInvalidatedByBiometricEnrollment(false);
        kg.init(builder.build());
        return kg.generateKey();
    }

    private String encryptToString(String plainText) throws Exception {
        if (plainText == null) return "";
        javax.crypto.SecretKey key = getOrCreateSecretKey();
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // The cipher picks the IV itself, so the same token encrypts to a different string each
        // time.
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plainText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Stored as "ENC:" + Base64(IV) + ":" + Base64(ciphertext with the GCM tag appended).
        // Base64 output has no colon, so decryptFromString can split on the first one; e.g. a
        // 12-byte IV encodes to 16 characters.
        return ENC_PREFIX
                + android.util.Base64.encodeToString(iv, android.util.Base64.NO_WRAP)
                + ":"
                + android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP);
    }

    private String decryptFromString(String stored) throws Exception {
        if (stored == null || stored.isEmpty()) return "";
        if (!stored.startsWith(ENC_PREFIX)) return stored; // not encrypted — plain text
        String payload = stored.substring(ENC_PREFIX.length());
        String[] parts = payload.split(":", 2);
        // A malformed blob throws here, which decryptSafe turns into "" plus the decrypt-lost
        // marker.
        if (parts.length != 2) throw new IllegalArgumentException("Bad encrypted format");
        byte[] iv = android.util.Base64.decode(parts[0], android.util.Base64.NO_WRAP);
        byte[] encrypted = android.util.Base64.decode(parts[1], android.util.Base64.NO_WRAP);
        javax.crypto.SecretKey key = getOrCreateSecretKey();
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length must match the one used at encryption (128 bits is the GCM default).
        // Changing it makes every stored token undecryptable.
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key,
                new javax.crypto.spec.GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] plain = cipher.doFinal(encrypted);
        return new String(plain, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Encrypt a token, falling back to plaintext on any error. */
    private String encryptSafe(String token) {
        // Null and empty values pass through unencrypted. A null value given to putString removes
        // the key.
        if (token == null || token.isEmpty()) return token;
        try {
            return encryptToString(token);
        } catch (Exception e) {
            android.util.Log.w("HubSession", "Token encryption failed, storing plaintext: " + e.getMessage());
            return token;
        }
    }

    /**
     * Decrypt a stored token. On Keystore failure the encrypted blob is
     * unrecoverable — returns "" and records the decrypt-lost marker.
     */
    private String decryptSafe(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        try {
            return decryptFromString(stored);
        } catch (Exception e) {
            // Drop the cached SecretKey too — it likely points at a dead key.
            // Next call reloads or regenerates it.
            cachedSecretKey = null;
            android.util.Log.w("HubSession", "Token decryption failed (Keystore key likely invalidated): " + e.getMessage());
            android.util.Log.w("HubSession", "Clearing session due to unrecoverable encryption key loss");
            try {
                reauthPrefs.edit().putBoolean(KEY_TOKEN_DECRYPT_LOST, true).apply();
            } catch (Throwable ignored) {}
            return "";
        }
    }
}
