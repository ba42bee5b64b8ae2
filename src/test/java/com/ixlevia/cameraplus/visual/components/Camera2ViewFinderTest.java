package com.ixlevia.cameraplus.visual.components;

import static com.ixlevia.cameraplus.visual.CameraFixture.idle;
import static com.ixlevia.cameraplus.visual.CameraFixture.showSurface;
import static com.ixlevia.cameraplus.visual.CameraFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.cameraplus.visual.CameraFixture;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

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
        static final List<CaptureRequest> requests = new ArrayList<>();

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            requests.add(request);
            return 1;
        }

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            requests.add(request);
            return 1;
        }
    }

    private static CaptureRequest lastRequest() {
        return Session.requests.get(Session.requests.size() - 1);
    }

    private void startCamera2() throws Exception {
        settings = CameraFixture.settings();
        settings.putBoolean("USE_CAMERA_2_V3", true);
        Session.requests.clear();
        activity = CameraFixture.start();
        showSurface(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Session.requests.isEmpty();
            }
        });
    }

    @Test
    public void viewfinderOpensThroughTheDeviceProviderAndSwitchesCamera() throws Exception {
        startCamera2();
        assertTrue(activity.getPanelView() instanceof Camera2ViewFinder);
        assertEquals("0", CameraDeviceProvider.getInstance().getCameraDevice().getId());
        assertNotNull(CameraApplication.getInstance().getResolution("0"));
        assertEquals(settings.getIntOrZero("CURRENT_FILTER_3"), activity.getPanelView().getCurrentFilter().getEffectId());

        // The camera thread is still busy when the switch is pressed: the reopen waits for the close.
        final CountDownLatch busy = new CountDownLatch(1);
        CameraDeviceProvider.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        activity.findViewById(R.id.switch_camera_button).performClick();
        busy.countDown();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CameraDeviceProvider provider = CameraDeviceProvider.getInstance();
                return provider.isInitialized() && provider.getCameraDevice() != null
                        && provider.getCameraDevice().getId().equals("1");
            }
        });
    }
}
