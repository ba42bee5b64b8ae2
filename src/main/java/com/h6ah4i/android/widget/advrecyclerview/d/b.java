package com.h6ah4i.android.widget.advrecyclerview.d;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Expandable item view holder
 */
public abstract class b extends RecyclerView.ViewHolder implements
        com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder {
    /**
     * Flat position last stored through setExpandStateFlags(int); it is not checked or bounded here.
     */
    private int a_4;

    public b(View itemView) {
        super(itemView);
    }

    @Override
    public void setExpandStateFlags(int flatPosition) {
        this.a_4 = flatPosition;
    }

    @Override
    public int getExpandStateFlags() {
        return a_4;
    }
}
