/*
 * Callback for a long press on a RecyclerView item, given its adapter, view, position and id.
 */
package com.ixlevia.photostudio.visual.components;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface RecyclerItemLongClickListener {
    boolean onItemLongClick(RecyclerView.Adapter adapter, View view, int position, long id);
}
