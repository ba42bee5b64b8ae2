package com.ixlevia.cameraplus.visual.components;

/**
 * Notified while a CustomScrollBar value changes.
 */
public interface ScrollBarChangeListener {

void onScrollBarChanged(CustomScrollBar scrollBar);

}
