package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The grey filters (Grayscale, Sepia, 1890th, Gray mood, Ocean and BW 01 to 10): each pixel is
 * reduced to its luma, which is then looked up in the effect's three tables, so the tables tone
 * the grey picture. The tables are the CPU ones built by the inherited apply().
 */
public class MonoCurveFilter extends RenderScriptFilter {

    public MonoCurveFilter(int effectId, int[] values, Bitmap bitmap, Context context, int targetId) {
        super(effectId, values, bitmap, context, targetId);
    }

    @Override
    public void apply2() {
        processBitmap(bitmap);
    }

    /**
     * Reads this.bitmap and writes the result into the given bitmap, which must have the same size.
     */
    @Override
    public void processBitmap(Bitmap bitmap) {
        // values is the lazy-init flag, as in CurveFilter; apply() fills the table fields.
        if (values == null) {
            values = new int[width * height];
            apply();
        }

        this.bitmap.getPixels(values, 0, width, 0, 0, width, height);
        applyMonoTables(values, width, height, redTable, greenTable, blueTable);
        bitmap.setPixels(values, 0, width, 0, 0, width, height);
    }

    /**
     * Only the Y plane of the NV21 frame is read: it already is the luma.
     */
    @Override
    public void processYuv(byte[] yuv) {
        if (values == null) {
            values = new int[width * height];
            apply();
        }

        applyMonoTablesToYuv(yuv, values, width, height, redTable, greenTable, blueTable);
        bitmap.setPixels(values, 0, width, 0, 0, width, height);
    }

    /**
     * Opaque ARGB pixels from the table entries at the luma of each pixel of the NV21 frame.
     */
    public static void applyMonoTablesToYuv(byte[] yuv, int[] argb, int width, int height, int[] red, int[] green, int[] blue) {
        int count = width * height;
        for (int i = 0; i < count; i++) {
            int luma = yuv[i] & 0xff;
            argb[i] = 0xff000000 | (red[luma] << 16) | (green[luma] << 8) | blue[luma];
        }
    }

    /**
     * Replaces each packed ARGB pixel, in place, by the table entries at its luma (BT.601 weights
     * 77, 150 and 29 of 256); alpha is kept.
     */
    public static void applyMonoTables(int[] argb, int width, int height, int[] red, int[] green, int[] blue) {
        int count = width * height;
        for (int i = 0; i < count; i++) {
            int color = argb[i];
            int luma = (77 * ((color >> 16) & 0xff) + 150 * ((color >> 8) & 0xff) + 29 * (color & 0xff)) >> 8;
            argb[i] = (color & 0xff000000) | (red[luma] << 16) | (green[luma] << 8) | blue[luma];
        }
    }
}
