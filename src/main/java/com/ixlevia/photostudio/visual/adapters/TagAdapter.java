/*
 * Renders a list of tag strings as rounded chips and reports clicks on them. The constructor
 * builds one shared selection-colored background from dimension resources. Each bind measures the
 * chip, picks a color by position from LoadingImageBackground.ALL, and combines the two drawables
 * through AppFeatures.createStateDrawable. A click passes the chip's tag string to the context,
 * but only when that context implements TagLayout.TagClickListener.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.LoadingImageBackground;
import com.ixlevia.photostudio.utils.PackRegistry;
import com.ixlevia.photostudio.visual.components.TagLayout;

import java.util.ArrayList;
import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    static class TagViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        TagViewHolder(View v) {
            super(v);
            // The inflated tag_view root is cast directly, so that layout's root must be a
            // TextView.
            label = (TextView) v;
        }
    }

    private List<String> tags = new ArrayList<>();
    private final LayoutInflater inflater;
    private final int shadowX;
    private final int shadowY;
    private final int cornerRadius;
    private final Drawable background;
    private TagLayout.TagClickListener listener;

    public TagAdapter(Context context, List<String> tagNames) {
        inflater = LayoutInflater.from(context);

        shadowX = context.getResources().getDimensionPixelSize(R.dimen.tag_shadow_x);
        shadowY = context.getResources().getDimensionPixelSize(R.dimen.tag_shadow_y);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.tag_view_corner_radius);

        int selectionColor = context.getResources().getColor(R.color.selection_color);

        background = AppFeatures.createRoundedBackground(cornerRadius, selectionColor, shadowX, shadowY);
        
        if (context instanceof TagLayout.TagClickListener) {
            listener = (TagLayout.TagClickListener) context;
        }

        // An empty list is not set, so the adapter keeps its own empty list and reports no
        // insertion.
        if (!tagNames.isEmpty()) {
            setTags(tagNames);
        }
    }

    public TagViewHolder createTagViewHolder(ViewGroup parent, int viewType) {
        return new TagViewHolder(inflater.inflate(R.layout.tag_view, null));
    }

    public List<String> getDefaultTags() {
        List<String> defaultTags = new ArrayList<>();
        List<String> allTags = PackRegistry.getInstance().getNames();
        // Returns up to the first 14 registry names on tablets and 7 otherwise; for example, 3
        // names on a phone yield all 3.
        int count = (ServiceLocator.isTablet() ? 14 : 7);
        for (int i = 0; i < count; i++) {
            if (allTags.size() > i) {
                defaultTags.add(allTags.get(i));
            }
        }
        return defaultTags;
    }

    public void bindTagView(TagViewHolder holder, int pos) {
        String tag = tags.get(pos);

        // The raw tag goes into the view tag for onClick, while the displayed text is whatever
        // PackRegistry.getIndex returns for it.
        holder.label.setTag(tag);
        holder.label.setText(PackRegistry.getInstance().getIndex(tag));

        // measure(0, 0) passes UNSPECIFIED specs, so the chip measures at its natural size, which
        // is then fixed as its layout size.
        holder.label.measure(0, 0);

        ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(holder.label.getMeasuredWidth(), holder.label.getMeasuredHeight());
        holder.label.setLayoutParams(layoutParams);

        // Colors cycle by position: with five entries in ALL, position 7 uses entry 2.
        int colorId = LoadingImageBackground.ALL[pos % LoadingImageBackground.ALL.length].getDrawableId();
        int buttonColor = holder.label.getResources().getColor(colorId);

        Drawable buttonDrawable = AppFeatures.createRoundedBackground(cornerRadius, buttonColor, shadowX, shadowY);
        holder.label.setBackgroundDrawable(AppFeatures.createStateDrawable(background, buttonDrawable));
        holder.label.setOnClickListener(this);
    }

    public void setTags(List<String> tags) {
        // The given list is kept, not copied, and all of its positions are reported as newly
        // inserted.
        this.tags = tags;
        notifyItemRangeInserted(0, getItemCount());
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindTagView((TagViewHolder) holder, pos);
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing when there is no listener or no tag.
        if (listener != null && v.getTag() != null) {
            listener.onTagClick((String) v.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTagViewHolder(parent, viewType);
    }
}
