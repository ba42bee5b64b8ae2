package com.ixlevia.cameraplus.utils;

import android.graphics.Bitmap;

/**
 * Thin Java wrappers over native image routines in CameraPlusLib.
 */
public class NDKBridge {
	static {
		// Loads when the class is first used; a missing library throws UnsatisfiedLinkError then.
		System.loadLibrary("CameraPlusLib");
	}

	private native void makeCalcHistogram(Bitmap bmp, int[] hist_out);
	private native void makeYUV2gray(byte[] src, int[] dst, int w, int h, int[] hueColors, int[] packedHue, int[] sizeHue);
	private native void makeYUV2argb(byte[] src, int[] dst, int w, int h, int[] hueColors, int[] packedHue, int[] sizeHue);
	private native void makeRGB2gray(int[] src, int w, int h, int[] dst, int[] hueColors, int[] packedHue);
	private native void makePrepareArrays(int[] dst, int[] srcHis, int[] dstHis, int level, int channel, int bar_width, int bar_div, int orient, int rgb_div, int size);
	private native void makeApplyArrays(int[] pixels, int[] dst, int[] outLut, int[] hist, int size, int channel);
	private native boolean checkNEONIsSupported();
	private native void makeCalcHist(int[] pixels, int off, int len);

	/**
	 * The native call fills the array in place, and the return value is just element 0 afterward.
	 */
	public int computeHist(int[] lut, int off, int len) {
		makeCalcHist(lut, off, len);
		return lut[0];
	}
	
	/**
	 * The native code writes the histogram into the caller's array.
	 */
	public void computeHistogram(Bitmap bmp, int[] hist_out) {
		makeCalcHistogram(bmp, hist_out);
	}
	
	/**
	 * Converts a w by h preview frame into dst; the caller sizes dst and the hue arrays.
	 */
	public void convertYuvToArgb(byte[] src, int[] dst, int w, int h, int[] hueColors, int[] packedHue, int[] sizeHue) {
		makeYUV2argb(src, dst, w, h, hueColors, packedHue, sizeHue);
	}

	public void convertRgbToGray(int[] src, int w, int h, int[] dst, int[] hueColors, int[] packedHue) {
		makeRGB2gray(src, w, h, dst, hueColors, packedHue);
	}

	/**
	 * Arguments pass straight through to the native call in the same order.
	 */
	public void prepareArrays(int[] hist_arr, int[] arr, int[] src_out, int level, int channel, int bar_width, int bar_div, int orient, int rgb_div, int size) {
		makePrepareArrays(hist_arr, arr, src_out, level, channel, bar_width, bar_div, orient, rgb_div, size);
	}

	public void applyArrays(int[] pixels, int[] dst, int[] outLut, int[] hist, int size, int channel) {
		makeApplyArrays(pixels, dst, outLut, hist, size, channel);
	}

	/**
	 * Asks the native side whether NEON can be used on this CPU.
	 */
	public boolean isNeonSupported() {
		return checkNEONIsSupported();
	}

	public void convertYuvToGray(byte[] src, int[] dst, int w, int h, int[] hueColors, int[] packedHue, int[] sizeHue) {
		makeYUV2gray(src, dst, w, h, hueColors, packedHue,
				sizeHue);
		
	}


}
