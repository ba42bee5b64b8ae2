/*
 * A singleton that turns a filter into three 256-entry lookup tables and runs them over a bitmap
 * on the CPU, one band of rows at a time. The band buffer is kept between calls until release.
 * Both methods are synchronized, so only one picture is processed at a time. The filter decides
 * whether the tables are applied as a luma lookup or per channel.
 */
package com.ixlevia.gl;

import android.graphics.Bitmap;

import com.ixlevia.arrays.filters.ArrayFilter;
import com.ixlevia.cameraplus.algorithms.GradientCurveFilter;
import com.ixlevia.cameraplus.algorithms.MonoCurveFilter;

/**
 * Applies a camera filter to a captured picture with the same lookup tables the preview uses.
 * The work is done on the CPU, a band of rows at a time.
 */
public class GlBitmapProcessor {
    private static final int BAND_PIXELS = 256 * 1024;

    private static GlBitmapProcessor instance;

    private int[] band;

    private GlBitmapProcessor() {
    }

    public static synchronized GlBitmapProcessor getInstance() {
        if (instance == null) {
            instance = new GlBitmapProcessor();
        }
        return instance;
    }

    /**
     * Returns the filtered picture: the bitmap itself when it is mutable ARGB_8888, otherwise a
     * filtered copy. A null filter (an id with no array filter) leaves the picture as it is.
     */
    public synchronized Bitmap process(Bitmap bitmap, ArrayFilter filter) {
        if (bitmap == null || filter == null) {
            return bitmap;
        }

        int[] red = new int[256];
        int[] green = new int[256];
        int[] blue = new int[256];
        filter.fillTables(red, green, blue);

        // A mutable ARGB_8888 input is changed in place and returned. Anything else is copied, so
        // callers must use the returned bitmap.
        Bitmap result = bitmap.isMutable() && bitmap.getConfig() == Bitmap.Config.ARGB_8888
                ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth();
        int height = result.getHeight();
        // The row count keeps a band near BAND_PIXELS: a 4000-wide picture gets 65 rows (262144 /
        // 4000). A picture wider than BAND_PIXELS gets one row, and a short picture is done in a
        // single band.
        int rows = Math.max(1, Math.min(height, BAND_PIXELS / Math.max(1, width)));
        // The buffer only ever grows, so a smaller picture reuses it.
        if (band == null || band.length < width * rows) {
            band = new int[width * rows];
        }

        for (int y = 0; y < height; y += rows) {
            // The last band may be shorter: 3000 rows in bands of 65 leave 10 for the last one.
            int count = Math.min(rows, height - y);
            result.getPixels(band, 0, width, 0, y, width, count);
            if (filter.isLumaLookup()) {
                MonoCurveFilter.applyMonoTables(band, width, count, red, green, blue);
            } else {
                GradientCurveFilter.applyTables(band, width, count, red, green, blue);
            }
            result.setPixels(band, 0, width, 0, y, width, count);
        }
        return result;
    }

    /**
     * Drops the row buffer; the next process call allocates it again.
     */
    public synchronized void release() {
        band = null;
    }
}
