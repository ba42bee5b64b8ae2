package com.h6ah4i.android.widget.advrecyclerview.d;

import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.a.g;
import com.h6ah4i.android.widget.advrecyclerview.a.h;

/*
 * Dispatch methods for Adapter
 */
public class d {
    /**
     * Proxy for {@link RecyclerView.Adapter#onViewRecycled(RecyclerView.ViewHolder)}
     *
     * @param adapter Adapter
     * @param holder  View holder
     * @param pos     Adapter position
     */
    public static void a(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int pos) {
        // Wrappers of type h receive the position as well; any other adapter gets the plain
        // RecyclerView callback.
        if (adapter instanceof h) {
            h wrapped = ((h) adapter);
            wrapped.c(holder, pos);
        } else {
            //noinspection unchecked
            adapter.onViewRecycled(holder);
        }
    }

    /**
     * Proxy for {@link RecyclerView.Adapter#onFailedToRecycleView(RecyclerView.ViewHolder)}
     *
     * @param adapter Adapter
     * @param holder  View holder
     * @param pos     Adapter position
     * @return The result of the dispatched call
     */
    public static boolean b(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int pos) {
        // The result of g.d or of onFailedToRecycleView is passed back unchanged so RecyclerView
        // can decide whether to keep the view.
        if (adapter instanceof g) {
            return ((g) adapter).d(holder, pos);
        } else {
            return adapter.onFailedToRecycleView(holder);
        }
    }

    /**
     * Proxy for {@link RecyclerView.Adapter#onViewAttachedToWindow(RecyclerView.ViewHolder)}
     *
     * @param adapter Adapter
     * @param holder  View holder
     * @param pos     Adapter position
     */
    public static void c(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int pos) {
        // Only g implementations receive the position; plain adapters get the standard attach
        // callback.
        if (adapter instanceof g) {
            ((g) adapter).a(holder, pos);
        } else {
            //noinspection unchecked
            adapter.onViewAttachedToWindow(holder);
        }
    }

    /**
     * Proxy for {@link RecyclerView.Adapter#onViewDetachedFromWindow(RecyclerView.ViewHolder)}
     *
     * @param adapter Adapter
     * @param holder  View holder
     * @param pos     Adapter position
     */
    public static void d(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int pos) {
        // Mirrors the attach dispatch, so both branches must stay in step when g changes.
        if (adapter instanceof g) {
            ((g) adapter).b(holder, pos);
        } else {
            //noinspection unchecked
            adapter.onViewDetachedFromWindow(holder);
        }
    }
}
