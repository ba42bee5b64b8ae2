/*
 * Rounded rectangle stored unscaled and scaled per axis at draw time.
 */
package com.larvalabs.svgandroid.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RoundRectShape2 implements DrawElement {

    private RectF bounds;
    private float radiusX, radiusY;

    public RoundRectShape2(RectF bounds, float radiusX, float radiusY) {
        this.bounds = bounds;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float scaleX, float scaleY) {
        RectF rect = new RectF(bounds.left * scaleX, bounds.top * scaleY,
            bounds.right * scaleX, bounds.bottom * scaleY);
        // Corner radii are scaled with the same factors as the edges, so corners keep their
        // proportion to the box.
        canvas.drawRoundRect(rect,
            radiusX * scaleX,
            radiusY * scaleY, paint);
    }

}
