/*
 * Draws two black bands using a paint that every constructor builds, recomputing the band sizes
 * from the canvas on each draw.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Mask that darkens the areas above and below a centered square whose side is the view's width.
 */
public class SquareMaskView extends View {

	private Paint maskPaint;

	public SquareMaskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public SquareMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public SquareMaskView(Context context) {
		super(context);
		initPaint();
	}

	private void initPaint() {
		maskPaint = new Paint();
		maskPaint.setColor(Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// delta is the band height: a 1080 by 1920 canvas gives 420, so the bands cover 0 to 420
		// and 1500 to 1920, leaving a 1080-tall square between them.
		int delta = (height - width) / 2;
		canvas.drawRect(0, 0, width, delta, maskPaint);
		canvas.drawRect(0, width + delta, width, height, maskPaint);
	}

}
