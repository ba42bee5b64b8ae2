/*
 * Checks that ads show while nothing is bought and go away once a purchase is stored. The camera
 * screen's banner is checked for an AdView. A native ad stub built here is bound to a list row
 * from ViewHelper to check its text and image. Then WAS_PURCHASED is set and the camera screen is
 * paused and resumed. After that, ViewHelper reports ads unavailable and the banner holds no
 * AdView.
 */
package com.ixlevia.cameraplus.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bestselfie.camerahd.filter.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.components.NativeAdViewHolder;
import com.ixlevia.photostudio.utils.ViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * Ads go through the AdManager the Application sets behind ViewHelper, while nothing is paid.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * One shared drawable, so the row's image can be checked against the very instance the ad
     * handed over.
     */
    private static final Drawable IMAGE = new ColorDrawable(0xff336699);

    /** A native ad as the Mobile Ads SDK would hand it over. */
    private static UnifiedNativeAd nativeAd() {
        // Only the getters the row reads return values; destroy does nothing.
        return new UnifiedNativeAd() {
            public String getHeadline() { return "Headline"; }
            public String getBody() { return "Body"; }
            public String getCallToAction() { return "Install"; }
            public String getAdvertiser() { return "Advertiser"; }
            public List<NativeAd.Image> getImages() {
                return Collections.<NativeAd.Image>singletonList(new NativeAd.Image() {
                    public Drawable getDrawable() { return IMAGE; }
                });
            }
            public void destroy() { }
        };
    }

    @Test
    public void theCameraScreenShowsABannerAndListsGetANativeRowUntilPaid() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        ViewGroup banner = camera.findViewById(R.id.banner_layout_2);
        assertTrue(banner.findViewById(R.id.ad_view) instanceof AdView);

        // View type 0 gives the native ad row that bindHolder fills from the ad.
        RecyclerView.ViewHolder row = ViewHelper.createViewHolder(camera, 0);
        ViewHelper.bindHolder(row, nativeAd());
        assertTrue(row instanceof NativeAdViewHolder);
        assertEquals("Headline", ((TextView) row.itemView.findViewById(R.id.contentad_headline)).getText().toString());
        assertEquals("Install", ((TextView) row.itemView.findViewById(R.id.contentad_call_to_action)).getText().toString());
        assertEquals(IMAGE, ((ImageView) row.itemView.findViewById(R.id.contentad_image)).getDrawable());

        // Storing the purchase flag is enough; pause, resume and idle let the screen read it and
        // take the ads away.
        CameraApplication.getInstance().getPreferences().putBoolean("WAS_PURCHASED", true);
        camera.onPause();
        camera.onResume();
        ScreensTestSupport.idle();
        assertFalse(ViewHelper.isAvailable());
        assertNull(banner.findViewById(R.id.ad_view));
    }
}
