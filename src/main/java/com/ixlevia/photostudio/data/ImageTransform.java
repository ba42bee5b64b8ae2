/*
 * Holds a matrix, a rotation and a mirror flag, and works out when it is built whether the
 * rotation swaps sides.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Matrix;

public class ImageTransform {
    private Matrix matrix;
    private int rotation;
    private boolean mirrored;
    private boolean swapsSides;

    public ImageTransform(Matrix matrix, int rotation, boolean mirrored) {
        this.matrix = matrix;
        this.rotation = rotation;
        this.mirrored = mirrored;
        // True when the rotation is not a multiple of 180: 90 or -90 gives true, while 0 or 180
        // gives false.
        swapsSides = rotation % 180 != 0;
    }

    public int getRotation() {
        return rotation;
    }
}
