/*
 * Stand-in for Play Billing 1.x (not served): the purchase-flow callback, as the app names it.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
