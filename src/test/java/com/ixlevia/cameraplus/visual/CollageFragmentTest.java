/*
 * Exercises the collage panel that the collage button opens. A tap on a timer stores that timer's
 * ordinal straight away. A tap on a format is kept only when a layout is tapped afterwards, and
 * that layout then becomes the collage manager's current template. The second test picks a
 * two-cell layout and feeds frames: the first frame only advances the collage to its next cell,
 * and the second completes it and saves a single picture whose shape is that of both cells side by
 * side.
 */
package com.ixlevia.cameraplus.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.components.CollageFragment;
import com.ixlevia.cameraplus.visual.components.CollageTemplateSelector;
import com.ixlevia.photostudio.utils.ImageListStorage;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The collage and timer panel, opened by the camera screen's collage button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageFragmentTest {

    @Test
    public void formatTimerAndLayoutAreChosenAndTheCameraShowsTheFrames() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        SettingsStore settings = ScreensTestSupport.settings();
        assertEquals(View.GONE, camera.findViewById(R.id.collage_visualizer).getVisibility());
        camera.findViewById(R.id.collage_button).performClick();
        ScreensTestSupport.idle();
        // isShowing reports the panel open.
        assertTrue(camera.isShowing());

        ViewGroup timers = camera.findViewById(R.id.collage_timers_container);
        // There is one child per TimerItem, in declaration order, so an ordinal serves as both the
        // child index and the stored value.
        assertEquals(CollageFragment.TimerItem.values().length, timers.getChildCount());
        timers.getChildAt(CollageFragment.TimerItem._10_S.ordinal()).performClick();
        assertEquals(CollageFragment.TimerItem._10_S.ordinal(), settings.getIntOrZero("COLLAGE_TIMER"));

        // The format is stored with the layout tapped next.
        ViewGroup formats = camera.findViewById(R.id.picture_format_container);
        formats.getChildAt(CollageFragment.PictureFormat._1_1.ordinal()).performClick();
        // The 1:1 tap has not reached the store yet: it still reports 9:16.
        assertEquals(CollageFragment.PictureFormat._9_16, CollageFragment.PictureFormat.fromSettings());
        GridView grid = camera.findViewById(R.id.collages_grid);
        // Layout position 3, with item id 3.
        grid.performItemClick(null, 3, 3);
        assertEquals(CollageFragment.PictureFormat._1_1, CollageFragment.PictureFormat.fromSettings());
        // Once the layout is chosen, the 1:1 format turns on square mode, and the template comes
        // from SQUARE_TEMPLATES at the stored index 3.
        assertTrue(camera.isSquareModeActive());
        assertEquals(3, settings.getIntOrZero("COLLAGE_TEMPLATE_INDEX"));
        assertSame(CollageTemplateSelector.SQUARE_TEMPLATES[3], camera.getCollageManager().getCurrentTemplate());
        // With a layout chosen, the visualizer that was GONE at the start becomes visible.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.collage_visualizer).getVisibility());

        // Tapping the current layout again closes the panel.
        grid.performItemClick(null, 3, 3);
        ScreensTestSupport.idle();
        assertFalse(camera.isShowing());
    }

    @Test
    public void aCollageTakesOneShotPerCellAndIsSavedWhole() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        camera.findViewById(R.id.collage_button).performClick();
        ScreensTestSupport.idle();
        // Two 9:16 cells in a row.
        ((GridView) camera.findViewById(R.id.collages_grid)).performItemClick(null, 1, 1);

        // The first frame fills cell 0.
        PreviewBottomSheetFragmentTest.frame(camera);
        // The loop only sleeps and never runs the main looper; it gives up after ten seconds, and
        // the assert below then fails.
        long end = System.currentTimeMillis() + 10000;
        while (camera.getCollageManager().getCurrentFrame() == 0 && System.currentTimeMillis() < end) {
            SystemClock.sleep(20);
        }
        assertEquals(1, camera.getCollageManager().getCurrentFrame());
        // A half-filled collage has not saved anything yet.
        assertEquals(0, ImageListStorage.getFiles(camera).length());

        // The second frame fills the last cell; the collage is saved as one file and the cell
        // counter goes back to 0.
        String path = PreviewBottomSheetFragmentTest.shoot(camera);
        assertEquals(1, ImageListStorage.getFiles(camera).length());
        assertEquals(0, camera.getCollageManager().getCurrentFrame());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // Two 9:16 cells in a row make an image 18 units wide by 16 high, a ratio of 1.125; the
        // 0.02 tolerance absorbs rounding in the pixel sizes.
        assertEquals(18f / 16f, (float) bounds.outWidth / bounds.outHeight, 0.02f);
    }
}
