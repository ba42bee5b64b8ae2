package com.ixlevia.cameraplus.visual.components;

/**
 * Notified when the user lets go of a CustomScrollBar.
 */
public interface ScrollBarReleaseListener {

void onScrollBarReleased(CustomScrollBar scrollBar);

}
