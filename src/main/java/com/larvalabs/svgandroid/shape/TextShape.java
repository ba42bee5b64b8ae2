/*
 * Text drawn at a stored baseline point scaled per axis; the paint's text size is not scaled, so
 * only the position moves.
 */
package com.larvalabs.svgandroid.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public class TextShape implements DrawElement {

    private String text;
    private float x;
    private float y;

    public TextShape(String text, float x, float y) {
        this.text = text;
        this.x = x;
        this.y = y;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float scaleX, float scaleY) {
        canvas.drawText(text, x * scaleX, y * scaleY, paint);
    }

}
