/*
 * Gives a view press feedback: it shrinks to 85% on touch down, returns to full size on up or
 * cancel, and clicks only when the finger lifts inside the view.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class PressScaleTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(10);
                return true;
            case MotionEvent.ACTION_DOWN:
                v.animate().scaleX(0.85f).scaleY(0.85f).setDuration(15);
                return true;
            case MotionEvent.ACTION_UP:
                // The rectangle uses the view's own coordinates, as getX and getY do, so a finger
                // dragged off the view and released skips the click but still restores the scale.
                RectF r = new RectF(0.0f, 0.0f, v.getWidth(), v.getHeight());
                if (r.contains(event.getX(), event.getY())) {
                    v.performClick();
                }
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(10);
                return true;
            // Other actions, such as ACTION_MOVE, return false and stay unconsumed.
            default:
                return false;
        }
    }
}
