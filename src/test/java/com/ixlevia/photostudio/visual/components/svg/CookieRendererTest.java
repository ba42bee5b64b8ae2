/*
 * Draws SVG stickers through CookieRenderer into ARGB bitmaps and reads single pixels back to
 * check recolouring, proportions, border, glow, alpha, flip and rotation. Most cases go through
 * drawFile, which saves TWO_COLOURS to a fresh temporary file and draws it on a 100 x 100 bitmap.
 */
package com.ixlevia.photostudio.visual.components.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.larvalabs.svgandroid.SVGParseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Vector stickers drawn with their cookies, the way the editor, the photo task and the previews
 * call CookieRenderer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CookieRendererTest {
    // a black left half and a green square on the right
    static final String TWO_COLOURS = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'>"
            + "<rect width='50' height='100'/><rect x='50' y='25' width='50' height='50' fill='#00ff00'/></svg>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Saves the markup to a new file and returns its path, the form drawFile takes. The writer is
     * closed first, so the whole text is on disk before anything reads it.
     */
    static String write(TemporaryFolder tmp, String svg) throws IOException {
        File file = tmp.newFile();
        try (FileWriter w = new FileWriter(file)) {
            w.write(svg);
        }
        return file.getPath();
    }

    private Bitmap drawFile(SvgCookies cookies) throws IOException {
        // The bitmap has the same 100 x 100 size as TWO_COLOURS, so the checks read in SVG units:
        // black at x below 50, and green at x 50 to 100, y 25 to 75.
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        CookieRenderer.drawFile(ctx, new Canvas(bmp), write(tmp, TWO_COLOURS), cookies);
        return bmp;
    }

    @Test
    public void resourceStickerFillsTheCanvasInItsNewColour() {
        // st13: a black rounded square from 8 to 92 in a 100 x 100 picture
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Scaled to 200 pixels, the square spans 16 to 184, so x 20 lands inside it and x 12 lands
        // in the empty margin.
        CookieRenderer.drawResource(ctx, new Canvas(bmp), R.raw.st13, new SvgCookies(6, Color.BLACK, Color.RED));
        assertEquals(Color.RED, bmp.getPixel(100, 100));
        assertEquals(Color.RED, bmp.getPixel(20, 100));
        assertEquals(0, bmp.getPixel(12, 100));
    }

    @Test
    public void assetStickerKeepsItsProportions() {
        // a 200 x 80 date stamp on a square canvas takes the full width and 80 of the height
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The stamp fills rows 0 to 80, so y 40 and 70 hit ink and y 100 is blank. Centred, it
        // would sit at 60 to 140, and y 40 would be empty.
        CookieRenderer.drawFile(ctx, new Canvas(bmp), "file:///android_asset/stickers/1_apr_d.svg", new SvgCookies(0));
        assertEquals(Color.BLACK, bmp.getPixel(100, 40));
        assertEquals(Color.BLACK, bmp.getPixel(190, 70));
        assertEquals(0, bmp.getPixel(100, 100));
    }

    @Test
    public void colourSwapRecoloursEveryPartUnlessTheClipartIsColoured() throws IOException {
        // In a plain clipart every part takes the new colour, the green square included.
        Bitmap plain = drawFile(new SvgCookies(6, Color.BLACK, Color.RED));
        assertEquals(Color.RED, plain.getPixel(25, 50));
        assertEquals(Color.RED, plain.getPixel(75, 50));
        // sticker 93 is coloured: only its black parts take the new colour
        Bitmap coloured = drawFile(new SvgCookies(93, Color.BLACK, Color.RED));
        assertEquals(Color.RED, coloured.getPixel(25, 50));
        assertEquals(Color.GREEN, coloured.getPixel(75, 50));
    }

    @Test
    public void borderAndGlowDrawAroundTheShapes() throws IOException {
        SvgCookies border = new SvgCookies(6);
        border.setBorder(Color.BLUE, 10);
        Bitmap bmp = drawFile(border);
        // The square's top edge is at y 25. The border shows 3 pixels above it, nothing remains 10
        // pixels above it, and the fill is still green 5 pixels inside, so the border stays
        // outside the shape and reaches less than 10 pixels out.
        assertEquals(Color.BLUE, bmp.getPixel(75, 22));
        assertEquals(Color.GREEN, bmp.getPixel(75, 30));
        assertEquals(0, bmp.getPixel(75, 15));

        SvgCookies glow = new SvgCookies(6);
        glow.setGlowSize(0.4f);
        glow.setGlowAlpha(255);
        glow.setGlowColor(Color.BLUE);
        bmp = drawFile(glow);
        int halo = bmp.getPixel(75, 22);
        // The glow fades out, so 3 pixels from the edge only a lower bound on alpha is checked; 20
        // pixels out it is gone.
        assertTrue(Color.alpha(halo) > 60 && Color.blue(halo) == 255 && Color.red(halo) == 0);
        assertEquals(0, bmp.getPixel(75, 5));
        assertEquals(Color.GREEN, bmp.getPixel(75, 30));
    }

    @Test
    public void alphaFlipAndAngleMoveAndFadeTheSticker() throws IOException {
        SvgCookies flipped = new SvgCookies(6);
        flipped.setFlipHorizontal(true);
        flipped.setAlpha(128);
        Bitmap bmp = drawFile(flipped);
        // Mirrored, the black half lies at x 50 to 100 and the square at x 0 to 50, so (25,10),
        // above the square, is empty.
        assertEquals(0, bmp.getPixel(25, 10));
        assertEquals(128, Color.alpha(bmp.getPixel(75, 10)), 1);
        // getPixel returns unpremultiplied colour, so the faded square still reads red 0 and green
        // 255.
        assertEquals(0, Color.red(bmp.getPixel(25, 50)));
        assertEquals(255, Color.green(bmp.getPixel(25, 50)));

        // a quarter turn clockwise puts the black half on top
        SvgCookies turned = new SvgCookies(6);
        turned.setAngle(90);
        // A quarter turn sends a point (x, y) to (100 - y, x). The square moves to x 25 to 75, y
        // 50 to 100, which leaves (10,75) empty.
        bmp = drawFile(turned);
        assertEquals(Color.BLACK, bmp.getPixel(10, 25));
        assertEquals(Color.GREEN, bmp.getPixel(50, 75));
        assertEquals(0, bmp.getPixel(10, 75));
    }

    @Test(expected = SVGParseException.class)
    public void missingFileIsReportedAsParseError() {
        Bitmap bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The file does not exist, and the test passes only if drawFile reports that as
        // SVGParseException.
        CookieRenderer.drawFile(ctx, new Canvas(bmp), new File(tmp.getRoot(), "none.svg").getPath(), new SvgCookies(6));
    }
}
