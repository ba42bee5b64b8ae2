package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's AdListener (the SDK is not served by any registry here): the
 * callbacks do nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
