/*
 * Blurs either a still bitmap or an NV21 camera frame with the RenderScript blur intrinsic and
 * writes the result into a bitmap. Both paths build the blur script on first use and then reuse
 * it. The YUV path first converts the frame to RGBA through the inherited allocations. The radius
 * follows the inherited amount, so increaseAmount and decreaseAmount need a script built by an
 * earlier processBitmap or processYuv call.
 */
package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.ixlevia.cameraplus.ImageAdjustment;

public class BlurFilter extends RenderScriptFilter {

    private ScriptIntrinsicBlur blurScript;
    private ScriptIntrinsicYuvToRGB yuvScript;

    private Allocation inputAllocation;
    private Allocation outputAllocation;

    public BlurFilter(int effectId, int[] values, Bitmap bitmap, Context context, int string) {
        super(effectId, values, bitmap, context, string);
    }

    // maps the amount onto one of the fixed blur radii
    private int getBlurRadius() {
        int[] radii = new int[] { 5, 7, 9, 11, 13, 15, 17, 21, 25 };
        // With nine radii the step is 100 / 8 = 12. So amount -50 gives index 0 (radius 5), 0
        // gives 50 / 12 = 4 (radius 13) and 50 gives 100 / 12 = 8 (radius 25). The amount must
        // keep the index within 0 to 8.
        int position = (amount + 50) / (100 / (radii.length - 1));
        return radii[position];
    }

    private void initYuvScript() {
        initAllocations(true);
        yuvScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        yuvScript.setInput(yuvInput);
    }

    private void initBlurScript() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Sized from this filter's own bitmap, so every frame copied into inputAllocation must
        // have these dimensions.
        Type.Builder bitmapType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
        bitmapType.setX(width);
        bitmapType.setY(height);
        bitmapType.setMipmaps(false);
        bitmapType.setFaces(false);
        inputAllocation = Allocation.createTyped(renderScript, bitmapType.create(), Allocation.MipmapControl.MIPMAP_NONE, 129);

        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blurScript.setRadius(getBlurRadius());
        blurScript.setInput(inputAllocation);
    }

    @Override
    public void apply2() {
        processBitmap(bitmap);
    }

    // the blur uses no curve tables
    @Override
    protected void apply() {

    }

    @Override
    public void increaseAmount(int amount) {
        super.increaseAmount(amount);
        // Only processBitmap and processYuv create blurScript, so one of them must have run first.
        blurScript.setRadius(getBlurRadius());
    }

    @Override
    public void processBitmap(Bitmap bitmap) {
        if (renderScript != null) {
            // Created once from the first bitmap passed in and reused afterwards, so later calls
            // must pass bitmaps of the same size.
            if (outputAllocation == null) {
                outputAllocation = Allocation.createFromBitmap(renderScript, bitmap);
            }
            if (blurScript == null) {
                initBlurScript();
            }

            // The blur reads the filter's own source bitmap; the parameter only receives the
            // blurred output.
            inputAllocation.copyFrom(this.bitmap);
            blurScript.forEach(outputAllocation);
            outputAllocation.copyTo(bitmap);
        }
    }

    @Override
    public void transferTo(ImageAdjustment filter) {
        super.transferTo(filter);
        // By this point super.transferTo may have handed yuvInput and rgbaOutput to the next
        // filter, so only the blur-owned objects are released here.
        if (blurScript != null) {
            blurScript.destroy();
            blurScript = null;
        }
        if (yuvScript != null) {
            yuvScript.destroy();
            yuvScript = null;
        }
        if (inputAllocation != null) {
            inputAllocation.destroy();
            inputAllocation = null;
        }
        if (outputAllocation != null) {
            outputAllocation.destroy();
            outputAllocation = null;
        }
    }

    @Override
    public void processYuv(byte[] yuv) {
        if (renderScript != null) {
            if (yuvScript == null) {
                initYuvScript();
            }

            yuvInput.copyFrom(yuv);
            yuvScript.forEach(rgbaOutput);

            if (blurScript == null) {
                initBlurScript();
            }

            // Copying the converted frame into inputAllocation first lets the blur write back into
            // rgbaOutput instead of reading and writing one allocation.
            inputAllocation.copyFrom(rgbaOutput);
            blurScript.forEach(rgbaOutput);
            rgbaOutput.copyTo(bitmap);
        }
    }

    @Override
    public void decreaseAmount(int amount) {
        super.decreaseAmount(amount);
        // Same precondition as increaseAmount: blurScript must already exist.
        blurScript.setRadius(getBlurRadius());
    }

    @Override
    public void process() {
        if (blurScript != null) {
            blurScript.destroy();
            blurScript = null;
        }
        if (yuvScript != null) {
            yuvScript.destroy();
            yuvScript = null;
        }
        if (inputAllocation != null) {
            inputAllocation.destroy();
            inputAllocation = null;
        }

        // The blur-owned objects go first, while the RenderScript context that super.process
        // destroys is still alive.
        super.process();
    }
}
