/*
 * Robolectric tests of the filter grid opened from the camera screen: picking a filter by tab and
 * tap, restoring purchases, the miniature previews and the tune panel. Each test first stores
 * filter 0, builds the camera activity and clicks its Filters button. It then drives the grid's
 * views directly and drains the main looper after each action, so fragment and adapter work has
 * run. Results are read from the settings store, from the panel view's current filter and, for
 * pixels, from the bitmaps made by the grid and by GlBitmapProcessor.
 */
package com.ixlevia.cameraplus.visual.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.arrays.filters.ArrayFilter;
import com.ixlevia.cameraplus.algorithms.FilterFactory;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.CameraConstants;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.gl.GlBitmapProcessor;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The filter grid and its tune panel, opened from the camera screen's Filters button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterGridFragmentTest {
    private CameraActivity activity;
    private SettingsStore settings;

    @Before
    public void openGrid() throws InterruptedException {
        settings = CameraApplication.getInstance().getPreferences();
        // The stored defaults (a random filter) load on the settings thread; the test starts on None.
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for CURRENT_FILTER_3 to be cached, so that the put below comes
        // after the late-loading defaults.
        while (settings.getCached("CURRENT_FILTER_3").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        settings.putString("CURRENT_FILTER_3", "0");
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        activity.findViewById(R.id.filters_button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View grid(int id) {
        return activity.findViewById(R.id.filter_grid_container).findViewById(id);
    }

    /**
     * Cells carry their filter id as their view id. Returns null when that filter's cell is not
     * among the children that have been laid out.
     */
    private View cell(int filterId) {
        GridView grid = (GridView) grid(R.id.filters_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getId() == filterId) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private void tap(int filterId) {
        GridView grid = (GridView) grid(R.id.filters_grid);
        View cell = cell(filterId);
        // performItemClick needs the adapter position: the child index plus the first visible
        // position. For example, child 2 with first visible position 0 is position 2.
        int position = grid.indexOfChild(cell) + grid.getFirstVisiblePosition();
        grid.performItemClick(cell, position, filterId);
        idle();
    }

    @Test
    public void tabsShowThePacksAndATapPicksTheFilter() {
        TabHost tabs = (TabHost) grid(R.id.filters_tabhost);
        assertEquals("0", tabs.getCurrentTabTag());
        // Tab tag "0" is the first pack; its grid holds one cell for each id in
        // FilterFactory.getGroupIds(0).
        assertEquals(FilterFactory.getGroupIds(0).length, ((GridView) grid(R.id.filters_grid)).getCount());

        tap(3);
        assertEquals("3", settings.getCached("CURRENT_FILTER_3"));
        assertEquals(3, activity.getPanelView().getCurrentFilter().getEffectId());

        tabs.setCurrentTabByTag("5");
        idle();
        GridView grid = (GridView) grid(R.id.filters_grid);
        assertEquals(FilterFactory.getGroupIds(5).length, grid.getCount());
        assertEquals(CameraConstants.filterCodes[1], ((TextView) tabs.getChildAt(2).findViewById(R.id.tab_text)).getText());

        // a second tap on the chosen filter closes the grid
        tabs.setCurrentTabByTag("0");
        idle();
        // Tapping filter 3 again, now that it is the current filter, must remove the grid fragment
        // from its container.
        tap(3);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.filter_grid_container));
    }

    @Test
    public void restorePurchasesAsksTheCameraToReloadItsFilter() {
        // The camera is first moved to filter 5, so that the reload back to the stored filter 0
        // can be seen.
        activity.getPanelView().setFilterById(5);
        TextView restore = (TextView) grid(R.id.restore_purchases);
        assertEquals(View.VISIBLE, restore.getVisibility());
        restore.performClick();
        idle();
        // The restore text must be disabled once it has been pressed.
        assertFalse(restore.isEnabled());
        assertEquals(0, activity.getPanelView().getCurrentFilter().getEffectId());
    }

    /**
     * Colour of the centre pixel of the miniature's bitmap.
     */
    private static int centre(ImageView view) {
        Drawable drawable = view.getDrawable();
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void miniaturesShowEachFilterOnThePreviewPicture() throws InterruptedException {
        ImageView none = (ImageView) ((ViewGroup) cell(0)).getChildAt(0);
        ImageView invert = (ImageView) ((ViewGroup) cell(3)).getChildAt(0);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds until the miniatures of filters 0 and 3 differ, draining the
        // looper each time so rendered miniatures reach their views. The extra 200 ms lets a last
        // render land.
        while (System.currentTimeMillis() < end && centre(none) == centre(invert)) {
            Thread.sleep(20);
            idle();
        }
        Thread.sleep(200);
        idle();
        int a = centre(none);
        int b = centre(invert);
        // Filter 3 must invert each channel: a red of 60 in the filter 0 miniature must give 195,
        // within 1.
        assertEquals(255 - Color.red(a), Color.red(b), 1);
        assertEquals(255 - Color.green(a), Color.green(b), 1);
        assertEquals(255 - Color.blue(a), Color.blue(b), 1);
    }

    @Test
    public void tunePanelChangesTheCurrentFilterAndResetRestoresIt() {
        tap(4);
        grid(R.id.tune_button).performClick();
        idle();
        assertEquals(View.VISIBLE, grid(R.id.tune_layout).getVisibility());
        grid(R.id.tune_brightness_btn).performClick();
        ((VerticalSeekBar) grid(R.id.tune_seek_bar)).setProgress(80);
        int[] params = activity.getPanelView().getCurrentFilter().getParams();
        assertEquals(30, params[1]);

        Bitmap grey = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        ArrayFilter tuned = FilterFactory.createFilter(4, params);
        // The tuned filter and the default filter 4 each run on their own copy of a flat grey
        // (100, 100, 100) bitmap. The tuned result must be greener by more than 20.
        int brighter = GlBitmapProcessor.getInstance().process(grey.copy(Bitmap.Config.ARGB_8888, true), tuned).getPixel(0, 0);
        int plain = GlBitmapProcessor.getInstance().process(grey.copy(Bitmap.Config.ARGB_8888, true), FilterFactory.createFilter(4, null)).getPixel(0, 0);
        assertTrue(Color.green(brighter) > Color.green(plain) + 20);

        // Reset must set every parameter of the current filter to 0; apply then hides the tune
        // layout.
        grid(R.id.tune_reset_btn_layout).performClick();
        for (int value : activity.getPanelView().getCurrentFilter().getParams()) {
            assertEquals(0, value);
        }
        grid(R.id.tune_apply_btn_layout).performClick();
        idle();
        assertEquals(View.GONE, grid(R.id.tune_layout).getVisibility());
    }
}
