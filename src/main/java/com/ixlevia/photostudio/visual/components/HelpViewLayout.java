/*
 * Keeps the first child's bottom in place when the layout gets shorter, and clears that shift once
 * it grows again.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class HelpViewLayout extends RelativeLayout {

	private int lastHeight;
	
	public HelpViewLayout(Context context) {
		super(context);
	}

	public HelpViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HelpViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Example: shrinking from 1000 to 800 moves a child whose top is 300 to y 100, a lift of
		// 200 pixels; a later growth resets the translation to 0.
		if (getMeasuredHeight() > 0 && lastHeight > getMeasuredHeight()) {
			
			if (getChildCount() > 0) {
				View child = getChildAt(0);
				int y = child.getTop();
				child.setY(y - lastHeight + getMeasuredHeight());
			}
		} else if (getMeasuredHeight() > lastHeight && getChildCount() > 0) {
			getChildAt(0).setTranslationY(0);
		}
		
		lastHeight = getMeasuredHeight();
	}
}
