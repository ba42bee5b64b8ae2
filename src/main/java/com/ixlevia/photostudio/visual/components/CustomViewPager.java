/*
 * Wraps a ViewPager so that touch paging can be switched off; while it is disabled, the pager
 * neither intercepts nor handles touches, leaving them to child views.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomViewPager extends ViewPager {

	private boolean pagingEnabled = true;
	
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return super.canScroll(v, checkV, dx, x, y);
    }
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
		if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
		} else {
            return false;
        }
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Returning false while disabled means the pager itself does not consume the touch.
	    if (pagingEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
	}

	public void setPagingEnabled(boolean pagingEnabled) {
	    this.pagingEnabled = pagingEnabled;
	}

}
