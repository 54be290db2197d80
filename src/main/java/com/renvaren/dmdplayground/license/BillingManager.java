/*
 * Connects to Google Play Billing and keeps the app's Play entitlement in step with what the user
 * owns. start builds the client and connects. Once setup succeeds, refresh runs two purchase
 * queries whose combined result is pushed to LicenseChecker on the main thread. It also runs a
 * subscription details query that fills the cached offers used by priceOf and launchPurchase.
 * Purchase results arrive in onPurchasesUpdated, and both the sweep and that path report and
 * acknowledge owned purchases. The connected flag gates queries and launches, listeners are
 * notified on the main thread, and destroy drops the client so a later start builds a new one.
 */
package com.renvaren.dmdplayground.license;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Google Play Billing integration:
 *  - {@link #SKU_MAP_6}    : subscription
 *  - {@link #SKU_MAP_12}   : subscription
 *  - {@link #SKU_LIFETIME} : one-time in-app purchase
 * Owned purchases are reported via {@link PurchaseReporter#reportPurchase} and applied through
 * {@link LicenseChecker#setPlayEntitlement}. Exposes {@link #getSubs6()} / {@link #getSubs12()}
 * and {@link #priceOf} so the UI can render localized prices.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    public static final String SKU_MAP_6 = "mapview";
    public static final String SKU_MAP_12 = "mapview_12";
    public static final String SKU_LIFETIME = "mapview_lifetime";

    /**
     * Disconnections are retried at most this many times in a row; the count resets only after a
     * successful setup.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    /** Minimum interval between in-app message requests (6 h). */
    private static final long MIN_IN_APP_MESSAGE_INTERVAL_MS = 6 * 60 * 60 * 1000L;

    private final Context appContext;
    private final LicenseChecker licenseChecker;
    /**
     * Moves entitlement updates and listener calls onto the main thread and schedules reconnects.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchaseReporter reporter;
    /**
     * Set only by a successful setup callback and cleared on disconnect or destroy. refresh,
     * launchPurchase, onResume and showInAppMessages do nothing while it is false.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicInteger reconnectAttempts = new AtomicInteger(0);
    /** SystemClock.elapsedRealtime() of the last showInAppMessages() request; 0 = none yet this process. */
    private volatile long lastInAppMessageAttempt = 0L;
    /**
     * Created lazily by start and set to null by destroy.
     */
    private BillingClient billingClient;

    // Cached subscription offers
    private volatile ProductDetails subs6;
    /**
     * Together with subs6, holds the last successfully fetched details for each subscription. A
     * failed query leaves the previous values in place.
     */
    private volatile ProductDetails subs12;

    /**
     * Callbacks have empty defaults, so a caller overrides only what it needs; this class always
     * invokes them on the main thread.
     */
    public interface Listener {
        default void onProductsLoaded() {}
        default void onPurchaseGranted(String sku) {}
        default void onPurchaseFailed(String errorMessage) {}
    }

    /** Several listeners may be registered at once. */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public BillingManager(Context context, LicenseChecker licenseChecker) {
        this.appContext = context.getApplicationContext();
        this.licenseChecker = licenseChecker;
        this.reporter = new PurchaseReporter(appContext);
    }

    public PurchaseReporter getReporter() {
        return reporter;
    }

    public void addListener(Listener l) {
        // addIfAbsent keeps a listener from being called twice when it registers again.
        if (l != null) listeners.addIfAbsent(l);
    }

    public void removeListener(Listener l) {
        if (l != null) listeners.remove(l);
    }

    public void start() {
        // A client that is already connected only needs its data re-synced.
        if (billingClient != null && connected.get()) {
            // Already up — just refresh data/entitlement.
            refresh();
            return;
        }
        if (billingClient == null) {
            // Pending purchases are enabled for one-time products, so the lifetime purchase can
            // arrive as PENDING; onPurchasesUpdated only logs those.
            billingClient = BillingClient.newBuilder(appContext)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .build();
        }
        connect();
    }

    private void connect() {
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult result) {
                    // Only a successful setup marks the client usable and starts the first sync.
                    // Any other code is only logged, and no retry is scheduled.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        connected.set(true);
                        reconnectAttempts.set(0);
                        Log.d(TAG, "Billing connected");
                        refresh();
                    } else {
                        Log.d(TAG, "Billing unavailable: " + result.getResponseCode() + " " + result.getDebugMessage());
                    }
                }
                @Override public void onBillingServiceDisconnected() {
                    connected.set(false);
                    // Bounded retry with a growing delay.
                    if (reconnectAttempts.incrementAndGet() <= MAX_RECONNECT_ATTEMPTS) {
                        Log.d(TAG, "Billing disconnected — reconnect attempt " + reconnectAttempts.get());
                        // Delays grow linearly: 1 s, 2 s, then 3 s for the first three
                        // disconnects. A fourth disconnect without a successful setup in between
                        // stops retrying.
                        mainHandler.postDelayed(() -> connect(), 1000L * reconnectAttempts.get());
                    }
                }
            });
        } catch (Throwable t) {
            // A failure to start is only logged and does not change connected.
            Log.d(TAG, "Billing startConnection failed: " + t.getMessage());
        }
    }

    /** Re-sync entitlement + product/price data. */
    public void refresh() {
        if (billingClient == null || !connected.get()) return;
        queryPurchases();
        queryProductDetails();
    }

    private void queryPurchases() {
        // Results of both product-type queries are merged here. The list is synchronized because
        // the two callbacks may run on different threads.
        final java.util.List<Purchase> collected = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        final AtomicBoolean anyError = new AtomicBoolean(false);
        // Counts the two outstanding queries, and whichever callback brings it to zero runs the
        // final step, so the entitlement is decided only once both answers are in. Example: SUBS
        // returns one purchase and INAPP fails; at zero anyError is set, and the cached
        // entitlement is kept.
        final AtomicInteger remaining = new AtomicInteger(2);
        Runnable done = () -> {
            if (remaining.decrementAndGet() != 0) return;
            if (anyError.get()) {
                // Partial/failed sweep: do NOT apply a half-built entitlement.
                Log.d(TAG, "Purchases query incomplete — keeping cached entitlement");
                return;
            }
            applyOwnedPurchases(collected);
        };
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) collected.addAll(purchases);
                    else anyError.set(true);
                    done.run();
                });
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) collected.addAll(purchases);
                    else anyError.set(true);
                    done.run();
                });
    }

    /**
     * Only PURCHASED entries carrying one of our ids count. Every such purchase is reported and,
     * if needed, acknowledged, but only one becomes the entitlement. A successful sweep with none
     * of ours revokes the Play entitlement.
     */
    private void applyOwnedPurchases(java.util.List<Purchase> purchases) {
        Purchase owned = null;
        String ownedSku = null;
        for (Purchase p : purchases) {
            if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            String sku = ourProductIn(p);
            if (sku == null) continue;
            // If multiple of ours are active, prefer the lifetime unlock; otherwise keep the first found.
            if (owned == null || SKU_LIFETIME.equals(sku)) {
                // Example: a 12-month subscription followed by the lifetime unlock leaves the
                // lifetime one chosen; two subscriptions keep whichever came first.
                owned = p;
                ownedSku = sku;
            }
            handlePurchaseSideEffects(p, sku);
        }
        final Purchase activePurchase = owned;
        final String activeSku = ownedSku;
        // The result is posted so LicenseChecker is always updated from the main thread, whatever
        // thread the query callback ran on.
        mainHandler.post(() -> {
            if (activePurchase != null) {
                licenseChecker.setPlayEntitlement(true, activeSku, SKU_LIFETIME.equals(activeSku) ? "lifetime" : "subscription");
            } else {
                licenseChecker.setPlayEntitlement(false, null, null);
            }
        });
    }

    /** The first of our product ids carried by a purchase, else null. */
    private String ourProductIn(Purchase p) {
        // Only the purchase's product list is checked, and the first of our three ids wins, so a
        // multi-product purchase maps to one id.
        for (String id : p.getProducts()) {
            if (SKU_MAP_6.equals(id) || SKU_MAP_12.equals(id) || SKU_LIFETIME.equals(id)) return id;
        }
        return null;
    }
    /** Report + acknowledgement, common to the already-owned and just-purchased paths. */
    private void handlePurchaseSideEffects(Purchase p, String sku) {
        // Runs on every sweep and every purchase update, so the same token can be reported more
        // than once.
        reporter.reportPurchase(sku, p.getPurchaseToken(), SKU_LIFETIME.equals(sku) ? "lifetime" : "subscription");
        // Acknowledge if not acknowledged yet.
        if (!p.isAcknowledged()) {
            // The acknowledgement result is only logged; a purchase still unacknowledged is tried
            // again by the next sweep that sees it.
            billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                    r -> Log.d(TAG, "Acknowledge " + sku + ": " + r.getResponseCode()));
        }
    }

    private void queryProductDetails() {
        // Only the two subscription ids are requested, so the lifetime product never gets cached
        // details here.
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                        .setProductList(Arrays.asList(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(SKU_MAP_6).setProductType(BillingClient.ProductType.SUBS).build(),
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(SKU_MAP_12).setProductType(BillingClient.ProductType.SUBS).build()))
                        .build(),
                (result, detailsResult) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails pd : detailsResult.getProductDetailsList()) {
                            // Ids missing from the answer keep their earlier cached details.
                            // Listeners are told after every successful answer, even if nothing
                            // changed.
                            if (SKU_MAP_6.equals(pd.getProductId())) subs6 = pd;
                            else if (SKU_MAP_12.equals(pd.getProductId())) subs12 = pd;
                        }
                        notifyProductsLoaded();
                    } else {
                        Log.d(TAG, "SUBS details query failed: " + result.getResponseCode());
                    }
                });
    }

    /** Notify all listeners on the main thread. */
    private void notifyProductsLoaded() {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
        // during its callback.
        mainHandler.post(() -> { for (Listener l : listeners) l.onProductsLoaded(); });
    }

    // ---- Purchase-readiness / product accessors for UI ----

    public boolean isPurchaseAvailable() {
        // Requires a live connection and cached details for at least one subscription.
        return connected.get() && (subs6 != null || subs12 != null);
    }
    public ProductDetails getSubs6() { return subs6; }
    public ProductDetails getSubs12() { return subs12; }

    /** Base plan offer (no offerId), else the first offer. */
    private ProductDetails.SubscriptionOfferDetails baseOffer(ProductDetails pd) {
        if (pd == null) return null;
        java.util.List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) return null;
        // Example: offers [promo with an offerId, plan with a null offerId] give the plan. If
        // every offer has an id, the first one is used.
        for (ProductDetails.SubscriptionOfferDetails o : offers) {
            if (o.getOfferId() == null) return o;
        }
        return offers.get(0);
    }

    /** Localized recurring price, or null if unavailable. SUBS -> final phase; INAPP -> one-time price. */
    public String priceOf(ProductDetails pd) {
        if (pd == null) return null;
        try {
            // One-time products have no pricing phases, so their single formatted price is
            // returned.
            if (BillingClient.ProductType.INAPP.equals(pd.getProductType())) {
                ProductDetails.OneTimePurchaseOfferDetails oto = pd.getOneTimePurchaseOfferDetails();
                return oto != null ? oto.getFormattedPrice() : null;
            }
            ProductDetails.SubscriptionOfferDetails offer = baseOffer(pd);
            if (offer == null) return null;
            // Phases are in order, such as trial, then introductory, then recurring, so the last
            // one is the ongoing price.
            java.util.List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
            if (phases.isEmpty()) return null;
            return phases.get(phases.size() - 1).getFormattedPrice(); // final recurring phase
        } catch (Throwable t) {
            // Any exception while reading details yields null instead of propagating.
            return null;
        }
    }

    // ---- Purchase launch + result handling ----

    /** Launches the Play purchase flow; true if Play accepted the launch. */
    public boolean launchPurchase(Activity activity, ProductDetails pd) {
        // Returns false without contacting Play when not connected or when an argument or the
        // client is missing.
        if (activity == null || pd == null || billingClient == null || !connected.get()) return false;
        BillingFlowParams.ProductDetailsParams.Builder pdp =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd);
        // A subscription launch needs an offer token, taken from the base offer; without an offer
        // the launch is refused. One-time products need no token.
        if (BillingClient.ProductType.SUBS.equals(pd.getProductType())) {
            ProductDetails.SubscriptionOfferDetails offer = baseOffer(pd);
            if (offer == null) return false;
            pdp.setOfferToken(offer.getOfferToken());
        }
        BillingFlowParams flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(pdp.build()))
                .build();
        BillingResult launch = billingClient.launchBillingFlow(activity, flow);
        // True only means the purchase screen opened; the outcome arrives later in
        // onPurchasesUpdated.
        return launch.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // OK with a null list does not match here and falls through to the generic failure branch.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            boolean granted = false;
            for (Purchase p : purchases) {
                String sku = ourProductIn(p);
                if (sku == null) continue;
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Each purchased item of ours is reported, acknowledged and granted in its own
                    // main-thread post, and listeners get onPurchaseGranted with its id.
                    handlePurchaseSideEffects(p, sku);
                    granted = true;
                    final String g = sku;
                    mainHandler.post(() -> {
                        licenseChecker.setPlayEntitlement(true, g, SKU_LIFETIME.equals(g) ? "lifetime" : "subscription");
                        for (Listener l : listeners) l.onPurchaseGranted(g);
                    });
                } else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    Log.d(TAG, "Purchase PENDING for " + sku);
                }
            }
            // When nothing was granted, because items were only pending or none were ours,
            // listeners get onPurchaseFailed with the text "pending".
            if (!granted) mainHandler.post(() -> { for (Listener l : listeners) l.onPurchaseFailed("pending"); });
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancellation is only logged, and listeners get no callback.
            Log.d(TAG, "Purchase canceled by user");
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already owned in Play — re-sync so we pick it up.
            refresh();
        } else {
            // Every other code notifies listeners with Play's debug message.
            Log.w(TAG, "Purchase failed: " + code + " " + result.getDebugMessage());
            final String msg = result.getDebugMessage();
            mainHandler.post(() -> { for (Listener l : listeners) l.onPurchaseFailed(msg); });
        }
    }

    /** Re-sync entitlement (e.g. after returning from elsewhere). */
    public void onResume() {
        // Only purchases are re-queried here, not product details.
        if (connected.get()) queryPurchases();
    }

    /**
     * Asks Play to show any in-app messages configured in the Play Console.
     * Throttled per process to one request per {@link #MIN_IN_APP_MESSAGE_INTERVAL_MS}.
     */
    public void showInAppMessages(Activity activity) {
        if (activity == null || activity.isFinishing() || billingClient == null || !connected.get()) return;
        long now = SystemClock.elapsedRealtime();
        long last = lastInAppMessageAttempt;
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the throttle. Example:
        // a request at time t blocks later calls until t + 6 h, and a call exactly 6 h later goes
        // through.
        if (last != 0L && now - last < MIN_IN_APP_MESSAGE_INTERVAL_MS) return;
        // The time is recorded before the request, so a failed or throwing attempt also counts
        // toward the interval.
        lastInAppMessageAttempt = now;
        try {
            InAppMessageParams params = InAppMessageParams.newBuilder()
                    .addAllInAppMessageCategoriesToShow()
                    .build();
            BillingResult shown = billingClient.showInAppMessages(activity, params, result -> {
                int code = result.getResponseCode();
                Log.d(TAG, "In-app message result: " + code);
                if (code == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                    // The user changed the subscription inside the message — refresh entitlement.
                    Log.d(TAG, "In-app message changed the subscription — re-querying");
                    // Runs the same two-query sweep as refresh but leaves product details
                    // untouched.
                    queryPurchases();
                }
            });
            Log.d(TAG, "Asked Play for in-app messages -> code " + shown.getResponseCode() + " "
                    + shown.getDebugMessage());
        } catch (Throwable t) {
            Log.w(TAG, "showInAppMessages failed", t);
        }
    }

    public void destroy() {
        try {
            if (billingClient != null) billingClient.endConnection();
        } catch (Throwable ignore) {}
        // Nulling the client makes the next start build a new one and connect again.
        billingClient = null;
        connected.set(false);
    }
}
