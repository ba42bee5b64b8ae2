package com.h6ah4i.android.widget.advrecyclerview.d;

import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.adapter.WrappedAdapter;
import com.h6ah4i.android.widget.advrecyclerview.adapter.WrapperAdapter;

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
        // Adapters of type WrappedAdapter receive the position as well; any other adapter gets the plain
        // RecyclerView callback.
        if (adapter instanceof WrappedAdapter) {
            WrappedAdapter wrapped = ((WrappedAdapter) adapter);
            wrapped.onViewRecycled(holder, pos);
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
        // The result of WrappedAdapter.onFailedToRecycleView or of onFailedToRecycleView is passed back unchanged so RecyclerView
        // can decide whether to keep the view.
        if (adapter instanceof WrappedAdapter) {
            return ((WrappedAdapter) adapter).onFailedToRecycleView(holder, pos);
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
        // Only WrappedAdapter implementations receive the position; plain adapters get the standard attach
        // callback.
        if (adapter instanceof WrappedAdapter) {
            ((WrappedAdapter) adapter).onViewAttachedToWindow(holder, pos);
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
        // Mirrors the attach dispatch, so both branches must stay in step when WrappedAdapter changes.
        if (adapter instanceof WrappedAdapter) {
            ((WrappedAdapter) adapter).onViewDetachedFromWindow(holder, pos);
        } else {
            //noinspection unchecked
            adapter.onViewDetachedFromWindow(holder);
        }
    }
}
