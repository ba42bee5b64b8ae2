/*
 * Runs SvgRenderTask over a white 100 by 100 photo with four stickers: a recoloured raw resource,
 * an SVG file restored from JSON, a PNG drawable, and one whose file does not exist. It then
 * checks one pixel in each quarter. The result comes back through ResultListener after start(), so
 * the test waits on a latch.
 */
package com.ixlevia.photostudio.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.data.cookies.SvgCookies;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Burning a photo's stickers into its pixels, as the operation processor runs operation 25 and
 * the sticker editor saves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgRenderTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A sticker at half size in the quarter the offsets pick. */
    private static SvgCookies quarter(SvgCookies c, float left, float top) {
        // Offsets act as fractions of the photo, so 0.5 moves a half-size sticker into the far
        // half on that axis.
        c.setDiff(2f);
        c.setLeftOffset(left);
        c.setTopOffset(top);
        return c;
    }

    @Test
    public void taskDrawsEachStickerOntoThePhotoPixels() throws Exception {
        File file = tmp.newFile("sticker.svg");
        try (FileWriter w = new FileWriter(file)) {
            w.write("<svg width='10' height='10'><rect width='10' height='10' fill='#00ff00'/></svg>");
        }
        Vector<SvgCookies> list = new Vector<>();
        // st13: a black rounded square, recoloured blue, top left
        SvgCookies resource = quarter(new SvgCookies(6, Color.BLACK, Color.BLUE), 0f, 0f);
        resource.setResId(R.raw.st13);
        list.add(resource);
        // This sticker is never placed in a quarter and its file is missing; the task must still
        // reach onResult for the others.
        SvgCookies missing = new SvgCookies(7);
        missing.setFilePath(new File(tmp.getRoot(), "gone.svg").getPath());
        list.add(missing);
        SvgCookies fromFile = quarter(new SvgCookies(8), 0.5f, 0.5f);
        fromFile.setFilePath(file.getPath());
        // a file sticker as it comes back from saved JSON
        list.add(new SvgCookies(fromFile.makeJSON()));
        SvgCookies decor = quarter(new SvgCookies(9), 0.5f, 0f);
        decor.isPng = true;
        decor.setResId(R.drawable.decor0);
        list.add(decor);

        int[] pixels = new int[100 * 100];
        Arrays.fill(pixels, Color.WHITE);
        final int[][] result = new int[1][];
        final CountDownLatch done = new CountDownLatch(1);
        new SvgRenderTask(pixels, new ResultListener() {
            // An error leaves the latch untouched, so the await below fails after 20 seconds.
            @Override
            public void onError(Throwable error) {
            }

            @Override
            public void onResult(int[] p, int width, int height) {
                result[0] = p;
                done.countDown();
            }
        }, 100, 100, list).start();
        assertTrue(done.await(20, TimeUnit.SECONDS));

        // The task draws into the array it was given and hands that same array back.
        assertSame(pixels, result[0]);
        // The index is y * 100 + x: 2525 is the centre of the top-left quarter and 2575 the centre
        // of the bottom-right one.
        assertEquals(Color.BLUE, pixels[25 * 100 + 25]);
        // Pixel (1, 1) falls outside the rounded corner, so it stays white.
        assertEquals(Color.WHITE, pixels[1 * 100 + 1]);
        assertEquals(Color.GREEN, pixels[75 * 100 + 75]);
        assertEquals(0xFFEF5350, pixels[25 * 100 + 75]);
        assertEquals(Color.WHITE, pixels[75 * 100 + 25]);
    }
}
