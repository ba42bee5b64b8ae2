/*
 * Checks GradientUtils against the colour stops of GradientEnum.g101. The 256-entry table must
 * start on the stops, pass through them and end on them, in order, and be fully opaque. A bitmap
 * drawn at angle 180 must run the same stops from right to left. Colours are compared by a summed
 * channel distance with small tolerances, since interpolated and rounded values rarely hit a stop
 * exactly.
 */
package com.ixlevia.backgroundbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GradientUtilsTest {

    /**
     * Sums the absolute red, green and blue differences and ignores alpha; (10,20,30) against
     * (12,18,30) gives 2 + 2 + 0 = 4.
     */
    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    @Test
    public void colourFilterTableRunsThroughTheStopsInOrder() {
        int[] table = new int[256];
        GradientUtils.fillGradientPixels(table, GradientEnum.g101);
        ColorStop[] stops = GradientEnum.g101.getColors();
        assertTrue(distance(table[0], stops[0].getColor()) <= 6);
        // The second stop is expected at index 33, since 0.13f * 255 = 33.15 truncates to 33.
        assertTrue(distance(table[(int) (0.13f * 255)], stops[1].getColor()) <= 12);
        assertTrue(distance(table[255], stops[2].getColor()) <= 12);
        for (int value : table) {
            assertEquals(0xff, Color.alpha(value));
        }
    }

    @Test
    public void angle180RunsTheStopsFromRightToLeft() {
        Bitmap bitmap = GradientUtils.createGradientBitmap(100, 100, 180, GradientEnum.g101);
        ColorStop[] stops = GradientEnum.g101.getColors();
        // A horizontal line: every column is one colour, from the first stop at the right edge
        // to the last at the left.
        for (int x = 0; x < 100; x += 11) {
            // Rows 0 and 99 of each sampled column must match, so the gradient varies only along
            // x.
            assertTrue("column " + x, distance(bitmap.getPixel(x, 0), bitmap.getPixel(x, 99)) <= 6);
        }
        assertTrue(distance(bitmap.getPixel(99, 50), stops[0].getColor()) <= 12);
        assertTrue(distance(bitmap.getPixel(0, 50), stops[2].getColor()) <= 12);
    }
}
