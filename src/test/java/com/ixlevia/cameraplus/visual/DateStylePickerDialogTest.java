/*
 * Exercises the date-stamp style dialog. Choosing a style and pressing Done saves it, and Cancel
 * leaves the saved style as it was. openDialog clicks the date button, drains the main looper and
 * finds the dialog fragment by its class's simple name. Saving style 9 leaves the application with
 * an svgDecoder, and saving style 4 clears it.
 */
package com.ixlevia.cameraplus.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.components.DateStylePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The date-stamp style dialog, opened by the camera screen's date button.
 */
@RunWith(RobolectricTestRunner.class)
public class DateStylePickerDialogTest {

    /**
     * The fragment is looked up by the tag it was shown with; if the dialog never opened, the
     * lookup is null and getDialog throws.
     */
    private static Dialog openDialog(CameraActivity camera) {
        camera.findViewById(R.id.date_button).performClick();
        ScreensTestSupport.idle();
        DialogFragment fragment = (DialogFragment) camera.getSupportFragmentManager()
                .findFragmentByTag(DateStylePickerDialog.class.getSimpleName());
        return fragment.getDialog();
    }

    @Test
    public void aStickerStyleIsSavedAndItsStickerGoesToTheApplication() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        Dialog dialog = openDialog(camera);
        ViewGroup items = dialog.findViewById(R.id.container);
        // There are fourteen style items, and their child index is the style number stored.
        assertEquals(14, items.getChildCount());
        for (int style = 8; style < 14; style++) {
            // Each month and season sticker is drawn from its asset.
            assertNotNull(((ImageView) items.getChildAt(style).findViewById(R.id.sticker)).getDrawable());
        }

        // Style 9 is selected and confirmed.
        items.getChildAt(9).performClick();
        dialog.findViewById(R.id.done_btn).performClick();
        assertEquals(9, DateStylePickerDialog.getDateStyle());
        // Saving a sticker style sets the application's svgDecoder field.
        assertNotNull(ReflectionHelpers.getField(CameraApplication.getInstance(), "svgDecoder"));

        dialog = openDialog(camera);
        items = dialog.findViewById(R.id.container);
        // Style 4 is selected but cancelled, so 9 stays.
        items.getChildAt(4).performClick();
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertEquals(9, DateStylePickerDialog.getDateStyle());

        dialog = openDialog(camera);
        // Style 4 is confirmed this time: the style is replaced and the decoder field goes back to
        // null.
        dialog.<ViewGroup>findViewById(R.id.container).getChildAt(4).performClick();
        dialog.findViewById(R.id.done_btn).performClick();
        assertEquals(4, DateStylePickerDialog.getDateStyle());
        assertNull(ReflectionHelpers.getField(CameraApplication.getInstance(), "svgDecoder"));
    }
}
