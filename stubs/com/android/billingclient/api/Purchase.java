/*
 * Stand-in for Play Billing 1.x (not served): a purchase as the store signs it (its JSON and the
 * signature over it), with the app's names: a() = getSku, c() = getOriginalJson, d() = getSignature.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String a() {
        return json.optString("productId");
    }

    public String c() {
        return originalJson;
    }

    public String d() {
        return signature;
    }

    /**
     * Answer to queryPurchases: a() = getResponseCode, b() = getPurchasesList.
     */
    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int a() {
            return responseCode;
        }

        public List<Purchase> b() {
            return purchases;
        }
    }
}
