/*
 * An interface for a source that reports a float level to a single registered listener.
 */
package com.ixlevia.cameraplus.visual.components;

/**
 * Something that sends a changing zoom (or pulse) level to one listener.
 */
public interface ZoomSource {
    void setZoomListener(ZoomListener zoomListener);

    interface ZoomListener {
        void onZoomChanged(float level);
    }
}
