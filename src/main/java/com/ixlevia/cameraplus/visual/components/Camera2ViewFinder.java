package com.ixlevia.cameraplus.visual.components;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.renderscript.RenderScript;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.bestselfie.camerahd.filter.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.ixlevia.cameraplus.ImageAdjustment;
import com.ixlevia.cameraplus.algorithms.FilterCallback;
import com.ixlevia.cameraplus.algorithms.FilterFactory;
import com.ixlevia.cameraplus.algorithms.PhotoProcessTask;
import com.ixlevia.cameraplus.algorithms.RenderScriptFilter;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.core.NoCamerasException;
import com.ixlevia.cameraplus.utils.CameraUtils;
import com.ixlevia.cameraplus.utils.CameraUtils2;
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
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.renderscript.AllocationProcessor;
import com.ixlevia.renderscript.ImageProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * Nearly every method looks up the camera id from the ACTIVE_CAMERA setting on each call, so
 * changing that setting changes which characteristics later calls read even before the device is
 * reopened.
 */
@TargetApi(21)
public class Camera2ViewFinder extends AutoFitTextureView implements LocationListener,
		CameraController, CameraTouchHandler.CameraTouchCallback {
	/**
	 * Format of the still-picture reader; ImageSaver decodes JPEG planes directly and sends any
	 * other format through imageToBytes and a RenderScript filter.
	 */
	private int imageFormat = ImageFormat.JPEG;

	/**
	 * Filled by setAlgorithmCallback and returned by getGpsCoordinates; null when geotagging is
	 * off, no location is known or the location is exactly 0,0.
	 */
	private double[] gpsCoordinates;
	/**
	 * Set only by setPreviewEnabled; it also drives imageProcessor mirroring, whether
	 * textureRenderer draws, whether cameraOriginalPreview gets bitmaps, and the answer of
	 * isVideoMode.
	 */
	private boolean previewEnabled;
	/**
	 * Camera2 AF mode last resolved by applyFocusMode; restoreFocusMode puts it back after
	 * recording and FocusCallback checks it for CONTINUOUS_PICTURE.
	 */
	private int focusMode;

	/**
	 * Last brightness value read from imageProcessor, refreshed only in lockFocus; isLowLight
	 * treats values below 80 as low light for AUTO flash.
	 */
	private int luminance;
	/**
	 * YUV stream size; onSurfaceTextureAvailable nulls it so updatePreviewSize chooses again for
	 * the new view size.
	 */
	private Size previewSize;
	private HistogramView histogramView;
	/**
	 * Half the margin between the view and the rotated preview buffer on each axis, written by
	 * configureTransform.
	 */
	private int topPadding;
	private int leftPadding;

	private ImageProcessor imageProcessor;
	private CameraTouchHandler touchHandler;

	/**
	 * Stored by takePicture and read later, when the still image arrives, by the reader listener
	 * built in initImageReader.
	 */
	private FilterCallback imageSaveCallback;

	/**
	 * Last filter slider level; calculateRotation applies only the difference from it and
	 * onTouchDown resets it to 0.
	 */
	private int filterLevel;
	private CameraViewfinder.ExposureListener exposureLevelListener;
	/**
	 * Index 0 to 4 into the compensation table built in setExposureLevel, persisted under
	 * EXPOSURE_INDEX2 and loaded in init.
	 */
	private int exposureLevel;

	private RenderScript rs;
	private SettingsStore settings;
	private ImageAdjustment filter;

	/**
	 * Both bitmaps match previewSize, are created when the texture appears and are recycled and
	 * nulled when it is destroyed.
	 */
	private Bitmap filteredBitmap;
    private Bitmap histogramBitmap;

	/**
	 * Target of still captures, recreated at the current picture size each time a preview session
	 * is built.
	 */
	private ImageReader takePictureImageReader;
	/**
	 * YUV reader at preview size whose first image reveals the chroma plane layout and Y row
	 * stride.
	 */
	private ImageReader previewImageReader;

	/**
	 * True when the U plane has pixel stride 1, meaning fully planar chroma; selects the branch
	 * taken in imageToBytes.
	 */
	private boolean separatedPlanes;

	private Size pictureSize;

	/**
	 * Crop in sensor active-array coordinates set by setCameraZoomLevel; null means no zoom. It is
	 * also copied into each still request so the photo matches the zoomed preview.
	 */
	private Rect cropRegion;
	/**
	 * Wraps the renderer's input SurfaceTexture and is the only target of preview requests.
	 */
	private Surface surface;

	/**
	 * Display transform from camera buffer to view, built by computeTransformMatrix inside
	 * configureTransform and handed to imageProcessor.
	 */
	private Matrix transformMatrix;
	/**
	 * Last zoom level applied; setCameraZoomLevel returns early when the level repeats and
	 * resetZoom sets it back to 0.
	 */
	private int zoomLevel;

	private Gson gson;
	private CameraOriginalPreview cameraOriginalPreview;

    /**
     * Only feeds timing messages in the log; each step records the current time so the next step
     * can print the gap.
     */
    private long lastTimestamp;

    private GlRenderer textureRenderer;
    private VideoRecorder videoRecorder;

    /**
     * Given reset once per view (guarded by listenerNotified) and onPreviewSizeChosen after each
     * size setup.
     */
    private PreviewSizeListener cameraListener;

    /**
     * Every constructor ends in init, which starts opening the camera and registers the texture
     * listener, so the view becomes live as soon as it is inflated.
     */
    public Camera2ViewFinder(Context context) {
		super(context);
		init();
	}

	public Camera2ViewFinder(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Camera2ViewFinder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Assigned in onConfigured and cleared in switchCamera; paths that use it either check for
	 * null or run only after a session has been configured.
	 */
	private CameraCaptureSession captureSession;
	/**
	 * Created per session from TEMPLATE_PREVIEW. Every set call persists into later build calls,
	 * so a one-shot trigger such as AF START stays in the builder until some method sets IDLE or
	 * CANCEL, and a repeating request built meanwhile carries it on every frame.
	 */
	private CaptureRequest.Builder previewRequestBuilder;

	/**
	 * ON always counts; AUTO counts only when the luminance sampled in lockFocus is under 80, and
	 * before any lockFocus the field is still 0, which counts as low light.
	 */
	private boolean isFlashOn() {
		return getFlashMode() == FlashMode.ON || (getFlashMode() == FlashMode.AUTO && isLowLight());
	}

	/**
	 * With flash, the AE precapture sequence runs first so exposure is measured with the torch on;
	 * FocusCallback then captures once AE settles or a timeout passes.
	 */
	private void captureWithFocusLock() {
		if (!isFlashOn()) {
			captureStillPicture();
		} else {
			focusCallback.startPrecapture();
		}
	}

	/**
	 * Both get calls return null when the key was never set on the builder, hence the checks
	 * before the boxed value is compared.
	 */
	private boolean isAutoFocusAuto() {
		return previewRequestBuilder != null
                && previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE) != null
                && previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_AUTO;
	}

	private boolean isLowLight() {
		return luminance < 80;
	}

	/**
	 * State machine driven by the results of every request that passes focusCallback, including
	 * the repeating preview request. processResult decides, per state, when to re-trigger focus
	 * during preview, when a lock or tap focus has settled, and when precapture has finished so
	 * captureNow can fire. STATE_CAPTURING has no case, so results are ignored until
	 * restartPreview returns the state to STATE_PREVIEW.
	 */
	private class FocusCallback extends CameraCaptureSession.CaptureCallback {

        /**
         * Last seen AE and AF states; setState overwrites both with -100, which matches no camera2
         * state, so the first result after a state change always counts as changed.
         */
        Integer lastAeState;
        Integer lastAfState;

        /**
         * Tracks whether the focus indicator is currently shown, so it is toggled only when a scan
         * starts or ends.
         */
        boolean focusLocked;

        private State state = State.STATE_PREVIEW;

        /**
         * Reset to 0 by lockFocus; the retry branch in processResult runs only while it is
         * negative.
         */
        private int retryCount = 0;

        /**
         * Highest frame number handled so far; a result for an older frame arriving late is
         * ignored. lockFocus resets it to 0 for each new lock.
         */
        private long frameNumber = 0;

        /**
         * Time in ms when precapture started, restarted on entering STATE_WAITING; both waiting
         * states give up after 3000 ms.
         */
        private long precaptureTime = 0;

        /**
         * Set when AE reports CONVERGED during locking or focusing and cleared by lockFocus; when
         * set, onFocusSettled captures without a precapture.
         */
        private boolean needFlash = false;

		/**
		 * Stale frames are dropped first, then the AF and AE states are compared with the last
		 * seen ones, so the repeating request, which reports the same state frame after frame,
		 * triggers actions only on transitions.
		 */
		private void processResult(CaptureResult result, boolean completed) throws CameraAccessException {
            if (result.getFrameNumber() < frameNumber) {
                return;
            }

            frameNumber = result.getFrameNumber();

			Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
			Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

			boolean afChanged = !Objects.equals(lastAfState, afState);
			if (afChanged) {
                lastAfState = afState;
            }

			boolean aeChanged = !Objects.equals(lastAeState, aeState);
			if (aeChanged) {
                lastAeState = aeState;
            }

			switch (state) {
				case STATE_PREVIEW:
                    // In preview only an AF transition matters; a null state means the device
                    // reports no AF state and nothing is done.
                    if (afState == null || !afChanged) {
                        break;
                    }

                    switch (afState) {
                        case CaptureRequest.CONTROL_AF_STATE_PASSIVE_SCAN:
                        case CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                            // Continuous AF is scanning or has focus again, so any pending
                            // fallback to a triggered auto focus is cancelled.
                            handler.removeCallbacks(autoFocusRunnable);
                            break;
                        case CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED:
                        case CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                            // A lock left from a triggered focus is released back to continuous
                            // picture mode, but only when the configured mode is continuous.
                            if (focusMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                                triggerContinuousFocus();
                            }
                            break;
                        case CaptureRequest.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                            // Continuous AF lost focus: one second later triggerAutoFocus runs,
                            // unless a scan or focus result removes the runnable first.
                            handler.postDelayed(autoFocusRunnable, 1000);
                            break;
                        default:
                            break;
                    }
                    break;
				// LOCKING comes from lockFocus with a capture pending, FOCUSING from a tap; both
				// wait for the AF result the same way and differ only inside onFocusSettled.
				case STATE_LOCKING:
				case STATE_FOCUSING:
					if (afState == null) {
                        break;
                    }

                    if (aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        needFlash = true;
                    }

                    // Precedence matters in the else-if below: && binds tighter, so
                    // PASSIVE_UNFOCUSED keeps waiting only in AUTO mode, while passive scan,
                    // active scan and inactive always keep waiting. Any other state, such as
                    // NOT_FOCUSED_LOCKED, counts as a failed lock.
                    if (afChanged) {
                        if (afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED
                                || afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            Log.d(Camera2ViewFinder.class.getSimpleName(), "FOCUS OBTAINED, CAPTURING");
                            onFocusSettled();
                        } else if (afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_SCAN
                                || afState == CaptureRequest.CONTROL_AF_STATE_ACTIVE_SCAN
                                || afState == CaptureRequest.CONTROL_AF_STATE_INACTIVE
                                || afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_UNFOCUSED && isAutoFocusAuto()) {
                            break;
                        } else {
                            // A failed lock cancels and retries focus while retryCount is
                            // negative; otherwise the capture goes ahead without focus.
                            if (retryCount < 0) {
                                retryCount++;

                                cancelAutoFocus();

                                retryFocus();
                            } else {
                                Log.d(Camera2ViewFinder.class.getSimpleName(), "FOCUS NOT OBTAINED, CAPTURING");
                                onFocusSettled();
                            }
                        }
                    }
					break;
				// Waits for AE to enter PRECAPTURE, to report nothing, or for 3000 ms to pass
				// since precaptureTime, then starts a fresh 3000 ms window for STATE_WAITING.
				// Example: started at t=0 with AE never entering PRECAPTURE, the move to WAITING
				// happens on the first result after t=3000.
				case STATE_PRECAPTURE:
                    if (aeState == null
                            || aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE
                            || precaptureTime > 0 && System.currentTimeMillis() - precaptureTime > 3000) {
                        setState(State.STATE_WAITING);

                        precaptureTime = System.currentTimeMillis();
                    }
					break;
				// Captures as soon as AE has left PRECAPTURE, reports no state, or 3000 ms have
				// passed since entering this state, so an AE stuck in precapture cannot block the
				// shot.
				case STATE_WAITING:
                    if (aeState == null
                            || aeState != CaptureRequest.CONTROL_AE_STATE_PRECAPTURE
                            || precaptureTime > 0 && System.currentTimeMillis() - precaptureTime > 3000) {
                        captureNow();
                    }
					break;
				default:
					break;
			}
		}

		/**
		 * Created with the looper of the thread that constructs this view, so autoFocusRunnable
		 * runs on that thread.
		 */
		private Handler handler = new Handler();

		/**
		 * Posted from STATE_PREVIEW on PASSIVE_UNFOCUSED and removed on a scan or focus result or
		 * by switchCamera.
		 */
		private Runnable autoFocusRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					triggerAutoFocus();
				} catch (CameraAccessException e) {
					Log.e(Camera2ViewFinder.class.getSimpleName(), "auto focus failed");
				}
			}
		};

		/**
		 * Replaces the repeating request with one in AUTO mode carrying AF_TRIGGER_START; it
		 * returns without a session, builder or open device, and an IllegalStateException from a
		 * closed session is logged instead of thrown.
		 */
		private void triggerAutoFocus() throws CameraAccessException {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "AUTO FOCUS");
            if (captureSession == null || previewRequestBuilder == null || !CameraDeviceProvider.getInstance().isInitialized()) {
                return;
            }

            try {
                captureSession.stopRepeating();

                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

                captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, null);
            } catch (IllegalStateException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
            }
        }

        /**
         * Counterpart of triggerAutoFocus: repeats a CONTINUOUS_PICTURE request with the trigger
         * set to IDLE, so continuous AF runs on its own again.
         */
        private void triggerContinuousFocus() throws CameraAccessException {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "CONTINUOUS FOCUS");
            if (captureSession == null || previewRequestBuilder == null || !CameraDeviceProvider.getInstance().isInitialized()) {
                return;
            }

            try {
                captureSession.stopRepeating();

                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

                captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, null);
            } catch (IllegalStateException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
            }
        }

        /**
         * A tap focus (FOCUSING) just returns to preview. For a capture, a precapture runs when AE
         * has reported a non-converged state and needFlash is unset; otherwise, including when no
         * AE state was ever seen, the picture is taken right away.
         */
        private void onFocusSettled() {
            if (state == State.STATE_FOCUSING) {
                restartPreview();
            } else {
                if (!needFlash && lastAeState != null && lastAeState != CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                    startPrecapture();
                } else {
                    captureNow();
                }
            }
        }

        /**
         * Every state change goes through here, so the last seen states are invalidated together
         * with it.
         */
        void setState(State newState) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "state : " + newState.name());
            lastAeState = -100;
            lastAfState = -100;

            this.state = newState;
        }

        /**
         * Null and any state other than PASSIVE_FOCUSED and FOCUSED_LOCKED count as not focused,
         * so right after setState this returns true until a real result arrives.
         */
        public boolean isNotFocused() {
            return lastAfState == null
                    || lastAfState != CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED
                    && lastAfState != CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED;
        }

        /**
         * True only while AF is actively or passively scanning; lockFocus uses it to choose
         * between triggering focus and waiting.
         */
        public boolean isScanning() {
            return lastAfState != null && (lastAfState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_SCAN
                        || lastAfState == CaptureRequest.CONTROL_AF_STATE_ACTIVE_SCAN);
        }

        /**
         * CANCEL goes out as a single capture and the repeating request is then replaced with
         * IDLE, so the cancel is not sent on every frame.
         */
        public void cancelAutoFocus() {
            if (previewRequestBuilder == null) {
                return;
            }

            try {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

                captureSession.capture(previewRequestBuilder.build(), focusCallback, null);

                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

                captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback,
                        null);
            } catch (CameraAccessException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), "failed cancel autofocus");
            }
        }

        /**
         * The state and start time are set before the trigger is sent, so the first result of the
         * precapture request is judged as STATE_PRECAPTURE.
         */
        public void startPrecapture() {
            setState(State.STATE_PRECAPTURE);

            precaptureTime = System.currentTimeMillis();

            onPrecaptureRequired();
        }

        /**
         * IDLE is made the repeating trigger first, then START goes out as one capture; the
         * builder keeps START afterwards until another method resets it.
         */
        public void retryFocus() {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "retry focus");
            if (captureSession == null || previewRequestBuilder == null) {
                return;
            }

            try {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

                captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback,
                        null);

                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

                captureSession.capture(previewRequestBuilder.build(), focusCallback, null);
            } catch (CameraAccessException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to restart focus", e);
            }
        }

        /**
         * Sends a single request with AE precapture START; restartPreview or lockFocus later set
         * that trigger back to IDLE in the shared builder.
         */
        public void onPrecaptureRequired() {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "onPrecaptureRequired");

            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            try {
                captureSession.capture(previewRequestBuilder.build(), this, null);
            } catch (CameraAccessException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to run precapture sequence.", e);
            }
        }

        /**
         * Setting CAPTURING first stops processResult from firing another capture from later
         * preview results.
         */
        public void captureNow() {
            setState(State.STATE_CAPTURING);

            captureStillPicture();
        }

		/**
		 * Full results drive both the state machine and the indicator; a CameraAccessException
		 * from the machine is logged and the indicator still updates.
		 */
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
			try {
                processResult(result, true);
            } catch (CameraAccessException e) {
                Log.e(Camera2ViewFinder.class.getSimpleName(), "process capture failed : " + e);
            }
            updateLockIndicator(result);
		}

        /**
         * Partial results only update the indicator and never advance the state machine.
         */
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            updateLockIndicator(result);
        }

        // Shows the focus indicator while the lens is scanning
        private void updateLockIndicator(CaptureResult result) {
            // A missing AF state maps to 0, the INACTIVE value, so the indicator hides.
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            int afStateVal = afState == null ? 0 : afState;

            if (afStateVal == CaptureRequest.CONTROL_AF_STATE_ACTIVE_SCAN
                    || afStateVal == CaptureRequest.CONTROL_AF_STATE_PASSIVE_SCAN) {
                // The context must implement PhotoEditorControls; the flag limits the call to one
                // per transition.
                if (!focusLocked) {
                    ((PhotoEditorControls) getContext()).setFocusIndicatorVisible(true);
                    focusLocked = true;
                }
            } else {
                if (focusLocked) {
                    ((PhotoEditorControls) getContext()).setFocusIndicatorVisible(false);
                    focusLocked = false;
                }
            }
        }
    }

	/**
	 * Single instance shared by all preview, trigger and precapture requests, so its state carries
	 * across requests and sessions.
	 */
	FocusCallback focusCallback = new FocusCallback();

	private boolean sessionRestart = false;

	/**
	 * capture is true from takePicture and false from a tap. Only a callback in STATE_PREVIEW may
	 * start a lock, so a second shutter press during locking or capturing is ignored.
	 */
	private void lockFocus(boolean capture) {
		Log.d(Camera2ViewFinder.class.getSimpleName(), "lock focus, isFocused : " + !focusCallback.isNotFocused());
		if (focusCallback.state != State.STATE_PREVIEW) {
			Log.d(Camera2ViewFinder.class.getSimpleName(), "can't lock focus now");
			return;
		}

		// Per-lock fields are reset so frame numbers and flash decisions from an earlier lock do
		// not carry into this one.
		focusCallback.retryCount = 0;
		focusCallback.frameNumber = 0L;
		focusCallback.needFlash = false;

		// Brightness is sampled here, before isFlashOn, so AUTO flash decides on the latest
		// processed preview frame.
		luminance = imageProcessor.getLastResult();

		// The torch is turned on in the preview request and the calling thread sleeps 400 ms
		// before focusing continues.
		if (isFlashOn()) {
			enableFlash();
			try {
				Thread.sleep(400L);
			} catch (InterruptedException e) {
				Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
			}
		}

		// Already focused: no new AF cycle is needed and the capture proceeds, through precapture
		// when flash is on.
		if (!focusCallback.isNotFocused() && capture) {
			captureWithFocusLock();
			return;
		}

		// && binds before ||. Since the state is PREVIEW here, a tap always enters this block and
		// a capture enters only when AF is not scanning; a capture during a scan falls through to
		// waiting in STATE_LOCKING.
		if (focusCallback.state != State.STATE_FOCUSING && !focusCallback.isScanning() || !capture) {
			// In a mode other than AUTO, such as continuous, a capture does not trigger AF and
			// shoots at once.
			if (!isAutoFocusAuto() && capture) {
				captureWithFocusLock();
			} else {
				if (previewRequestBuilder == null) {
					return;
				}

				// Switches to AUTO with an IDLE repeating request, then sends one request that
				// starts both AF and AE precapture, then clears only the precapture trigger in the
				// builder; the results of these requests then move the machine out of LOCKING or
				// FOCUSING.
				try {
					previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
					previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

					captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, null);

					previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
					previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
							CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

					captureSession.capture(previewRequestBuilder.build(), focusCallback, null);

					previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
							CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

					focusCallback.setState(capture ? State.STATE_LOCKING : State.STATE_FOCUSING);
				} catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
					Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to lock focus.", e);
				}
			}
			return;
		}

		// AF is scanning: wait for the scan to end, which processResult handles in STATE_LOCKING.
		focusCallback.setState(State.STATE_LOCKING);
	}

	/**
	 * Builds a separate STILL_CAPTURE request that targets only the still reader and carries over
	 * the preview's AF mode, crop and torch. The image itself reaches the listener in
	 * initImageReader; the completion callback here only restarts the preview. Nothing happens
	 * when the device is closed or no preview builder exists.
	 */
	private void captureStillPicture() {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "capture still picture after : " + (System.currentTimeMillis() - lastTimestamp));

        lastTimestamp = System.currentTimeMillis();
		if ((Activity) getContext() == null || !CameraDeviceProvider.getInstance().isInitialized()
                || previewRequestBuilder == null) {
			return;
		}
		try {
            final CaptureRequest.Builder captureBuilder = CameraDeviceProvider.getInstance().getCameraDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(takePictureImageReader.getSurface());

            // The still request uses the same AF mode as the preview rather than the template
            // default.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));

            if (cropRegion != null) {
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }

            // Torch mode keeps the light on for the whole still exposure; restartPreview turns the
            // flash off in the preview builder afterwards.
            if (isFlashOn()) {
                captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }

            // cameraId and rotation only feed the log message below.
            String cameraId = CameraUtils2.getCameraId(getContext(), settings.getIntOrZero("ACTIVE_CAMERA"));

            int rotation = CameraUtils2.getSensorOrientation(getContext(), cameraId);

            Log.d(Camera2ViewFinder.class.getSimpleName(), "captureStillPicture, orientation : " + rotation);

			CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {
				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                    Log.d(Camera2ViewFinder.class.getSimpleName(), "captureStillPicture completed");

                    if (captureSession == null) {
                        return;
                    }

                    restartPreview();
				}
			};

			// The preview repeating request is stopped so the still capture is not queued behind
			// it; the completion callback resumes preview.
			captureSession.stopRepeating();

			captureSession.capture(captureBuilder.build(), CaptureCallback, null);

		} catch (CameraAccessException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "failed capture still picture");
			e.printStackTrace();
		}
	}

    /**
     * The cancel and flash-off go out as one capture before the repeating request is rebuilt with
     * focus from settings and idle triggers; in the other order the cancel would repeat on every
     * frame. Ends in STATE_PREVIEW, which lets lockFocus run again.
     */
    private void restartPreview() {
        if (previewRequestBuilder == null) {
            return;
        }

        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

            captureSession.capture(previewRequestBuilder.build(), focusCallback, null);

            applyFocusModeFromSettings(previewRequestBuilder);

            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

            captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, null);

            focusCallback.setState(State.STATE_PREVIEW);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to restart camera preview.", e);
        }
    }

    /**
     * Front and back cameras keep separate keys. The stored int is a FocusMode ordinal: a negative
     * value selects CONTINUOUS, and a non-negative value matching no ordinal leaves the builder
     * unchanged. Example: value 1 applies FocusMode.values()[1].
     */
    void applyFocusModeFromSettings(CaptureRequest.Builder requestBuilder) {
        String focusModeKey = isFrontCamera() ? "FOCUS_MODE_FRONT" : "FOCUS_MODE3";
        int value = settings.getIntOrZero(focusModeKey);

        if (value >= 0) {
            CameraActivity.FocusMode[] values = CameraActivity.FocusMode.values();
            for (CameraActivity.FocusMode fm : values) {
                if (value == fm.ordinal()) {
                    applyFocusMode(fm, requestBuilder);
                    return;
                }
            }
        } else {
            applyFocusMode(CameraActivity.FocusMode.CONTINUOUS, requestBuilder);
        }

    }

    /**
     * The torch needs AE ON; the preview repeating request is replaced so the light stays on until
     * restartPreview or a later request resets FLASH_MODE.
     */
    private void enableFlash() {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "enable flash");
        if (previewRequestBuilder == null) {
            return;
        }

        previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when recording starts so video keeps refocusing on its own; restoreFocusMode undoes it
     * when recording stops.
     */
    private void resetContinuousFocus() {
        if (captureSession == null || previewRequestBuilder == null) {
            return;
        }

        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            captureSession.stopRepeating();

            captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, null);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to restart camera preview.", e);
        }
    }

    /**
     * Reapplies focusMode, the mode last resolved by applyFocusMode, after recording stops.
     */
    private void restoreFocusMode() {
        if (previewRequestBuilder == null) {
            return;
        }

        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);

            captureSession.stopRepeating();

            captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, null);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "Failed to restart camera preview.", e);
        }
    }

    /**
     * Logs a video_recorded event with the current effect id, or -1 without a filter, and the
     * duration in whole seconds.
     */
    private void reportVideoRecorded() {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("filter_id", String.valueOf(getCurrentFilter() != null ? getCurrentFilter().getEffectId() : -1));
        params.put("duration", String.valueOf(getRecordedVideoDuration()));
        ServiceLocator.logEvent("video_recorded", params);
    }

    private long getRecordedVideoDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getContext(), Uri.fromFile(new File(videoRecorder.getOutputPath())));
        // Duration metadata is in milliseconds and integer division truncates, so 12345 ms reports
        // 12.
        return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000L;
    }

    /**
     * Turns one still Image into the final bitmap and passes it to the callback. It is run
     * directly on the reader listener's thread, and the listener closes the Image only after run
     * returns, so the planes stay valid throughout.
     */
    private class ImageSaver implements Runnable {
		private final Image image;
        private FilterCallback callback;

        public ImageSaver(Image image, FilterCallback callback) {
            this.image = image;
            this.callback = callback;
        }

		@Override
		public void run() {
            Log.d(ImageSaver.class.getSimpleName(), "saving image : " + image.getWidth() + " " + image.getHeight());
			// Effect id and tuning values come from settings, six zeros when nothing is cached.
			// They drive only the YUV branch; the JPEG branch uses the live filter object instead.
			int effectId = settings.getIntOrZero("CURRENT_FILTER_3");
			String cached = settings.getString("FILTER_TUNE_VALUES" + effectId, "");
			final int[] params = TextUtils.isEmpty(cached) ? new int[6] : gson.fromJson(cached, int[].class);
            Bitmap img;
			// JPEG: the single plane holds the compressed file, which is decoded and then filtered
			// on the GL processor.
			if (image.getFormat() == ImageFormat.JPEG) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);

                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {
                    }
                }
                img = GlBitmapProcessor.getInstance().process(bitmap, FilterFactory.createFilter(filter.getEffectId(), filter.getParams()));
            } else {
                // YUV: the RenderScript filter writes its result into the new ARGB bitmap img.
                img = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                byte[] data = imageToBytes(image);
                RenderScriptFilter processor = FilterFactory.createBitmapFilter(effectId, params, img, getContext());
                processor.processYuv(data);
                processor.process();
            }
            Log.d(ImageSaver.class.getSimpleName(), "convert after " + (System.currentTimeMillis() - lastTimestamp));
            lastTimestamp = System.currentTimeMillis();

            Log.d(ImageSaver.class.getSimpleName(), "image closed");
            Log.d(ImageSaver.class.getSimpleName(), "apply filter after " + (System.currentTimeMillis() - lastTimestamp));

            lastTimestamp = System.currentTimeMillis();

            String cameraId = null;
            int sensorOrientation = 0;
            try {
                cameraId = CameraUtils2.getCameraId(getContext(), settings.getIntOrZero("ACTIVE_CAMERA"));

                sensorOrientation = CameraUtils2.getSensorOrientation(getContext(), cameraId);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            Log.d(ImageSaver.class.getSimpleName(), "sensorOrientation : " + sensorOrientation);

            // One correction each way maps the setting into 0 to 359, for example -90 becomes 270
            // and 360 becomes 0.
            int rotateAngle = CameraApplication.getInstance().getPreferences().getIntOrZero("ROATATE_ANGLE");
            if (rotateAngle < 0) {
                rotateAngle += 360;
            }

            if (rotateAngle >= 360) {
                rotateAngle -= 360;
            }

            // For a sensor at 270 degrees the image is turned 180 unless the angle is 180 or 270;
            // for any other sensor it is turned only when the angle is 180 or 270. Example: sensor
            // 90 with angle 180 rotates, and sensor 270 with angle 0 also rotates.
            boolean needRotate;

            if (sensorOrientation == 270) {
                needRotate = rotateAngle != 180 && rotateAngle != 270;
            } else {
                needRotate = rotateAngle == 270 || rotateAngle == 180;
            }

            if (needRotate) {
                img = PhotoProcessTask.rotateBitmap(img, 180, null);
            }

            // Only camera 1 is mirrored. The two flip keys swap when the preview is active, the
            // same swap computeTransformMatrix uses, so the saved photo matches what was shown.
            if (CameraApplication.getInstance().getPreferences().getCached("ACTIVE_CAMERA").equals("1")) {
                SettingsStore store = CameraApplication.getInstance().getPreferences();
                boolean horizontalFlip = store.isCachedTrue(
                        CameraApplication.isPreviewActive() ? "FLIP_VERTICALY" : "FLIP_HORIZONTALY");

                boolean verticalFlip = store.isCachedTrue(
                        CameraApplication.isPreviewActive() ? "FLIP_HORIZONTALY" : "FLIP_VERTICALY");

                Matrix flip = new Matrix();
                // x is negated when verticalFlip is set and y when horizontalFlip is not set; with
                // both flags off the bitmap is mirrored top to bottom only.
                flip.preScale(verticalFlip ? -1.f : 1.f, !horizontalFlip ? -1.f : 1.f);

                img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), flip, true);
            }

            lastTimestamp = System.currentTimeMillis();

            // Hands over the finished bitmap; this runs before the listener closes the Image.
            callback.applyFilter(img, false, false, false);
        }
	}

	/**
	 * onConfigured stores the session, applies the saved focus mode, adds the GL surface as the
	 * only preview target, starts the repeating request and reapplies exposure, which resends it.
	 * The still reader stays a session output but is targeted only by still requests.
	 */
	CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {

		@Override
        public void onClosed(CameraCaptureSession session) {
            super.onClosed(session);
            Log.d(Camera2ViewFinder.class.getSimpleName(), "capture sesion closed");
        }

        @Override
		public void onConfigured(CameraCaptureSession session) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "capture sesion configured ");
            // The listener reset happens once per view, from here or from
            // onSurfaceTextureAvailable, whichever runs first.
            if (cameraListener != null && !listenerNotified) {
                listenerNotified = true;
                cameraListener.reset();
            }

            // If the device closed while the session was being configured, the session is not
            // kept.
            if (!CameraDeviceProvider.getInstance().isInitialized()) {
                return;
            }

			captureSession = session;
			try {

                applyFocusModeFromSettings(previewRequestBuilder);

                previewRequestBuilder.addTarget(surface);
				session.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, null);
				Log.d(Camera2ViewFinder.class.getSimpleName(), "target added");
				// Reapplies the stored exposure index, which also sends a new repeating request
				// carrying the compensation.
				setExposure(exposureLevel);

            } catch (CameraAccessException | IllegalStateException e) {
				Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
			}

            ((PhotoEditorControls) getContext()).selectItem(settings.getIntOrZero("CURRENT_FILTER_3"));
		}

		// Only shows a toast; no retry or reopen happens from here.
		@Override
		public void onConfigureFailed(CameraCaptureSession session) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "capture sesion configuration failed");
            Toast.makeText(getContext(), "Failed configure preview session ", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Settings must exist before the exposure index and camera id are read, and RenderScript
	 * before any filter is loaded. Opening starts here, before a texture exists; if it finishes
	 * first, initCamera returns early and onSurfaceTextureAvailable calls it again.
	 */
	private void init() {
		Log.v(Camera2ViewFinder.class.getSimpleName(), "init");

        gson = new Gson();

        createWakeLock();

        setScaleX(1.00001f);

        settings = CameraApplication.getInstance().getPreferences();

		try {
			String activeCameraId = CameraUtils2.getCameraId(getContext(),
                    settings.getIntOrZero("ACTIVE_CAMERA"));

            Log.v(Camera2ViewFinder.class.getSimpleName(), "LAGACY : " + CameraUtils2.isLegacyDevice(getContext(), activeCameraId));
		} catch (CameraAccessException e) {
			Log.e(Camera2ViewFinder.class.getSimpleName(), "failed access camera");
		}

        exposureLevel = settings.getIntOrZero("EXPOSURE_INDEX2");

		touchHandler = new CameraTouchHandler(getContext(), this);

        rs = RenderScript.create(getContext());

        lastTimestamp = System.currentTimeMillis();

        requestOpenCamera();

		setSurfaceTextureListener(new SurfaceTextureListener() {

			// Does all size-dependent setup in this order: preview size, filter, bitmaps,
			// renderer, image processor, then session. The renderer must exist first because
			// createCameraPreviewSession uses its input texture as the camera target. A
			// CameraAccessException here is rethrown unchecked.
			@Override
			public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width,
					final int height) {
                Log.d(Camera2ViewFinder.class.getSimpleName(), "onSurfaceTextureAvailable : width " + width + " height " + height);

                Log.d(Camera2ViewFinder.class.getSimpleName(), "onSurfaceTextureAvailable, after : " + (System.currentTimeMillis() - lastTimestamp));

                try {
					if (CameraUtils2.getCameraCount(getContext()) <= 0) {
						CameraApplication.showErrorDialog((Activity) getContext(), new NoCamerasException());
						return;
					}
                    // Clearing the size forces updatePreviewSize to choose a new one for this
                    // texture.
                    previewSize = null;
					updatePreviewSize(width, height);

					applyCurrentFilter();

					// Both bitmaps are preview-sized: the processor writes into histogramBitmap,
					// and filteredBitmap is what cameraOriginalPreview is given in the callback.
					histogramBitmap = Bitmap.createBitmap(previewSize.getWidth(), previewSize.getHeight(), Bitmap.Config.ARGB_8888);
					filteredBitmap = Bitmap.createBitmap(previewSize.getWidth(), previewSize.getHeight(), Bitmap.Config.ARGB_8888);

					final ImageProcessor.ProcessCallback callback = new ImageProcessor.ProcessCallback() {
						@Override
						public void onProcessed() {
                            if (histogramView != null) {
                                histogramView.update(histogramBitmap, false);
                            }

                            if (cameraOriginalPreview != null && previewEnabled) {
                                cameraOriginalPreview.setBitmapSafe(filteredBitmap);
							}
						}
					};

					CameraUtils2.getCameraId(getContext(), settings.getIntOrZero("ACTIVE_CAMERA"));

                    textureRenderer = new GlRenderer(surfaceTexture, width, height);

                    // The input size is passed as height then width of previewSize.
                    textureRenderer.setInputSize(previewSize.getHeight(), previewSize.getWidth());
                    textureRenderer.setFilter(FilterFactory.createFilter(filter.getEffectId(), filter.getParams()));
                    textureRenderer.setEnabled(previewEnabled);

                    textureRenderer.start();

                    // Built with the preview size, the view size, a flag that is true when there
                    // is no external camera, and the current filter cast to AllocationProcessor.
                    imageProcessor = new ImageProcessor(rs, previewSize.getWidth(), previewSize.getHeight(), width, height, !CameraUtils2.hasExternalCamera(getContext()), (AllocationProcessor) getCurrentFilter());

					imageProcessor.setOutputSurface(new Surface(surfaceTexture));
					imageProcessor.setOutputBitmap(histogramBitmap);
					imageProcessor.setMirrored(previewEnabled);
                    imageProcessor.setBlurEnabled(false);
					imageProcessor.setListener(callback);
					imageProcessor.setCopyToBitmap(settings.isCachedTrue("DISPLAY_HISTOGRAM2"));

                    if (cameraListener != null  && !listenerNotified) {
                        listenerNotified = true;
                        cameraListener.reset();
                    }

                    // Camera already open: build the session now; otherwise request it, and the
                    // open callback runs initCamera later.
                    if (CameraDeviceProvider.getInstance().isInitialized()) {
                        initCamera();
                    } else {
                        requestOpenCamera();
                    }

				} catch (CameraAccessException e) {
					Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
					throw new RuntimeException(e);
				}

				if (cameraListener != null) {
					cameraListener.onPreviewSizeChosen(CameraUtils.PreferPreviewSize.RATIO_4_3);
				}

                startCameraControls();
			}

			// Releases everything tied to this texture and closes the camera; returning true lets
			// TextureView release the SurfaceTexture itself.
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Log.d(Camera2ViewFinder.class.getSimpleName(), "onSurfaceTextureDestroyed ");

                textureRenderer.release();
                if (imageProcessor != null) {
                    imageProcessor.release();
                }

				GlBitmapProcessor.getInstance().release();
                CameraDeviceProvider.getInstance().requestCloseCamera(null);

                if (histogramBitmap != null) {
                    histogramBitmap.recycle();
                    histogramBitmap = null;
                }

                if (filteredBitmap != null) {
                    filteredBitmap.recycle();
                    filteredBitmap = null;
                }

                return true;
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture takePicture, int width, int height) {
                Log.d(Camera2ViewFinder.class.getSimpleName(), "onSurfaceTextureSizeChanged : width " + width + " height " + height);

                // The application's preview size is set as height then width here, the reverse
                // order of updateCameraApplicationSizes.
                CameraApplication.getInstance().setPreviewSize(height, width);

				try {
                    textureRenderer.setInputSize(previewSize.getHeight(), previewSize.getWidth());
                    textureRenderer.setViewportSize(width, height);
					imageProcessor.setViewPortSize(width, height);
                    if (previewSize != null) {
                        configureTransform(width, height, previewSize.getWidth(), previewSize.getHeight());
                    }
				} catch (CameraAccessException e) {
					Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
					throw new RuntimeException(e);
				}

				if (cameraListener != null) {
					cameraListener.onPreviewSizeChosen(CameraUtils.PreferPreviewSize.RATIO_4_3);
				}
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture takePicture) {

			}
		});

		// Lets the view's onDraw run.
		setWillNotDraw(false);
	}

    /**
     * Full wake lock created once in init, acquired in startPreview and released in stopPreview
     * only while held.
     */
    PowerManager.WakeLock wakeLock;

    private void createWakeLock() {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

        //noinspection deprecation
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Camera wake lock");
    }

    /**
     * videoRecorder stays null without the permissions; setVideoRecordListener calls this again
     * before recording.
     */
    private void startCameraControls() {
        if (PermissionUtils.hasPermissions(getContext(), PermissionUtils.REQUIRED_PERMISSIONS)) {
            videoRecorder = new VideoRecorder();
        }
    }

    /**
     * Persists and notifies only when the level changes, but always resends the compensation, so a
     * new session can be given the stored value again. level must be 0 to 4.
     */
    private void setExposureLevel(int level) {
		Log.d(Camera2ViewFinder.class.getSimpleName(), "set exposure : " + level);

		if (level != exposureLevel) {
			exposureLevel = level;

			settings.putLong("EXPOSURE_INDEX2", exposureLevel);

			if (exposureLevelListener != null) {
				exposureLevelListener.onExposureChanged(level);
			}
		}

		try {
			Range<Integer> range = CameraUtils2.getExposureCompensationRange(getContext(),
                    settings.getIntOrZero("ACTIVE_CAMERA"));

			// Maps each index to compensation steps, largest positive first, with integer division
			// truncating. Example: range -12 to 12 gives {6, 4, 0, -4, -6}, so index 1 applies +4
			// and index 2 applies none.
			int[] values = new int[] { range.getUpper() / 2, range.getUpper() / 3, 0, range.getLower() / 3,
                    range.getLower() / 2, };

			int exposure = values[level];

			if (previewRequestBuilder != null) {
				previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);

                if (captureSession != null) {
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, null);
                }
			}
		} catch (CameraAccessException e) {
			Log.e(Camera2ViewFinder.class.getSimpleName(), "error setting exposure : " + e);
		}
	}

	/**
	 * Maps the mode to an AF constant, then checks the active camera: without autofocus only the
	 * stored mode becomes OFF and the builder is left alone; with autofocus an unsupported mode
	 * falls back to the first supported one. The requested or OFF ordinal is stored per camera.
	 * The builder parameter shadows the field, and CameraAccessException is ignored.
	 */
	public void applyFocusMode(CameraActivity.FocusMode mode, CaptureRequest.Builder previewRequestBuilder) {
        switch (mode) {
            case OFF:
				focusMode = CameraMetadata.CONTROL_AF_MODE_OFF;
                break;
            case AUTO:
				focusMode = CameraMetadata.CONTROL_AF_MODE_AUTO;
                break;
            case MACRO:
				focusMode = CameraMetadata.CONTROL_AF_MODE_MACRO;
                break;
            default:
				focusMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                break;
        }

		// focusMode is updated even without a builder, so restoreFocusMode later uses it.
		if (previewRequestBuilder == null) {
			return;
		}

		try {
			String activeCameraId = CameraUtils2.getCameraId(getContext(),
                    settings.getIntOrZero("ACTIVE_CAMERA"));

			if (!CameraUtils2.hasAutoFocus(getContext(), activeCameraId)) {
				mode = CameraActivity.FocusMode.OFF;
            } else {
				List<Integer> afModes = CameraUtils2.getAfModes(getContext(), activeCameraId);

				// An empty list leaves the request's AF mode unchanged.
				if (!afModes.isEmpty()) {
                    if (afModes.indexOf(focusMode) < 0) {
                        focusMode = afModes.get(0);
                    }

                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
				}
			}

			settings.putString(isFrontCamera() ? "FOCUS_MODE_FRONT" : "FOCUS_MODE3", String.valueOf(mode.ordinal()));
		} catch (CameraAccessException ignored) {

		}
	}

	/**
	 * Starts a recording with the given progress listener: beep, optional geotag, new output file,
	 * then the renderer feeds the recorder's input surface. Focus switches to continuous for the
	 * length of the recording.
	 */
	@Override
	public void setVideoRecordListener(VideoRecorder.ProgressListener listener) {
		if (videoRecorder == null) {
			startCameraControls();
		}

        playBeepSound();

        Location location = null;
        if (settings.isCachedTrue("GEOTAGGING")) {
             location = getLocation();
        }

        // Recording size is the view's current pixel size.
        videoRecorder.startRecording(getContext(), listener, com.ixlevia.cameraplus.core.CameraUtils2.createVideoFile(getContext()), location, getWidth(), getHeight());
        textureRenderer.setRecordingSurface(videoRecorder.getSurface());

        resetContinuousFocus();
	}

	private void setTransformation(Matrix matrix) {
		if (imageProcessor != null) {
			imageProcessor.applyTransform(matrix);
        }
	}

    /**
     * Skipped in silent mode. Each MediaPlayer releases itself on completion; any failure,
     * including create returning null, is logged and the shot continues.
     */
    private void playCaptureSound() {
        if (!settings.isCachedTrue("SILENT_MODE_V2")) {
            try {
                MediaPlayer shutterMp = MediaPlayer.create(getContext(), R.raw.capture);
                shutterMp.setVolume(1.0f, 1.0f);
                shutterMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                shutterMp.start();

            } catch (Exception ignored) {
                Logger.logException(ignored);
            }
        }
    }

	/**
	 * Same pattern as the shutter sound, used at recording start and stop.
	 */
	private void playBeepSound() {
		if (!settings.isCachedTrue("SILENT_MODE_V2")) {
			try {
				MediaPlayer beepMp = MediaPlayer.create(getContext(), R.raw.beep0);
				beepMp.setVolume(1.0f, 1.0f);
				beepMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
                beepMp.start();
			} catch (Exception ignored) {
                Logger.logException(ignored);
            }
		}
	}

    /**
     * Reports previewEnabled.
     */
    @Override
    public boolean isVideoMode() {
        return previewEnabled;
    }

    @Override
    public int getOrientation() {
        return 0;
    }

    /**
     * Starts a photo: refreshes pictureSize from settings, saves the current filter and its tuning
     * via setZoom, reads coordinates, plays the shutter, and hands off to
     * CameraViewfinder.captureImage with this view as controller and a listener whose methods are
     * empty.
     */
    @Override
	public void setAlgorithmCallback(FilterCallback callback) {
        pictureSize = getPictureSize(settings.getIntOrZero("ACTIVE_CAMERA") != 0);

		int id = settings.getIntOrZero("CURRENT_FILTER_3");

		setZoom(id);

		gpsCoordinates = getLocationCoordinates();

        playCaptureSound();

        CameraViewfinder.captureImage(getContext(), pictureSize.getWidth(), pictureSize.getHeight(),
                settings.getInt("ROATATE_ANGLE", 0), this, callback, new PreviewSizeListener() {
                    @Override
                    public void onPreviewSizeChosen(CameraUtils.PreferPreviewSize preferPreviewSize) {

                    }

                    @Override
                    public void setShowControls(boolean show) {

                    }

                    @Override
                    public void reset() {

                    }
                });
    }

	/**
	 * Keeps cameraListener.reset to a single call per view.
	 */
	private boolean listenerNotified;

	/**
	 * Stores the callback for the still reader, then focuses before capture when the camera has
	 * autofocus; if the characteristics cannot be read it captures directly. pictureSize must
	 * already be set, by setAlgorithmCallback or initImageReader.
	 */
	@Override
	public void takePicture(Camera.ShutterCallback shutterCallback, FilterCallback callback, int displayWidth,
			int displayHeight, boolean flip, boolean croppedMode) {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "takePicture");
        Log.d(Camera2ViewFinder.class.getSimpleName(), "result photo size -: w " + pictureSize.getWidth() + " h " + pictureSize.getHeight());

        imageSaveCallback = callback;

        lastTimestamp = System.currentTimeMillis();

		try {
			String activeCameraId = CameraUtils2.getCameraId(getContext(),
                    settings.getIntOrZero("ACTIVE_CAMERA"));

			if (CameraUtils2.hasAutoFocus(getContext(), activeCameraId)) {
                lockFocus(true);
            } else {
                captureStillPicture();
            }

		} catch (CameraAccessException e) {
            captureStillPicture();
		}
	}

	/**
	 * Flattens the YUV planes into one array for the RenderScript filter, using the layout
	 * recorded in separatedPlanes. Row stride padding is copied as is.
	 */
	private byte[] imageToBytes(Image image) {
		byte[] data;
		if (separatedPlanes) {
			ByteBuffer bY = image.getPlanes()[0].getBuffer();
			ByteBuffer bU = image.getPlanes()[1].getBuffer();
			ByteBuffer bV = image.getPlanes()[2].getBuffer();
			int lY = bY.remaining();
			int lU = bU.remaining();
			int lV = bV.remaining();

			data = new byte[lY + lU + lV];

			// Y plane followed by interleaved V and U samples
			bY.get(data, 0, lY);

			// One V and one U byte per iteration, lU times, so the array is filled exactly when U
			// and V have equal length. Example: 4x4 with tight rows gives lY 16, lU and lV 4, 24
			// bytes, with VUVUVUVU at 16 to 23.
			for (int i = 0; i < lU; i++) {
				data[lY + i * 2] = bV.get();
				data[lY + i * 2 + 1] = bU.get();
			}
		} else {
			// Not planar: plane 0 and plane 2 are copied back to back and plane 1 is not read.
			ByteBuffer b0 = image.getPlanes()[0].getBuffer();
			ByteBuffer b2 = image.getPlanes()[2].getBuffer();
			int l0 = b0.remaining();
			int l2 = b2.remaining();
			data = new byte[l0 + l2];

			b0.get(data, 0, l0);
			b2.get(data, l0, l2);
		}
		return data;
	}

    /**
     * Network provider first, GPS only when the network gave no location. requestSingleUpdate
     * delivers a new location to this view's empty listener methods, while the returned value is
     * the last known location, which may be null. Any exception, such as a missing permission,
     * yields null.
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        Location location = null;
        try {
            LocationManager service = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (service == null)  {
                return null;
            }

            boolean gpsEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (networkEnabled) {
                service.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
                location = service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (gpsEnabled && location == null) {
                service.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());
                location = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    public double[] getLocationCoordinates() {
        if (settings.isCachedTrue("GEOTAGGING")) {
            Location location = getLocation();
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // A location at exactly 0,0 is treated as no location.
                if (Double.compare(latitude, 0.0) != 0 || Double.compare(longitude, 0.0) != 0) {
                    return new double[] { latitude, longitude };
                }
            }
        }

        return null;
    }

	/**
	 * The LocationListener methods are empty; updates requested in getLocation are discarded here.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Key "1" is the front camera; the stored index picks an entry from that camera's resolution
	 * list.
	 */
	public Size getPictureSize(Boolean isFrontCamera) {
		String key = isFrontCamera ? "1" : "0";

        Pair<Integer, Integer> size = CameraApplication.getInstance().getResolution(key)
                .getPoint(CameraApplication.getInstance().getPreferences().getIntOrZero("IMAGE_RESOLUTION_INDEX" + key));

        return new Size(size.first, size.second);
    }

	/**
	 * Computes the padding and transformMatrix for the view, plus a fit-and-center matrix for
	 * cameraOriginalPreview, then applies zoom on the UI thread. Example: view 1080x1920, preview
	 * 1440x1080, sensor 90: buffer 1080x1440, scale max(1, 0.75) = 1, padding x 0 and y (1920 -
	 * 1440) / 2 = 240.
	 */
	private void configureTransform(int viewWidth, int viewHeight, int previewWidth, int previewHeight)
            throws CameraAccessException {
        String activeCameraId = CameraUtils2.getCameraId(getContext(),
                settings.getIntOrZero("ACTIVE_CAMERA"));

        int rotation = CameraUtils2.getSensorOrientation(getContext(), activeCameraId);

        // Sensor orientations of 90 or 270 swap buffer width and height.
        float bufferWidth = rotation == 90 || rotation == 270 ? previewHeight : previewWidth;
        float bufferHeight = rotation == 90 || rotation == 270 ? previewWidth : previewHeight;

        float scale = Math.max(bufferWidth / viewWidth, bufferHeight / viewHeight);

        int exceptionX = (int) (viewWidth - bufferWidth / scale) / 2;
        int exceptionY = (int) (viewHeight - bufferHeight / scale) / 2;

        transformMatrix = computeTransformMatrix(viewWidth, viewHeight, previewWidth, previewHeight);

        leftPadding = exceptionX;
        topPadding = exceptionY;

        // The minimum of the ratios fits the whole buffer inside the view, unlike the maximum used
        // for the padding.
        scale = Math.min((float) getWidth() / bufferWidth, (float) getHeight() / bufferHeight);

        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postTranslate((getWidth() - previewSize.getWidth() * scale) / 2, (getHeight() - previewSize.getHeight() * scale) / 2);

        // Front camera output for cameraOriginalPreview is flipped vertically around the view
        // center.
        if (isFrontCamera()) {
            m.postScale(1, -1, getWidth() >> 1, getHeight() >> 1);
        }

        if (cameraOriginalPreview != null) {
            cameraOriginalPreview.setAngle(rotation);
            cameraOriginalPreview.setMatrix(m);
        }

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure reading zoom data falls back to the unzoomed transform.
                try {
                    applyZoomTransform();
                } catch (CameraAccessException e) {
                    setTransformation(transformMatrix);
                }
            }
        });
    }

	/**
	 * Padding values come from the last configureTransform.
	 */
	@Override
	public int getLeftPadding() {
		return leftPadding;
	}

	public int getTopPadding() {
		return topPadding;
	}

	@Override
	public ImageAdjustment getCurrentFilter() {
		return filter;
	}

	/**
	 * View height scaled by the preview aspect; for example height 1920 with preview 1440x1080
	 * gives 1440.
	 */
	public int getCameraPreviewWidth() {
		return getHeight() * previewSize.getHeight() / previewSize.getWidth();
	}

	/**
	 * View width scaled by the inverse aspect; for example width 1080 with preview 1440x1080 gives
	 * 1440.
	 */
	public int getCameraPreviewHeight() {
		return getWidth() * previewSize.getWidth() / previewSize.getHeight();
	}

	/**
	 * Reads the stored ordinal per camera; a value that matches no FlashMode ordinal returns OFF.
	 */
	@Override
	public FlashMode getFlashMode() {
		FlashMode mode = FlashMode.OFF;

		int flashMode;
		String key = isFrontCamera() ? "FLASH_MODE_FRONT2" : "FLASH_MODE2";
		flashMode = settings.getIntOrZero(key);

		FlashMode[] modes = FlashMode.values();
		for (FlashMode m : modes) {
			if (flashMode == m.ordinal()) {
				mode = m;

				break;
			}

		}

		return mode;
	}

	public void setFlashMode(FlashMode mode) {
		String key = isFrontCamera() ? "FLASH_MODE_FRONT2" : "FLASH_MODE2";
		settings.putString(key, String.valueOf(mode.ordinal()));
	}

	/**
	 * Advances the stored ordinal by one, wrapping the last mode to the first, and only when
	 * isCameraReady reports a flash; a negative stored value counts as OFF and a value matching no
	 * ordinal changes nothing.
	 */
	@Override
	public void switchFlashMode() {
		String key = isFrontCamera() ? "FLASH_MODE_FRONT2" : "FLASH_MODE2";
		int flashMode = settings.getIntOrZero(key);
		if (flashMode < 0) {
			flashMode = FlashMode.OFF.ordinal();
		}

		if (isCameraReady()) {
			FlashMode[] modes = FlashMode.values();
			for (FlashMode mode : modes) {
				if (flashMode == mode.ordinal()) {
					flashMode++;
					setFlashMode(flashMode >= FlashMode.values().length ? FlashMode.values()[0]
							: FlashMode.values()[flashMode]);
					return;
				}
			}
		}
	}

	/**
	 * Returns a drawable resource id for the flash button, the OFF icon for any mode but ON and
	 * AUTO.
	 */
	@Override
	public int getFlashModeIndex(FlashMode mode) {
		int index;
		switch (mode) {
		case ON: {
			index = R.drawable.lightning_blue_grey;
			break;
		}

		case AUTO: {
			index = R.drawable.lightning_auto_blue_grey;
			break;
		}

		default: {
			index = R.drawable.lightning_off_blue_grey;
			break;
		}
		}

		return index;
	}

	@Override
	public double[] getGpsCoordinates() {
		return gpsCoordinates;
	}

	/**
	 * Orders the view sides by sensor orientation and asks CameraUtils2 for a YUV size only when
	 * previewSize is null, then publishes the sizes. A null camera id raises CAMERA_DISCONNECTED,
	 * which onSurfaceTextureAvailable rethrows.
	 */
	private void updatePreviewSize(int width, int height) throws CameraAccessException {
        String activeCameraId = CameraUtils2.getCameraId(getContext(),
                settings.getIntOrZero("ACTIVE_CAMERA"));

        Log.d(Camera2ViewFinder.class.getSimpleName(), "Camera id : " + activeCameraId);

		if (activeCameraId == null) {
			throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
		}

        int sensorOrientation = CameraUtils2.getSensorOrientation(getContext(), activeCameraId);

		int smallestSideSize;
        int largestSideSize;
        if (sensorOrientation == 90 || sensorOrientation == 270) {
            smallestSideSize = height;
            largestSideSize = width;
        } else {
            smallestSideSize = width;
            largestSideSize = height;
        }

		if (previewSize == null) {
		    previewSize = CameraUtils2.chooseSize(getContext(), activeCameraId, ImageFormat.YUV_420_888, smallestSideSize, largestSideSize);
		    updateCameraApplicationSizes();
        }

        Log.d(Camera2ViewFinder.class.getSimpleName(), "Optimal preview size : w - " + previewSize.getWidth() + " h - " + previewSize.getHeight());
	}

	/**
	 * Close then reopen: the open is requested only in the close callback, so it never overlaps
	 * the close. Without a texture only the wake lock and filter are set up.
	 */
	@Override
	public void startPreview() {
		Log.d(Camera2ViewFinder.class.getSimpleName(), "startPreview");

		wakeLock.acquire();

		applyCurrentFilter();

		if (getSurfaceTexture() != null) {
			CameraDeviceProvider.getInstance().requestCloseCamera(new CameraDeviceProvider.CloseCallback() {
				@Override
				public void onClose() {
					requestOpenCamera();
				}
			});
		}
	}

	/**
	 * Reopens when the camera is closed or the picture size setting differs from the one the still
	 * reader was built with, since the reader size is fixed for each session.
	 */
	@Override
	public void restorePreview() {
		Log.d(Camera2ViewFinder.class.getSimpleName(), "restore preview");

		applyCurrentFilter();

		boolean pictureSizeChanged = pictureSize != null
				&& !getPictureSize(settings.getIntOrZero("ACTIVE_CAMERA") != 0).equals(pictureSize);

		if (!CameraDeviceProvider.getInstance().isInitialized() || pictureSizeChanged) {
			requestOpenCamera();
		}
	}

	/**
	 * Releases the wake lock, then tears everything down through switchCamera.
	 */
	@Override
	public void stopPreview() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		switchCamera();
	}

	/**
	 * Full teardown: cancels pending auto focus, closes session and device, drops the builder so
	 * later focus and zoom calls return early, stops an active recording, and releases the GL
	 * processor. Reopening is left to requestOpenCamera.
	 */
	@Override
	public void switchCamera() {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "releaseCamera");

		if (focusCallback != null && focusCallback.handler != null) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "remove af callbacks");
            focusCallback.handler.removeCallbacks(focusCallback.autoFocusRunnable);
        }

        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        CameraDeviceProvider.getInstance().requestCloseCamera(null);

        if (previewRequestBuilder != null) {
            previewRequestBuilder = null;
        }

        if (videoRecorder != null && videoRecorder.isRecording()) {
            removeAlgorithmCallback(null);
        }

        GlBitmapProcessor.getInstance().release();
    }

	@Override
	public int getSavedFilterId() {
		return settings.getIntOrZero("CURRENT_FILTER_3");
	}

	/**
	 * Returns whether the active camera has a flash, false when characteristics cannot be read;
	 * switchFlashMode relies on it.
	 */
	@Override
	public boolean isCameraReady() {
		try {
			String activeCameraId = CameraUtils2.getCameraId(getContext(),
                    settings.getIntOrZero("ACTIVE_CAMERA"));

            return CameraUtils2.hasFlash(getContext(), activeCameraId);
		} catch (CameraAccessException e) {
			Log.e(Camera2ViewFinder.class.getSimpleName(), "unable detect if falsh supported");

		}

		return false;
	}

	/**
	 * Returns whether a recording is in progress.
	 */
	@Override
	public boolean isFlashAvailable() {
		return videoRecorder != null && videoRecorder.isRecording();
	}

	public boolean isFrontCamera() {
		return settings.getIntOrZero("ACTIVE_CAMERA") == 1;
	}

	/**
	 * Always false.
	 */
	@Override
	public boolean isRecording() {
		return false;
	}

	/**
	 * Clears crop and zoom level and resets the touch handler, so a new session starts unzoomed.
	 */
	private void resetZoom() {
		cropRegion = null;

		zoomLevel = 0;

		if (touchHandler != null) {
            touchHandler.reset();
        }
	}

	/**
	 * Runs after the device opens and possibly again when the texture appears, and needs the
	 * texture. Resets zoom, publishes sizes, builds a new session, then configures the transform.
	 */
	private void initCamera() {
		Log.d(Camera2ViewFinder.class.getSimpleName(), "initCamera, surfaceTexture : " + getSurfaceTexture());
		SurfaceTexture texture = getSurfaceTexture();

		if (texture == null) {
            return;
        }

        resetZoom();

		if (previewSize != null) {
            updateCameraApplicationSizes();
        }

        Log.v(Camera2ViewFinder.class.getSimpleName(), "camera opened, after : " + (System.currentTimeMillis() - lastTimestamp));

        sessionRestart = false;
        createCameraPreviewSession(true);

        try {
            if (previewSize != null) {
                configureTransform(getWidth(), getHeight(), previewSize.getWidth(), previewSize.getHeight());
            }
        } catch (CameraAccessException e) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "onOppened, error : " + e);
        }
    }

	/**
	 * Only recomputes the transform for the current sizes; exposure is not touched.
	 */
	@Override
	public void lockExposure() {
		try {
			if (previewSize != null) {
                configureTransform(getWidth(), getHeight(), previewSize.getWidth(), previewSize.getHeight());
            }
		} catch (CameraAccessException e) {
            Log.d(Camera2ViewFinder.class.getSimpleName(), "configureTransform failed");
		}
	}

	/**
	 * Builds the request builder and readers, sizes the renderer's input texture to previewSize so
	 * camera buffers match it, and creates a session with the GL surface and still reader. On
	 * CameraAccessException it retries once with restart false; a second failure closes the device
	 * and reopens it from the close callback.
	 */
	private void createCameraPreviewSession(boolean restart) {
		Log.d(Camera2ViewFinder.class.getSimpleName(), "createCameraPreviewSession");

		try {
			if (getSurfaceTexture() == null || !CameraDeviceProvider.getInstance().isInitialized()) {
                return;
            }

            previewRequestBuilder = CameraDeviceProvider.getInstance().getCameraDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            setupPreviewImageReader();
            initImageReader();

            textureRenderer.getInputSurfaceTexture().setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            surface = new Surface(textureRenderer.getInputSurfaceTexture());

            List<Surface> surfaces = new ArrayList<Surface>();
            surfaces.add(surface);

            surfaces.add(takePictureImageReader.getSurface());

            CameraDeviceProvider.getInstance().getCameraDevice().createCaptureSession(surfaces, sessionCallback, CameraDeviceProvider.getInstance().getHandler());

		} catch (CameraAccessException e) {
			Log.d(Camera2ViewFinder.class.getSimpleName(), "CameraAccessException : " + e);
            if (captureSession != null) {
                captureSession.close();
            }

            if (restart) {
                createCameraPreviewSession(false);
            } else {
                CameraDeviceProvider.getInstance().requestCloseCamera(new CameraDeviceProvider.CloseCallback() {
                    @Override
                    public void onClose() {
                        requestOpenCamera();
                    }
                });
            }
		}
	}

	/**
	 * The listener reads one frame to learn the chroma layout and Y row stride for imageProcessor,
	 * closes it, then closes the current session and builds a new one; an IllegalStateException
	 * while stopping leads to a camera reopen.
	 */
	private void setupPreviewImageReader() {
		previewImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
                ImageFormat.YUV_420_888, 2);
		previewImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.d(Camera2ViewFinder.class.getSimpleName(), "image available ");

                Image img = reader.acquireNextImage();

                // Pixel stride 1 on U means planar chroma; otherwise chroma samples are
                // interleaved.
                separatedPlanes = img.getPlanes()[1].getPixelStride() == 1;

                Log.d(Camera2ViewFinder.class.getSimpleName(), "separatedPlanes1 " + separatedPlanes);
                Log.d(Camera2ViewFinder.class.getSimpleName(), "U pixel stride " + img.getPlanes()[1].getPixelStride());
                Log.d(Camera2ViewFinder.class.getSimpleName(), "V pixel stride " + img.getPlanes()[2].getPixelStride());

                Log.d(Camera2ViewFinder.class.getSimpleName(), "image " + img.getWidth() + " x " + img.getHeight());
                Log.d(Camera2ViewFinder.class.getSimpleName(), "U size " + img.getPlanes()[1].getBuffer().remaining());

                Log.d(Camera2ViewFinder.class.getSimpleName(), "Y row stride " + img.getPlanes()[0].getRowStride());
                Log.d(Camera2ViewFinder.class.getSimpleName(), "U row stride " + img.getPlanes()[1].getRowStride());
                Log.d(Camera2ViewFinder.class.getSimpleName(), "V row stride " + img.getPlanes()[2].getRowStride());

                // Logged only: bytes beyond half the width in each U row, for example row stride
                // 1024 and width 1920 give 64.
                int padding = img.getPlanes()[1].getRowStride() - img.getWidth() / 2;

                Log.d(Camera2ViewFinder.class.getSimpleName(), "padding " + padding);

                int yRowStride = img.getPlanes()[0].getRowStride();

                imageProcessor.setSeparatedPlanes(separatedPlanes);
                imageProcessor.setYRowStride(yRowStride);

				// Closed before the restart so the reader, which holds at most 2 images, gets its
				// buffer back.
				img.close();

                try {
					sessionRestart = true;

					if (captureSession != null) {
						captureSession.stopRepeating();
						captureSession.close();
					}

                    createCameraPreviewSession(true);
                } catch (CameraAccessException e1) {
					Log.d(Camera2ViewFinder.class.getSimpleName(), "unable stop repeating : " + e1);
                } catch (IllegalStateException e1) {
                    requestOpenCamera();
                }
            }
		}, null);
	}

	@Override
	public void setCameraListener(PreviewSizeListener callback) {
		cameraListener = callback;
	}

    @Override
    public void setCameraOriginalPreview(CameraOriginalPreview cameraOriginalPreview) {
        this.cameraOriginalPreview = cameraOriginalPreview;
    }

    /**
     * Updates the indicator on every call, from 1 at level 0 to 10 at maxZoom, then recomputes the
     * crop only for a new level. Example: maxZoom 10, level 5 gives round(4.5) + 1 = 6.
     */
    @Override
    public void setCameraZoomLevel(int level) {
        ((PhotoEditorControls) getContext()).setZoomIndicator(Math.round(9.0f / getMaxZoom() * level) + 1);

        if (zoomLevel == level) {
            return;
        }

        zoomLevel = level;

        Log.d(Camera2ViewFinder.class.getSimpleName(), "set zomm : " + level);

        try {
            String activeCameraId = CameraUtils2.getCameraId(getContext(),
                    settings.getIntOrZero("ACTIVE_CAMERA"));
            Rect activeArraySize = CameraUtils2.getActiveArraySize(getContext(), activeCameraId);

            int maxZoom = getMaxZoom();

            // The smallest crop is 10/maxZoom of the array, and the crop grows from none at level
            // 0 or 1 to that minimum at maxZoom. Example: array 4000x3000, maxZoom 40, level 10:
            // minimum 1000x750, difference 3000x2250, factor ln 10 / ln 40 = 0.624, crop
            // 1872x1404, region (936, 702, 3064, 2298).
            int minWidth = activeArraySize.width() / maxZoom * 10;
            int minHeight = activeArraySize.height() / maxZoom * 10;
            int widthDiff = activeArraySize.width() - minWidth;
            int heightDiff = activeArraySize.height() - minHeight;

            // crop grows logarithmically with the zoom level
            int cropWidth = (int) ((double) widthDiff * Math.log(Math.max(level, 1)) / Math.log(maxZoom));
            int cropHeight = (int) ((double) heightDiff * Math.log(Math.max(level, 1)) / Math.log(maxZoom));

            // The region is centered: half the crop comes off each side.
            cropRegion = new Rect(cropWidth / 2, cropHeight / 2, activeArraySize.width() - cropWidth / 2,
                    activeArraySize.height() - cropHeight / 2);

            Log.d(Camera2ViewFinder.class.getSimpleName(), "set zoom rect : " + cropRegion);

            applyZoomTransform();
        } catch (CameraAccessException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "error setting zoom : " + e);
        }
    }

    /**
     * Maps buffer coordinates into view coordinates: per-axis scale to the view, rotation by
     * sensor orientation, a translation that brings the rotated image back on screen inside the
     * margins, mirror flips for the front camera, and a 1.005 scale about the center. onTapAt
     * inverts it to go from a tap to sensor coordinates.
     */
    private Matrix computeTransformMatrix(int viewWidth, int viewHeight, int previewWidth, int previewHeight) throws CameraAccessException {
		String activeCameraId = CameraUtils2.getCameraId(getContext(),
                settings.getIntOrZero("ACTIVE_CAMERA"));

        int rotation = CameraUtils2.getSensorOrientation(getContext(), activeCameraId);

        float bufferWidth = rotation == 90 || rotation == 270 ? previewHeight : previewWidth;
        float bufferHeight = rotation == 90 || rotation == 270 ? previewWidth : previewHeight;

        float scale = Math.max(bufferWidth / viewWidth, bufferHeight / viewHeight);

        int exceptionX = (int) (viewWidth - bufferWidth / scale) / 2;
        int exceptionY = (int) (viewHeight - bufferHeight / scale) / 2;

        Matrix matrix = new Matrix();

        matrix.postScale((float)viewWidth / bufferWidth, (float)viewHeight / bufferHeight);
        matrix.postRotate(rotation);

        // After a 90 degree rotation the image lies left of the origin, so it moves right by the
        // view width less the margin; 270 moves it down instead. Other orientations get no
        // translation.
        if (rotation == 90) {
            matrix.postTranslate(viewWidth - exceptionX, exceptionY);
        } else if (rotation == 270) {
            if (isFrontCamera()) {
                matrix.postTranslate(exceptionX, viewHeight - exceptionY);
                matrix.postScale(-1, 1, viewWidth / 2, viewHeight / 2);
            } else {
                matrix.postTranslate(exceptionX, viewHeight - exceptionY);
            }
        }

        // Front camera flips come from settings; the two keys swap when the preview is active, as
        // in ImageSaver.
        if (isFrontCamera()) {
            boolean horizontalFlip = settings.isCachedTrue(CameraApplication.isPreviewActive() ? "FLIP_VERTICALY"
                    : "FLIP_HORIZONTALY");
            boolean verticalFlip = settings.isCachedTrue(CameraApplication.isPreviewActive() ? "FLIP_HORIZONTALY"
                    : "FLIP_VERTICALY");

            if (horizontalFlip) {
                matrix.postScale(-1, 1, getWidth() / 2, getHeight() / 2);
            }
            if (verticalFlip) {
                matrix.postScale(1, -1, getWidth() / 2, getHeight() / 2);
            }
        }

        matrix.postScale(1.005f, 1.005f, viewWidth / 2, viewHeight / 2);

        return matrix;
    }

    /**
     * With a crop region the zoom is done by the camera through SCALER_CROP_REGION and the image
     * processor keeps its current transform; without one the plain transformMatrix is applied.
     */
    private void applyZoomTransform() throws CameraAccessException {
		String activeCameraId = CameraUtils2.getCameraId(getContext(),
                settings.getIntOrZero("ACTIVE_CAMERA"));
		Rect activeArraySize = CameraUtils2.getActiveArraySize(getContext(), activeCameraId);

        if (cropRegion != null && activeArraySize != null) {
            float focusRatio = (float) activeArraySize.width() / cropRegion.width();

            new Matrix(transformMatrix).postScale(focusRatio, focusRatio, getWidth() / 2, getHeight() / 2);

            applyCropRegion();
            return;
        }

        setTransformation(transformMatrix);
    }

    /**
     * Sets the crop on the preview request and restarts repeating so it takes effect on the next
     * frames.
     */
    private void applyCropRegion() {
        if (previewRequestBuilder != null) {
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

            try {
                captureSession.stopRepeating();

                captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Maximum zoom from CameraUtils2 truncated to int, 0 when characteristics cannot be read.
	 */
	@Override
	public int getMaxZoom() {
		try {
			String activeCameraId = CameraUtils2.getCameraId(getContext(),
                    settings.getIntOrZero("ACTIVE_CAMERA"));

			return (int) CameraUtils2.getMaxZoom(getContext(), activeCameraId);
		} catch (CameraAccessException e) {
			return 0;
		}

	}

	/**
	 * Always 4:3.
	 */
	@Override
	public CameraUtils.PreferPreviewSize getPreferPreviewSize() {
		return CameraUtils.PreferPreviewSize.RATIO_4_3;
	}

	/**
	 * Stops recording: the renderer stops feeding the recorder, and only if stopRecording reports
	 * true is the file scanned, a 300x300 circular first-frame thumbnail loaded off the UI thread
	 * and shown on it, the callback given the path, and the event logged. Focus is restored either
	 * way.
	 */
	@Override
	public void removeAlgorithmCallback(final FilterCallback callback) {
        textureRenderer.stop();

        if (videoRecorder.stopRecording()) {
            playBeepSound();

            MediaScanner mediaScanner = new MediaScanner(getContext());
            mediaScanner.scanFile(videoRecorder.getOutputPath());

            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    try {
                        bitmap = Glide.with(getContext())
                                .asBitmap().load(videoRecorder.getOutputPath())
                                .apply(new RequestOptions().frame(0L).diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .transform(new CircleBitmapTransform()))
                                .submit(300, 300).get();
                    } catch (InterruptedException | ExecutionException e) {
                        Log.e(Camera2ViewFinder.class.getSimpleName(), "unable load bitmap : " + e);
                        bitmap = null;
                    }

                    if (bitmap != null) {
                        final Bitmap thumbnail = bitmap;

                        ((CameraActivity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((CameraActivity) getContext()).showBitmap(thumbnail);
                            }
                        });
                    }

                    // The callback receives the path after the thumbnail attempt, whether or not
                    // the thumbnail loaded.
                    if (callback != null) {
                        callback.setSource(videoRecorder.getOutputPath());
                    }
                }
            });

            reportVideoRecorded();
        }

        restoreFocusMode();
	}

	/**
	 * A new touch starts slider deltas from 0.
	 */
	@Override
	public void onTouchDown() {
		filterLevel = 0;
	}

	/**
	 * The touch handler sees each event first; events it does not handle go to TextureView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return touchHandler.handleTouch(event) || super.onTouchEvent(event);
	}

	/**
	 * Tap focus: maps the tap into sensor coordinates with the inverse of the display transform
	 * computed for the sensor active area, sets a 100x100 AF region of maximum weight whose
	 * top-left corner is that point, and runs lockFocus without capture. Negative coordinates
	 * clamp to 0.
	 */
	@Override
	public void onTapAt(int xPos, int yPos) {
        try {
            String cameraId = CameraUtils2.getCameraId(getContext(),
                    settings.getIntOrZero("ACTIVE_CAMERA"));

            boolean afSupport = CameraUtils2.supportsAfMetering(getContext(), cameraId);
            Rect sensorActiveArea = CameraUtils2.getSensorActiveArea(getContext(), cameraId);
            Log.d(Camera2ViewFinder.class.getSimpleName(), "AF rect : " + sensorActiveArea);

            if (afSupport && sensorActiveArea != null && previewRequestBuilder != null) {
                int x = xPos;
                int y = yPos;

                float[] points = new float[2];

                Matrix matrixInvert = new Matrix();

                Matrix matrix = computeTransformMatrix(getWidth(), getHeight(), sensorActiveArea.width(),
                        sensorActiveArea.height());
                matrix.invert(matrixInvert);
                matrixInvert.mapPoints(points, new float[] { x, y });

                x = (int) points[0];
                y = (int) points[1];

                if (x < 0) {
                    x = 0;
                }

                if (y < 0) {
                    y = 0;
                }

                Log.d(Camera2ViewFinder.class.getSimpleName() , "af position : " + x + ", " + y + " rect : " + sensorActiveArea);

                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { new MeteringRectangle(new Point(x, y), new Size(100, 100), MeteringRectangle.METERING_WEIGHT_MAX) });

                // Without a session only the region is stored in the builder.
                if (captureSession != null) {
                    lockFocus(false);
                }
            }
        } catch (CameraAccessException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), "failed setting af position");
        }
	}

    /**
     * Tap exposure: samples a 50x50 patch of the displayed bitmap centered on the release point
     * and sets exposure from the native histogram result. After the UI scroll, points closer than
     * 25 px to any edge are ignored.
     */
    @Override
	public void onReleaseAt(int xPos, int yPos) {
		Bitmap croppedBitmap = getBitmap();
		if (croppedBitmap == null) {
            return;
        }

		((PhotoEditorControls) getContext()).scrollTo(xPos, yPos);

		if (xPos + 25 > croppedBitmap.getWidth() || yPos + 25 > croppedBitmap
                .getHeight() || xPos - 25 < 0 || yPos - 25 < 0) {
            return;
        }

		croppedBitmap = Bitmap.createBitmap(croppedBitmap, xPos - 25, yPos - 25, 50, 50);

		int[] pixels = new int[croppedBitmap.getWidth() * croppedBitmap.getHeight()];
		croppedBitmap.getPixels(pixels, 0, croppedBitmap.getWidth(), 0, 0, croppedBitmap.getWidth(),
                croppedBitmap.getHeight());

		// the native call writes its result into the first element
		new NDKBridge().computeHist(pixels, 10, 10);

		// Results outside 0 to 4 fall back to index 2, the zero compensation entry in
		// setExposureLevel.
		int exposure = pixels[0];

		if (exposure < 0 || exposure >= 5) {
            exposure = 2;
        }

		setExposure(exposure);
	}

	@Override
	public void setExposureChangeListener(CameraViewfinder.ExposureListener listener) {
		exposureLevelListener = listener;
	}

	@Override
	public void setGridVisible(boolean visible) {

	}

	@Override
	public void setHistogramView(HistogramView histogramView) {
		this.histogramView = histogramView;
	}

	/**
	 * Shows the histogram and makes the processor copy frames into its bitmap only while enabled.
	 */
	@Override
	public void setRecording(boolean enable) {
		if (histogramView != null) {
            histogramView.setVisibility(enable ? View.VISIBLE : View.GONE);
        }

		if (imageProcessor != null) {
            imageProcessor.setCopyToBitmap(enable);
        }
	}

	/**
	 * Persists filterId as the current filter and stores the current filter's tuning values as
	 * JSON under that id; does nothing before a filter exists.
	 */
	@Override
	public void setZoom(int filterId) {
		if (filter == null) {
            return;
        }

		settings.putLong("CURRENT_FILTER_3", filterId);
		settings.putString("FILTER_TUNE_VALUES" + filterId, gson.toJson(filter.getParams()));
	}

	@Override
	public boolean supportsPinchZoom() {
		return true;
	}

	@Override
	public boolean acceptsTouch(MotionEvent event) {
		return true;
	}

	/**
	 * Applies only the change since the last level: positive levels pass it to increaseAmount,
	 * others to decreaseAmount, then returns the amount, or 0 without a filter. Example: last
	 * level 2, new level 5 calls increaseAmount(3).
	 */
	@Override
	public int calculateRotation(int level) {
		if (filter != null) {
			if (filterLevel != level) {

				int lastLevel = filterLevel;

				filterLevel = level;

				int offset = level - lastLevel;

				if (level > 0) {
					filter.increaseAmount(offset);
                } else {
					filter.decreaseAmount(offset);
                }

				return filter.getAmount();
            }

			return filter.getAmount();
        }

		return 0;
	}

	/**
	 * Toggles cameraOriginalPreview's visibility, mirroring in the processor and drawing in the
	 * renderer, each only if it exists.
	 */
	@Override
	public void setPreviewEnabled(boolean enabled) {
		previewEnabled = enabled;

		if (cameraOriginalPreview != null) {
            cameraOriginalPreview.setVisibility(enabled ? VISIBLE : GONE);
        }

		if (imageProcessor != null) {
            imageProcessor.setMirrored(enabled);
        }

        if (textureRenderer != null) {
            textureRenderer.setEnabled(enabled);
        }
	}

	/**
	 * Loads the effect with its saved tuning, hands it to the image processor, and gives the
	 * renderer a new GL filter for the same effect with null params. imageProcessor must already
	 * exist.
	 */
	@Override
	public void setFilterById(int position) {
        loadFilter(position, null);
        imageProcessor.setAllocationProcessor((AllocationProcessor) filter);

        if (textureRenderer != null) {
            textureRenderer.setFilter(FilterFactory.createFilter(position, null));
        }
    }

	/**
	 * The tuning setters forward to differently named ImageAdjustment setters: brightness to
	 * radius, contrast to threshold, highlights to gamma, mid tones to saturation and shadows to
	 * exposure; each does nothing without a filter.
	 */
	@Override
	public void setFilterBrightness(int brightness) {
		if (filter != null) {
            filter.setRadius(brightness);
        }
	}

	@Override
	public void setFilterContrast(int contrast) {
		if (filter != null) {
            filter.setThreshold(contrast);
        }

	}

	@Override
	public void setFilterHighlights(int highlights) {
		if (filter != null) {
            filter.setGamma(highlights);
        }
	}

	/**
	 * Ignores a repeated level and sets the amount directly, unlike the deltas of
	 * calculateRotation.
	 */
	@Override
	public void setFilterLevel(int level) {
        if (filter != null) {
            if (filterLevel == level) {
                return;
            }

            filterLevel = level;

            filter.setAmount(filterLevel);
        }
    }

	@Override
	public void setFilterMiddleTones(int midTones) {
		if (filter != null) {
            filter.setSaturation(midTones);
        }
	}

	@Override
	public void setFilterShadows(int shadows) {
		if (filter != null) {
            filter.setExposure(shadows);
        }
	}

	/**
	 * Delegates to setExposureLevel, which persists, notifies and resends the request.
	 */
	@Override
	public void setExposure(int value) {
		setExposureLevel(value);
    }

	/**
	 * With null params the saved tuning, or six zeros, is loaded and stored. A new RenderScript
	 * filter is built only when the effect id changes, and the previous filter gets one more
	 * process call; for the same effect only the params change. Effect id 50 selects a different
	 * grid colour and brush value in the UI.
	 */
	private void loadFilter(int effectId, int[] params) {
		// restore effect settings
		if (params == null) {
			String cached = settings.getString("FILTER_TUNE_VALUES" + effectId, "");

			params = TextUtils.isEmpty(cached) ? new int[6] : gson.fromJson(cached, int[].class);

			ImageAdjustment.storeParams(effectId, params);
		}

        if (filter == null || effectId != filter.getEffectId()) {
            ImageAdjustment oldFilter = filter;

			filter = FilterFactory.createRenderScriptFilter(effectId, params, null, getContext(), rs);

			if (oldFilter != null) {
                oldFilter.process();
            }
		} else {
            filter.setParams(params);
        }

		((PhotoEditorControls) getContext()).setColorIndex(filter.getEffectId() == 50 ? getResources().getColor(R.color.camera_grid_dark) : -1);
        ((PhotoEditorControls) getContext()).setBrushSize(filter.getEffectId() == 50 ? 0x50000000 : 0x50FFFFFF);
    }

	/**
	 * Current index from 0 to 4.
	 */
	@Override
	public int getExposureIndex() {
		return exposureLevel;
	}

	/**
	 * Gives the renderer a new GL filter built from the current effect and tuning.
	 */
	@Override
	public void clearFilters() {
        textureRenderer.setFilter(FilterFactory.createFilter(filter.getEffectId(), filter.getParams()));
    }

	/**
	 * Reads the saved effect and tuning, stores them, loads the filter, and updates the processor
	 * and renderer when they exist; on the call from onSurfaceTextureAvailable neither exists yet.
	 */
	private void applyCurrentFilter() {
		int effectId = settings.getIntOrZero("CURRENT_FILTER_3");
		String cached = settings.getString("FILTER_TUNE_VALUES" + effectId, "");
		int[] params = TextUtils.isEmpty(cached) ? new int[6] : gson.fromJson(cached, int[].class);

		ImageAdjustment.storeParams(effectId, params);

		loadFilter(settings.getIntOrZero("CURRENT_FILTER_3"), params);

		if (imageProcessor != null) {
            imageProcessor.setAllocationProcessor((AllocationProcessor) filter);
        }

        if (textureRenderer != null) {
            textureRenderer.setFilter(FilterFactory.createFilter(settings.getIntOrZero("CURRENT_FILTER_3"), params));
        }
    }

    /**
     * Publishes the preview size and a provider that lists JPEG output sizes per camera id, null
     * on error, then builds the front and back resolution lists once each. getPictureSize reads
     * from those lists.
     */
    private void updateCameraApplicationSizes() {
        CameraApplication.getInstance().setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        CameraApplication.getInstance().setResolutionProvider(new CameraApplication.ResolutionProvider() {
            @Override
            public List<Pair<Integer, Integer>> getSizes(String cameraId) {
                try {
                    List<Size> sizes = CameraUtils2.getOutputSizes(getContext(), cameraId, ImageFormat.JPEG);
                    List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();
                    for (Size size : sizes) {
                        result.add(Pair.create(size.getWidth(), size.getHeight()));
                    }
                    return result;
                } catch (CameraAccessException e) {
                    Log.e(Camera2ViewFinder.class.getSimpleName(), "error getting camera output sizes : " + e);
                }
                return null;
            }
        });

        if (!CameraApplication.getInstance().isFrontResolved()) {
            CameraApplication.getInstance().initFrontResolution((Camera) null);
        }

        if (!CameraApplication.getInstance().isBackResolved()) {
            CameraApplication.getInstance().initBackResolution((Camera) null);
        }
    }

    /**
     * The open callback moves to the main thread to check the device is still open, then posts
     * initCamera to the provider's own thread, so session setup runs there.
     */
    private CameraDeviceProvider.OpenCallback getCameraCallback() {
        return new CameraDeviceProvider.OpenCallback() {
            @Override
            public void onOpen(CameraDevice camera) {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!CameraDeviceProvider.getInstance().isInitialized()) {
                            return;
                        }

                        CameraDeviceProvider.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                initCamera();
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * openCamera and releaseCamera delegate to requestOpenCamera and switchCamera.
     */
    @Override
    public void openCamera() {
        requestOpenCamera();
    }

    @Override
    public void releaseCamera() {
        switchCamera();
    }

    /**
     * Does nothing while an open is in progress, without permissions, or with no cameras;
     * otherwise publishes sizes if known and asks the provider to open the active camera. A
     * NullPointerException is logged along with access errors.
     */
    private void requestOpenCamera() {
        Log.d(Camera2ViewFinder.class.getSimpleName(), "open camera request");
        if (CameraDeviceProvider.getInstance().isInitializing()) {
            return;
        }

        if (!PermissionUtils.hasPermissions(getContext(), PermissionUtils.REQUIRED_PERMISSIONS)) {
            return;
        }

        try {
            if (CameraUtils2.getCameraCount(getContext()) <= 0) {
                return;
            }

            if (previewSize != null) {
                updateCameraApplicationSizes();
            }

            String cameraId = CameraUtils2.getCameraId(getContext(),
                    settings.getIntOrZero("ACTIVE_CAMERA"));

            CameraDeviceProvider.getInstance().requestOpenCamera(getContext(), cameraId, getCameraCallback());
        } catch (CameraAccessException | NullPointerException e) {
            Log.e(Camera2ViewFinder.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Recreates the still reader at the saved picture size, holding up to 5 images. Its listener
     * acquires each image, runs ImageSaver on the listener thread and closes the image; past the
     * limit acquireNextImage throws and the frame is skipped. With no session the image is left
     * unacquired.
     */
    private void initImageReader() {
        if (takePictureImageReader != null) {
            takePictureImageReader.close();
        }

        Log.d(ImageSaver.class.getSimpleName(), "initTakePhotoImageReader");

        pictureSize = getPictureSize(settings.getIntOrZero("ACTIVE_CAMERA") != 0);

        Log.d(Camera2ViewFinder.class.getSimpleName(), "picture size : " + pictureSize.getWidth() + " " + pictureSize.getHeight());

        takePictureImageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), imageFormat, 5);

        ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.d(Camera2ViewFinder.class.getSimpleName(), "image ready after : " + (System.currentTimeMillis() - lastTimestamp) + " ms");

                lastTimestamp = System.currentTimeMillis();
                Log.d(ImageSaver.class.getSimpleName(), "image ready");
                if (captureSession != null) {
                    Image img;
                    try {
                        img = reader.acquireNextImage();
                    } catch (IllegalStateException e) {
                        Log.d(ImageSaver.class.getSimpleName(), "aquire limit exceeded");
                        return;
                    }

                    new ImageSaver(img, imageSaveCallback).run();

                    img.close();
                } else {
                    Log.e(ImageSaver.class.getSimpleName(), "cameraCaptureSession is null");
                }
            }
        };

        takePictureImageReader.setOnImageAvailableListener(imageListener, null);
    }

    /**
     * Focus states of FocusCallback; processResult handles PREVIEW, LOCKING, FOCUSING, PRECAPTURE
     * and WAITING and ignores results in the rest.
     */
    public enum State {
        STATE_PREVIEW,
        STATE_LOCKING,
        STATE_FOCUSING,
        STATE_LOCKED,
        STATE_PRECAPTURE,
        STATE_WAITING,
        STATE_CAPTURING
    }
}
