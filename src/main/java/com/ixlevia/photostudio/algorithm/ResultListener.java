/*
 * Receives a task's outcome: either the finished pixels with their size, or the error.
 */
package com.ixlevia.photostudio.algorithm;

public interface ResultListener {
	void onError(Throwable error);

	void onResult(int[] pixels, int width, int height);
}
