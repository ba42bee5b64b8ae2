/*
 * Stand-in for Play Billing 1.x (not served): what a purchase flow is for (sku and type), with the
 * app's names: h() = newBuilder, Builder a(sku) = setSku, b(type) = setType, a() = build.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    String sku;
    String skuType;

    public static Builder h() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder a(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder b(String type) {
            params.skuType = type;
            return this;
        }

        public BillingFlowParams a() {
            return params;
        }
    }
}
