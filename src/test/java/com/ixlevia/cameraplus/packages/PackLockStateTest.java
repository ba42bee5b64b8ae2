/*
 * Checks that pack lock state survives a program restart and is tied to the device id. Each test
 * waits for start-up, takes the PackCatalog from ServiceLocator, changes packs through updatePack,
 * and then calls restart to read the catalog again as a fresh start would. The last test writes a
 * pack, changes Settings.Secure.ANDROID_ID and restarts, so the stored data is no longer read
 * under the id it was written for.
 */
package com.ixlevia.cameraplus.packages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.ixlevia.cameraplus.StartProgram;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.packs.PackCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each pack's lock state, stored through CameraPackageDatabase encrypted for this device and read
 * back when the program starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class PackLockStateTest {

    private static PackCatalog restart() throws Exception {
        // Running the application's onCreate again reloads the catalog from storage; the catalog
        // is fetched only after StartProgram reports start-up done, so the returned instance holds
        // the reloaded state.
        CameraApplication.getInstance().onCreate();
        StartProgram.awaitStartUp();
        return ServiceLocator.getStoreRegistry();
    }

    @Test
    public void paidPacksStartLocked() throws Exception {
        StartProgram.awaitStartUp();
        PackCatalog packs = ServiceLocator.getStoreRegistry();
        // isEnabled is the pack's "locked" flag.
        assertTrue(packs.getPack(49).isEnabled());
        // Packs 49, 55 and 123 start locked, while the free pack 12 does not.
        assertTrue(packs.getPack(55).isEnabled());
        assertTrue(packs.getPack(123).isEnabled());
        assertFalse(packs.getPack(12).isEnabled());
    }

    @Test
    public void storedStateIsReadBackOnTheNextStart() throws Exception {
        StartProgram.awaitStartUp();
        PackCatalog packs = ServiceLocator.getStoreRegistry();
        // A pack installed (free 12), and one locked again, as the billing code does.
        Pack installed = packs.getPack(12);
        installed.setInstalled(true);
        packs.updatePack(installed);
        Pack relocked = packs.getPack(14);
        relocked.setUpdatable(true);
        packs.updatePack(relocked);

        packs = restart();
        // After the restart, the flag set with setInstalled reads back through isDownloading and
        // pack 12 stays unlocked, while pack 14, marked with setUpdatable, now reads locked.
        assertTrue(packs.getPack(12).isDownloading());
        assertFalse(packs.getPack(12).isEnabled());
        assertTrue(packs.getPack(14).isEnabled());
    }

    @Test
    public void stateStoredOnAnotherDeviceReadsLocked() throws Exception {
        StartProgram.awaitStartUp();
        PackCatalog packs = ServiceLocator.getStoreRegistry();
        // Pack 12 is written back unchanged, so it is stored as unlocked under the current device
        // id.
        packs.updatePack(packs.getPack(12));

        Settings.Secure.putString(CameraApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        packs = restart();
        // Read under a different ANDROID_ID, the stored unlocked state comes back locked.
        assertTrue(packs.getPack(12).isEnabled());
    }
}
