/*
 * Applies per-channel lookup tables to a bitmap or a camera frame, through RenderScript kernels
 * when a RenderScript context exists and on the CPU otherwise. Each path sets itself up lazily on
 * its first call, runs the inherited apply() once, and then reuses that state. transferTo and
 * process destroy the scripts and null them, so the next call builds them again. On the CPU side
 * the per-pixel work is done by the static helpers of GradientCurveFilter, reading the table
 * fields.
 */
package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.BlendFilter;
import com.ixlevia.cameraplus.ImageAdjustment;
import com.ixlevia.cameraplus.LevelsScript;
import com.ixlevia.cameraplus.MixScript;

public class CurveFilter extends RenderScriptFilter {
    private LevelsScript contrastCurveFilter;
    private BlendFilter blendFilter;
    private MixScript colorLutFilter;

    public CurveFilter(int effectId, int[] rgbBuffer, Bitmap bitmap, Context context, int targetId) {
        super(effectId, rgbBuffer, bitmap, context, targetId);
    }

    @Override
    public void apply2() {
        processBitmap(bitmap);
    }

    @Override
    public void processBitmap(Bitmap bitmap) {
        // blendFilter doubles as the flag for the GPU set-up here. If allocateRgba fails, the
        // method logs and returns with blendFilter still null, so the next call tries the whole
        // set-up again.
        if (renderScript != null) {
            if (blendFilter == null) {
                try {
                    allocateRgba();
                } catch (FilterFailedException e) {
                    Log.e(YuvFilter.class.getSimpleName(), e.toString());
                    return;
                }

                blendFilter = new BlendFilter(renderScript, context.getResources(), R.raw.blendscript);
                colorLutFilter = new MixScript(renderScript, context.getResources(), R.raw.mixscript);

                apply();

                // The LUT allocations are bound to the mix script only after apply() has run, and
                // only once; later calls reuse that binding.
                colorLutFilter.setThirdAllocation(redLut);
                colorLutFilter.setFourthAllocation(greenLut);
                colorLutFilter.setFifthAllocation(blueLut);
            }

            // Reads from the bitmap field but writes into the bitmap passed in, which may be a
            // different object. The blend pass goes from yuvInput into rgbaOutput and the mix pass
            // writes back into yuvInput, so yuvInput holds the result that is copied out.
            yuvInput.copyFrom(this.bitmap);
            blendFilter.process(yuvInput, rgbaOutput);
            colorLutFilter.process(rgbaOutput, yuvInput);
            yuvInput.copyTo(bitmap);
        } else {
            // values is the lazy-init flag; apply() fills the CPU table fields that applyTables
            // reads.
            if (values == null) {
                values = new int[width * height];
                apply();
            }

            this.bitmap.getPixels(values, 0, width, 0, 0, width, height);
            GradientCurveFilter.applyTables(values, width, height, redTable, greenTable, blueTable);
            bitmap.setPixels(values, 0, width, 0, 0, width, height);
        }
    }

    @Override
    public void transferTo(ImageAdjustment adjustment) {
        super.transferTo(adjustment);
        // Destroying and nulling each script makes the next processBitmap or processYuv call
        // rebuild it and bind the tables again.
        if (contrastCurveFilter != null) {
            contrastCurveFilter.destroy();
            contrastCurveFilter = null;
        }

        if (blendFilter != null) {
            blendFilter.destroy();
            blendFilter = null;
        }

        if (colorLutFilter != null) {
            colorLutFilter.destroy();
            colorLutFilter = null;
        }
    }

    @Override
    public void processYuv(byte[] yuvData) {
        if (renderScript != null) {
            // The frame path has its own flag, separate from the bitmap path's, so each path
            // builds its own script the first time it runs.
            if (contrastCurveFilter == null) {
                initAllocations(false);
                contrastCurveFilter = new LevelsScript(renderScript, context.getResources(), R.raw.levelsscript);

                apply();

                contrastCurveFilter.setFirstAllocation(redLut);
                contrastCurveFilter.setSecondAllocation(greenLut);
                contrastCurveFilter.setThirdAllocation(blueLut);
            }

            // The levels script turns the frame into RGBA in rgbaOutput, which is then copied into
            // the bitmap field rather than into a caller's bitmap.
            yuvInput.copyFrom(yuvData);
            contrastCurveFilter.process(yuvInput, rgbaOutput);
            rgbaOutput.copyTo(bitmap);
        } else {
            if (values == null) {
                values = new int[width * height];
                apply();
            }

            // Converts the NV21 frame and looks each pixel up in the tables in one pass, filling
            // values, which must hold width * height entries.
            GradientCurveFilter.applyTablesToYuv(yuvData, values, width, height, redTable, greenTable, blueTable);
            bitmap.setPixels(values, 0, width, 0, 0, width, height);
        }
    }

    @Override
    public void process() {
        // Same teardown as transferTo, but here it runs before the superclass call rather than
        // after it.
        if (contrastCurveFilter != null) {
            contrastCurveFilter.destroy();
            contrastCurveFilter = null;
        }

        if (blendFilter != null) {
            blendFilter.destroy();
            blendFilter = null;
        }

        if (colorLutFilter != null) {
            colorLutFilter.destroy();
            colorLutFilter = null;
        }

        super.process();
    }
}
