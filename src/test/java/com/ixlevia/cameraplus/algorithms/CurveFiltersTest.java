/*
 * Tests the camera filters that FilterFactory builds for each id in groups 0 to 5, and
 * GradientCurveFilter.fillCurveTables, which fills red, green and blue 256-entry lookup tables
 * from an id and six tune values. Each id's filter runs on the same seven colours through the
 * bitmap path and the GL capture path, and the two results must agree. The expected result depends
 * on the kind of filter: unchanged, inverted, grey, a gradient indexed by luma, or some other
 * changed curve. NV21 input is checked separately. StoredAllocation replaces Allocation's copy
 * methods so that the preview kernel's output can be read back.
 */
package com.ixlevia.cameraplus.algorithms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.ixlevia.backgroundbuilder.GradientEnum;
import com.ixlevia.backgroundbuilder.GradientUtils;
import com.ixlevia.cameraplus.ImageAdjustment;
import com.ixlevia.gl.GlBitmapProcessor;
import com.ixlevia.renderscript.AllocationProcessor;
import com.ixlevia.renderscript.FilterScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

/**
 * The camera filters (FilterFactory's ids) and the curve routine they share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurveFiltersTest {
    // red and the grey of the same luma (88), then green, blue, greys
    private static final int[] COLOURS = {
            Color.rgb(200, 40, 40), Color.rgb(88, 88, 88), Color.rgb(40, 200, 40), Color.rgb(40, 40, 200),
            Color.rgb(128, 128, 128), Color.rgb(20, 20, 20), Color.rgb(235, 235, 235)
    };
    /**
     * Grey ids are all of group 5 plus 2, 8 and 10. For these, the red COLOURS entry and its
     * equal-luma grey must give the same output.
     */
    private static final Set<Integer> GREY_IDS = new HashSet<>();

    static {
        for (int id : FilterFactory.getGroupIds(5)) {
            GREY_IDS.add(id);
        }
        GREY_IDS.add(2);
        GREY_IDS.add(8);
        GREY_IDS.add(10);
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's RenderScript keeps no data: an allocation here holds what it is given.
     */
    @Implements(Allocation.class)
    public static class StoredAllocation {
        /**
         * Holds a copy of the array last passed to copyFrom. copyTo copies d.length elements out
         * of it, so it needs an earlier copyFrom of the same element type with at least that many
         * elements.
         */
        private Object data;

        @Implementation
        protected void copyFrom(int[] d) {
            data = d.clone();
        }

        @Implementation
        protected void copyFrom(byte[] d) {
            data = d.clone();
        }

        @Implementation
        protected void copyTo(int[] d) {
            System.arraycopy(data, 0, d, 0, d.length);
        }

        @Implementation
        protected void copyTo(byte[] d) {
            System.arraycopy(data, 0, d, 0, d.length);
        }
    }

    /**
     * Integer luma: the weights 77, 150 and 29 add up to 256, so the shift by 8 divides by 256.
     * For (200,40,40): 15400 + 6000 + 1160 = 22560, and 22560 >> 8 = 88, the same as grey 88.
     */
    private static int luma(int c) {
        return (77 * Color.red(c) + 150 * Color.green(c) + 29 * Color.blue(c)) >> 8;
    }

    /**
     * The gradient is looked up as the enum constant named "g" plus the id. valueOf throws
     * IllegalArgumentException if no such constant exists.
     */
    private static int[] gradient(int id) {
        int[] table = new int[256];
        GradientUtils.fillGradientPixels(table, GradientEnum.valueOf("g" + id));
        return table;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] result = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(result, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return result;
    }

    /**
     * tune must hold exactly six values; otherwise all six are zero, so tables(id) means no
     * adjustment. As the tests below use them, the positions are level, brightness, contrast,
     * highlights, mid-tones and shadows.
     */
    private static int[][] tables(int id, int... tune) {
        int[][] t = new int[3][256];
        int[] p = tune.length == 6 ? tune : new int[6];
        GradientCurveFilter.fillCurveTables(t[0], t[1], t[2], id, p[0], p[1], p[2], p[3], p[4], p[5]);
        return t;
    }

    @Test
    public void everyOfferedFilterGivesItsLookToAPictureAndToTheCapturedFrame() {
        // A 7 x 1 bitmap whose pixels are COLOURS in order.
        Bitmap source = Bitmap.createBitmap(COLOURS, COLOURS.length, 1, Bitmap.Config.ARGB_8888);
        for (int group = 0; group <= 5; group++) {
            for (int id : FilterFactory.getGroupIds(group)) {
                // Stores null params for the id before each filter is made, so the filter starts
                // from no tune values left by an earlier test.
                ImageAdjustment.storeParams(id, null);
                RenderScriptFilter filter = FilterFactory.createBitmapFilter(id, null, source, context);
                Bitmap target = Bitmap.createBitmap(COLOURS.length, 1, Bitmap.Config.ARGB_8888);
                filter.processBitmap(target);
                filter.process();
                int[] out = pixels(target);
                String name = id + " " + FilterFactory.getFilterName(id);

                // Id 0 must leave the pixels unchanged. Id 3 inverts each colour channel, so
                // (200,40,40) becomes (55,215,215).
                if (id == 0) {
                    assertArrayEquals(name, COLOURS, out);
                } else if (id == 3) {
                    for (int i = 0; i < out.length; i++) {
                        assertEquals(name, 0xffffff - (COLOURS[i] & 0xffffff), out[i] & 0xffffff);
                    }
                } else if (GREY_IDS.contains(id)) {
                    assertTrue(name, filter instanceof MonoCurveFilter);
                    assertEquals(name, out[1], out[0]);
                    if (id == 1 || id == 361) {
                        assertEquals(name, Color.red(out[2]), Color.blue(out[2]));
                        assertEquals(name, Color.red(out[2]), Color.green(out[2]));
                    }
                } else if (group == 1 || id == 104) {
                    int[] gradient = gradient(id);
                    for (int i = 0; i < out.length; i++) {
                        assertEquals(name, gradient[luma(COLOURS[i])] | 0xff000000, out[i]);
                    }
                } else {
                    // Any other id must be a CurveFilter that changes at least one pixel.
                    assertTrue(name, filter instanceof CurveFilter);
                    assertFalse(name, java.util.Arrays.equals(COLOURS, out));
                }

                // the captured picture gets the same look
                Bitmap captured = GlBitmapProcessor.getInstance().process(source.copy(Bitmap.Config.ARGB_8888, true),
                        FilterFactory.createFilter(id, null));
                // The GL processor, given the filter for a captured frame, must produce the bitmap
                // path's pixels exactly.
                assertArrayEquals(name, out, pixels(captured));
            }
        }
    }

    /**
     * NV21 stores the eight Y bytes first, then one V,U pair for each 2 x 2 block, V first: 255,85
     * for the left block and 128,128 for the right.
     */
    @Test
    public void nv21FramesAreConvertedThenFiltered() {
        // 4 x 2: the left 2 x 2 block is red (Y 76, U 85, V 255), the right one mid grey
        byte[] nv21 = {76, 76, (byte) 128, (byte) 128, 76, 76, (byte) 128, (byte) 128,
                (byte) 255, 85, (byte) 128, (byte) 128};
        Bitmap target = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);

        FilterFactory.createBitmapFilter(0, new int[6], target, context).processYuv(nv21);
        int red = target.getPixel(1, 1);
        // A tolerance of 2 allows for rounding in the YUV to RGB conversion.
        assertEquals(254, Color.red(red), 2);
        assertEquals(0, Color.green(red), 2);
        assertEquals(0, Color.blue(red), 2);
        // Y 128 with neutral chroma must convert to grey 128 exactly.
        assertEquals(Color.rgb(128, 128, 128), target.getPixel(2, 0));

        FilterFactory.createBitmapFilter(3, new int[6], target, context).processYuv(nv21);
        assertEquals(255 - Color.red(red), Color.red(target.getPixel(0, 0)));
        assertEquals(255, Color.green(target.getPixel(0, 1)));

        // grey filters read only the luma, gradient filters map it
        FilterFactory.createBitmapFilter(1, new int[6], target, context).processYuv(nv21);
        // Filter 1 outputs the Y value itself, 76, and ignores the red chroma.
        assertEquals(Color.rgb(76, 76, 76), target.getPixel(0, 0));
        FilterFactory.createBitmapFilter(101, new int[6], target, context).processYuv(nv21);
        assertEquals(gradient(101)[76] | 0xff000000, target.getPixel(0, 0));
        assertEquals(gradient(101)[128] | 0xff000000, target.getPixel(3, 1));
    }

    /**
     * Every table entry must lie in 0..255. Only ids 0, 1 and 361 may map every level of every
     * channel to itself.
     */
    @Test
    public void effectCurvesOnGreyLevels() {
        int[] levels = {0, 64, 128, 192, 255};
        for (int group = 0; group <= 5; group++) {
            for (int id : FilterFactory.getGroupIds(group)) {
                // Gradient ids are skipped: fillCurveTables leaves their tables as given, as the
                // end of this test shows, so the zeroed tables would prove nothing.
                if (group == 1 || id == 104) {
                    continue;
                }
                int[][] t = tables(id);
                boolean identity = true;
                for (int i = 0; i < 256; i++) {
                    for (int[] channel : t) {
                        assertTrue(channel[i] >= 0 && channel[i] <= 255);
                        identity &= channel[i] == i;
                    }
                }
                // only None and the plain greys keep the levels
                assertEquals(id + " " + FilterFactory.getFilterName(id), id == 0 || id == 1 || id == 361, identity);
            }
        }
        for (int level : levels) {
            // Id 3's green table inverts: 64 maps to 191, 255 maps to 0.
            assertEquals(255 - level, tables(3)[1][level]);
        }
        // warm looks lift red over blue, cool ones the other way
        for (int id : new int[] {2, 4, 7, 202, 302, 344}) {
            // For each of these ids, red at mid-grey must exceed blue by more than 10.
            assertTrue(FilterFactory.getFilterName(id), tables(id)[0][128] > tables(id)[2][128] + 10);
        }
        for (int id : new int[] {10, 212}) {
            assertTrue(FilterFactory.getFilterName(id), tables(id)[2][128] > tables(id)[0][128] + 10);
        }
        assertTrue(tables(215)[1][128] > 150);
        assertTrue(tables(346)[1][128] < 100);
        // Id 210's red table must take exactly four distinct values over all 256 inputs.
        Set<Integer> points = new HashSet<>();
        for (int value : tables(210)[0]) {
            points.add(value);
        }
        assertEquals(4, points.size());

        // colour ids keep the gradient already split into the tables
        int[][] seeded = new int[3][256];
        for (int i = 0; i < 256; i++) {
            seeded[0][i] = 255 - i;
            seeded[1][i] = i / 2;
            seeded[2][i] = 77;
        }
        // The clones are taken before the call, so the comparison checks that id 120 wrote nothing
        // into the tables.
        int[][] copy = {seeded[0].clone(), seeded[1].clone(), seeded[2].clone()};
        GradientCurveFilter.fillCurveTables(seeded[0], seeded[1], seeded[2], 120, 0, 0, 0, 0, 0, 0);
        assertArrayEquals(copy, seeded);
    }

    @Test
    public void theSixAdjustmentsMoveTheCurvesAsNamed() {
        // Id 4's untuned red table is the reference for the level checks.
        int[] none = tables(4)[0];
        // level: -50 takes the effect away, +50 doubles it
        assertEquals(128, tables(4, -50, 0, 0, 0, 0, 0)[0][128]);
        // Level +50 must double the offset from 128, within 1 for rounding; if none[128] were 150,
        // the result would be about 172.
        assertEquals(2 * (none[128] - 128), tables(4, 50, 0, 0, 0, 0, 0)[0][128] - 128, 1);
        // brightness
        assertTrue(tables(0, 0, 30, 0, 0, 0, 0)[1][128] > 128 + 20);
        assertTrue(tables(0, 0, -30, 0, 0, 0, 0)[1][128] < 128 - 20);
        // contrast pulls the levels away from mid grey, or towards it
        int[] steeper = tables(0, 0, 0, 30, 0, 0, 0)[1];
        // Contrast +30 must move both 64 and 192 more than 10 away from mid-grey, and -30 more
        // than 10 towards it.
        assertTrue(steeper[64] < 54 && steeper[192] > 202);
        int[] flatter = tables(0, 0, 0, -30, 0, 0, 0)[1];
        assertTrue(flatter[64] > 74 && flatter[192] < 182);
        // highlights move the bright levels only, shadows the dark ones
        int[] highlights = tables(0, 0, 0, 0, 30, 0, 0)[1];
        assertTrue(highlights[230] > 245);
        // Highlights must leave level 64 exactly as it was; shadows must leave level 192 exactly
        // as it was.
        assertEquals(64, highlights[64]);
        int[] shadows = tables(0, 0, 0, 0, 0, 0, 30)[1];
        assertTrue(shadows[30] > 45);
        assertEquals(192, shadows[192]);
        // mid-tones bend the middle and keep black and white
        int[] midtones = tables(0, 0, 0, 0, 0, 30, 0)[1];
        assertTrue(midtones[128] > 148);
        assertTrue(tables(0, 0, 0, 0, 0, -30, 0)[1][128] < 108);
        // Mid-tones must keep black at 0 and white at 255.
        assertEquals(0, midtones[0]);
        assertEquals(255, midtones[255]);
    }

    @Test
    public void tuneValuesAreKeptPerFilterId() {
        Bitmap source = Bitmap.createBitmap(COLOURS, COLOURS.length, 1, Bitmap.Config.ARGB_8888);
        ImageAdjustment.storeParams(4, null);
        ImageAdjustment.storeParams(5, null);
        FilterFactory.createBitmapFilter(4, null, source, context).setRadius(30);
        assertEquals(30, FilterFactory.createBitmapFilter(4, null, source, context).getParams()[1]);
        assertEquals(0, FilterFactory.createBitmapFilter(5, null, source, context).getParams()[1]);
    }

    @Test
    @Config(shadows = StoredAllocation.class)
    public void previewFilterMapsTheFrameThroughItsCurves() {
        // the viewfinder's preview: the filter binds its tables to the frame kernel
        RenderScript rs = RenderScript.create(context);
        // The kernel gets the tables through bindAllocations before its size, input and output are
        // set.
        FilterScript kernel = new FilterScript(rs);
        ((AllocationProcessor) FilterFactory.createRenderScriptFilter(4, new int[6], null, context, rs))
                .bindAllocations(kernel);
        // a 2 x 2 mid grey NV21 frame
        Allocation frame = Allocation.createSized(rs, Element.U8(rs), 6);
        frame.copyFrom(new byte[] {(byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128});
        kernel.setWidth(2);
        kernel.setHeight(2);
        kernel.setPlaneSize(4);
        kernel.setProcessingEnabled(true);
        kernel.setInputAllocation(frame);
        Allocation out = Allocation.createTyped(rs, Type.createXY(rs, Element.RGBA_8888(rs), 2, 2));
        kernel.setOutputAllocation(out);

        // No separate run call is made; the output is read right after setOutputAllocation.
        byte[] rgba = new byte[16];
        out.copyTo(rgba);
        int[][] t = tables(4);
        // The first pixel is mid-grey, so each channel must equal its table's entry at 128. The
        // bytes are masked with 0xff because Java bytes are signed.
        assertEquals(t[0][128], rgba[0] & 0xff);
        assertEquals(t[1][128], rgba[1] & 0xff);
        assertEquals(t[2][128], rgba[2] & 0xff);
    }
}
