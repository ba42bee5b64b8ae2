/*
 * Counts the pixel values of a bitmap into 256-bin histograms and draws them as filled curves over
 * a translucent dark background. update samples the frame on the caller's thread into local
 * arrays. It then copies them into the shared histograms and sets channels, both under a lock on
 * the histograms array. onDraw takes the same lock to read both, so a draw never mixes two
 * updates. postInvalidate lets update run off the main thread.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Histogram of the preview frame: luminance, or red, green and blue curves. update may be called
 * from the frame processing thread.
 */
public class HistogramView extends View {
	private static final int BINS = 256;
	// Every SAMPLE_STEP-th pixel in each direction is counted, enough for a preview histogram.
	private static final int SAMPLE_STEP = 4;

	/**
	 * Rows hold red, green and blue counts; a luminance update fills row 0 and copies zeros into
	 * rows 1 and 2. Guarded, with channels, by this array's monitor.
	 */
	private final int[][] histograms = new int[3][BINS];
	private int channels = 1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public HistogramView(Context context) {
		super(context);
	}

	public HistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HistogramView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Counts the frame and redraws; colored gives one curve per RGB channel instead of luminance.
	 */
	public void update(Bitmap frame, boolean colored) {
		if (frame == null || frame.isRecycled()) {
			return;
		}

		int width = frame.getWidth();
		int height = frame.getHeight();
		// One reused row buffer, so no pixel array the size of the whole frame is allocated.
		int[] row = new int[width];
		int[][] counts = new int[3][BINS];

		for (int y = 0; y < height; y += SAMPLE_STEP) {
			frame.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x += SAMPLE_STEP) {
				int c = row[x];
				// Pixels are packed ARGB ints; alpha is ignored.
				int r = (c >> 16) & 0xff;
				int g = (c >> 8) & 0xff;
				int b = c & 0xff;
				if (colored) {
					counts[0][r]++;
					counts[1][g]++;
					counts[2][b]++;
				} else {
					// The weights sum to 1000, so white gives 255 and the index stays below BINS;
					// pure red 255 gives 76245 / 1000 = 76.
					counts[0][(r * 299 + g * 587 + b * 114) / 1000]++;
				}
			}
		}

		synchronized (histograms) {
			for (int i = 0; i < 3; i++) {
				System.arraycopy(counts[i], 0, histograms[i], 0, BINS);
			}
			// Set in the same lock as the copy, so a draw never pairs three-channel counts with
			// channels 1 or the reverse.
			channels = colored ? 3 : 1;
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(0x66000000);

		synchronized (histograms) {
			int[] colors = channels == 3 ? new int[]{0xccff4444, 0xcc44ff44, 0xcc4488ff} : new int[]{0xddffffff};
			for (int ch = 0; ch < channels; ch++) {
				// Starting at 1 keeps an empty histogram from dividing by zero; each channel is
				// scaled to its own peak.
				int max = 1;
				for (int v : histograms[ch]) {
					max = Math.max(max, v);
				}

				path.reset();
				// Starting at the bottom left and ending at the bottom right lets close() fill the
				// area under the curve.
				path.moveTo(0, getHeight());
				for (int i = 0; i < BINS; i++) {
					// Bin 255 lands on the right edge; a bin equal to max reaches the top, half of
					// max reaches mid-height.
					path.lineTo(getWidth() * i / (float) (BINS - 1), getHeight() - getHeight() * histograms[ch][i] / (float) max);
				}
				path.lineTo(getWidth(), getHeight());
				path.close();

				paint.setColor(colors[ch]);
				canvas.drawPath(path, paint);
			}
		}
	}
}
