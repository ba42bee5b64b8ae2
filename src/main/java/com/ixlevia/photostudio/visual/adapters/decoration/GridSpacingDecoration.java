/*
 * Insets every item of a RecyclerView equally on all four sides, using one spacing value given at
 * construction; offsets do not depend on position, span or layout direction.
 */
package com.ixlevia.photostudio.visual.adapters.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing for grids: every item gets half the spacing on each side, so neighbours end up the full
 * spacing apart and the outer items half of it from the edges.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer division: an odd spacing such as 5 gives 2 per side, so neighbours end up 4
        // apart rather than 5.
        int half = spacing / 2;
        outRect.set(half, half, half, half);
    }
}
