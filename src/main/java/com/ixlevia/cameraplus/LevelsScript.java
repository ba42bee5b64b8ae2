/*
 * Wraps a compiled RenderScript kernel loaded from a raw resource id. It binds three allocation
 * globals at slots 3, 4 and 5, and runs kernel 0 from a one-byte-per-cell U8 input into a
 * four-byte U8_4 output of identical shape.
 */
package com.ixlevia.cameraplus;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class LevelsScript extends ScriptC {

    private Allocation firstAllocation;
    private Allocation secondAllocation;
    private Allocation thirdAllocation;
    private Element allocationElement;
    private Element scriptElement;
    private Element u8Element;
    private Element u8x4Element;

    /**
     * The elements built here serve as the reference types for the buffer checks in
     * processWithOptions.
     */
    public LevelsScript(RenderScript render, Resources resources, int resId) {
        super(render, resources, resId);
        allocationElement = Element.ALLOCATION(render);
        scriptElement = Element.SCRIPT(render);
        u8Element = Element.U8(render);
        u8x4Element = Element.U8_4(render);
    }

    public void setFirstAllocation(Allocation allocation) {
        firstAllocation = allocation;
        // Slots 3 to 5 must line up with the globals' declaration order in the compiled script.
        bindAllocation(allocation == null ? null : allocation, 3);
    }

    public void process(Allocation input, Allocation output) {
        processWithOptions(input, output, null);
    }

    public void processWithOptions(Allocation input, Allocation output, LaunchOptions launchOptions) {
        // Only the element type is tested here; a U8_4 input fails even if the output is fine.
        if (!input.getType().getElement().isCompatible(u8Element)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        } else if (output.getType().getElement().isCompatible(u8x4Element)) {
            Type inType = input.getType();
            Type outType = output.getType();
            // Each axis plus faces and mipmaps must match, because the kernel maps each input cell
            // to the output cell at the same coordinates.
            if (inType.getCount() != outType.getCount() ||
                    inType.getX() != outType.getX() ||
                    inType.getY() != outType.getY() ||
                    inType.getZ() != outType.getZ() ||
                    inType.hasFaces() != outType.hasFaces() ||
                    inType.hasMipmaps() != outType.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            } else {
                // Kernel slot 0; with null launchOptions the whole allocation is processed.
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
