/*
 * Lists the filter thumbnails of one pack, taking the filter ids from FilterFactory and binding
 * each id to a miniature view that ThumbnailLoader fills. One selected id is marked with a round
 * background. As an Observer, the adapter rotates every bound view when the observed object
 * publishes a start angle and a target angle. viewsById keeps the last view bound for each id, so
 * rotation reaches rows already on screen.
 */
package com.ixlevia.cameraplus.visual.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.appsflyer.adx.custom.R;
import com.ixlevia.cameraplus.algorithms.FilterFactory;
import com.ixlevia.cameraplus.utils.ThumbnailLoader;
import com.ixlevia.cameraplus.visual.components.MiniatureImageView;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class MiniatureAdapter extends BaseAdapter implements Observer {
    private int packId;
    private int selectedId;
    private int[] ids;
    /**
     * Target angle of the last update, applied to rows bound afterwards.
     */
    private float rotation;

    private HashMap<Integer, View> viewsById;

    public MiniatureAdapter(int packId) {
        this.packId = packId;
        setPack(packId);
    }

    public void setPack(int packId) {
        this.packId = packId;
        ids = FilterFactory.getGroupIds(packId);
        // A fresh map drops views bound for the previous pack, so rotation updates reach only this
        // pack's rows once they rebind.
        viewsById = new HashMap<>();
        notifyDataSetChanged();
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        // Every row rebinds, which moves the selection background to the new id.
        notifyDataSetInvalidated();
    }

    /**
     * Linear scan; an id not in the pack returns 0, the same result as the first entry.
     */
    public int indexOf(int id) {
        for (int i = 0, l = ids.length; i < l; i++) {
            if (ids[i] == id) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public int getCount() {
        return ids.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the image view last bound for that id, or null if the row has not been bound
        // since the pack was set.
        return viewsById.get(ids[position]);
    }

    @Override
    public long getItemId(int position) {
        return ids[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_miniature_item, null);
        }

        MiniatureViewHolder holder = MiniatureViewHolder.fromView(convertView);

        int id = (int) getItemId(position);

        convertView.setId(id);

        holder.image.setVisibility(View.VISIBLE);
        // The placeholder and scale type are reset before loading, so a recycled row does not show
        // the previous filter's thumbnail meanwhile.
        holder.image.setImageResource(R.drawable.filter_placeholder);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The loader receives only the view, so the filter id and pack id are set on it first.
        holder.image.setId(id);
        holder.image.setPackId(packId);
        ThumbnailLoader.getInstance().loadThumbnail(holder.image);

        if (id == selectedId) {
            holder.image.setBackgroundResource(R.drawable.miniatures_round_selector);
        } else {
            // Color 0 is fully transparent, which clears a selection ring left over from a
            // recycled row.
            holder.image.setBackgroundColor(0);
        }

        holder.image.setRotation(rotation);
        // A zero-length animation to the same angle replaces any 250 ms rotation still running on
        // a recycled view from update.
        holder.image.animate().rotation(rotation).setDuration(0);

        // A recycled view may also stay mapped under its earlier id; rotating it twice in update
        // still ends at the same angle.
        viewsById.put(id, holder.image);
        return convertView;
    }

    private static class MiniatureViewHolder {
        MiniatureImageView image;

        public static MiniatureViewHolder fromView(View convertView) {
            MiniatureViewHolder res;

            if (convertView.getTag() == null) {
                res = new MiniatureViewHolder();
                res.image = (MiniatureImageView) convertView.findViewById(com.bestselfie.camerahd.filter.R.id.image_view_item);
                convertView.setTag(res);
            } else {
                res = (MiniatureViewHolder) convertView.getTag();
            }

            return res;
        }
    }

    /**
     * Throws ClassCastException unless arg is a float[], and needs at least two entries. Example:
     * {0, 90} snaps every bound view to 0 degrees and animates it to 90 over 250 ms, and rows
     * bound later start at 90.
     */
    @Override
    public void update(Observable observable, Object arg) {
        // arg holds the start rotation and the target rotation
        float[] args = (float[]) arg;
        float firstArg = args[0];
        float secondArg = args[1];

        rotation = secondArg;

        for (View view : viewsById.values()) {
            view.setRotation(firstArg);
            view.animate().rotation(secondArg).setDuration(250);
        }
    }
}
