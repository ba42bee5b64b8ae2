/*
 * Wraps the Play Billing client to connect, query owned purchases and subscriptions, launch
 * purchase flows and keep pack ownership in the pack catalog in step. Work that needs a connection
 * goes through runWhenConnected, which runs it at once or hands it to startConnection to run after
 * setup succeeds. Each verified purchase marks its pack not updatable through updatePack, and
 * unpurchased packs are marked back, before registered listeners are told which ids changed. The
 * constructor connects, queries purchases and caches SKU details; a ReadyCallback fires once,
 * either on setup or at once if already ready.
 */
package com.ixlevia.photostudio.billing.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.BillingSecurity;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.EffectConstants;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.utils.packs.ByteSink;
import com.ixlevia.photostudio.utils.packs.PackCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingManager implements PurchasesUpdatedListener, BillingController {
    private BillingClient billingClient;
    /**
     * Set on a successful or bypassed setup and cleared on disconnect; runWhenConnected reads it
     * to decide whether to reconnect first.
     */
    private boolean connected;

    /**
     * Held until the next successful setup, or until a setReadyCallback call finds the client
     * ready, then cleared so it fires at most once per call.
     */
    private ReadyCallback readyCallback;

    private PackCatalog<Pack, ByteSink> productStore;
    /**
     * Copy-on-write so the notify loops can iterate while a listener adds or removes itself from
     * inside a callback.
     */
    private CopyOnWriteArrayList<PurchaseListener> listeners;
    private final Context context;

    /**
     * Last setup result, -1 until setup finishes; isReady is true only when it is 0, which the
     * bypass flag forces.
     */
    private int responseCode = -1;

    public BillingManager(Context context) {
        this.context = context;
        this.listeners = new CopyOnWriteArrayList<>();
        // The manager is the purchases-updated listener, so every launchBillingFlow result arrives
        // in onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(context).setListener(this).a();
        this.productStore = ServiceLocator.getStoreRegistry();

        startConnection(new Runnable() {
            @Override
            public void run() {
                // connected is already true inside the setup callback, so this runs at once:
                // purchases are queried first, then SKU details are fetched.
                runWhenConnected(wrapWithQuery(createSkuDetailsRunnable()));
            }
        });
    }

    @Override
    public void launchPurchaseFlow(final Activity activity, final String sku) {
        // SKUs that isDefaultName accepts are bought as one-time "inapp" items; every other SKU is
        // treated as a subscription.
        final String type = productStore.isDefaultName(sku) ? "inapp" : "subs";

        // Without subscription support the request is dropped with no error sent to listeners.
        if ("subs".equals(type) && !isSubscriptionSupported())
            return;

        runWhenConnected(createPurchaseRunnable(activity, type, sku));
    }

    @Override
    public boolean isReady() {
        // Zero is the success result from setup; any other code, including the initial -1, means
        // not ready.
        return responseCode == 0;
    }

    /**
     * Logs the failing response code, records an exception and calls onPurchaseError on every
     * listener; the analytics event is sent only when EffectConstants.enabled is false.
     */
    private void reportPurchaseError(int result) {
        if (!EffectConstants.enabled) {
            ServiceLocator.logEventPairs("PurchaseV2",
                    new String[]{"state", "error", "responseCode", String.valueOf(result)});
        }

        Logger.log("response", result);
        Logger.logException(new Exception("Unable to purchase error"));
        notifyPurchaseError();

        if (EffectConstants.enabled) {
            System.out.println("::::unable to purchase error");
        }
    }

    private Runnable createPurchaseRunnable(final Activity activity, final String type, final String sku) {
        return new Runnable() {
            @Override
            public void run() {
                // With the flag off, an analytics event records the pack size, or -1 when the SKU
                // has no pack, before launchBillingFlow starts the real purchase.
                if (!EffectConstants.enabled) {
                    try {
                        Pack pack = productStore.findPack(sku);
                        ServiceLocator.logEventPairs("PurchaseV2", new String[]{"state", "started", "pack", String.valueOf(pack != null ? pack.getSize() : -1), "sku", sku});

                        BillingFlowParams flowParams = BillingFlowParams.h()
                                .a(sku)
                                .b(type)
                                .a();
                        ServiceLocator.logEvent("launchBillingFlow: start");
                        billingClient.launchBillingFlow(activity, flowParams);
                    } catch (Exception e) {
                        ServiceLocator.logEventPairs("PurchaseV2", new String[]{"state", "failed", "error", e.getMessage()});
                        Logger.log("place", "launchBillingFlow");
                        Logger.logException(e);
                    }
                } else {
                    // With the flag set, a successful purchase is simulated after a delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The built purchase goes through processPurchases with
                                // afterPurchase true, so listeners treat it as a fresh purchase,
                                // and under the same flag signature verification is not run.
                                processPurchases(Arrays.asList(new Purchase("{\"productId\":\"" + sku + "\", \"purchaseState\":\"0\"}", "")), true);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }, 3000);
                }
            }
        };
    }

    @Override
    public void addListener(PurchaseListener listener) {
        // Duplicate registrations are ignored, so each listener is called once per event.
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }

    @Override
    public void setReadyCallback(ReadyCallback readyCallback) {
        this.readyCallback = readyCallback;
        // If setup already succeeded the callback fires now and is cleared; otherwise
        // startConnection fires it after the next successful setup. The null check keeps this
        // usable after destroy.
        if (billingClient != null && isReady()) {
            this.readyCallback.onReady();
            this.readyCallback = null;
        }
    }

    @Override
    public void queryPurchases() {
        // Subscriptions are handled before in-app items; both results come back directly and are
        // processed on the calling thread.
        querySubscriptions();
        queryInAppPurchases();
    }

    /**
     * Returns a task that queries purchases and then runs each non-null task in order; an
     * exception stops the remaining tasks and is logged, not rethrown.
     */
    private Runnable wrapWithQuery(final Runnable... tasks) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    queryPurchases();

                    if (tasks != null) {
                        for (Runnable task : tasks) {
                            if (task != null) {
                                task.run();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.log("queryPurchases", e.getMessage());
                    Logger.logException(e);
                    if (EffectConstants.enabled) {
                        System.out.println("::::Error: " + e);
                    }
                }
            }
        };
    }

    /**
     * After a disconnect the runnable waits for a new setup; if that setup fails, the runnable
     * never runs.
     */
    private void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    @Override
    public void removeListener(PurchaseListener listener) {
        if (!listeners.contains(listener)) return;
        listeners.remove(listener);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Code 0 is processed with afterPurchase true and code 7 with afterPurchase false, so
        // listeners see the second as existing ownership; code 1 only logs a cancel, and any other
        // code is reported as an error.
        if (0 == responseCode || 7 == responseCode) {
            // Cached prefs entries keyed by each purchase's a() value are removed before the packs
            // are updated.
            BillingPrefs.removePurchases(context, purchases);
            processPurchases(purchases, 0 == responseCode);
        } else if (1 == responseCode) {
            onPurchaseCanceled();
        } else {
            reportPurchaseError(responseCode);
        }
    }


    @Override
    public void destroy() {
        try {
            // Listeners are cleared first, so they are dropped even if releasing the client
            // throws.
            listeners.clear();

            // The reference is nulled only when a() returns true and the release runs; otherwise
            // the client is kept.
            if (billingClient != null && billingClient.a()) {
                billingClient.b();
                billingClient = null;
            }
        } catch (Exception e) {
            if (EffectConstants.enabled) {
                System.out.println("::::Error: " + e);
            }
        }
    }

    private boolean isSubscriptionSupported() {
        // The bypass flag reports support without asking the client; otherwise support means
        // a("subscriptions") returned 0.
        return AppFeatures.isBillingBypassed() || billingClient.a("subscriptions") == 0;
    }

    private void querySubscriptions() {
        if (!isSubscriptionSupported()) return;

        Purchase.PurchasesResult rs = billingClient.b("subs");
        // Only a zero result is processed; other codes are logged as exceptions and pack state is
        // left unchanged.
        if (rs.a() == 0) {
            processSubscriptionPurchases(rs.b());
        } else {
            Logger.logException(new Exception("Query purchases error: code " + rs.a()));
        }
    }

    private void queryInAppPurchases() {
        Purchase.PurchasesResult rs = billingClient.b("inapp");
        // Unlike the subscription query, a non-zero result here is dropped without logging.
        if (rs.a() == 0) {
            processInAppPurchases(rs.b());
        }
    }


    private void startConnection(final Runnable runnable) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connected = false;

                if (EffectConstants.enabled) System.out.println("::::IAP service disconnected");
            }

            @Override
            public void onBillingSetupFinished(int result) {
                // The bypass flag forces a connected, ready state whatever result the client
                // reported.
                connected = AppFeatures.isBillingBypassed() || result == 0;
                responseCode = AppFeatures.isBillingBypassed() ? 0 : result;
                // Subscription support is stored on every setup, before the pending task runs.
                ServiceLocator.getResourceLoader().putBoolean("BILLING_SUB_SUPPORTED", isSubscriptionSupported());
                if (connected) {
                    if (EffectConstants.enabled) System.out.println("::::service connected (billing)");
                    // The pending task runs before the ready callback, so the synchronous purchase
                    // query has already finished when onReady fires.
                    if (runnable != null) runnable.run();
                    if (readyCallback != null) {
                        readyCallback.onReady();
                        readyCallback = null;
                    }
                } else {
                    // On failure the pending task is dropped, and the ready callback stays set for
                    // a later setup.
                    if (EffectConstants.enabled) System.out.println("::::IAP setup error");

                    Logger.log("resultCode", result);
                    Logger.logException(new Exception("IAP setup error"));
                }
            }
        });
    }

    /**
     * Matches subscription packs to the query: each verified purchase with a known pack is
     * collected and taken off the getExtraNames list, and every remaining listed pack that is
     * disabled is set updatable. Example: extras [a, b] with a verified purchase of a sets a not
     * updatable if it is enabled, sets b updatable if it is disabled, and sends [a] to listeners.
     */
    private void processSubscriptionPurchases(List<Purchase> purchases) {
        List<String> defaultSkus = productStore.getExtraNames();
        List<String> purchasedSkus = new ArrayList<>();

        boolean shouldUpdate = false;
        for (Purchase purchase : purchases) {
            Pack pack = productStore.findPack(purchase.a());
            if (pack == null) {
                continue;
            }

            if (EffectConstants.enabled || BillingSecurity.verifyPurchase(BillingSecurity.getDeviceId(), purchase.c(), purchase.d())) {
                purchasedSkus.add(purchase.a());
                defaultSkus.remove(purchase.a());
                if (pack.isEnabled()) {
                    pack.setUpdatable(false);
                    productStore.updatePack(pack);
                }
                shouldUpdate = true;
            }
        }

        for (String remainingSku : defaultSkus) {
            Pack pack = productStore.findPack(remainingSku);
            if (pack == null) {
                continue;
            }
            if (!pack.isEnabled()) {
                pack.setUpdatable(true);
                productStore.updatePack(pack);
            }
        }

        // Listeners hear nothing when no purchase was verified, even if remaining packs were
        // changed.
        if (shouldUpdate) {
            notifyListeners(purchasedSkus, false);
        }
    }

    /**
     * Same matching for one-time packs from getInitialDefaultNames, except that remaining packs
     * are set to the shouldIncludeAll value described below.
     */
    private void processInAppPurchases(List<Purchase> purchases) {
        List<String> defaultSkus = productStore.getInitialDefaultNames();
        List<String> purchasedSkus = new ArrayList<>();

        boolean shouldUpdate = false;
        for (Purchase purchase : purchases) {
            Pack pack = productStore.findPack(purchase.a());
            if (pack == null) {
                continue;
            }

            if (EffectConstants.enabled || BillingSecurity.verifyPurchase(BillingSecurity.getDeviceId(), purchase.c(), purchase.d())) {
                purchasedSkus.add(purchase.a());
                defaultSkus.remove(purchase.a());
                if (pack.isEnabled()) {
                    pack.setUpdatable(false);
                    productStore.updatePack(pack);
                }
                shouldUpdate = true;
            }
        }

        // Remaining in-app packs follow the ownership state of pack 7777 once the store is ready
        boolean shouldIncludeAll = true;
        // Before the catalog is ready the target stays true. Example: a remaining pack with
        // isEnabled false and target true gets setUpdatable(true), while a pack that already
        // equals the target is not written.
        if (productStore.isReady()) {
            shouldIncludeAll = productStore.isPackOwned(7777);
        }

        for (String remainingSku : defaultSkus) {
            Pack pack = productStore.findPack(remainingSku);
            if (pack == null) {
                continue;
            }
            if (pack.isEnabled() != shouldIncludeAll) {
                pack.setUpdatable(shouldIncludeAll);
                productStore.updatePack(pack);
            }
        }

        if (shouldUpdate) {
            notifyListeners(purchasedSkus, false);
        }
    }

    /**
     * Handles flow results: unlike the query paths it changes only the listed packs, leaves every
     * other pack as it is, and passes afterPurchase through to listeners.
     */
    private void processPurchases(List<Purchase> purchases, boolean afterPurchase) {
        if (afterPurchase && !EffectConstants.enabled) {
            ServiceLocator.logEventPairs("PurchaseV2", new String[]{"state", "purchased"});
        }

        List<String> purchasedSkus = new ArrayList<>();

        boolean shouldUpdate = false;
        for (Purchase purchase : purchases) {
            Pack pack = productStore.findPack(purchase.a());
            if (pack == null) {
                continue;
            }

            if (EffectConstants.enabled || BillingSecurity.verifyPurchase(BillingSecurity.getDeviceId(), purchase.c(), purchase.d())) {
                purchasedSkus.add(purchase.a());
                if (pack.isEnabled()) {
                    pack.setUpdatable(false);
                    productStore.updatePack(pack);
                }
                shouldUpdate = true;
            }
        }

        if (shouldUpdate) {
            notifyListeners(purchasedSkus, afterPurchase);
        }
    }

    private void notifyListeners(List<String> purchases, boolean afterPurchase) {
        // Iterates a snapshot, so a listener removed during this loop still gets this round.
        for (PurchaseListener listener : listeners) {
            listener.onPurchasesChanged(purchases, afterPurchase);
        }
    }

    /**
     * Fetches details for in-app and subscription SKUs separately; each async response with result
     * 0 is written to BillingPrefs, and other results are dropped without logging.
     */
    private Runnable createSkuDetailsRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    List<String> skuList = productStore.getInitialDefaultNames();
                    // An empty list sends no request.
                    if (!skuList.isEmpty()) {
                        SkuDetailsParams skuDetailsParams = SkuDetailsParams.c()
                                .setSkusList(skuList)
                                .a("inapp")
                                .a();
                        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int resultCode, List<SkuDetails> skuDetailsList) {
                                if (resultCode == 0) {
                                    BillingPrefs.storeSkuDetails(context, skuDetailsList);
                                }
                            }
                        });
                    }

                    skuList = productStore.getExtraNames();
                    // Subscription details are requested only when subscriptions are supported.
                    if (!skuList.isEmpty() && isSubscriptionSupported()) {
                        SkuDetailsParams skuDetailsParams = SkuDetailsParams.c()
                                .setSkusList(skuList)
                                .a("subs")
                                .a();
                        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int resultCode, List<SkuDetails> skuDetailsList) {
                                if (resultCode == 0) {
                                    BillingPrefs.storeSkuDetails(context, skuDetailsList);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    if (EffectConstants.enabled) {
                        System.out.println("::::Error: " + e);
                    }
                }
            }
        };
    }

    private void notifyPurchaseError() {
        for (PurchaseListener listener : listeners) {
            listener.onPurchaseError();
        }
    }

    /**
     * A cancel only records analytics; listeners are not notified.
     */
    private void onPurchaseCanceled() {
        if (!EffectConstants.enabled) {
            ServiceLocator.logEventPairs("PurchaseV2", new String[]{"state", "canceled"});
        }
    }
}
