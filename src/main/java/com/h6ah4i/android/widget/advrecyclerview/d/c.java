package com.h6ah4i.android.widget.advrecyclerview.d;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * View holder utility
 */
public class c {
    /**
     * Gets the safe adapter position if possible.
     *
     * @param holder View holder
     * @return -1 if the layout position and the adapter position differ
     */
    public static int a(RecyclerView.ViewHolder holder) {
        // Both positions are read together so a pending adapter change shows up as a mismatch.
        final int layoutPos = holder.getLayoutPosition();
        final int adapterPos = holder.getAdapterPosition();

        // NO_POSITION (-1) whenever the two differ, e.g. layout 3 against adapter 4 after an
        // unapplied insert.
        return (layoutPos == adapterPos) ? (layoutPos) : (RecyclerView.NO_POSITION);
    }

    /**
     * Gets the view holder from [x, y]
     *
     * @param recyclerView The recycler view
     * @param x            The x
     * @param y            The y
     * @return View holder
     */
    public static RecyclerView.ViewHolder a(RecyclerView recyclerView, float x, float y) {
        // Null when nothing lies under the point, such as a gap between rows or a point outside
        // the list.
        View child = recyclerView.findChildViewUnder(x, y);
        return (child != null)
                ? recyclerView.getChildViewHolder(child)
                : null;
    }
}
