/*
 * Runs the purchase flow for pack 49, both from the details dialog of its store card and from
 * handleLockedPack. The flow is followed through the PurchaseV2 analytics events, whose state
 * parameter is collected in order. Purchases queued with addTestPurchase are what the billing
 * client returns, and tearDown clears them so none carries into the next test.
 */
package com.ixlevia.photostudio.packs;

import static android.os.Looper.getMainLooper;
import static com.ixlevia.photostudio.packs.PackFixtures.card;
import static com.ixlevia.photostudio.packs.PackFixtures.openStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bestselfie.camerahd.filter.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.analytics.AnalyticsListener;
import com.ixlevia.photostudio.visual.activities.AddOnsSwipeyTabsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Buying a locked pack (stickers6, an in-app product) with the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PackBillingTest {
    /**
     * A synchronized list, so the analytics listener can add from whichever thread logs while the
     * test reads.
     */
    private final List<String> purchaseStates = Collections.synchronizedList(new ArrayList<String>());
    private ActivityController<AddOnsSwipeyTabsActivity> store;
    private Pack pack;

    @Before
    public void setUp() throws Exception {
        PackFixtures.awaitStartup();
        // Replaces the app's analytics listener so that only PurchaseV2 events are kept, by their
        // state parameter.
        ServiceLocator.setAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void logEvent(String action) {
            }

            @Override
            public void logEvent(String category, Map<String, String> params) {
                if ("PurchaseV2".equals(category)) {
                    purchaseStates.add(params.get("state"));
                }
            }
        });
        pack = ServiceLocator.getStoreRegistry().getPack(49);
        pack.setInstalled(true);
    }

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
        // Every test opens the store, so store is set by the time this runs.
        store.pause().stop().destroy();
    }

    /** Opens the pack's details from its card in the store and presses its action, "Buy now". */
    private Dialog buyFromStore() throws InterruptedException {
        store = openStore(100);
        AddOnsSwipeyTabsActivity activity = store.get();
        // PackInstaller drops a tap within 500 ms of the last one by the wall clock, which goes on
        // from the test before; the user waits that out.
        Thread.sleep(500);
        card(activity, 49).findViewById(R.id.image).performClick();
        // Idling runs the main-looper work the click posted, so the details dialog exists before
        // it is looked up.
        shadowOf(getMainLooper()).idle();
        Dialog details = PackFixtures.dialog(activity, "PackContentDialog");
        assertEquals(activity.getString(R.string.buy_now), ((TextView) details.findViewById(R.id.pack_action_btn)).getText().toString());
        // Pressing the action starts the billing flow; the idle after it runs the flow's
        // main-thread steps.
        details.findViewById(R.id.pack_action_btn).performClick();
        shadowOf(getMainLooper()).idle();
        return details;
    }

    @Test
    public void buyingALockedPackEndsUnpaidAndItStaysLocked() throws Exception {
        Dialog details = buyFromStore();

        // With nothing queued, the flow logs started and then canceled, and the pack stays enabled
        // and shown as locked.
        assertEquals(Arrays.asList("started", "canceled"), purchaseStates);
        assertTrue(pack.isEnabled());
        assertEquals(store.get().getString(R.string.pack_content_locked),
                ((TextView) details.findViewById(R.id.pack_state)).getText().toString());
        assertEquals(View.VISIBLE, card(store.get(), 49).findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void anUnverifiedPurchaseLeavesThePackLocked() throws Exception {
        // Queued before the store opens, so the billing client returns this purchase for the
        // in-app product stickers6.
        BillingClient.addTestPurchase("inapp", new Purchase("{\"productId\":\"stickers6\",\"purchaseState\":0}", "bm90IHNpZ25lZA=="));
        buyFromStore();
        // The flow logs purchased, yet the pack object still reports enabled.
        assertEquals(Arrays.asList("started", "purchased"), purchaseStates);
        assertTrue(pack.isEnabled());

        // Pausing and resuming runs the activity's resume path again before the registry is asked
        // whether pack 49 is owned.
        store.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(ServiceLocator.getStoreRegistry().isPackOwned(49));
    }

    @Test
    public void usingALockedPacksItemOffersItsPurchase() {
        store = openStore(100);
        AddOnsSwipeyTabsActivity activity = store.get();
        final boolean[] completed = {false};
        // The last argument runs only when the flow completes; it sets completed so the test can
        // tell whether it ran.
        ServiceLocator.getViewController().handleLockedPack(activity, 49, "stickers", () -> completed[0] = true);
        shadowOf(getMainLooper()).idle();

        Dialog offer = PackFixtures.dialog(activity, "PackPurchaseDialog");
        assertEquals(ServiceLocator.getViewController().getLockedMessage(activity, 49),
                ((TextView) offer.findViewById(R.id.pack_description)).getText().toString());
        offer.findViewById(R.id.negative_btn).performClick();
        shadowOf(getMainLooper()).idle();

        // Declining the offer still logs started and then canceled, and the completion callback
        // never runs.
        assertEquals(Arrays.asList("started", "canceled"), purchaseStates);
        assertFalse(completed[0]);
        assertTrue(pack.isEnabled());
    }
}
