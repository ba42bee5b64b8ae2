package com.ixlevia.cameraplus.visual;

import static com.ixlevia.cameraplus.visual.CameraFixture.idle;
import static com.ixlevia.cameraplus.visual.CameraFixture.showSurface;
import static com.ixlevia.cameraplus.visual.CameraFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.ImageView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.components.TimerView;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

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

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(CameraApplication.getInstance().getResolution("0"));
        assertEquals(settings.getIntOrZero("CURRENT_FILTER_3"), activity.getPanelView().getCurrentFilter().getEffectId());

        activity.findViewById(R.id.switch_camera_button).performClick();
        idle();
        assertEquals("1", settings.getCached("ACTIVE_CAMERA"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void shutterRunsTheTimerAndThePictureIsSavedAndShown() throws Exception {
        final CameraActivity activity = CameraFixture.start();
        SettingsStore settings = CameraFixture.settings();
        settings.putString("RANDOM_UNIQUE_ID", "0");
        showSurface(activity);
        activity.findViewById(R.id.timer_button).performClick();

        activity.findViewById(R.id.shutter_button).performClick();
        idle();
        TimerView timer = activity.findViewById(R.id.timer_view);
        assertEquals(3, timer.getTimerValue());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, timer.getTimerValue());

        // The shadow camera's frame is empty: the job goes on with a picture made here.
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        activity.applyFilter(frame, false, false, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CameraApplication.imagePath != null
                        && ((ImageView) activity.findViewById(R.id.gallery_thumbnail)).getDrawable() != null;
            }
        });

        File file = new File(CameraApplication.imagePath);
        assertTrue(file.getParent().endsWith("DCIM/Camera"));
        byte[] jpeg = Files.readAllBytes(file.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(225, saved.getWidth());
        assertEquals(400, saved.getHeight());
        assertNotNull(new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_DATETIME));
    }
}
