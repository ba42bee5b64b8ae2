/*
 * Shows a zoom level as a number inside a circle that fades out over successive frames and is
 * rotated to an angle sent by a preview observer. setLevelOpacity resets the level and both
 * alphas. Each onDraw draws one frame, lowers the alphas and asks for another draw. The
 * constructors register the view with CameraApplication, and update stores the angle it receives.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.appsflyer.adx.custom.R;
import com.ixlevia.cameraplus.core.CameraApplication;

import java.util.Observable;
import java.util.Observer;

public class ZoomAnimationView extends View implements Observer {

	private int level;
	private int alpha;
	private Paint textPaint;
	private Paint circlePaint;
	private float rotation;
	/**
	 * The circle's alpha starts at 102 and drops by 10 per drawn frame while above zero; the text
	 * alpha in alpha starts at 255 and drops by 20.
	 */
	private int circleAlpha;

	public ZoomAnimationView(Context context) {
		super(context);
		initPaints();
	}

	public ZoomAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public ZoomAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	// Draws one fading frame and returns the reduced text alpha
	private int drawZoomFrame(Canvas canvas, int level, int alpha) {
		// Starting from 255, frames are drawn at text alpha 255, 235, … down to 15, which makes 13
		// frames, after which alpha is -5 and nothing more is drawn. The circle alpha gets past 2
		// after 11 frames, so the circle keeps alpha 2 for the last two frames.
		if (alpha > 0) {
			// Saving and restoring keeps the rotation from carrying over into later drawing on the
			// same canvas.
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			
			canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
			textPaint.setAlpha(alpha);
			alpha -= 20;
			
			if (circleAlpha > 0) {
				circlePaint.setAlpha(circleAlpha);
				circleAlpha -= 10;
			}
			
			int radius = getWidth() / 3;
			String value = String.valueOf(level);
			
			Rect rect = new Rect();
			textPaint.setTextSize(getWidth() / 3);
			textPaint.getTextBounds(value, 0, value.length(), rect);

			canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, circlePaint);
			// Shifting right by one bit halves the spare width. The y value uses the text height
			// because drawText's y is the baseline, so this centres the digits vertically.
			canvas.drawText(value, (getWidth() - rect.width()) >> 1, (getHeight() + rect.height()) / 2, textPaint);

			canvas.restore();
		}
		
		return alpha;
	}

	private void initPaints() {
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(getResources().getColor(R.color.accent));

		CameraApplication.addPreviewObserver(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		alpha = drawZoomFrame(canvas, level, alpha);
		// Asks for the next frame on every draw, whether or not the fade has finished.
		postInvalidate();
	}

	public void setLevelOpacity(int _level) {
		alpha = 255;
		circleAlpha = 102;
		level = _level;
	}

	@Override
	public void update(Observable observable, Object data) {
		float[] values = (float[]) data;
		// Only index 1 of the received array is used, and it is passed straight to canvas.rotate
		// as degrees.
		float angle = values[1];
		rotation = angle;
	}
}
