/*
 * Sets up a Robolectric device for the camera screen and drives that screen from tests. start()
 * grants the permissions, registers the two cameras on both camera APIs, waits for the settings
 * store to fill, resets the camera2 provider singleton and the file provider, then launches
 * CameraActivity with the launcher intent and drains the main looper. The other helpers act on a
 * started activity: showSurface gives the viewfinder its surface, takePicture and touch feed it
 * input, and idle and waitFor advance the main looper so that posted work runs. All touch calls
 * share eventTime, so each event is later than the one before.
 */
package com.ixlevia.cameraplus.visual;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.components.CameraDeviceProvider;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.PSFileProvider;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device for the camera screen: a back camera (sensor at 90 degrees, with flash) and a front
 * one (270 degrees), on both camera APIs; the program is started as the launcher starts it.
 */
public final class CameraFixture {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private CameraFixture() {
    }

    /**
     * Returns the application's settings store once its ACTIVE_CAMERA entry is non-empty, which is
     * taken as the sign that the defaults are in. waitFor fails the test if that takes over ten
     * seconds. start() calls this before launching, so the activity reads a filled store.
     */
    public static SettingsStore settings() throws Exception {
        final SettingsStore settings = CameraApplication.getInstance().getPreferences();
        // The store loads its defaults on a background thread.
        waitFor(() -> !settings.getCached("ACTIVE_CAMERA").isEmpty());
        return settings;
    }

    /**
     * The device's cameras: a back one (id 0, sensor at 90 degrees, with flash) and a front one
     * (id 1, 270 degrees), on the legacy and the camera2 API.
     */
    public static void addCameras() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop id doubles as the legacy facing value: 0 is CAMERA_FACING_BACK and 1 is
            // CAMERA_FACING_FRONT.
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);

            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            // camera2 numbers the facing the other way round (LENS_FACING_BACK is 1, FRONT is 0),
            // so 1 - id maps id 0 to back and id 1 to front, as on the legacy API.
            shadow.set(CameraCharacteristics.LENS_FACING, 1 - id);
            // The same orientation as the legacy info, so both APIs report 90 for the back camera
            // and 270 for the front one.
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, info.orientation);
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, id == 0);
            // The active array is 4000 by 3000, the same 4:3 shape as every output size listed
            // below (2000x1500, 640x480 and 1280x960 are 4:3 too).
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
            shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
            shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
            shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {1, 2, 4});
            shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
            // 0x21 is the stream format of JPEG.
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(0x21, new Size(4000, 3000)).addOutputSize(0x21, new Size(2000, 1500))
                    .addOutputSize(0x21, new Size(640, 480))
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960))
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
            // Registered as "0" and "1", the same ids as the legacy cameras.
            shadowOf(manager).addCamera(String.valueOf(id), characteristics);
        }
    }

    /**
     * The order matters: permissions, cameras, settings and the provider are all in place before
     * setup(), so they are ready when the activity goes through create, start and resume.
     */
    public static CameraActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        addCameras();
        settings();
        // The camera2 device provider is a process-wide singleton: each test gets a closed one.
        ReflectionHelpers.setStaticField(CameraDeviceProvider.class, "instance", null);
        // Each test has its own folders, so the provider is rebuilt for them before the activity
        // can share a file.
        renewFileProvider();

        // setup() runs the activity through create, start, postCreate, resume and visible.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Work the activity posted during startup runs before the caller sees the activity.
        idle();
        return activity;
    }

    /**
     * The app's file provider keeps its folders for the process, while each test has folders of
     * its own; and the device's shared storage holds its public folders (DCIM).
     */
    public static void renewFileProvider() {
        // Points the shadow environment's external storage at the public directory root, so the
        // public folders such as DCIM resolve inside it.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Emptying FileProvider's static cache makes the next lookup read this test's folders
        // instead of the paths cached by an earlier test.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Builds the provider with the info the package manager resolves for the authority
        // ServiceLocator.getAppKey().
        Robolectric.buildContentProvider(PSFileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider(ServiceLocator.getAppKey(), 0));
    }

    /**
     * The display hands the viewfinder its surface, as the window does once the view is drawn.
     */
    public static void showSurface(CameraActivity activity) {
        // The activity's panel view is the viewfinder's TextureView.
        TextureView view = (TextureView) activity.getPanelView();
        // Texture name 0: no GL texture stands behind it.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // The listener is called by hand with a 480 wide by 640 high size, an upright 4:3 view.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
        idle();
    }

    /**
     * Runs the main looper's tasks that are due now, so posted work has finished when the call
     * returns.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition first, so a condition that is already true returns without sleeping.
     * Otherwise it polls every 10 ms and runs the main looper between polls, so conditions that
     * depend on main-thread work can come true. It fails with "timed out" after ten seconds.
     * Exceptions thrown by the condition propagate.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Enables only the GPS provider and sets its last known location; the location has just
     * latitude and longitude set.
     */
    public static void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Presses the shutter; the shadow camera's frame is empty, so the job goes on from the
     * viewfinder's hand-over (CameraActivity.applyFilter) with the given frame. Returns the saved file.
     */
    public static String takePicture(CameraActivity activity, Bitmap frame) throws Exception {
        // Cleared first, so the wait below succeeds only on the path this shot writes, not on one
        // left from an earlier shot.
        CameraApplication.imagePath = null;
        activity.findViewById(R.id.shutter_button).performClick();
        idle();
        // The click has already been processed by idle(), so the frame arrives after the shutter
        // job has started.
        activity.applyFilter(frame, false, false, false);
        waitFor(() -> CameraApplication.imagePath != null);
        return CameraApplication.imagePath;
    }

    /**
     * Reads the whole file into memory; BitmapFactory returns null if the bytes do not decode.
     */
    public static Bitmap decode(String path) throws Exception {
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Starts at 0 and grows by 20 ms per touch, so every event is strictly later than the last;
     * the down time is always 0.
     */
    private static long eventTime;

    /**
     * Sends a touch event with one pointer per (x, y) pair.
     */
    public static void touch(View view, int action, float... xy) {
        // Pairs are read in order, and a trailing odd value is ignored. For example, xy = {10, 20,
        // 30, 40} gives pointer 0 at (10, 20) and pointer 1 at (30, 40).
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        eventTime += 20;
        // Meta state, button state, device, edge flags, source and flags are 0, and the precision
        // is 1. For a second-pointer action, the caller must encode the pointer index in the
        // action.
        view.dispatchTouchEvent(MotionEvent.obtain(0, eventTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /**
     * The view must already be laid out: with a width or height of 0, createBitmap throws.
     */
    public static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
