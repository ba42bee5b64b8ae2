package com.ixlevia.gl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.ixlevia.arrays.filters.ArrayFilter;

/**
 * Stand-in for the GL preview renderer (its sources are not in the tree, and there is no GL under
 * Robolectric). It keeps the state the camera screen hands it and owns the input SurfaceTexture
 * the camera draws into, but it renders nothing to the output texture or the recording surface.
 */
public class GlRenderer {
    private final SurfaceTexture outputTexture;
    private SurfaceTexture inputTexture;
    private Surface recordingSurface;
    private ArrayFilter filter;
    private int viewportWidth;
    private int viewportHeight;
    private int inputWidth;
    private int inputHeight;
    private boolean enabled;
    private boolean running;

    public GlRenderer(SurfaceTexture outputTexture, int width, int height) {
        this.outputTexture = outputTexture;
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    public synchronized void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public synchronized void setViewportSize(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    public synchronized void setFilter(ArrayFilter filter) {
        this.filter = filter;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void setRecordingSurface(Surface surface) {
        recordingSurface = surface;
    }

    /**
     * The texture the camera preview is sent to; created on first use.
     */
    public synchronized SurfaceTexture getInputSurfaceTexture() {
        if (inputTexture == null) {
            inputTexture = new SurfaceTexture(0);
        }
        return inputTexture;
    }

    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        running = false;
    }

    public synchronized void release() {
        running = false;
        recordingSurface = null;
        if (inputTexture != null) {
            inputTexture.release();
            inputTexture = null;
        }
    }
}
