/*
 * Circle stored as a center and a single radius, drawn as an oval inside a box built from scaled
 * values.
 */
package com.larvalabs.svgandroid.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class OvalShape implements DrawElement {

    private float centerX;
    private float centerY;
    private float radius;

    public OvalShape(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float scaleX, float scaleY) {
        float cx = centerX * scaleX;
        float cy = centerY * scaleY;
        // The one radius is scaled separately per axis, so radius 10 with scales 2 and 1 gives a
        // 40 by 20 ellipse.
        float rx = radius * scaleX;
        float ry = radius * scaleY;
        canvas.drawOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), paint);
    }

}
