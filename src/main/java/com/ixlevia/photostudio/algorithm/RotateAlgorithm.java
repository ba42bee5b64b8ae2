/*
 * Resizes a photo's pixel array to a new width and height through Android bitmap scaling. When the
 * current size is zero, the pixels are decoded from the Photo at the new size instead. The Photo's
 * stored dimensions are then updated to match. scalePixels does the same resize in place for
 * callers that have no Photo.
 */
package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.EffectConstants;

public class RotateAlgorithm extends AlgorithmTask {
	private int newWidth;
	private int newHeight;
	private Photo provider;
	
	public RotateAlgorithm(int[] pixels, Photo provider, ResultListener listener, int width, int height, int newWidth, int newHeight) {
		super(pixels, listener, width, height);
		this.newWidth = newWidth;
		this.newHeight = newHeight;
		this.provider = provider;
		
		if (EffectConstants.enabled) {
    		System.out.println("::::Rotate algorithm data: w: " + width + " h: " + height + " new_w: " + newWidth + " new_h: " + newHeight);
    	}
	}
	
	/**
	 * Writes the newWidth by newHeight result into the front of the same array, so pixels must
	 * hold at least that many entries. On out of memory the intermediate bitmaps are freed and a
	 * new OutOfMemoryError is thrown.
	 */
	public static void scalePixels(int[] pixels, int width, int height, int newWidth, int newHeight) {
		Bitmap toFree = null;
		Bitmap scaled = null;
		
		try {
			Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
			toFree = bitmap;
			scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			
			// createScaledBitmap can return its input when the sizes match. The source is freed
			// only when it is separate, and toFree is cleared so the catch block does not free it
			// again.
			if (bitmap != scaled) {
				HackBitmapFactory.free(bitmap);
				toFree = null;
			}
			
			scaled.getPixels(pixels, 0, newWidth, 0, 0, newWidth, newHeight);
			scaled.recycle();
		} catch (OutOfMemoryError error) {
			HackBitmapFactory.free(toFree);
			HackBitmapFactory.free(scaled);
			
			throw new OutOfMemoryError();
		}
	}
	
	@Override
	public void run() {
		Bitmap result = null;
		Bitmap toFree = null;
			
		try {
			// Equal sizes skip all work and pass the existing pixels straight to the listener.
			if (width != newWidth || height != newHeight) {
				if (width != 0 && height != 0) {
					Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
					toFree = bitmap;
					result = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
				} else {
					result = provider.decodeScaled(newWidth, newHeight);
				}
				
				if (toFree != result) {
					HackBitmapFactory.free(toFree);
				}
				
				width = newWidth;
				height = newHeight;
				// The field gets a new array because the new size may hold more pixels than the
				// old one.
				pixels = new int[width * height];
				result.getPixels(pixels, 0, width, 0, 0, width, height);
				HackBitmapFactory.free(result);
				
				provider.setWidth(width);
				provider.setHeight(height);
			}
			
			listener.onResult(pixels, width, height);
		} catch (Throwable t) {
			HackBitmapFactory.free(toFree);
			HackBitmapFactory.free(result);
			
			if (listener != null) {
				listener.onError(t);
			}
		}
	}
}
