/*
 * Opens device cameras through the legacy Camera API and lists the preview sizes the app prefers.
 * openCamera logs any failure and returns null instead of throwing, so callers have to check the
 * result.
 */
package com.ixlevia.cameraplus.utils;

import android.hardware.Camera;
import android.util.Log;

import com.ixlevia.cameraplus.visual.components.CameraViewfinder;
import com.ixlevia.photostudio.utils.Logger;

public class CameraUtils {
    public static Camera openCamera(int id) {
		Camera c = null;
		try {
			// Any exception from opening, such as a camera already in use, is caught below and
			// leaves c null.
			c = Camera.open(id);
		} catch (Exception e) {
			Log.d(CameraViewfinder.class.getSimpleName(), "error opening camera : " + e);
			Logger.logException(e);
		}		
		return c;
	} 

    public static boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() >= 2;
    }

    public enum PreferPreviewSize {
        RATIO_4_3(1, 800, 600), RATIO_16_9(2, 1280, 720),
        /**
         * RATIO_PSEUDO_SQUARE has the same 800x600 size as RATIO_4_3, so the two differ only in
         * id.
         */
        RATIO_SQUARE(3, 640, 640), RATIO_PSEUDO_SQUARE(4, 800, 600);

        public final int width;
        public final int height;
        public final float ratio;
        final int id;

        PreferPreviewSize(int id, int width, int height) {
            this.id = id;
            this.width = width;
            this.height = height;

            // Worked out once per constant: 800/600 gives about 1.333, 1280/720 about 1.778, and
            // 640/640 gives 1.0.
            this.ratio = width / (float) height;
        }

        public  static boolean isNarrowRatio(float ratio) {
            // With this cutoff, both 800x600 sizes and the square size count as narrow, while 16:9
            // at about 1.778 does not.
            return ratio <= 1.66f;
        }
    }
};
