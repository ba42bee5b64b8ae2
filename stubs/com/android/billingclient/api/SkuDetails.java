/*
 * Stand-in for Play Billing 1.x (not served): one product's details read from its JSON, with the
 * app's names: a() = getSku, b() = getType, c() = getPrice.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        json = new JSONObject(originalJson);
    }

    public String a() {
        return json.optString("productId");
    }

    public String b() {
        return json.optString("type");
    }

    public String c() {
        return json.optString("price");
    }
}
