/*
 * A ViewPager whose touch handling catches IllegalArgumentException from the superclass and
 * reports that event as not handled.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable pages: a pinch on a page can hand the pager a pointer index it no longer
 * knows, and the IllegalArgumentException that follows is dropped with the event instead of
 * ending the app.
 */
public class SafeViewPager extends ViewPager {

    public SafeViewPager(Context context) {
        super(context);
    }

    public SafeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // Returning false means the pager does not intercept, so the page under the finger
            // keeps the gesture.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // Only the failing event is reported unhandled. Later events of the gesture go through
            // super again.
            return false;
        }
    }
}
