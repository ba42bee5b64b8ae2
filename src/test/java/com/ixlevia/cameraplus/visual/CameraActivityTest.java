/*
 * Runs the camera screen on Robolectric's shadow legacy camera with native graphics. Each test
 * starts the screen through CameraFixture and usually calls showSurface so the viewfinder opens a
 * camera. It then clicks buttons or sends touches and checks stored settings, camera parameters
 * and views. Saved pictures and videos appear only later, so waitFor polls until the saved path
 * and the gallery thumbnail are set. Encoder replaces the shadow MediaRecorder, so a stopped
 * recording leaves a frame that can be decoded in its output file.
 */
package com.ixlevia.cameraplus.visual;

import static com.ixlevia.cameraplus.visual.CameraFixture.decode;
import static com.ixlevia.cameraplus.visual.CameraFixture.drawn;
import static com.ixlevia.cameraplus.visual.CameraFixture.idle;
import static com.ixlevia.cameraplus.visual.CameraFixture.showSurface;
import static com.ixlevia.cameraplus.visual.CameraFixture.touch;
import static com.ixlevia.cameraplus.visual.CameraFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.components.TimerView;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera screen as the launcher opens it, on the legacy camera (the default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    @Test
    public void viewfinderOpensTheBackCameraAndSwitchesToTheFront() throws Exception {
        CameraActivity activity = CameraFixture.start();
        SettingsStore settings = CameraFixture.settings();
        showSurface(activity);

        // Camera id 0, the back camera, is opened first, and its resolution is known once it is
        // open.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(CameraApplication.getInstance().getResolution("0"));
        // The viewfinder starts with the filter whose id is stored under CURRENT_FILTER_3.
        assertEquals(settings.getIntOrZero("CURRENT_FILTER_3"), activity.getPanelView().getCurrentFilter().getEffectId());

        activity.findViewById(R.id.switch_camera_button).performClick();
        idle();
        // Switching stores "1" as the active camera and reopens the viewfinder on camera 1.
        assertEquals("1", settings.getCached("ACTIVE_CAMERA"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void shutterRunsTheTimerAndThePictureIsSavedAndShown() throws Exception {
        final CameraActivity activity = CameraFixture.start();
        SettingsStore settings = CameraFixture.settings();
        settings.putString("RANDOM_UNIQUE_ID", "0");
        showSurface(activity);
        // One click on the timer button sets a 3 second timer, as settingsOnTheScreen also shows.
        activity.findViewById(R.id.timer_button).performClick();

        activity.findViewById(R.id.shutter_button).performClick();
        idle();
        TimerView timer = activity.findViewById(R.id.timer_view);
        assertEquals(3, timer.getTimerValue());
        // Moving the main looper clock on by 3 seconds runs the countdown down to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, timer.getTimerValue());

        // The shadow camera's frame is empty: the job goes on with a picture made here.
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        CameraApplication.imagePath = null;
        // applyFilter sends the frame straight into the save path; imagePath was cleared first so
        // the wait below sees only this save.
        activity.applyFilter(frame, false, false, false);
        final ImageView gallery = activity.findViewById(R.id.gallery_thumbnail);
        waitFor(() -> CameraApplication.imagePath != null && gallery.getDrawable() != null);

        File file = new File(CameraApplication.imagePath);
        assertTrue(file.getParent().endsWith("DCIM/Camera"));
        // Cut to the default 9:16 format and turned upright.
        Bitmap saved = decode(file.getPath());
        // The 400x300 frame is turned upright to 300x400, then cut to 9:16 at full height: 400 * 9
        // / 16 = 225 wide.
        assertEquals(225, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // A capture time is written into the saved file's EXIF data.
        assertNotNull(new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_DATETIME));
    }

    /**
     * The encoder writes the recording; here its first frame is written as a picture.
     */
    @Implements(MediaRecorder.class)
    public static class Encoder extends ShadowMediaRecorder {
        /**
         * Calls the shadow's own stop first to keep its state, then writes a 64x64 green PNG to
         * the output path so the thumbnail code has a frame to read.
         */
        @Implementation
        protected void stop() {
            super.stop();
            Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GREEN);
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // Wrapped as unchecked because stop declares no checked exception; the failure
                // still ends the test.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    @Config(shadows = Encoder.class)
    public void videoIsRecordedAndShownAsARoundThumbnail() throws Exception {
        final CameraActivity activity = CameraFixture.start();
        showSurface(activity);
        TextView time = activity.findViewById(R.id.video_time);

        activity.findViewById(R.id.video_button).performClick();
        // While recording, the viewfinder reports flash as available.
        assertTrue(activity.getPanelView().isFlashAvailable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, time.getVisibility());
        // Two seconds of main looper time show as "00:02" on the recording clock.
        assertEquals("00:02", time.getText().toString());

        activity.findViewById(R.id.video_button).performClick();
        // The second click stops recording and hides the clock.
        assertEquals(View.GONE, time.getVisibility());
        final ImageView gallery = activity.findViewById(R.id.gallery_thumbnail);
        waitFor(() -> gallery.getDrawable() != null && CameraApplication.imagePath != null);
        assertTrue(CameraApplication.imagePath.endsWith(".mp4"));
        Bitmap thumbnail = ((BitmapDrawable) gallery.getDrawable()).getBitmap();
        // The thumbnail is cut round: its corner is fully transparent, while its centre keeps the
        // green frame.
        assertEquals(0, Color.alpha(thumbnail.getPixel(0, 0)));
        assertEquals(Color.GREEN, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
    }

    @Test
    public void tapFocusesAndMetersTheSpot() throws Exception {
        final CameraActivity activity = CameraFixture.start();
        showSurface(activity);
        View viewfinder = (View) activity.getPanelView();

        // A down and an up at the same point make a tap at (100, 150).
        touch(viewfinder, MotionEvent.ACTION_DOWN, 100, 150);
        touch(viewfinder, MotionEvent.ACTION_UP, 100, 150);
        // The viewfinder's private camera field is read by reflection to see what the tap did to
        // the shadow camera.
        Camera camera = ReflectionHelpers.getField(viewfinder, "camera");
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // The (black) preview is metered: the brightest step, half the camera's +6.
        assertEquals("+2", ((TextView) activity.findViewById(R.id.exposure_button)).getText().toString());
        assertEquals(3, camera.getParameters().getExposureCompensation());
        // The exposure animation is drawn in yellow at the tapped point.
        assertEquals(Color.YELLOW, drawn(activity.findViewById(R.id.exposure_animation_view)).getPixel(100, 150));
    }

    @Test
    public void settingsOnTheScreen() throws Exception {
        SettingsStore settings = CameraFixture.settings();
        // Stored before start so the screen reads them as it opens; with this format value the
        // square mask shows.
        settings.putString("PICTURE_FORMAT", "2");
        settings.putBoolean("DISPLAY_HISTOGRAM2", true);
        CameraActivity activity = CameraFixture.start();
        showSurface(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.square_mask_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.histogram_view).getVisibility());

        TextView timer = activity.findViewById(R.id.timer_button);
        timer.performClick();
        assertEquals(3, settings.getIntOrZero("TIMER_MODE"));
        assertEquals(activity.getString(R.string.camera_timer_seconds, 3), timer.getText().toString());

        activity.findViewById(R.id.exposure_button).performClick();
        // One click steps the label to "-1" and sets the camera's compensation to -2.
        assertEquals("-1", ((TextView) activity.findViewById(R.id.exposure_button)).getText().toString());
        Camera camera = ReflectionHelpers.getField(activity.getPanelView(), "camera");
        assertEquals(-2, camera.getParameters().getExposureCompensation());

        View grid = activity.findViewById(R.id.grid_draw_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The grid starts visible, and its button hides it as INVISIBLE, which keeps its space in
        // the layout.
        activity.findViewById(R.id.grid_button).performClick();
        assertEquals(View.INVISIBLE, grid.getVisibility());

        activity.findViewById(R.id.split_button).performClick();
        // The split button shows the camera_original_preview view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_original_preview).getVisibility());
    }

    @Test
    public void everyToolbarButtonHasRoomAndGalleryIsTappedAfterASwipe() throws Exception {
        CameraActivity activity = CameraFixture.start();
        View gallery = activity.findViewById(R.id.gallery_button);
        ViewGroup row = (ViewGroup) gallery.getParent();
        // Every toolbar child must be shown with a nonzero width, so none was pushed off or
        // squeezed to nothing.
        for (int i = 0; i < row.getChildCount(); i++) {
            assertTrue(row.getChildAt(i).isShown() && row.getChildAt(i).getWidth() > 0);
        }
        View screen = activity.getWindow().getDecorView();
        for (int swipe = 0; swipe < 3; swipe++) {
            // A swipe to the left, held still before the finger lifts, so that it does not fling.
            for (int step = 0; step < 20; step++) {
                // x runs 270, 220, 170, 120, 70, then stays at 20 for the last fifteen events; the
                // still finger lets the velocity drop, so lifting it is no fling.
                touch(screen, step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, Math.max(20, 270 - 50 * step), 28);
            }
            touch(screen, MotionEvent.ACTION_UP, 20, 28);
        }
        int[] at = new int[2];
        // The gallery button's position is read after the swipes, so the tap lands where the
        // button now is.
        gallery.getLocationInWindow(at);
        touch(screen, MotionEvent.ACTION_DOWN, at[0] + gallery.getWidth() / 2, at[1] + gallery.getHeight() / 2);
        touch(screen, MotionEvent.ACTION_UP, at[0] + gallery.getWidth() / 2, at[1] + gallery.getHeight() / 2);
        // Tapping the gallery button opens the gallery grid.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_grid).getVisibility());
    }

    @Test
    public void flashCyclesOffOnAutoForEachCamera() throws Exception {
        CameraActivity activity = CameraFixture.start();
        showSurface(activity);
        ImageView flash = activity.findViewById(R.id.flash_button);
        View switchCamera = activity.findViewById(R.id.switch_camera_button);

        // The back camera starts with flash off; each click steps OFF, ON, AUTO and back to OFF.
        assertEquals(CameraActivity.FlashMode.OFF, activity.getPanelView().getFlashMode());
        flash.performClick();
        // The first click shows the lightning_blue_grey icon.
        assertEquals(R.drawable.lightning_blue_grey, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(CameraActivity.FlashMode.AUTO, activity.getPanelView().getFlashMode());
        assertEquals(R.drawable.lightning_auto_blue_grey, shadowOf(flash.getDrawable()).getCreatedFromResId());

        switchCamera.performClick();
        idle();
        // The front camera keeps its own mode, starting off.
        assertEquals(CameraActivity.FlashMode.OFF, activity.getPanelView().getFlashMode());
        flash.performClick();
        assertEquals(CameraActivity.FlashMode.ON, activity.getPanelView().getFlashMode());

        switchCamera.performClick();
        idle();
        // Coming back to the back camera restores its AUTO mode, so each camera holds its flash
        // mode separately.
        assertEquals(CameraActivity.FlashMode.AUTO, activity.getPanelView().getFlashMode());
        flash.performClick();
        assertEquals(CameraActivity.FlashMode.OFF, activity.getPanelView().getFlashMode());
        assertEquals(R.drawable.lightning_off_blue_grey, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }
}
