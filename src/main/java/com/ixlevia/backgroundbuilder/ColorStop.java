/*
 * Holds one gradient stop: a position along the gradient and an ARGB color parsed once from a
 * color string when the stop is built.
 */
package com.ixlevia.backgroundbuilder;

import android.graphics.Color;

public class ColorStop {
    private final float position;
    private final int color;

    public ColorStop(float position, String color) {
        this.position = position;
        this.color = Color.parseColor(color);
    }

    public float getPosition() {
        return position;
    }

    public int getColor() {
        return color;
    }
}
