/*
 * Feeds two lists to DiffUtil: items are matched with equals(), and because contents are never
 * reported equal, each matched pair is sent out as a change.
 */
package com.ixlevia.photostudio.utils;

import android.support.v7.util.DiffUtil;

import java.util.List;

public class ListDiffCallback<T> extends DiffUtil.Callback {
    private List<T> oldItems;
    private List<T> newItems;

    public ListDiffCallback(List<T> oldItems, List<T> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Calls equals() on the element from the new list, so a null element there throws a
        // NullPointerException.
        return newItems.get(newItemPosition).equals(oldItems.get(oldItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return false;
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The base callback returns null, so no partial payload is sent and each changed item is
        // bound again in full.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
