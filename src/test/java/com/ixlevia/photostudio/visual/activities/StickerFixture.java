/*
 * Shared helpers for Robolectric screen tests. They wait out the Application's background start-up
 * work, put a sticker pack on disk and in the store registry as a download would, and save a blank
 * photo as the selected one. They also find views on an open screen. Call awaitStartup before
 * anything that reads the catalog. Every wait runs the paused main looper, so callbacks posted by
 * background work reach the test thread.
 */
package com.ixlevia.photostudio.visual.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.CameraFixture;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.PackInstallHandler;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;
import com.ixlevia.photostudio.visual.dialogs.StickersDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Start-up waits, a pack installed as a finished download leaves it, and the caller's photo. */
final class StickerFixture {
    /**
     * A 100 by 100 SVG with one black triangle path, written as the content of every sticker file
     * that install creates.
     */
    static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\">"
            + "<path d=\"M10 10 L90 10 L90 90 Z\" fill=\"#000000\"/></svg>";

    /** Waits for the Application's background loads: the catalog sync, the cliparts, the installer. */
    static void awaitStartup() throws Exception {
        CameraFixture.renewFileProvider();
        // Submits an empty task and blocks on it for at most 10 seconds; get throws
        // TimeoutException if the executor does not reach it in time.
        ServiceLocator.getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Polls until no live thread's class name starts with ClipartPackManager$ or
        // CameraApplication$, so threads of their nested or anonymous classes must have ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive()
                && (t.getClass().getName().startsWith(ClipartPackManager.class.getName() + "$")
                || t.getClass().getName().startsWith(CameraApplication.class.getName() + "$"))));
    }

    /**
     * Polls done every 20 ms for up to 10 seconds and runs the main looper between polls, so
     * main-thread work can make done true; past the deadline it throws AssertionError.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more pass after done holds, so callbacks posted just before it turned true still
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What PackDownloader leaves behind: the pack's files, the installed flag, the install step. */
    static void install(int packId) throws Exception {
        Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
        // The pack's directory under the data dir, named after the pack; each sticker name from
        // the registry becomes one file in it.
        String dir = FileIOTools.createDirectoryForPack(FileIOTools.getDataDir(ServiceLocator.getContext()), pack.getName());
        for (String name : ServiceLocator.getStoreRegistry().getPackStickerNames(packId)) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(SVG.getBytes("UTF-8"));
            }
        }
        // The files and the stored installed flag are both in place before onFileDone is called.
        pack.setInstalled(true);
        ServiceLocator.getStoreRegistry().updatePack(pack);
        new PackInstallHandler().onFileDone(packId);
    }

    /** The blank photo WaterMarkActivity and the result pager hand to the sticker screens. */
    static void selectPhoto() throws Exception {
        // Storage was granted when the camera asked for its permissions at start.
        shadowOf((Application) ServiceLocator.getContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        PhotoPath path = FileIOTools.save2TempFile(bitmap, null, true);
        // The path and Uri go under SELECTED_PATH and SELECTED_URI and also into PhotoHolder, so
        // both places name the same temp file.
        ServiceLocator.getResourceLoader().putString("SELECTED_PATH", path.getPath());
        ServiceLocator.getResourceLoader().putString("SELECTED_URI", path.getUri());
        PhotoHolder.getInstance().setPhoto(Photo.create(path.getPath(), path.getUri(), ServiceLocator.getContext().getContentResolver()));
        // Runs after setPhoto, on the photo just set.
        PhotoHolder.getInstance().loadSmallCopyPhoto();
    }

    /**
     * Depth-first: the root, then each child in index order. Matches are appended to the caller's
     * list, which is returned.
     */
    static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    /** The store card of a pack on a screen. */
    static AddOnsListElement packCard(Activity activity, int packId) {
        // Scans only the activity's window, not separate dialog windows; returns the first
        // matching card in tree order, or null when none matches.
        for (AddOnsListElement card : find(activity.getWindow().getDecorView(), AddOnsListElement.class, new ArrayList<>()))
            if (card.getPack().getSize() == packId) return card;
        return null;
    }

    /** The sticker grid of the open StickersDialog. */
    static RecyclerView stickerGrid(FragmentActivity activity) {
        // Precondition: a dialog is added under the tag StickersFragment; otherwise dialog is null
        // and the getView call throws NullPointerException.
        StickersDialog dialog = (StickersDialog) activity.getSupportFragmentManager().findFragmentByTag("StickersFragment");
        return dialog.getView().findViewById(com.ixlevia.resources.R.id.stickers_recycler_view);
    }

    static void idle() {
        // Runs every task already due on the paused main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StickerFixture() {
    }
}
