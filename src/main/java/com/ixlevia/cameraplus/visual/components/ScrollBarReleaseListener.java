/*
 * Single-method callback interface that receives a CustomScrollBar when onScrollBarReleased is
 * called.
 */
package com.ixlevia.cameraplus.visual.components;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

public interface ScrollBarReleaseListener {

void onScrollBarReleased(CustomScrollBar scrollBar);

}
