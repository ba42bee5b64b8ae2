package com.ixlevia.photostudio.billing.client;

/**
 * Supplies a BillingController through this single accessor.
 */
public interface BillingProvider {
    BillingController getBillingController();
}
