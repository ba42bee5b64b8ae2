/*
 * Displays an image that can be pinch-zoomed up to 3x and dragged while zoomed, keeping the zoomed
 * content as a rectangle in view coordinates. imageRect starts as the view bounds after the first
 * layout pass. Scale gestures go through setScale, which grows or shrinks that rectangle around
 * its center and pushes it back against the view edges, while drag moves shift it directly. onDraw
 * turns the rectangle back into a translation plus a scale about the view center, and a drag that
 * would expose an edge is handed back to ancestor views.
 */
package com.ixlevia.cameraplus.visual.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.HashMap;

public class ScalableImageView extends ImageView {

	private static final String TAG = ScalableImageView.class.getSimpleName();

	private Rect imageRect;
	private float currentScale = 1f;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Last seen x and y per pointer id, so each move event becomes a delta from the previous one.
	 */
	private HashMap<Integer, Pair<Float, Float>> pointerPositions = new HashMap<>();

	public ScalableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetectors();
	}

	public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestureDetectors();
	}

	private void initGestureDetectors() {

		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scaleFactor = detector.getScaleFactor();
				// Only the upper bound is clamped; a pinch below 1x is allowed while the gesture
				// lasts and is undone in onScaleEnd.
				setScale(Math.min(3f, currentScale * scaleFactor));
				invalidate();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (currentScale < 1f) {
					animateScaleReset();
				}
			}
		});

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removed on its first call, so imageRect is taken once from the first laid-out
				// size; it stays null until then, and every scale and drag path reads it.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				imageRect = new Rect(0, 0, getWidth(), getHeight());
			}
		});
	}

	/**
	 * changeInScale is relative to the current rectangle: going from 2x to 3x passes 1.5. Each
	 * side moves out by half the extra size, so a 1000-wide rect at 1.5 grows 250 per side to
	 * 1500. The compound assignments truncate the float results to int.
	 */
	private void updateImageBounds(float changeInScale) {
		Rect newR = new Rect(imageRect);
		newR.left -= imageRect.width() * (changeInScale - 1) / 2;
		newR.right += imageRect.width() * (changeInScale - 1) / 2;

		newR.top -= imageRect.height() * (changeInScale - 1) / 2;
		newR.bottom += imageRect.height() * (changeInScale - 1) / 2;

		// A rect narrower than the view is centered; a wider one is shifted so no gap shows at the
		// left or right edge. Heights follow the same rule below.
		if (newR.width() < getWidth()) {
			int dx = getWidth() / 2 - newR.centerX();
			newR.offset(dx, 0);
		} else {
			if (newR.left > 0) {
				newR.offset(-newR.left, 0);
			} else if (newR.right < getWidth()) {
				newR.offset(getWidth() - newR.right, 0);
			}
		}

		if (newR.height() < getHeight()) {
			newR.offset(0, getHeight() / 2 - newR.centerY());
		} else if (newR.top > 0) {
			newR.offset(0, -newR.top);
		} else if (newR.bottom < getHeight()) {
			newR.offset(0, getHeight() - newR.bottom);
		}

		imageRect = newR;
	}

	/**
	 * Starts at the grandparent and walks up to the view just below the root, asking each to stop
	 * or resume intercepting touches.
	 */
	private void requestParentDisallowIntercept(boolean b) {
		ViewParent parent = getParent();
		while (parent.getParent() != null) {
			parent.getParent().requestDisallowInterceptTouchEvent(b);
			parent = parent.getParent();
		}
	}

	private void animateScaleReset() {
		ValueAnimator va = ValueAnimator.ofFloat(currentScale, 1f);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setScale((Float)animation.getAnimatedValue());
				invalidate();
			}
		});
		va.start();
	}

	/**
	 * The ratio uses the old currentScale, so it must be computed before the field is overwritten.
	 */
	private void setScale(float newScale) {
		float changeInScale = newScale / currentScale;

		updateImageBounds(changeInScale);
		currentScale = newScale;
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		if (drawable != null && drawable.getBitmap() != null && !drawable.getBitmap().isRecycled()) {
			// The rect's offset from the view center becomes a canvas translation, then the scale
			// is applied about the view center, matching the symmetric growth in
			// updateImageBounds.
			int dx = imageRect.centerX() - getWidth() / 2;
			int dy = imageRect.centerY() - getHeight() / 2;
			canvas.translate(dx, dy);
			canvas.scale(currentScale, currentScale, getWidth() / 2, getHeight() / 2);
			super.onDraw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:

			pointerPositions.put(event.getPointerId(event.getActionIndex()), Pair.create(event.getX(), event.getY()));
			requestParentDisallowIntercept(true);
			return true;

		case MotionEvent.ACTION_MOVE:
			((ViewGroup) getRootView()).requestDisallowInterceptTouchEvent(true);

			Pair<Float, Float> coordinates = pointerPositions.get(event.getPointerId(event.getActionIndex()));
			// With no stored position for this pointer there is no delta yet, so the first move
			// only records where it is.
			if (coordinates == null) {
				pointerPositions.put(event.getPointerId(event.getActionIndex()), Pair.create(event.getX(), event.getY()));
				return true;
			} else {
				int dx = (int) (event.getX() - pointerPositions.get(event.getPointerId(event.getActionIndex())).first);
				int dy = (int) (event.getY() - pointerPositions.get(event.getPointerId(event.getActionIndex())).second);
				pointerPositions.put(event.getPointerId(event.getActionIndex()), Pair.create(event.getX(), event.getY()));

				Rect imagePostionRect = new Rect(imageRect);
				imagePostionRect.offset(dx, dy);

				// The drag is applied only if the moved rect still covers the whole view; when the
				// rect exactly matches the view, as right after layout, any nonzero move fails
				// this test. Otherwise ancestors may intercept again and false leaves the gesture
				// to them.
				if (imagePostionRect.left <= 0 && imagePostionRect.right >= getWidth() && imagePostionRect.top <= 0 && imagePostionRect.bottom >= getHeight()) {
					imageRect.offset(dx, dy);
					invalidate();
					return true;
				}
				requestParentDisallowIntercept(false);
				return false;
			}
		case MotionEvent.ACTION_UP:
			requestParentDisallowIntercept(false);
			return true;

		case MotionEvent.ACTION_CANCEL:
			requestParentDisallowIntercept(false);
			return true;
		}
		return false;
	}
}
