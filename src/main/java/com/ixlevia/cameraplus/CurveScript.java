/*
 * Wraps a compiled RenderScript kernel that is loaded from a raw resource id. The three allocation
 * setters bind script globals in slots 3, 4 and 5. process runs kernel 0 over every cell of a U8
 * input and writes a U8_4 output of the same shape.
 */
package com.ixlevia.cameraplus;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class CurveScript extends ScriptC {

    private Allocation firstAllocation;
    private Allocation secondAllocation;
    private Allocation thirdAllocation;
    private Element allocationElement;
    private Element scriptElement;
    private Element u8Element;
    private Element u8x4Element;

    /**
     * The U8 and U8_4 elements created here are the ones processWithOptions checks the two buffers
     * against.
     */
    public CurveScript(RenderScript render, Resources resources, int resId) {
        super(render, resources, resId);
        allocationElement = Element.ALLOCATION(render);
        scriptElement = Element.SCRIPT(render);
        u8Element = Element.U8(render);
        u8x4Element = Element.U8_4(render);
    }

    public void setFirstAllocation(Allocation allocation) {
        firstAllocation = allocation;
        // The slot indexes 3, 4 and 5 must match the order of the globals in the compiled script,
        // or a buffer lands in the wrong variable.
        bindAllocation(allocation == null ? null : allocation, 3);
    }

    public void process(Allocation input, Allocation output) {
        processWithOptions(input, output, null);
    }

    public void processWithOptions(Allocation input, Allocation output, LaunchOptions launchOptions) {
        // The input is checked first, so a wrong input element is reported even when the output
        // element is wrong too.
        if (!input.getType().getElement().isCompatible(u8Element)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        } else if (output.getType().getElement().isCompatible(u8x4Element)) {
            Type inType = input.getType();
            Type outType = output.getType();
            // Matching counts are not enough: every dimension, faces and mipmaps must agree,
            // because forEach pairs input and output cells one to one.
            if (inType.getCount() != outType.getCount() ||
                    inType.getX() != outType.getX() ||
                    inType.getY() != outType.getY() ||
                    inType.getZ() != outType.getZ() ||
                    inType.hasFaces() != outType.hasFaces() ||
                    inType.hasMipmaps() != outType.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            } else {
                // Launches kernel slot 0; a null launchOptions runs it over the whole allocation.
                forEach(0, input, output, null, launchOptions);
            }
        } else {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
    }

    public void setSecondAllocation(Allocation allocation) {
        secondAllocation = allocation;
        bindAllocation(allocation == null ? null : allocation, 4);
    }

    public void setThirdAllocation(Allocation allocation) {
        thirdAllocation = allocation;
        bindAllocation(allocation == null ? null : allocation, 5);
    }
}
