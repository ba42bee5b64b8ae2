package com.ixlevia.cameraplus.visual;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.TemplateCookieStore;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Starts the program as the launcher does, on a device with a back and a front camera.
 */
public final class ScreensTestSupport {

    private ScreensTestSupport() {
    }

    public static SettingsStore settings() {
        SettingsStore settings = CameraApplication.getInstance().getPreferences();
        // The store creates its preferences and loads the defaults on a background thread.
        long end = System.currentTimeMillis() + 5000;
        while (settings.getCached("GRID_ON").isEmpty() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        return settings;
    }

    /**
     * Waits for the Application's background set-up of the watermark templates.
     */
    public static void waitForTemplates() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try {
                TemplateCookieStore.getInstance().getOrderedIds();
                return;
            } catch (NullPointerException notYet) {
                Thread.yield();
            }
        }
    }

    public static CameraActivity startCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, id == 0
                    ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT);
            shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                    CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_MACRO,
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
            shadowOf(manager).addCamera(String.valueOf(id), characteristics);
        }
        settings();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    /**
     * Starts the activity that from asked for first, with the intent it sent.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        // Robolectric also queues a plain start as a start for result.
        shadowOf(from).getNextStartedActivityForResult();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
