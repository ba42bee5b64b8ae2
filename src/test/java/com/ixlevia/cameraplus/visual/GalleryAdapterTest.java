/*
 * Robolectric tests of the gallery grid that the gallery button shows. The grid first lists every
 * path in ImageListStorage, including entries whose file is missing. It drops those entries once
 * their load fails on the main thread. A tap on an item hides the grid and opens the result pager
 * on that path.
 */
package com.ixlevia.cameraplus.visual;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.photostudio.utils.ImageListStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The gallery grid, opened by the camera screen's gallery button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryAdapterTest {

    @Test
    public void showsTheSavedPicturesDropsWhatCannotLoadAndOpensThePager() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        String first = PreviewBottomSheetFragmentTest.shoot(camera);
        PreviewBottomSheetFragmentTest.shoot(camera);
        // A picture deleted behind the app's back.
        ImageListStorage.insertFile(camera, camera.getExternalFilesDir(null) + "/gone.jpg", 1);

        camera.findViewById(R.id.gallery_button).performClick();
        GridView grid = camera.findViewById(R.id.gallery_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        ListAdapter adapter = grid.getAdapter();
        // Right after opening, the missing file is still counted with the two real pictures.
        assertEquals(3, adapter.getCount());
        // The grid only creates item views, and so starts their loads, once it has been measured
        // and laid out; 1080 pixels gives three columns.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        assertEquals(3, grid.getNumColumns());
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds, pumping the main looper, until the failed entry has been
        // removed.
        while (adapter.getCount() == 3 && System.currentTimeMillis() < end) {
            SystemClock.sleep(20);
            ScreensTestSupport.idle();
        }
        assertEquals(2, adapter.getCount());

        // Position 1 is the earlier shot, as the final assertion checks against first.
        View item = adapter.getView(1, null, grid);
        assertEquals(View.GONE, item.findViewById(R.id.video_icon).getVisibility());
        // The tap hides the grid and the pager opens on the tapped picture.
        grid.performItemClick(item, 1, 1);
        ScreensTestSupport.idle();
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(first, PreviewBottomSheetFragmentTest.pager(camera).getCurrentPath());
    }

    @Test
    public void scrollingWhilePicturesFailToLoadKeepsTheGrid() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        PreviewBottomSheetFragmentTest.shoot(camera);
        // A hundred unloadable entries, so many removals arrive while the grid is being scrolled.
        for (int i = 0; i < 100; i++) {
            ImageListStorage.insertFile(camera, camera.getExternalFilesDir(null) + "/gone" + i + ".jpg", 1);
        }
        camera.findViewById(R.id.gallery_button).performClick();
        GridView grid = camera.findViewById(R.id.gallery_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // The user scrolls to the end between any two tasks of the main thread.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // One main-thread task per pass, then a scroll to the end, so each removal can land while
        // the grid is in mid-scroll; stops at one entry or after ten seconds.
        while (grid.getAdapter().getCount() > 1 && System.currentTimeMillis() < end) {
            SystemClock.sleep(5);
            looper.runOneTask();
            grid.scrollListBy(10000);
        }
        // Only the real picture is left, and the grid got through the removals while scrolling.
        assertEquals(1, grid.getAdapter().getCount());
    }
}
