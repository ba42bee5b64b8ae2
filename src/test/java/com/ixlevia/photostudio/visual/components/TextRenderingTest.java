/*
 * Compares text drawn by the editor with text drawn by the offline renderers: MultiTextAlgorithm
 * for a whole cookie set and TextCookieRenderer for a single style. Images are compared by colour,
 * not by exact pixels. render runs either renderer on a pixel array and returns the output, while
 * near and find reduce an image to the count and mean position of pixels close to one colour. The
 * tests check that screen and render agree, that the render scales with the photo, and that a
 * letter coloured by a tap is drawn where it was tapped.
 */
package com.ixlevia.photostudio.visual.components;

import static com.ixlevia.photostudio.visual.components.TextEditorFixture.drag;
import static com.ixlevia.photostudio.visual.components.TextEditorFixture.layout;
import static com.ixlevia.photostudio.visual.components.TextEditorFixture.open;
import static com.ixlevia.photostudio.visual.components.TextEditorFixture.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.ixlevia.photostudio.algorithm.MultiTextAlgorithm;
import com.ixlevia.photostudio.algorithm.ResultListener;
import com.ixlevia.photostudio.algorithm.TextCookieRenderer;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRenderingTest {

    /**
     * Picks the renderer by the cookie's class and calls run() on this thread, reading the result
     * right afterwards; if onResult has not been called by then, null is returned. An error in the
     * renderer is rethrown so that it fails the test.
     */
    private static int[] render(int[] pixels, int width, int height, Object cookie) {
        // A one-element array is used because the anonymous listener can only write through a
        // final reference.
        final int[][] result = new int[1][];
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(int[] out, int w, int h) {
                result[0] = out;
            }

            @Override
            public void onError(Throwable error) {
                throw new AssertionError(error);
            }
        };
        if (cookie instanceof MultiTextCookie) {
            new MultiTextAlgorithm(pixels, listener, width, height, (MultiTextCookie) cookie).run();
        } else {
            new TextCookieRenderer(pixels, listener, width, height, (com.ixlevia.photostudio.data.TextCookie) cookie).run();
        }
        return result[0];
    }

    /**
     * Red, green and blue must each be within 40; alpha is ignored.
     */
    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    // count, mean x and mean y of the pixels near the colour
    private static float[] find(int[] pixels, int width, int color) {
        // For pixel index i in a row of the given width, x is i % width and y is i / width, so
        // index 805 at width 400 is (5, 2). When nothing matches, both means are -1.
        float n = 0, sx = 0, sy = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (near(pixels[i], color)) {
                n++;
                sx += i % width;
                sy += i / width;
            }
        }
        return new float[]{n, n > 0 ? sx / n : -1, n > 0 ? sy / n : -1};
    }

    @Test
    public void aStyledBoxLooksTheSameInTheEditorAsInTheRender() throws Exception {
        MultiTextEditorView editor = open(photo(400, 200));
        editor.setText("Ab\ncd");
        editor.setTextColor(Color.YELLOW);
        editor.setBorderSize(0.08f);
        editor.setBorderColor(Color.RED);
        editor.setSelectedEnabled(true);
        editor.setShadowRadius(10);
        editor.setShadowAlpha(255);
        editor.setShapeType(DrawFigureBgHelper.ShapeType.RECTANGLE);
        editor.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
        editor.setBackgroundColor(Color.GREEN);
        editor.setSelectedFill(300);
        editor.setRotateAngle(20);
        editor.setBorderVisible(false);

        Bitmap screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        editor.draw(new Canvas(screen));
        int[] shown = new int[400 * 200];
        // Copies only the photo band, rows 50 to 249 of the screen, so shown lines up pixel for
        // pixel with the 400x200 render.
        screen.getPixels(shown, 0, 400, 0, 50, 400, 200);

        int[] photo = new int[400 * 200];
        java.util.Arrays.fill(photo, Color.BLUE);
        // The render starts from the same blue photo the fixture gives the editor.
        int[] rendered = render(photo, 400, 200, editor.getSelectedCookie());

        int differing = 0;
        // the renderer leaves the bottom row alone
        for (int i = 0; i < 400 * 199; i++) {
            if (!near(shown[i], rendered[i])) {
                differing++;
            }
        }
        float[] fill = find(shown, 400, Color.YELLOW);
        float[] border = find(shown, 400, Color.RED);
        float[] background = find(shown, 400, Color.GREEN);
        // Every style part must actually appear; otherwise two nearly plain blue images could
        // match and pass.
        assertTrue(fill[0] > 500 && border[0] > 200 && background[0] > 2000);
        assertTrue("pixels differing: " + differing, differing < 100);
        RectF box = editor.getTextComponent().getTextRect();
        // The green background should be centred on the box; its y is shifted by the 50 pixel band
        // offset.
        assertEquals(box.centerX(), background[1], 10);
        assertEquals(box.centerY() - 50, background[2], 10);
    }

    @Test
    public void textGoesOntoThePhotoAtThePhotoScale() throws Exception {
        MultiTextEditorView editor = open(photo(400, 200));
        editor.setText("Hi");
        editor.setTextColor(Color.YELLOW);
        editor.setSelectedFill(200);
        editor.addEditor(null, false);
        layout(editor);
        editor.setText("Yo");
        editor.setTextColor(Color.RED);
        editor.setSelectedFill(200);
        RectF box = editor.getTextComponent().getTextRect();
        // Moves the second, red box by (-120, +40) from where it was added.
        drag(editor, box.centerX(), box.centerY(), box.centerX() - 120, box.centerY() + 40);
        MultiTextCookie cookie = editor.getCookie();

        // Apply: the editor's photo gets the texts at its own size
        Bitmap preview = editor.getImageBitmap();
        int[] previewPixels = new int[400 * 200];
        preview.getPixels(previewPixels, 0, 400, 0, 0, 400, 200);
        // Draws every box onto the preview; the pixels are read again afterwards because the call
        // changes the bitmap.
        editor.applyBitmapToAll(preview, previewPixels);
        preview.getPixels(previewPixels, 0, 400, 0, 0, 400, 200);

        // the operation replayed on the full photo, twice the size
        int[] full = new int[800 * 400];
        java.util.Arrays.fill(full, Color.BLUE);
        full = render(full, 800, 400, cookie);

        for (int color : new int[]{Color.YELLOW, Color.RED}) {
            float[] small = find(previewPixels, 400, color);
            float[] large = find(full, 800, color);
            assertTrue(small[0] > 100);
            // At twice the size each side doubles, so the pixel count grows about fourfold and the
            // mean position doubles; the wide count tolerance allows for text edges rendered
            // differently at each size.
            assertEquals(4 * small[0], large[0], small[0] * 0.6f);
            assertEquals(2 * small[1], large[1], 4);
            assertEquals(2 * small[2], large[2], 4);
        }
        float[] red = find(previewPixels, 400, Color.RED);
        float[] yellow = find(previewPixels, 400, Color.YELLOW);
        // The red box sits where the drag left it relative to the yellow one, 120 pixels left and
        // 40 down, which holds only if both started on the same centre.
        assertEquals(yellow[1] - 120, red[1], 4);
        assertEquals(yellow[2] + 40, red[2], 4);
    }

    @Test
    public void aTappedLetterTakesTheLetterColourInVerticalText() throws Exception {
        MultiTextEditorView editor = open(photo(400, 200));
        editor.setText("ab\ncd");
        editor.setTextColor(Color.WHITE);
        editor.setVerticalModeEnabled(true);
        editor.setSelectedFill(150);
        editor.setBorderVisible(false);
        // the fill menu's multi-colour mode: a tap paints the letter under it
        editor.setMultiColorMode(true);
        editor.setCharColor(Color.RED);
        RectF box = editor.getTextComponent().getTextRect();
        // four letters and a blank line, one above the other: the fourth line holds the c
        float y = box.top + box.height() * 3.5f / 5;
        long t = android.os.SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, box.centerX(), y, 0));
        editor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, box.centerX(), y, 0));
        // Index 3 in "ab\ncd" is the c, since the newline takes index 2.
        assertEquals(java.util.Collections.singletonMap(3, Color.RED), editor.getCharColors());

        Bitmap screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        editor.draw(new Canvas(screen));
        int[] shown = new int[400 * 300];
        // This time the whole screen is copied, so red's mean y is in view coordinates, the same
        // as y.
        screen.getPixels(shown, 0, 400, 0, 0, 400, 300);
        float[] red = find(shown, 400, Color.RED);
        assertTrue(red[0] > 20);
        assertEquals(y, red[2], box.height() / 10);
    }
}
