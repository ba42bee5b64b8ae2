/*
 * Base class for filters that run on a RenderScript context when one is held, and otherwise use
 * plain Java curve tables. It keeps the context, a YUV-or-RGBA input allocation, an RGBA output
 * allocation and three per-channel lookup allocations. Subclasses create the frame allocations
 * through initAllocations or allocateRgba, then fill the curves through apply and buildLuts.
 * transferTo passes the frame allocations to a filter of the same class on the same context.
 * process releases everything.
 */
package com.ixlevia.cameraplus.algorithms;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.ixlevia.cameraplus.ImageAdjustment;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class RenderScriptFilter extends ImageAdjustment {

    // lut allocations
    Allocation redLut, greenLut, blueLut;

    protected RenderScript renderScript;

    // input allocations
    protected Allocation yuvInput;

    // output allocations
    protected Allocation rgbaOutput;

    //LUT tables
    int [] redTable, greenTable, blueTable;

    public RenderScriptFilter(int effectId, int[] values, Bitmap bitmap, Context context, int string) {
        super(effectId, values, bitmap, context, string);
    }

    /**
     * Reports whether the existing output still matches the bitmap. A 640x480 bitmap with a
     * 640x480 rgbaOutput is valid; a missing bitmap or output is not.
     */
    private boolean isAllocationValid() {
        boolean valid = false;
        if (bitmap != null && rgbaOutput != null) {
            Type type = rgbaOutput.getType();
            return type.getX() == bitmap.getWidth() && type.getY() == bitmap.getHeight();
        }
        return valid;
    }

    abstract public void apply2();

    /**
     * With a context, the curves are computed into temporary arrays and uploaded to the LUT
     * allocations, which must already exist. Without one, they go into the Java tables used by the
     * fallback paths.
     */
    protected void buildLuts(int effectId, int amount, int radius, int threshold, int gamma, int saturation, int exposure) {
        if (renderScript != null) {
            int[] r = new int[256];
            int[] g = new int[256];
            int[] b = new int[256];

            GradientCurveFilter.fillCurveTables(r, g, b, effectId, amount, radius, threshold, gamma, saturation,exposure);

            redLut.copyFrom(r);
            greenLut.copyFrom(g);
            blueLut.copyFrom(b);
        } else {
            redTable = new int[256];
            greenTable = new int[256];
            blueTable = new int[256];
            GradientCurveFilter.fillCurveTables(redTable, greenTable, blueTable, effectId, amount, radius, threshold, gamma, saturation, exposure);
        }
    }

    abstract public void processBitmap(Bitmap bitmap);

    /**
     * The same filter class sharing this context inherits the allocations and keeps the context;
     * otherwise the allocations and the context are destroyed.
     */
    public void transferTo(ImageAdjustment filter) {
        if (filter.getClass().equals(this.getClass()) && renderScript != null
                && ((RenderScriptFilter) filter).renderScript == renderScript) {
            RenderScriptFilter realFilter = (RenderScriptFilter) filter;
            // The identity check keeps the receiver from destroying an allocation it already
            // shares with this filter.
            if (realFilter.yuvInput != null && realFilter.yuvInput != yuvInput) {
                realFilter.yuvInput.destroy();
            }
            if (realFilter.rgbaOutput != null && realFilter.rgbaOutput != rgbaOutput) {
                realFilter.rgbaOutput.destroy();
            }
            realFilter.yuvInput = yuvInput;
            realFilter.rgbaOutput = rgbaOutput;
            yuvInput = null;
            rgbaOutput = null;
            // Clearing this reference keeps the shared context alive, because the destroy below
            // only runs while renderScript is still set.
            renderScript = null;
        } else {
            if (yuvInput != null) {
                yuvInput.destroy();
                yuvInput = null;
            }
            if (rgbaOutput != null) {
                rgbaOutput.destroy();
                rgbaOutput = null;
            }
        }

        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
        values = null;
    }

    protected void initAllocations(boolean isYuv) {
        if (renderScript != null) {
            // Existing allocations are reused only when they match the current bitmap size;
            // otherwise new ones are created.
            if ((yuvInput != null || rgbaOutput != null) && isAllocationValid()) {
                return;
            }
            System.out.println("::::INIT YUV");
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // One unsigned byte per element, width by height; with the NV21 format set, the
            // allocation takes a raw camera frame for the YUV-to-RGB intrinsic.
            Type.Builder yuvType = new Type.Builder(renderScript, Element.U8(renderScript));
            yuvType.setX(width);
            yuvType.setY(height);
            yuvType.setMipmaps(false);
            yuvType.setFaces(false);
            if (isYuv) yuvType.setYuvFormat(ImageFormat.NV21);

            Type.Builder rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
            rgbaType.setX(width);
            rgbaType.setY(height);
            rgbaType.setMipmaps(false);
            rgbaType.setFaces(false);

            yuvInput = Allocation.createTyped(renderScript, yuvType.create());
            rgbaOutput = Allocation.createTyped(renderScript, rgbaType.create());
        }
    }

    abstract public void processYuv(byte[] yuv);

    @Override
    protected void apply() {
        buildLuts(effectId, amount, radius, threshold, gamma, saturation, exposure);
    }

    @Override
    public void process() {
        // After this runs renderScript is null, so the subclasses' processing methods take their
        // non-RenderScript branches from then on.
        if (yuvInput != null) {
            yuvInput.destroy();
            yuvInput = null;
        }
        if (rgbaOutput != null) {
            rgbaOutput.destroy();
            rgbaOutput = null;
        }
        if (redLut != null) {
            redLut.destroy();
            redLut = null;
        }
        if (greenLut != null) {
            greenLut.destroy();
            greenLut = null;
        }
        if (blueLut != null) {
            blueLut.destroy();
            blueLut = null;
        }
        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
        values = null;
    }

    protected void allocateRgba() throws FilterFailedException {
        if (renderScript != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Despite its name, this input type is RGBA as well, so yuvInput can take a straight
            // copy of a bitmap.
            Type.Builder yuvType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
            yuvType.setX(width);
            yuvType.setY(height);
            yuvType.setMipmaps(false);
            yuvType.setFaces(false);

            Type.Builder rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
            rgbaType.setX(width);
            rgbaType.setY(height);
            rgbaType.setMipmaps(false);
            rgbaType.setFaces(false);
            try {
                yuvInput = Allocation.createTyped(renderScript, yuvType.create());
                rgbaOutput = Allocation.createTyped(renderScript, rgbaType.create());
            } catch (Throwable te) {
                throw new FilterFailedException();
            }
        }
    }
}
