/*
 * Checks, with Robolectric's native graphics, that text path 0 is built from the curve in its SVG.
 * The path's bounds must match the curve's box, and walking the path's full length with a
 * PathMeasure must end on the curve's end point.
 */
package com.ixlevia.photostudio.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Text on a path: the shape comes from the first path of the path's SVG (txt_path01 is the curve
 * M10,90 Q100,10 190,90 in a 200 x 100 picture).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPathManagerTest {

    @Test
    public void textPathTakesTheFirstPathOfItsSvg() {
        Path path = TextPathManager.getInstance().getTextPath(0).getPath();
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // The top of 10 comes from the control point (100,10). The curve itself only rises to y =
        // 0.25·90 + 0.5·10 + 0.25·90 = 50 at its midpoint, so these bounds cover the control
        // points.
        assertEquals(new RectF(10, 10, 190, 90), bounds);
        float[] end = new float[2];
        PathMeasure measure = new PathMeasure(path, false);
        // Taking the position at the full measured length gives the path's last point, which must
        // be the curve's end (190,90).
        measure.getPosTan(measure.getLength(), end, null);
        assertEquals(190, end[0], 0.01f);
        assertEquals(90, end[1], 0.01f);
    }
}
