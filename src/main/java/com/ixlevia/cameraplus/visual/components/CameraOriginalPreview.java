/*
 * Draws a bitmap through a caller-supplied matrix, rotated about the view's centre and clipped to
 * the view's right half. Nothing is drawn until a bitmap and a matrix are set. A new angle or
 * matrix takes effect on the next redraw, which only the bitmap setters request.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CameraOriginalPreview extends View {
	private Bitmap bitmap;
	private Matrix matrix;
	private Path clipPath;
	private int angle;

	public CameraOriginalPreview(Context context) {
		super(context);
		initPath();
	}

	public CameraOriginalPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPath();
	}

	public CameraOriginalPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPath();
	}

	private void initPath() {
		clipPath = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null && !bitmap.isRecycled() && matrix != null) {
			// The clip is set before the rotation, so it stays fixed in view coordinates while the
			// bitmap turns. Example: on a 1080 x 1920 canvas the pivot is (540, 960).
			canvas.clipPath(clipPath);
			canvas.rotate(angle, canvas.getWidth() >> 1, canvas.getHeight() >> 1);
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Only the right half of the view shows the original
		clipPath.reset();
		// For a width of 1080 the clip covers x from 540 to 1080; integer division drops the odd
		// pixel of an odd width.
		clipPath.addRect(width / 2, 0, width, height, Path.Direction.CW);
	}

	/**
	 * No redraw is requested; the new angle shows on the next draw.
	 */
	public void setAngle(int angle) {
		this.angle = angle;
	}

	public void setBitmap(Bitmap original) {
		bitmap = original;
		// invalidate must be called on the UI thread.
		invalidate();
	}

	/**
	 * postInvalidate lets a bitmap be handed over from a background thread.
	 */
	public void setBitmapSafe(Bitmap original) {
		bitmap = original;
		postInvalidate();
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}
}
