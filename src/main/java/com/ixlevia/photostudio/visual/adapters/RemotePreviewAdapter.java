/*
 * Shows a row of square previews loaded with Glide from either drawable resource ids or URL
 * strings. setItems replaces the contents and decides from the first element which kind every
 * entry is. bindHolder loads each entry at imageSize with no disk caching and a placeholder, and
 * sizes the view to match. A tap on any preview reports through the listener's long-click callback
 * with position 0 and clickedId.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.resources.R;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;

import java.util.ArrayList;
import java.util.List;

public class RemotePreviewAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private Context context;
    /**
     * Entries must all be of one kind, since bindHolder casts each one to the type chosen from the
     * first entry.
     */
    private List items;
    private int imageSize;
    private RecyclerItemLongClickListener listener;
    private int clickedId;
    private boolean useResourceIds;

    public RemotePreviewAdapter(Context context, int imageSize) {
        this.context = context;
        items = new ArrayList();
        this.imageSize = imageSize;
    }

    public PreviewHolder createHolder(ViewGroup parent, int viewType) {
        View v = View.inflate(parent.getContext(), R.layout.remote_preview_list_item, null);
        return new PreviewHolder(v);
    }

    public void bindHolder(PreviewHolder holder, int position) {
        // The cast selects Glide's resource-id or string load; override decodes an imageSize
        // square and centerCrop fills it.
        Glide.with(context).load(useResourceIds ? (Object) (Integer) items.get(position) : (Object) (String) items.get(position))
                .apply(
                        new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().centerCrop().placeholder(R.drawable.pic_empty).override(imageSize, imageSize)
                )
                .into(holder.preview);

        // The view is sized to imageSize too, so the cell matches the decoded bitmap.
        holder.preview.getLayoutParams().width = imageSize;
        holder.preview.getLayoutParams().height = imageSize;

        holder.preview.setOnClickListener(RemotePreviewAdapter.this);
    }

    public void setClickListener(RecyclerItemLongClickListener clickListener) {
        this.listener = clickListener;
    }

    public void setItems(List imagesUrls) {
        // A null list leaves the current items and the useResourceIds flag untouched.
        if (imagesUrls == null) {
            return;
        }

        items.clear();
        items.addAll(imagesUrls);
        // An empty list keeps the previous useResourceIds value, which nothing reads while there
        // are no entries.
        if (!items.isEmpty()) {
            useResourceIds = items.get(0) instanceof Integer;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Recycling children on detach returns their holders to the pool when the list is detached
        // from the window.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).setRecycleChildrenOnDetach(true);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PreviewHolder) holder, position);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemLongClick(this, v, 0, clickedId);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    static class PreviewHolder extends RecyclerView.ViewHolder {
        ImageView preview;

        PreviewHolder(View v) {
            super(v);
            preview = (ImageView) v.findViewById(R.id.image_view_item);
        }
    }
}
