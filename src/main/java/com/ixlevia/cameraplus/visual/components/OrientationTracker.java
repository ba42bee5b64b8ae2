/*
 * Turns raw sensor degrees into one of four quarter-turn orientations, adjusted for a display
 * rotated by 270, and keeps a rotationAngle that follows the shortest turn from the last
 * orientation. Each change in orientation saves the angle as an int string under "ROATATE_ANGLE",
 * updates isLandscape, and sends observers {previous orientation, new angle} through
 * RotationNotifier. The value -1 in lastOrientation and rotationAngle means no reading has been
 * taken yet. The first reading is only recorded. The second always notifies, because rotationAngle
 * is still -1. An observer added after the first reading is sent the last orientation at once.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.ixlevia.cameraplus.core.CameraApplication;

import java.util.Observable;
import java.util.Observer;

/**
 * Processes device orientation changes and notifies listeners about it
 */
public class OrientationTracker extends OrientationEventListener {
    /**
     * Wraps Observable, whose protected setChanged cannot be called from outside.
     */
    private RotationNotifier notifier;
    private float lastOrientation = -1.0f;
    private float rotationAngle = -1.0f;
    private boolean isLandscape;
    /**
     * Read once in the constructor, so later display rotations are not reflected.
     */
    private int displayRotation;

    public OrientationTracker(Context context) {
        super(context);
        notifier = new RotationNotifier();
        readDisplayRotation(context);
    }

    private class RotationNotifier extends Observable {
        /**
         * Send update values to all registered observers
         * @param data
         * Float array {float lastOrientation, float rotationAngle}
          */
        @Override
        public void notifyObservers(Object data) {
            // Observable ignores notifyObservers unless the changed flag is set, so it is set
            // before every send.
            setChanged();
            super.notifyObservers(data);
        }
    }

    /**
     * Maps the sensor orientation to a rotation angle, taking the display rotation into account
     */
    private int mapOrientationToRotation(int orientation) {
        // Sensor degrees are bucketed: below 45 or from 315 up maps to 0, 45–134 to 270, 135–224
        // to 180, and 225–314 to 90. With the display at ROTATION_270, 90 is added modulo 360, so
        // a reading of 100 gives 270 + 90 = 0. Other display rotations are left unchanged.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            orientation = 0;
        }
        
        int rotation = 0;
        if (orientation >= 45) {
            if (orientation < 135) {
                rotation = 270;
            } else if (orientation < 225) {
                rotation = 180;
            } else if (orientation < 315) {
                rotation = 90;
            }
        }

        if (displayRotation == Surface.ROTATION_270) {
            rotation += 90;
            rotation %= 360;
        }
        return rotation;
    }

    /**
     * Reads the current device rotation from WindowManager
     */ 
    private void readDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        displayRotation = display.getRotation();
    }

    public void addObserver(Observer observer) {
        addObserver(observer, true);
    }

    public void addObserver(Observer observer, boolean sendNotification) {
        // Observable skips an observer it already holds, so the count shows whether this one was
        // really added.
        int prevObserversCount = notifier.countObservers();

        notifier.addObserver(observer);

        // check if valid observer was added
        if ((prevObserversCount != notifier.countObservers())
                && sendNotification 
                && (lastOrientation != -1.0f)) {
            // Both entries carry lastOrientation. This goes through notifyObservers, so every
            // registered observer is called, not only the new one.
            float[] data = new float [2];
            data[0] = data[1] = lastOrientation;
            notifier.notifyObservers(data);
        }
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void removeObserver(Observer observer) {
        notifier.deleteObserver(observer);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Unknown readings are dropped, so the mapping's own handling of that case is not reached
        // from here.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        
        float currentOrientation = mapOrientationToRotation(orientation);
        
        if (lastOrientation != -1.0f) {
            if (currentOrientation != lastOrientation || rotationAngle == -1.0f) {
                // shortest rotation
                float delta = lastOrientation - currentOrientation;
                if (delta > 90.0f) {
                    delta -= 360.0f;
                }

                if (delta < -90.0f) {
                    delta += 360.0f;
                }
                rotationAngle = lastOrientation - delta;
                CameraApplication.getInstance().getPreferences().putString("ROATATE_ANGLE", String.valueOf((int) rotationAngle));

                // Odd quarter turns of the absolute angle count as landscape: -90 and 270 give 1
                // and 3, while 180 and 360 give 2 and 4.
                int rotation = (int) Math.abs(rotationAngle) / 90;
                isLandscape = (rotation == 1 || rotation == 3);

                float[] changes = new float[2];
                changes[0] = lastOrientation;
                changes[1] = rotationAngle;
                notifier.notifyObservers(changes);
            } else {
                // With no change, isLandscape is taken from the mapped orientation, and observers
                // are not notified.
                int rotation = (int) Math.abs(currentOrientation) / 90;
                isLandscape = (rotation == 1 || rotation == 3);
            }
        }

        lastOrientation = currentOrientation;
    }
}
