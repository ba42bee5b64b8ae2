/*
 * Infers soft keyboard visibility from global layouts of the activity's content view by measuring
 * how much of the root view's height lies outside the visible window frame. A gap above about 128
 * dp counts as shown and a gap below it counts as hidden. The constructor registers with the view
 * tree right away, and release must be called to unregister. setEnabled only silences
 * notifications, so the tracked state keeps updating while disabled.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * {@link KeyboardVisibilityListener} Simple watcher for keyboard visibility based on layout visibility.
 * Activity may notify listeners about keyboard's visibility state
 */

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View contentView;

    private final List<OnKeyboardVisibilityListener> listeners = new LinkedList<>();
    
    /**
     * Last inferred state; the two-argument constructor lets a caller start from an already
     * visible keyboard so the first large gap is not reported again.
     */
    private boolean keyboardVisible;

    private boolean enabled = true;

    /**
     * Holds the height of the visible display frame passed to notifyShown, not the size of the
     * gap; 0 until the keyboard is first seen.
     */
    private int keyboardHeight;

    /**
     * Interface listener for keyboard state notification
     */
    public interface OnKeyboardVisibilityListener {
        void onKeyboardShown(int keyboardHeight);
        void onKeyboardHidden();
    }

    private final int keyboardThreshold;

    public KeyboardVisibilityListener(Activity activity) {
        this(activity, false);
    }

    public KeyboardVisibilityListener(Activity activity, boolean keyboardVisible) {
        contentView = activity.findViewById(android.R.id.content);
        this.keyboardVisible = keyboardVisible;
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 128 dp in pixels, e.g. density 2.0 gives 256 px.
        keyboardThreshold = Math.round(metrics.density * 128);
    }

    private void notifyShown(int keyboardHeight) {
        // Stored before the enabled check, so the resize detection in onGlobalLayout stays current
        // even while notifications are off.
        this.keyboardHeight = keyboardHeight;

        if (!enabled) {
            return;
        }
        
        for (OnKeyboardVisibilityListener listener: listeners) {
            // addListener accepts null, so null entries are skipped here.
            if (listener != null) {
                listener.onKeyboardShown(keyboardHeight);
            }
        }
    }

    private void notifyHidden() {
        if (!enabled) {
            return;
        }
        
        for (OnKeyboardVisibilityListener listener: listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    /**
     *  Call to remove global layout observer
     */
    public void release() {
        // removeOnGlobalLayoutListener exists from API 16; older releases only have the deprecated
        // removeGlobalOnLayoutListener name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Add keyboard visibility listener
     */
    public void addListener(OnKeyboardVisibilityListener listener) {
        listeners.add(listener);
    }

    /**
     * Disable if you don't need to track keyboard's visibility
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int heightDiff = contentView.getRootView().getHeight() - r.height();
        // Reports shown either on a hidden-to-visible change or when the keyboard stays up but the
        // frame height changes; e.g. root 1920 and frame 1100 give a gap of 820 over 256, so
        // shown(1100); a later frame of 1000 gives shown(1000) again.
        if (!keyboardVisible && heightDiff > keyboardThreshold || (keyboardHeight != 0 && heightDiff > keyboardThreshold && r.height() != keyboardHeight)) {
            keyboardVisible = true;
            notifyShown(r.height());
        } else if (keyboardVisible && heightDiff < keyboardThreshold) {
            keyboardVisible = false;
            notifyHidden();
        }
    }

}
