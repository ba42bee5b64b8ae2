package com.ixlevia.arrays.filters;

import com.ixlevia.cameraplus.algorithms.GradientCurveFilter;

/**
 * Describes a camera filter for the GL classes (GlRenderer for the preview, GlBitmapProcessor for
 * the captured picture): the effect id and its six tune values (level, brightness, contrast,
 * highlights, mid-tones, shadows; null counts as all 0), from which the three lookup tables are
 * built.
 */
public abstract class ArrayFilter {
    protected final int id;
    protected final int[] params;

    public ArrayFilter(int id, int[] params) {
        this.id = id;
        this.params = params;
    }

    /**
     * Fills three 256-entry tables with the effect's curves and the tune values.
     */
    public void fillTables(int[] red, int[] green, int[] blue) {
        int[] p = params != null ? params : new int[6];
        GradientCurveFilter.fillCurveTables(red, green, blue, id, p[0], p[1], p[2], p[3], p[4], p[5]);
    }

    /**
     * True when all three tables are looked up at the pixel's luma, false when each channel is
     * looked up in its own table.
     */
    public abstract boolean isLumaLookup();
}
