/*
 * Base for grid adapters that have one selected item. selectedPosition holds the selected id.
 * setSelectedIndex maps the new and old ids to adapter positions through the subclass's
 * getPositionOf and sends a SELECTION_PAYLOAD partial update to each. The three-argument
 * onBindViewHolder routes that payload to bindItem, so only the selection look is redrawn. Clicks
 * on item views are forwarded as long-click events to a RecyclerItemLongClickListener, taken from
 * the context or set later. Most other hooks are empty here so subclasses can override them.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;

import java.util.List;

/**
 * Base class for adapters with a selectable item
 */
public abstract class BaseGridAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
        implements View.OnClickListener, View.OnTouchListener, AdapterController {
    protected Context context;
    /**
     * -1 means nothing is selected. Holds the id passed to setSelectedIndex, which getPositionOf
     * turns into an adapter position.
     */
    protected int selectedPosition = -1;
    protected RecyclerItemLongClickListener selectionListener;

    /**
     * Class constructor
     *
     * @param context The context where the View associated with this Adapter is running
     */
    public BaseGridAdapter(Context context) {
        this.context = context;

        // The listener is picked up from the context only when the context implements the
        // interface. Otherwise it stays null until setSelectionListener is called, and clicks are
        // ignored.
        if (context instanceof RecyclerItemLongClickListener) {
            selectionListener = (RecyclerItemLongClickListener) context;
        }
    }

    @Override
    public void onBindViewHolder(final T holder, final int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                // Any payload other than SELECTION_PAYLOAD is ignored, and no rebind happens for
                // it.
                if ("SELECTION_PAYLOAD".equals(payload)) {
                    bindItem(holder, position);
                }
            }
        }
    }

    @Override
    public void setItemLayout(int numColumns, int itemWidth, int itemSpacing, boolean stretching) {
        // do nothing
    }

    @Override
    public void setItemEnabled(int position, boolean enabled) {
        // do nothing
    }

    @Override
    public int getSelectedIndex() {
        return selectedPosition;
    }

    public void setSelectionListener(RecyclerItemLongClickListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void setSelectionVisible(boolean visible) {
        // do nothing
    }

    public void onSelectionCleared() {
        // do nothing
    }

    @Override
    public void setSelectedIndex(int position) {
        // Both positions are computed before selectedPosition changes, so the previously selected
        // item can still be located. For example, going from 3 to 5 refreshes the items for 5 and
        // for 3.
        int posToSelect = getPositionOf(position);
        int posToDeselect = getPositionOf(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(posToSelect, "SELECTION_PAYLOAD");
        notifyItemChanged(posToDeselect, "SELECTION_PAYLOAD");
    }

    public void onSelectionChanged() {
        // do nothing
    }

    @Override
    public boolean isItemSelected(int position) {
        return false;
    }

    @Override
    public int getItemIdAt(int pos) {
        return 0;
    }

    public void bindItem(T holder, int position) {
        // do nothing
    }

    public void refreshIfNeeded() {
        // do nothing
    }

    public void clearPreviews() {
        // do nothing
    }

    public void addFavoriteItem() {
        // do nothing
    }

    public void releaseManagers() {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        if (selectionListener != null) {
            // The view's tag is read as an Integer position, with 0 when no tag is set; a tag of
            // another type throws ClassCastException. The view id is passed along so the listener
            // can tell which view was hit.
            int selectedPosition = v.getTag() == null ? 0 : (Integer) v.getTag();
            selectionListener.onItemLongClick(this, v, selectedPosition, v.getId());
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so touches are never consumed and normal click handling still runs.
        return false;
    }

    @Override
    public abstract void onBindViewHolder(T holder, int position);

    @Override
    public abstract int getPositionOf(int imageId);
}
