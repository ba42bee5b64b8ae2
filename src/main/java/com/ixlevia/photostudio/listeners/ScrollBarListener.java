/*
 * Callbacks for the start and end of a scroll gesture on a CustomScrollBar.
 */
package com.ixlevia.photostudio.listeners;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

public interface ScrollBarListener {
    void onScrollStart(CustomScrollBar scrollBar);
    void onScrollEnd(CustomScrollBar scrollBar);
}
