/*
 * Drives the main menu strip. items is the visible list taken from the provider, and allItems is a
 * copy of the full list used to put removed entries back in their original order. Item size is
 * derived from the screen so that a row ends on a partial item. Selection is kept as a menu item
 * id rather than a position: setSelectedIndex accepts only ids currently shown or -1, and each
 * bind marks the matching image as selected. Clicks reach the selection listener with the view id
 * set to the item id.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.MainMenuItem;
import com.ixlevia.photostudio.utils.HighlightManager;
import com.ixlevia.photostudio.utils.MainMenuProvider;

import java.util.ArrayList;
import java.util.List;

public class MainMenuAdapter extends BaseGridAdapter {
    private List<MainMenuItem> items;
    private List<MainMenuItem> allItems;
    private ItemBindListener menuListener;
    private int miniatureSize;
    /**
     * Key under which HighlightManager tracks this adapter's highlights: the runtime simple class
     * name.
     */
    private String tag = getClass().getSimpleName();

    public MainMenuAdapter(Context context, MainMenuProvider provider) {
        super(context);
        miniatureSize = context.getResources().getDimensionPixelSize(R.dimen.miniature_layout_size);
        items = provider.getMenuItems();
        allItems = new ArrayList<>(provider.getMenuItems());

        computeMiniatureSize();
    }

    // Stretches the item size so that a fraction of the last item stays visible.
    private void computeMiniatureSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dip = ServiceLocator.isLandscape() ? metrics.heightPixels : metrics.widthPixels;
        int itemsInRow = dip / miniatureSize;
        float dtp = ServiceLocator.isLandscape() ? 0.2f : 0.5f;
        // Example: portrait width 1080 px and a 200 px base size give 5 items per row and 1080 /
        // 4.5 = 240 px, so four and a half items fill the width; landscape uses 0.2 instead of
        // 0.5.
        miniatureSize = (int) (dip / (itemsInRow - dtp));
    }

    @Override
    public int getPositionOf(int id) {
        // Returns 0 for any id; getPositionById does the actual lookup.
        return 0;
    }

    @Override
    public int getSelectedIndex() {
        return selectedPosition;
    }

    /**
     * Linear scan by id that returns the first match, or -1 when none matches, which
     * getPositionById, restoreItem and removeItem treat as not present.
     */
    public int indexOfItem(List<MainMenuItem> itemlist, int itemId) {
        for (int i = 0; i < itemlist.size(); i++) {
            if (itemlist.get(i).getId() == itemId) {
                return i;
            }
        }
        return -1;
    }

    public MenuHolder createHolder(ViewGroup parent, int viewType) {
        View v = View.inflate(context, R.layout.item_main_menu, null);
        // In landscape the cell fills the width and takes miniatureSize as its height; otherwise
        // miniatureSize is the width and the height wraps the content.
        v.setLayoutParams(ServiceLocator.checkLandscape() ? new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, miniatureSize) : new RecyclerView.LayoutParams(miniatureSize, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new MenuHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMenuItem((MenuHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        updateSelection((MenuHolder) holder, position);
    }

    @Override
    public void setSelectedIndex(int id) {
        // Ids not among the visible items are ignored and the current selection stays; -1 clears
        // the selection.
        boolean isCurrentlyOpenedModuleItem = false;
        if (id != -1) {
            for (MainMenuItem item : items) {
                if (item.getId() == id) {
                    isCurrentlyOpenedModuleItem = true;
                    break;
                }
            }
        }

        if (isCurrentlyOpenedModuleItem || id == -1) {
            selectedPosition = id;
            notifyDataSetChanged();
        }
    }

    public void bindMenuItem(MenuHolder holder, int position) {
        MainMenuItem mail = items.get(position);
        // Selection is matched by item id, so it follows the item when positions shift after a
        // restore or remove.
        holder.image.setSelected(selectedPosition == mail.getId() ? true : false);
        holder.image.setId(mail.getId());
        holder.image.setImageResource(mail.getIconResource());
        holder.title.setTextSize(12);
        holder.title.setText(mail.getTitle());

        HighlightManager hm = HighlightManager.getInstance();
        hm.showHighlightAt(holder.newHighlight, tag, mail.getId(), position);

        // The optional bind listener runs after the default binding and may change any view in the
        // holder.
        if (menuListener != null) {
            menuListener.onItemBind(context, mail, holder);
        }
        // The item id on itemView is what onClick reports as the id.
        holder.itemView.setId(mail.getId());
        holder.itemView.setOnClickListener(this);
    }

    public void updateSelection(MenuHolder holder, int position) {
        // Only toggles the selected state, leaving icon, title and highlight as they were bound.
        MainMenuItem mail = items.get(position);
        holder.image.setSelected(selectedPosition == mail.getId() ? true : false);
    }

    public int getPositionById(int itemId) {
        return indexOfItem(items, itemId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public void onClick(View view) {
        if (null != selectionListener) {
            // bindMenuItem sets no tag, so unless a bind listener sets one the reported position
            // is 0.
            int position = view.getTag() == null ? 0 : (Integer) view.getTag();
            selectionListener.onItemLongClick(this, view, position,  view.getId());
        }
    }

    /**
     * Returns -1 with no change when the item is already visible, -1 as well when the id is not in
     * the full list, and otherwise the index it was inserted at.
     */
    public int restoreItem(int itemId) {
        int index = getPositionById(itemId);
        if (index > -1) return -1;
        index = indexOfItem(allItems, itemId);

        if (index != -1) {
            MainMenuItem restored = allItems.get(index);
            // Insert right after the nearest preceding item that is still shown.
            int prevIndex = -1;
            // Walks back through the full list to the closest earlier item still visible; if none
            // is, the item is inserted first.
            for (int i = index; i > 0; i--) {
                int pos = getPositionById(allItems.get(i - 1).getId());
                if (pos != -1) {
                    prevIndex = pos;
                    break;
                }
            }
            // Example: full list A, B, C, D with B and C hidden; restoring C walks back past B
            // (hidden) to A at visible position 0, so C goes in at 1.
            if (prevIndex != -1) {
                index = prevIndex + 1;
            } else {
                index = 0;
            }
            // An index past the end of the visible list is appended to avoid an out-of-bounds
            // insert.
            if (index > items.size()) {
                items.add(restored);
            } else {
                items.add(index, restored);
            }
            notifyDataSetChanged();
        }
        return index;
    }

    public void removeItem(int itemId) {
        int index = getPositionById(itemId);
        // Ids that are not visible are ignored.
        if (index == -1) return;
        items.remove(index);
        notifyDataSetChanged();
    }

    public static interface ItemBindListener {
        /**
         * Called at the end of each bind, after the holder's views have been filled.
         */
        public void onItemBind(Context context, MainMenuItem mail, MenuHolder holder);
    }

    public static class MenuHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;
        public ImageView newHighlight;

        MenuHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image_view);
            title = (TextView) v.findViewById(R.id.text_view);
            newHighlight = (ImageView) v.findViewById(R.id.new_highlight_view_item);
        }
    }
}
