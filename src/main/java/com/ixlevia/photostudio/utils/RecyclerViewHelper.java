/*
 * Static helpers that build layout managers and spacing decorations and install them on
 * RecyclerViews. Some look the view up in an activity and some take one already attached. The init
 * methods also set the item animator to null. The reset methods first strip every decoration, so
 * repeated resets never stack spacing, and then install a fresh manager. scrollToSelectedItem
 * scrolls a list backed by an AdapterController to its selected entry, waiting for the first
 * layout when the view has no width yet.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.visual.adapters.AdapterController;
import com.ixlevia.photostudio.visual.adapters.decoration.EdgeSpacingDecoration;
import com.ixlevia.photostudio.visual.adapters.decoration.GridSpacingDecoration;

/**
 * Factory helpers for RecyclerView setup; linear orientation follows
 * ServiceLocator.isLandscape().
 */
public final class RecyclerViewHelper {
    /**
     * Every manager built here turns on smooth scrollbar, so the scrollbar thumb is not sized by
     * item count alone.
     */
    public static RecyclerView.LayoutManager createHorizontalLayoutManager(Context context) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        return layoutManager;
    }

    public static RecyclerView.LayoutManager createVerticalLayoutManager(Context context) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        return layoutManager;
    }

    public static RecyclerView.LayoutManager createGridLayoutManager(Context context, int spanCount) {
        // GridLayoutManager extends LinearLayoutManager and defaults to vertical, so only the span
        // count varies.
        LinearLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
        layoutManager.setSmoothScrollbarEnabled(true);
        return layoutManager;
    }

    public static GridSpacingDecoration createGridDecoration(int offset) {
        return new GridSpacingDecoration(offset);
    }

    public static EdgeSpacingDecoration createLinearDecoration(int offset) {
        // Spacing orientation matches createLayoutManager: vertical in landscape, horizontal
        // otherwise.
        return new EdgeSpacingDecoration(offset, ServiceLocator.isLandscape() ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL);
    }
    
    public static RecyclerView.LayoutManager createLayoutManager(Context context) {
        if (ServiceLocator.isLandscape()) {
            return createVerticalLayoutManager(context);
        } else {
            return createHorizontalLayoutManager(context);
        }
    }

    public static RecyclerView initLinearList(Activity activity, int id) {
        // Uses the shared miniature padding as item spacing.
        return initLinearListWithSpacing(activity, id, ServiceLocator.getMiniaturePadding());
    }

    public static RecyclerView initLinearListWithSpacing(Activity activity, int id, int itemSpacing) {
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(id);
        recyclerView.setLayoutManager(createLayoutManager(activity));
        // A spacing of zero or less adds no decoration.
        if (itemSpacing > 0) {
            recyclerView.addItemDecoration(createLinearDecoration(itemSpacing));
        }
        // With no item animator, adapter changes redraw without change or move animations.
        recyclerView.setItemAnimator(null);
        
        return recyclerView;
    }

    public static RecyclerView initGrid(Activity activity, int id, int spanCount) {
        return initGridWithSpacing(activity, id, spanCount, ServiceLocator.getMiniaturePadding());
    }

    public static RecyclerView initGridWithSpacing(Activity activity, int id, int spanCount, int itemSpacing) {
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(id);
        recyclerView.setLayoutManager(createGridLayoutManager(activity, spanCount));
        // Unlike the linear variant, a grid decoration is added even when the spacing is zero.
        recyclerView.addItemDecoration(createGridDecoration(itemSpacing));
        recyclerView.setItemAnimator(null);
        
        return recyclerView;
    }

    public static void resetLinearList(RecyclerView recyclerView) {
        // Passes 0, so after reset the list has no spacing decoration, unlike initLinearList which
        // uses the miniature padding.
        resetLinearListWithSpacing(recyclerView, 0);
    }

    public static void resetLinearListWithSpacing(RecyclerView recyclerView, int itemSpacing) {
        // Always removes index 0 until none are left, so decorations from any earlier setup are
        // gone; the item animator is left untouched.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
        recyclerView.setLayoutManager(createLayoutManager(recyclerView.getContext()));
        if (itemSpacing > 0) {
            recyclerView.addItemDecoration(createLinearDecoration(itemSpacing));
        }
    }

    public static void resetVerticalList(RecyclerView recyclerView) {
        resetVerticalListWithSpacing(recyclerView, ServiceLocator.getMiniaturePadding());
    }

    public static void resetVerticalListWithSpacing(RecyclerView recyclerView, int itemSpacing) {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
        // Always vertical, whatever the screen orientation.
        recyclerView.setLayoutManager(createVerticalLayoutManager(recyclerView.getContext()));
        if (itemSpacing > 0) {
            recyclerView.addItemDecoration(createLinearDecoration(itemSpacing));
        }
    }

    public static void resetGridWithSpacing(RecyclerView recyclerView, int spanGrid, int itemSpacing) {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
        recyclerView.setLayoutManager(createGridLayoutManager(recyclerView.getContext(), spanGrid));
        recyclerView.addItemDecoration(createGridDecoration(itemSpacing));
    }
    
    public static void resetGrid(RecyclerView recyclerView, int spanGrid) {
        resetGridWithSpacing(recyclerView, spanGrid, ServiceLocator.getMiniaturePadding());
    }
    
    public static void scrollToSelectedItem(final RecyclerView recyclerView, final int columns) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if (adapter instanceof AdapterController) {
            AdapterController controller = (AdapterController) adapter;
    
            // The selected index is passed to getPositionOf as an id; a result of -1 or less means
            // it is not in the list and nothing scrolls.
            int lastAppliedCartrigeId = controller.getSelectedIndex();
            final int lastAppliedCartrigePosition = controller.getPositionOf(lastAppliedCartrigeId);

            if (lastAppliedCartrigePosition > -1) {
                // A width of 0 means the view has not been laid out, so the check waits for a
                // layout pass that gives it a width.
                if (recyclerView.getWidth() == 0) {
                    recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (recyclerView.getWidth() != 0) {
                                // Unregisters on the first pass with a width, so the scroll is
                                // attempted at most once.
                                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                // Scrolls only when the width divided by columns is at most the
                                // position; e.g. width 1080 with 4 columns gives 270, so position
                                // 300 scrolls and 100 does not.
                                if (recyclerView.getWidth() / columns <= lastAppliedCartrigePosition) {
                                    recyclerView.scrollToPosition(lastAppliedCartrigePosition);
                                }

                            }
                        }
                    });
                } else if (recyclerView.getWidth() / columns <= lastAppliedCartrigePosition) {
                    recyclerView.scrollToPosition(lastAppliedCartrigePosition);
                }
            }
        }
    }

}
