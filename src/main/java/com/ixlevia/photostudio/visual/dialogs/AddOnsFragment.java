/*
 * Shows one tab of add-on packs in a grid. newInstance stores the tab index, a selection flag, the
 * most-popular pack ids and whether app banners are shown, and onCreateView reads these back to
 * choose which packs to list and in what order. Most tabs take a category's packs from the store
 * registry, sorted by a PackOrderComparator built from the most-popular ids. While resumed, the
 * fragment receives download events from the EventBus and rebinds only the affected cell. It also
 * reports dialog open and dismiss to the host context when that context implements
 * BillingManager.DialogListener.
 */
package com.ixlevia.photostudio.visual.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.BillingManager;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.photostudio.utils.PackOrderComparator;
import com.ixlevia.photostudio.utils.ViewHelper;
import com.ixlevia.photostudio.visual.adapters.AddOnsAdapter;
import com.ixlevia.photostudio.visual.adapters.decoration.GridSpacingDecoration;
import com.ixlevia.photostudio.visual.components.SelectionListener;
import com.ixlevia.res.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddOnsFragment extends Fragment {
    private AddOnsAdapter adapter;
    /**
     * Stays -1 until a state-3 download event arrives for a pack that is in this tab's adapter.
     */
    private int selectedId = -1;
    private boolean selected;
    /**
     * Null unless the host context implements DialogListener; every callback is skipped while it
     * is null.
     */
    private BillingManager.DialogListener listener;
    /**
     * Built in onCreateView from the most-popular ids, before any getPacks call, because getPacks
     * depends on it.
     */
    private PackOrderComparator popularComparator;
    private RecyclerView recyclerView;

    /**
     * The argument keys must match those read in onCreateView. Tab 1 iterates mostPopular
     * directly, so that array must be non-null for tab 1.
     */
    public static AddOnsFragment newInstance(int tabIndex, boolean selected, int[] mostPopular, boolean showApps) {
        AddOnsFragment fragment = new AddOnsFragment();
        Bundle args = new Bundle();
        args.putInt("position", tabIndex);
        args.putBoolean("IS_SELECTED", selected);
        args.putIntArray("MOST_POPULAR", mostPopular);
        args.putBoolean("SHOW_APPS_BANNERS", showApps);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must not run before popularComparator is set, or packs would be sorted with a null
     * comparator.
     */
    private Vector<Pack> getPacks(int type) {
        return getPacksSorted(type, popularComparator);
    }

    /**
     * Resolves the category type to pack ids, then asks the registry for those packs sorted by the
     * comparator. Tab 0 passes null here instead of the popularity order.
     */
    private Vector<Pack> getPacksSorted(int type, Comparator<Pack> comparator) {
        int[] mas =
                ServiceLocator.getStoreRegistry().getCategoryIds(type
                );

        return ServiceLocator.getStoreRegistry().getSortedPacksByIds(mas, comparator);
    }

    /**
     * Ignores the event unless the fragment is resumed, visible and has an adapter. Events for
     * packs that are not in this tab find index -1 and are dropped, so every tab can listen to the
     * same bus. For example, pack 42 at 60% sitting at position 5 leads to notifyItemChanged(5,
     * Pair(42, 60)).
     */
    private void updateItem(int nextState, int packId, int percent) {
        if (isResumed() && isVisible() && adapter != null) {
            int index = adapter.findPositionById(packId);
            if (index == -1) return;

            // State 3 records the pack as selected before the host is told that a dialog opened.
            if (nextState == 3) {
                selectedId = packId;

                if (listener != null) {
                    listener.onDialogOpened(null);
                }
            }

            if (nextState == 4) {
                if (listener != null) {
                    listener.onDialogDismissed(null);
                }
            }

            // Every matching state rebinds the cell with a payload, so the adapter can update
            // progress without a full rebind.
            adapter.notifyItemChanged(index, Pair.create(packId, percent));
        }
    }

    /**
     * Registration is paired with the unregister in onPause, so events arrive only while the
     * fragment is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * MAIN delivery means updateItem always touches views on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(DownloadEvent event) {
        updateItem(event.getState(), event.getPackId(), event.getProgress());
    }

    /**
     * Detaching the adapter lets the destroyed RecyclerView release it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Uses the title for both text arguments and marks the pack as neither installed nor
     * updatable. It is appended after sorting, so it always appears last.
     */
    private void addSpecialPack(Vector<Pack> vector, int packId, String title) {
        Pack pack = ServiceLocator.getStoreRegistry().createPack(packId, title, title);
        pack.setInstalled(false);
        pack.setUpdatable(false);
        vector.add(pack);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Before onCreateView has built an adapter, this returns a new empty list.
     */
    public List<Pack> getItems() {
        return adapter != null ? adapter.getItems() : new ArrayList<Pack>();
    }

    public int getSelectedId() {
        return selectedId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();

        // Tablets use a fixed 3 columns in portrait and 4 in landscape; phones read the counts
        // from integer resources.
        int columns;
        if (ServiceLocator.isTablet()) {
            columns = ServiceLocator.isLandscape() ? 4 : 3;
        } else {
            columns = getResources().getInteger(ServiceLocator.isLandscape() ? R.integer.add_ons_screen_columns_landscape : R.integer.add_ons_screen_columns);
        }
        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);

        if (getContext() instanceof BillingManager.DialogListener) {
            listener = (BillingManager.DialogListener) getContext();
        }

        boolean showApps = getArguments().getBoolean("SHOW_APPS_BANNERS");
        selected = getArguments().getBoolean("IS_SELECTED");
        int[] mostPopular = getArguments().getIntArray("MOST_POPULAR");
        popularComparator = new PackOrderComparator(mostPopular);

        recyclerView = (RecyclerView) inflater.inflate(R.layout.add_ons_grid_view, null);
        recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
        recyclerView.addItemDecoration(new GridSpacingDecoration(spacing));
        // Change animations are turned off so the frequent progress payloads do not make cells
        // flash.
        recyclerView.getItemAnimator().setChangeDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        Vector<Pack> packs = null;
        // The tab index selects the pack source. Any index with no case here leaves packs null,
        // and the grid is returned without an adapter.
        switch (getArguments().getInt("position")) {
            case 0:
                // Tab 0 is category 13 without the popularity ordering.
                packs = getPacksSorted(13, null);
                break;
            // Tab 1 lists exactly the most-popular ids, in the order they were given.
            case 1:
                packs = new Vector<>();
                for (int id : mostPopular) {
                    packs.add(ServiceLocator.getStoreRegistry().getPack(id));
                }
                break;
            case 2:
                packs = getPacks(15);
                adapter = new AddOnsAdapter(getActivity(), packs, (SelectionListener) getActivity());
                adapter.disableAds();
                break;
            case 3:
                packs = getPacks(12);
                adapter = new AddOnsAdapter(getActivity(), packs, (SelectionListener) getActivity());
                adapter.disableAds();
                break;
            case 4:
                packs = getPacks(2);
                // The extra app entry uses a negative id, so it cannot collide with registry pack
                // ids.
                if (showApps) {
                    addSpecialPack(packs, -11, "pipcamera");
                }
                break;
            case 5:
                packs = getPacks(1);
                break;
            case 6:
                packs = getPacks(3);
                break;
            case 7:
                packs = getPacks(6);
                break;
            case 8:
                packs = getPacks(7);
                break;
            case 9:
                packs = getPacks(4);
                if (showApps) {
                    addSpecialPack(packs, -10, "avatars");
                }
                break;
            case 10:
                packs = getPacks(8);
                break;
            case 12:
                packs = getPacks(11);
                break;
        }

        // offers is true only for tab 1 and is passed to the adapter. Ads are disabled for tabs 1
        // and 3, and for every tab when ViewHelper reports it is unavailable.
        if (packs != null) {
            boolean offers = getArguments().getInt("position") == 1;
            boolean disable = getArguments().getInt("position") == 3;
            adapter = new AddOnsAdapter(getActivity(), packs, (SelectionListener) getActivity(), offers);

            if (offers || disable || !ViewHelper.isAvailable()) {
                adapter.disableAds();
            }

            recyclerView.setAdapter(adapter);
        }

        return recyclerView;
    }
}
