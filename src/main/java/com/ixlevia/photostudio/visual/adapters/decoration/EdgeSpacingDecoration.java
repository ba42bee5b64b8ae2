/*
 * Computes per-item offsets for a linear RecyclerView. Each gap between neighbours is split across
 * the two items, the outermost items get edgeSpacing instead, and horizontal lists swap left and
 * right in right-to-left layouts.
 */
package com.ixlevia.photostudio.visual.adapters.decoration;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing for linear lists along their orientation (LinearLayoutManager.HORIZONTAL or VERTICAL):
 * items are spacing apart, and the first and last item keep edgeSpacing from the list's edges.
 */
public class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int edgeSpacing;
    private int orientation;

    public EdgeSpacingDecoration(int spacing, int orientation) {
        this(spacing, spacing, orientation);
    }

    public EdgeSpacingDecoration(int spacing, int edgeSpacing, int orientation) {
        this.spacing = spacing;
        this.edgeSpacing = edgeSpacing;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // NO_POSITION (-1) matches neither edge, so such a view gets the inner split.
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // spacing / 2 before and spacing - spacing / 2 after keep odd gaps exact: with spacing 9
        // and edgeSpacing 16, item 0 gets start 16 and end 5, the next item gets start 4, and the
        // gap between them is 5 + 4 = 9.
        int start = position == 0 ? edgeSpacing : spacing / 2;
        int end = position == count - 1 ? edgeSpacing : spacing - spacing / 2;

        if (orientation == LinearLayoutManager.HORIZONTAL) {
            boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // In right-to-left layouts the start offset goes on the right, so the first item's
            // edge spacing sits at the right edge, where the list begins.
            outRect.set(rtl ? end : start, 0, rtl ? start : end, 0);
        } else {
            outRect.set(0, start, 0, end);
        }
    }
}
