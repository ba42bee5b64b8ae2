/*
 * Drives the add-on store screen against a PackServer serving files from a temporary folder. It
 * checks each pack's state on screen as well as in the registry, the file system and the clipart
 * manager. Set-up waits for start-up work, points the content host setting at the server and
 * registers a Recorder on the default EventBus, and tear-down undoes this. Downloads finish off
 * the test's thread, so tests wait with PackFixtures.await, which also idles the main looper.
 */
package com.ixlevia.photostudio.packs;

import static com.ixlevia.photostudio.packs.PackFixtures.await;
import static com.ixlevia.photostudio.packs.PackFixtures.card;
import static com.ixlevia.photostudio.packs.PackFixtures.openStore;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.data.StickerCookieExt;
import com.ixlevia.cameraplus.utils.TemplateCookieStore;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.photostudio.sources.ContentHost;
import com.ixlevia.photostudio.sources.SectionSource;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.StringUtils;
import com.ixlevia.photostudio.utils.packs.AddOnInstaller;
import com.ixlevia.photostudio.visual.activities.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import example.content.PackServer;

/** The add-on store: browsing, downloading and uninstalling packs, served by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AddOnsStoreTest {
    /**
     * Files served for download live here and are deleted after each test.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private PackServer server;
    private ActivityController<AddOnsSwipeyTabsActivity> store;
    private final PackFixtures.Recorder recorder = new PackFixtures.Recorder();

    @Before
    public void setUp() throws Exception {
        // Start-up threads keep running after the application is created; waiting first keeps
        // their work out of the test.
        PackFixtures.awaitStartup();
        server = new PackServer(served.getRoot(), 0);
        // The app takes its content host from this setting, so packs are fetched from the server
        // above.
        ServiceLocator.getResourceLoader().putString(ContentHost.SETTING, server.getBaseUrl());
        // The recorder is registered before any click so the first event is caught; the default
        // bus is shared by the whole process, so tearDown unregisters it.
        EventBus.getDefault().register(recorder);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(recorder);
        if (store != null) {
            // Only tests that opened the store have a controller to wind down.
            store.pause().stop().destroy();
        }
        server.stop();
    }

    private static String dir(Pack pack) throws Exception {
        return FileIOTools.getDataDir(ServiceLocator.getContext()) + File.separator + pack.getName() + File.separator;
    }

    @Test
    public void storeListsEachTypeOnItsTabWithPackState() throws Exception {
        // Marked installed before the store opens, so its card is built in that state.
        ServiceLocator.getStoreRegistry().getPack(12).setInstalled(true);
        store = openStore(100);
        AddOnsSwipeyTabsActivity activity = store.get();

        TabLayout tabs = activity.findViewById(R.id.add_ons_tabs);
        // Pack type 100 opens the store on the stickers tab, one of four.
        assertEquals(4, tabs.getTabCount());
        assertEquals(activity.getString(R.string.stickers), tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        // The shown page holds one card per id that getCategoryIds(4) returns.
        assertEquals(ServiceLocator.getStoreRegistry().getCategoryIds(4).length,
                PackFixtures.currentPage(activity).getAdapter().getItemCount());

        AddOnsListElement installed = card(activity, 12);
        AddOnsListElement locked = card(activity, 49);
        assertEquals(StringUtils.capitalize(ServiceLocator.getStoreRegistry().getPackName(49)),
                ((TextView) locked.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock).getVisibility());
        assertEquals("TAG_DOWNLOAD", locked.findViewById(R.id.button).getTag());
        assertEquals(View.GONE, installed.findViewById(R.id.lock).getVisibility());
        assertEquals("TAG_DELETE", installed.findViewById(R.id.button).getTag());
    }

    @Test
    public void downloadInstallsTheDecipheredFilesAndTheStickers() throws Exception {
        // The served body is built from the pack's own descriptor, so the installed files can be
        // checked one by one below.
        byte[][] files = PackFixtures.packFiles(157);
        PackFixtures.servePack(served.getRoot(), 157, files);
        store = openStore(100);
        AddOnsSwipeyTabsActivity activity = store.get();

        card(activity, 157).findViewById(R.id.button).performClick();
        await(() -> recorder.ended(157));

        List<Integer> states = new ArrayList<>();
        int progress = 0;
        // A successful download must start with state 1, never post 4, and end with 3. Its
        // progress, carried on state-2 events, must never go back and must reach 100.
        for (DownloadEvent event : recorder.events) {
            states.add(event.getState());
            if (event.getState() == 2) {
                assertTrue(event.getProgress() >= progress);
                progress = event.getProgress();
            }
        }
        assertEquals(1, (int) states.get(0));
        assertEquals(3, (int) states.get(states.size() - 1));
        assertFalse(states.contains(4));
        assertEquals(100, progress);
        // Installing posts a NamedResource named after the stickers section before any other.
        assertEquals(SectionSource.stickersTitle, recorder.ready.get(0));

        Pack pack = ServiceLocator.getStoreRegistry().getPack(157);
        assertTrue(pack.isDownloading());
        String[] names = ServiceLocator.getStoreRegistry().getPackStickerNames(157);
        for (int i = 0; i < names.length; i++) {
            // Each installed file must equal its bytes from before enciphering, which shows the
            // body was both deciphered and split at the right places.
            assertArrayEquals(files[i], Files.readAllBytes(new File(dir(pack) + names[i]).toPath()));
        }
        List<Clipart> stickers = ClipartPackManager.getInstance().getPackCliparts(157);
        assertEquals(names.length, stickers.size());
        assertTrue(new File(stickers.get(0).getFullPath()).isFile());
        assertEquals("TAG_DELETE", card(activity, 157).findViewById(R.id.button).getTag());

        activity.finish();
        assertEquals(157, shadowOf(activity).getResultIntent().getIntExtra("LAST_DOWNLOADED_PACK_ID", -1));
    }

    @Test
    public void failedDownloadLeavesThePackOutAndSaysSo() throws Exception {
        store = openStore(100);
        AddOnsSwipeyTabsActivity activity = store.get();

        // Nothing was served for pack 160, so its download request is answered with 404.
        card(activity, 160).findViewById(R.id.button).performClick();
        await(() -> recorder.ended(160));

        // Event 0 is the start; event 1 carries the failure state and the HTTP status.
        assertEquals(4, recorder.events.get(1).getState());
        assertEquals(404, recorder.events.get(1).getError());
        assertFalse(ServiceLocator.getStoreRegistry().getPack(160).isDownloading());
        assertEquals("TAG_DOWNLOAD", card(activity, 160).findViewById(R.id.button).getTag());
        // The failure is reported in the dialog fragment tagged MessageDialog.
        TextView message = PackFixtures.dialog(activity, "MessageDialog").findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.some_download_error), message.getText().toString());
    }

    @Test
    public void uninstallRemovesFilesStickersAndTheirTemplates() throws Exception {
        PackFixtures.servePack(served.getRoot(), 157, PackFixtures.packFiles(157));
        Pack pack = ServiceLocator.getStoreRegistry().getPack(157);
        // Installs straight through the installer, without the screen, so the uninstall starts
        // from a filled pack folder and clipart list.
        AddOnInstaller.getInstance().notifyInstallStarted(pack);
        await(() -> recorder.ended(157));
        int sticker = ClipartPackManager.getInstance().getPackCliparts(157).get(0).getItemId();
        // A template built on one of the pack's stickers; the uninstall must remove it along with
        // the stickers.
        StickerCookieExt template = new StickerCookieExt(new SvgCookies(sticker));
        TemplateCookieStore.getInstance().addCookie(template);

        store = openStore(100);
        AddOnsSwipeyTabsActivity activity = store.get();
        // On an installed card the button asks for confirmation first; the positive button of
        // MessageDialog confirms.
        card(activity, 157).findViewById(R.id.button).performClick();
        ((AlertDialog) PackFixtures.dialog(activity, "MessageDialog")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The uninstall is done once the pack reports neither downloading nor uninstalling, the
        // only signal waited on.
        await(() -> !pack.isDownloading() && !pack.isUninstalling());

        assertFalse(new File(dir(pack)).exists());
        assertTrue(ClipartPackManager.getInstance().getPackCliparts(157).isEmpty());
        assertNull(TemplateCookieStore.getInstance().getCookie(template.getUniqueId()));
        assertTrue(ServiceLocator.getResourceLoader().isCachedTrue("PACKAGE_REMOVED"));
        assertEquals("TAG_DOWNLOAD", card(activity, 157).findViewById(R.id.button).getTag());
    }
}
