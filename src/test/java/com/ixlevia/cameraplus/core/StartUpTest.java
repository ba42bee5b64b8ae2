/*
 * Runs CameraApplication.onCreate as Robolectric does from the manifest, then checks what it set
 * up once StartProgram.awaitStartUp has let its background work finish. The checks cover the
 * default and version settings, the pack catalogue and repository, the sticker source, the add-on
 * installer and the templates. A second onCreate in the same process stands for the next start and
 * must read back values written before it. The launcher intent must name CameraActivity, whose
 * toolbar, shutter button and panel must be shown once it is set up.
 */
package com.ixlevia.cameraplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.StartProgram;
import com.ixlevia.cameraplus.visual.CameraFixture;
import com.ixlevia.cameraplus.utils.TemplateCookieStore;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.StickerProvider;
import com.ixlevia.photostudio.utils.packs.AddOnInstaller;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start as the manifest runs it: CameraApplication.onCreate, its settings, and the
 * launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void startUpRunsEverySetUpStep() throws Exception {
        // Waits first, because part of what these asserts read is filled in on the background
        // thread and on the executor.
        StartProgram.awaitStartUp();
        SettingsStore settings = CameraApplication.getInstance().getPreferences();

        // DefaultPreferences loaded, and checkVersion's write reached the preferences file.
        assertEquals("1", settings.getCached("GEOTAGGING"));
        assertEquals("56", settings.getString("PREFS_VERSION_CODE", null));
        // The filter-pack catalogue is registered and its database table answers.
        assertEquals("bw_filters", ServiceLocator.getStoreRegistry().getPack(5).getName());
        // A fresh install's item repository holds no packs, though the catalogue knows pack 5.
        assertTrue(ServiceLocator.getItemRepository().getPacks().isEmpty());
        assertTrue(ClipartPackManager.getInstance().getSource() instanceof StickerProvider);
        // The background thread: PackDownloader listens for installs, the templates are loaded.
        assertTrue(AddOnInstaller.getInstance().isReady());
        assertFalse(TemplateCookieStore.getInstance().getAllCookies().isEmpty());
    }

    @Test
    public void settingsReadBackOnTheNextStart() throws Exception {
        StartProgram.awaitStartUp();
        SettingsStore settings = CameraApplication.getInstance().getPreferences();
        settings.putBoolean("GEOTAGGING", false);
        settings.putLong("EXPOSURE_INDEX2", 4);
        settings.putString("EXTERNAL_PATH", "content://media/folder");

        // Values written before the second onCreate must survive it, each in its own type.
        CameraApplication.getInstance().onCreate();
        StartProgram.awaitStartUp();
        settings = CameraApplication.getInstance().getPreferences();

        assertFalse(settings.isCachedTrue("GEOTAGGING"));
        // The long 4 written above is read back as an int.
        assertEquals(4, settings.getIntOrZero("EXPOSURE_INDEX2"));
        assertEquals("content://media/folder", settings.getCached("EXTERNAL_PATH"));
        // Never set: the default from DefaultPreferences.
        assertEquals(3, settings.getIntOrZero("GALLERY_GRID_COLUMNS_COUNT"));
    }

    @Test
    public void launcherIsTheCameraScreen() throws Exception {
        // The cameras must be registered before the activity is built and opens one.
        CameraFixture.addCameras();
        StartProgram.awaitStartUp();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(CameraActivity.class.getName(), launch.getComponent().getClassName());

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, launch).setup().get();
        assertTrue(activity.findViewById(R.id.my_toolbar).isShown());
        assertTrue(activity.findViewById(R.id.shutter_button).isShown());
        assertTrue(((android.view.View) activity.getPanelView()).isShown());
    }
}
