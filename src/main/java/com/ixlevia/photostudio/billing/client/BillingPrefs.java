/*
 * Caches billing data in the private "billing_info" SharedPreferences: SKU details are written
 * under each item's a() key, purchased entries are removed by the same kind of key, and getString
 * reads values back.
 */
package com.ixlevia.photostudio.billing.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ixlevia.photostudio.utils.EffectConstants;

import java.util.Iterator;
import java.util.List;

public final class BillingPrefs {
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("billing_info", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    /**
     * Writes every entry through one editor and commits once with apply(), which writes
     * asynchronously; a null list writes nothing, and a duplicate key keeps the later entry.
     */
    static void storeSkuDetails(Context context, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList == null) {
            return;
        }

        Iterator<SkuDetails> iterator = skuDetailsList.iterator();
        SharedPreferences.Editor edit = getPrefs(context).edit();
        while (iterator.hasNext()) {
            SkuDetails details = iterator.next();
            if (EffectConstants.enabled) {
                System.out.println("::::SKU: " + details.a() + " type: " + details.b());
            }
            edit.putString(details.a(), details.c());
        }
        edit.apply();
    }

    /**
     * Drops the cached entry for each purchase, keyed by its a() value, in one apply(); a null
     * list is a no-op.
     */
    static void removePurchases(Context context, List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        Iterator<Purchase> iterator = purchases.iterator();
        SharedPreferences.Editor edit = getPrefs(context).edit();
        while (iterator.hasNext()) {
            edit.remove(iterator.next().a());
        }
        edit.apply();
    }
}
