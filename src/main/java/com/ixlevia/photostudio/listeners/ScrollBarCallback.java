/*
 * Callback that receives the CustomScrollBar whose scroll position updated.
 */
package com.ixlevia.photostudio.listeners;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

public interface ScrollBarCallback {
    void onScrollUpdate(CustomScrollBar scrollBar);
}
