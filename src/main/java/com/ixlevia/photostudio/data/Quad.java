/*
 * Holds a quadrilateral as four x,y corner pairs, rotates it about a pivot, keeps its axis-aligned
 * bounds, and tests whether a point lies inside it. A rect setter must run before rotate, and
 * setPivot sets the centre that rotate then uses.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Matrix;
import android.graphics.RectF;

public class Quad {
	private float[] points;
	
	private float pivotX;
	private float pivotY;

	/**
	 * Shared by every instance; rotate resets it with setRotate before each use.
	 */
	private static Matrix matrix = new Matrix();

	public float minX, minY, maxX, maxY;
	public float rectWidth; public float rectHeight;

	private void updateBounds() {
		minX = Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE;
		
		minY = Float.MAX_VALUE;
		maxY = -Float.MAX_VALUE;
		// Even indices hold x values and odd ones hold y values.
		for (int i = points.length - 1; i >= 0; i--) {
			if (i % 2 == 0) {
				if (minX > points[i])
					minX = points[i];
				if (maxX < points[i])
					maxX = points[i];
			} else {
				if (minY > points[i])
					minY = points[i];
				if (maxY < points[i])
					maxY = points[i];
			}
		}
		
		rectWidth = maxX - minX;
		rectHeight = maxY - minY;
	}
	
	public void rotate(float degrees) {
		matrix.setRotate(degrees, pivotX, pivotY);
		matrix.mapPoints(points);
		
		updateBounds();
	}
	
	public void setPivot(float pivotX, float pivotY) {
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}
	
	public void setRect(float left, float top, float right, float bottom) {
		// The corners go top-left, top-right, bottom-right, bottom-left.
		points = new float[8];
		points[0] = left;
		points[1] = top;
		points[2] = right;
		points[3] = top;
		points[4] = right;
		points[5] = bottom;
		points[6] = left;
		points[7] = bottom;
		
		updateBounds();
	}
	
	public void setRectF(RectF rect) {
		points = new float[8];
		points[0] = rect.left;
		points[1] = rect.top;
		points[2] = rect.right;
		points[3] = rect.top;
		points[4] = rect.right;
		points[5] = rect.bottom;
		points[6] = rect.left;
		points[7] = rect.bottom;
	}

	public float[] getPoints() {
		return points;
	}
	
	/*
	 * Check if point (x,y) belongs to quad
	 */	
	public boolean contains(float x, float y) {
		if (points == null) {
			return false;
		}
		
 		boolean result = false;
        int nvert = points.length / 2;
        for (int i = 0, j = nvert - 1; i < nvert; j=i++) {
            // The half-open test counts a vertex shared by two edges only once and skips
            // horizontal edges, so the division below never divides by zero.
            if ((points[i*2 + 1] <= y && y < points[j*2 + 1]) || (points[j*2 + 1] <= y && y < points[i*2 + 1])) {
            	// Each edge crossing to the right of the point flips the result, so an odd count
            	// means the point is inside.
            	if (x < (points[j*2] - points[i*2]) * (y - points[i*2+1]) / (points[j*2+1] - points[i*2+1]) + points[i*2]) {
            		result = !result;
            	}
            }
        }
        return result;
	}
}
