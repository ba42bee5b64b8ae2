/*
 * Gives expandable-list adapters a base with defaults. The flat RecyclerView callbacks are sealed
 * as final with fixed results. Group and child view types default to 0, and the expand and
 * collapse hooks allow every request. Each payload-taking hook or bind method drops its payload
 * and forwards to the shorter overload.
 */
package com.h6ah4i.android.widget.advrecyclerview.d;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * Abstract class implementation to make you easy writing an implementation of {@link com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemAdapter}
 */
public abstract class a<GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemAdapter<GVH, CVH> {

    // --> final

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public final int getItemCount() {
        return 0;
    }

    @Override
    public final int getItemViewType(int flatPosition) {
        return 0;
    }

    @Override
    public final long getItemId(int flatPosition) {
        return RecyclerView.NO_ID;
    }

    // --> virtual

    @Override
    public boolean getInitialGroupExpandedState(int flatPosition) {
        return false;
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // Every group shares view type 0 unless this is overridden.
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Returning true lets the expand go ahead; the payload overload delegates here, so overriding
     * this one covers both entry points.
     */
    public boolean onHookGroupExpand(int groupPosition, boolean fromUser) {
        return true;
    }

    public boolean onHookGroupCollapse(int groupPosition, boolean fromUser) {
        return true;
    }

    @Override
    public boolean onHookGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        // The payload is discarded; only the two-argument hook decides.
        return onHookGroupExpand(groupPosition, fromUser);
    }

    @Override
    public boolean onHookGroupCollapse(int groupPosition, boolean fromUser, Object payload) {
        return onHookGroupCollapse(groupPosition, fromUser);
    };

    @Override
    public void onBindGroupViewHolder(GVH holder, int groupPosition, int viewType, List<Object> payloads) {
        // Payloads are ignored, so every bind is a full rebind through the three-argument
        // overload, which this abstract class leaves to subclasses.
        onBindGroupViewHolder(holder, groupPosition, viewType);
    }

    @Override
    public void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition, int viewType, List<Object> payloads) {
        onBindChildViewHolder(holder, groupPosition, childPosition, viewType);
    }

}
