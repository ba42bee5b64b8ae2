/*
 * Shows a list of Pack items as add-on tiles (view type 1) plus an ad row (view type 2), and the
 * ViewHelper class creates, binds and releases the ad row. The rows live in `items`, and
 * updateItems replaces them through DiffUtil, so setItems and showAd send fine-grained change
 * events instead of a full reload. An ad row is an ordinary Pack whose getSize value equals one of
 * two ad view ids, and getItemViewType and findPositionById tell rows apart by that value. Partial
 * binds take a refresh string or a Pair of (pack value, progress), so one tile's download state
 * can change without a full rebind.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.HighlightManager;
import com.ixlevia.photostudio.utils.ListDiffCallback;
import com.ixlevia.photostudio.utils.ViewHelper;
import com.ixlevia.photostudio.utils.packs.AddOnInstaller;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;
import com.ixlevia.photostudio.visual.components.SelectionListener;
import com.ixlevia.res.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AddOnsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Current rows, in display order. updateItems swaps in a new copy rather than editing this
     * list in place.
     */
    private List<Pack> items;
    /**
     * Ad payloads keyed by adapter position. ViewHelper.bindHolder reads them when an ad row is
     * bound, and a position with no entry gives null.
     */
    private SparseArray<Object> payloads;
    private Context context;
    private ItemClickListener itemClickListener;
    private SelectionListener directActionListener;
    private boolean showOptionsButton = true;
    private boolean adsDisabled;
    private boolean useFullWidth = true;
    private View.OnClickListener clickListener;
    private String logTag = getClass().getSimpleName();

    private AddOnsAdapter(Context context, List<Pack> list,
                            ItemClickListener itemClickListener,
                            SelectionListener selectionListener, boolean reverse) {
        this.context = context;
        directActionListener = selectionListener;
        this.itemClickListener = itemClickListener;
        items = new ArrayList<>();
        // The context must implement View.OnClickListener, or this cast throws ClassCastException.
        // setClickListener can replace the listener later.
        clickListener = (View.OnClickListener) context;

        // With reverse false the source list is copied back to front; with reverse true it keeps
        // its order. For example, [A, B, C] becomes [C, B, A] when reverse is false, which is what
        // the three-argument constructor passes.
        for (int i = 0; i < list.size(); i++) {
            int pos = reverse ? i : list.size() - i - 1;
            items.add(list.get(pos));
        }

        payloads = new SparseArray<>();
    }

    public AddOnsAdapter(Context context, List<Pack> list, SelectionListener selectionListener) {
        this(context, list, null, selectionListener, false);
    }

    public AddOnsAdapter(Context context, List<Pack> list, SelectionListener selectionListener,
                         boolean reverse) {
        this(context, list, null, selectionListener, reverse);
    }

    /**
     * The diff compares old against new before the field is swapped, so RecyclerView receives
     * insert, move and remove events. The new list is copied, so later edits by the caller do not
     * reach the adapter.
     */
    private void updateItems(List<Pack> oldList, List<Pack> newList) {
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ListDiffCallback(oldList, newList));
        diff.dispatchUpdatesTo(this);
        items = new ArrayList<>(newList);
    }

    /**
     * Linear scan that matches on getSize(), the value this adapter treats as a pack's id and as
     * the ad row marker. Returns the first match, or -1 when nothing matches.
     */
    public int findPositionById(int packId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSize() == packId)
                return i;
        }
        return -1;
    }

    public void disableAds() {
        adsDisabled = true;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Inserts an ad row if none is present; otherwise refreshes the existing one with a partial
     * bind. Does nothing once disableAds has been called.
     */
    public void showAd(Object payload) {
        if (adsDisabled)
            return;

        int adId, pos;
        // The USE_APPODEAL flag decides which of the two ad view ids the row carries, and only
        // that variant stores the payload.
        boolean isAppodeal = ServiceLocator.getResourceLoader().isCachedTrue("USE_APPODEAL");

        adId = isAppodeal ? R.id.addons_appodeal_view : R.id.addons_admob_view;

        pos = findPositionById(adId);

        if (pos == -1) { // объявление не найдено, тогда его нужно вставить
            Random r = new Random();
            // nextInt(1) always returns 0, so newPos is always 2. The ad is inserted only when the
            // list already has more than 2 rows, so a list of 2 or fewer rows gets no ad.
            int newPos = r.nextInt(1) + 2;

            if (items.size() > newPos) {
                if (isAppodeal && payload != null) {
                    payloads.put(newPos, payload); // исп-я для Аппадила
                }

                List<Pack> newList = new ArrayList<>(items);
                // The ad row is a Pack created with the ad id as its identifying value and empty
                // strings, which makes getItemViewType report it as type 2.
                newList.add(newPos, ServiceLocator.getStoreRegistry().createPack(adId, "", ""));
                updateItems(items, newList);
            }

        } else { // объявление найдено, нужно обновить его вид
            if (isAppodeal && payload != null) {
                payloads.put(pos, payload); // исп-я для Аппадила
            }

            // This partial bind, handled by the three-argument onBindViewHolder, rebinds only the
            // ad view.
            notifyItemChanged(pos, "PAYLOAD_REFRESH_AD");
        }
    }

    public void setItems(List<Pack> list) {
        updateItems(items, list);
    }

    public void setFullWidth(boolean fullWidth) {
        useFullWidth = fullWidth;
    }

    public List<Pack> getItems() {
        return items != null ? items : new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns type 2 when getSize equals either ad id and type 1 otherwise. onCreateViewHolder
        // and both bind methods branch on these two numbers.
        int size = items.get(position).getSize();
        return size == R.id.addons_appodeal_view || size == R.id.addons_admob_view ? 2 : 1;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Makes the layout manager recycle its children when the list detaches from the
            // window, so their holders pass through onViewRecycled and ad holders get released.
            layoutManager.setRecycleChildrenOnDetach(true);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            Pack pack = items.get(position);

            AddOnsViewHolder viewHolder = (AddOnsViewHolder) holder;
            viewHolder.imageView.setPack(pack);
            viewHolder.imageView.setOptions(2);
            viewHolder.imageView.setOnClickListener(clickListener);

            if (itemClickListener != null) {
                // This callback fires on every bind, not on a tap. It gives the caller the
                // position and the bound tile view.
                itemClickListener.onItemClick(position, viewHolder.imageView);
            }

            // Shows any pending "new" highlight for this pack on the tile's highlight view. The
            // lookup is keyed by this adapter's class name, the pack value and the position.
            HighlightManager.getInstance().showPendingHighlight(
                    viewHolder.imageView.getImageNewHighlight(), logTag, pack.getSize(), position);
        } else if (getItemViewType(position) == 2) {
            // An ad row binds with the payload stored for its position, or with null if none was
            // stored.
            ViewHelper.bindHolder(holder, payloads.get(position));
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloadList) {
        // An empty payload list means a full bind. Otherwise each payload is applied on its own,
        // and the row is not rebound in full.
        if (payloadList.isEmpty()) {
            onBindViewHolder(holder, position);
        }
        else {
            int type = getItemViewType(position);
            Pack pack = items.get(position);

            for (Object payload : payloadList) {
                if (type == 1) {
                    if ("PAYLOAD_REFRESH_PACK".equals(payload)) {
                        ((AddOnsViewHolder)holder).imageView.invalidate();
                    }
                    else if (payload instanceof Pair) {
                        Pair data = (Pair) payload;
                        // A progress Pair is (pack value, progress), and only the tile whose
                        // getSize equals the first element is updated. For example, Pair(7, 40)
                        // sets progress 40 on the tile for pack 7 and is ignored by every other
                        // tile. Both elements must be Integers, or the casts throw.
                        if (pack.getSize() == (int) data.first) {
                            ((AddOnsViewHolder)holder).imageView.setDownloadingState(
                                AddOnInstaller.getInstance().isInstalled(pack.getSize()));
                            ((AddOnsViewHolder)holder).imageView.setProgress((int) data.second);
                        }
                    }
                }
                else if (type == 2) {
                    if ("PAYLOAD_REFRESH_AD".equals(payload)) {
                        ViewHelper.bindHolder(holder, payloads.get(position));
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            // Ad views come from ViewHelper; add-on tiles are built in code below.
            return ViewHelper.createViewHolder(context, 0);
        }

        // add-ons
        AddOnsListElement view = new AddOnsListElement(context);
        // When full width is off (linear lists), each tile gets the fixed store_view_width and
        // wraps its height. Full-width tiles keep their default layout params.
        if (!useFullWidth) {
            Resources r = parent.getResources();
            int width = r.getDimensionPixelSize(R.dimen.store_view_width);
            view.setLayoutParams(new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.WRAP_CONTENT));
        }

        view.setOptionsBtnVisible(showOptionsButton);
        view.setDirectAction(directActionListener);
        return new AddOnsViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Walks child views up to the item count, skipping null children, and passes each ad
        // holder it finds to ViewHelper.prepareHolder before the adapter is detached.
        for (int i = 0; i < getItemCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child != null) {
                RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(child);
                if (holder != null && holder.getItemViewType() == 2) {
                    ViewHelper.prepareHolder(holder);
                }
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // Ad holders are released through ViewHelper when recycled; tile holders need no cleanup
        // here.
        if (holder.getItemViewType() == 2) {
            ViewHelper.releaseHolder(holder);
        }
    }

    private static class AddOnsViewHolder extends RecyclerView.ViewHolder {
        public AddOnsListElement imageView;

        AddOnsViewHolder(View v) {
            super(v);
            imageView = (AddOnsListElement) v;
        }
    }

    interface ItemClickListener {
        void onItemClick(int position, View v);
    }
}
