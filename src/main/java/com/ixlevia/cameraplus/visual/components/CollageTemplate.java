/*
 * Holds one collage layout as rectangles in abstract grid units, with one list for portrait and
 * one for landscape. The grid's overall size and each frame's share of it are derived from the
 * portrait list only. Sizes come from the largest right and bottom edges, so frames are expected
 * to start at the origin.
 */
package com.ixlevia.cameraplus.visual.components;

import android.graphics.Rect;

import java.util.List;

public class CollageTemplate {
    private List<Rect> portraitFrames;
    private List<Rect> landscapeFrames;

    /**
     * Both orientations share this one list, so the layout and frame order are the same in either
     * orientation.
     */
    public CollageTemplate(final List<Rect> frames) {
        this.portraitFrames = frames;
        this.landscapeFrames = frames;
    }

    /**
     * Null lists fail with NullPointerException at the size check. Lists of different lengths
     * throw, so one frame index is valid in both orientations.
     */
    public CollageTemplate(final List<Rect> portraitFrames, final List<Rect> landscapeFrames) {
        this.portraitFrames = portraitFrames;
        this.landscapeFrames = landscapeFrames;
        if (portraitFrames.size() != landscapeFrames.size()) {
            throw new IllegalArgumentException("Both lists must have the same size");
        }
    }

    public int getFrameCount() {
        return portraitFrames.size();
    }

    public Rect getPortraitFrame(int portraitFrame) {
        return portraitFrames.get(portraitFrame);
    }

    /**
     * An empty list gives 0.
     */
    public int getMaxWidth() {
        int result = 0;
        for (Rect r : portraitFrames) {
            if (r.right > result) {
                result = r.right;
            }
        }
        return result;
    }

    public Rect getFrameAt(int index) {
        return portraitFrames.get(index);
    }

    /**
     * Example: frames (0,0,1,1) and (1,0,2,1) give a max width of 2, so frame 0 has a relative
     * width of 1/2 = 0.5.
     */
    public float getRelativeWidth(int index) {
        return (float) getFrameAt(index).width() / getMaxWidth();
    }

    public int getMaxHeight() {
        int result = 0;
        for (Rect r : portraitFrames) {
            if (r.bottom > result) {
                result = r.bottom;
            }
        }
        return result;
    }

    /**
     * Same rule on the vertical axis: frames (0,0,1,1) and (0,1,1,2) give a max height of 2, so
     * each frame has a relative height of 0.5.
     */
    public float getRelativeHeight(int index) {
        return (float) getFrameAt(index).height() / getMaxHeight();
    }

    @Override
    public String toString() {
        String result = "Proportion : " + getMaxWidth() + " x " + getMaxHeight() +
                "\n frames : " + getFrameCount();
        result += "portrait:\n";
        for (Rect r : portraitFrames) {
            result += "\n " + r;
        }

        result += "landscape:\n";
        for (Rect r : landscapeFrames) {
            result += "\n " + r;
        }

        return result;
    }
}
