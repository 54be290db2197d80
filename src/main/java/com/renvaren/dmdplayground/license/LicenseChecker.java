/*
 * Merges license state from three sources: a server lookup keyed on an email, a Play entitlement
 * pushed in through setPlayEntitlement, and a key held by OfflineKeyManager. The merged result is
 * reported to listeners on the main thread. On matched hardware the constructor grants a permanent
 * license and skips everything else. Otherwise it restores cached state from preferences, applies
 * the 30-day age limits and listens for network changes. checkOnStart, onLoginOrNetworkAvailable
 * and forceCheck decide whether to call checkWithServer, which runs a GET request on a shared
 * background executor, stores the answer and posts notifyCallback. While offline,
 * pendingOnlineCheck and the remembered email let the network callback retry the lookup later.
 */
package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Checks Map View license status from several entitlement sources, merged here:
 *
 * <ol>
 *   <li>The HUB — a server-managed subscription lookup keyed on the user's
 *       HUB email.</li>
 *   <li>Google Play — the entitlement is pushed in via
 *       {@link #setPlayEntitlement(boolean, String, String)}.</li>
 *   <li>An offline activation key held by {@link OfflineKeyManager}.</li>
 * </ol>
 *
 * DMD Navigation hardware is ALWAYS licensed (checked first, short-circuits the
 * other sources). Cached HUB and Play state is trusted for at most 30 days.
 * Field names read from the server response: has_subscription, purchase_type,
 * product_id.
 */
public class LicenseChecker {

    private static final String TAG = "LicenseChecker";

    private static final String CHECK_URL =
            "https://app.subscriptions.example/api/subscription.php?action=check";

    private static final String PREFS_NAME = "dmd_license";
    private static final String KEY_IS_LICENSED = "is_licensed";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_PURCHASE_TYPE = "purchase_type";
    private static final String KEY_IS_DMD_DEVICE = "is_dmd_device";
    private static final String KEY_LAST_CHECK = "last_check_time";

    // Play entitlement cache, kept separate from the HUB cache.
    private static final String KEY_PLAY_ACTIVE = "play_active";
    private static final String KEY_PLAY_PRODUCT = "play_product_id";
    private static final String KEY_PLAY_TYPE = "play_purchase_type";
    private static final String KEY_PLAY_LAST_SEEN = "play_last_seen";
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. This exceeds the int maximum of 2,147,483,647,
     * so the leading 30L is needed to keep the arithmetic in long.
     */
    private static final long MAX_CACHE_AGE_MS = 30L * 24 * 60 * 60 * 1000;  // 30 days

    public static final int FREE_MAP_DOWNLOAD_LIMIT = 3;

    public interface LicenseCallback {
        void onLicenseResult(boolean isLicensed, String productId, String purchaseType, boolean isDmdDevice);
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final OfflineKeyManager offlineKeyManager;
    /**
     * Posts work to the main looper, which is where notifyCallback and onNetworkBecameAvailable
     * run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read once from the application flags and never changed afterwards. It gates every use of the
     * force-unlicensed override.
     */
    private final boolean debuggableBuild;

    /**
     * Holds only the server/hardware grant. The public isLicensed() method ORs this field with
     * playActive and the offline key.
     */
    private boolean isLicensed = false;
    private boolean isDmdDevice = false;
    private String productId = "";
    private String purchaseType = "";
    /**
     * Makes checkWithServer drop calls while a request is running. The worker clears it after both
     * success and failure.
     */
    private boolean checkInProgress = false;

    /**
     * Set whenever the cached state needs re-verification: stale cache, offline start, or a
     * cleared subscription. Only a 200 response from the server clears it.
     */
    private boolean pendingOnlineCheck = false;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The network callback uses this email to retry the lookup. onHubLoggedOut sets it to null,
     * which stops those retries.
     */
    private String lastKnownHubEmail = "";

    // Play entitlement state, set via setPlayEntitlement().
    private boolean playActive = false;
    private String playProductId = "";
    private String playPurchaseType = "";

    private LicenseCallback callback;
    /**
     * A copy-on-write list lets a listener add or remove listeners during notifyCallback's loop
     * without disturbing the iteration.
     */
    private final java.util.concurrent.CopyOnWriteArrayList<LicenseCallback> additionalListeners =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    public LicenseChecker(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.offlineKeyManager = new OfflineKeyManager(this.context);

        // The debuggable flag ships with the APK, so on a release build nothing
        // persisted can make the app behave unlicensed. On non-debuggable builds
        // we also wipe any leftover flag.
        this.debuggableBuild =
                (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // On a release build the stored override flag is deleted at startup. isForceUnlicensed
        // already ignores it on such builds.
        if (!debuggableBuild) {
            SharedPreferences debugPrefs = context.getSharedPreferences("debug_settings", Context.MODE_PRIVATE);
            if (debugPrefs.getBoolean("force_unlicensed", false)) {
                debugPrefs.edit().remove("force_unlicensed").apply();
                Log.w(TAG, "Cleared stale force-unlicensed flag on non-debuggable build");
            }
        }

        this.isDmdDevice = checkIsDmdDevice();

        // The hardware path persists a permanent grant and returns early. It never restores Play
        // state and never registers the network listener.
        if (isDmdDevice) {
            isLicensed = true;
            productId = "dmd_device";
            purchaseType = "hardware";
            prefs.edit()
                    .putBoolean(KEY_IS_LICENSED, true)
                    .putBoolean(KEY_IS_DMD_DEVICE, true)
                    .putString(KEY_PRODUCT_ID, "dmd_device")
                    .putString(KEY_PURCHASE_TYPE, "hardware")
                    .apply();
            Log.d(TAG, "DMD Navigation device detected: " + getDeviceName() + " — always licensed");
        } else {
            isLicensed = prefs.getBoolean(KEY_IS_LICENSED, false);
            productId = prefs.getString(KEY_PRODUCT_ID, "");
            purchaseType = prefs.getString(KEY_PURCHASE_TYPE, "");

            // ─── Play entitlement: restore cache, but enforce the 30-day reverify ───
            playActive = prefs.getBoolean(KEY_PLAY_ACTIVE, false);
            playProductId = prefs.getString(KEY_PLAY_PRODUCT, "");
            playPurchaseType = prefs.getString(KEY_PLAY_TYPE, "");
            long lastSeen = prefs.getLong(KEY_PLAY_LAST_SEEN, 0);
            // A missing or zero timestamp counts as stale. Example: an active flag last seen 31
            // days ago gives an age of about 2.68e9 ms, which exceeds 2,592,000,000, so the
            // entitlement is demoted and false is persisted.
            boolean playStale = playActive &&
                    (lastSeen <= 0 || (System.currentTimeMillis() - lastSeen) > MAX_CACHE_AGE_MS);
            if (playStale) {
                Log.d(TAG, "Play entitlement cache stale (>30d) — demoting until Billing re-confirms");
                playActive = false;
                prefs.edit().putBoolean(KEY_PLAY_ACTIVE, false).apply();
            }

            long lastCheck = prefs.getLong(KEY_LAST_CHECK, 0);
            // When lastCheck is 0 the age test is skipped and the cached grant stays in effect. At
            // 45 days old the log reports 45, and isLicensed is cleared in memory only;
            // preferences still hold true until the next server response.
            if (isLicensed && lastCheck > 0) {
                long ageMs = System.currentTimeMillis() - lastCheck;
                if (ageMs > MAX_CACHE_AGE_MS) {
                    Log.w(TAG, "Cached license is " + (ageMs / (24L * 60 * 60 * 1000)) +
                            " days old (max 30) — invalidating until re-verified");
                    isLicensed = false;
                    pendingOnlineCheck = true;
                }
            }

            registerNetworkAvailabilityListener();
        }
    }

    /**
     * Fires {@link #onNetworkBecameAvailable()} whenever the default network
     * becomes available, so a deferred HUB lookup is retried once the device
     * is back online.
     */
    private void registerNetworkAvailabilityListener() {
        // Returns early on repeat calls, so the callback is registered at most once per instance.
        if (networkCallback != null) return;
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(android.net.Network network) {
                    // onAvailable runs on a system thread, so the call is posted to the main
                    // looper, where the other state changes happen.
                    mainHandler.post(LicenseChecker.this::onNetworkBecameAvailable);
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
            Log.d(TAG, "Network availability listener registered");
        } catch (Exception e) {
            networkCallback = null;
            Log.w(TAG, "Failed to register network callback: " + e.getMessage());
        }
    }

    /** @UiThread */
    private void onNetworkBecameAvailable() {
        // Returns early only when a grant is held and nothing is pending. Unlicensed users are
        // therefore re-checked every time a network appears.
        if (!pendingOnlineCheck && isLicensed) return;
        // A retry also needs a remembered email and no request already running.
        if (lastKnownHubEmail != null && !lastKnownHubEmail.isEmpty() && !checkInProgress) {
            Log.d(TAG, "Network available — running deferred license check");
            checkWithServer(lastKnownHubEmail);
        }
    }

    public void setCallback(LicenseCallback callback) {
        this.callback = callback;
    }

    /**
     * Add an extra result listener. Unlike {@link #setCallback}, listeners are
     * additive — they survive the primary callback being replaced.
     */
    public void addListener(LicenseCallback listener) {
        // addIfAbsent keeps duplicates out, so each listener fires once per notification.
        if (listener != null) additionalListeners.addIfAbsent(listener);
    }

    public void removeListener(LicenseCallback listener) {
        if (listener != null) additionalListeners.remove(listener);
    }

    public void checkOnStart(String hubEmail) {
        if (isDmdDevice) {
            Log.d(TAG, "DMD device — skipping server check");
            notifyCallback();
            return;
        }

        // Only a non-empty email replaces the remembered one. The next branch handles the empty
        // case.
        if (hubEmail != null && !hubEmail.isEmpty()) {
            lastKnownHubEmail = hubEmail;
        }

        // A missing email revokes only the subscription grant. Play and offline-key grants still
        // count in isLicensed().
        if (hubEmail == null || hubEmail.isEmpty()) {
            Log.d(TAG, "No HUB email — revoking cached subscription license; will re-check after login");
            clearCachedSubscriptionLicense();
            notifyCallback();
            return;
        }

        // Offline: keep trusting the cache (its age check already ran in the
        // constructor) and defer the HUB re-verify until the network returns.
        if (!isOnline()) {
            Log.d(TAG, "Offline — using cached license state: " + isLicensed +
                    " (will recheck when network returns)");
            // Marking the check as pending makes onNetworkBecameAvailable run it once a default
            // network appears.
            pendingOnlineCheck = true;
            notifyCallback();
            return;
        }

        checkWithServer(hubEmail);
    }

    public void onLoginOrNetworkAvailable(String hubEmail) {
        // Returns silently without notifying listeners. It only contacts the server when online
        // and the state is pending or unlicensed.
        if (isDmdDevice || hubEmail == null || hubEmail.isEmpty()) return;
        lastKnownHubEmail = hubEmail;
        if (isOnline() && (pendingOnlineCheck || !isLicensed)) {
            checkWithServer(hubEmail);
        }
    }

    /** Clears HUB subscription only — DMD hardware and activation keys are unaffected. */
    public void onHubLoggedOut() {
        if (isDmdDevice) return;
        lastKnownHubEmail = null;
        clearCachedSubscriptionLicense();
        Log.d(TAG, "HUB logout — subscription license revoked (DMD hardware / offline key unaffected)");
        notifyCallback();
    }

    private void clearCachedSubscriptionLicense() {
        isLicensed = false;
        productId = "";
        purchaseType = "";
        // Set to true so that the next login or network event triggers a server lookup.
        pendingOnlineCheck = true;
        prefs.edit()
                .putBoolean(KEY_IS_LICENSED, false)
                .remove(KEY_PRODUCT_ID)
                .remove(KEY_PURCHASE_TYPE)
                .remove(KEY_LAST_CHECK)
                .apply();
    }

    /** Force check — used by debug/check button. */
    public void forceCheck(String hubEmail) {
        if (isDmdDevice) {
            notifyCallback();
            return;
        }
        if (hubEmail == null || hubEmail.isEmpty()) {
            Log.w(TAG, "Cannot check: no HUB email");
            notifyCallback();
            return;
        }
        lastKnownHubEmail = hubEmail;

        if (!isOnline()) {
            Log.w(TAG, "Cannot check: offline (will retry when network returns)");
            pendingOnlineCheck = true;
            notifyCallback();
            return;
        }

        checkWithServer(hubEmail);
    }

    private void checkWithServer(String hubEmail) {
        // A call that arrives while a request is running is dropped. The running request still
        // notifies listeners when it finishes.
        if (checkInProgress) return;
        checkInProgress = true;

        Log.d(TAG, "Checking license with server for: " + hubEmail);

        executor.execute(() -> {
            try {
                java.net.URL url = new java.net.URL(
                        CHECK_URL + "&user_email=" + URLEncoder.encode(hubEmail, "UTF-8"));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    java.io.InputStream is = conn.getInputStream();
                    byte[] buf = new byte[2048];
                    int len = is.read(buf);
                    String body = len > 0 ? new String(buf, 0, len, StandardCharsets.UTF_8) : "";
                    is.close();

                    // A body that is not valid JSON throws JSONException, which lands in the
                    // catch, so the cached state is kept.
                    JSONObject json = new JSONObject(body);
                    // A 200 response without has_subscription reads as false and revokes the
                    // server grant.
                    boolean licensed = json.optBoolean("has_subscription", false);
                    String serverProductId = json.optString("product_id", "");
                    String serverPurchaseType = json.optString("purchase_type", "");

                    Log.d(TAG, "Server response: licensed=" + licensed +
                            " product=" + serverProductId + " type=" + serverPurchaseType);

                    isLicensed = licensed;
                    productId = serverProductId;
                    purchaseType = serverPurchaseType;
                    pendingOnlineCheck = false;

                    prefs.edit()
                            .putBoolean(KEY_IS_LICENSED, licensed)
                            .putString(KEY_PRODUCT_ID, serverProductId)
                            .putString(KEY_PURCHASE_TYPE, serverPurchaseType)
                            .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                            .apply();
                } else {
                    // A non-200 status leaves every field unchanged, including pendingOnlineCheck,
                    // so a later network event will retry.
                    Log.w(TAG, "Server check failed: HTTP " + responseCode);
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "License check failed: " + e.getMessage());
                // Keep cached state on network error
            }

            // Reset after both outcomes so future checks can run. Listeners are notified even when
            // the request failed.
            checkInProgress = false;
            mainHandler.post(this::notifyCallback);
        });
    }

    private void notifyCallback() {
        // Route all fan-out to the UI thread. Idempotent when already on main.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::notifyCallback);
            return;
        }
        // The values are taken once so the primary callback and every extra listener receive the
        // same result.
        final boolean licensed = isLicensed();
        final String pid = getProductId();
        final String pt = getPurchaseType();
        if (callback != null) {
            // Each call is wrapped so that one listener throwing cannot stop the others from being
            // notified.
            try { callback.onLicenseResult(licensed, pid, pt, isDmdDevice); }
            catch (Throwable t) { Log.e(TAG, "primary listener threw", t); }
        }
        for (LicenseCallback l : additionalListeners) {
            try { l.onLicenseResult(licensed, pid, pt, isDmdDevice); }
            catch (Throwable t) { Log.e(TAG, "additional listener threw", t); }
        }
    }

    /**
     * Notify listeners that the offline-key state has changed.
     */
    public void notifyOfflineKeyChanged() {
        notifyCallback();
    }

    /**
     * DMD Navigation hardware detection — callable statically before a
     * {@code LicenseChecker} exists.
     */
    public static boolean isDmdHardware() {
        // Uses the static name helper, so it works without an instance, for example before the
        // constructor runs.
        return matchesDmdDevice(getDeviceNameStatic());
    }

    private boolean checkIsDmdDevice() {
        return matchesDmdDevice(getDeviceName());
    }

    private static boolean matchesDmdDevice(String name) {
        if (name == null) return false;
        // equals() checks need the exact model string, while contains() checks match lowercase
        // fragments case-sensitively. For example, MODEL "x-mdt880-b" matches, but "X-MDT880" does
        // not.
        return name.equals("DMD2-MDT865") ||
                name.contains("mdt865") ||
                name.contains("mdt880") ||
                name.equals("DMD-T665") ||
                name.equals("DMD-T865") ||
                name.equals("T865") ||
                name.equals("T880") ||
                name.equals("topicon T880") ||
                name.equals("T665") ||
                name.equals("T781") ||
                name.contains("mdt665") ||
                name.contains("mdt781");
    }

    /**
     * Check if running on a Topicon T781 device.
     */
    public static boolean isT781() {
        String deviceName = getDeviceNameStatic();
        // Uses the same rules as the model matching above: a contained fragment or an exact full
        // name.
        return deviceName.contains("mdt781") ||
                deviceName.equals("T781") ||
                deviceName.equals("topicon mdt781") ||
                deviceName.equals("topicon T781");
    }

    /**
     * Check if the device has hardware zoom buttons.
     * Currently only T781.
     */
    public static boolean hasHardwareZoomButtons() {
        return isT781();
    }

    private static String getDeviceNameStatic() {
        String manufacturer = Build.MANUFACTURER;
        // For the listed manufacturers the bare MODEL is returned. This is what lets the exact
        // model names in matchesDmdDevice match.
        if (manufacturer.equals("Topicon") || manufacturer.equals("topicon") ||
                manufacturer.equals("DMD Navigation")) {
            return Build.MODEL;
        }
        String model = Build.MODEL;
        // Avoids repeating the manufacturer: manufacturer "Acme" with model "ACME Z" gives "ACME
        // Z", not "Acme ACME Z".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Uses the same logic as getDeviceNameStatic, so instance and static detection agree.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equals("Topicon") || manufacturer.equals("topicon") ||
                manufacturer.equals("DMD Navigation")) {
            return Build.MODEL;
        }
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    // ──────── Public API ────────

    public boolean isLicensed() {
        // The debug override is checked first and outranks every source.
        if (isForceUnlicensed()) return false;
        // HUB/server record OR a signed offline activation key OR a
        // Google Play entitlement.
        return isLicensed || playActive || offlineKeyManager.hasActiveKey();
    }

    /** True when a HUB/server subscription (or DMD hardware) grants the license,
     *  ignoring offline keys and Play entitlements. */
    public boolean hasNonOfflineLicense() {
        if (isForceUnlicensed()) return false;
        // Also true on matched hardware, because the constructor sets isLicensed for it.
        return isLicensed;
    }

    /**
     * True when this device is DMD Navigation hardware, which is always licensed.
     */
    public boolean isDmdDevice() {
        return isDmdDevice;
    }

    /** Product ID — offline key's product takes priority over HUB subscription. */
    public String getProductId() {
        // Priority order is offline key, then active Play with a non-empty product, then the
        // server record.
        if (offlineKeyManager.hasActiveKey()) return offlineKeyManager.getProductId();
        // An active Play entitlement reports the Play product.
        if (playActive && !playProductId.isEmpty()) return playProductId;
        return productId;
    }

    /** Purchase type — offline keys are always "lifetime". */
    public String getPurchaseType() {
        if (offlineKeyManager.hasActiveKey()) return "lifetime";
        // Uses the same priority as getProductId, so the product and the purchase type always come
        // from one source.
        if (playActive && !playPurchaseType.isEmpty()) return playPurchaseType;
        return purchaseType;
    }

    public boolean hasPendingCheck() { return pendingOnlineCheck; }

    public OfflineKeyManager getOfflineKeyManager() { return offlineKeyManager; }

    /**
     * Record / update the Google Play entitlement state. Persists it so an
     * offline restart keeps the paid state, and re-notifies listeners when the
     * effective license changes.
     */
    public void setPlayEntitlement(boolean active, String productId, String purchaseType) {
        // The effective state is captured before the change so listeners hear only real
        // transitions. Example: if the server already grants a license, Play activating sends no
        // notification.
        boolean wasLicensed = isLicensed();
        this.playActive = active;
        // An inactive entitlement clears the stored product and type, so the getters fall through
        // to the other sources.
        this.playProductId = active && productId != null ? productId : "";
        this.playPurchaseType = active && purchaseType != null ? purchaseType : "";
        SharedPreferences.Editor ed = prefs.edit()
                .putBoolean(KEY_PLAY_ACTIVE, this.playActive)
                .putString(KEY_PLAY_PRODUCT, this.playProductId)
                .putString(KEY_PLAY_TYPE, this.playPurchaseType);
        // Deactivating leaves the old timestamp in place. The stale check only looks at it when
        // the flag is active.
        if (active) {
            // Refresh the 30-day reverify clock.
            ed.putLong(KEY_PLAY_LAST_SEEN, System.currentTimeMillis());
        }
        ed.apply();
        Log.d(TAG, "Play entitlement -> " + active + (active ? " (" + this.playProductId + "/" + this.playPurchaseType + ")" : ""));
        if (wasLicensed != isLicensed()) notifyCallback();
    }

    /** True when a Google Play entitlement is currently granting the license. */
    public boolean hasPlayEntitlement() { return playActive; }

    /** Debug-only hard override that forces the app to behave unlicensed. */
    public boolean isForceUnlicensed() {
        // Hard-gated to debuggable builds: a stray stored flag can never make a
        // shipping app report unlicensed.
        if (!debuggableBuild) return false;
        // Read on every call, so setForceUnlicensed takes effect immediately without restarting.
        return context.getSharedPreferences("debug_settings", Context.MODE_PRIVATE)
                .getBoolean("force_unlicensed", false);
    }

    public void setForceUnlicensed(boolean force) {
        // Only enabling is refused on release builds; clearing the flag works on any build.
        if (force && !debuggableBuild) {
            Log.w(TAG, "Refusing force-unlicensed on non-debuggable build");
            return;
        }
        context.getSharedPreferences("debug_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("force_unlicensed", force).apply();
        Log.d(TAG, "Debug force-unlicensed set to: " + force);
    }

    public String getStatusText() {
        // Hardware is checked first, then the offline key, matching the priority used by
        // getProductId.
        if (isDmdDevice) return "DMD Navigation Device — Licensed";

        if (offlineKeyManager.hasActiveKey()) {
            String pid = offlineKeyManager.getProductId();
            String name;
            switch (pid) {
                case "mapview_lifetime": name = "Map View Lifetime"; break;
                case "dmd2_edition":     name = "DMD2 Edition"; break;
                case "dmd2_fantic":      name = "DMD2 Fantic Edition"; break;
                default:
                    name = offlineKeyManager.getProductName();
                    // Unknown key products use the key's own name, or "Licensed — <pid>" when that
                    // name is empty.
                    return name.isEmpty() ? "Licensed — " + pid : name + " — Active";
            }
            return name + " — Active";
        }

        // The effective state and product, so a Play entitlement shows as well as a hub record.
        if (!isLicensed()) return "No active license found";
        String name;
        switch (getProductId()) {
            case "mapview":          name = "Map View 6-Month Subscription"; break;
            case "mapview_12":       name = "Map View 12-Month Subscription"; break;
            case "mapview_lifetime": name = "Map View Lifetime License"; break;
            case "woo_map_license":  name = "Map View Lifetime License"; break;
            // An unrecognised product id is shown raw after "Licensed — ".
            default:                 return "Licensed — " + getProductId();
        }
        return name + " — Active";
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo net = cm.getActiveNetworkInfo();
        // Counts as online only when there is an active network that reports itself connected. A
        // missing ConnectivityManager counts as offline.
        return net != null && net.isConnected();
    }

    /**
     * A static single-thread executor means requests from all instances run one at a time, in
     * submission order.
     */
    private static final java.util.concurrent.Executor executor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
}
