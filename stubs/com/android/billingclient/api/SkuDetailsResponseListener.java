/*
 * Stand-in for Play Billing 1.x (not served): the price-query callback, as the app names it.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
