package com.ixlevia.photostudio.utils;

import android.view.MotionEvent;

/**
 * Detects two-finger rotation gestures.
 */
public class RotationGestureDetector {

	/**
	 * Angle reported is the change since the previous move event, not the total rotation.
	 */
	public interface OnRotationGestureListener {

		/**
		 * Called each time the angle gesture recognizer generates rotate event.
		 * 
		 * @param rotationDetector
		 *            Reference to the rotation detector invoking the method. Use
		 *            {@link #getAngle()} to get rotation angle
		 * @return true
		 */
		boolean onRotate(RotationGestureDetector rotationDetector);
	}

	private float prevX1;
	private float prevY1;
	
	private float prevX2;
	private float prevY2;
	
    private float midX, midY;

	/**
	 * Event handler object passed in the constructor.
	 */
	private OnRotationGestureListener listener;

	private int pointerId1;
	private int pointerId2;

	private float angle;
	
	private boolean resetPending;

	public RotationGestureDetector(OnRotationGestureListener listener) {
		this.listener = listener;

		pointerId1 = MotionEvent.INVALID_POINTER_ID;
		pointerId2 = MotionEvent.INVALID_POINTER_ID;
	}
	
	private float average(float a, float b) {
        return (a + b) / 2;
    }

	/**
	 * Return the rotation angle from the most recent rotate gesture.
	 * 
	 * @return the rotation angle, in degrees, from the most recent rotate gesture.
	 */
	public float getAngle() {
		return angle;
	}

	/**
	 * Reduces an angle modulo 360 degrees.
	 * 
	 * @param angle
	 *            the angle to be reduced, in degrees.
	 * @return the remainder of the angle divided by 360.
	 */
	float normalizeAngle(float angle) {
		// Java % keeps the sign, so results lie in (-360, 360); -370 gives -10.
		return angle % 360F;
	}

	/**
	 * Calculates the difference between two angles.
	 * 
	 * @param angle1
	 *            the first angle, in degrees.
	 * @param angle2
	 *            the second angle, in degrees.
	 * @return the difference angle1 - angle2, shifted by 360 degrees
	 *         when it lies below -180 or above 180.
	 */
	float angleDifference(float angle1, float angle2) {
		angle2 = normalizeAngle(angle2);
		angle1 = normalizeAngle(angle1);

		// The shift keeps the result within [-180, 180]; for example, 170 - (-170) = 340, which
		// becomes -20.
		float result = angle1 - angle2;

		if (result < -180F) {
			// Increase the value
			result += 360F;
		} else if (result > 180) {
			// Decrease the value
			result -= 360F;
		}

		return result;
	}

	/**
	 * Calculates the angle between the ray from (cx1, cy1) to (x1, y1)
	 * and the ray from (cx2, cy2) to (x2, y2).
	 * 
	 * @return the angle from the first ray to the second, in degrees.
	 */
	public float calculateAngle(float x1, float y1, float cx1, float cy1, float x2, float y2, float cx2, float cy2) {
        // Each ray points from the first pointer to the second pointer (cx to x).
        float alpha1 = (float) Math.atan2((y1 - cy1), (x1 - cx1));
        float alpha2 = (float) Math.atan2((y2 - cy2), (x2 - cx2));

        float deltaDegrees = (float)Math.toDegrees(alpha1);
        float degrees = (float)Math.toDegrees(alpha2);

        return angleDifference(deltaDegrees, degrees);
    }

	/**
	 * Processes a touch event.
	 * 
	 * @param event
	 *            The received motion event.
	 */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                prevX1 = event.getX();
                prevY1 = event.getY();
                pointerId1 = event.getPointerId(0);

                resetPending = true;
                angle = 0f;
                break;
                      
            case MotionEvent.ACTION_POINTER_DOWN:
                // getX() reads pointer index 0, not the new pointer, so this stores pointer 0's
                // position; the next move event overwrites it because resetPending skips rotation.
                prevX2 = event.getX();
                prevY2 = event.getY();
                pointerId2 = event.getPointerId(event.getActionIndex());
                midX = average(prevX2, prevX1);
                midY = average(prevY2, prevY1);

                // Will not rotate for this event but every next ACTION_MOVE event will.
                resetPending = true;
                angle = 0f;
                break;
                      
            case MotionEvent.ACTION_POINTER_UP:
                // Clears the second id on any pointer lifting, even if it was the first finger,
                // which stops rotation until a new pointer goes down.
                pointerId2 = MotionEvent.INVALID_POINTER_ID;
                break;
                      
            case MotionEvent.ACTION_UP:
                pointerId1 = MotionEvent.INVALID_POINTER_ID;
                break;
                  
            case MotionEvent.ACTION_MOVE:
                if ((pointerId1 == MotionEvent.INVALID_POINTER_ID) || (pointerId2 == MotionEvent.INVALID_POINTER_ID)) {
                    break;
                }

                // Either get the index or return if either ID is not available.
                int pointerIndex1 = event.findPointerIndex(pointerId1);
                int pointerIndex2 = event.findPointerIndex(pointerId2);
                if ((pointerIndex1 < 0) || (pointerIndex2 < 0)) {
                    break;
                }

                float x1 = event.getX(pointerIndex1);
                float y1 = event.getY(pointerIndex1);
                float x2 = event.getX(pointerIndex2);
                float y2 = event.getY(pointerIndex2);
                    
                // The first move after a down skips rotation so stale previous positions produce
                // no jump.
                if (resetPending) {
                    angle = 0f;
                    resetPending = false;
                } else {
                    angle = calculateAngle(prevX2, prevY2, prevX1, prevY1, x2, y2, x1, y1);
                }

                if (listener != null) {
                    listener.onRotate(this);
                }

                // Positions are saved every move event so each angle is incremental.
                prevX2 = x2;
                prevY2 = y2;
                prevX1 = x1;
                prevY1 = y1;
                break;
        }

        return true;
    }

}
