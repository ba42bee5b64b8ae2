/*
 * Shows ads for the camera app: banner ads placed into layouts, one interstitial, and a single
 * cached native ad for RecyclerView lists. Banners are built fresh by onAttach, onViewCreated and
 * onLayoutReady and torn down by onPause, onViewRemoved and onRelease; only the onLayoutReady
 * banner is kept in a field. onItemChanged requests the native ad into the shared CachedAd record,
 * and attachListenerAt hands it to listeners either at once or through a PublishSubject that each
 * load result is published to. onInit loads the interstitial and onResume shows it once it is
 * loaded.
 */
package com.ixlevia.cameraplus.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.appsflyer.adx.custom.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.CameraConstants;
import com.ixlevia.cameraplus.visual.components.NativeAdViewHolder;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.EffectConstants;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.utils.options.BaseOptionHandler;

import io.reactivex.subjects.PublishSubject;

public class AdManager extends BaseOptionHandler {
    /**
     * Mutable state of the one native ad slot, written by the load callbacks in onItemChanged and
     * read by attachListenerAt and onItemChanged; each callback updates loading and failed
     * together before publishing.
     */
    private static class CachedAd {
        com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd;
        boolean loading;
        boolean failed;
        long loadedAt = 0;

        /**
         * Expired once more than 60000 ms have passed since loadedAt; while loadedAt is still 0
         * this is always true, since now minus 0 far exceeds 60000.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - loadedAt > 60000L;
        }
    }

    private InterstitialAd interstitialAd;
    private AdView bannerView;
    private CachedAd cachedAd = new CachedAd();
    /**
     * Receives the same CachedAd instance after every native load success or failure; a
     * PublishSubject does not replay, so only observers subscribed before the emit get it.
     */
    private PublishSubject<CachedAd> adSubject = PublishSubject.create();

    public AdManager() {
        MobileAds.initialize(CameraApplication.getInstance(), "YOUR_ADMOB_APP_ID");
    }

    /**
     * When EffectConstants.enabled is set, two fixed test device ids are added to the request
     * before it is built.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (EffectConstants.enabled) {
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            builder.addTestDevice("1FB26DBC139680939A48A5EBEEF0103E");
        }
        return builder.build();
    }

    /**
     * Chooses the banner size from getDpWidth: below 468 gives BANNER, 468 to 727 gives
     * FULL_BANNER, 728 and above gives LEADERBOARD; for example 600 falls in the middle range and
     * gets FULL_BANNER.
     */
    private static AdSize getAdSize(Context context) {
        int adWidth = getDpWidth(context);
        if (adWidth >= 468 && adWidth < 728) {
            return AdSize.FULL_BANNER;
        } else if (adWidth >= 728) {
            return AdSize.LEADERBOARD;
        }
        return AdSize.BANNER;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, int layoutRes) {
        View view = View.inflate(context, R.layout.item_native_ad, null);
        // layoutRes only acts as a flag and is never inflated: 0 sizes the container to media plus
        // text height and caps the image at half the media height, any other value caps the image
        // at twice the media height.
        if (layoutRes == 0) {
            view.findViewById(com.bestselfie.camerahd.filter.R.id.main_container).getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.native_ad_media_height) + context.getResources().getDimensionPixelSize(R.dimen.native_ad_text_height);
            view.<ImageView>findViewById(com.bestselfie.camerahd.filter.R.id.contentad_image).setMaxHeight(context.getResources().getDimensionPixelSize(R.dimen.native_ad_media_height) / 2);
        } else {
            view.<ImageView>findViewById(com.bestselfie.camerahd.filter.R.id.contentad_image).setMaxHeight(context.getResources().getDimensionPixelSize(R.dimen.native_ad_media_height) * 2);
        }

        return new NativeAdViewHolder(view);
    }

    @Override
    public void onRelease() {
        // Only the banner held in bannerView is destroyed here; banners added by onAttach and
        // onViewCreated are cleaned up by onPause and onViewRemoved.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        // Nothing is shown when the activity has no banner_layout_2 container or the network is
        // unavailable.
        RelativeLayout bannerLayout = activity.findViewById(com.bestselfie.camerahd.filter.R.id.banner_layout_2);
        if (bannerLayout == null) {
            return;
        }

        if (!AppFeatures.isNetworkAvailable(activity)) {
            return;
        }

        try {
            // Removing any earlier ad_view child first keeps repeated attaches down to a single
            // banner in the container.
            View view = bannerLayout.findViewById(com.bestselfie.camerahd.filter.R.id.ad_view);
            if (view != null) {
                bannerLayout.removeView(view);
            }

            AdView adView = new AdView(activity);
            // The ad_view id is what lets onPause find and destroy this banner later.
            adView.setId(com.bestselfie.camerahd.filter.R.id.ad_view);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            bannerLayout.addView(adView, params);

            adView.setAdUnitId(CameraConstants.bannerAdUnitId);
            adView.setAdSize(getAdSize(activity));
            // No listener is set here, and any throwable during setup is swallowed, so a failed
            // banner simply leaves the container as it is.
            adView.loadAd(buildAdRequest());
        } catch (Throwable e) {
            // banner setup failures are ignored
        }
    }

    @Override
    public void onViewCreated(final Activity activity, View parentView, int layoutId) {
        // The container is searched inside parentView when one is given, otherwise in the whole
        // activity.
        final ViewGroup containerView = parentView == null ? activity.findViewById(layoutId) : parentView.findViewById(layoutId);
        if (containerView == null) {
            return;
        }

        // The fallback height is read once here and passed to onBannerFailed from the failure
        // callback.
        final int fallbackSize = activity.getResources().getDimensionPixelSize(R.dimen.banner_fallback_height);

        try {
            View view = containerView.findViewById(com.bestselfie.camerahd.filter.R.id.ad_view);
            if (view != null) {
                containerView.removeView(view);
            }

            AdView adView = new AdView(activity);
            adView.setId(com.bestselfie.camerahd.filter.R.id.ad_view);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            containerView.addView(adView, params);

            adView.setAdUnitId(CameraConstants.bannerAdUnitId);
            adView.setAdSize(getAdSize(activity));
            adView.loadAd(buildAdRequest());

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // let the base handler fill the container when the banner fails
                    AdManager.this.onBannerFailed(activity, containerView, fallbackSize);
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onLayoutReady(final Activity activity, View parentView, final int layoutId, final ViewGroup.LayoutParams params,
                              final ViewTreeObserver.OnGlobalLayoutListener globalListener) {
        // parentView is dereferenced directly, so unlike onViewCreated it must not be null here.
        View view = parentView.findViewById(layoutId);
        if (view == null) {
            return;
        }

        // The view found for layoutId must be a ViewGroup, otherwise this cast throws
        // ClassCastException.
        ViewGroup viewGroup = (ViewGroup) view;
        // Destroying the previous banner first means at most one banner is ever held in
        // bannerView.
        onRelease();
        bannerView = new AdView(activity);
        viewGroup.addView(bannerView, params);
        bannerView.setAdUnitId(CameraConstants.bannerAdUnitId);
        bannerView.setAdSize(getAdSize(activity));

        bannerView.loadAd(buildAdRequest());

        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The banner is hidden when it fails to load and shown again by onAdLoaded().
                bannerView.setVisibility(View.GONE);
            }

            public void onAdLoaded() {
                bannerView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void attachListener(Activity activity, final OptionListener listener) {
        // Delegates with position 0.
        attachListenerAt(activity, listener, 0);
    }

    @Override
    public void attachListenerAt(Activity activity, final OptionListener listener, int position) {
        if (listener == null) {
            return;
        }
        // Without a usable ad (last load failed or none cached) the listener is called with no ad;
        // with a cached ad it gets that ad at once, unless a reload is running, in which case it
        // waits on adSubject for the next load result.
        if (cachedAd.failed || cachedAd.nativeAd == null) {
            listener.onSelected();
        } else {
            if (cachedAd.loading) {
                // wait for the native ad that is still loading
                adSubject.subscribe(new io.reactivex.observers.DisposableObserver<CachedAd>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(CachedAd ad) {
                        if (ad.failed) {
                            listener.onSelected();
                        } else {
                            listener.onSelected(ad.nativeAd);
                        }
                        // Each observer disposes itself after the first result, so one listener is
                        // answered exactly once.
                        dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A subject error is treated like a failed load: the listener is called
                        // with no ad.
                        listener.onSelected();
                        dispose();
                    }
                });
            } else {
                listener.onSelected(cachedAd.nativeAd);
            }
        }
    }

    @Override
    public void onInit(Context context) {
        // The interstitial is created once with the interstitial unit id and reused by later
        // calls.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(CameraConstants.interstitialAdUnitId);
        }

        // A new request starts only when nothing is loaded or loading, so repeated onInit calls do
        // not stack requests.
        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
            interstitialAd.loadAd(buildAdRequest());
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only NativeAdViewHolder instances get destroy called; any other holder is left
        // untouched.
        if (holder instanceof NativeAdViewHolder) {
            ((NativeAdViewHolder) holder).destroy();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        // Binding happens only when both the holder and the item are native-ad types; any other
        // pairing is ignored.
        if (holder instanceof NativeAdViewHolder && object instanceof com.google.android.gms.ads.formats.UnifiedNativeAd) {
            ((NativeAdViewHolder) holder).bind((com.google.android.gms.ads.formats.UnifiedNativeAd) object);
        }
    }

    @Override
    public void onPause(Activity activity) {
        // Tears down the banner that onAttach placed in banner_layout_2, returning early if the
        // container or banner is absent.
        View bannerLayout = activity.findViewById(com.bestselfie.camerahd.filter.R.id.banner_layout_2);
        if (bannerLayout == null) {
            return;
        }
        View view = bannerLayout.findViewById(com.bestselfie.camerahd.filter.R.id.ad_view);
        if (view == null) {
            return;
        }

        if (view instanceof AdView) {
            AdView adView = (AdView) view;
            adView.destroy();
        }

        // removeAllViews clears every child of the banner's parent, not just the banner.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeAllViews();
    }

    @Override
    public void onViewRemoved(Activity activity, View parentView, int layoutId) {
        // Looks up the container the same way onViewCreated does, so it finds the banner that
        // method added.
        ViewGroup containerView = parentView == null ? activity.findViewById(layoutId) : parentView.findViewById(layoutId);
        if (containerView == null) {
            return;
        }
        View view = containerView.findViewById(com.bestselfie.camerahd.filter.R.id.ad_view);
        if (view == null) {
            return;
        }

        if (view instanceof AdView) {
            AdView adView = (AdView) view;
            adView.destroy();
        }

        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeAllViews();
    }

    @Override
    public void onItemChanged(Context context, int position) {
        // A new native load starts when no ad is cached, the cached ad is older than 60 s and no
        // load is running, or the last load failed; for example an ad loaded 90 s ago with loading
        // false is destroyed and replaced.
        if (cachedAd.nativeAd == null || (cachedAd.isExpired() && !cachedAd.loading) || cachedAd.failed) {
            if (cachedAd.nativeAd != null) {
                cachedAd.nativeAd.destroy();
            }
            // The flags are set before loadAd so attachListenerAt, called meanwhile, sees a load
            // in progress and subscribes instead of using the old state.
            cachedAd.loading = true;
            cachedAd.failed = false;

            AdLoader adLoader = new AdLoader.Builder(context, CameraConstants.videoAdUnitId)
                    .forUnifiedNativeAd(new com.google.android.gms.ads.formats.UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        public void onUnifiedNativeAdLoaded(com.google.android.gms.ads.formats.UnifiedNativeAd ad) {
                            // On success the load time is stamped, loading cleared and the ad
                            // stored before publishing, so observers see the finished state.
                            cachedAd.loadedAt = System.currentTimeMillis();
                            cachedAd.loading = false;
                            cachedAd.nativeAd = ad;
                            adSubject.onNext(cachedAd);
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // On failure, failed stays set until the next onItemChanged, which
                            // retries because of it, and attachListenerAt answers without an ad
                            // meanwhile.
                            cachedAd.failed = true;
                            cachedAd.loading = false;
                            adSubject.onNext(cachedAd);
                        }
                    })
                    .withNativeAdOptions(new com.google.android.gms.ads.formats.NativeAdOptions.Builder().setAdChoicesPlacement(1).build())
                    .build();

            adLoader.loadAd(buildAdRequest());
        }
    }

    @Override
    public boolean isPurchased() {
        return !ServiceLocator.getResourceLoader().isCachedTrue("WAS_PURCHASED");
    }

    @Override
    public void onResume(Activity activity) {
        // Shows the interstitial on every resume where one is loaded; nothing reloads it here, so
        // onInit must run again before another can be shown.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
