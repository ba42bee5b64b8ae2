/*
 * Test helpers shared by the screen tests: they start the camera screen through CameraFixture,
 * wait for the Application's background set-up of settings and watermark templates, and follow one
 * activity's start request into the next activity. A start that throws becomes an AssertionError,
 * so it fails the test. After each activity is started, the main looper is drained so that posted
 * work has run before any assertion.
 */
package com.ixlevia.cameraplus.visual;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixlevia.cameraplus.StartProgram;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import org.robolectric.Robolectric;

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
        // Polls for up to five seconds until GRID_ON has a cached value, which marks the defaults
        // as loaded. After the deadline the store is returned as it is, so later reads may still
        // see empty values.
        while (settings.getCached("GRID_ON").isEmpty() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        return settings;
    }

    /**
     * Waits for the Application's background set-up of the watermark templates to end: the
     * watermark screen iterates the store that it fills.
     */
    public static void waitForTemplates() {
        try {
            StartProgram.awaitStartUp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static CameraActivity startCamera() {
        try {
            return CameraFixture.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the activity that from asked for first, with the intent it sent.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        // Robolectric also queues a plain start as a start for result.
        shadowOf(from).getNextStartedActivityForResult();
        // setup() takes the activity through create, start and resume; idle() then runs what those
        // callbacks posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
