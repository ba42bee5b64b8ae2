/*
 * A vertical compound button that inflates an icon and a caption into itself and fills them from
 * the ImageButton styleable attributes, with setters to change either one later.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevia.resources.R;

public class ImageButton extends LinearLayout {
    private ImageView iconView;
    private TextView titleView;
    
    public ImageButton(Context context) {
        super(context);
        init(null, 0);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }
    
    /**
     * Usable only on API 21 and above, where this four-argument View constructor exists.
     */
    @TargetApi(21)
    public ImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The inflated layout must hold image_view and text_view, or the lookups below return null
        // and setup fails.
        View.inflate(getContext(), R.layout.image_button, this);
    
        iconView = (ImageView)findViewById(R.id.image_view);
        titleView = (TextView)findViewById(R.id.text_view);
    
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ImageButton, defStyle, 0);
        if (array != null) {
            int textId = array.getResourceId(R.styleable.ImageButton_text, 0);
            // A resource id of 0 means the attribute is unset, so the inflated default text is
            // kept.
            if (textId > 0) { 
                titleView.setText(textId);
            }
        
            int ellipsize = array.getInt(R.styleable.ImageButton_text_ellipsize, -1);
            if (ellipsize > -1) {
                // The attribute value indexes TextUtils.TruncateAt in declaration order, and -1
                // means unset.
                titleView.setEllipsize(TextUtils.TruncateAt.values()[ellipsize]);
            }
        
            // Falls back to the white color resource, and below to the pack dialog padding, when
            // an attribute is missing.
            titleView.setTextColor(array.getColor(R.styleable.ImageButton_text_color, getResources().getColor(R.color.white)));
            // The margin is changed on the existing params object, so the caption's parent must be
            // a LinearLayout, and the change applies at the next layout.
            LayoutParams layoutParams = (LayoutParams) titleView.getLayoutParams();
            layoutParams.bottomMargin = array.getDimensionPixelSize(R.styleable.ImageButton_text_bottom_margin, getResources().getDimensionPixelSize(R.dimen.pack_dialog_text_padding));
        
            int imageId = array.getResourceId(R.styleable.ImageButton_src, 0);
            if (imageId > 0) { 
                iconView.setImageResource(imageId);
            }
            // Recycling returns the TypedArray for reuse, so it must not be read afterwards.
            array.recycle();
        }
        setOrientation(LinearLayout.VERTICAL);
    }
    
    public void setImageResource(int resId) {
        iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }
    
    public void setText(int textId) {
        titleView.setText(textId);
    }
    
    public void setText(String text) {
        titleView.setText(text);
    }
}
