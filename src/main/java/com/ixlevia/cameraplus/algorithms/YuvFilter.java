/*
 * Applies three per-channel colour curves to either a still bitmap or an NV21 camera frame. With a
 * RenderScript context, a MixScript loaded from the script_curve resource reads the curves from
 * the three LUT allocations. Without a context, GradientCurveFilter applies the same curves from
 * Java tables to an int pixel buffer. In both modes the pipeline or buffer is built on the first
 * call and reused. transferTo and process tear it down.
 */
package com.ixlevia.cameraplus.algorithms;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Element;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.util.Log;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.ImageAdjustment;
import com.ixlevia.cameraplus.MixScript;
import com.ixlevia.photostudio.utils.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class YuvFilter extends RenderScriptFilter {

    private MixScript pipeline;
    private ScriptIntrinsicYuvToRGB yuvConverter;

    YuvFilter(int effectId, int[] values, Bitmap bitmap, Context context,
              int string) {
        super(effectId, values, bitmap, context, string);
    }

    @Override
    public void apply2() {
        processBitmap(bitmap);
    }

    @Override
    public void processBitmap(Bitmap bitmap) {
        if (renderScript != null) {
            if (pipeline == null) {
                try {
                    // If creating the allocations fails, the frame is skipped and pipeline stays
                    // null, so the next call tries again.
                    allocateRgba();
                } catch (FilterFailedException e) {
                    Log.e(YuvFilter.class.getSimpleName(), e.toString());
                    return;
                }
                pipeline = new MixScript(renderScript, context.getResources(), R.raw.script_curve);
                pipeline.setFirstAllocation(yuvInput);
                pipeline.setSecondAllocation(rgbaOutput);
                pipeline.setDependencyScript(pipeline);

                // apply fills the LUT allocations through buildLuts before they are bound to the
                // script.
                apply();
                pipeline.setThirdAllocation(redLut);
                pipeline.setFourthAllocation(greenLut);
                pipeline.setFifthAllocation(blueLut);
            }

            // The source bitmap is copied into yuvInput, which allocateRgba made RGBA. The curved
            // result goes to the parameter bitmap.
            yuvInput.copyFrom(this.bitmap);
            pipeline.process(yuvInput, rgbaOutput);
            rgbaOutput.copyTo(bitmap);

        } else {
            if(this.values == null) {
                // Sized once to one int per pixel, for example 640x480 gives 307200. The Java
                // tables are built at the same time.
                this.values = new int[width * height];
                apply();
            }
            this.bitmap.getPixels(values, 0, width, 0, 0, width, height);
            // Pixels are read from the filter's own bitmap, remapped through the tables, and
            // written to the parameter.
            GradientCurveFilter.applyTables(values, width, height, redTable, greenTable, blueTable);
            bitmap.setPixels(values, 0, width, 0, 0, width, height);
        }
    }

    @Override
    public void transferTo(ImageAdjustment filter) {
        super.transferTo(filter);
        if (pipeline != null) {
            pipeline.destroy();
            pipeline = null;
        }
        if (yuvConverter != null) {
            yuvConverter.destroy();
            yuvConverter = null;
        }
    }

    @Override
    public void processYuv(byte[] yuv) {
        if (renderScript != null) {
            if (yuvConverter == null) {
                initAllocations(true);
                // This converter is what triggers setup, so the pipeline and LUTs are built
                // together with it on the first frame.
                yuvConverter = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
                yuvConverter.setInput(yuvInput);
                pipeline = new MixScript(renderScript, context.getResources(), R.raw.script_curve);

                // The curve pass reads and writes rgbaOutput in place, after the converter has
                // filled it.
                pipeline.setFirstAllocation(rgbaOutput);
                pipeline.setSecondAllocation(rgbaOutput);

                apply();
                pipeline.setThirdAllocation(redLut);
                pipeline.setFourthAllocation(greenLut);
                pipeline.setFifthAllocation(blueLut);
            }

            // Only the luma size is checked: a 640x480 frame passes with any array of at least
            // 307200 bytes. A shorter array is logged and the frame is dropped before any
            // allocation is touched.
            if (bitmap.getWidth() * bitmap.getHeight() > yuv.length) {
                Logger.log("w", bitmap.getWidth());
                Logger.log("h", bitmap.getHeight());
                Logger.log("yuv_len", yuv.length);
                Logger.logException(new IllegalArgumentException("Wrong filter arguments!"));
                return;
            }

            yuvInput.copyFrom(yuv);
            yuvConverter.forEach(rgbaOutput);
            pipeline.process(rgbaOutput, rgbaOutput);
            rgbaOutput.copyTo(bitmap);
        } else {
            if(this.values == null) {
                this.values = new int[width * height];
                apply();
            }
            // Converts the YUV bytes and applies the curves straight into the pixel buffer in one
            // pass.
            GradientCurveFilter.applyTablesToYuv(yuv, this.values, width, height, redTable, greenTable, blueTable);
            bitmap.setPixels(this.values, 0, this.width, 0, 0, this.width, this.height);
        }
    }

    @Override
    public void process() {
        // Scripts are destroyed before super.process frees their allocations and context.
        if (pipeline != null) {
            pipeline.destroy();
            pipeline = null;
        }
        if (yuvConverter != null) {
            yuvConverter.destroy();
            yuvConverter = null;
        }
        super.process();
    }
}
