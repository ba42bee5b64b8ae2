/*
 * Wraps a compiled RenderScript kernel whose inputs are set in two ways. The first and second
 * allocations and a dependency script are written with setVar into global slots 0, 1 and 2. The
 * third to fifth allocations are bound with bindAllocation to slots 3, 4 and 5. processWithOptions
 * needs U8_4 elements on both buffers and matching shapes before it launches kernel 0. The setVar
 * setters are synchronized; the bindAllocation ones are not.
 */
package com.ixlevia.cameraplus;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class MixScript extends ScriptC {
    private Allocation firstAllocation;
    private Allocation secondAllocation;
    private Allocation thirdAllocation;
    private Allocation fourthAllocation;
    private Allocation fifthAllocation;
    private Script dependencyScript;
    private Element allocationElement;
    private Element scriptElement;
    private Element u8x4Element;

    public MixScript(RenderScript renderScript, Resources resources, int resId) {
        super(renderScript, resources, resId);
        this.allocationElement = Element.ALLOCATION(renderScript);
        this.scriptElement = Element.SCRIPT(renderScript);
        this.u8x4Element = Element.U8_4(renderScript);
    }

    public synchronized void setFirstAllocation(Allocation allocation) {
        // The script global is set before the field, so if setVar throws, the field keeps its
        // previous value.
        setVar(0, allocation);
        this.firstAllocation = allocation;
    }

    public void process(Allocation input, Allocation output) {
        processWithOptions(input, output, null);
    }

    public void processWithOptions(Allocation input, Allocation output, LaunchOptions opt) {
        // Unlike CurveScript and LevelsScript, both input and output must be four-channel byte
        // elements.
        if (!input.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!output.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type t0 = input.getType();
        Type t1 = output.getType();
        // Every axis plus faces and mipmaps must agree, since forEach walks input and output cell
        // for cell.
        if ((t0.getCount() != t1.getCount()) || (t0.getX() != t1.getX()) || (t0.getY() != t1.getY()) || (t0.getZ() !=
                t1.getZ()) || (t0.hasFaces() != t1.hasFaces()) || (t0.hasMipmaps() != t1.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }
        forEach(0, input, output, null, opt);
    }

    public synchronized void setDependencyScript(Script script) {
        // Slot 2 is a script-typed global, so a Script object is passed rather than an allocation.
        setVar(2, script);
        dependencyScript = script;
    }

    public synchronized void setSecondAllocation(Allocation allocation) {
        setVar(1, allocation);
        secondAllocation = allocation;
    }

    /**
     * Slots 3 to 5 are bound with bindAllocation, while slots 0 to 2 are assigned through setVar.
     */
    public void setThirdAllocation(Allocation allocation) {
        thirdAllocation = allocation;
        if (allocation == null) {
            bindAllocation(null, 3);
        } else {
            bindAllocation(allocation, 3);
        }
    }

    public void setFourthAllocation(Allocation allocation) {
        fourthAllocation = allocation;
        if (allocation == null) {
            bindAllocation(null, 4);
        } else {
            bindAllocation(allocation, 4);
        }
    }

    public void setFifthAllocation(Allocation allocation) {
        fifthAllocation = allocation;
        if (allocation == null) {
            bindAllocation(null, 5);
        } else {
            bindAllocation(allocation, 5);
        }
    }
}
