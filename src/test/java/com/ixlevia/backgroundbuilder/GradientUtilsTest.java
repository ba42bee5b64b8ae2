package com.ixlevia.backgroundbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GradientUtilsTest {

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
        assertTrue(distance(table[(int) (0.13f * 255)], stops[1].getColor()) <= 12);
        assertTrue(distance(table[255], stops[2].getColor()) <= 12);
        for (int value : table) {
            assertEquals(0xff, Color.alpha(value));
        }
    }
}
