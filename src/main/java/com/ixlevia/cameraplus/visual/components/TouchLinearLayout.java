/*
 * LinearLayout that copies every touch event it sees to an optional listener, both while deciding
 * whether to intercept events bound for children and when handling events itself.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TouchLinearLayout extends LinearLayout {

	private InterceptTouchListener touchListener;

	public TouchLinearLayout(Context context) {
		super(context);
	}

	public TouchLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TouchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The listener's return value is ignored; interception and handling stay with the default
		// LinearLayout behaviour.
		if (touchListener != null) {
			touchListener.handleTouch(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener != null) {
			touchListener.handleTouch(event);
		}
		return super.onTouchEvent(event);
	}

	public void setInterceptTouchListener(InterceptTouchListener listener) {
		touchListener = listener;
	}

	public interface InterceptTouchListener {

		boolean handleTouch(MotionEvent e);
	}
}
