/*
 * Callback fired when a CustomScrollBar gets attached to the observer.
 */
package com.ixlevia.photostudio.listeners;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

public interface ScrollBarObserver {
    void onScrollBarAttached(CustomScrollBar scrollBar);
}
