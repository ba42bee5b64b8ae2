/*
 * Robolectric tests of the result pager that appears in R.id.result_container after a shot and
 * from the gallery thumbnail. frame builds a two-colour bitmap and hands it to applyFilter.
 * awaitSaved polls ImageListStorage for one more path, then pumps the main looper until the pager
 * shows it when one is due. shoot and record combine these steps and are also used by the gallery
 * test. The tests check paths, page counts, button visibility and the intents the buttons start.
 */
package com.ixlevia.cameraplus.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.components.PageFragment;
import com.ixlevia.cameraplus.visual.components.PreviewBottomSheetFragment;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.ImageListStorage;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.visual.activities.StickerChooserActivity;
import com.ixlevia.photostudio.visual.activities.TextEditorActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Vector;

/**
 * The result pager: after a shot, and from the gallery thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewBottomSheetFragmentTest {

    /**
     * Waits until the camera screen has saved one more picture, and for what it then posts.
     */
    static String awaitSaved(CameraActivity camera, int before) {
        // One ten-second deadline shared by both waiting loops.
        long end = System.currentTimeMillis() + 10000;
        // The list file is rewritten whole, so it is read until it holds one more.
        while (ImageListStorage.getFiles(camera).length() != before + 1 && System.currentTimeMillis() < end) {
            SystemClock.sleep(20);
        }
        // Entry 0 is taken as the newest saved path.
        String path = ImageListStorage.getFiles(camera).optString(0);
        // The pager opens on it without quick saving, or in place of a pager already open.
        boolean pagerOpens = !ScreensTestSupport.settings().isCachedTrue("QUICK_SAVING_V2") || camera.isReady();
        // do-while, so the looper is pumped at least once even when no pager is awaited, letting
        // the posted work after a save run.
        do {
            SystemClock.sleep(50);
            ScreensTestSupport.idle();
        } while (pagerOpens && (pager(camera) == null || !path.equals(pager(camera).getCurrentPath()))
                && System.currentTimeMillis() < end);
        return path;
    }

    /**
     * A frame from the viewfinder, saved by the camera screen.
     */
    static String shoot(CameraActivity camera) {
        // Top and bottom share one colour, so the frame is uniform.
        return shoot(camera, Color.rgb(40, 120, 200), Color.rgb(40, 120, 200));
    }

    /**
     * A frame of two colours, top and bottom half, saved by the camera screen.
     */
    static String shoot(CameraActivity camera, int top, int bottom) {
        // Counted before the frame is applied, so awaitSaved can tell when the new entry lands.
        int before = ImageListStorage.getFiles(camera).length();
        frame(camera, top, bottom);
        return awaitSaved(camera, before);
    }

    /**
     * A video the viewfinder has recorded, handed to the camera screen and saved by it. Returns
     * its path.
     */
    static String record(CameraActivity camera) throws IOException {
        int before = ImageListStorage.getFiles(camera).length();
        File video = new File(camera.getExternalFilesDir(null), "clip.mp4");
        // An empty file is enough: only its path is handed to the camera screen.
        video.createNewFile();
        camera.setSource(video.getAbsolutePath());
        // The listed path is not used here; the caller gets the file's own path.
        awaitSaved(camera, before);
        return video.getAbsolutePath();
    }

    /**
     * What the viewfinder hands the camera screen when it has captured a frame.
     */
    static void frame(CameraActivity camera) {
        frame(camera, Color.rgb(40, 120, 200), Color.rgb(40, 120, 200));
    }

    private static void frame(CameraActivity camera, int top, int bottom) {
        // Waits for the screen's templates before the frame is processed.
        ScreensTestSupport.waitForTemplates();
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(top);
        Canvas canvas = new Canvas(frame);
        // The clip limits drawColor to rows 240 to 479, so the top half keeps the erase colour.
        canvas.clipRect(0, 240, 640, 480);
        canvas.drawColor(bottom);
        camera.initialize();
        camera.applyFilter(frame, false, false, false);
    }

    static PreviewBottomSheetFragment pager(CameraActivity camera) {
        // Null while no pager fragment is in the container; awaitSaved's loop relies on that.
        return (PreviewBottomSheetFragment) camera.getSupportFragmentManager().findFragmentById(R.id.result_container);
    }

    private static int pageCount(CameraActivity camera) {
        return ((ViewPager) camera.findViewById(R.id.result_pager)).getAdapter().getCount();
    }

    private static ShadowActivity.IntentForResult click(CameraActivity camera, int buttonId) {
        pager(camera).getView().findViewById(buttonId).performClick();
        // Takes the next activity started for a result, or null when the button started none; the
        // edit click ignores it.
        return shadowOf(camera).getNextStartedActivityForResult();
    }

    @Test
    public void withoutQuickSavingAShotOpensThePagerOnItAndDeleteClosesIt() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        // Quick saving off, so the pager opens right after the shot.
        ScreensTestSupport.settings().putBoolean("QUICK_SAVING_V2", false);
        String path = shoot(camera);
        assertTrue(new File(path).length() > 0);
        assertNotNull(((ImageView) camera.findViewById(R.id.gallery_thumbnail)).getDrawable());

        assertEquals(path, pager(camera).getCurrentPath());
        assertEquals(1, pageCount(camera));
        ImageView page = pager(camera).getView().findViewById(R.id.image_view);
        // The page shows the very bitmap held in CameraApplication.sourceBitmap, not a copy
        // decoded from the file.
        assertSame(CameraApplication.sourceBitmap, ((BitmapDrawable) page.getDrawable()).getBitmap());

        // A tap on the picture hides the bars.
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point make a tap; idling 500 ms lets the delayed
        // handling of the tap run.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, pager(camera).getView().findViewById(R.id.additional_buttons_layout).getVisibility());

        // Another tap brings them back.
        page.dispatchTouchEvent(MotionEvent.obtain(now + 600, now + 600, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now + 600, now + 650, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View delete = pager(camera).getView().findViewById(R.id.button_delete);
        assertTrue(delete.isShown());
        delete.performClick();
        ScreensTestSupport.idle();
        // Deleting the only picture empties the list, removes the file, closes the pager and
        // leaves the camera usable.
        assertEquals(0, ImageListStorage.getFiles(camera).length());
        assertFalse(new File(path).exists());
        assertFalse(camera.isReady());
        assertTrue(camera.isEnabled());
    }

    @Test
    public void theGalleryThumbnailPagesThroughThePicturesAndItsButtonsWork() throws Exception {
        CameraActivity camera = ScreensTestSupport.startCamera();
        String first = shoot(camera);
        String second = shoot(camera);
        // Quick saving is on by default, so the shots open no pager.
        assertFalse(camera.isReady());

        camera.findViewById(R.id.gallery_thumbnail).performClick();
        ScreensTestSupport.idle();
        assertEquals(2, pageCount(camera));
        // The pager opens on the newest picture.
        assertEquals(second, pager(camera).getCurrentPath());

        Intent share = click(camera, R.id.button_share).intent;
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The picture goes with it.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Equal sizes show that the shared Uri opens the saved picture itself.
        assertEquals(new File(second).length(), camera.getContentResolver().openFileDescriptor(stream, "r").getStatSize());

        // Without the photo editor installed, edit offers its market page.
        click(camera, R.id.button_edit);
        // The edit button opened a dialog; its positive button starts the market intent checked
        // next.
        AlertDialog install = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreensTestSupport.idle();
        assertTrue(shadowOf(camera).getNextStartedActivity().getDataString().startsWith("market://details?id="));

        ShadowActivity.IntentForResult text = click(camera, R.id.button_text);
        assertEquals(TextEditorActivity.class.getName(), text.intent.getComponent().getClassName());
        // The text and sticker editors start with distinct request codes, 10004 and 10003, so
        // their results can be told apart.
        assertEquals(10004, text.requestCode);

        ShadowActivity.IntentForResult sticker = click(camera, R.id.button_sticker);
        assertEquals(StickerChooserActivity.class.getName(), sticker.intent.getComponent().getClassName());
        assertEquals(10003, sticker.requestCode);
        // The sticker button first puts the current picture into PhotoHolder.
        assertEquals(second, PhotoHolder.getInstance().getPhoto(false).getFilePath());
        // The sticker editor hands its sticker to the operations manager.
        Vector<SvgCookies> stickers = new Vector<>();
        SvgCookies cookie = new SvgCookies(6, Color.BLACK, Color.BLUE);
        cookie.setResId(R.raw.st13);
        stickers.add(cookie);
        // The sticker operation is queued before the result arrives, so the returned result has
        // something to apply.
        ServiceLocator.getOperationsManager().addOperation(new Operation(25, new StickerOperationCookie(stickers, false)), null);
        shadowOf(camera).receiveResult(sticker.intent, Activity.RESULT_OK, null);
        // Two pictures were listed, so the result saves a third, new one, and the pager moves to
        // it.
        String edited = awaitSaved(camera, 2);
        assertNotEquals(second, edited);
        assertEquals(edited, pager(camera).getCurrentPath());
        assertEquals(3, pageCount(camera));

        // Swiping to the first picture and deleting it leaves the other two.
        ((ViewPager) camera.findViewById(R.id.result_pager)).setCurrentItem(2);
        ScreensTestSupport.idle();
        assertEquals(first, pager(camera).getCurrentPath());
        pager(camera).getView().findViewById(R.id.button_delete).performClick();
        ScreensTestSupport.idle();
        JSONArray files = ImageListStorage.getFiles(camera);
        assertEquals(2, files.length());
        assertEquals(2, pageCount(camera));
        // Pages are left, so the pager stays open, which isReady reports.
        assertTrue(camera.isReady());
    }

    @Test
    public void thePagerOverFourPicturesDrawsAndShowsTheCurrentPicture() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        // Each shot gets its own top and bottom colours, so a drawn page shows which picture it
        // holds.
        int[][] colours = {{Color.RED, Color.BLUE}, {Color.GREEN, Color.MAGENTA},
                {Color.YELLOW, Color.rgb(128, 0, 255)}, {Color.CYAN, Color.rgb(255, 128, 0)}};
        for (int[] pair : colours) {
            shoot(camera, pair[0], pair[1]);
        }
        camera.findViewById(R.id.gallery_thumbnail).performClick();
        // The pager holds all four pages; each loads a first picture, then the full-size one.
        long end = System.currentTimeMillis() + 10000;
        // Eight logs: four pages, each logging a first picture and then the full-size one.
        while (ShadowLog.getLogs().stream().filter(log -> log.msg.contains("bitmap ready")).count() < 8
                && System.currentTimeMillis() < end) {
            SystemClock.sleep(20);
            ScreensTestSupport.idle();
        }
        ScreensTestSupport.idle();
        // The next frame draws every page the pager holds.
        CameraFixture.drawn(camera.getWindow().getDecorView());

        // Finds the page whose path is the pager's current one.
        PageFragment current = null;
        for (Fragment page : pager(camera).getChildFragmentManager().getFragments()) {
            if (((PageFragment) page).getPath().equals(pager(camera).getCurrentPath())) {
                current = (PageFragment) page;
            }
        }
        Bitmap shown = CameraFixture.drawn(current.getImageView());
        for (int[] pair : colours) {
            // Only the last shot's colours may appear, as the pager opens on the newest; pairs are
            // compared by reference.
            boolean own = pair == colours[3];
            assertEquals(own, shows(shown, pair[0]));
            assertEquals(own, shows(shown, pair[1]));
        }
        // Then the full-size picture takes the place of the first, smaller one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the delay the drawable is the full-size ARGB_8888 picture.
        assertEquals(Bitmap.Config.ARGB_8888, ((BitmapDrawable) current.getImageView().getDrawable()).getBitmap().getConfig());
    }

    /**
     * Whether the picture has a stretch of pixels near the colour.
     */
    private static boolean shows(Bitmap picture, int colour) {
        // Samples every fourth pixel in both directions.
        int near = 0;
        for (int y = 0; y < picture.getHeight(); y += 4) {
            for (int x = 0; x < picture.getWidth(); x += 4) {
                int pixel = picture.getPixel(x, y);
                // Near means the three channel differences sum below 48, such as 15 each for a
                // total of 45.
                if (Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
                        + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 48) {
                    near++;
                }
            }
        }
        // More than 100 near samples are needed; on a 400 by 400 view that is over 1% of its
        // 10,000 samples.
        return near > 100;
    }

    @Test
    public void backClosesThePagerJustAfterItsPageHasLoadedThePicture() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        shoot(camera);
        camera.findViewById(R.id.gallery_thumbnail).performClick();
        // The main thread runs a task at a time until the page has its full-size picture, and the
        // pager is closed before the next draw.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // One task at a time until the full-size picture is logged, so back lands right after the
        // load, before any later task.
        while (ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("original bitmap ready"))
                && System.currentTimeMillis() < end) {
            SystemClock.sleep(10);
            looper.runOneTask();
        }
        camera.onBackPressed();
        // Capped at 1000 tasks, so work that keeps posting more fails the idle check instead of
        // hanging the test.
        for (int task = 0; task < 1000 && !looper.isIdle(); task++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
        // Back closed the pager.
        assertFalse(camera.isReady());
    }

    @Test
    public void swipingFromAPictureToAVideoGivesTheVideoItsButtons() throws Exception {
        CameraActivity camera = ScreensTestSupport.startCamera();
        // Video first, then a picture: the pager opens on the picture at item 0, with the video at
        // item 1.
        String video = record(camera);
        shoot(camera);
        camera.findViewById(R.id.gallery_thumbnail).performClick();
        ScreensTestSupport.idle();
        View sheet = pager(camera).getView();
        // A picture page shows the text button.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.button_text).getVisibility());

        ((ViewPager) camera.findViewById(R.id.result_pager)).setCurrentItem(1);
        ScreensTestSupport.idle();
        assertEquals(video, pager(camera).getCurrentPath());
        assertEquals(View.GONE, sheet.findViewById(R.id.button_text).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.button_sticker).getVisibility());
    }

    @Test
    public void aRecordedVideoPlaysInThePagerWithoutTheTextAndStickerButtons() throws Exception {
        CameraActivity camera = ScreensTestSupport.startCamera();
        // Quick saving off, so the pager opens on the video at once.
        ScreensTestSupport.settings().putBoolean("QUICK_SAVING_V2", false);
        String video = record(camera);
        assertEquals(video, pager(camera).getCurrentPath());
        View sheet = pager(camera).getView();
        assertEquals(View.GONE, sheet.findViewById(R.id.button_text).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.button_sticker).getVisibility());
        // The pager shows the page: the video starts.
        pager(camera).getChildFragmentManager().getFragments().get(0).setUserVisibleHint(true);
        VideoView player = sheet.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The shadow records the path the player was given.
        assertEquals(video, shadowOf(player).getVideoPath());
    }
}
