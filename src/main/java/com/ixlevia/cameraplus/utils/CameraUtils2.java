/*
 * Static helpers over the Camera2 CameraManager. Every query fetches the manager from the passed
 * context and reads CameraCharacteristics afresh, so nothing is cached and most calls can throw
 * CameraAccessException. Methods that take an int index resolve it to a camera id through
 * getCameraId, which falls back to the first camera and resets the ACTIVE_CAMERA preference when
 * the index is too large. chooseSize and filterByAspectRatio pick sizes within an aspect-ratio
 * tolerance and have fallbacks, and openCamera retries once after a permission failure.
 * isLegacyDevice feeds hasExternalCamera, which CameraCompat negates to choose legacy mode.
 */
package com.ixlevia.cameraplus.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import com.ixlevia.cameraplus.core.CameraApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * TargetApi only quiets lint for the API 21 camera2 calls; it adds no runtime check, so callers
 * must make sure the device runs Lollipop or later.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraUtils2 {

    /**
     * Orders sizes by pixel area, smallest first, so Collections.max with this comparator returns
     * the largest size.
     */
    public static class AreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // 64 bit arithmetic to avoid overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Counts every id the manager reports; the result is zero when the device lists no cameras.
     */
    public static int getCameraCount(Context context) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String[] cameraIdList = manager.getCameraIdList();
        return cameraIdList.length;
    }

    /**
     * The orientation Integer is unboxed on return, so a missing value throws NullPointerException
     * rather than returning a default.
     */
    public static int getSensorOrientation(Context context, String id) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
        return cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    /**
     * Takes a camera index, not an id. An index past the end resolves to the first camera and
     * resets ACTIVE_CAMERA (see getCameraId), and the result is null if the device does not report
     * the range.
     */
    public static Range<Integer> getExposureCompensationRange(Context context, final int id) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(getCameraId(context, id));
        return cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    }

    /**
     * Keeps the sizes whose width/height ratio is within 0.2 of the requested ratio, then picks
     * the one whose area is nearest 66% of width*height. For 1920x1080 the target ratio is 1.778
     * and the target area is 1,368,576. 1440x1080, at 1.333, is filtered out. 1280x720 (area
     * 921,600, off by 446,976) beats 1920x1080 (off by 705,024).
     */
    public static Size chooseSize(Context context, String id, int format, final int width, final int height)
            throws CameraAccessException {
        List<Size> allSizes = getOutputSizes(context, id, format);
        final float ratio = (float) width / (float) height;
        final double ERROR = 0.2;
        List<Size> collection = new ArrayList<>();
        for (Size s : allSizes) {
            float candidateRatio = (float) s.getWidth() / (float) s.getHeight();
            float decimalDiff = Math.abs(candidateRatio - ratio);
            if (decimalDiff < ERROR) {
                collection.add(s);
            }
        }

        if (!collection.isEmpty()) {
            // prefer the size whose area is closest to 0.66 of the requested area
            int requestedSize = (int) (width * height * 0.66f);
            // Collections.sort is stable, so sizes at an equal distance keep the order
            // getOutputSizes returned.
            Collections.sort(collection, new Comparator<Size>() {
                @Override
                public int compare(Size lhs, Size rhs) {
                    // Negative when lhs is nearer to requestedSize, giving nearest-first order.
                    return Math.abs(lhs.getWidth() * lhs.getHeight() - requestedSize) -
                            Math.abs(rhs.getWidth() * rhs.getHeight() - requestedSize);
                }
            });

            return collection.get(0);
        }

        // no size matches the ratio, take the largest one
        return Collections.max(getOutputSizes(context, id, format), new AreaComparator());
    }

    /**
     * Returns a fixed-size list backed by the array the map gives for this format. A camera with
     * no stream configuration map is reported as CAMERA_ERROR.
     */
    public static List<Size> getOutputSizes(Context context, String id, int format) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
        StreamConfigurationMap streamConfiguration = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (streamConfiguration == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
        }

        return Arrays.asList(streamConfiguration.getOutputSizes(format));
    }

    /**
     * Each pair is compared as second/first against height/width, so first plays the width role,
     * and pairs within 0.1 are kept. For example, with 1080x1920 (1.778) the pair (720, 1280)
     * stays and (480, 640) at 1.333 does not.
     */
    public static List<Pair<Integer, Integer>> filterByAspectRatio(List<Pair<Integer, Integer>> origin,
                                                                   final int width, final int height) {
        final double ERROR = 0.1;

        List<Pair<Integer, Integer>> collection = new ArrayList<>();
        for (Pair<Integer, Integer> p : origin) {
            float decimalRatio = (float) height / (float) width;

            float decimalDiff = Math.abs(decimalRatio - (float) p.second / p.first);
            if (decimalDiff < ERROR) {
                collection.add(p);
            }
        }

        if (collection.isEmpty()) { // fall back to pairs with a larger ratio
            for (Pair<Integer, Integer> p : origin) {
                // The ratio must be strictly greater; with a target of 1.778, (1080, 2340) at
                // about 2.167 qualifies.
                if ((float) height / width < (float) p.second / p.first) {
                    collection.add(p);
                }
            }
        }

        // When both passes find nothing, the input list itself is returned, not a copy, so callers
        // must not assume they get a new list.
        return !collection.isEmpty() ? collection : origin;
    }


    /**
     * With a null handler the StateCallback runs on the calling thread's looper. A
     * CameraAccessException from the first attempt propagates to the caller, while a
     * SecurityException instead schedules one retry after 500 ms.
     */
    public static void openCamera(final Context context, final String id, final CameraDevice.StateCallback callback)
            throws CameraAccessException {
        Log.d(CameraUtils2.class.getSimpleName(), "openCamera");

        final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            manager.openCamera(id, callback, null);
        } catch (SecurityException exception) {
            // wait and try again
            Log.e(CameraUtils2.class.getSimpleName(), "failed to open camera : " + exception);
            // new Handler() binds to the calling thread's Looper, so this path needs a thread with
            // a prepared looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        manager.openCamera(id, callback, null);
                    } catch (SecurityException | CameraAccessException exception) {
                        // A failed retry is reported through onError with a null device and
                        // ERROR_CAMERA_SERVICE, so the callback must accept a null CameraDevice;
                        // no further retry follows.
                        callback.onError(null, CameraDevice.StateCallback.ERROR_CAMERA_SERVICE);
                    }
                }
            }, 500);
        }
    }

    /**
     * Maps a list index to a camera id. Only the upper bound is checked, so the index must be
     * non-negative and the device must report at least one camera, or the array access throws.
     */
    public static String getCameraId(Context context, int index) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String[] cameraIdList = manager.getCameraIdList();
        if (index < cameraIdList.length) {
            return cameraIdList[index];
        }
        // An out-of-range index, such as 2 on a two-camera device, stores "0" under ACTIVE_CAMERA
        // as a side effect, and the first id is used.
        CameraApplication.getInstance().getPreferences().putString("ACTIVE_CAMERA", "0");
        return cameraIdList[0];
    }

    /**
     * True as soon as one camera's hardware level is one that isLegacyDevice rejects. An access
     * error on any camera ends the scan and yields false.
     */
    public static boolean hasExternalCamera(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                if (!CameraUtils2.isLegacyDevice(context, id)) {
                    return true;
                }
            }
        } catch (CameraAccessException ignored) {
        }
        return false;
    }

    /**
     * The Boolean is unboxed, so a device that omits FLASH_INFO_AVAILABLE throws
     * NullPointerException here.
     */
    public static boolean hasFlash(Context context, String id) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
        return cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    /**
     * Autofocus counts as present when more than one AF mode is listed or the single listed mode
     * is not OFF. [OFF] gives false, [OFF, AUTO] gives true, and a missing or empty list gives
     * false.
     */
    public static boolean hasAutoFocus(Context context, String id) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
        int availableModes[] = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        return availableModes != null && availableModes.length != 0 && (availableModes.length > 1 || (availableModes[0] != CaptureRequest.CONTROL_AF_MODE_OFF));
    }

    /**
     * Uses the same test as hasAutoFocus. When it passes, every listed mode is returned, OFF
     * included; otherwise the list is empty.
     */
    public static List<Integer> getAfModes(Context context, String id) throws CameraAccessException {
        List<Integer> collection = new ArrayList<>();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
        int availableModes[] = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (availableModes != null && availableModes.length != 0 && (availableModes.length > 1 || (availableModes[0] != CaptureRequest.CONTROL_AF_MODE_OFF))) {
            for (int mode : availableModes) {
                collection.add(mode);
            }
        }
        return collection;
    }

    /**
     * Returns the maximum digital zoom ratio times 10, so a 4.0x ratio becomes 40.
     */
    public static float getMaxZoom(Context context, String id) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
        return cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 10;
    }

    /**
     * The sensor's active pixel array rectangle, or null when the camera does not report it.
     */
    public static Rect getActiveArraySize(Context context, String id) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
        return cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    /**
     * A missing level counts as legacy, and LIMITED is grouped with LEGACY; every other level,
     * such as FULL, returns false.
     */
    public static boolean isLegacyDevice(Context context, String id) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
        Integer level = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        Log.d(CameraUtils2.class.getSimpleName(), "hw level : " + level);

        // level is an Integer compared with int constants; the null check short-circuits first, so
        // unboxing never sees null.
        return level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
    }

    /**
     * Reads the same SENSOR_INFO_ACTIVE_ARRAY_SIZE key as getActiveArraySize.
     */
    public static Rect getSensorActiveArea(Context context, String id) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
        return cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    /**
     * A null or zero CONTROL_MAX_REGIONS_AF means the camera accepts no AF regions, so the result
     * is false.
     */
    public static boolean supportsAfMetering(Context context, String id) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
        Integer maxRegionsAf = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return maxRegionsAf != null && maxRegionsAf > 0;
    }
}
