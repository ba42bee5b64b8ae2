/*
 * Oval inscribed in a stored rectangle whose four edges are multiplied by the x and y scales when
 * drawn.
 */
package com.larvalabs.svgandroid.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RectOvalShape implements DrawElement {

    private RectF bounds;

    public RectOvalShape(RectF bounds) {
        this.bounds = bounds;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float scaleX, float scaleY) {
        RectF rect =
            new RectF(bounds.left * scaleX,
                bounds.top * scaleY,
                bounds.right * scaleX,
                bounds.bottom * scaleY);
        canvas.drawOval(rect, paint);
    }

}
