/*
 * Shows a grid of miniature previews and adds a multi-select mode on top of the base grid's
 * clicks. Once enableSelectionMode has been called, a long press turns the mode on and toggles
 * that item. While the mode is on, ordinary clicks also toggle items, and the mode ends when a
 * click empties the set. Each toggle is reported to the optional SelectionListener before
 * selectedIds changes. Other clicks go to the base class's RecyclerItemLongClickListener. Full
 * binds load the preview through PreviewManager, while bindItem repaints only the selection marks.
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

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.utils.PreviewManager;
import com.ixlevia.photostudio.visual.components.CustomElementView;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

public class MiniatureAdapter2 extends BaseGridAdapter<RecyclerView.ViewHolder> implements View.OnLongClickListener {
    /**
     * selectionAllowed decides whether long presses may start selection mode; selectionMode
     * decides whether clicks currently toggle items.
     */
    private boolean selectionAllowed = false;
    private boolean selectionMode = false;
    private boolean hasPadding;

    private int itemPadding;

    private Vector<CacheableItem> items;
    private Collection<Integer> selectedIds;
    private FrameLayout.LayoutParams itemLayoutParams;
    private SelectionListener selectionListener;

    public interface SelectionListener {
        void onItemSelected(int id);
        void onItemDeselected(int id);
    }

    public MiniatureAdapter2(Context c, Vector<CacheableItem> items, int itemSize) {
        super(c);

        this.items = items;
        this.selectedIds = new HashSet<>();

        // -1 means no fixed size, so no padding or layout params are applied and miniatures are
        // only centered. Otherwise each layer gets a square itemSize box padded by twice the
        // shared miniature padding; for example, 4 px becomes 8 px per side.
        if (itemSize != -1) {
            hasPadding = true;
            itemPadding = ServiceLocator.getMiniaturePadding() * 2;
            itemLayoutParams = new FrameLayout.LayoutParams(itemSize, itemSize);
            itemLayoutParams.gravity = Gravity.CENTER;
        }
    }

    private boolean toggleSelection(int position) {
        // An out-of-range position changes nothing and returns false, so callers skip the row
        // refresh.
        if (position >= 0 && position < items.size()) {
            int id = items.get(position).getItemId();
            if (isIdSelected(id)) {
                if (selectionListener != null) {
                    selectionListener.onItemDeselected(id);
                }
                
                // selectedIds is a Collection, so remove(id) boxes the int and removes that value
                // rather than an index.
                selectedIds.remove(id);
            } else {
                if (selectionListener != null) {
                    selectionListener.onItemSelected(id);
                }

                selectedIds.add(id);
            }
            return true;
        } else {
            return false;
        }
    }
    
    private boolean isIdSelected(int itemId) {
        return selectedIds.contains(itemId);
    }

    @Override
    public int getPositionOf(int itemId) {
        // Returns the first index with the item id, or 0 when none matches.
        int i = 0;
        for (CacheableItem item : items) {
            if (item.getItemId() == itemId) {
                return i;
            }
            i++;
        }
        return 0;
    }

    @Override
    public void setItemLayout(int packId, int itemPosition, int progress, boolean isStart) {
        // Refreshes the item at itemPosition with a (progress, isStart) payload.
        notifyItemChanged(itemPosition, Pair.create(progress, isStart));
    }
    
    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int pos) {
        // Repaints only the current-item overlay and the selection mark, without reloading the
        // miniature. It repeats the logic at the end of onBindViewHolder, so the two must change
        // together.
        int itemId = items.get(pos).getItemId();
        MiniatureViewHolder viewHolder = (MiniatureViewHolder) holder;
        
        // selectedPosition is compared with item ids, so the overlay marks the single current
        // item, while multi-selection shows through markView.
        if (itemId == selectedPosition) {
            viewHolder.settingsView.setVisibility(View.VISIBLE);
            viewHolder.settingsView.setSelected(true);
            viewHolder.settingsView.setBackgroundResource(0);
            viewHolder.settingsView.setImageResource(R.drawable.bg_selector);
        } else {
            viewHolder.settingsView.setSelected(false);
            viewHolder.container.setTag(R.id.custom_tag, Boolean.FALSE);
        }

        boolean isCurrentIdSelected = isIdSelected(itemId);
        viewHolder.markView.setVisibility(isCurrentIdSelected ? View.VISIBLE : View.GONE);
    }
    
    public void setSelectionListener(SelectionListener listener) {
        // This listener receives multi-select toggles. The overload below sets the base class
        // listener that onClick forwards plain clicks to.
        this.selectionListener = listener;
    }
    
    @Override
    public void setSelectionListener(RecyclerItemLongClickListener clickListener) {
        super.selectionListener = clickListener;
    }

    public void setItems(Vector<CacheableItem> items) {
        // Selection is dropped without calling onItemDeselected, unlike clearSelection. The new
        // items are copied into the existing vector rather than replacing it.
        selectedIds.clear();
        selectionMode = false;
        this.items.removeAllElements();        
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void refreshIfNeeded() {
    }

    @Override
    public void clearPreviews() {
        PreviewManager.getInstance().release();
    }
    
    public boolean isSelectionMode() {
        return selectionMode;
    }
    
    public void clearSelection() {
        // Each selected id is reported as deselected before the set is emptied, and then all rows
        // are redrawn to hide their marks.
        selectionMode = false;

        if (selectionListener != null) {
            for (int id : selectedIds) {
                selectionListener.onItemDeselected(id);
            }
        }

        selectedIds.clear();
        
        notifyDataSetChanged();
    }
    
    public void enableSelectionMode() {
        // This only permits long presses to start selection mode; the mode itself begins on the
        // first long press.
        selectionAllowed = true;
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int pos) {
        CacheableItem item = items.get(pos);
        int itemId = item.getItemId(); 
        // Add-on rows share one resource id, so returning their variant gives each add-on row its
        // own id.
        if (itemId == R.id.addon_install || itemId == R.id.addon_installed) {
            return item.getVariant();
        } else {
            return itemId;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        /* Get item */ 
        int itemId = items.get(pos).getItemId();
        
        /* set miniature layout */ 
        MiniatureViewHolder viewHolder = (MiniatureViewHolder) holder;
        // This is reset before the current-item check below, so a recycled holder does not keep
        // the overlay from an earlier item.
        viewHolder.settingsView.setVisibility(View.GONE);
        // Both the container and the miniature take the item id, because onClick and onTouch
        // branch on the view id. The container tag gives onClick the position.
        viewHolder.container.setId(itemId);
        viewHolder.container.setTag(pos);
        viewHolder.container.setOnClickListener(this);
        viewHolder.container.setOnLongClickListener(this);

        /* setup miniature */
        viewHolder.miniature.setId(itemId);
        viewHolder.miniature.setImageResource(R.drawable.pic_empty);
        viewHolder.miniature.setVisibility(View.VISIBLE);
        viewHolder.miniature.setShowLock(true);
        viewHolder.miniature.setSpecCondition(4);

        // In fixed-size mode, all four stacked layers get the same square params and padding, so
        // the overlays line up with the image.
        if (hasPadding) {
            /* set highlighter's padding */
            viewHolder.highlightView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            viewHolder.highlightView.setLayoutParams(itemLayoutParams);

            /* set miniature's padding */
            viewHolder.miniature.setLayoutParams(itemLayoutParams);
            viewHolder.miniature.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);

            /* set settings image view padding */
            viewHolder.settingsView.setLayoutParams(itemLayoutParams);
            viewHolder.settingsView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);

            /* set view mark padding */
            viewHolder.markView.setLayoutParams(itemLayoutParams);
            viewHolder.markView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);

            /* set scale type CENTER for backButton, addButton (get_more, add_texture) */
            if ((itemId == R.id.add_texture) || (itemId == R.id.add_on_get_more) || itemId == R.id.back_button) {
                viewHolder.miniature.setScaleType(ImageView.ScaleType.CENTER);
            }
        } else {
            // Without a fixed size, every miniature is centered.
            viewHolder.miniature.setScaleType(ImageView.ScaleType.CENTER);
        }
        viewHolder.miniature.setOnTouchListener(this);

        /* load the miniature preview, keyed by position */
        PreviewManager.getInstance().displayMiniature(viewHolder.miniature, pos);

        // Same logic as bindItem; keep the two in step.
        if (itemId == selectedPosition) {
            viewHolder.settingsView.setVisibility(View.VISIBLE);
            viewHolder.settingsView.setSelected(true);
            viewHolder.settingsView.setBackgroundResource(0);
            viewHolder.settingsView.setImageResource(R.drawable.bg_selector);
        } else {
            viewHolder.settingsView.setSelected(false);
            viewHolder.container.setTag(R.id.custom_tag, Boolean.FALSE);
        }

        boolean isCurrentIdSelected = isIdSelected(itemId);
        viewHolder.markView.setVisibility(isCurrentIdSelected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The tag is the position Integer set in onBindViewHolder.
        Integer pos = (Integer) v.getTag();
        // Special rows always act as plain clicks, even in selection mode, and are forwarded with
        // their position and id.
        if (!selectionMode
                || v.getId() == R.id.back_button
                || v.getId() == R.id.add_on_get_more
                || v.getId() == R.id.add_texture
                || v.getId() == R.id.addon_install
                || v.getId() == R.id.addon_installed) {
            if (super.selectionListener != null) {
                super.selectionListener.onItemLongClick(this, v, pos, v.getId());
            }
        } else {
            // In selection mode, a click toggles the item and refreshes only that row with a
            // selection payload; emptying the set leaves selection mode.
            boolean hasToggledBy1 = toggleSelection(pos);
            if (hasToggledBy1) {
                notifyItemChanged(pos, "SELECTION_PAYLOAD");
            }
            if (selectedIds.isEmpty()) {
                selectionMode = false;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MiniatureViewHolder(View.inflate(context, R.layout.item_miniature, null));
    }

    private class MiniatureViewHolder extends RecyclerView.ViewHolder {
        View container;
        CustomElementView miniature;
        ImageView settingsView;
        View highlightView;
        View markView;

        MiniatureViewHolder(View v) {
            super(v);
            container = v;
            miniature = (CustomElementView) v.findViewById(R.id.custom_element_image);
            settingsView = (ImageView) v.findViewById(R.id.settings_view);
            highlightView = v.findViewById(R.id.new_highlight_view_item);
            markView = v.findViewById(R.id.mark_view);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // When selection is not allowed, returning false leaves the long press unconsumed.
        if (selectionAllowed) {
            selectionMode = true;
            // selectionMode is set before the toggle and stays set even if this toggle empties the
            // set, for example after a long press on the only selected item.
            Integer pos = (Integer) v.getTag();
            if (pos != null) {
                boolean hasToggled = toggleSelection(pos);
                if (hasToggled) {
                    notifyItemChanged(pos, "SELECTION_PAYLOAD");
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the back, get-more and add-texture miniatures get manual pressed state and a
        // performClick on ACTION_UP. Every event is still passed to the view's own onTouchEvent,
        // and that result is returned.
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
            }
        }

        return v.onTouchEvent(event);
    }

}
