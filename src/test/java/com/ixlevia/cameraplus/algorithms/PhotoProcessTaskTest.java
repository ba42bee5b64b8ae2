package com.ixlevia.cameraplus.algorithms;

import static com.ixlevia.cameraplus.visual.CameraFixture.decode;
import static com.ixlevia.cameraplus.visual.CameraFixture.idle;
import static com.ixlevia.cameraplus.visual.CameraFixture.showSurface;
import static com.ixlevia.cameraplus.visual.CameraFixture.takePicture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.cameraplus.visual.CameraFixture;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * What becomes of the captured frame (CameraActivity.applyFilter, PhotoProcessTask): cut to the
 * picture format, turned upright, mirrored for the front camera, saved with its EXIF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoProcessTaskTest {
    private SettingsStore settings;

    @Before
    public void noWatermark() throws Exception {
        settings = CameraFixture.settings();
        settings.putString("RANDOM_UNIQUE_ID", "0");
    }

    /**
     * A landscape sensor frame, 400x300: a green band on the left 50 pixels, then a red top-left
     * quarter of the square that the 1:1 format keeps, the rest blue.
     */
    private static Bitmap frame() {
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        canvas.drawRect(0, 0, 50, 300, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(50, 0, 200, 150, paint);
        return frame;
    }

    private static boolean isRed(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    private CameraActivity startSquare() throws Exception {
        settings.putString("PICTURE_FORMAT", "2");
        CameraActivity activity = CameraFixture.start();
        showSurface(activity);
        return activity;
    }

    @Test
    public void squareFormatCutsTheFrameAndTurnsItUpright() throws Exception {
        Bitmap picture = decode(takePicture(startSquare(), frame()));

        assertEquals(300, picture.getWidth());
        assertEquals(300, picture.getHeight());
        // The back sensor is at 90 degrees: the kept square's top-left quarter ends at the top
        // right, up to the top edge (the green band is cut off).
        assertTrue(isRed(picture, 225, 75) && isRed(picture, 200, 2));
        assertTrue(!isRed(picture, 75, 75) && !isRed(picture, 225, 225) && !isRed(picture, 75, 225));
    }

    @Test
    public void frontCameraPicturesAreMirroredUnlessFlipIsSet() throws Exception {
        CameraActivity activity = startSquare();
        activity.findViewById(R.id.switch_camera_button).performClick();
        idle();

        // The front sensor is at 270 degrees: the quarter turns to the bottom left, and the mirror
        // moves it to the bottom right, as the preview shows it.
        Bitmap picture = decode(takePicture(activity, frame()));
        assertTrue(isRed(picture, 225, 225) && !isRed(picture, 75, 225));

        settings.putString("FLIP_HORIZONTALY", "1");
        picture = decode(takePicture(activity, frame()));
        assertTrue(isRed(picture, 75, 225) && !isRed(picture, 225, 225));
    }

    @Test
    public void exifTellsTheDeviceTurnAndTheLocation() throws Exception {
        CameraFixture.locate(48.8584, -2.2945);
        settings.putString("ROATATE_ANGLE", "90");
        CameraActivity activity = CameraFixture.start();
        showSurface(activity);

        ExifInterface exif = new ExifInterface(takePicture(activity, frame()));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertArrayEquals(new float[] {48.8584f, -2.2945f}, latLong, 0.001f);
    }

    @Test
    public void aChosenDocumentThatCannotBeOpenedIsNotReportedAsSaved() throws Exception {
        CameraActivity activity = CameraFixture.start();
        showSurface(activity);
        // One picture saved as usual first.
        takePicture(activity, frame());

        // Then the pictures go to a document of the media store that is gone.
        settings.putString("EXTERNAL_PATH", "content://media/external/images/media/404");
        PhotoProcessTask task = new PhotoProcessTask(activity, frame(), 400, 300, 0, new int[6], 95, null, 0, null);
        try {
            fail("reported as saved to " + task.processBitmap(frame(), false, true, 0));
        } catch (FileNotFoundException expected) {
        }
    }

    /** The media store, holding one picture in a file. */
    public static class MediaProvider extends ContentProvider {
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aDocumentChosenForThePicturesHoldsTheLastOneAlone() throws Exception {
        CameraActivity activity = CameraFixture.start();
        MediaProvider.picture = new File(activity.getCacheDir(), "chosen.jpg");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        settings.putString("EXTERNAL_PATH", "content://media/external/images/media/7");

        PhotoProcessTask task = new PhotoProcessTask(activity, frame(), 400, 300, 0, new int[6], 95, null, 0, null);
        task.processBitmap(frame(), false, true, 0);
        task.processBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), false, true, 0);
        Bitmap saved = BitmapFactory.decodeFile(MediaProvider.picture.getPath());
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
    }
}
