/*
 * Exercises the details dialog opened from the result pager's menu. Each test saves a file through
 * the PreviewBottomSheetFragmentTest helpers, opens the pager with the gallery thumbnail and
 * clicks menu_details; details() finds the dialog by its class name. Each value shown is compared
 * with what ExifInterface, BitmapFactory or File read from the same file. A row without a value is
 * hidden through the row that contains its text view.
 */
package com.ixlevia.cameraplus.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.utils.ImageFileUtils;
import com.ixlevia.photostudio.utils.ImageListStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The file details of the picture the result pager shows (the toolbar's Details item).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifDetailsDialogTest {

    /**
     * Clicks the menu item on the activity's shadow, drains the looper and returns the dialog of
     * the fragment tagged with ExifDetailsDialog's simple name.
     */
    private static Dialog details(CameraActivity camera) {
        shadowOf(camera).clickMenuItem(R.id.menu_details);
        ScreensTestSupport.idle();
        return ((DialogFragment) camera.getSupportFragmentManager()
                .findFragmentByTag(ExifDetailsDialog.class.getSimpleName())).getDialog();
    }

    /**
     * Reads the text shown by a text view of the dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNamePathSizeDateOrientationAndPixelSize() throws Exception {
        CameraActivity camera = ScreensTestSupport.startCamera();
        String path = PreviewBottomSheetFragmentTest.shoot(camera);
        // Turned a quarter on its side, as a camera held upright writes it.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes rewrites the file in place, and this is done before the pager opens, so
        // the dialog reads the rotated tag.
        exif.saveAttributes();
        camera.findViewById(R.id.gallery_thumbnail).performClick();
        ScreensTestSupport.idle();

        Dialog dialog = details(camera);
        File file = new File(path);
        // The name is the file name without its ".jpg" extension.
        assertEquals(file.getName().replace(".jpg", ""), text(dialog, R.id.name));
        assertEquals(path, text(dialog, R.id.path));
        // The size is formatted by the same helper the expected value uses.
        assertEquals(ImageFileUtils.formatFileSize(file.length()), text(dialog, R.id.size));
        // The date is the file's EXIF DateTime and must not be empty, so the saved shot carries
        // that tag.
        assertEquals(new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME), text(dialog, R.id.date));
        assertFalse(text(dialog, R.id.date).isEmpty());
        // ORIENTATION_ROTATE_90 is shown as "90°".
        assertEquals("90°", text(dialog, R.id.orientation));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // The resolution is the stored pixel size as width x height; inJustDecodeBounds reads only
        // the size, without applying the rotation.
        assertEquals(bounds.outWidth + "x" + bounds.outHeight, text(dialog, R.id.resolution));
    }

    @Test
    public void rowsWithoutAValueAreHidden() throws Exception {
        CameraActivity camera = ScreensTestSupport.startCamera();
        // record leaves an empty clip.mp4, which has no EXIF, date or pixel size.
        PreviewBottomSheetFragmentTest.record(camera);
        camera.findViewById(R.id.gallery_thumbnail).performClick();
        ScreensTestSupport.idle();

        Dialog dialog = details(camera);
        // The name is the file name without ".mp4"; the empty file's size is "0 B".
        assertEquals("clip", text(dialog, R.id.name));
        assertEquals("0 B", text(dialog, R.id.size));
        // Each hidden row is the parent of its text view, and it is GONE.
        assertEquals(View.GONE, ((View) dialog.findViewById(R.id.orientation).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) dialog.findViewById(R.id.date).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) dialog.findViewById(R.id.resolution).getParent()).getVisibility());
    }

    @Test
    public void aPhotoWithoutExtensionInAFolderWithADotShowsItsDetails() throws Exception {
        CameraActivity camera = ScreensTestSupport.startCamera();
        String shot = PreviewBottomSheetFragmentTest.shoot(camera);
        // The same photo, kept without an extension in a folder whose name has a dot.
        File photo = new File(camera.getExternalFilesDir("trip.2024"), "IMG_0001");
        Files.copy(new File(shot).toPath(), photo.toPath());
        // The list length is taken before the hand-over, so awaitSaved can tell when it grows by
        // one.
        int before = ImageListStorage.getFiles(camera).length();
        // The copied photo is handed to the camera screen, which saves it into the list as it does
        // a recorded file.
        camera.setSource(photo.getPath());
        PreviewBottomSheetFragmentTest.awaitSaved(camera, before);
        camera.findViewById(R.id.gallery_thumbnail).performClick();
        ScreensTestSupport.idle();

        Dialog dialog = details(camera);
        // There is no dot after the last separator, so no name is shown.
        assertEquals("", text(dialog, R.id.name));
        assertEquals(photo.getPath(), text(dialog, R.id.path));
        // Path and size still come from the file itself.
        assertEquals(ImageFileUtils.formatFileSize(photo.length()), text(dialog, R.id.size));
    }
}
