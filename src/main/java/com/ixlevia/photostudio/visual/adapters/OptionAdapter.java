/*
 * Supplies a fixed row of eight color swatches, picked by position. The constructor makes one
 * tinted copy of a shared shape drawable per color and builds a single layout params object up
 * front. Binding sets each swatch's background, tag and click listener. The selection, held in
 * selectedPosition from the base class, is shown by drawing the selected swatch at full scale and
 * the others at 80%. Because getPositionOf returns its argument, item ids and positions are the
 * same.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixlevia.res.R;

public class OptionAdapter extends BaseGridAdapter {

    private static final int[] colors = {0xFFFF0000, 0xFFF26B00, 0xFFFFDD46, 0xFF88BF01, 0xFF01A1FF, 0xFF8E4DB5, 0xFFFE54B1, 0xFF404040};

    private Drawable[] drawables;
    private int padding;
    private FrameLayout.LayoutParams layoutParams;

    public OptionAdapter(Context context) {
        super(context);

        drawables = new Drawable[colors.length];

        for (int i = 0; i < colors.length; i++) {
            int color = colors[i];
            // mutate() gives each drawable its own state, so the color filter set on one does not
            // tint the other swatches loaded from the same resource.
            drawables[i] = context.getResources().getDrawable(R.drawable.color_category_shape).mutate();
            drawables[i].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        int ic = context.getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
        // The swatch is 70% of the component size, and the vertical margin splits the rest evenly.
        // For a component size of 100 px, cz is 70 and cm is (100 - 70) / 2 = 15.
        int cz = (int) (0.7f * ic);
        padding = context.getResources().getDimensionPixelSize(R.dimen.color_padding) * 2;
        int cm = (ic - cz) / 2;
        // This one params object is shared by every swatch view.
        layoutParams = new FrameLayout.LayoutParams(cz, cz);
        layoutParams.leftMargin = padding;
        layoutParams.rightMargin = padding;
        layoutParams.topMargin = cm;
        layoutParams.bottomMargin = cm;
        layoutParams.gravity = Gravity.CENTER;
    }

    @Override
    public int getPositionOf(int imageId) {
        return imageId;
    }

    @Override
    public int getItemCount() {
        return drawables.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindColorItem((ColorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ColorViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout's root layout params are not applied here. The
        // ImageView gets its params in bindColorItem.
        View v = LayoutInflater.from(context).inflate(R.layout.item_image, null);
        ColorViewHolder colorViewHolder = new ColorViewHolder(v);
        return colorViewHolder;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        updateSelection((ColorViewHolder) holder, position);
    }

    public void bindColorItem(ColorViewHolder holder, int position) {
        // The tag carries the position that BaseGridAdapter.onClick reads back.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.imageView.setLayoutParams(layoutParams);
        holder.imageView.setPadding(padding, padding, padding, padding);
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
        holder.imageView.setBackgroundDrawable(drawables[position]);

        updateSelection(holder, position);
    }

    public void updateSelection(ColorViewHolder holder, int position) {
        // Runs on full binds and, through bindItem, on SELECTION_PAYLOAD partial binds, so moving
        // the selection changes only the scale.
        float scale = selectedPosition == position ? 1.0f : 0.8f;
        holder.imageView.setScaleX(scale);
        holder.imageView.setScaleY(scale);
    }

    static class ColorViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ColorViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.image_view);
        }
    }
}
