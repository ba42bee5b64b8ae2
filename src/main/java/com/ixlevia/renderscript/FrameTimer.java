/*
 * Records its creation time in milliseconds and a frame count starting at zero.
 */
package com.ixlevia.renderscript;

public class FrameTimer {
    private long startTime = System.currentTimeMillis();
    private int frameCount = 0;

    public FrameTimer() {

    }
}
