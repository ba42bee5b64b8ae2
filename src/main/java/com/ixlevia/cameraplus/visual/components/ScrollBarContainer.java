/*
 * Vertical, bottom-aligned LinearLayout that keeps custom scroll bars in a map keyed by integer
 * and holds three listener references set from outside. Operation and value calls are forwarded to
 * the bar under key 1, which must already be in the map.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

import java.util.HashMap;
import java.util.Map;

public class ScrollBarContainer extends LinearLayout{
	
	private Map<Integer, CustomScrollBar> customScrollBars = new HashMap<Integer, CustomScrollBar>();
	private ScrollBarChangeListener listener;
	private ScrollBarListener onValueChangeListener;
	private ScrollBarReleaseListener valueListener;
	/**
	 * getId and setId read and write only this field, so the id held by the View base class is
	 * never changed by them.
	 */
	private int viewId = 0;
	private boolean isXhdpi = getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH;


	public ScrollBarContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.BOTTOM);
		setOrientation(LinearLayout.VERTICAL);
	}	
	
	@Override
	public int getId(){
		return viewId;
	}
	
	@Override
	public void setId(int value){
		viewId = value;
	}

	public void setListener(ScrollBarChangeListener listener) {
		this.listener = listener;
	}
	
	public void setOnValueChangeListener(ScrollBarListener listener) {
		this.onValueChangeListener = listener;
	}
	
	public void setOperation(int operation) {
		customScrollBars.get(1).setOperation(operation);
	}
	
	/**
	 * Marks the value as custom and turns off the bar's first-draw state before invalidating, so
	 * the next draw uses this progress.
	 */
	public void setValueByIndex(int index) {
		customScrollBars.get(1).setProgressValue(index);
		customScrollBars.get(1).setCustomValue(true);
		customScrollBars.get(1).setFirstDraw(false);
		customScrollBars.get(1).invalidate();
	}
	
	public void setValueListener(ScrollBarReleaseListener listener) {
		this.valueListener = listener;
	}
}
