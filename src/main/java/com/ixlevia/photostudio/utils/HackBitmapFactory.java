/*
 * Routes bitmap creation and release through one shared static Allocator. When width or height is
 * zero, it passes the sizes and an IllegalArgumentException to Logger and still calls
 * Bitmap.createBitmap. Its free prints the size when EffectConstants.enabled is set, then recycles
 * the bitmap.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class HackBitmapFactory {

    private static Allocator factory = new Allocator();

    public static Bitmap alloc(int w, int h, Bitmap.Config config) {
        return factory.createBitmap(w, h, config);
    }

    public static Bitmap alloc(Bitmap source, int x, int y, int w, int h, Matrix mat, boolean filter) {
        return factory.createBitmapFrom(source, x, y, w, h, mat, filter);
    }

    /**
     * Null is ignored; after this call the bitmap is recycled and cannot be drawn or read.
     */
    public static void free(Bitmap btm) { if (btm != null) factory.freeBitmap(btm); }

    public static void hackBitmap(Bitmap btm) {
        if (btm  != null) factory.markHacked(btm);
    }

    static class Allocator {
        public Bitmap createBitmap(int w, int h, Bitmap.Config config) {
            // Zero sizes are only reported here; Bitmap.createBitmap still runs and rejects them
            // with its own exception.
            if (w == 0 || h == 0) {
                Logger.log("width", w);
                Logger.log("height", h);
                Logger.logException(new IllegalArgumentException("Wrong bitmap paramters"));
            }
            return Bitmap.createBitmap(w, h, config);
        }

        public Bitmap createBitmapFrom(Bitmap source, int x, int y, int w, int h, Matrix mat, boolean filter) {
            if (w == 0 || h == 0) {
                Logger.log("width", w);
                Logger.log("height", h);
                Logger.logException(new IllegalArgumentException("Wrong bitmap paramters"));
            }
            return Bitmap.createBitmap(source, x, y, w, h, mat, filter);
        }

        public void markHacked(Bitmap btm) {}

        public void freeBitmap(Bitmap btm) {
            if (EffectConstants.enabled)
                System.out.println("::::Free bitmap, w: " + btm.getWidth() + " h: " + btm.getHeight());
            btm.recycle();
        }
    }

}
