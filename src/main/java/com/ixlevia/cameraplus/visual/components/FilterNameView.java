/*
 * A TextView for a filter's name. The constructors only pass through to TextView, and
 * setFilterName only sets the text.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the name of the selected filter over the filter grid.
 */
public class FilterNameView extends TextView {

    public FilterNameView(Context context) {
        super(context);
    }

    public FilterNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFilterName(String name) {
        setText(name);
    }
}
