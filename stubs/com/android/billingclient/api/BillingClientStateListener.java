/*
 * Stand-in for Play Billing 1.x (not served): the connection callback, as the app names it.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
