/*
 * Builds 256-entry red, green and blue lookup tables for an effect and applies them to bitmaps or
 * NV21 camera frames. For the colour gradient ids 101 to 142, the tables start from a gradient
 * split into channels. For other ids they start from the identity and are shaped by per-effect
 * curves, gammas, scalings or posterization. Six tune values then bend every table through the
 * same chain. With a RenderScript context the tables are copied into LUT allocations bound to a
 * script; without one they live in the redTable, greenTable and blueTable fields and the static
 * helpers do the per-pixel work.
 */
package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.backgroundbuilder.GradientEnum;
import com.ixlevia.backgroundbuilder.GradientUtils;
import com.ixlevia.cameraplus.BlendFilter;
import com.ixlevia.cameraplus.CurveScript;
import com.ixlevia.cameraplus.ImageAdjustment;
import com.ixlevia.cameraplus.MixScript;

public class GradientCurveFilter extends RenderScriptFilter {

    /**
     * Frame-path script; its being non-null means its LUTs are already filled and bound.
     */
    private CurveScript toneCurveFilter;
    private MixScript colorLutFilter;
    private BlendFilter blendFilter;

    public GradientCurveFilter(int effectId, int[] rgbBuffer, Bitmap bitmap, Context context, int targetId) {
        super(effectId, rgbBuffer, bitmap, context, targetId);
    }

    // Splits the gradient chosen by effectId into per-channel lookup tables.
    private void buildTables(final int[] redPixels, final int[] greenPixels, final int[] bluePixels) {
        // Stays all zero when effectId matches no case, so every channel then maps to 0 before
        // fillCurveTables runs.
        int[] toneCurve = new int[256];

        // Ids inside 101 to 142 with no case here, such as 107 or 131, keep the zero array, and
        // fillCurveTables does not reset ids in that range, so only the tune chain shapes their
        // tables.
        switch (effectId) {
            case 101:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g101);
                break;
            case 102:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g102);
                break;
            case 103:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g103);
                break;
            case 104:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g104);
                break;
            case 105:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g105);
                break;
            case 106:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g106);
                break;
            case 115:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g115);
                break;
            case 117:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g117);
                break;
            case 121:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g121);
                break;
            case 123:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g123);
                break;

            case 125:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g125);
                break;
            case 126:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g126);
                break;
            case 127:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g127);
                break;
            case 128:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g128);
                break;
            case 129:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g129);
                break;
            case 130:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g130);
                break;

            case 132:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g132);
                break;
            case 133:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g133);
                break;
            case 134:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g134);
                break;

            case 137:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g137);
                break;
            case 138:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g138);
                break;
            case 139:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g139);
                break;
            case 140:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g140);
                break;
            case 141:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g141);
                break;
            case 142:
                GradientUtils.fillGradientPixels(toneCurve, GradientEnum.g142);
                break;
        }

        // Each gradient entry is a packed colour: bits 16 to 23 give red, 8 to 15 green and 0 to 7
        // blue. So an entry of 0x336699 at index i maps level i to 0x33, 0x66 and 0x99.
        for (int i = 0; i < 256; i++) {
            redPixels[i] = (toneCurve[i] >> 16) & 0xff;
            greenPixels[i] = (toneCurve[i] >> 8) & 0xff;
            bluePixels[i] = (toneCurve[i]) & 0xff;
        }

        // The inherited amount, radius, threshold, gamma, saturation and exposure fields are
        // passed, in that order, as the level, brightness, contrast, highlights, mid-tones and
        // shadows tune values. For ids outside 101 to 142, the split values just written are
        // discarded, because fillCurveTables restarts those ids from the identity.
        fillCurveTables(redPixels, greenPixels, bluePixels, effectId, amount, radius, threshold, gamma, saturation, exposure);
    }

    @Override
    public void apply2() {
        processBitmap(bitmap);
    }

    @Override
    public void processBitmap(Bitmap bitmap) {
        if (renderScript != null) {
            // colorLutFilter is the set-up flag here. A failed allocateRgba leaves it null, so
            // set-up is retried on the next call.
            if (colorLutFilter == null) {
                try {
                    allocateRgba();
                } catch (FilterFailedException e) {
                    Log.e(YuvFilter.class.getSimpleName(), e.toString());
                    return;
                }

                // blendFilter is created alongside colorLutFilter and never checked on its own;
                // transferTo and process destroy both of them.
                blendFilter = new BlendFilter(renderScript, context.getResources(), R.raw.blendscript);
                colorLutFilter = new MixScript(renderScript, context.getResources(), R.raw.mixscript);

                final int[] redPixels = new int[256];
                final int[] greenPixels = new int[256];
                final int[] bluePixels = new int[256];
                // These local tables fill only the GPU allocations and leave the
                // redTable/greenTable/blueTable fields for the CPU path untouched.
                buildTables(redPixels, greenPixels, bluePixels);

                // The 256 ints go into the LUT allocations before those are bound to the mix
                // script's third to fifth slots.
                redLut.copyFrom(redPixels);
                greenLut.copyFrom(greenPixels);
                blueLut.copyFrom(bluePixels);

                colorLutFilter.setThirdAllocation(redLut);
                colorLutFilter.setFourthAllocation(greenLut);
                colorLutFilter.setFifthAllocation(blueLut);
            }

            // Reads the bitmap field, blends into rgbaOutput, mixes back into yuvInput and copies
            // that into the bitmap argument.
            yuvInput.copyFrom(this.bitmap);
            blendFilter.process(yuvInput, rgbaOutput);
            colorLutFilter.process(rgbaOutput, yuvInput);
            yuvInput.copyTo(bitmap);
        } else {
            // values doubles as the lazy-init flag for the CPU tables; a buffer passed into the
            // constructor skips table building here.
            if (values == null) {
                // The CPU tables are built only once here; later calls reuse them until something
                // replaces the fields, as apply() does.
                values = new int[width * height];
                redTable = new int[256];
                greenTable = new int[256];
                blueTable = new int[256];
                buildTables(redTable, greenTable, blueTable);
            }

            this.bitmap.getPixels(values, 0, width, 0, 0, width, height);
            // The gradient is looked up at each pixel's luma, as the GL filter (ArrayGradientFilter) does.
            MonoCurveFilter.applyMonoTables(values, width, height, redTable, greenTable, blueTable);
            bitmap.setPixels(values, 0, width, 0, 0, width, height);
        }
    }

    @Override
    public void transferTo(ImageAdjustment adjustment) {
        super.transferTo(adjustment);
        if (toneCurveFilter != null) {
            toneCurveFilter.destroy();
            toneCurveFilter = null;
        }

        if (colorLutFilter != null) {
            colorLutFilter.destroy();
            colorLutFilter = null;
        }

        if (blendFilter != null) {
            blendFilter.destroy();
            blendFilter = null;
        }
    }

    @Override
    public void processYuv(byte[] yuvData) {
        if (renderScript != null) {
            // The frame path has its own flag and its own tone-curve script, with the LUTs bound
            // to its first three slots.
            if (toneCurveFilter == null) {
                initAllocations(false);
                toneCurveFilter = new CurveScript(renderScript, context.getResources(), R.raw.curvescript);

                final int[] redPixels = new int[256];
                final int[] greenPixels = new int[256];
                final int[] bluePixels = new int[256];
                buildTables(redPixels, greenPixels, bluePixels);

                redLut.copyFrom(redPixels);
                greenLut.copyFrom(greenPixels);
                blueLut.copyFrom(bluePixels);

                toneCurveFilter.setFirstAllocation(redLut);
                toneCurveFilter.setSecondAllocation(greenLut);
                toneCurveFilter.setThirdAllocation(blueLut);
            }

            // rgbaOutput receives the converted, tone-mapped frame, which is then copied into the
            // bitmap field.
            yuvInput.copyFrom(yuvData);
            toneCurveFilter.process(yuvInput, rgbaOutput);
            rgbaOutput.copyTo(bitmap);
        } else {
            // Shares the values flag with processBitmap, so whichever CPU path runs first builds
            // the tables for both.
            if (values == null) {
                values = new int[width * height];
                redTable = new int[256];
                greenTable = new int[256];
                blueTable = new int[256];
                buildTables(redTable, greenTable, blueTable);
            }

            // The helper fills values, which must hold width * height ints, and setPixels then
            // copies it into the bitmap field.
            MonoCurveFilter.applyMonoTablesToYuv(yuvData, values, width, height, redTable, greenTable, blueTable);
            bitmap.setPixels(values, 0, width, 0, 0, width, height);
        }
    }

    @Override
    protected void apply() {
        // Rebuilds the tables from the current effect and tune values. On the GPU branch the new
        // entries are copied into the existing LUT allocations, so scripts already bound to them
        // read the new entries on their next pass without rebinding; redLut, greenLut and blueLut
        // are dereferenced here and must already exist. On the CPU branch, fresh arrays replace
        // the table fields.
        if (renderScript != null) {
            final int[] redPixels = new int[256];
            final int[] greenPixels = new int[256];
            final int[] bluePixels = new int[256];
            buildTables(redPixels, greenPixels, bluePixels);

            redLut.copyFrom(redPixels);
            greenLut.copyFrom(greenPixels);
            blueLut.copyFrom(bluePixels);
        } else {
            redTable = new int[256];
            greenTable = new int[256];
            blueTable = new int[256];
            buildTables(redTable, greenTable, blueTable);
        }
    }

    @Override
    public void process() {
        // Destroys the scripts before the superclass runs, so the next processBitmap or processYuv
        // call rebuilds them.
        if (toneCurveFilter != null) {
            toneCurveFilter.destroy();
            toneCurveFilter = null;
        }

        if (colorLutFilter != null) {
            colorLutFilter.destroy();
            colorLutFilter = null;
        }

        if (blendFilter != null) {
            blendFilter.destroy();
            blendFilter = null;
        }

        super.process();
    }

    /**
     * Fills the three 256-entry lookup tables of an effect. The effect's own curves come first
     * (names as in FilterFactory.getFilterName; the grey ids are looked up by luma, so their
     * tables tone a grey picture), the colour ids 101 to 142 keep the gradient the caller has
     * already split into the tables, and then the six tune values are applied in order, each from
     * -50 to 50 with 0 leaving the curve as it is: level (the strength of the effect, from none at
     * -50 to twice at 50), brightness, contrast, highlights, mid-tones and shadows; a positive
     * value makes the picture brighter, or for contrast steeper.
     */
    public static void fillCurveTables(int[] red, int[] green, int[] blue, int effectId, int level, int brightness,
                                       int contrast, int highlights, int midtones, int shadows) {
        // Ids outside the gradient range overwrite whatever the caller put in the tables with the
        // identity, so the effect curves always start from level i mapping to i.
        if (effectId < 101 || effectId > 142) {
            for (int i = 0; i < 256; i++) {
                red[i] = i;
                green[i] = i;
                blue[i] = i;
            }
            fillEffectCurves(red, green, blue, effectId);
        }

        // Each channel runs the tune chain separately with the same values; with all six at 0,
        // every table is left as it was.
        adjustTable(red, level, brightness, contrast, highlights, midtones, shadows);
        adjustTable(green, level, brightness, contrast, highlights, midtones, shadows);
        adjustTable(blue, level, brightness, contrast, highlights, midtones, shadows);
    }

    /**
     * Looks every channel of the packed ARGB pixels up in its table, in place; alpha is kept.
     */
    public static void applyTables(int[] argb, int width, int height, int[] red, int[] green, int[] blue) {
        // Reads width * height entries, so argb must be at least that long. Example: 0xFF804020
        // becomes alpha 0xFF with red[0x80], green[0x40] and blue[0x20]; the & 0xff masks undo the
        // sign extension of >> on pixels whose alpha is set.
        int count = width * height;
        for (int i = 0; i < count; i++) {
            int color = argb[i];
            argb[i] = (color & 0xff000000)
                    | (red[(color >> 16) & 0xff] << 16)
                    | (green[(color >> 8) & 0xff] << 8)
                    | blue[color & 0xff];
        }
    }

    /**
     * Converts an NV21 frame (the Y plane, then interleaved V and U samples for each 2x2 block)
     * to opaque ARGB with the full-range BT.601 formulas, and looks each channel up in its table.
     * argb must hold width * height entries.
     */
    public static void applyTablesToYuv(byte[] nv21, int[] argb, int width, int height, int[] red, int[] green, int[] blue) {
        // For even width and height, the frame holds width * height luma bytes followed by width *
        // height / 2 chroma bytes.
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // Two luma rows share one chroma row of width bytes, so rows 0 and 1 both read the
            // chroma row right after the luma plane.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // Clearing bit 0 makes columns 2k and 2k+1 share one V, U pair. Example: width 4,
                // height 2, pixel (3, 1) gives uvRow 8 and uvIndex 10, so V is byte 10 and U is
                // byte 11.
                int uvIndex = uvRow + (x & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                // 1.402, 0.344 and 0.714, 1.772 in steps of 1/256
                int r = clamp(luma + ((359 * v) >> 8));
                int g = clamp(luma - ((88 * u + 183 * v) >> 8));
                int b = clamp(luma + ((454 * u) >> 8));
                // The clamped r, g and b are used as table indices, so each table needs 256
                // entries.
                argb[y * width + x] = 0xff000000 | (red[r] << 16) | (green[g] << 8) | blue[b];
            }
        }
    }

    /**
     * Shapes identity tables into an effect. Steps run in order and each maps the table's current
     * values, so later curves act on the output of earlier ones.
     */
    private static void fillEffectCurves(int[] r, int[] g, int[] b, int effectId) {
        switch (effectId) {
            // grey ids: the tables tone the luma
            case 2: // Sepia
                // Example: at i = 200 red becomes round(270.2) = 270, clamped to 255, while blue
                // becomes 187.
                scale(r, 1.351f);
                scale(g, 1.203f);
                scale(b, 0.937f);
                break;
            case 7: // 1890th
                // Lifts black to 40 and pulls white to 220 first, then tints by scaling, so in red
                // level 255 ends at round(220 * 1.25) = 275, clamped to 255, and in blue at 180.
                curves(r, g, b, 0, 40, 255, 220);
                scale(r, 1.25f);
                scale(g, 1.08f);
                scale(b, 0.82f);
                break;
            case 8: // Gray mood
                curves(r, g, b, 0, 50, 128, 118, 255, 205);
                break;
            case 10: // Ocean
                curve(r, 0, 0, 255, 190);
                curve(g, 0, 10, 255, 225);
                curve(b, 0, 30, 255, 255);
                break;
            case 362: // BW 02
                curves(r, g, b, 0, 0, 64, 40, 192, 215, 255, 255);
                break;
            case 363: // BW 03
                curves(r, g, b, 0, 35, 255, 235);
                break;
            case 364: // BW 04
                // Exponents below 1 brighten: at level 128, 255 * (128 / 255)^0.7 rounds to 157.
                gammas(r, g, b, 0.7);
                break;
            case 365: // BW 05
                gammas(r, g, b, 1.5);
                break;
            case 366: // BW 06
                curves(r, g, b, 0, 0, 80, 30, 176, 225, 255, 255);
                break;
            case 367: // BW 07
                curve(r, 0, 10, 255, 255);
                curve(b, 0, 0, 255, 225);
                break;
            case 368: // BW 08
                curve(r, 0, 0, 255, 230);
                curve(b, 0, 15, 255, 255);
                break;
            case 369: // BW 09
                curves(r, g, b, 0, 0, 96, 20, 160, 235, 255, 255);
                break;
            case 370: // BW 10
                curve(r, 0, 10, 255, 245);
                curve(g, 0, 0, 255, 230);
                curve(b, 0, 15, 255, 250);
                break;

            case 3: // Invert
                // A falling line from 255 at 0 to 0 at 255, so each level i becomes 255 - i.
                curves(r, g, b, 0, 255, 255, 0);
                break;
            case 4: // Warm
                // Example: level 64 falls in the first segment and becomes 0 + round(150 * 64 /
                // 128) = 75.
                curve(r, 0, 0, 128, 150, 255, 255);
                curve(g, 0, 0, 128, 135, 255, 250);
                curve(b, 0, 0, 128, 108, 255, 230);
                break;
            case 5: // Lili
                curve(r, 0, 25, 128, 150, 255, 255);
                curve(g, 0, 10, 128, 120, 255, 240);
                curve(b, 0, 35, 128, 150, 255, 250);
                break;
            case 6: // Treason
                // Level 100 passes 64, lands in the 64 to 192 segment and becomes 50 + round(165 *
                // 36 / 128) = 96.
                curve(r, 0, 0, 64, 50, 192, 215, 255, 255);
                curve(g, 0, 0, 64, 45, 192, 205, 255, 250);
                curve(b, 0, 30, 64, 70, 192, 200, 255, 235);
                break;
            case 9: // Flirt
                curve(r, 0, 20, 128, 155, 255, 255);
                curve(g, 0, 0, 128, 122, 255, 245);
                curve(b, 0, 15, 128, 140, 255, 245);
                break;

            case 201: // Fresh
                curve(r, 0, 0, 128, 125, 255, 245);
                curve(g, 0, 10, 128, 145, 255, 255);
                curve(b, 0, 10, 128, 140, 255, 255);
                break;
            case 202: // Sunny
            // Both ids get identical tables.
            case 345: // Sunny
                curve(r, 0, 10, 128, 160, 255, 255);
                curve(g, 0, 5, 128, 145, 255, 255);
                curve(b, 0, 0, 128, 115, 255, 235);
                break;
            case 203: // Bold
                curves(r, g, b, 0, 0, 64, 40, 192, 220, 255, 255);
                break;
            case 204: // Bold 2
                // The shared S-curve runs first, and the red lift is applied to its output, not to
                // the original levels.
                curves(r, g, b, 0, 0, 80, 35, 176, 230, 255, 255);
                curve(r, 0, 0, 128, 140, 255, 255);
                break;
            case 205: // Capriccio
                curve(r, 0, 0, 64, 40, 192, 220, 255, 255);
                curve(g, 0, 0, 64, 45, 192, 215, 255, 255);
                curve(b, 0, 50, 255, 200);
                break;
            case 206: // Last
                curves(r, g, b, 0, 45, 255, 225);
                curve(r, 0, 0, 128, 135, 255, 255);
                curve(b, 0, 0, 128, 120, 255, 245);
                break;
            case 210: // Points
                // Four levels give the steps 0, 85, 170 and 255; level 100 goes to step round(100
                // * 3 / 255) = 1 and then to 85.
                posterize(r, 4);
                posterize(g, 4);
                posterize(b, 4);
                break;
            case 211: // Confusion
                // Red rises to full at 160 and falls back to 140 at white, and blue dips to 40 at
                // 96, so these curves do not rise steadily.
                curve(r, 0, 0, 160, 255, 255, 140);
                curve(b, 0, 90, 96, 40, 255, 255);
                break;
            case 212: // Water
                curve(r, 0, 0, 255, 200);
                curve(g, 0, 10, 255, 235);
                curve(b, 0, 40, 255, 255);
                break;
            case 213: // Emma
                curves(r, g, b, 0, 30, 255, 240);
                curve(r, 0, 0, 128, 140, 255, 255);
                curve(g, 0, 0, 128, 130, 255, 250);
                curve(b, 0, 0, 128, 115, 255, 235);
                break;
            case 214: // Emma 2
                curves(r, g, b, 0, 30, 255, 240);
                curve(r, 0, 0, 128, 120, 255, 240);
                curve(g, 0, 0, 128, 132, 255, 255);
                curve(b, 0, 0, 128, 140, 255, 255);
                break;
            case 215: // Bright
                gammas(r, g, b, 0.7);
                break;
            case 216: // Flash
                // Points at 200 and 255 both map to 255, so every level from 200 up becomes white.
                curves(r, g, b, 0, 20, 128, 180, 200, 255, 255, 255);
                break;
            case 217: // Evening
                gammas(r, g, b, 1.2);
                curve(r, 0, 0, 128, 150, 255, 255);
                curve(g, 0, 0, 128, 125, 255, 240);
                curve(b, 0, 0, 128, 100, 255, 210);
                break;
            case 218: // Losk
                curves(r, g, b, 0, 0, 96, 80, 200, 230, 255, 255);
                break;
            case 219: // Cinema
                curve(r, 0, 0, 64, 50, 192, 215, 255, 255);
                curve(g, 0, 10, 128, 128, 255, 245);
                curve(b, 0, 40, 64, 75, 192, 180, 255, 225);
                break;
            case 220: // Appearance
                curves(r, g, b, 0, 40, 64, 70, 192, 200, 255, 240);
                break;
            case 221: // Midday
                gammas(r, g, b, 0.85);
                curve(r, 0, 0, 255, 245);
                curve(b, 0, 10, 255, 255);
                break;
            case 222: // Art
                curve(r, 0, 0, 64, 30, 192, 230, 255, 255);
                curve(g, 0, 20, 128, 140, 255, 230);
                curve(b, 0, 60, 128, 110, 255, 200);
                break;
            case 223: // Perseverance
                gammas(r, g, b, 1.3);
                curves(r, g, b, 0, 0, 64, 50, 192, 210, 255, 255);
                curve(g, 0, 10, 255, 255);
                break;
            case 224: // Canvas
                curves(r, g, b, 0, 40, 255, 230);
                curve(r, 0, 0, 128, 138, 255, 255);
                curve(b, 0, 0, 128, 118, 255, 245);
                break;

            case 301: // Cordia
                curve(r, 0, 15, 128, 145, 255, 255);
                curve(g, 0, 10, 128, 130, 255, 250);
                curve(b, 0, 0, 128, 118, 255, 240);
                break;
            case 302: // East
                curve(r, 0, 0, 128, 150, 255, 255);
                curve(g, 0, 0, 128, 145, 255, 255);
                curve(b, 0, 0, 128, 100, 255, 220);
                break;
            case 303: // Mystery
                gammas(r, g, b, 1.3);
                curve(r, 0, 10, 255, 240);
                curve(g, 0, 0, 255, 220);
                curve(b, 0, 25, 255, 255);
                break;
            case 304: // Razz
                curve(r, 0, 20, 128, 160, 255, 255);
                curve(g, 0, 0, 128, 110, 255, 235);
                curve(b, 0, 20, 128, 145, 255, 255);
                break;
            case 305: // Scrim
                curves(r, g, b, 0, 50, 255, 215);
                break;
            case 306: // Iris
                curve(r, 0, 10, 128, 135, 255, 245);
                curve(g, 0, 0, 128, 115, 255, 235);
                curve(b, 0, 30, 128, 155, 255, 255);
                break;
            case 307: // Roily
                curves(r, g, b, 0, 0, 64, 35, 192, 225, 255, 255);
                curve(r, 0, 0, 255, 235);
                curve(b, 0, 20, 255, 255);
                break;
            case 308: // Dash
                gammas(r, g, b, 0.85);
                curves(r, g, b, 0, 0, 64, 45, 192, 215, 255, 255);
                break;
            case 309: // Histoire
                curves(r, g, b, 0, 40, 255, 235);
                curve(r, 0, 0, 128, 138, 255, 255);
                curve(b, 0, 0, 128, 100, 255, 200);
                break;
            case 310: // Souvenirs
                curves(r, g, b, 0, 35, 255, 240);
                curve(r, 0, 10, 128, 145, 255, 255);
                curve(g, 0, 0, 128, 125, 255, 245);
                curve(b, 0, 10, 128, 125, 255, 240);
                break;
            case 311: // Frescura
                curve(r, 0, 0, 128, 120, 255, 240);
                curve(g, 0, 5, 128, 138, 255, 255);
                curve(b, 0, 15, 128, 145, 255, 255);
                break;
            case 312: // Ribellione
                curves(r, g, b, 0, 0, 64, 35, 192, 225, 255, 255);
                curve(r, 0, 0, 128, 155, 255, 255);
                curve(g, 0, 0, 128, 115, 255, 240);
                curve(b, 0, 0, 128, 115, 255, 240);
                break;

            case 320: // Cinema 1
                curve(r, 0, 0, 128, 135, 255, 255);
                curve(g, 0, 5, 128, 128, 255, 245);
                curve(b, 0, 25, 128, 118, 255, 230);
                break;
            case 321: // Cinema 2
                curves(r, g, b, 0, 0, 64, 40, 192, 220, 255, 255);
                curves(r, g, b, 0, 20, 255, 235);
                break;
            case 322: // Cinema 3
                curves(r, g, b, 0, 0, 64, 55, 192, 205, 255, 255);
                curve(r, 0, 0, 255, 225);
                curve(g, 0, 5, 255, 240);
                curve(b, 0, 30, 128, 150, 255, 255);
                break;
            case 323: // Cinema 4
                curves(r, g, b, 0, 25, 255, 235);
                curve(r, 0, 0, 128, 145, 255, 255);
                curve(b, 0, 0, 128, 110, 255, 225);
                break;
            case 324: // Cinema 5
                curve(r, 0, 0, 255, 220);
                curve(g, 0, 10, 128, 145, 255, 255);
                curve(b, 0, 0, 255, 215);
                break;
            case 325: // Cinema 6
                gammas(r, g, b, 1.25);
                curves(r, g, b, 0, 0, 64, 35, 192, 220, 255, 255);
                break;
            case 326: // Cinema 7
                curves(r, g, b, 0, 40, 255, 230);
                curve(r, 0, 0, 128, 120, 255, 245);
                curve(b, 0, 20, 128, 140, 255, 255);
                break;
            case 327: // Can
                curves(r, g, b, 0, 0, 64, 50, 192, 210, 255, 255);
                curve(r, 0, 0, 128, 140, 255, 255);
                curve(g, 0, 0, 128, 135, 255, 250);
                curve(b, 0, 10, 128, 120, 255, 230);
                break;
            case 328: // Free
                gammas(r, g, b, 0.8);
                curves(r, g, b, 0, 10, 255, 250);
                break;
            case 329: // Movie
                curve(r, 0, 0, 64, 45, 192, 225, 255, 255);
                curve(g, 0, 10, 255, 240);
                curve(b, 0, 50, 64, 80, 192, 170, 255, 215);
                break;
            case 330: // Mystery
                gammas(r, g, b, 1.4);
                curve(r, 0, 15, 255, 235);
                curve(b, 0, 20, 255, 250);
                break;
            case 331: // Bright
                gammas(r, g, b, 0.65);
                break;

            case 341: // Rainbow: each channel waves through the levels a third of a turn apart
                for (int i = 0; i < 256; i++) {
                    // phase reads r[i] before it is overwritten, while it still holds i. At i = 0
                    // red is 0 and green and blue are round(127.5 + 63.75) = 191; i = 255 gives
                    // the same, since the phase has made one full turn.
                    double phase = 2 * Math.PI * r[i] / 255.0;
                    r[i] = clamp((int) Math.round(127.5 - 127.5 * Math.cos(phase)));
                    g[i] = clamp((int) Math.round(127.5 - 127.5 * Math.cos(phase + 2 * Math.PI / 3)));
                    b[i] = clamp((int) Math.round(127.5 - 127.5 * Math.cos(phase + 4 * Math.PI / 3)));
                }
                break;
            case 342: // Glom
                gammas(r, g, b, 1.35);
                curves(r, g, b, 0, 20, 255, 220);
                curve(b, 0, 10, 255, 255);
                break;
            case 343: // Amazing
                curves(r, g, b, 0, 0, 64, 35, 192, 225, 255, 255);
                curve(r, 0, 0, 128, 135, 255, 255);
                break;
            case 344: // Hot
                curve(r, 0, 30, 128, 175, 255, 255);
                curve(g, 0, 0, 128, 120, 255, 235);
                curve(b, 0, 0, 128, 80, 255, 190);
                break;
            case 346: // Dark
                gammas(r, g, b, 1.6);
                break;
            case 347: // Shine
                curves(r, g, b, 0, 0, 128, 140, 192, 225, 255, 255);
                break;
            case 350: // B11
                curves(r, g, b, 0, 10, 64, 50, 192, 210, 255, 245);
                curve(b, 0, 5, 255, 255);
                break;

            default: // 0 None, 1 Grayscale, 361 BW 01 and unknown ids keep the identity
                break;
        }
    }

    /**
     * Maps every table entry through the polyline given as x, y pairs (x rising from 0 to 255).
     */
    private static void curve(int[] table, int... points) {
        // Needs at least two points, since k starts at the second point and reads points[k + 1].
        for (int i = 0; i < table.length; i++) {
            int value = table[i];
            int k = 2;
            // Moves on while the value lies beyond the current segment's end and a later point
            // exists. A value equal to a point's x stays on the segment ending there, and values
            // past the last x extrapolate along the last segment before clamping.
            while (k < points.length - 2 && value > points[k]) {
                k += 2;
            }
            int x0 = points[k - 2];
            int y0 = points[k - 1];
            int x1 = points[k];
            int y1 = points[k + 1];
            // x1 == x0 keeps a vertical step from dividing by zero and takes the upper y. The
            // product (y1 - y0) * (value - x0) is computed as an int before the float division.
            table[i] = clamp(x1 == x0 ? y1 : y0 + Math.round((y1 - y0) * (value - x0) / (float) (x1 - x0)));
        }
    }

    private static void curves(int[] red, int[] green, int[] blue, int... points) {
        curve(red, points);
        curve(green, points);
        curve(blue, points);
    }

    private static void scale(int[] table, float factor) {
        for (int i = 0; i < table.length; i++) {
            // Factors above 1 saturate at 255; at 1.351, every level from 189 up reaches it.
            table[i] = clamp(Math.round(table[i] * factor));
        }
    }

    private static void gammas(int[] red, int[] green, int[] blue, double gamma) {
        for (int[] table : new int[][] {red, green, blue}) {
            for (int i = 0; i < table.length; i++) {
                // Levels 0 and 255 map to themselves for any positive exponent, and exponents
                // above 1 darken, as 1.6 takes 128 to 85.
                table[i] = clamp((int) Math.round(255 * Math.pow(table[i] / 255.0, gamma)));
            }
        }
    }

    private static void posterize(int[] table, int levels) {
        for (int i = 0; i < table.length; i++) {
            // The inner round picks the nearest step index and the outer one turns that index back
            // into a value between 0 and 255.
            table[i] = clamp(Math.round(Math.round(table[i] * (levels - 1) / 255f) * 255f / (levels - 1)));
        }
    }

    private static void adjustTable(int[] table, int level, int brightness, int contrast, int highlights,
                                    int midtones, int shadows) {
        // contrast 50 doubles the distance from 128 and -50 halves it; midtones 50 gives an
        // exponent of 0.5, which brightens, and -50 an exponent of 2.
        double contrastFactor = Math.pow(2, contrast / 50.0);
        double midtonesGamma = Math.pow(2, -midtones / 50.0);
        for (int i = 0; i < 256; i++) {
            // Blends between the identity and the effect by level. With table[i] 150 at i 128,
            // level 0 keeps 150, level 50 gives 172 and level -50 gives 128.
            double value = i + (table[i] - i) * (50 + level) / 50.0;
            // brightness moves the value by up to 64 either way after clamping; 25 adds 32, so 150
            // becomes 182.
            value = clampDouble(value) + brightness * 64 / 50.0;
            // Each stage clamps its input to 0..255 first, so no stage sees a value pushed out of
            // range by the one before it.
            value = 128 + (clampDouble(value) - 128) * contrastFactor;
            value = clampDouble(value);
            // highlights weigh from nothing at mid grey to fully at white, shadows the other way
            value += highlights * Math.max(0, (value - 128) / 127.0);
            // Applies the mid-tones exponent; 0 and 255 stay fixed whatever it is, so only the
            // values between them move.
            value = 255 * Math.pow(clampDouble(value) / 255.0, midtonesGamma);
            // Example: shadows 50 lifts a value of 0 by 50 and one of 64 by 25, and leaves 128 and
            // above untouched.
            value += shadows * Math.max(0, (128 - value) / 128.0);
            table[i] = clamp((int) Math.round(value));
        }
    }

    private static double clampDouble(double value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * Every table entry and table index must stay in this 0 to 255 range.
     */
    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
