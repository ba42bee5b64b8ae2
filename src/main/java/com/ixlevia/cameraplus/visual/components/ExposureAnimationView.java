/*
 * Draws a yellow ring with a filled centre dot at the last touch point and fades it out by
 * redrawing itself. setTouchPoint restarts the fade at full opacity, and each onDraw lowers the
 * alpha and asks for the next frame until nothing is left to draw.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Marks the point where exposure was metered: a ring with a dot that fades out, like the zoom
 * indicator.
 */
public class ExposureAnimationView extends View {
	private Paint paint;
	private float touchX;
	private float touchY;
	private int alpha;

	public ExposureAnimationView(Context context) {
		super(context);
		initPaint();
	}

	public ExposureAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public ExposureAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.YELLOW);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Starts a new fade at the point, in this view's coordinates.
	 */
	public void setTouchPoint(int x, int y) {
		touchX = x;
		touchY = y;
		alpha = 255;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (alpha <= 0) {
			return;
		}

		// The ring radius is a tenth of the shorter side. A 1080 by 1920 view gives 108 px, and
		// the dot is a sixth of that, 18 px.
		float radius = Math.min(getWidth(), getHeight()) / 10f;
		paint.setAlpha(alpha);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(touchX, touchY, radius, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(touchX, touchY, radius / 6, paint);

		// Dropping by 15 per frame takes 255 to 0 in exactly 17 frames. The frame that finds 0
		// draws nothing and posts nothing, so the loop stops by itself.
		alpha -= 15;
		postInvalidate();
	}
}
