/*
 * Runs a list of rotation codes over a pixel array and swaps width and height after each quarter
 * turn. It then writes the final size to the photo and passes the pixels and size to the listener.
 * Codes it does not know are skipped.
 */
package com.ixlevia.photostudio.algorithm;

import com.ixlevia.photostudio.data.Photo;

import java.util.Vector;

/**
 * Applies a sequence of quarter and half turns to the working pixels and updates the photo's size.
 * Codes: 0 turns a quarter counter-clockwise, 1 a quarter clockwise, 10 a half turn.
 */
public class ImageRotateTask extends AlgorithmTask {
	private Photo photo;
	private Vector<Integer> operations;

	public ImageRotateTask(int[] pixels, Photo photo, ResultListener listener, Vector<Integer> operations) {
		super(pixels, listener, photo.getWidth(), photo.getHeight());
		this.photo = photo;
		this.operations = operations;
	}

	@Override
	public void run() {
		try {
			for (int code : operations) {
				if (code == 0 || code == 1) {
					// A quarter turn builds a new array, so pixels is replaced rather than
					// changed.
					pixels = turnQuarter(pixels, width, height, code == 1);
					int w = width;
					width = height;
					height = w;
				} else if (code == 10) {
					turnHalf(pixels);
				}
			}
			photo.setWidth(width);
			photo.setHeight(height);
			listener.onResult(pixels, width, height);
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(t);
			}
		}
	}

	private static int[] turnQuarter(int[] src, int w, int h, boolean clockwise) {
		int[] dst = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// the turned picture is h wide and w high
				int nx = clockwise ? h - 1 - y : y;
				// Clockwise, pixel (x, y) moves to column h-1-y, row x. In a 3 by 2 picture the
				// top-left pixel lands at column 1, row 0, the top-right of the 2 by 3 result.
				int ny = clockwise ? x : w - 1 - x;
				dst[ny * h + nx] = src[y * w + x];
			}
		}
		return dst;
	}

	private static void turnHalf(int[] pixels) {
		// Reversing the whole array is a half turn. It works in place and does not change the
		// size.
		for (int i = 0, j = pixels.length - 1; i < j; i++, j--) {
			int p = pixels[i];
			pixels[i] = pixels[j];
			pixels[j] = p;
		}
	}
}
