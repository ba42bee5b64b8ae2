/*
 * Holds the gesture state between calls to handleTouch. A touch-down asks the callback whether to
 * track the gesture. The moves that follow go to a ScaleGestureDetector, but only while the
 * callback allows pinch zoom. The release then decides whether the gesture was a tap. The zoom
 * level is kept here as a float, so small scale steps add up across pinches. The callback receives
 * only the rounded level and supplies the upper bound.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * Turns touches on the viewfinder into camera actions: a tap focuses at the point and, on release,
 * meters exposure there; a pinch changes the zoom level between 1 and the camera's maximum.
 */
public class CameraTouchHandler {
	private final CameraTouchCallback callback;
	private final ScaleGestureDetector scaleDetector;
	private final int touchSlop;

	/**
	 * Lives across gestures, not reset on touch-down, so each pinch continues from the last level;
	 * only reset() brings it back to 1.
	 */
	private float zoomLevel = 1;
	private boolean pinched;
	private boolean tracking;
	private float downX;
	private float downY;

	public CameraTouchHandler(Context context, CameraTouchCallback callback) {
		this.callback = callback;
		// Distance in pixels a finger may drift and still count as a tap, scaled for the screen
		// density.
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				int maxZoom = CameraTouchHandler.this.callback.getMaxZoom();
				// A callback returning 0 (no camera) or 1 (no zoom steps) makes every pinch a
				// no-op.
				if (maxZoom <= 1) {
					return false;
				}

				pinched = true;
				// Multiplies and clamps, e.g. level 2 with scale factor 1.5 and max 31 gives 3.0;
				// level 1 with factor 0.8 stays 1.
				zoomLevel = Math.max(1, Math.min(maxZoom, zoomLevel * detector.getScaleFactor()));
				CameraTouchHandler.this.callback.setCameraZoomLevel(Math.round(zoomLevel));
				return true;
			}
		});
	}

	public boolean handleTouch(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Every later event of a gesture the callback refuses on ACTION_DOWN returns false and
			// goes nowhere.
			tracking = callback.acceptsTouch(event);
			if (!tracking) {
				return false;
			}

			// Cleared per gesture, so an earlier pinch does not stop the next tap.
			pinched = false;
			downX = event.getX();
			downY = event.getY();
			callback.onTouchDown();
			return true;
		}

		if (!tracking) {
			return false;
		}

		// The detector does not see ACTION_DOWN, which returns above, only the events after it.
		if (callback.supportsPinchZoom()) {
			scaleDetector.onTouchEvent(event);
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				tracking = false;
				// A pinch or a drag is not a tap.
				if (!pinched && Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
					// Focus comes before metering, in this order, with the release coordinates for
					// both.
					callback.onTapAt((int) event.getX(), (int) event.getY());
					callback.onReleaseAt((int) event.getX(), (int) event.getY());
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * Back to no zoom, as after the camera is reopened.
	 */
	public void reset() {
		zoomLevel = 1;
		pinched = false;
		tracking = false;
	}

	public interface CameraTouchCallback {
		void onTouchDown();

		void onTapAt(int x, int y);

		void onReleaseAt(int x, int y);

		boolean supportsPinchZoom();

		boolean acceptsTouch(MotionEvent event);

		void setCameraZoomLevel(int level);

		int getMaxZoom();
	}
}
