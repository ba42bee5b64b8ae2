/*
 * Opening the camera waits for the TextureView surface, because the camera streams into the
 * GlRenderer's input texture and the renderer draws the filtered frame onto this view. The saved
 * settings carry most of the state: the active camera, the filter id with its tune values, flash,
 * focus, exposure and resolution index. Every open and every filter change reads them again. Each
 * filter change builds two filters, a RenderScript ImageAdjustment kept in a field and a
 * FilterFactory copy handed to the renderer. Touches reach CameraTouchHandler, which calls back
 * into this view for focus, metering and zoom. On teardown the camera goes before the renderer
 * whose texture it feeds.
 */
package com.ixlevia.cameraplus.visual.components;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.RenderScript;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.TextureView;

import com.bestselfie.camerahd.filter.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.ixlevia.cameraplus.ImageAdjustment;
import com.ixlevia.cameraplus.algorithms.FilterCallback;
import com.ixlevia.cameraplus.algorithms.FilterFactory;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.core.NoCamerasException;
import com.ixlevia.cameraplus.core.PointGroup;
import com.ixlevia.cameraplus.utils.CameraUtils;
import com.ixlevia.cameraplus.utils.CircleBitmapTransform;
import com.ixlevia.cameraplus.utils.MediaScanner;
import com.ixlevia.cameraplus.utils.NDKBridge;
import com.ixlevia.cameraplus.utils.PermissionUtils;
import com.ixlevia.cameraplus.video.VideoRecorder;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.cameraplus.visual.CameraActivity.FlashMode;
import com.ixlevia.cameraplus.visual.PhotoEditorControls;
import com.ixlevia.gl.GlBitmapProcessor;
import com.ixlevia.gl.GlRenderer;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * The viewfinder on the legacy camera API (android.hardware.Camera), used when CameraCompat says
 * camera2 is off. It keeps the same CameraController contract as Camera2ViewFinder, pairings
 * included (setAlgorithmCallback captures, setVideoRecordListener starts recording,
 * removeAlgorithmCallback stops it, setZoom saves the filter, isCameraReady tells whether there is
 * a flash, isFlashAvailable whether it records), and renders the filtered preview through the same
 * GlRenderer. Also holds the capture helpers both viewfinders use.
 */
public class CameraViewfinder extends AutoFitTextureView implements CameraController,
		TextureView.SurfaceTextureListener, CameraTouchHandler.CameraTouchCallback {
	public static final String TAG = CameraViewfinder.class.getSimpleName();

	private SettingsStore settings;
	private Gson gson;
	private RenderScript rs;
	private CameraTouchHandler touchHandler;

	private Camera camera;
	private GlRenderer textureRenderer;
	/**
	 * The RenderScript filter that holds the effect id, params and amount adjusted by the sliders;
	 * the preview draws a separate copy built by FilterFactory.
	 */
	private ImageAdjustment filter;
	private VideoRecorder videoRecorder;

	private HistogramView histogramView;
	private CameraOriginalPreview cameraOriginalPreview;
	private PreviewSizeListener cameraListener;
	private ExposureListener exposureListener;

	/**
	 * Kept here so that a renderer created later, on the next surface, starts in the state last
	 * set.
	 */
	private boolean previewEnabled;
	private int exposureLevel;
	/**
	 * The last level passed to setFilterLevel or calculateRotation; onTouchDown puts it back to 0.
	 */
	private int filterLevel;
	/**
	 * Taken when a capture starts and read afterwards through getGpsCoordinates; null without a
	 * position.
	 */
	private double[] gpsCoordinates;
	/**
	 * Time of the last histogram refresh, used to throttle onSurfaceTextureUpdated.
	 */
	private long lastHistogramTime;

	public CameraViewfinder(Context context) {
		super(context);
		init();
	}

	public CameraViewfinder(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraViewfinder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		settings = CameraApplication.getInstance().getPreferences();
		gson = new Gson();
		rs = RenderScript.create(getContext());
		touchHandler = new CameraTouchHandler(getContext(), this);
		// Loaded once here; setExposure writes it back only when the index changes.
		exposureLevel = settings.getIntOrZero("EXPOSURE_INDEX2");
		setSurfaceTextureListener(this);
	}

	/**
	 * Runs the self-timer (TIMER_MODE seconds, 0 for none) on the activity's TimerView, turned to
	 * the device rotation, with the controls hidden meanwhile, then takes the picture.
	 */
	public static void captureImage(final Context context, final int width, final int height, int rotation,
									final CameraController controller, final FilterCallback callback,
									final PreviewSizeListener listener) {
		final SettingsStore settings = CameraApplication.getInstance().getPreferences();
		int seconds = settings.getIntOrZero("TIMER_MODE");
		final TimerView timerView = ((Activity) context).findViewById(R.id.timer_view);

		// A missing TimerView on the activity also means no countdown, so the picture is taken at
		// once.
		if (seconds <= 0 || timerView == null) {
			controller.takePicture(null, callback, width, height, false, false);
			return;
		}

		timerView.setRotation(rotation);
		listener.setShowControls(false);

		// The countdown runs on the main looper, so the view calls inside the Runnable run on the
		// UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			private int left = seconds;

			@Override
			public void run() {
				// The first post runs at once, so with 3 seconds it shows 3, then 2 after one
				// second, 1 after two, and captures after three.
				if (left > 0) {
					timerView.setTimerValue(left--);
					if (!settings.isCachedTrue("SILENT_MODE_V2")) {
						com.ixlevia.cameraplus.core.CameraUtils2.playBeep(context);
					}
					handler.postDelayed(this, 1000);
					return;
				}

				// The countdown ends with -1, and the controls come back before the capture rather
				// than after it.
				timerView.setTimerValue(-1);
				listener.setShowControls(true);
				controller.takePicture(null, callback, width, height, false, false);
			}
		});
	}

	/**
	 * The largest size with the aspect of the template's frames that fits width x height. The frames
	 * are in portrait units; with portrait false the frame is taken turned sideways.
	 */
	public static Pair<Integer, Integer> calculatePictureSize(CollageTemplate template, int width, int height, boolean portrait) {
		int frameWidth = template.getFrameAt(0).width();
		int frameHeight = template.getFrameAt(0).height();
		// Sideways use swaps the frame sides, so a 3x4 frame is matched as 4x3.
		if (!portrait) {
			int t = frameWidth;
			frameWidth = frameHeight;
			frameHeight = t;
		}

		// Example: a 3x4 frame in 3000x4000 gives 3000x4000, a 1x1 frame 3000x3000, a 9x16 frame
		// 2250x4000.
		if ((long) width * frameHeight <= (long) height * frameWidth) {
			// Width is the limiting side, and the height follows from the frame ratio; the
			// products are taken in long so large sizes times frame units cannot overflow int.
			return Pair.create(width, (int) ((long) width * frameHeight / frameWidth));
		}
		return Pair.create((int) ((long) height * frameWidth / frameHeight), height);
	}

	private int getCameraIndex() {
		return settings.getIntOrZero("ACTIVE_CAMERA");
	}

	public boolean isFrontCamera() {
		return getCameraIndex() == 1;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// With no camera on the device, an error dialog is shown and neither a renderer nor a
		// camera is created.
		if (Camera.getNumberOfCameras() <= 0) {
			CameraApplication.showErrorDialog((Activity) getContext(), new NoCamerasException());
			return;
		}

		// The renderer has to exist before openCamera, which returns without doing anything while
		// textureRenderer is null.
		textureRenderer = new GlRenderer(surfaceTexture, width, height);
		// Applies any setPreviewEnabled call made before this surface existed.
		textureRenderer.setEnabled(previewEnabled);
		textureRenderer.start();

		openCamera();

		// The listener is reset and then always told 4:3, matching getPreferPreviewSize.
		if (cameraListener != null) {
			cameraListener.reset();
			cameraListener.onPreviewSizeChosen(CameraUtils.PreferPreviewSize.RATIO_4_3);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		if (textureRenderer != null) {
			textureRenderer.setViewportSize(width, height);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// The camera goes first because it streams into the renderer's input texture, which the
		// renderer release tears down.
		releaseCamera();
		if (textureRenderer != null) {
			textureRenderer.release();
			textureRenderer = null;
		}
		// The shared GL bitmap processor used by takePicture is also released with the surface.
		GlBitmapProcessor.getInstance().release();
		// True lets the TextureView release the SurfaceTexture itself, so nothing may draw to it
		// after this.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		// The histogram follows the shown (filtered) frame, a few times a second.
		if (histogramView != null && histogramView.getVisibility() == VISIBLE
				&& System.currentTimeMillis() - lastHistogramTime > 250) {
			lastHistogramTime = System.currentTimeMillis();
			// A scaled 160x120 copy of what the view shows, so the histogram follows the filter
			// and not the raw camera frame.
			histogramView.update(getBitmap(160, 120), false);
		}
	}

	@Override
	public void openCamera() {
		// Safe to call repeatedly: it does nothing while a camera is open, before the surface
		// exists, or without the required permissions.
		if (camera != null || textureRenderer == null
				|| !PermissionUtils.hasPermissions(getContext(), PermissionUtils.REQUIRED_PERMISSIONS)) {
			return;
		}

		int index = getCameraIndex();
		// A stored index past the device's camera count, for example 1 on a phone with one camera,
		// falls back to 0 and is saved that way.
		if (index >= Camera.getNumberOfCameras()) {
			index = 0;
			settings.putString("ACTIVE_CAMERA", "0");
		}

		camera = CameraUtils.openCamera(index);
		if (camera == null) {
			CameraApplication.showErrorDialog((Activity) getContext(), new CantConnectCamera());
			return;
		}

		try {
			Camera.Parameters parameters = camera.getParameters();
			String cameraId = String.valueOf(index);

			// Asks for a preview size that fits the view's long and short sides, whatever the
			// view's current orientation.
			Pair<Integer, Integer> previewSize = CameraApplication.getInstance().findPreviewSize(camera, cameraId,
					Math.max(getWidth(), getHeight()), Math.min(getWidth(), getHeight()));
			if (previewSize != null) {
				parameters.setPreviewSize(previewSize.first, previewSize.second);
				CameraApplication.getInstance().setPreviewSize(previewSize.first, previewSize.second);
				// The renderer gets the frame in the rotated orientation, as in Camera2ViewFinder.
				textureRenderer.setInputSize(previewSize.second, previewSize.first);
			}

			// The list of picture sizes for a camera is computed once and cached in
			// CameraApplication under the camera id.
			if (CameraApplication.getInstance().getResolution(cameraId) == null) {
				CameraApplication.getInstance().computeResolution(camera, cameraId);
			}
			// Uses the size list just ensured above; null leaves the camera's own default picture
			// size.
			Pair<Integer, Integer> pictureSize = getPictureSize();
			if (pictureSize != null) {
				parameters.setPictureSize(pictureSize.first, pictureSize.second);
			}

			applyFocusMode(parameters);
			camera.setParameters(parameters);

			// The camera feeds the renderer's input texture, not this view's texture, so every
			// frame passes through the GL filter.
			camera.setPreviewTexture(textureRenderer.getInputSurfaceTexture());
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "failed starting camera preview : " + e);
		}

		// These steps run even when setup failed and was only logged; the zoom goes back to 1
		// because a reopened camera starts unzoomed.
		touchHandler.reset();
		applyCurrentFilter();
		// The index is unchanged here, so nothing is saved and no listener fires; only the camera
		// parameters are set.
		setExposure(exposureLevel);

		((PhotoEditorControls) getContext()).selectItem(getSavedFilterId());
	}

	@Override
	public void releaseCamera() {
		// A running recording is stopped and saved before the camera goes away.
		if (videoRecorder != null && videoRecorder.isRecording()) {
			removeAlgorithmCallback(null);
		}

		// Safe to call twice: the second call finds camera null and does nothing.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private Pair<Integer, Integer> getPictureSize() {
		PointGroup sizes = CameraApplication.getInstance().getResolution(String.valueOf(getCameraIndex()));
		// Null when this camera has no cached size list, or when the list is empty.
		if (sizes == null || sizes.getPointCount() == 0) {
			return null;
		}

		int index = settings.getIntOrZero("IMAGE_RESOLUTION_INDEX" + getCameraIndex());
		// The stored index is clamped, e.g. 9 with 5 sizes picks size 4, and -1 picks size 0.
		return sizes.getPoint(Math.max(0, Math.min(index, sizes.getPointCount() - 1)));
	}

	private void applyFocusMode(Camera.Parameters parameters) {
		// The front and back cameras keep separate focus settings.
		String key = isFrontCamera() ? "FOCUS_MODE_FRONT" : "FOCUS_MODE3";
		int value = settings.getIntOrZero(key);
		String mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		if (value == CameraActivity.FocusMode.AUTO.ordinal()) {
			mode = Camera.Parameters.FOCUS_MODE_AUTO;
		} else if (value == CameraActivity.FocusMode.MACRO.ordinal()) {
			mode = Camera.Parameters.FOCUS_MODE_MACRO;
		} else if (value == CameraActivity.FocusMode.OFF.ordinal()) {
			mode = Camera.Parameters.FOCUS_MODE_FIXED;
		} else {
			// Any stored value that matches none of the modes counts as CONTINUOUS, and the
			// normalized value is saved below.
			value = CameraActivity.FocusMode.CONTINUOUS.ordinal();
		}
		// Stored as Camera2ViewFinder.applyFocusMode stores it; the settings screen shows the row by it.
		settings.putString(key, String.valueOf(value));

		// An unsupported mode is skipped and the camera keeps its current focus mode; the saved
		// setting still records the choice.
		List<String> modes = parameters.getSupportedFocusModes();
		if (modes != null && modes.contains(mode)) {
			parameters.setFocusMode(mode);
		}
	}

	@Override
	public void startPreview() {
		// The filter is reloaded from settings before the camera starts, so the preview opens with
		// the saved effect.
		applyCurrentFilter();
		if (camera == null) {
			openCamera();
		} else {
			camera.startPreview();
		}
	}

	@Override
	public void restorePreview() {
		// Unlike startPreview, an open camera is left as it is and its preview is not restarted.
		applyCurrentFilter();
		if (camera == null) {
			openCamera();
		}
	}

	@Override
	public void stopPreview() {
		releaseCamera();
	}

	@Override
	public void switchCamera() {
		// Only closes the camera; the next openCamera uses whatever index is then stored under
		// ACTIVE_CAMERA.
		releaseCamera();
	}

	@Override
	public void setAlgorithmCallback(FilterCallback callback) {
		// Saves the current filter's id and params first, so the capture in takePicture reads back
		// the same effect.
		setZoom(getSavedFilterId());
		// The location is taken before the countdown, so it matches the moment the shutter was
		// pressed.
		gpsCoordinates = getLocationCoordinates();

		// Without a cached picture size, the view's own size is passed on instead.
		Pair<Integer, Integer> size = getPictureSize();
		int width = size != null ? size.first : getWidth();
		int height = size != null ? size.second : getHeight();

		// The listener here does nothing, so with a timer set the controls stay as they are during
		// the countdown.
		captureImage(getContext(), width, height, settings.getInt("ROATATE_ANGLE", 0), this, callback,
				new PreviewSizeListener() {
					@Override
					public void onPreviewSizeChosen(CameraUtils.PreferPreviewSize size) {
					}

					@Override
					public void reset() {
					}

					@Override
					public void setShowControls(boolean show) {
					}
				});
	}

	@Override
	public void takePicture(Camera.ShutterCallback shutterCallback, final FilterCallback callback, int imageWidth,
							int imageHeight, boolean flip, boolean croppedMode) {
		if (camera == null) {
			return;
		}

		Camera.Parameters parameters = camera.getParameters();
		// Flash is read from settings at every shot, so a mode changed with switchFlashMode
		// applies to the next picture.
		FlashMode flashMode = getFlashMode();
		// FlashMode values other than ON and AUTO map to off.
		String mode = flashMode == FlashMode.ON ? Camera.Parameters.FLASH_MODE_ON
				: flashMode == FlashMode.AUTO ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF;
		List<String> flashModes = parameters.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(mode)) {
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}

		// Only the JPEG callback is given; the raw callback is null.
		camera.takePicture(shutterCallback, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// The legacy camera stops its preview after a shot, so the preview is restarted
				// before the data is even checked.
				camera.startPreview();
				if (data == null) {
					return;
				}

				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) {
					return;
				}

				int effectId = getSavedFilterId();
				// The full photo gets the same saved effect and tune values as the preview,
				// applied by the shared GL processor.
				Bitmap img = GlBitmapProcessor.getInstance().process(bitmap, FilterFactory.createFilter(effectId, getTuneValues(effectId)));
				callback.applyFilter(img, false, false, false);
			}
		});
	}

	/**
	 * The last known position while geotagging is on and location may be read, else null; a
	 * position of exactly (0, 0) counts as none, as in Camera2ViewFinder.
	 */
	@SuppressLint("MissingPermission")
	private double[] getLocationCoordinates() {
		// Geotagging must be on and fine location granted; otherwise no lookup is made.
		if (!settings.isCachedTrue("GEOTAGGING")
				|| !PermissionUtils.hasPermissions(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			return null;
		}

		LocationManager service = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		// The network fix is tried first and GPS only when the network has none; neither starts a
		// new fix.
		Location location = service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null) {
			location = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (location == null || location.getLatitude() == 0 && location.getLongitude() == 0) {
			return null;
		}
		return new double[] {location.getLatitude(), location.getLongitude()};
	}

	private int[] getTuneValues(int effectId) {
		String cached = settings.getString("FILTER_TUNE_VALUES" + effectId, "");
		// With nothing saved, all six tune values are 0.
		return TextUtils.isEmpty(cached) ? new int[6] : gson.fromJson(cached, int[].class);
	}

	private void loadFilter(int effectId, int[] params) {
		// A null params means the saved tune values for this effect; they are also stored through
		// ImageAdjustment.storeParams.
		if (params == null) {
			params = getTuneValues(effectId);
			ImageAdjustment.storeParams(effectId, params);
		}

		// The RenderScript filter is rebuilt only when the effect changes; the same effect just
		// takes the new params.
		if (filter == null || effectId != filter.getEffectId()) {
			ImageAdjustment oldFilter = filter;
			filter = FilterFactory.createRenderScriptFilter(effectId, params, null, getContext(), rs);
			// The old filter's process is called only after its replacement exists.
			if (oldFilter != null) {
				oldFilter.process();
			}
		} else {
			filter.setParams(params);
		}

		// The preview always gets a new FilterFactory filter, even when the effect is the same.
		if (textureRenderer != null) {
			textureRenderer.setFilter(FilterFactory.createFilter(effectId, params));
		}
	}

	private void applyCurrentFilter() {
		loadFilter(getSavedFilterId(), null);
	}

	@Override
	public void setFilterById(int id) {
		loadFilter(id, null);
	}

	@Override
	public void clearFilters() {
		// Builds a new preview filter from the current filter's id and params; nothing happens
		// before any filter is loaded.
		if (textureRenderer != null && filter != null) {
			textureRenderer.setFilter(FilterFactory.createFilter(filter.getEffectId(), filter.getParams()));
		}
	}

	@Override
	public ImageAdjustment getCurrentFilter() {
		return filter;
	}

	@Override
	public int getSavedFilterId() {
		return settings.getIntOrZero("CURRENT_FILTER_3");
	}

	@Override
	public void setZoom(int filterId) {
		// Nothing is saved before a filter is loaded.
		if (filter == null) {
			return;
		}

		// The id is saved as a long; the params go in as JSON, the format getTuneValues reads
		// back.
		settings.putLong("CURRENT_FILTER_3", filterId);
		settings.putString("FILTER_TUNE_VALUES" + filterId, gson.toJson(filter.getParams()));
	}

	@Override
	public void setFilterLevel(int level) {
		// Only a changed level reaches the filter, so repeating a value costs nothing.
		if (filter != null && filterLevel != level) {
			filterLevel = level;
			filter.setAmount(filterLevel);
		}
	}

	@Override
	public void setFilterContrast(int contrast) {
		// This and the four setters below pass the value through unchanged to one ImageAdjustment
		// setter each, and skip it while there is no filter.
		if (filter != null) {
			filter.setThreshold(contrast);
		}
	}

	@Override
	public void setFilterBrightness(int brightness) {
		if (filter != null) {
			filter.setRadius(brightness);
		}
	}

	@Override
	public void setFilterHighlights(int highlights) {
		if (filter != null) {
			filter.setGamma(highlights);
		}
	}

	@Override
	public void setFilterShadows(int shadows) {
		if (filter != null) {
			filter.setExposure(shadows);
		}
	}

	@Override
	public void setFilterMiddleTones(int middleTones) {
		if (filter != null) {
			filter.setSaturation(middleTones);
		}
	}

	@Override
	public int calculateRotation(int level) {
		// Returns 0 while no filter is loaded.
		if (filter == null) {
			return 0;
		}

		if (filterLevel != level) {
			// Works from the change since the last level. Example: from 0 to 30 gives
			// increaseAmount(30); from 10 to -5 gives decreaseAmount(-15). The filter's resulting
			// amount is returned.
			int offset = level - filterLevel;
			filterLevel = level;
			if (level > 0) {
				filter.increaseAmount(offset);
			} else {
				filter.decreaseAmount(offset);
			}
		}
		return filter.getAmount();
	}

	@Override
	public FlashMode getFlashMode() {
		// The front and back cameras keep separate flash settings, stored as FlashMode ordinals.
		int value = settings.getIntOrZero(isFrontCamera() ? "FLASH_MODE_FRONT2" : "FLASH_MODE2");
		for (FlashMode mode : FlashMode.values()) {
			if (mode.ordinal() == value) {
				return mode;
			}
		}
		// A stored value that matches no ordinal reads as OFF.
		return FlashMode.OFF;
	}

	@Override
	public void switchFlashMode() {
		// Without an open camera that supports FLASH_MODE_ON, the setting stays as it is.
		if (!isCameraReady()) {
			return;
		}

		// Steps through FlashMode in declaration order and wraps from the last value back to the
		// first.
		int next = (getFlashMode().ordinal() + 1) % FlashMode.values().length;
		settings.putString(isFrontCamera() ? "FLASH_MODE_FRONT2" : "FLASH_MODE2", String.valueOf(next));
	}

	@Override
	public int getFlashModeIndex(FlashMode mode) {
		// Returns a drawable resource for the mode's icon; any mode besides ON and AUTO gets the
		// off icon.
		switch (mode) {
			case ON:
				return R.drawable.lightning_blue_grey;
			case AUTO:
				return R.drawable.lightning_auto_blue_grey;
			default:
				return R.drawable.lightning_off_blue_grey;
		}
	}

	@Override
	public boolean isCameraReady() {
		if (camera == null) {
			return false;
		}

		// Reads the camera parameters on every call.
		List<String> modes = camera.getParameters().getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON);
	}

	@Override
	public boolean isFlashAvailable() {
		return videoRecorder != null && videoRecorder.isRecording();
	}

	@Override
	public void setExposure(int index) {
		// Only a changed index is saved and reported to the listener; the camera parameters below
		// are set in either case.
		if (index != exposureLevel) {
			exposureLevel = index;
			settings.putLong("EXPOSURE_INDEX2", exposureLevel);
			if (exposureListener != null) {
				exposureListener.onExposureChanged(index);
			}
		}

		// Without a camera the index is only stored, and openCamera applies it later.
		if (camera == null) {
			return;
		}

		// Five steps from brightest to darkest, as in Camera2ViewFinder.
		Camera.Parameters parameters = camera.getParameters();
		// Example: with max 12 and min -12, the steps are 6, 4, 0, -4 and -6, using integer
		// division.
		int max = parameters.getMaxExposureCompensation();
		int min = parameters.getMinExposureCompensation();
		int[] values = {max / 2, max / 3, 0, min / 3, min / 2};
		// The index must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException here.
		parameters.setExposureCompensation(values[index]);
		camera.setParameters(parameters);
	}

	@Override
	public int getExposureIndex() {
		return exposureLevel;
	}

	@Override
	public void setExposureChangeListener(ExposureListener listener) {
		exposureListener = listener;
	}

	@Override
	public void lockExposure() {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			// Each call flips the lock between on and off; cameras without lock support ignore the
			// call.
			if (parameters.isAutoExposureLockSupported()) {
				parameters.setAutoExposureLock(!parameters.getAutoExposureLock());
				camera.setParameters(parameters);
			}
		}
	}

	@Override
	public void setVideoRecordListener(VideoRecorder.ProgressListener listener) {
		if (textureRenderer == null) {
			return;
		}

		// One recorder is made lazily and reused for later recordings.
		if (videoRecorder == null) {
			videoRecorder = new VideoRecorder();
		}

		// Each recording goes to a new file, sized to the view.
		videoRecorder.startRecording(getContext(), listener,
				com.ixlevia.cameraplus.core.CameraUtils2.createVideoFile(getContext()), null, getWidth(), getHeight());
		// The renderer draws into the recorder's surface as well, so the video carries the
		// filtered frames.
		textureRenderer.setRecordingSurface(videoRecorder.getSurface());
	}

	@Override
	public void removeAlgorithmCallback(final FilterCallback callback) {
		// Does nothing unless a recording is running; releaseCamera depends on this when it passes
		// null.
		if (videoRecorder == null || !videoRecorder.isRecording()) {
			return;
		}

		// The renderer stops drawing into the recorder's surface before the recorder stops.
		if (textureRenderer != null) {
			textureRenderer.setRecordingSurface(null);
		}

		// If stopping fails, there is no scan, no thumbnail and no callback.
		if (!videoRecorder.stopRecording()) {
			return;
		}

		final String path = videoRecorder.getOutputPath();
		// The new video is handed to the media scanner before the thumbnail is made.
		new MediaScanner(getContext()).scanFile(path);

		// Glide's get() blocks until the frame is loaded, so it runs on a separate thread, and
		// only the UI update goes back to the main thread.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Frame 0 of the video, cut to a 300x300 circle and not cached on disk.
					final Bitmap thumbnail = Glide.with(getContext()).asBitmap().load(path)
							.apply(new RequestOptions().frame(0L).diskCacheStrategy(DiskCacheStrategy.NONE)
									.transform(new CircleBitmapTransform()))
							.submit(300, 300).get();
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((CameraActivity) getContext()).showBitmap(thumbnail);
						}
					});
				} catch (InterruptedException | ExecutionException e) {
					Log.e(TAG, "unable load bitmap : " + e);
				}

				// Runs on the worker thread, after the thumbnail step, even if that step failed.
				if (callback != null) {
					callback.setSource(path);
				}
			}
		});
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public void setRecording(boolean enable) {
		if (histogramView != null) {
			histogramView.setVisibility(enable ? VISIBLE : GONE);
		}
	}

	@Override
	public boolean isVideoMode() {
		return previewEnabled;
	}

	@Override
	public void setPreviewEnabled(boolean enabled) {
		// Shows or hides the unfiltered preview view along with the renderer.
		previewEnabled = enabled;
		if (cameraOriginalPreview != null) {
			cameraOriginalPreview.setVisibility(enabled ? VISIBLE : GONE);
		}
		if (textureRenderer != null) {
			textureRenderer.setEnabled(enabled);
		}
	}

	@Override
	public void setCameraOriginalPreview(CameraOriginalPreview preview) {
		cameraOriginalPreview = preview;
	}

	@Override
	public void setHistogramView(HistogramView histogram) {
		histogramView = histogram;
	}

	@Override
	public void setCameraListener(PreviewSizeListener listener) {
		cameraListener = listener;
	}

	@Override
	public CameraUtils.PreferPreviewSize getPreferPreviewSize() {
		return CameraUtils.PreferPreviewSize.RATIO_4_3;
	}

	@Override
	public void setGridVisible(boolean visible) {
	}

	@Override
	public int getOrientation() {
		return 0;
	}

	@Override
	public double[] getGpsCoordinates() {
		return gpsCoordinates;
	}

	@Override
	public int getLeftPadding() {
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch handler accepts every gesture, so the view's own handling only gets what it
		// returns false for.
		return touchHandler.handleTouch(event) || super.onTouchEvent(event);
	}

	@Override
	public void onTouchDown() {
		// Lets the next calculateRotation count its offset from 0.
		filterLevel = 0;
	}

	@Override
	public void onTapAt(int x, int y) {
		if (camera == null) {
			return;
		}

		// autoFocus can throw a RuntimeException, for example when the preview is not running; it
		// is logged so a tap never crashes.
		try {
			camera.autoFocus(null);
		} catch (RuntimeException e) {
			Log.e(TAG, "auto focus failed : " + e);
		}
	}

	@Override
	public void onReleaseAt(int x, int y) {
		((PhotoEditorControls) getContext()).scrollTo(x, y);

		// Meters a 50x50 sample of the shown frame around the point, as Camera2ViewFinder does.
		Bitmap frame = getBitmap();
		// Only taps at least 25 pixels from every edge fit the 50x50 sample.
		if (frame == null || x < 25 || y < 25 || x + 25 > frame.getWidth() || y + 25 > frame.getHeight()) {
			return;
		}

		int[] pixels = new int[50 * 50];
		// Copies the 50x50 block centred on the tap into a row-major array with a stride of 50.
		frame.getPixels(pixels, 0, 50, x - 25, y - 25, 50, 50);
		int exposure = new NDKBridge().computeHist(pixels, 10, 10);
		// A result outside 0 to 4 falls back to index 2, zero compensation; e.g. 7 sets index 2.
		setExposure(exposure >= 0 && exposure < 5 ? exposure : 2);
	}

	@Override
	public boolean supportsPinchZoom() {
		// Reads the camera parameters on each touch event, because the touch handler asks for
		// every move.
		return camera != null && camera.getParameters().isZoomSupported();
	}

	@Override
	public boolean acceptsTouch(MotionEvent event) {
		// Every gesture is tracked, so a touch-down always resets filterLevel.
		return true;
	}

	@Override
	public void setCameraZoomLevel(int level) {
		if (camera == null) {
			return;
		}

		// Example with a camera maximum of 30 (max level 31): level 1 shows indicator 1 and sets
		// zoom index 0; level 31 shows 10 and sets index 30.
		int maxZoom = getMaxZoom();
		((PhotoEditorControls) getContext()).setZoomIndicator(Math.round(9.0f / maxZoom * level) + 1);

		Camera.Parameters parameters = camera.getParameters();
		parameters.setZoom(Math.max(0, Math.min(maxZoom, level - 1)));
		camera.setParameters(parameters);
	}

	@Override
	public int getMaxZoom() {
		// 0 with no camera makes the touch handler ignore pinches.
		if (camera == null) {
			return 0;
		}

		// Zoom indices 0..max become levels 1..max+1.
		return camera.getParameters().getMaxZoom() + 1;
	}

	public interface ExposureListener {
		void onExposureChanged(int level);
	}

	/**
	 * The camera could not be opened (busy or missing); CameraApplication.showErrorDialog tells it.
	 */
	public static class CantConnectCamera extends Exception {
	}
}
