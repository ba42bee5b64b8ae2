/*
 * Runs the photo's queued edit operations one after another on a background thread and reports to
 * an OperationListener. processImage adds an EXIF rotation, sorts a copy of the operations,
 * decodes the largest bitmap memory allows and starts the first step; each AlgorithmTask then
 * calls onResult, which feeds its pixels to the next step, or onError, which retries the step
 * smaller after an OutOfMemoryError. These callbacks share operationIndex, currentAlgorithm and
 * thread. When a listener is set, a run ends with onPixelsReady on success or onBitmapReady with
 * the photo's bitmap on failure.
 */
package com.ixlevia.cameraplus.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.algorithm.AlgorithmTask;
import com.ixlevia.photostudio.algorithm.ImageRotateTask;
import com.ixlevia.photostudio.algorithm.MultiTextAlgorithm;
import com.ixlevia.photostudio.algorithm.ResultListener;
import com.ixlevia.photostudio.algorithm.RotateAlgorithm;
import com.ixlevia.photostudio.algorithm.SvgRenderTask;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.data.cookies.RotateCookie;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.utils.IntArrays;
import com.ixlevia.photostudio.utils.PhotoHolder;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class OperationProcessor implements ResultListener {

	public interface OperationListener {
		public void onStart();
		
		public void onBitmapReady(Bitmap bitmap);
		
		public void onPixelsReady(int[] pixels);
	}

	/**
	 * Orders by getOrder descending, so orders 3, 1, 2 run as 3, 2, 1; ties keep the manager's
	 * order because Collections.sort is stable.
	 */
	private Comparator<Operation> operationComparator = new Comparator<Operation>() {

		public int compareOperations(final Operation lhs, final Operation rhs) {
			if (lhs.getOrder() > rhs.getOrder()) return -1;
			if (lhs.getOrder() < rhs.getOrder()) return 1;
			return 0;
		}

		@Override
		public int compare(Operation lhs, Operation rhs) {
			return compareOperations(lhs, rhs);
		}
	};
	 
    private int operationIndex;
    private Thread thread;
    private OperationListener listener;
    private AlgorithmTask currentAlgorithm;

    public OperationProcessor(OperationListener listener) {
        this.listener = listener;
    }
    
    /**
     * Decodes the photo at the largest size, starting from its full width and height, that passes
     * hasEnoughMemory and decodes without error, trying only while the width still exceeds the
     * current bitmap's width. Returns null if no size worked or a non-memory exception occurred.
     */
    public static Bitmap decodeScaledBitmap(Photo photo) {
	    Bitmap result = null;
	    int width = photo.getWidth();
	    int height = photo.getHeight();
	    while (result == null && width > photo.getBitmap().getWidth()) {
		    try {
			    if (hasEnoughMemory(width, height)) {
				    result = photo.decodeScaled(width, height);
				    if (result != null) {
					    continue;
				    }
			    }
		    } catch (OutOfMemoryError e) {
			    // nothing to do here. the value for result will be null
		    } catch (Exception e) {
			    break;
		    }
		    // Each failed attempt takes about 100 pixels off the width and scales the height by
		    // the same ratio: 4000x3000 gives s = 0.975 and next tries 3900x2925.
		    float s = (float) (width - 100) / (float) width;
		    width *= s;
		    height *= s;
	    }

	    return result;
    }

	/**
	 * Estimates 4 bytes per pixel times 3.6 against the large-heap memory class in bytes:
	 * 4000x3000 needs 172,800,000 bytes, under the 268,435,456 of a 256 MB class.
	 */
	public static boolean hasEnoughMemory(int width, int height) {
		final int pixelSize = 4;
		final float magicMultiplier = 3.6f;
		int mem = (int)(width * height * pixelSize * magicMultiplier);
		ActivityManager am = (ActivityManager) CameraApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getLargeMemoryClass() * 1024 * 1024;
		return mem < memoryClass;
	}

    /**
     * Maps the operation type to a task: 7 to a RotateAlgorithm built from two int parameters
     * without pixels, 8 to ImageRotateTask, 25 to SvgRenderTask, 18 to MultiTextAlgorithm. Other
     * types yield null, so start throws in startAlgorithm and the step is passed over unchanged.
     */
    private AlgorithmTask createAlgorithm(Operation operation, int[] pixels,
										  ResultListener listener, int w, int h) {
		Photo photo = PhotoHolder.getInstance().getPhoto(false);
        AlgorithmTask result = null;
        if (operation.getType() == 7) {
            int[] params = (int[]) operation.getCookie();
            result = new RotateAlgorithm(null, photo, listener, w, h, params[0], params[1]);
        } else if (operation.getType() == 8) {
        	RotateCookie cookie = (RotateCookie) operation.getCookie();
            result = new ImageRotateTask(pixels, photo, listener, cookie.getOperations());
        } else if (operation.getType() == 25) {
		    StickerOperationCookie cookie = (StickerOperationCookie) operation.getCookie();
		    result = new SvgRenderTask(pixels, listener, w, h, cookie.getSvgCookies());
	    } else if (operation.getType() == 18) {
		    MultiTextCookie cookie = (MultiTextCookie) operation.getCookie();
		    result = new MultiTextAlgorithm(pixels, listener, w, h, cookie);
	    }
        return result;
    }
    
    private void clearThread() {
	    thread = null;
    }

	private void processImage() {
		Photo photo = PhotoHolder.getInstance().getPhoto(false);

		// The rotation goes into the operations manager before sortOperations copies from it, so
		// it takes part in the sort.
		addAutoRotation();
        sortOperations();
        IntArrays.clearCachedArray();
        operationIndex = 0;

		if (listener != null) {
			listener.onStart();
		}

        Operation operation = photo.getOperations().get(operationIndex);
        // A type 7 first step gets no pixels and a 0x0 size; every other first step needs the
        // photo decoded into a pixel array first.
        if (operation.getType() != 7) {
	        Bitmap bitmap = null;
	        while (true) {
		        try {
			        bitmap = decodeScaledBitmap(photo);
			        if (bitmap == null) {
				        // remove the rotations and use the photo's own bitmap
				        Iterator<Operation> it = photo.getOperations().iterator();
				        while (it.hasNext()) {
					        if (it.next().getType() == 8) {
						        it.remove();
					        }
				        }

				        // If only rotations were queued, nothing is left and the run ends via
				        // onBitmapReady.
				        if (photo.getOperations().isEmpty()) {
					        break;
				        }

				        operation = photo.getOperations().get(operationIndex);

				        if (photo.getBitmap() != null) {
					        photo.getBitmap().recycle();
				        }

				        // Reloaded with true after the old bitmap is recycled; the remaining steps
				        // work on this photo's bitmap at its own size.
				        photo = PhotoHolder.getInstance().getPhoto(true);
				        bitmap = photo.getBitmap();
			        }

			        int w = bitmap.getWidth();
			        int h = bitmap.getHeight();
			        photo.setWidth(w);
			        photo.setHeight(h);
			        int[] pixels = IntArrays.allocateIntArray(w * h);
			        if (pixels != null) {
				        // Получаем массив пикселей
						bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

				        // Освобождаем память, занимаемую изображением, которое больше не преобразовываем
				        bitmap.recycle();
				        bitmap = null;

				        startStep(operation, pixels, w, h);
				        return;
			        }
			        break;
		        } catch (OutOfMemoryError e) {
			        // shrink the target size by a quarter and try again
			        int w = photo.getWidth();
			        int h = photo.getHeight();
			        int bitmapWidth = photo.getBitmap().getWidth();
			        // 4000x3000 becomes 3000x2250 while 3000 still exceeds the bitmap width, and
			        // the next loop pass decodes at that size; otherwise the run ends with the
			        // photo's bitmap.
			        if (w - w / 4 > bitmapWidth) {
				        int newWidth = w - w / 4;
				        int newHeight = h - h / 4;
				        photo.setWidth(newWidth);
				        photo.setHeight(newHeight);
			        } else {
				        break;
			        }
		        } finally {
			        if (bitmap != null && bitmap != photo.getBitmap()) {
				        bitmap.recycle();
			        }
		        }
	        }

			if (listener != null) {
				clearThread();
				photo = PhotoHolder.getInstance().getPhoto(true);
				listener.onBitmapReady(photo.getBitmap());
			}
		} else {
            startStep(operation, null, 0, 0);
        }
    }
    
    /**
     * Copies the manager's operations into a new Vector before sorting, so the manager's own order
     * is left as is and the type 8 removals in processImage touch only the photo's copy.
     */
    private void sortOperations() {
        Vector<Operation> sortedOperations = new Vector<>();
	    Photo photo = PhotoHolder.getInstance().getPhoto(false);

        Vector<Operation> operations = ServiceLocator.getOperationsManager().getOperations();
        for (int i = 0; i < operations.size(); i++) {
            sortedOperations.addElement(operations.elementAt(i));
        }
        Collections.sort(sortedOperations, operationComparator);
        photo.setOperations(sortedOperations);
    }
    
    /**
     * Turns a 90, 270 or 180 degree EXIF orientation into a type 8 rotation operation with
     * parameter 1, 0 or 10 respectively, then resets the photo's orientation; other orientations
     * add nothing.
     */
    private void addAutoRotation() {
	    Photo photo = PhotoHolder.getInstance().getPhoto(false);
        int orientation = photo.getOrientation();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            Vector<Integer> params = new Vector<>();
            params.addElement(1);
            ServiceLocator.getOperationsManager().addOperation(new Operation(8, new RotateCookie(params, true)), false);
            photo.resetOrientation();
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            Vector<Integer> params = new Vector<>();
            params.addElement(0);
            ServiceLocator.getOperationsManager().addOperation(new Operation(8, new RotateCookie(params, true)), false);
            photo.resetOrientation();
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            Vector<Integer> params = new Vector<>();
            params.addElement(10);
            ServiceLocator.getOperationsManager().addOperation(new Operation(8, new RotateCookie(params, true)), false);
            photo.resetOrientation();
        }
    }

    /**
     * Starts a step as the current one. A step that fails at once goes on to the next through
     * onResult before this returns; the step started there then stays the current one.
     */
    private void startStep(Operation operation, int[] pixels, int w, int h) {
        int index = operationIndex;
        AlgorithmTask next = startAlgorithm(operation, pixels, this, w, h);
        // Example: the step at index 2 fails at once, onResult moves to 3 and sets
        // currentAlgorithm there; back here the index is 3, not 2, so the null from the failed
        // step is not stored.
        if (operationIndex == index) {
            currentAlgorithm = next;
        }
    }

    /**
     * If creating or starting the task throws, the given pixels go straight to listener.onResult,
     * so the chain carries on as if the step left them unchanged.
     */
    public AlgorithmTask startAlgorithm(
            Operation operation, int[] pixels, ResultListener listener, int w, int h) {
	    AlgorithmTask algorithm = null;
        try {
            algorithm = createAlgorithm(operation, pixels, listener, w, h);
	        algorithm.start();
        } catch(Exception e) {
			clearThread();
            listener.onResult(pixels, w, h);
        }
	    return algorithm;
    }

	public void start() {
		if (thread != null) {
			return;
		}

		thread = new Thread() {

			@Override
			public void run() {
				processImage();
			}
		};

		thread.start();
	}

	@Override
	public void onError(Throwable e) {
		if (listener == null) {
			return;
		}
		
		if (e instanceof OutOfMemoryError) {
			Photo photo = PhotoHolder.getInstance().getPhoto(false);
			int[] pixels = currentAlgorithm.getPixels();
			currentAlgorithm.cancel();
			currentAlgorithm.clear();
			currentAlgorithm = null;
			int w = photo.getWidth();
			int h = photo.getHeight();
			int newWidth = w - w / 4;
			int bitmapWidth = photo.getBitmap().getWidth();
			if (newWidth > bitmapWidth) {
				int newHeight = h - h / 4;

	            try {
                    RotateAlgorithm.scalePixels(pixels, w, h, newWidth, newHeight);
                    photo.setWidth(newWidth);
                    photo.setHeight(newHeight);
	            } catch (Throwable out) {
					clearThread();
	        		listener.onBitmapReady(PhotoHolder.getInstance().getPhoto(true).getBitmap());
		        	return;
	            }
				startStep(photo.getOperations().get(operationIndex), pixels, photo.getWidth(), photo.getHeight());
				return;
			}
		}
		
		clearThread();
        listener.onBitmapReady(PhotoHolder.getInstance().getPhoto(true).getBitmap());
	}

	@Override
	public void onResult(int[] pixels, int w, int h) {
		if (listener == null) {
			return;
		}
		
		Photo photo = PhotoHolder.getInstance().getPhoto(false);
		List<Operation> operations = photo.getOperations();
		if (currentAlgorithm != null) {
			currentAlgorithm.clear();
			currentAlgorithm = null;
		}
		
        operationIndex++;
        if (operationIndex < operations.size()) {
            startStep(operations.get(operationIndex), pixels, photo.getWidth(), photo.getHeight());
            return;
        }

		clearThread();
		if (listener != null) {
			listener.onPixelsReady(pixels);
		}
	}
}
