/*
 * Keeps a single camera2 device for the process, opens and closes it on one HandlerThread, and
 * tracks it through four states. Open and close requests are accepted in any state. Depending on
 * the state, a request acts at once, queues a callback, or chains onto the operation in progress,
 * so overlapping requests run in order. The device StateCallback moves the state to INITIALIZED
 * and flushes waiting open callbacks, and the close job flushes waiting close callbacks. State
 * changes, the device field and both callback lists are changed under the instance's lock.
 */
package com.ixlevia.cameraplus.visual.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ixlevia.cameraplus.utils.CameraUtils2;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraDeviceProvider {
	private static final String TAG = CameraDeviceProvider.class.getSimpleName();
	private static volatile CameraDeviceProvider instance;

	private HandlerThread thread;
	private Handler handler;
	private CameraState state;
	private CameraDevice cameraDevice;

    private List<CloseCallback> closeCallbacks;
    private List<OpenCallback> openCallbacks;

	private CameraDeviceProvider() {
		state = CameraState.NOT_INITIALIZED;
		closeCallbacks = new ArrayList<CloseCallback>();
		openCallbacks = new ArrayList<OpenCallback>();
	}

	/**
	 * Created lazily on first call; the method lock alone serialises creation.
	 */
	public static synchronized CameraDeviceProvider getInstance() {
		if (instance == null) {
			synchronized (CameraDeviceProvider.class) {
				if (instance == null) {
					instance = new CameraDeviceProvider();
				}
			}
		}
		return instance;
	}

	/**
	 * Disconnect and error clear the device and state without touching open callbacks, so those
	 * stay queued until a later open succeeds.
	 */
	private CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
		@Override
		public void onDisconnected(CameraDevice camera) {
			Log.d(TAG, "camera disconected");
			setCameraDevice(null);
			setState(CameraState.NOT_INITIALIZED);
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			Log.d(TAG, "camera error "  + error);
			setCameraDevice(null);
			setState(CameraState.NOT_INITIALIZED);
		}

		@Override
		public void onOpened(CameraDevice camera) {
			Log.d(TAG, "camera opened");
			setCameraDevice(camera);
			setState(CameraState.INITIALIZED);
			notifyOpened(camera);
		}
	};

	private void openCamera(final Context context, final String cameraId) {
		Log.d(TAG, "open camera");
		// The thread is started before posting, so handler is not null.
		startThread();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					CameraUtils2.openCamera(context, cameraId, deviceCallback);
					// The state stays INITIALIZING until onOpened reports the device.
					setState(CameraState.INITIALIZING);
				} catch (CameraAccessException e) {
					Log.e(TAG, "camera access error", e);
					setState(CameraState.NOT_INITIALIZED);
				}
			}
		});
		// Set on the calling thread right away, so a request arriving before the posted job runs
		// sees INITIALIZING and only queues its callback.
		setState(CameraState.INITIALIZING);
	}

	private synchronized void setCameraDevice(CameraDevice cameraDevice) {
		this.cameraDevice = cameraDevice;
	}

	private synchronized void setState(CameraState state) {
		Log.d(TAG, "set camera state : " + state);
		this.state = state;
	}

    private synchronized void addOpenCallback(OpenCallback callback) {
        if (callback != null) {
            openCallbacks.add(callback);
        }
    }

	/**
	 * Runs each callback under the lock, then clears the list, so every callback fires once; a
	 * callback may call closeCamera, which leaves this list alone.
	 */
	private synchronized void notifyOpened(CameraDevice cameraDevice) {
		for (OpenCallback callback : openCallbacks) {
			callback.onOpen(cameraDevice);
		}
		openCallbacks.clear();
	}

	private synchronized void addCloseCallback(CloseCallback callback) {
		if (callback != null) {
			closeCallbacks.add(callback);
		}
	}

	/**
	 * The device is closed on the camera thread, then waiting close callbacks run, which may start
	 * a reopen requested during UNINITIALIZING. The state is NOT_INITIALIZED by then, so a reopen
	 * asked for from a callback opens the camera instead of queueing another close callback.
	 */
	private void closeCamera() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The device is null after an error, a disconnect or a failed open.
				if (cameraDevice != null) {
					cameraDevice.close();
				}
				setState(CameraState.NOT_INITIALIZED);
				runCloseCallbacks();
			}
		});
		// Set at once, so requests arriving before the job runs queue behind the close.
		setState(CameraState.UNINITIALIZING);
	}

	private synchronized void runCloseCallbacks() {
		for (CloseCallback callback : closeCallbacks) {
			callback.onClose();
		}
		closeCallbacks.clear();
	}

	/**
	 * A new thread and handler are started only when no live camera thread exists.
	 */
	private synchronized void startThread() {
		if (thread == null || !thread.isAlive()) {
			thread = new HandlerThread("camera thread");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
	}

	/**
	 * Reopen during a close: the state is UNINITIALIZING, so a close callback is added. The close
	 * job closes the device, sets NOT_INITIALIZED and runs that callback, which opens the camera.
	 * onOpened then delivers the device to the queued open callback.
	 */
	public synchronized void requestOpenCamera(final Context context, final String cameraId, OpenCallback callback) {
		Log.d(TAG, "requestOpenCamera");
		addOpenCallback(callback);
		switch (state) {
		case INITIALIZED:
			// Already open: the new callback, along with any still queued, receives the current
			// device immediately on the caller's thread.
			notifyOpened(getCameraDevice());
			break;
		case INITIALIZING:
			break;
		case NOT_INITIALIZED:
			openCamera(context, cameraId);
			break;
		case UNINITIALIZING:
			addCloseCallback(new CloseCallback() {
				@Override
				public void onClose() {
					openCamera(context, cameraId);
				}
			});
			break;
		}
	}

	public synchronized void requestCloseCamera(CloseCallback callback) {
		Log.d(TAG, "requestCloseCamera");
		addCloseCallback(callback);
		switch (state) {
		case INITIALIZED:
			closeCamera();
			break;
		case INITIALIZING:
			// The close waits until the pending open completes, then closes the device.
			addOpenCallback(new OpenCallback() {
				@Override
				public void onOpen(CameraDevice camera) {
					// The check closes the device only while it is open.
					if (state == CameraState.INITIALIZED) {
						closeCamera();
					}
				}
			});
			break;
		case NOT_INITIALIZED:
			// Nothing is open, so the close callbacks, including this one, run at once on the
			// caller's thread.
			runCloseCallbacks();
			break;
		case UNINITIALIZING:
			// A close is already under way; the callback added above runs when it finishes.
			break;
		}
	}

	/**
	 * Jobs are dropped silently when no live camera thread exists, for example before the first
	 * open.
	 */
	public synchronized void post(Runnable job) {
		if (thread != null && thread.isAlive()) {
			handler.post(job);
		}

	}

	/**
	 * Null until the first open starts the thread.
	 */
	public synchronized Handler getHandler() {
		return handler;
	}

    public synchronized CameraDevice getCameraDevice() {
        return cameraDevice;
    }

	public synchronized boolean isInitialized() {
		return state == CameraState.INITIALIZED;
	}

	public synchronized boolean isInitializing() {
		return state == CameraState.INITIALIZING;
	}

	public interface CloseCallback {
		public void onClose();
	}
	
	public interface OpenCallback {
		public void onOpen(CameraDevice camera);
	}

	private enum CameraState {
		NOT_INITIALIZED, INITIALIZING, INITIALIZED, UNINITIALIZING
	}

}
