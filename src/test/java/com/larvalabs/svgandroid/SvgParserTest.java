/*
 * Feeds inline SVG markup to d.a through parse, replays the returned picture on a bitmap of its
 * own size through draw, and checks pixels, picture size, clip bounds and transparency. A document
 * that is not SVG must throw SVGParseException.
 */
package com.larvalabs.svgandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The rules of the svg-android parser stand-in that sticker drawing rests on: placement under
 * transforms, colours and opacities, and the clip bounds its callers read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgParserTest {

    static SvgRenderer parse(String svg) {
        return d.a(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The bitmap matches the picture's size, so pixel positions are the picture's own coordinates.
     */
    static Bitmap draw(SvgRenderer svg) {
        Bitmap bmp = Bitmap.createBitmap(svg.getPicture().getWidth(), svg.getPicture().getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawPicture(svg.getPicture());
        return bmp;
    }

    @Test
    public void viewBoxAndGroupTransformsPlaceTheShapes() {
        SvgRenderer svg = parse("<svg width='200' height='100' viewBox='0 0 20 10'>"
                + "<g transform='translate(10,0)'><g transform='scale(0.5)'><rect width='10' height='10' fill='red'/></g></g>"
                + "<rect x='-1' y='-1' width='2' height='2' fill='lime' transform='translate(5 5) rotate(45)'/></svg>");
        assertEquals(200, svg.getPicture().getWidth());
        assertEquals(100, svg.getPicture().getHeight());
        Bitmap bmp = draw(svg);
        // the red square: (10,0)-(15,5) in viewBox units, ten times that in pixels
        assertEquals(Color.RED, bmp.getPixel(120, 20));
        // x 160 is past the square's right edge at 150. The inner scale halves the 10-unit rect
        // before the outer translate moves it.
        assertEquals(0, bmp.getPixel(160, 20));
        // the green diamond around (50,50): its corners point up, so the square's corner stays empty
        assertEquals(Color.GREEN, bmp.getPixel(50, 38));
        assertEquals(0, bmp.getPixel(40, 40));
        // drawn content spans from the diamond's left tip to the red square's right edge
        RectF clip = svg.getClipBounds();
        assertEquals(50 - 14.14f, clip.left, 0.2f);
        assertEquals(150, clip.right, 0.2f);
        assertTrue(svg.isTransparent());
    }

    @Test
    public void styleOverridesAttributesAndOpacitiesMultiply() {
        SvgRenderer svg = parse("<svg width='100' height='100'>"
                + "<rect width='50' height='50' fill='black' style='fill:#00f'/>"
                + "<g opacity='0.5'><rect x='50' width='50' height='50' fill='rgb(255,0,0)' fill-opacity='0.5'/></g>"
                + "<circle cx='50' cy='75' r='20' fill='none' stroke='navy' stroke-width='4'/></svg>");
        Bitmap bmp = draw(svg);
        assertEquals(Color.BLUE, bmp.getPixel(25, 25));
        int faded = bmp.getPixel(75, 25);
        // Group opacity 0.5 times fill-opacity 0.5 gives 0.25, and 255 x 0.25 = 63.75, about 64.
        // The red channel stays full because getPixel is unpremultiplied.
        assertEquals(64, Color.alpha(faded), 1);
        assertEquals(255, Color.red(faded), 3);
        // navy is 0xFF000080. The 4-pixel stroke on the radius-20 circle around (50,75) covers y
        // 53 to 57 at its top, and fill none leaves the centre empty.
        assertEquals(0xFF000080, bmp.getPixel(50, 56));
        assertEquals(0, bmp.getPixel(50, 75));
    }

    @Test(expected = SVGParseException.class)
    public void aDocumentThatIsNotSvgIsRejected() {
        parse("<html><body/></html>");
    }
}
