/*
 * Lays out tag chips as absolutely positioned children of a RelativeLayout, wrapping to a new row
 * when a chip would pass the view's width, and reports taps through TagClickListener. layoutTags
 * rebuilds all children on each call and keeps only tags whose localized label contains the query,
 * ignoring case. layoutTagsWhenReady defers the first layout until the view has a non-zero width,
 * because wrapping depends on getWidth. Each chip stores its raw tag string as its view tag, and
 * onClick passes that string to the listener.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.IdGenerator;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.utils.LoadingImageBackground;
import com.ixlevia.photostudio.utils.PackRegistry;

import java.util.List;

public class TagLayout extends RelativeLayout implements View.OnClickListener {
    private TagClickListener clickListener;

    public interface TagClickListener {
        void onTagClick(String tag);
    }

    public TagLayout(Context context) {
        super(context);
    }

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Chips flow left to right, and the horizontal gap is a quarter of the left-margin dimension.
     * Example: width 500, gap 10 and chips 200 wide put the first at x=10 and the second at 220;
     * the third would end at 630 > 500, so it starts the next row at x=10.
     */
    public void layoutTags(String query, List<String> tags) {
        removeAllViews();

        Context context = getContext();
        Resources res = getResources();

        int marginLeft = res.getDimensionPixelSize(com.ixlevia.resources.R.dimen.tag_view_margin_left) / 4;
        int marginTop = res.getDimensionPixelSize(com.ixlevia.resources.R.dimen.tag_view_margin_top);
        int xShadow = res.getDimensionPixelSize(com.ixlevia.resources.R.dimen.tag_shadow_x);
        int yShadow = res.getDimensionPixelSize(com.ixlevia.resources.R.dimen.tag_shadow_y);
        int cornerRadius = res.getDimensionPixelSize(com.ixlevia.resources.R.dimen.tag_view_corner_radius);
        Drawable selectedBackground = AppFeatures.createRoundedBackground(cornerRadius, res.getColor(com.ixlevia.resources.R.color.selection_color), xShadow, yShadow);

        int currentX = marginLeft;
        int currentY = marginTop;
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.get(i);
            // The label comes from the string resource id that PackRegistry returns for the tag;
            // an empty query matches every tag.
            String text = getResources().getString(PackRegistry.getInstance().getIndex(tag));

            if (!text.toUpperCase().contains(query.toUpperCase())) {
                continue;
            }

            View view = inflater.inflate(com.ixlevia.resources.R.layout.tag_view, null);
            view.setId(IdGenerator.getInstance().nextId());
            view.setTag(tag);
            view.setOnClickListener(this);
            ((TextView) view).setText(text);
            // measure(0, 0) passes UNSPECIFIED specs, so the measured size is the chip's natural
            // size, and that size drives wrapping and the layout params.
            view.measure(0, 0);

            // Colors cycle by the tag's index in the input list rather than its visible position,
            // so filtering does not change the color a tag gets.
            LoadingImageBackground background = LoadingImageBackground.ALL[i % LoadingImageBackground.ALL.length];
            Drawable tagBackground = AppFeatures.createRoundedBackground(cornerRadius, res.getColor(background.getDrawableId()), xShadow, yShadow);
            view.setBackgroundDrawable(AppFeatures.createStateDrawable(selectedBackground, tagBackground));

            if (currentX + view.getMeasuredWidth() > getWidth()) {
                // The row advances by this chip's own measured height plus the top margin.
                currentY += view.getMeasuredHeight() + marginTop;
                currentX = marginLeft;
            }

            LayoutParams params = new LayoutParams(0, 0);
            params.width = view.getMeasuredWidth();
            params.height = view.getMeasuredHeight();
            params.leftMargin = currentX;
            params.topMargin = currentY;
            if (LayoutUtils.isRtlSupported()) {
                params.setMarginStart(currentX);
            }
            addView(view, params);
            currentX += view.getMeasuredWidth() + marginLeft;
        }
    }

    /**
     * The listener removes itself after the first pass with a non-zero width, so the tags are laid
     * out once, with an empty query.
     */
    public void layoutTagsWhenReady(final List<String> tags) {
        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getWidth() == 0) {
                    return;
                }
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                layoutTags("", tags);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null && v.getTag() != null) {
            clickListener.onTagClick((String) v.getTag());
        }
    }

    public void setTagClickListener(TagClickListener listener) {
        clickListener = listener;
    }
}
