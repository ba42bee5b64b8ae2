/*
 * Stand-in for Mobile Vision's Landmark (not served by any registry): a point of a face and its
 * type (4 and 10 are the eyes).
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {
    private final PointF position;
    private final int type;

    public Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
