/*
 * Holds a RecyclerView row that shows a Google Mobile Ads unified native ad. The constructor looks
 * up the ad view in the row once, bind fills that view from a loaded ad, and destroy releases the
 * ad view when the row is done with.
 */
package com.ixlevia.cameraplus.visual.components;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bestselfie.camerahd.filter.R;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {
    private UnifiedNativeAdView adView;

    public NativeAdViewHolder(View v) {
        super(v);
        adView = (UnifiedNativeAdView)v.findViewById(R.id.native_ad);
    }

    /**
     * Each child view is registered as its asset before it is filled, so the ad view knows which
     * views carry the headline, body, call to action and advertiser. The casts below throw if
     * those ids are not TextViews in the row layout.
     */
    public static void bindNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());

        List<NativeAd.Image> images = nativeAd.getImages();

        // Only the first image is shown, and an empty list leaves the image view as it was.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        // Attaches the ad only after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);
    }

    public void destroy() {
        adView.destroy();
    }

    public void bind(UnifiedNativeAd nativeAd) {
        // A null ad leaves the row unchanged.
        if (nativeAd != null) {
            bindNativeAd(nativeAd, adView);
        }
    }
}
