/*
 * Backs a grid of gradient thumbnails laid out as an optional back-button cell, then the pinned
 * ids, then the items. getItemId maps a position to the id for that cell, and bindImage uses it to
 * pick the picture: a back arrow, a pack title resource for pinned ids, or a thumbnail loaded by
 * id. The selection is held as an id in the base class and drawn as a background color by
 * updateSelection. bindItem calls updateSelection on its own to refresh the highlight without
 * reloading the image.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.utils.GradientTextureCache;
import com.ixlevia.photostudio.utils.ThumbnailLoader;

import java.util.Vector;

public class GradientListAdapter extends BaseGridAdapter {
    private Vector<CacheableItem> items;
    private FrameLayout.LayoutParams imageLayoutParams;
    /**
     * Padding on each side of the image, twice the shared miniature padding.
     */
    private int itemPadding;
    private int selectionColor;
    /**
     * Defaults to empty so the constructors without pinned ids need no null checks; the pinned-ids
     * constructor stores the given list in its place.
     */
    private Vector<Integer> pinnedIds = new Vector<>();
    private boolean showBackButton = false;

    public GradientListAdapter(Context context, Vector<CacheableItem> items, int size) {
        super(context);
        this.items = items;
        itemPadding = ServiceLocator.getMiniaturePadding() * 2;
        // Every image gets the same square size, centered in its cell.
        imageLayoutParams = new FrameLayout.LayoutParams(size, size);
        imageLayoutParams.gravity = Gravity.CENTER;
        selectionColor = context.getResources().getColor(R.color.selection_color);
    }

    public GradientListAdapter(Context context, Vector<CacheableItem> items, int size, boolean showBackButton) {
        this(context, items, size);
        this.showBackButton = showBackButton;
    }

    public GradientListAdapter(Context context, Vector<CacheableItem> items, Vector<Integer> pinnedIds, int size) {
        this(context, items, size);
        this.pinnedIds = pinnedIds;
    }

    @Override
    public int getPositionOf(int id) {
        // Counting starts after the back button and pinned cells, so the result is an adapter
        // position. Example: with a back button, 2 pinned ids and item ids 5, 7, 9, id 7 gives 3 +
        // 1 = 4.
        int pos = pinnedIds.size() + (showBackButton ? 1 : 0);

        for (CacheableItem i : items) {
            if (i.getItemId() == id) {
                break;
            }

            pos++;
        }

        // With no match the loop runs past every item and pos equals getItemCount(), which returns
        // 0. In the example above, id 11 reaches 6, the item count, and yields 0.
        return pos == getItemCount() ? 0 : pos;
    }

    public ImageHolder createHolder(ViewGroup parent, int viewType) {
        View v = View.inflate(context, R.layout.gradient_list_item, null);
        return new ImageHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImage((ImageHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        updateSelection((ImageHolder) holder, position);
    }

    public void bindImage(ImageHolder holder, int position) {
        // The item id doubles as the view id so updateSelection can compare selectedPosition against
        // itemView.getId().
        int id = (int) getItemId(position);
        holder.itemView.setId(id);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(position);
        holder.image.setScaleType(ImageView.ScaleType.CENTER);
        // The empty placeholder is set first so a recycled holder does not keep its previous
        // picture while the right one is chosen or loaded.
        holder.image.setImageResource(R.drawable.pic_empty);
        holder.image.setLayoutParams(imageLayoutParams);
        holder.image.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        if (id == R.id.back_button) {
            holder.image.setImageResource(R.drawable.back_item_selector);
        } else if (pinnedIds.contains(id)){
            // Pinned cells stretch the pack title image to fill the view, unlike the centered
            // thumbnails.
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.image.setImageResource(GradientTextureCache.getPackTitleRes(id));
        } else {
            ThumbnailLoader.getInstance().display(id, holder.image);
        }

        updateSelection(holder, position);
    }

    public void updateSelection(ImageHolder holder, int position) {
        // Pinned entries are never highlighted even when their id equals selectedPosition, because the
        // position check excludes them; 0 clears the background of reused holders. With a back
        // button, position 0 passes this check too.
        holder.image.setBackgroundColor((selectedPosition == holder.itemView.getId() && position >= pinnedIds.size()) ? selectionColor : 0);
    }

    @Override
    public int getItemCount() {
        return items.size() + pinnedIds.size() + (showBackButton ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // Positions shift by 1 when the back button occupies position 0.
        int backButtonSize = showBackButton ? 1 : 0;

        if (position == 0 && showBackButton) {
            return R.id.back_button;
        }

        // Example with a back button and 2 pinned ids: positions 1 and 2 return pinned ids 0 and
        // 1, and position 3 returns the first item's id.
        if (pinnedIds.size() > 0) {
            if (position < pinnedIds.size() + backButtonSize) {
                return pinnedIds.get(position - backButtonSize);
            } else {
                return items.elementAt(position - backButtonSize - pinnedIds.size()).getItemId();
            }
        }

        // Reached only when there are no pinned ids, so only the back-button offset applies.
        return items.elementAt(position - backButtonSize).getItemId();
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        ImageView image;

        ImageHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
        }
    }
}
