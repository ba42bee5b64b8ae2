/*
 * Stacks CustomScrollBar views vertically against the bottom, one per addScrollBar call. Each bar
 * is wired with the listeners and id set before it is created. Bars are stored under keys 1, 2, 3
 * in creation order, and the accessors look them up by that key. setValueByIndex,
 * setLabelValuesIndex and setRGBres always address bar 1. getId and setId are overridden to keep
 * the id in containerId.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;

import java.util.HashMap;
import java.util.Map;

public class ScrollBarContainer extends LinearLayout {
    private ScrollBarListener listener;
    private ScrollBarCallback valueListener;
    /**
     * Zero means no id, so bars keep their default id.
     */
    private int containerId = 0;
    private Map<Integer, CustomScrollBar> scrollBars = new HashMap<>();
    private ScrollBarObserver progressListener;

    public ScrollBarContainer(Context context) {
        this(context, null);
    }

    public ScrollBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.BOTTOM);
        setOrientation(LinearLayout.VERTICAL);
    }

    private void createScrollBar(int operation, TextView fxNameText) {
        Resources res = getContext().getResources();
        int componentMargin = res.getDimensionPixelSize(R.dimen.configuration_component_size);
        // Each bar is full width, with its height from the dimension resource and a weight of 1.
        final LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, componentMargin, 1);
        CustomScrollBar customScrollBar = new CustomScrollBar(getContext());
        if (containerId != 0) {
            customScrollBar.setId(containerId);
        }

        // Listeners are copied when the bar is made, so setting a listener later leaves existing
        // bars unchanged.
        customScrollBar.setCustomScrollBarListener(listener);
        customScrollBar.setCustomScrollBarValueListener(valueListener);
        customScrollBar.setOnProgressChangeListener(progressListener);
        customScrollBar.setLayoutParams(params);
        customScrollBar.setOperation(operation);
        customScrollBar.setDrawProgress(false);

        if (operation == 103) {
            customScrollBar.setValue(-50);
            customScrollBar.setProgressLineMode(1);
        }

        addView(customScrollBar);

        // Keys start at 1. A key with no bar returns null from the map, so the accessors throw
        // NullPointerException for it.
        scrollBars.put(scrollBars.size() + 1, customScrollBar);

        // Replaces the container's own layout params on every add, with full width and wrapped
        // height.
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    public void addScrollBar(int operation) {
        createScrollBar(operation, null);
    }

    public void setValueListener(ScrollBarCallback valueListener) {
        this.valueListener = valueListener;
    }

    public void setValueByIndex(int value) {
        // Always the first bar. Calling this before any addScrollBar throws, because key 1 is
        // absent.
        scrollBars.get(1).setProgressValue(value);
        scrollBars.get(1).setCustomValue(true);
        scrollBars.get(1).setFirstDraw(false);
        scrollBars.get(1).invalidate();
    }

    public void setBarValue(int bar, int value) {
        // bar is the 1-based creation number.
        scrollBars.get(bar).setValue(value);
        scrollBars.get(bar).invalidate();
    }

    public int getBarProgress(int bar) {
        return scrollBars.get(bar).getProgress();
    }

    @Override
    public int getId() {
        return containerId;
    }

    @Override
    public void setId(int id) {
        this.containerId = id;
    }

    public void setLabelValuesIndex(int labelValuesIndex) {
         scrollBars.get(1).setStep(labelValuesIndex);
    }

    public void setOnValueChangeListener(ScrollBarObserver scrollBarObserver) {
        this.progressListener = scrollBarObserver;
    }

    public void setListener(ScrollBarListener listener) {
        this.listener = listener;
    }

    public void setRGBres(int resRGB) {
         scrollBars.get(1).setRGBres(resRGB);
    }

}
