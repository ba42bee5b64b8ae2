/*
 * A RecyclerView adapter that shows a strip of miniature tiles from a caller's Vector, with a list
 * of pinned tiles kept at its front. Pinned tiles are action buttons, add-on install and installed
 * tiles, an optional separator and a favorites tile. The constructor builds the pinned list
 * through setupItems and prepends it to the vector, which is changed in place. Every later rebuild
 * removes the pinned entries from the vector, edits pinnedItems, reinserts the whole list at index
 * 0 and then notifies. getItemViewType maps each position to a separator row (1), an add-on tile
 * (2) or a regular miniature (0), and regular tiles choose an image loader by mode.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.EmptyMiniature;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.BubbleIconLoader;
import com.ixlevia.photostudio.utils.BubbleImageLoader;
import com.ixlevia.photostudio.utils.GradientTextureCache;
import com.ixlevia.photostudio.utils.HighlightManager;
import com.ixlevia.photostudio.utils.ProgressListener;
import com.ixlevia.photostudio.utils.TextPathPreviewLoader;
import com.ixlevia.photostudio.utils.TextTemplateIconLoader;
import com.ixlevia.photostudio.utils.TextureMiniLoader;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomElementView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class MiniatureAdapter extends com.ixlevia.photostudio.visual.adapters.BaseGridAdapter<RecyclerView.ViewHolder> implements View.OnTouchListener, AdapterController {
    /**
     * The caller's vector, modified in place: pinned tiles come first, then content items, and
     * adapter positions index straight into it.
     */
    private Vector<CacheableItem> items;
    /**
     * Tiles kept at the head of items. Each rebuild removes them from items with removeAll, which
     * matches by equality, and then reinserts them at index 0, so both lists must be changed in
     * step.
     */
    private List<CacheableItem> pinnedItems;

    /**
     * Adapter position of the separator row, or -1 when there is none. Pinned tiles are inserted
     * at index 0, so the separator's index in pinnedItems is also its position in items.
     */
    private int separatorPosition = -1;
    private int mode = 0;
    /**
     * Set when pickedImageId is not -1. Binding then applies fixedLayoutParams and padding to the
     * tile views.
     */
    private boolean fixedSize;
    private int miniatureSize;
    /**
     * Stays 0 unless fixedSize is set, in which case it is twice the ServiceLocator miniature
     * padding.
     */
    private int padding;
    private FrameLayout.LayoutParams fixedLayoutParams;
    private FrameLayout.LayoutParams wrapLayoutParams;
    private int maxAddOnCount;
    /**
     * Read only in mode 2, where it turns the selection overlay into the filter settings icon.
     */
    private boolean filterSettingsVisible;
    /**
     * When true, setSelectionVisible ends with showAddOnSeparator instead of a plain reinsert,
     * unless its silentNotify argument is true.
     */
    private boolean separatorEnabled;

    /**
     * Orders pinned tiles by ascending item id, so on-screen order follows id values and not
     * insertion order. For example, ids 5 and 9 sort as 5, 9. Collections.sort is stable, so tiles
     * that share an id keep their relative order.
     */
    private Comparator<CacheableItem> sortComparator = new Comparator<CacheableItem>() {
        @Override
        public int compare(CacheableItem lhs, CacheableItem rhs) {
            return lhs.getItemId() - rhs.getItemId();
        }
    };

    private String logTag;

    /**
     * Uses rendererFlag 0, so all pinned buttons for the mode are added.
     */
    public MiniatureAdapter(Context context,  Vector<CacheableItem> items, int mode, int pickedImageId) {
        this(context, items, mode, pickedImageId, 0);
    }

    /**
     * Caps the number of add-on install tiles at 2.
     */
    public MiniatureAdapter(Context context, Vector<CacheableItem> items, int mode, int pickedImageId, int rendererFlag) {
        this(context, items, mode, pickedImageId, 2, rendererFlag);
    }

    /**
     * A pickedImageId of -1 takes the tile size from the miniature_size dimension. Any other value
     * is used directly as both the width and the height, in pixels, of fixed-size tiles.
     */
    public MiniatureAdapter(Context context, Vector<CacheableItem> items, int mode, int pickedImageId, int maxAddOnCount, int rendererFlag) {
        super(context);
        logTag = getClass().getSimpleName();
        this.items = items;
        this.mode = mode;
        pinnedItems = new ArrayList<>();

        if (pickedImageId != -1) {
            fixedSize = true;
            miniatureSize = pickedImageId;
            padding = ServiceLocator.getMiniaturePadding() * 2;
            fixedLayoutParams = new FrameLayout.LayoutParams(miniatureSize, miniatureSize);
            fixedLayoutParams.gravity = Gravity.CENTER;
        } else {
            miniatureSize = context.getResources().getDimensionPixelSize(R.dimen.miniature_size);
        }

        this.maxAddOnCount = maxAddOnCount;
        // Used for the separator title: its width wraps the text and its height matches a tile.
        wrapLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, miniatureSize);
        wrapLayoutParams.gravity = Gravity.CENTER;

        // Runs after mode and maxAddOnCount are assigned, because setupItems and addAddOnItems
        // read both.
        setupItems(rendererFlag);

        // In modes 2 and 12, every texture loader progress callback rebinds all rows, whatever the
        // progress or index values are.
        if (mode == 12 || mode == 2) {
            TextureMiniLoader.getInstance().setListener(new ProgressListener() {
                @Override
                public void onProgress(int progress, int index) {
                    notifyItemRangeChanged(0, getItemCount());
                }
            });
        }
    }

    /**
     * Builds add-on tiles for one category. External tiles come from pack state. Up to
     * maxAddOnCount new install tiles are then inserted at the front of pinnedItems, and the
     * external tiles follow them. For example, with a limit of 2 and available ids [4, 7, 9] not
     * yet pinned, tiles 4 and 7 go to indices 0 and 1, the loop stops, and the external tiles are
     * inserted from index 2.
     */
    private void addAddOnItems(int[] packIds) {
        List<CacheableItem> externalInstalledItems = new ArrayList<>();
        for (int packId : packIds) {
            CacheableItem item;
            Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
            // A pack that is not downloading but has received bytes gets an install tile. A
            // downloading pack that is not uninstalling gets an installed tile. Any other pack is
            // skipped.
            if (!pack.isDownloading() && pack.getReceivedBytes() != 0) {
                item = new EmptyMiniature(R.id.addon_install, pack.getSize());
            } else if (pack.isDownloading() && !pack.isUninstalling()) {
                item = new EmptyMiniature(R.id.addon_installed, pack.getSize());
            } else {
                continue;
            }
            externalInstalledItems.add(item);
        }

        // The returned vector is added to below when it comes back empty.
        Vector<Integer> availablePackIds = ServiceLocator.getStoreRegistry().getAvailableIds(packIds, false);
        // The fallback takes every non-downloading pack in the category unless an equal install
        // tile is already among the external tiles. The probe uses pack.getSize() as its variant,
        // matching the tiles built above.
        if (availablePackIds.isEmpty()) {
            for (int packId : packIds) {
                Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
                if (!pack.isDownloading()) {
                    if (!externalInstalledItems.contains(new EmptyMiniature(R.id.addon_install, pack.getSize()))) {
                        availablePackIds.add(packId);
                    }
                }
            }
        }
        int counter = 0;
        ListIterator<Integer> iterator = availablePackIds.listIterator();
        while (iterator.hasNext()) {
            int packId = iterator.next();
            EmptyMiniature mini = new EmptyMiniature(R.id.addon_install, packId);
            // Tiles already pinned are skipped and not counted, so the limit applies only to new
            // tiles.
            if (!pinnedItems.contains(mini)) {
                pinnedItems.add(counter, mini);
                counter++;
                if (counter >= maxAddOnCount) {
                    break;
                }
            }
        }
        // External tiles are inserted after the new install tiles and before any earlier pinned
        // entries. The sort in setupItems reorders them by id afterwards.
        pinnedItems.addAll(counter, externalInstalledItems);
    }

    /**
     * Called once, from the constructor. With rendererFlag 3, no pinned tiles are added at all.
     * With flag 2 alone, modes 2 and 12 still get add-on tiles but no add_texture or
     * add_on_get_more button.
     */
    private void setupItems(int rendererFlag) {
        // flag 1 leaves only the back button, flag 2 hides the extra buttons
        boolean isPinned = ((rendererFlag & 2) == 2);

        if ((rendererFlag & 1) != 1) {
            switch (mode) {
            case 2:
                addAddOnItems(ServiceLocator.getStoreRegistry().getCategoryIds(7));
                if (!isPinned) {
                    pinnedItems.add(0, new EmptyMiniature(R.id.add_texture, 0));
                    pinnedItems.add(0, new EmptyMiniature(R.id.add_on_get_more, 0));
                }
                break;
            case 12:
                addAddOnItems(ServiceLocator.getStoreRegistry().getCategoryIds(6));
                if (!isPinned) {
                    pinnedItems.add(0, new EmptyMiniature(R.id.add_on_get_more, 0));
                }
                break;
            case 15:
                GradientTextureCache cache = GradientTextureCache.getInstance();
                // Mode 15 adds one tile per gradient pack id, using that id directly as the tile's
                // item id.
                for (Integer gradientId : cache.getPackIds()) {
                    pinnedItems.add(0, new EmptyMiniature(gradientId, 0));
                }
                break;
            default:
                break;
            }
        } else if (!isPinned) {
            pinnedItems.add(0, new EmptyMiniature(R.id.back_button, 0));
        }

        // After this sort the final order is by resource id, whatever order the tiles were
        // inserted in above.
        Collections.sort(pinnedItems, sortComparator);
        // Pinned tiles now occupy positions 0 to pinnedItems.size() - 1.
        items.addAll(0, pinnedItems);
    }

    /**
     * Matches on the variant, which holds the pack id for add-on tiles. Returns the index in
     * pinnedItems, not an adapter position, or -1 when absent.
     */
    private int indexOfId(int id) {
        for (int i = 0; i < pinnedItems.size(); i++) {
            if (pinnedItems.get(i).getVariant() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Category 7 for mode 2 and category 6 for mode 12. Any other mode gets an empty vector, so
     * callers receive an empty vector and not null.
     */
    private Vector<Integer> getAddOnIds() {
        int[] ids = null;
        switch (mode) {
        case 2:
            ids = ServiceLocator.getStoreRegistry().getCategoryIds(7);
            break;
        case 12:
            ids = ServiceLocator.getStoreRegistry().getCategoryIds(6);
            break;
        }

        Vector<Integer> packIds;
        if (ids != null) {
            packIds = new Vector<>();
            for (int id : ids) {
                packIds.add(id);
            }
        } else {
            packIds = new Vector<>();
        }
        return packIds;
    }

    @Override
    public int getPositionOf(int id) {
        int index = 0;
        for (CacheableItem item : items) {
            if (item.getItemId() == id)
                return index;
            index++;
        }
        return 0;
    }

    @Override
    public void setItemLayout(int packId, int itemPosition, int progress, boolean isStart) {
        // Sends a partial update whose Pair holds progress and isStart. The payload overload of
        // onBindViewHolder applies it only to add-on rows.
        notifyItemChanged(itemPosition, Pair.create(progress, isStart));
    }

    @Override
    public void setItemEnabled(int packId, boolean updateUI) {
        if (mode == 2 || mode == 12) {
            Vector<Integer> availableIds = getAddOnIds();
            if (availableIds == null || availableIds.isEmpty()) {
                return;
            } else {
                boolean containsId = false;
                for (Integer id : availableIds) {
                    if (id == packId) {
                        containsId = true;
                        break;
                    }
                }
                if (!containsId) {
                    return;
                }
            }
            if (indexOfId(packId) == -1) {
                Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
                if (!pack.isDownloading() && pack.getReceivedBytes() != 0) {
                    EmptyMiniature mini = new EmptyMiniature(R.id.addon_install, packId);
                    if (!pinnedItems.contains(mini)) {
                        pinnedItems.add(mini);
                    }
                }
                setSelectionVisible(updateUI);
            }
        }
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder viewHolder, int position) {
        MiniatureViewHolder holder = (MiniatureViewHolder)viewHolder;
        // selectedPosition comes from the base adapter and holds an item id. The settings overlay shows the filter icon in
        // modes 4, 13 and 21, and in mode 2 only when filterSettingsVisible is set; otherwise it
        // shows only the selector.
        if (items.get(position).getItemId() == selectedPosition) {
            holder.settingsView.setVisibility(View.VISIBLE);
            holder.settingsView.setSelected(true);
            if (mode == 4 || mode == 13 || mode == 21) {
                // custom_tag is true only for a selected tile in modes 4, 13 and 21. The mode 2
                // filter icon path leaves the tag as it was, while unselected tiles reset it to
                // false.
                holder.rootView.setTag(R.id.custom_tag, true);
                holder.settingsView.setBackgroundResource(R.color.black_semi_transparent);
                holder.settingsView.setImageResource(R.drawable.filter_settings_icon);
            } else if (mode == 2 && filterSettingsVisible) {
                holder.settingsView.setBackgroundResource(R.color.black_semi_transparent);
                holder.settingsView.setImageResource(R.drawable.filter_settings_icon);
            } else {
                holder.settingsView.setBackgroundResource(0);
                holder.settingsView.setImageResource(R.drawable.bg_selector);
            }
        } else {
            holder.settingsView.setSelected(false);
            holder.settingsView.setBackgroundResource(0);
            holder.settingsView.setImageResource(R.drawable.bg_selector);
            holder.rootView.setTag(R.id.custom_tag, false);
        }
    }

    /**
     * Replaces the content items but keeps the pinned tiles in front. An empty argument leaves
     * only the pinned tiles. separatorPosition is not changed, which holds because the pinned list
     * is reinserted unchanged at the same index.
     */
    public void setItems(Vector<CacheableItem> items) {
        this.items.removeAllElements();
        this.items.addAll(0, pinnedItems);
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void setSelectionVisible(boolean silentNotify) {
        if (mode == 2 || mode == 12) {
            Vector<Integer> availableIds = getAddOnIds();
            if (availableIds == null || availableIds.isEmpty()) {
                return;
            }

            // This must run before pinnedItems changes, because removeAll matches against the
            // list's current contents. If it ran later, stale tiles would be left behind in items.
            items.removeAll(pinnedItems);

            Iterator<CacheableItem> iter = pinnedItems.iterator();
            while (iter.hasNext()) {
                CacheableItem item = iter.next();
                if (item.getItemId() == R.id.separator_layout) {
                    iter.remove();
                }
            }

            for (int packId : availableIds) {
                Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
                if (!pack.isDownloading() || pack.isUninstalling()) {
                    continue;
                }
                // indexOfId matches by variant, so an existing tile for the same pack is replaced
                // in place. For example, an install tile for pack 7 at index 1 becomes an
                // installed tile for pack 7 at index 1.
                int idx = indexOfId(packId);
                EmptyMiniature mini = new EmptyMiniature(R.id.addon_installed, packId);
                if (idx > -1) {
                    pinnedItems.remove(idx);
                    pinnedItems.add(idx, mini);
                } else {
                    pinnedItems.add(mini);
                }
            }

            // Each tile is replaced at the same index, so the loop index stays valid. Install
            // tiles become installed while their pack downloads, and installed tiles revert to
            // install once the pack stops downloading or is uninstalling.
            for (int i = 0; i < pinnedItems.size(); i++) {
                CacheableItem item = pinnedItems.get(i);
                // The looked-up pack is dereferenced only after the item id is confirmed to be an
                // add-on tile, so other pinned tiles never touch it.
                Pack pack = ServiceLocator.getStoreRegistry().getPack(item.getVariant());
                if (item.getItemId() == R.id.addon_install && pack.isDownloading()) {
                    pinnedItems.remove(i);
                    pinnedItems.add(i, new EmptyMiniature(R.id.addon_installed, item.getVariant()));
                } else if (item.getItemId() == R.id.addon_installed) {
                    if (!pack.isDownloading() || pack.isUninstalling()) {
                        pinnedItems.remove(i);
                        pinnedItems.add(i, new EmptyMiniature(R.id.addon_install, item.getVariant()));
                    }
                }
            }
            Collections.sort(pinnedItems, sortComparator);

            // Counts install tiles after the flips, for comparison with maxAddOnCount.
            int counter = 0;
            for (CacheableItem item : pinnedItems) {
                if (item.getItemId() == R.id.addon_install) {
                    counter++;
                }
            }

            // Over the limit, install tiles whose pack has received no bytes are dropped first until
            // the count is back within maxAddOnCount. Tiles whose pack has received bytes are never
            // dropped here, so the count can stay above the limit.
            if (counter > maxAddOnCount) {
                Iterator<CacheableItem> iterator = pinnedItems.iterator();
                while (iterator.hasNext()) {
                    CacheableItem item = iterator.next();
                    if (item.getItemId() == R.id.addon_install) {
                        Pack pack = ServiceLocator.getStoreRegistry().getPack(item.getVariant());
                        if (pack != null && pack.getReceivedBytes() == 0) {
                            iterator.remove();
                            counter--;
                        }
                    }
                    if (counter <= maxAddOnCount) {
                        break;
                    }
                }
            } else {
                // offset is 1 when the first sorted tile is add_texture or add_on_get_more, so new
                // install tiles are inserted after it. Because the sort is stable, this insertion
                // point also decides the order of the new tile among tiles that share its id.
                int offset = 0;
                if (!pinnedItems.isEmpty()) {
                    CacheableItem firstItem = pinnedItems.get(0);
                    offset = firstItem.getItemId() == R.id.add_texture || firstItem.getItemId() == R.id.add_on_get_more ? 1 : 0;
                }

                for (int packId : availableIds) {
                    Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
                    // Non-downloading packs get an install tile while the count is under the
                    // limit. Downloading packs get an installed tile appended when it is missing.
                    if (!pack.isDownloading() && counter < maxAddOnCount) {
                        EmptyMiniature mini = new EmptyMiniature(R.id.addon_install, packId);
                        if (!pinnedItems.contains(mini)) {
                            pinnedItems.add(offset, mini);
                            counter++;
                        }
                    } else if (pack.isDownloading()) {
                        EmptyMiniature mini = new EmptyMiniature(R.id.addon_installed, packId);
                        if (!pinnedItems.contains(mini)) {
                            pinnedItems.add(mini);
                        }
                    }
                }
                Collections.sort(pinnedItems, sortComparator);
            }
            // silentNotify does not suppress the notification; it only skips the separator path.
            if (separatorEnabled && !silentNotify) {
                showAddOnSeparator();
            } else {
                separatorPosition = -1;
                items.addAll(0, pinnedItems);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void addFavoriteItem() {
        // don't add duplicate element
        boolean isFound = false;
        for (CacheableItem item : pinnedItems) {
            if (item.getItemId() == R.id.more_favorite) {
                isFound = true;
                break;
            }
        }

        if (isFound) {
            return;
        }

        items.removeAll(pinnedItems);
        pinnedItems.add(new EmptyMiniature(R.id.more_favorite));
        items.addAll(0, pinnedItems);
        notifyDataSetChanged();
    }

    public void setFilterSettingsVisible(boolean filterSettingsVisible) {
        this.filterSettingsVisible = filterSettingsVisible;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == separatorPosition) {
            return 1;
        } else if (items.get(position).getItemId() == R.id.addon_install || items.get(position).getItemId() == R.id.addon_installed) {
            return 2;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }

        for (Object payload : payloads) {
            if (getItemViewType(position) == 2 && payload instanceof Pair) {
                Pair pair = (Pair) payload;
                AddOnViewHolder addOnViewHolder = (AddOnViewHolder)holder;
                if (addOnViewHolder.addOnElement.getPack() == null) {
                    continue;
                }
                // The casts match setItemLayout, which creates the Pair as (Integer progress,
                // Boolean isStart).
                addOnViewHolder.addOnElement.setDownloadingState((Boolean) pair.second);
                addOnViewHolder.addOnElement.setProgress((Integer) pair.first);
            } else if (getItemViewType(position) == 0 && "SELECTION_PAYLOAD".equals(payload)) {
                bindItem(holder, position);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CacheableItem item = items.get(position);
        int id = item.getItemId();

        int type = getItemViewType(position);
        if (type == 1) {
            SeparatorViewHolder viewHolder = (SeparatorViewHolder) holder;
            viewHolder.titleView.setLayoutParams(wrapLayoutParams);
            viewHolder.titleView.setBackgroundColor(context.getResources().getColor(R.color.selection_color));
            viewHolder.titleView.setText(R.string.pack_installed);
            viewHolder.titleView.setPadding(padding, padding, padding, padding);
        } else if (type == 2) {
            int packId = item.getVariant();
            AddOnViewHolder viewHolder = (AddOnViewHolder) holder;
            // The add-on element carries the item id as its view id and its adapter position as
            // its tag.
            viewHolder.addOnElement.setId(id);
            viewHolder.addOnElement.setTag(position);
            viewHolder.addOnElement.setOnClickListener(this);
            // The tile's variant is passed as the pack id.
            viewHolder.addOnElement.setPack(position, packId);
            viewHolder.addOnElement.setVisibility(View.VISIBLE);
            viewHolder.addOnElement.setPreviewSize(miniatureSize);
            viewHolder.addOnElement.setPadding(padding, padding, padding, padding);
            viewHolder.highlightView.setPadding(padding, padding, padding, padding);
            if (fixedSize) {
                viewHolder.addOnElement.setLayoutParams(fixedLayoutParams);
                viewHolder.highlightView.setLayoutParams(fixedLayoutParams);
            }
            HighlightManager.getInstance().showPendingHighlight(viewHolder.highlightView, logTag, packId, position);
        } else {
            MiniatureViewHolder viewHolder = (MiniatureViewHolder) holder;
            // Reset on every bind because holders are reused; bindItem shows the overlay
            // again for the selected item.
            viewHolder.settingsView.setVisibility(View.GONE);
            viewHolder.rootView.setId(id);
            viewHolder.rootView.setTag(position);
            viewHolder.rootView.setOnClickListener(this);
            viewHolder.element.setId(id);
            // A placeholder is set first, so a reused holder does not show the previous tile's
            // image while a loader works.
            viewHolder.element.setImageResource(R.drawable.pic_empty);
            viewHolder.element.setVisibility(View.VISIBLE);
            // The lock is shown by default; only mode 19 turns it off below.
            viewHolder.element.setShowLock(true);
            viewHolder.element.setOnTouchListener(this);

            HighlightManager.getInstance().showHighlightAt(viewHolder.highlightView, logTag, id, position);
            if (fixedSize) {
                viewHolder.highlightView.setPadding(padding, padding, padding, padding);
                viewHolder.highlightView.setLayoutParams(fixedLayoutParams);
                viewHolder.element.setLayoutParams(fixedLayoutParams);
                viewHolder.element.setPadding(padding, padding, padding, padding);
                viewHolder.settingsView.setLayoutParams(fixedLayoutParams);
                viewHolder.settingsView.setPadding(padding, padding, padding, padding);
                viewHolder.markView.setLayoutParams(fixedLayoutParams);
                viewHolder.markView.setPadding(padding, padding, padding, padding);

                // In fixed-size mode only these action buttons are centered unscaled, while the
                // non-fixed branch centers every tile.
                if (id == R.id.add_texture || id == R.id.add_on_get_more || id == R.id.back_button) {
                    viewHolder.element.setScaleType(ImageView.ScaleType.CENTER);
                }
            } else {
                viewHolder.element.setScaleType(ImageView.ScaleType.CENTER);
            }

            // Pinned action ids are checked before the mode. The final branch serves every mode
            // not listed, including texture modes 2, 12 and 15.
            if (id == R.id.more_favorite) {
                viewHolder.element.setScaleType(ImageView.ScaleType.FIT_CENTER);
                viewHolder.element.setImageResource(R.drawable.gr0);
            } else if (id == R.id.add_on_get_more) {
                viewHolder.element.setImageResource(R.drawable.more_addons_item_selector);
            } else if (id == R.id.back_button) {
                viewHolder.element.setImageResource(R.drawable.back_item_selector);
            } else if (id == R.id.add_texture) {
                viewHolder.element.setImageResource(R.drawable.add_custom_texture_item_selector);
            } else if (mode == 19) {
                viewHolder.element.setShowLock(false);
                BubbleIconLoader.getInstance().displayMiniature(viewHolder.element, position);
            } else if (mode == 4) {
                TextTemplateIconLoader.getInstance().displayMiniature(viewHolder.element, position);
            } else if (mode == 13) {
                BubbleImageLoader.getInstance().showBubble(viewHolder.element);
            } else if (mode == 21) {
                TextPathPreviewLoader.getInstance().displayMiniature(viewHolder.element, position);
            } else {
                viewHolder.element.setSpecCondition(3);
                TextureMiniLoader.getInstance().displayMiniature(viewHolder.element, position);
            }
            // Called last so the overlay reflects the selection after the reset above.
            bindItem(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = View.inflate(context, R.layout.item_separator, null);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, miniatureSize);
            view.setLayoutParams(params);
            return new SeparatorViewHolder(view);
        } else if (viewType == 2) {
            View view = View.inflate(context, R.layout.item_addon_miniature, null);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(miniatureSize, miniatureSize);
            view.setLayoutParams(params);
            return new AddOnViewHolder(view);
        } else {
            View view = View.inflate(context, R.layout.item_miniature, null);
            RecyclerView.LayoutParams params = ServiceLocator.checkLandscape() ? new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, miniatureSize)
            : new RecyclerView.LayoutParams(miniatureSize, miniatureSize);
            view.setLayoutParams(params);
            return new MiniatureViewHolder(view);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.back_button || v.getId() == R.id.add_on_get_more || v.getId() == R.id.add_texture) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                v.performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                break;
            default:
                break;
            }
        }
        return v.onTouchEvent(event);
    }

    @Override
    public void releaseManagers() {
        if (mode == 4) {
            TextTemplateIconLoader.getInstance().release();
        } else if (mode == 13) {
            BubbleImageLoader.getInstance().release();
        } else if (mode == 19) {
            BubbleIconLoader.getInstance().release();
        } else {
            TextureMiniLoader.getInstance().release();
        }
    }

    @Override
    public boolean isItemSelected(int id) {
        for (CacheableItem item : pinnedItems) {
            if (item.getVariant() == id) {
                return true;
            }
        }
        return false;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public int getItemIdAt(int position) {
        for (int i = 0; i < pinnedItems.size(); i++) {
            CacheableItem item = pinnedItems.get(i);
            if (item.getVariant() == position) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Passes false, so the separator path runs whenever separatorEnabled is set.
     */
    public void refresh() {
        setSelectionVisible(false);
    }

    /**
     * Adds a separator only when at least one install tile exists, and places it before the first
     * installed tile. For example, sorted pinned [install 4, install 7, installed 9] puts the
     * separator at index 2 in both lists. With no installed tile, separatorPosition stays -1 and
     * no separator is added. The local flag shadows the field.
     */
    public void showAddOnSeparator() {
        boolean separatorEnabled = false;
        for (CacheableItem item : pinnedItems) {
            if (item.getItemId() == R.id.addon_install) {
                separatorEnabled = true;
                break;
            }
        }

        if (separatorEnabled) {
            CacheableItem mini = new EmptyMiniature(R.id.separator_layout);
            items.removeAll(pinnedItems);

            Iterator<CacheableItem> iter = pinnedItems.iterator();
            while (iter.hasNext()) {
                CacheableItem item = iter.next();
                if (item.getItemId() == R.id.separator_layout) {
                    iter.remove();
                }
            }

            Collections.sort(pinnedItems, sortComparator);

            int i = 0;
            separatorPosition = -1;
            for (CacheableItem item : pinnedItems) {
                if (item.getItemId() == R.id.addon_installed) {
                    separatorPosition = i;
                    // Breaking right after the insert leaves the for-each loop before its iterator
                    // sees the change, which would otherwise throw
                    // ConcurrentModificationException.
                    pinnedItems.add(separatorPosition, mini);
                    break;
                }
                i++;
            }

            items.addAll(0, pinnedItems);
            notifyDataSetChanged();
        } else {
            hideSeparator();
        }
    }

    /**
     * Removes the separator and reinserts the pinned tiles. It is also the fallback when no
     * install tile exists.
     */
    public void hideSeparator() {
        separatorPosition = -1;
        items.removeAll(pinnedItems);

        Iterator<CacheableItem> iter = pinnedItems.iterator();
        while (iter.hasNext()) {
            CacheableItem item = iter.next();
            if (item.getItemId() == R.id.separator_layout) {
                iter.remove();
            }
        }

        items.addAll(0, pinnedItems);
        notifyDataSetChanged();
    }

    /**
     * Holds the title text of the separator row.
     */
    private static class SeparatorViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        SeparatorViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.text_view_item);
        }
    }

    /**
     * Regular tile views: the clickable root, the image element, the selection overlay, the
     * highlight view and the mark view.
     */
    private class MiniatureViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        CustomElementView element;
        ImageView settingsView;
        View highlightView;
        View markView;

        MiniatureViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            element = (CustomElementView) itemView.findViewById(R.id.custom_element_image);
            settingsView = (ImageView) itemView.findViewById(R.id.settings_view);
            highlightView = itemView.findViewById(R.id.new_highlight_view_item);
            markView = itemView.findViewById(R.id.mark_view);
        }
    }

    /**
     * Add-on tile views: the element that shows pack progress and state, and its highlight view.
     */
    private static class AddOnViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        CustomAddOnElementView addOnElement;
        View highlightView;

        AddOnViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            addOnElement = (CustomAddOnElementView) itemView.findViewById(R.id.custom_addon_element);
            highlightView = itemView.findViewById(R.id.new_highlight_view_item);
        }
    }
}
