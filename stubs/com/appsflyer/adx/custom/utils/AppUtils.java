package com.appsflyer.adx.custom.utils;

import android.app.Activity;

/**
 * Stand-in for the ad SDK helper that shows a full-screen ad for a placement (the SDK is not
 * served by any registry here). It shows nothing and contacts nothing.
 */
public class AppUtils {

    private AppUtils() {
    }

    public static void showFullScreenAdsTargetCountry(Activity activity, String placement) {
    }
}
