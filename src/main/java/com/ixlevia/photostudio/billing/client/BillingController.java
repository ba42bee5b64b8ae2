/*
 * Declares the billing contract: register purchase listeners and a one-shot ready callback, query
 * or launch purchases by SKU, and release the controller; listeners get changed purchase ids or
 * errors.
 */
package com.ixlevia.photostudio.billing.client;

import android.app.Activity;

import java.util.List;

public interface BillingController {
    void addListener(PurchaseListener listener);

    void setReadyCallback(ReadyCallback callback);

    void queryPurchases();

    void removeListener(PurchaseListener listener);

    void launchPurchaseFlow(Activity activity, String sku);

    void destroy();

    boolean isReady();

    interface ReadyCallback {
        void onReady();
    }

    interface PurchaseListener {
        void onPurchasesChanged(List<String> ids, boolean afterPurchase);

        void onPurchaseError();
    }
}
