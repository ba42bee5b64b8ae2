/*
 * Callback that receives a CustomScrollBar once it has been attached.
 */
package com.ixlevia.cameraplus.visual.components;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

public interface ScrollBarListener {
    void onScrollBarAttached(CustomScrollBar scrollBar);
}
