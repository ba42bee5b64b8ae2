/*
 * Checks the blur on a black-to-white edge, through the editor's blurBitmap at its smallest and
 * largest setting and through NdkAlgorithm directly. Each test reads the green channel along one
 * row, then checks where the ramp starts and stops and that it never falls from left to right.
 * Native graphics mode makes Bitmap keep real pixel values.
 */
package com.ixlevia.photostudio.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.ixlevia.photostudio.utils.DrawFigureBgHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The blur of the editor's blurred backgrounds. Robolectric's RenderScript computes nothing, so
 * the intrinsic blur is made unavailable, as on a device without RenderScript, and the program
 * takes its own fallback, the blur of NdkAlgorithm.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BlurAlgorithmTest.NoIntrinsicBlur.class)
public class BlurAlgorithmTest {

    /**
     * Robolectric runs this static create instead of the real one, so any code that builds the
     * intrinsic blur gets RSRuntimeException.
     */
    @Implements(ScriptIntrinsicBlur.class)
    public static class NoIntrinsicBlur {
        @Implementation
        protected static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
            throw new RSRuntimeException("RenderScript is not available");
        }
    }

    private static int[] edge(int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // i % width is the column: for width 480, columns 0 to 239 are black and 240 to 479
            // white.
            pixels[i] = i % width < width / 2 ? Color.BLACK : Color.WHITE;
        }
        return pixels;
    }

    private static int[] row(Bitmap bitmap, int y) {
        int[] result = new int[bitmap.getWidth()];
        for (int x = 0; x < result.length; x++) {
            result[x] = Color.green(bitmap.getPixel(x, y));
        }
        return result;
    }

    @Test
    public void blurredBackgroundSpreadsTheEdgeByTheGivenRadius() {
        Bitmap picture = Bitmap.createBitmap(edge(480, 240), 480, 240, Bitmap.Config.ARGB_8888);
        int[] small = row(DrawFigureBgHelper.blurBitmap(picture, 0), 120);
        // At 8 times shrinking, radius 90 spans 720 pixels, more than the 240 from the edge to
        // either border, so even columns 0 and 479 move off pure black and white.
        int[] large = row(DrawFigureBgHelper.blurBitmap(picture, 100), 120);
        // progress 0 is a radius of 12 on the picture shrunk 8 times: about 96 pixels each side
        assertEquals(0, small[240 - 110]);
        assertEquals(255, small[240 + 110]);
        assertTrue(small[240 - 60] > 10 && small[240 - 60] < 100);
        assertTrue(small[240 + 60] > 155 && small[240 + 60] < 245);
        // The ints widen to the double overload, so the centre column must lie within 118 to 138.
        assertEquals(128, small[240], 10);
        for (int x = 1; x < small.length; x++) {
            assertTrue(small[x] >= small[x - 1]);
        }
        // the largest radius (90) spreads the edge over the whole picture
        assertTrue(large[0] > 30 && large[479] < 225);
    }

    @Test
    public void ndkBlurReachesExactlyItsRadius() {
        int[] pixels = edge(40, 5);
        new NdkAlgorithm(pixels, null, 40, 5, 27, new float[] {9}).run();
        int[] row = new int[40];
        for (int x = 0; x < 40; x++) {
            // Index 80 + x is row 2 of the array that was passed in, which holds the blurred
            // result after run.
            row[x] = Color.green(pixels[80 + x]);
        }
        // the edge lies between 19 and 20; nothing further than 9 pixels from it changes
        for (int x = 0; x <= 10; x++) {
            // Column 10's window of 9 on each side spans 1 to 19, all black; column 29's spans 20
            // to 38, all white.
            assertEquals(0, row[x]);
            assertEquals(255, row[39 - x]);
        }
        assertTrue(row[12] > 0 && row[28] < 255);
        assertEquals(row[19] + row[20], 255, 6);
        for (int x = 1; x < 40; x++) {
            assertTrue(row[x] >= row[x - 1]);
        }
        // Index 99 is row 2, column 19, right beside the edge.
        assertEquals(0xff, Color.alpha(pixels[99]));
    }
}
