/*
 * Stand-in for Play Billing 1.x (com.android.billingclient.api), which no registry serves: a store
 * that answers unpaid. It connects, owns nothing, knows no prices, and every purchase flow ends as
 * cancelled. It sends nothing anywhere. Members carry the names the app calls them by.
 * Only a test's own call to addTestPurchase gives it a purchase; the app still verifies each
 * purchase through BillingSecurity.verifyPurchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> testInAppPurchases = new ArrayList<>();
    private static final List<Purchase> testSubscriptions = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the store owns this purchase from now on (skuType "inapp" or "subs").
     */
    public static synchronized void addTestPurchase(String skuType, Purchase purchase) {
        ("subs".equals(skuType) ? testSubscriptions : testInAppPurchases).add(purchase);
    }

    /**
     * For tests only: the store owns nothing again.
     */
    public static synchronized void clearTestPurchases() {
        testInAppPurchases.clear();
        testSubscriptions.clear();
    }

    private static synchronized List<Purchase> ownedPurchases(String skuType) {
        return new ArrayList<>("subs".equals(skuType) ? testSubscriptions : testInAppPurchases);
    }

    /** startConnection: reports a finished set-up (response 0) on the main thread. */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(0);
            }
        });
    }

    /** isReady */
    public boolean a() {
        return ready;
    }

    /** endConnection */
    public void b() {
        ready = false;
    }

    /** isFeatureSupported: 0 (OK) */
    public int a(String feature) {
        // The feature is ignored and every one counts as supported. The real client answers
        // FEATURE_NOT_SUPPORTED (-2) for features the store lacks.
        return 0;
    }

    /** queryPurchases: what the store owns of this type; nothing unless a test added it. */
    public Purchase.PurchasesResult b(String skuType) {
        // Readiness is not checked here, in launchBillingFlow or in querySkuDetailsAsync. The real
        // client answers SERVICE_DISCONNECTED (-1) before setup finishes or after endConnection.
        return new Purchase.PurchasesResult(0, ownedPurchases(skuType));
    }

    /**
     * launchBillingFlow: no payment is taken. The flow ends as cancelled (response 1), unless a test
     * added a purchase of this sku, which then comes back as bought (response 0).
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase owned = null;
        for (Purchase purchase : ownedPurchases(params.skuType)) {
            if (purchase.a().equals(params.sku)) {
                owned = purchase;
            }
        }
        final List<Purchase> result = new ArrayList<>();
        if (owned != null) {
            result.add(owned);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result.isEmpty()) {
                    listener.onPurchasesUpdated(1, null);
                } else {
                    listener.onPurchasesUpdated(0, result);
                }
            }
        });
        return 0;
    }

    /** querySkuDetailsAsync: the store knows no prices, so the list is empty. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(0, new ArrayList<SkuDetails>());
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** build */
        public BillingClient a() {
            // A null listener is accepted here; the real build throws IllegalArgumentException
            // without one.
            return new BillingClient(listener);
        }
    }
}
