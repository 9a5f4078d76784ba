/*
 * Wraps the Play Billing client as one shared instance. build creates the client once and
 * connects. On a successful setup it counts active subscriptions, tells the listeners, then
 * queries product details for the in-app and subscription ids given to setSkus. purchaseInApp and
 * purchaseSubs look up one product's details and launch the billing flow; finished purchases come
 * back through onPurchasesUpdated, which consumes or acknowledges them. Every result and failure
 * goes through notifyListeners, which posts to the main thread and calls each listener in the
 * order it was added. onDestroy removes an activity's listener and ends the connection once none
 * remain.
 */
package com.ixmevex.hoochat.page.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ixmevex.hoochat.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play purchases through the Play Billing Library (SkuDetails API). setSkus gives the
 * product ids; build connects, and the results reach every added OnGoogleBillingListener on the
 * main thread. Without Google Play the connection fails and onFail reports it.
 */
public class GoogleBillingUtil {
    private static final String TAG = "GoogleBillingUtil";
    /**
     * Only gates log(); failures still reach the listeners when it is false.
     */
    private static boolean IS_DEBUG = false;
    /**
     * Empty until setSkus is called; an empty array means no details query is made for that type.
     */
    private static String[] inAppSKUS = new String[]{};
    private static String[] subsSKUS = new String[]{};
    /**
     * Passed unchanged to every listener callback, and decides in onPurchasesUpdated whether
     * bought in-app products are consumed.
     */
    private static boolean isAutoConsumeAsync = true;
    private static final GoogleBillingUtil instance = new GoogleBillingUtil();

    /**
     * One listener per activity: adding again for the same activity replaces its listener but
     * keeps its place in the calling order, and this map becoming empty is what ends the
     * connection in onDestroy.
     */
    private final Map<Activity, OnGoogleBillingListener> listeners = new LinkedHashMap<>();
    /**
     * Listener calls and the billing flow launch are posted here so they run on the main thread,
     * whatever thread a billing callback comes in on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BillingClient billingClient;
    /**
     * Count of subscriptions in PURCHASED state, set only when setup succeeds.
     */
    private int purchasesSizeSubs;

    public enum GoogleBillingListenerTag {
        SETUP, QUERY, PURCHASE, CONSUME
    }

    private interface ListenerCall {
        void call(OnGoogleBillingListener listener);
    }

    public static void isDebug(boolean isDebug) {
        IS_DEBUG = isDebug;
    }

    /**
     * Keeps the arrays themselves, so ids written into them later are used too.
     */
    public static void setSkus(String[] inAppSkus, String[] subsSkus) {
        inAppSKUS = inAppSkus;
        subsSKUS = subsSkus;
    }

    public static void setIsAutoConsumeAsync(boolean autoConsumeAsync) {
        isAutoConsumeAsync = autoConsumeAsync;
    }

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    public GoogleBillingUtil addOnGoogleBillingListener(Activity activity, OnGoogleBillingListener listener) {
        listeners.put(activity, listener);
        return this;
    }

    public GoogleBillingUtil build(Activity activity) {
        if (billingClient == null) {
            // Built from the application context, so the client, which is kept across activities,
            // does not hold the activity that first called build.
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(this::onPurchasesUpdated)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        // A second build while connected does nothing more; after a disconnect, or after onDestroy
        // cleared the client, it connects again.
        if (!billingClient.isReady()) {
            startConnection();
        }
        return this;
    }

    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    fail(GoogleBillingListenerTag.SETUP, billingResult);
                    return;
                }
                // Subscriptions are counted before listeners hear of setup, so
                // getPurchasesSizeSubs is already set when onSetupSuccess runs; e.g. one PURCHASED
                // and one PENDING subscription give 1.
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
                    int size = 0;
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            size++;
                        }
                    }
                    purchasesSizeSubs = size;
                    notifyListeners(listener -> listener.onSetupSuccess(isAutoConsumeAsync));
                    // Both queries run at once, so their onQuerySuccess calls may come in either
                    // order; each carries its own skuType.
                    querySkuDetails(BillingClient.SkuType.INAPP, inAppSKUS);
                    querySkuDetails(BillingClient.SkuType.SUBS, subsSKUS);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged: no reconnect is tried here, and the next build call reconnects
                // because isReady is then false.
                log("billing service disconnected");
            }
        });
    }

    /**
     * Drops null or empty ids, e.g. {"", "vip_month"} queries only vip_month; when nothing is
     * left, no query is sent and listeners hear nothing for that type.
     */
    private void querySkuDetails(String skuType, String[] skus) {
        List<String> skuList = new ArrayList<>();
        for (String sku : skus) {
            if (!TextUtils.isEmpty(sku)) {
                skuList.add(sku);
            }
        }
        if (!skuList.isEmpty()) {
            querySkuDetails(skuType, skuList, (billingResult, list) -> {
                // An OK code with a null list is reported as a QUERY failure too.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    notifyListeners(listener -> listener.onQuerySuccess(skuType, list, isAutoConsumeAsync));
                } else {
                    fail(GoogleBillingListenerTag.QUERY, billingResult);
                }
            });
        }
    }

    private void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener responseListener) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build(), responseListener);
    }

    public void purchaseInApp(Activity activity, String sku) {
        purchase(activity, sku, BillingClient.SkuType.INAPP);
    }

    public void purchaseSubs(Activity activity, String sku) {
        purchase(activity, sku, BillingClient.SkuType.SUBS);
    }

    private void purchase(Activity activity, String sku, String skuType) {
        // Without a ready client, or with an empty sku, the purchase is refused at once with
        // SERVICE_DISCONNECTED.
        if (billingClient == null || !billingClient.isReady() || TextUtils.isEmpty(sku)) {
            fail(GoogleBillingListenerTag.PURCHASE, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }
        // The flow needs a SkuDetails object, so the single id is looked up again before
        // launching.
        querySkuDetails(skuType, Arrays.asList(sku), (billingResult, list) -> {
            // Any lookup failure is reported as ITEM_UNAVAILABLE, whatever code the lookup itself
            // returned.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty()) {
                fail(GoogleBillingListenerTag.PURCHASE, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
                return;
            }
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
            // A non-OK launch result is a PURCHASE failure; the purchase itself arrives later in
            // onPurchasesUpdated.
            mainHandler.post(() -> {
                BillingResult result = billingClient.launchBillingFlow(activity, params);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    fail(GoogleBillingListenerTag.PURCHASE, result);
                }
            });
        });
    }

    /**
     * A bought in-app product is consumed (when auto consume is on) and a subscription
     * acknowledged; then the listeners get the purchase.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            fail(GoogleBillingListenerTag.PURCHASE, billingResult);
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped: they are not consumed, acknowledged or reported.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // Consumed only when every product of the purchase is in inAppSKUS, e.g. products
            // [coins_100] with {coins_100, coins_500}. Anything else, including in-app products
            // while auto consume is off, is acknowledged if it is not yet.
            if (isAutoConsumeAsync && Arrays.asList(inAppSKUS).containsAll(purchase.getProducts())) {
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (result, token) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        fail(GoogleBillingListenerTag.CONSUME, result);
                    }
                });
            } else if (!purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        result -> log("acknowledge: " + result.getResponseCode()));
            }
            // Listeners hear of the purchase at once, without waiting for the consume or
            // acknowledge result; a failed consume comes later as a separate CONSUME failure.
            notifyListeners(listener -> listener.onPurchaseSuccess(purchase, isAutoConsumeAsync));
        }
    }

    public int getPurchasesSizeSubs(Activity activity) {
        return purchasesSizeSubs;
    }

    public void onDestroy(Activity activity) {
        listeners.remove(activity);
        // The client is ended only when the last listener is gone, and nulled so the next build
        // makes a fresh one.
        if (listeners.isEmpty() && billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    private void fail(GoogleBillingListenerTag tag, BillingResult billingResult) {
        // The debug message is only logged; listeners get just the response code.
        log(tag + " failed: " + billingResult.getDebugMessage());
        fail(tag, billingResult.getResponseCode());
    }

    private void fail(GoogleBillingListenerTag tag, int responseCode) {
        notifyListeners(listener -> listener.onFail(tag, responseCode, isAutoConsumeAsync));
    }

    private void notifyListeners(ListenerCall call) {
        mainHandler.post(() -> {
            // Iterates a copy, so a listener that calls onDestroy or addOnGoogleBillingListener
            // from its callback does not disturb the loop. Each call reaches every listener, not
            // only the activity that started the request.
            for (OnGoogleBillingListener listener : new ArrayList<>(listeners.values())) {
                call.call(listener);
            }
        });
    }

    private static void log(String msg) {
        if (IS_DEBUG) {
            // Logger.i also appends the line to the app's log file.
            Logger.i(TAG, msg);
        }
    }
}
