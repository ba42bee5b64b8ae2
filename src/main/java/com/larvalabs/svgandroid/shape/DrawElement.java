/*
 * Something drawable with a given paint, its coordinates multiplied by per-axis scales.
 */
package com.larvalabs.svgandroid.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface DrawElement {

    void draw(Canvas canvas, Paint paint, float scaleX, float scaleY);

}
