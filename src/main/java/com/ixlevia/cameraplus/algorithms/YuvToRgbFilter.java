/*
 * Converts YUV camera frames into the bitmap with the RenderScript YUV-to-RGB intrinsic; it
 * applies no tables of its own. The intrinsic is created on the first frame and destroyed by
 * transferTo and process, after which the next frame recreates it. Without a RenderScript context
 * processYuv does nothing, and processBitmap and apply do nothing in either case.
 */
package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Element;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import com.ixlevia.cameraplus.ImageAdjustment;

public class YuvToRgbFilter extends RenderScriptFilter {
    private ScriptIntrinsicYuvToRGB yuvConverter;

    public YuvToRgbFilter(int effectId, int[] rgbBuffer, Bitmap bitmap, Context context, int targetId) {
        super(effectId, rgbBuffer, bitmap, context, targetId);
    }

    private void isAllocationValid() {
        // The intrinsic reads from yuvInput, so the allocations must exist before setInput is
        // called.
        initAllocations(true);

        yuvConverter = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        yuvConverter.setInput(yuvInput);
    }

    @Override
    public void apply2() {
        processBitmap(bitmap);
    }

    @Override
    public void processBitmap(Bitmap bitmap) {
        return;
    }

    @Override
    public void transferTo(ImageAdjustment adjustment) {
        super.transferTo(adjustment);
        if (yuvConverter != null) {
            yuvConverter.destroy();
            yuvConverter = null;
        }
    }

    @Override
    public void processYuv(byte[] yuvData) {
        if (renderScript != null) {
            if (yuvConverter == null) {
                isAllocationValid();
            }

            yuvInput.copyFrom(yuvData);
            yuvConverter.forEach(rgbaOutput);
            rgbaOutput.copyTo(bitmap);
        }
    }

    @Override
    protected void apply() {
        return;
    }

    @Override
    public void process() {
        if (yuvConverter != null) {
            yuvConverter.destroy();
            yuvConverter = null;
        }

        super.process();
    }
}
