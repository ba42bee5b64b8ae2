/*
 * Feeds a zoom listener a value that pulses without end between 0.2 and 1.0. Each rise and each
 * fall takes 800 ms.
 */
package com.ixlevia.cameraplus.visual.components;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

public class PulseAnimator implements ZoomSource {
    private ValueAnimator animator;

    @Override
    public void setZoomListener(final ZoomListener zoomListener) {
        // Every call stops the animator before it and starts a new one.
        if (animator != null) {
            animator.cancel();
            // Removing the listeners stops the previous zoom listener from getting any more
            // values.
            animator.removeAllUpdateListeners();
        }
        // With no target object, ofFloat works as a plain value animator, and the update listener
        // reads the animated float on each frame.
        animator = ObjectAnimator.ofFloat(0.2f, 1.0f);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((float) animation.getAnimatedValue());
                zoomListener.onZoomChanged(value);
            }
        });

        animator.start();
    }
}
