/*
 * Robolectric tests of the camera screen with the camera2 viewfinder switched on in settings. A
 * shadow of the capture session records every single and repeating request, and the tests read the
 * last one to check focus, metering, crop zoom and the still capture. CameraFixture supplies the
 * activity, the surface, touch events and the waitFor poll. Camera work runs on
 * CameraDeviceProvider's thread, so any check of its state polls rather than asserting at once.
 * Session.requests is static and shared by all the tests; startCamera2 clears it before each
 * start.
 */
package com.ixlevia.cameraplus.visual.components;

import static com.ixlevia.cameraplus.visual.CameraFixture.drawn;
import static com.ixlevia.cameraplus.visual.CameraFixture.showSurface;
import static com.ixlevia.cameraplus.visual.CameraFixture.touch;
import static com.ixlevia.cameraplus.visual.CameraFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.algorithms.FilterCallback;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.AboutActivity;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.cameraplus.visual.CameraFixture;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The camera screen on camera2, as the settings screen's switch (USE_CAMERA_2_V3) selects it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera2ViewFinderTest.Session.class)
public class Camera2ViewFinderTest {
    private SettingsStore settings;
    private CameraActivity activity;

    /**
     * The capture session as the camera device sees it: the requests it is sent.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * Static, so that the shadow instance the framework creates and the test read the same
         * list. It is copy-on-write because the camera thread adds to it while the test thread
         * reads it.
         */
        static final List<CaptureRequest> requests = new CopyOnWriteArrayList<>();

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Records the request and returns 1 as the sequence id. The callback is never called,
            // so no capture result ever arrives.
            requests.add(request);
            return 1;
        }

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            requests.add(request);
            return 1;
        }
    }

    /**
     * Throws IndexOutOfBoundsException when no request has been sent; callers first wait for the
     * two requests that startCamera2 waits for.
     */
    private static CaptureRequest lastRequest() {
        return Session.requests.get(Session.requests.size() - 1);
    }

    /**
     * The flag is stored before the activity starts so that the screen opens with the camera2
     * viewfinder. The list is cleared first, so the two awaited requests belong to this start.
     */
    private void startCamera2() throws Exception {
        settings.putBoolean("USE_CAMERA_2_V3", true);
        Session.requests.clear();
        activity = CameraFixture.start();
        showSurface(activity);
        // The configured session gets the preview request, then the stored exposure.
        waitFor(() -> Session.requests.size() >= 2);
    }

    @Before
    public void setUp() throws Exception {
        // Read before each test, so a test can store settings before startCamera2 opens the
        // screen.
        settings = CameraFixture.settings();
    }

    @Test
    public void viewfinderOpensThroughTheDeviceProviderAndSwitchesCamera() throws Exception {
        // The focus mode is stored as the enum's ordinal in string form, and the preview request
        // must then carry the macro AF mode.
        settings.putString("FOCUS_MODE3", String.valueOf(CameraActivity.FocusMode.MACRO.ordinal()));
        startCamera2();
        assertTrue(activity.getPanelView() instanceof Camera2ViewFinder);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_MACRO, (int) lastRequest().get(CaptureRequest.CONTROL_AF_MODE));
        // The back camera is the one opened first, with id 0.
        assertEquals("0", CameraDeviceProvider.getInstance().getCameraDevice().getId());
        assertNotNull(CameraApplication.getInstance().getResolution("0"));
        assertEquals(settings.getIntOrZero("CURRENT_FILTER_3"), activity.getPanelView().getCurrentFilter().getEffectId());

        // The camera thread is still busy when the switch is pressed: the reopen waits for the close.
        final CountDownLatch busy = new CountDownLatch(1);
        // The posted task blocks the provider's thread until countDown is called, so the close and
        // reopen started by the click queue up behind it.
        CameraDeviceProvider.getInstance().post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        activity.findViewById(R.id.switch_camera_button).performClick();
        busy.countDown();
        final CameraDeviceProvider provider = CameraDeviceProvider.getInstance();
        // Polls until the provider is initialized again with device 1. A device that is non-null
        // but still has id 0 means the reopen has not finished.
        waitFor(() -> provider.isInitialized() && provider.getCameraDevice() != null
                && provider.getCameraDevice().getId().equals("1"));
        // The front camera has no flash.
        activity.findViewById(R.id.flash_button).performClick();
        assertEquals(CameraActivity.FlashMode.OFF, activity.getPanelView().getFlashMode());
    }

    /**
     * Two fingers on a vertical line, moved from 200 to 450 pixels apart: a zoom of 2.25.
     */
    private void pinchOut(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 160, 10);
        // The second finger's down and up put index 1 into the action's pointer-index bits. The
        // moves then go to y = 260, 310, 360, 410 and 460 while pointer 0 stays at (160, 10).
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 10, 160, 210);
        for (int y = 260; y <= 460; y += 50) {
            touch(view, MotionEvent.ACTION_MOVE, 160, 10, 160, y);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 10, 160, 460);
        touch(view, MotionEvent.ACTION_UP, 160, 10);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapFocusesAndMetersAndPinchZooms() throws Exception {
        startCamera2();
        View viewfinder = (View) activity.getPanelView();

        // A tap is a down and an up at the same point, (100, 150). It must send an AF start
        // trigger with exactly one focus region.
        touch(viewfinder, MotionEvent.ACTION_DOWN, 100, 150);
        touch(viewfinder, MotionEvent.ACTION_UP, 100, 150);
        CaptureRequest focus = lastRequest();
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) focus.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(1, focus.get(CaptureRequest.CONTROL_AF_REGIONS).length);
        // Metered on the (black) preview: the exposure goes up and the point is marked.
        final TextView exposure = activity.findViewById(R.id.exposure_button);
        // Polled, because the exposure label only changes after metering has finished off the main
        // thread.
        waitFor(() -> exposure.getText().toString().equals("+2"));
        // The mark drawn on the exposure animation view must cover the tapped point (100, 150).
        assertEquals(Color.YELLOW, drawn(activity.findViewById(R.id.exposure_animation_view)).getPixel(100, 150));

        pinchOut(viewfinder);
        // The expected crop is centred at ((281 + 3719) / 2, (211 + 2789) / 2) = (2000, 1500) and
        // measures 3438 by 2578, a 4:3 shape.
        assertEquals(new Rect(281, 211, 3719, 2789), lastRequest().get(CaptureRequest.SCALER_CROP_REGION));
    }

    /**
     * The device's JPEG of a frame, as the still reader hands it over.
     */
    private static class Jpeg extends Image {
        /**
         * Holds the frame compressed once at quality 100. Each getPlanes call wraps a fresh copy
         * of those bytes in a single plane.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Jpeg(Bitmap frame) {
            frame.compress(Bitmap.CompressFormat.JPEG, 100, data);
        }

        public int getFormat() {
            return ImageFormat.JPEG;
        }

        public int getWidth() {
            // Fixed at 400 by 300, the size the test scales the frame to.
            return 400;
        }

        public int getHeight() {
            return 300;
        }

        public long getTimestamp() {
            return 0;
        }

        public int getTransform() {
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }

        public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                public int getRowStride() {
                    return 0;
                }

                public int getPixelStride() {
                    return 0;
                }

                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(data.toByteArray());
                }
            }};
        }

        public void close() {
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void frontPictureIsMirroredByTheFlipSettingAsOnTheLegacyCamera() throws Exception {
        // Filter 0 keeps the colours.
        settings.putString("CURRENT_FILTER_3", "0");
        startCamera2();
        // Opens the settings screen, follows its start and taps the horizontal flip there, before
        // switching to the front camera and pressing the shutter.
        activity.findViewById(R.id.settings_button).performClick();
        ScreensTestSupport.next(activity, AboutActivity.class).findViewById(R.id.flip_horizontaly).performClick();
        activity.findViewById(R.id.switch_camera_button).performClick();
        final CameraDeviceProvider provider = CameraDeviceProvider.getInstance();
        waitFor(() -> provider.isInitialized() && provider.getCameraDevice() != null
                && provider.getCameraDevice().getId().equals("1"));
        // The shutter press only sends the capture request, and no image ever comes back, so the
        // saver is run by hand below.
        activity.findViewById(R.id.shutter_button).performClick();

        // The frame [red green / blue grey] (the back camera's picture is [blue red / grey green]).
        Bitmap frame = Bitmap.createScaledBitmap(Bitmap.createBitmap(new int[] {Color.RED, Color.GREEN, Color.BLUE,
                Color.GRAY}, 2, 2, Bitmap.Config.ARGB_8888), 400, 300, false);
        // Cleared, so that the wait below only ends once this save has set a new path.
        CameraApplication.imagePath = null;
        // Builds the viewfinder's private inner ImageSaver by reflection, with the viewfinder as
        // its outer instance, the JPEG image and the viewfinder's own imageSaveCallback. It then
        // runs it directly on the test thread.
        ReflectionHelpers.callConstructor(Class.forName(Camera2ViewFinder.class.getName() + "$ImageSaver").asSubclass(Runnable.class),
                ClassParameter.from(Camera2ViewFinder.class, activity.getPanelView()), ClassParameter.from(Image.class, new Jpeg(frame)),
                ClassParameter.from(FilterCallback.class, ReflectionHelpers.getField(activity.getPanelView(), "imageSaveCallback"))).run();
        waitFor(() -> CameraApplication.imagePath != null);
        Bitmap saved = CameraFixture.decode(CameraApplication.imagePath);
        // As the legacy camera's front picture with the horizontal flip: [green grey / red blue].
        int[] expected = {Color.GREEN, Color.GRAY, Color.RED, Color.BLUE};
        for (int i = 0; i < 4; i++) {
            // Samples the centre of each quarter: i % 2 picks the column at 1/4 or 3/4 of the
            // width, and i / 2 picks the row. For i = 3 on a 400 by 300 picture the point is (300,
            // 225).
            int pixel = saved.getPixel(saved.getWidth() * (1 + i % 2 * 2) / 4, saved.getHeight() * (1 + i / 2 * 2) / 4);
            for (int shift = 0; shift < 24; shift += 8) {
                // Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 30 to
                // allow for JPEG loss. Alpha is not compared.
                assertEquals(expected[i] >> shift & 0xff, pixel >> shift & 0xff, 30);
            }
        }
    }

    @Test
    public void shutterSendsTheStillCaptureWithTheZoomAndTakesTheLocation() throws Exception {
        // The location is set before the start, so the viewfinder has coordinates to take when the
        // shutter is pressed.
        CameraFixture.locate(48.8584, -2.2945);
        startCamera2();
        pinchOut((View) activity.getPanelView());

        activity.findViewById(R.id.shutter_button).performClick();
        CaptureRequest still = lastRequest();
        // Unlike a tap's focus request, the still capture carries no AF trigger, and it keeps the
        // crop from the pinch.
        assertNull(still.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(new Rect(281, 211, 3719, 2789), still.get(CaptureRequest.SCALER_CROP_REGION));
        assertArrayEquals(new double[] {48.8584, -2.2945}, activity.getPanelView().getGpsCoordinates(), 1e-9);
    }
}
