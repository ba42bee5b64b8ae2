package com.ixlevia.cameraplus;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;
import android.renderscript.Type;

/**
 * A wrapper for the blend kernel that runs before the mix script in the RenderScript paths of
 * CurveFilter and GradientCurveFilter. Input and output are U8_4 allocations of the same shape.
 */
public class BlendFilter extends ScriptC {
    private Element u8x4Element;

    public BlendFilter(RenderScript renderScript, Resources resources, int resId) {
        super(renderScript, resources, resId);
        u8x4Element = Element.U8_4(renderScript);
    }

    public void process(Allocation input, Allocation output) {
        processWithOptions(input, output, null);
    }

    /**
     * Both allocations must be U8_4 with identical dimensions, faces and mipmaps, as in MixScript.
     */
    public void processWithOptions(Allocation input, Allocation output, LaunchOptions launchOptions) {
        if (!input.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!output.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type inType = input.getType();
        Type outType = output.getType();
        if (inType.getCount() != outType.getCount() ||
                inType.getX() != outType.getX() ||
                inType.getY() != outType.getY() ||
                inType.getZ() != outType.getZ() ||
                inType.hasFaces() != outType.hasFaces() ||
                inType.hasMipmaps() != outType.hasMipmaps()) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }
        forEach(0, input, output, null, launchOptions);
    }
}
