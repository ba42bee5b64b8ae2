package com.ixlevia.cameraplus.utils;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Image routines of the camera. They were native code in a library (CameraPlusLib) that is not in
 * the tree; they are done in Java here, under the same names, but for the two routines behind
 * prepareArrays and applyArrays, which stay declared only: nothing calls them and the layout of
 * their arrays is not known.
 */
public class NDKBridge {

	/**
	 * 256-bin histogram of the luma of the bitmap's pixels, into the first 256 entries of hist_out.
	 */
	private void makeCalcHistogram(Bitmap bmp, int[] hist_out) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		Arrays.fill(hist_out, 0, Math.min(256, hist_out.length), 0);
		for (int c : pixels) {
			hist_out[luma(c)]++;
		}
	}

	/**
	 * NV21 frame to grey ARGB pixels. The hue arrays are not filled.
	 */
	private void makeYUV2gray(byte[] src, int[] dst, int w, int h, int[] hueColors, int[] packedHue, int[] sizeHue) {
		for (int i = 0; i < w * h; i++) {
			int y = src[i] & 0xff;
			dst[i] = 0xff000000 | (y << 16) | (y << 8) | y;
		}
	}

	/**
	 * NV21 frame to ARGB pixels with the full-range BT.601 formulas. The hue arrays are not filled.
	 */
	private void makeYUV2argb(byte[] src, int[] dst, int w, int h, int[] hueColors, int[] packedHue, int[] sizeHue) {
		int frameSize = w * h;
		for (int j = 0; j < h; j++) {
			int uvRow = frameSize + (j >> 1) * w;
			for (int i = 0; i < w; i++) {
				int y = src[j * w + i] & 0xff;
				int v = (src[uvRow + (i & ~1)] & 0xff) - 128;
				int u = (src[uvRow + (i & ~1) + 1] & 0xff) - 128;
				int r = clamp(y + ((359 * v) >> 8));
				int g = clamp(y - ((88 * u + 183 * v) >> 8));
				int b = clamp(y + ((454 * u) >> 8));
				dst[j * w + i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
	}

	/**
	 * ARGB pixels to grey ARGB pixels (alpha kept). The hue arrays are not filled.
	 */
	private void makeRGB2gray(int[] src, int w, int h, int[] dst, int[] hueColors, int[] packedHue) {
		for (int i = 0; i < w * h; i++) {
			int y = luma(src[i]);
			dst[i] = (src[i] & 0xff000000) | (y << 16) | (y << 8) | y;
		}
	}

	private native void makePrepareArrays(int[] dst, int[] srcHis, int[] dstHis, int level, int channel, int bar_width, int bar_div, int orient, int rgb_div, int size);
	private native void makeApplyArrays(int[] pixels, int[] dst, int[] outLut, int[] hist, int size, int channel);

	/**
	 * Whether the CPU has NEON: always on arm64, on 32-bit ARM when /proc/cpuinfo lists it.
	 */
	private boolean checkNEONIsSupported() {
		for (String abi : Build.SUPPORTED_ABIS) {
			if ("arm64-v8a".equals(abi)) {
				return true;
			}
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Features") && (line.contains(" neon") || line.contains(" asimd"))) {
					return true;
				}
			}
		} catch (IOException e) {
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignore) {
				}
			}
		}
		return false;
	}

	/**
	 * Meters the sample in pixels (packed ARGB): the mean luma of its histogram, leaving out the
	 * darkest off percent and the brightest len percent, gives an exposure level from 0 (dark
	 * sample: the brightest step, +2) to 4 (bright sample: the darkest step, -2), written into
	 * pixels[0].
	 */
	private void makeCalcHist(int[] pixels, int off, int len) {
		int[] hist = new int[256];
		for (int c : pixels) {
			hist[luma(c)]++;
		}
		int skipLow = pixels.length * off / 100;
		int skipHigh = pixels.length * len / 100;
		long sum = 0;
		int count = 0;
		int seen = 0;
		for (int level = 0; level < 256; level++) {
			for (int k = 0; k < hist[level]; k++, seen++) {
				if (seen >= skipLow && seen < pixels.length - skipHigh) {
					sum += level;
					count++;
				}
			}
		}
		int mean = count > 0 ? (int) (sum / count) : 128;
		pixels[0] = mean * 5 / 256;
	}

	private static int luma(int color) {
		return (77 * ((color >> 16) & 0xff) + 150 * ((color >> 8) & 0xff) + 29 * (color & 0xff)) >> 8;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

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
