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

/**
 * Applies a fixed gradient-derived tone curve, either through RenderScript kernels or, when no
 * RenderScript context exists, through CPU lookup tables.
 */
public class GradientCurveFilter extends RenderScriptFilter {

    private CurveScript toneCurveFilter;
    private MixScript colorLutFilter;
    private BlendFilter blendFilter;

    public GradientCurveFilter(int effectId, int[] rgbBuffer, Bitmap bitmap, Context context, int targetId) {
        super(effectId, rgbBuffer, bitmap, context, targetId);
    }

    // Splits the gradient chosen by effectId into per-channel lookup tables.
    private void buildTables(final int[] redPixels, final int[] greenPixels, final int[] bluePixels) {
        // Stays all zero when effectId matches no case, so every channel then maps to 0 before
        // adjustTables runs.
        int[] toneCurve = new int[256];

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

        // Each gradient entry is a packed colour; bits 16 to 23 feed red, bits 8 to 15 green and
        // bits 0 to 7 blue, e.g. 0xFF3366CC gives 0x33, 0x66, 0xCC at that index.
        for (int i = 0; i < 256; i++) {
            redPixels[i] = (toneCurve[i] >> 16) & 0xff;
            greenPixels[i] = (toneCurve[i] >> 8) & 0xff;
            bluePixels[i] = (toneCurve[i]) & 0xff;
        }

        // Runs after the split so the adjustment parameters work on the per-channel tables and not
        // on the packed gradient.
        adjustTables(redPixels, greenPixels, bluePixels, effectId, amount, radius, threshold, gamma, saturation, exposure);
    }

    @Override
    public void apply2() {
        processBitmap(bitmap);
    }

    @Override
    public void processBitmap(Bitmap bitmap) {
        if (renderScript != null) {
            // colorLutFilter acts as the marker that bitmap-path resources exist; it is created
            // with blendFilter, so one null check covers both.
            if (colorLutFilter == null) {
                try {
                    allocateRgba();
                } catch (FilterFailedException e) {
                    Log.e(YuvFilter.class.getSimpleName(), e.toString());
                    return;
                }

                blendFilter = new BlendFilter(renderScript, context.getResources(), R.raw.blendScript);
                colorLutFilter = new MixScript(renderScript, context.getResources(), R.raw.mixScript);

                final int[] redPixels = new int[256];
                final int[] greenPixels = new int[256];
                final int[] bluePixels = new int[256];
                // These local tables fill only the GPU allocations and leave the
                // redPixels/greenPixels/bluePixels fields for the CPU path untouched.
                buildTables(redPixels, greenPixels, bluePixels);

                redLut.copyFrom(redPixels);
                greenLut.copyFrom(greenPixels);
                blueLut.copyFrom(bluePixels);

                // The LUTs go into slots three to five of the mix script; they must be copied in
                // first so the script sees the filled tables.
                colorLutFilter.setThirdAllocation(redLut);
                colorLutFilter.setFourthAllocation(greenLut);
                colorLutFilter.setFifthAllocation(blueLut);
            }

            // Reads from this.bitmap but writes to the parameter bitmap, so source and target may
            // differ.
            yuvInput.copyFrom(this.bitmap);
            blendFilter.process(yuvInput, rgbaOutput);
            // yuvInput is reused as the destination, so it is overwritten with the final result
            // before the copy out.
            colorLutFilter.process(rgbaOutput, yuvInput);
            yuvInput.copyTo(bitmap);
        } else {
            // rgbBuffer doubles as the lazy-init flag for the CPU tables; a buffer passed into the
            // constructor skips table building here.
            if (rgbBuffer == null) {
                rgbBuffer = new int[width * height];
                redPixels = new int[256];
                greenPixels = new int[256];
                bluePixels = new int[256];
                buildTables(redPixels, greenPixels, bluePixels);
            }

            this.bitmap.getPixels(rgbBuffer, 0, width, 0, 0, width, height);
            applyTables(rgbBuffer, width, height, redPixels, greenPixels, bluePixels);
            bitmap.setPixels(rgbBuffer, 0, width, 0, 0, width, height);
        }
    }

    @Override
    public void transferTo(ImageAdjustment adjustment) {
        // The scripts are destroyed and nulled so the next process call rebuilds them against the
        // fresh allocations.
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
            // The YUV path uses its own CurveScript, separate from the bitmap path's scripts, and
            // sets it up on first frame only.
            if (toneCurveFilter == null) {
                // Passing false requests allocations for the curve script; the plain converter
                // uses true.
                initAllocations(false);
                toneCurveFilter = new CurveScript(renderScript, context.getResources(), R.raw.curveScript);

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

            yuvInput.copyFrom(yuvData);
            // The curve script reads YUV and writes RGBA, so conversion and tone mapping happen in
            // one pass.
            toneCurveFilter.process(yuvInput, rgbaOutput);
            rgbaOutput.copyTo(bitmap);
        } else {
            if (rgbBuffer == null) {
                rgbBuffer = new int[width * height];
                redPixels = new int[256];
                greenPixels = new int[256];
                bluePixels = new int[256];
                buildTables(redPixels, greenPixels, bluePixels);
            }

            applyTablesToYuv(yuvData, rgbBuffer, width, height, redPixels, greenPixels, bluePixels);
            bitmap.setPixels(rgbBuffer, 0, width, 0, 0, width, height);
        }
    }

    /**
     * Rebuilds the tables into the GPU allocations when RenderScript exists, otherwise into the
     * CPU table fields.
     */
    @Override
    protected void apply() {
        if (renderScript != null) {
            final int[] redPixels = new int[256];
            final int[] greenPixels = new int[256];
            final int[] bluePixels = new int[256];
            buildTables(redPixels, greenPixels, bluePixels);

            redLut.copyFrom(redPixels);
            greenLut.copyFrom(greenPixels);
            blueLut.copyFrom(bluePixels);
        } else {
            redPixels = new int[256];
            greenPixels = new int[256];
            bluePixels = new int[256];
            buildTables(redPixels, greenPixels, bluePixels);
        }
    }

    @Override
    public void process() {
        // Releases all scripts before the base class runs, so they are recreated lazily on later
        // calls.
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
}
