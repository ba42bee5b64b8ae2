/*
 * Straight segment whose stored end points are multiplied by the x and y scales at draw time, so
 * the stored coordinates stay unscaled.
 */
package com.larvalabs.svgandroid.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public class LineShape implements DrawElement {

    float startX, startY, endX, endY;

    public LineShape(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float scaleX, float scaleY) {
        canvas.drawLine(
            startX * scaleX, startY * scaleY,
            endX * scaleX, endY * scaleY,
            paint);
    }

}
