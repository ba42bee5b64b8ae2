package com.ixlevia.cameraplus.visual.components;

import com.ixlevia.cameraplus.utils.CameraUtils;

/**
 * Notifies class about setting preferred preview resolution
 */
public interface PreviewSizeListener {
    /**
     * Sets the preferred preview size
     */
    void onPreviewSizeChosen(CameraUtils.PreferPreviewSize aSize);

    /**
     * Resets preview size
     */
    void reset();
    
    /**
     * Toggles visibility of the controls
     */
    void setShowControls(boolean aShowControls);
}
