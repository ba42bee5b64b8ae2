/*
 * Single-method callback interface that receives a CustomScrollBar when onScrollBarChanged is
 * called.
 */
package com.ixlevia.cameraplus.visual.components;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

public interface ScrollBarChangeListener {

void onScrollBarChanged(CustomScrollBar scrollBar);

}
