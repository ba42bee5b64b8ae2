/*
 * Stand-in for Play Billing 1.x (not served): a price query (skus and type), with the app's names:
 * c() = newBuilder, Builder a(type) = setType, a() = build.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    List<String> skus = new ArrayList<>();
    String skuType;

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder a(String type) {
            params.skuType = type;
            return this;
        }

        public SkuDetailsParams a() {
            return params;
        }
    }
}
