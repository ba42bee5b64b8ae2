/*
 * Axis-aligned rectangle whose edges are multiplied by the x and y scales at draw time; left 5 and
 * right 15 at x scale 2 draw from 10 to 30.
 */
package com.larvalabs.svgandroid.shape;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class RectShape2 implements DrawElement {

    private float left;
    private float top;
    private float right;
    private float bottom;
    private Matrix matrix;

    public RectShape2(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public RectShape2(float left, float top, float right, float bottom, Matrix matrix) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.matrix = matrix;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float scaleX, float scaleY) {
        canvas.drawRect(
            left * scaleX, top * scaleY,
            right * scaleX, bottom * scaleY, paint);
    }

}
