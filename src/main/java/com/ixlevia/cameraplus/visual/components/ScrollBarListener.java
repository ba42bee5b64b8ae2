package com.ixlevia.cameraplus.visual.components;

public interface ScrollBarListener {
    /**
     * Gives the listener the scroll bar that was just attached.
     */
    void onScrollBarAttached(CustomScrollBar scrollBar);
}
