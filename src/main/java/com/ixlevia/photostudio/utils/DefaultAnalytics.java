/*
 * Analytics listener that forwards everything to Logger: a plain action becomes one entry, and a
 * parameterised event becomes one entry per parameter, keyed by category and parameter name.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.utils.analytics.AnalyticsListener;

import java.util.Map;

/**
 * Keeps analytics on the device: events go to the app's log sink, nothing is sent anywhere.
 */
public class DefaultAnalytics implements AnalyticsListener {

    @Override
    public void onReady() {
        Logger.log("analytics_ready");
    }

    @Override
    public void logEvent(String action) {
        Logger.log(action);
    }

    @Override
    public void logEvent(String category, Map<String, String> params) {
        // Category "buy" with {"pack": "12"} logs key "buy.pack" with value "12"; an empty map
        // logs nothing and a null map throws.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            Logger.log(category + "." + entry.getKey(), entry.getValue());
        }
    }
}
