/*
 * Exercises OperationProcessor on a real decoded photo with native graphics. holdPhoto writes a
 * two-coloured JPEG with a chosen EXIF orientation, places it in PhotoHolder and resets the
 * operations manager. Tests then queue operations such as the sticker and run the processor
 * through process. Colours are checked with near, because JPEG compression shifts pixel values
 * slightly. The first test drives the whole path from the camera screen's editor result to a saved
 * file; the others check rotation order and the case where no processing is needed.
 */
package com.ixlevia.cameraplus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.media.ExifInterface;

import com.google.gson.Gson;
import com.ixlevia.cameraplus.StartProgram;
import com.ixlevia.cameraplus.visual.CameraFixture;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.visual.activities.StickerChooserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The editor's operations applied to a photo at full size by OperationProcessor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OperationProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds an 800x600 JPEG, left half red and right half green, with the EXIF orientation given,
     * as the photo the editors work on.
     */
    static void holdPhoto(File file, int orientation) throws Exception {
        // The halves differ in colour, so each turn can be told apart by where the red half lands.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        new Canvas(bitmap).drawRect(400, 0, 800, 600, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The tag is added to the finished JPEG, so the stored pixels stay unturned and only the
        // EXIF data asks for the turn.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        PhotoHolder.getInstance().setPhoto(Photo.create(file.getPath(), "", RuntimeEnvironment.getApplication().getContentResolver()));
        // The held photo is fetched once and the operations manager reset with no bitmap, so no
        // operations are left over from an earlier case.
        PhotoHolder.getInstance().getPhoto(true);
        ServiceLocator.getOperationsManager().resetWithBitmap(null);
    }

    /** A blue square sticker in the top left quarter, as the sticker editor saves it. */
    static Operation sticker() {
        Vector<SvgCookies> cookies = new Vector<>();
        SvgCookies cookie = new SvgCookies(6, Color.BLACK, Color.BLUE);
        cookie.setResId(R.raw.st13);
        cookie.setDiff(2f);
        cookies.add(cookie);
        return new Operation(25, new StickerOperationCookie(cookies, false));
    }

    /**
     * Sums the absolute red, green and blue differences and accepts a total under 60; alpha is
     * ignored. For example, (230, 20, 10) against pure red gives 25 + 20 + 10 = 55, so it counts
     * as red.
     */
    static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 60;
    }

    private static int[] process() throws Exception {
        // A one-slot array lets the anonymous listener hand the pixels back, since a captured
        // local must be effectively final.
        final int[][] result = new int[1][];
        // Either callback counts the latch down, so the wait ends whichever way the processor
        // reports; when it reports a Bitmap, the slot stays null.
        final CountDownLatch done = new CountDownLatch(1);
        new OperationProcessor(new OperationProcessor.OperationListener() {
            public void onStart() {
            }

            public void onBitmapReady(Bitmap bitmap) {
                done.countDown();
            }

            public void onPixelsReady(int[] pixels) {
                result[0] = pixels;
                done.countDown();
            }
        }).start();
        // Fails the test instead of hanging if the processor never reports within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void resultPagerEditsAreAppliedToThePictureAndSaved() throws Exception {
        CameraFixture.addCameras();
        StartProgram.awaitStartUp();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Cleared so the poll below notices only the path written by this run.
        CameraApplication.imagePath = null;
        // The result pager holds the shot (turned by EXIF) and opens the sticker editor; the
        // editors hand a sticker and a yellow "W" at the bottom to the operations manager.
        holdPhoto(tmp.newFile("shot.jpg"), ExifInterface.ORIENTATION_ROTATE_90);
        Intent editor = new Intent(camera, StickerChooserActivity.class);
        // Opening the editor for a result records a request that receiveResult below can answer.
        camera.startActivityForResult(editor, 10003);
        ServiceLocator.getOperationsManager().addOperation(sticker(), (Bitmap) null);
        // The colour -256 is the ARGB int 0xFFFFFF00, opaque yellow; the position and size values
        // are fractions of the picture.
        TextCookie text = new Gson().fromJson("{'text':'W','fontSize':0.3,'cx':0.25,'cy':0.7,'width':0.5,"
                + "'linesCount':1,'color':-256}", TextCookie.class);
        ServiceLocator.getOperationsManager().addOperation(new Operation(18, new MultiTextCookie(text)), (Bitmap) null);
        // Answering the editor with RESULT_OK starts the processing and saving, and the file
        // appears later, hence the poll below.
        shadowOf(camera).receiveResult(editor, Activity.RESULT_OK, null);

        // Polls every 20 ms for up to 30 seconds; if time runs out, imagePath stays null and the
        // checks that follow fail.
        long end = System.currentTimeMillis() + 30000;
        while (CameraApplication.imagePath == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Bitmap saved = BitmapFactory.decodeFile(CameraApplication.imagePath);
        // The 90 degree turn makes the 800x600 shot 600 wide and 800 tall. A point (x, y) moves to
        // (599 - y, x), so the red half with x below 400 ends up with y below 400, at the top.
        assertEquals(600, saved.getWidth());
        assertEquals(800, saved.getHeight());
        assertTrue(near(saved.getPixel(500, 300), Color.RED));
        assertTrue(near(saved.getPixel(300, 500), Color.GREEN));
        // (150, 150) lies in the top left quarter where the sticker is drawn.
        assertTrue(near(saved.getPixel(150, 150), Color.BLUE));
        int yellow = 0;
        // Counts yellow pixels in rows 600 to 799, the lower part where the text is placed. More
        // than 1000 hits out of 120,000 shows the letter was drawn.
        for (int y = 600; y < 800; y++) {
            for (int x = 0; x < 600; x++) {
                yellow += near(saved.getPixel(x, y), Color.YELLOW) ? 1 : 0;
            }
        }
        assertTrue(yellow > 1000);
    }

    @Test
    public void exifRotationRunsFirstWithItsCode() throws Exception {
        StartProgram.awaitStartUp();
        // EXIF orientation, then where the red half ends up: top, bottom, right.
        int[][] cases = {{ExifInterface.ORIENTATION_ROTATE_90, 300, 100}, {ExifInterface.ORIENTATION_ROTATE_270, 300, 700},
                {ExifInterface.ORIENTATION_ROTATE_180, 600, 300}};
        // For ROTATE_90 the red half moves to the top, for ROTATE_270 to the bottom and for
        // ROTATE_180 to the right. The sampled points (300, 100), (300, 700) and (600, 300) each
        // lie inside it.
        for (int[] c : cases) {
            // Each case gets its own file, named by its orientation value, because
            // TemporaryFolder.newFile fails on a name that already exists.
            holdPhoto(tmp.newFile(c[0] + ".jpg"), c[0]);
            ServiceLocator.getOperationsManager().addOperation(sticker(), (Bitmap) null);

            int[] pixels = process();
            Photo photo = PhotoHolder.getInstance().getPhoto(false);
            // Only the half turn keeps the 800 pixel width; quarter turns make it 600.
            int width = c[0] == ExifInterface.ORIENTATION_ROTATE_180 ? 800 : 600;
            assertEquals(width, photo.getWidth());
            // pixels is row-major, so (x, y) sits at y * width + x. The sticker check reads (150,
            // 150) at width 600 and (200, 200) at width 800. That check compares exactly, because
            // the sticker is drawn on the decoded pixels and is never JPEG-compressed.
            assertTrue(near(pixels[c[2] * width + c[1]], Color.RED));
            // The sticker, added before the rotation, is drawn on the turned picture.
            assertEquals(Color.BLUE, pixels[width / 4 * width + width / 4]);
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void turnedPhotoHeldAtFullSizeWithoutEditsIsHandedBack() throws Exception {
        StartProgram.awaitStartUp();
        // The 960 pixel wide screen holds the whole turned picture, so no larger decode exists and
        // the automatic EXIF turn is the only queued operation.
        holdPhoto(tmp.newFile("held.jpg"), ExifInterface.ORIENTATION_ROTATE_90);

        // A null result means the processor answered through onBitmapReady, handing back the held
        // bitmap, instead of through onPixelsReady.
        assertNull(process());
        Bitmap shown = PhotoHolder.getInstance().getPhoto(false).getBitmap();
        assertTrue(shown.getHeight() > shown.getWidth());
        // Red at mid-width and a quarter of the way down shows the held bitmap was already turned,
        // with the red half on top.
        assertTrue(near(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4), Color.RED));
    }
}
