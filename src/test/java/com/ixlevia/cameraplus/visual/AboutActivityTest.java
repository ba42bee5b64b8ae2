/*
 * Drives the settings screen from a running camera screen. openSettings clicks the camera's
 * settings button and takes the AboutActivity it starts. Tests then click views, answer dialogs
 * and permission requests through Robolectric shadows, and read SettingsStore to see what was
 * stored. Where a setting should change the camera screen, the camera is paused and resumed so it
 * reads the settings again. items turns a dialog's list adapter into strings, so choices can be
 * compared as arrays.
 */
package com.ixlevia.cameraplus.visual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.components.Camera2ViewFinder;
import com.ixlevia.photostudio.utils.EffectConstants;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * The settings screen, opened by the camera screen's settings button.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Labels come from each adapter item's toString, which for a list of strings is the text
     * shown.
     */
    private static String[] items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        String[] items = new String[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getAdapter().getItem(i).toString();
        }
        return items;
    }

    private static AboutActivity openSettings(CameraActivity camera) {
        camera.findViewById(R.id.settings_button).performClick();
        return ScreensTestSupport.next(camera, AboutActivity.class);
    }

    @Test
    public void switchesStoreTheirSettingsAndTheCameraScreenShowsTheHistogram() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        AboutActivity about = openSettings(camera);
        SettingsStore settings = ScreensTestSupport.settings();
        for (int id : new int[] {R.id.silent_mode, R.id.quick_saving, R.id.flip_horizontaly, R.id.flip_verticaly,
                R.id.display_grid, R.id.display_histogram}) {
            // One click on each switch flips it from its starting value.
            about.findViewById(id).performClick();
        }
        // Silent mode, both flips and the histogram end up on, while quick saving and the grid end
        // up off, so those two started switched on.
        assertTrue(settings.isCachedTrue("SILENT_MODE_V2"));
        assertFalse(settings.isCachedTrue("QUICK_SAVING_V2"));
        assertTrue(settings.isCachedTrue("FLIP_HORIZONTALY"));
        assertTrue(settings.isCachedTrue("FLIP_VERTICALY"));
        assertFalse(settings.getBool("GRID_ON", "1"));
        assertTrue(settings.getBool("DISPLAY_HISTOGRAM2", "0"));

        // Pausing and resuming makes the camera screen read the stored settings again, which
        // brings up the histogram view.
        camera.onPause();
        camera.onResume();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.histogram_view).getVisibility());
    }

    @Test
    public void sizeAndFocusChoicesListTheCameraAndAreStored() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        SettingsStore settings = ScreensTestSupport.settings();
        // The legacy viewfinder (the default) stores the focus mode it applies.
        CameraFixture.showSurface(camera);
        AboutActivity about = openSettings(camera);
        // showSurface runs first so the viewfinder has applied and stored its focus mode before
        // the settings screen reads it.
        assertEquals("Continuous", ((TextView) about.findViewById(R.id.focus_mode)).getText().toString());

        about.findViewById(R.id.back_cam_image_size_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<String> labels = CameraApplication.getInstance().getResolutionLabels("0", false);
        // At least two sizes are needed so the second choice, index 1, exists.
        assertTrue(labels.size() >= 2);
        assertArrayEquals(labels.toArray(), items(dialog));
        // Choosing the second item stores its index under IMAGE_RESOLUTION_INDEX0 and shows its
        // label on the screen.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, settings.getIntOrZero("IMAGE_RESOLUTION_INDEX0"));
        assertEquals(labels.get(1), ((TextView) about.findViewById(R.id.back_cam_image_size)).getText().toString());

        about.findViewById(R.id.focus_mode_layout).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertArrayEquals(new String[] {"Auto", "Macro", "Continuous"}, items(dialog));
        // Item 0 is "Auto", stored as the ordinal of FocusMode.AUTO.
        shadowOf(dialog).clickOnItem(0);
        assertEquals(CameraActivity.FocusMode.AUTO.ordinal(), settings.getIntOrZero("FOCUS_MODE3"));
    }

    @Test
    public void geotaggingAsksForLocationAndOpensTheAppSettingsWhenRefusedForGood() {
        AboutActivity about = openSettings(ScreensTestSupport.startCamera());
        SettingsStore settings = ScreensTestSupport.settings();
        // With the permission denied, the click asks for it instead of turning geotagging on.
        shadowOf(about.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        about.findViewById(R.id.geotagging).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(about).getLastRequestedPermission();
        assertEquals(1112, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // A denied answer to request 1112 sends the user to the app details settings, started for
        // a result under the same code.
        about.onRequestPermissionsResult(1112, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult details = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals(1112, details.requestCode);

        // Granted on the app details screen.
        shadowOf(about.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Cleared first, so the check below proves that coming back from the details screen is
        // what turns geotagging on.
        settings.putBoolean("GEOTAGGING", false);
        // The result code is RESULT_CANCELED, as when the user just comes back, so the screen must
        // look at the granted permission rather than the result code.
        shadowOf(about).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        assertTrue(settings.isCachedTrue("GEOTAGGING"));
        // With the permission held, a second click just turns geotagging off.
        about.findViewById(R.id.geotagging).performClick();
        assertFalse(settings.isCachedTrue("GEOTAGGING"));
    }

    @Test
    public void camera2OnLegacyHardwareIsSwitchedOnAfterTheWarningAndTheCameraScreenUsesIt() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        AboutActivity about = openSettings(camera);
        about.findViewById(R.id.use_camera_2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Legacy hardware gets a warning first, and nothing is stored until the warning is
        // accepted.
        assertFalse(ScreensTestSupport.settings().getBool("USE_CAMERA_2_V3", "0"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the button run before the setting is read.
        ScreensTestSupport.idle();
        assertTrue(ScreensTestSupport.settings().getBool("USE_CAMERA_2_V3", "0"));

        camera.onPause();
        camera.onResume();
        // After resume, the camera screen builds its viewfinder from the stored setting and now
        // uses Camera2ViewFinder.
        assertTrue(camera.getPanelView() instanceof Camera2ViewFinder);
    }

    @Test
    public void linksOpenTheirPages() {
        AboutActivity about = openSettings(ScreensTestSupport.startCamera());
        String[] expected = {"http://vk.com/public10000000", "https://twitter.com/samplestudio",
                "https://www.facebook.com/examplepage", "mailto:", "http://www.samplestudio.example"};
        int[] ids = {R.id.vkontakte_image, R.id.twitter_image, R.id.facebook_image, R.id.mail, R.id.site};
        for (int i = 0; i < ids.length; i++) {
            about.findViewById(ids[i]).performClick();
            // Each click must start a VIEW intent. startsWith allows extra text after each
            // expected prefix, such as an address after "mailto:".
            Intent intent = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString(), intent.getDataString().startsWith(expected[i]));
        }
        // Opening a link also finishes the settings screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void theHiddenTapSequenceOpensTheDebugScreenWithoutDebugMode() {
        AboutActivity about = openSettings(ScreensTestSupport.startCamera());
        // The sequence is three taps on the version, then three on the copy line; after only two
        // copy taps nothing has started.
        for (int i = 0; i < 3; i++) {
            about.findViewById(R.id.version).performClick();
        }
        about.findViewById(R.id.copy).performClick();
        about.findViewById(R.id.copy).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
        about.findViewById(R.id.copy).performClick();
        // The third copy tap opens DebugActivity, yet EffectConstants.enabled stays false.
        ScreensTestSupport.next(about, DebugActivity.class);
        assertFalse(EffectConstants.enabled);
    }
}
