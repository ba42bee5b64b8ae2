/*
 * Two capability checks: Camera2 is used only on API 22 or later when the resource flag
 * USE_CAMERA_2_V3 is set, and the legacy path applies when no camera reports a hardware level
 * above LIMITED.
 */
package com.ixlevia.cameraplus.utils;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.app.ServiceLocator;

public class CameraCompat {
    public static boolean isCamera2Enabled() {
        return CameraConstants.isApi22OrLater()
                && ServiceLocator.getResourceLoader().getBool("USE_CAMERA_2_V3", "0");
    }

    public static boolean isLegacyCamera() {
        return !CameraUtils2.hasExternalCamera(CameraApplication.getInstance().getApplicationContext());
    }
}
