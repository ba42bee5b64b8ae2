/*
 * Declares what a camera screen's controller offers, with no behaviour of its own: opening and
 * releasing the camera, the preview, filters and image adjustments, flash, exposure, zoom, still
 * capture and video recording. Views such as the original preview and the histogram are passed in
 * through setters. Listeners for exposure, preview size, video progress and filter callbacks are
 * registered the same way. The order of calls and the threading are left to each implementation.
 */
package com.ixlevia.cameraplus.visual.components;

import android.hardware.Camera;

import com.ixlevia.cameraplus.ImageAdjustment;
import com.ixlevia.cameraplus.algorithms.FilterCallback;
import com.ixlevia.cameraplus.utils.CameraUtils;
import com.ixlevia.cameraplus.visual.CameraActivity;

public interface CameraController {
	boolean isCameraReady();

	void setCameraOriginalPreview(final CameraOriginalPreview preview);

	void setHistogramView(HistogramView histogram);

	boolean isFlashAvailable();

	void releaseCamera();

	void openCamera();

	void stopPreview();

	void startPreview();

	void restorePreview();

	void setPreviewEnabled(boolean enabled);

	void setExposureChangeListener(CameraViewfinder.ExposureListener exposureChangeListener);

	void setFilterById(int id);
	
	boolean isVideoMode();

	void setFilterContrast(int contrast);

	void setFilterBrightness(int brightness);

	void setFilterHighlights(int highlights);

	void setFilterShadows(int shadows);

	int getSavedFilterId();

	void setFilterMiddleTones(int middleTones);

	int getOrientation();

	boolean isRecording();

	void setGridVisible(boolean visible);

	void setCameraListener(final PreviewSizeListener cameraListener);

	CameraUtils.PreferPreviewSize getPreferPreviewSize();

	void switchCamera();

	ImageAdjustment getCurrentFilter();

	CameraActivity.FlashMode getFlashMode();

	void switchFlashMode();

	int getFlashModeIndex(CameraActivity.FlashMode fm);

	int getExposureIndex();

	void setRecording(boolean isRecording);

	/**
	 * Capture entry point: it takes a shutter callback and a filter callback with the requested
	 * output width and height, plus two boolean switches whose meaning rests with the
	 * implementation.
	 */
	void takePicture(Camera.ShutterCallback shutterCallback,
			FilterCallback algorithmCallback, int imageWidth, int imageHeight,
			boolean savePorterDuffUrl, boolean b);

	void setAlgorithmCallback(FilterCallback algorithmCallback);

	void setVideoRecordListener(
			com.ixlevia.cameraplus.video.VideoRecorder.ProgressListener progressListener);

	int calculateRotation(int rotation);

	void lockExposure();

	void setExposure(int index);

	void removeAlgorithmCallback(FilterCallback algorithmCallback);

	void clearFilters();
	
	void setFilterLevel(int level);

	void setZoom(int zoom);

	double[] getGpsCoordinates();

	int getLeftPadding();
}
