package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * Stand-in for the Mobile Ads SDK's UnifiedNativeAd (the SDK is not served by any registry here):
 * the assets the app binds. The stand-in loader never produces one.
 */
public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract List<NativeAd.Image> getImages();

    public abstract void destroy();
}
