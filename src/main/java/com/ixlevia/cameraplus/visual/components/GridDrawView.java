/*
 * Draws a rule-of-thirds grid as two vertical and two horizontal lines. The lines sit inside an
 * area of the size given by setGridSize, centred in the view. Both setters invalidate, so the next
 * onDraw uses the new colour or size.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rule-of-thirds grid over the preview: two vertical and two horizontal lines across a grid area
 * centred in the view.
 */
public class GridDrawView extends View {
	private Paint paint;
	private int gridWidth;
	private int gridHeight;

	public GridDrawView(Context context) {
		super(context);
		initPaint();
	}

	public GridDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public GridDrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		// The stroke is one dp wide, so the lines keep the same physical thickness on any screen
		// density.
		paint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setGridColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setGridSize(int width, int height) {
		gridWidth = width;
		gridHeight = height;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Before setGridSize the grid covers the whole view.
		int width = gridWidth > 0 ? gridWidth : getWidth();
		int height = gridHeight > 0 ? gridHeight : getHeight();
		// The grid area is centred: a 1080-wide view with a 900-wide grid gets left 90. A grid
		// wider than the view gives a negative offset and is cut off on both sides.
		float left = (getWidth() - width) / 2f;
		float top = (getHeight() - height) / 2f;

		for (int i = 1; i < 3; i++) {
			// Values of i of 1 and 2 put the lines at one and two thirds. With width 900 and left
			// 90, x is 390 and then 690.
			float x = left + width * i / 3f;
			float y = top + height * i / 3f;
			canvas.drawLine(x, top, x, top + height, paint);
			canvas.drawLine(left, y, left + width, y, paint);
		}
	}
}
