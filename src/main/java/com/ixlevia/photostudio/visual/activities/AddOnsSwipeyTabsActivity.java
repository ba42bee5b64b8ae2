/*
 * Store screen built from PackTabsProvider's titles; it opens on the page that matches the
 * caller's pack type. Purchase changes, purchase errors, finished or failed downloads and
 * cancelled dialogs all call refreshPages, which rebinds every loaded AddOnsFragment list.
 * Download errors arrive through the EventBus and become user messages through billingManager. The
 * screen listens to billingManager only between onResume and onPause. finish returns the id of the
 * last enabled pack that finished downloading here.
 */
package com.ixlevia.photostudio.visual.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.client.BillingController;
import com.ixlevia.photostudio.billing.client.BillingManager;
import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.photostudio.utils.PackTabsProvider;
import com.ixlevia.photostudio.visual.components.PackItemView;
import com.ixlevia.photostudio.visual.dialogs.AddOnsFragment;
import com.ixlevia.res.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The add-on store: one AddOnsFragment page per pack type, titled by PackTabsProvider. The extra
 * "packtype" picks the page shown first; the last pack installed here goes back to the caller as
 * "LAST_DOWNLOADED_PACK_ID".
 */
public class AddOnsSwipeyTabsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Parallel lists: positions.get(i) is the AddOnsFragment position for page i and titles.get(i)
     * is its tab title, both filled in the provider's map order.
     */
    private final List<Integer> positions = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private ViewPager pager;
    /**
     * -1 means no pack finished downloading here, and finish then adds no extra.
     */
    private int lastDownloadedPackId = -1;

    /**
     * The page (AddOnsFragment position) for a caller's pack type: 100 or 4 stickers, 8 fonts,
     * 300 or 6 textures, 1200 or 7 backgrounds.
     */
    private static int getTabPosition(int packType) {
        // Unlisted types give -1, which onCreate turns into the first page.
        switch (packType) {
            case 4:
            case 100:
                return 9;
            case 8:
                return 10;
            case 6:
            case 300:
                return 7;
            case 7:
            case 1200:
                return 8;
            default:
                return -1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_ons_swipey_tabs_activity);

        for (Map.Entry<Integer, String> entry : PackTabsProvider.getInstance().getPackTitles(getResources()).entrySet()) {
            positions.add(entry.getKey());
            titles.add(entry.getValue());
        }

        // indexOf gives -1 when the type is unknown or its position has no tab, and Math.max turns
        // that into page 0. For example, packtype 8 maps to position 10, and if 10 is the third
        // key, first is 2.
        final int first = Math.max(0, positions.indexOf(getTabPosition(getIntent().getIntExtra("packtype", -1))));

        pager = (ViewPager) findViewById(R.id.add_ons_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                // Only the page that opens first gets true as its second argument; the empty array
                // and false are the same for every page.
                return AddOnsFragment.newInstance(positions.get(i), i == first, new int[0], false);
            }

            @Override
            public int getCount() {
                return positions.size();
            }

            @Override
            public CharSequence getPageTitle(int i) {
                return titles.get(i);
            }
        });
        ((TabLayout) findViewById(R.id.add_ons_tabs)).setupWithViewPager(pager);
        // Selected after setupWithViewPager so the tab strip and the pager agree on the opening
        // page.
        pager.setCurrentItem(first);

        // The store's purchase flows and restores go through this screen's billing client.
        getBillingController();
    }

    @Override
    protected void initBilling() {
        // Both callbacks refresh, so the cards are redrawn whether a purchase succeeded or failed.
        billingHelper = new BillingManager(this);
        billingHelper.addListener(new BillingController.PurchaseListener() {
            @Override
            public void onPurchasesChanged(List<String> ids, boolean afterPurchase) {
                refreshPages();
            }

            @Override
            public void onPurchaseError() {
                refreshPages();
            }
        });
    }

    private void refreshPages() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Skips fragments whose list or adapter does not exist yet; notifyDataSetChanged
            // rebinds every card of the others.
            if (fragment instanceof AddOnsFragment && ((AddOnsFragment) fragment).getRecyclerView() != null
                    && ((AddOnsFragment) fragment).getRecyclerView().getAdapter() != null) {
                ((AddOnsFragment) fragment).getRecyclerView().getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (billingManager != null) {
            // Paired with onPause, so callbacks arrive only while this screen is resumed.
            billingManager.addListener(this);
        }
    }

    @Override
    protected void onPause() {
        if (billingManager != null) {
            billingManager.removeListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDownloadProgress(int packId, int progress, int state) {
        // Only the done (3) and error (4) states act; progress updates change nothing here.
        if (state == 3) {
            // Only a pack that the store registry reports as enabled becomes the returned id; the
            // pages refresh either way.
            if (ServiceLocator.getStoreRegistry().isPackEnabled(packId)) {
                lastDownloadedPackId = packId;
            }
            refreshPages();
        } else if (state == 4) {
            refreshPages();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadError(DownloadEvent event) {
        // Ignores non-error events and any event that arrives before billingManager exists; the
        // MAIN thread mode means messages are shown from the UI thread.
        if (event.getState() != 4 || billingManager == null) {
            return;
        }
        int error = event.getError();
        // 1006 and -100 get the space and connection messages, and 1008 gets the generic message
        // directly.
        if (error == 1006) {
            billingManager.setDialogResult(R.string.not_enough_space_error);
        } else if (error == 1008) {
            billingManager.setDialogResult(R.string.some_download_error);
        } else if (error == -100) {
            billingManager.setDialogResult(R.string.connection_error);
        } else {
            // Every other code, HTTP statuses and -1 included, goes to onBillingEvent with the
            // code as its event text, together with the pack id and the message.
            billingManager.onBillingEvent(String.valueOf(error), event.getPackId(), error, event.getMessage());
        }
    }

    @Override
    public void onRemoved(PackItemView view) {
        if (billingManager != null) {
            billingManager.onRemoved(view);
        }
    }

    @Override
    public void onDialogCancelled(PackItemView view) {
        refreshPages();
    }

    /**
     * A tap on a pack's card shows its details.
     */
    @Override
    public void onClick(View v) {
        // Only taps on a PackItemView react, and only once billingManager exists.
        if (v instanceof PackItemView && billingManager != null) {
            billingManager.showSimpleDialog((PackItemView) v);
        }
    }

    @Override
    public void finish() {
        // The result is always RESULT_OK, even when nothing was downloaded; the id extra is simply
        // absent then.
        Intent result = new Intent();
        if (lastDownloadedPackId != -1) {
            result.putExtra("LAST_DOWNLOADED_PACK_ID", lastDownloadedPackId);
        }
        setResult(RESULT_OK, result);
        super.finish();
    }
}
