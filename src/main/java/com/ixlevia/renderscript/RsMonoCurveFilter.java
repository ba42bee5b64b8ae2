/*
 * Builds the same three 256-entry curve tables as the plain curve filter and binds them to a
 * FilterScript. Next to the CurveScript it also loads an ElementScript from the mono kernel
 * resource. apply recomputes the tables into the same allocations, and process destroys both
 * scripts.
 */
package com.ixlevia.renderscript;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import com.ixlevia.cameraplus.ImageAdjustment;
import com.ixlevia.cameraplus.algorithms.GradientCurveFilter;
import com.ixlevia.script.ElementScript;

@TargetApi(18)
public class RsMonoCurveFilter extends ImageAdjustment implements AllocationProcessor {
    private RenderScript renderScript;
    protected Allocation redTable;
    protected Allocation greenTable;
    protected Allocation blueTable;
    private CurveScript curveScript;
    private ElementScript monoScript;

    public RsMonoCurveFilter(int effectId, int[] localPack, Bitmap curveBitmap, Context c, int pixelSize, RenderScript renderScript) {
        super(effectId, localPack, curveBitmap, c, pixelSize);
        this.renderScript = renderScript;
        redTable = Allocation.createSized(renderScript, Element.I32(renderScript), 256);
        greenTable = Allocation.createSized(renderScript, Element.I32(renderScript), 256);
        blueTable = Allocation.createSized(renderScript, Element.I32(renderScript), 256);
        curveScript = new CurveScript(renderScript, c.getResources(), RenderScriptIds.FilterResIds.apply);
        // Loaded from the mono resource id; within this class it is only created and later
        // destroyed.
        monoScript = new ElementScript(renderScript, c.getResources(), RenderScriptIds.FilterResIds.mono);
        // Runs after both scripts and all three allocations exist, because buildCurves writes
        // straight into the allocations.
        apply();
        curveScript.setRedTable(redTable);
        curveScript.setGreenTable(greenTable);
        curveScript.setBlueTable(blueTable);
    }

    protected void buildCurves(int effectId, int amount, int radius, int threshold, int gamma,
                               int saturation, int exposure) {
        final int[] redTable = new int[256];
        final int[] greenTable = new int[256];
        final int[] blueTable = new int[256];
        GradientCurveFilter.fillCurveTables(redTable, greenTable, blueTable, effectId, amount, radius,
                threshold, gamma, saturation, exposure);

        // Uploading replaces each table's contents in place, so any FilterScript already bound
        // sees the new curve.
        this.redTable.copyFrom(redTable);
        this.greenTable.copyFrom(greenTable);
        this.blueTable.copyFrom(blueTable);
    }

    @Override
    public void bindAllocations(FilterScript filterScript) {
        if (filterScript != null) {
            // Turns table lookup on in the target script before handing over the allocations; a
            // null script is ignored.
            filterScript.setUseTables(true);
            filterScript.setRedTable(redTable);
            filterScript.setGreenTable(greenTable);
            filterScript.setBlueTable(blueTable);
        }
    }

    @Override
    public boolean isEnabled() {
        // Fixed true: this processor never asks pushParameters to switch processing off.
        return true;
    }

    @Override
    protected void apply() {
        buildCurves(effectId, amount, radius, threshold, gamma, saturation, exposure);
    }

    @Override
    public synchronized void process() {
        // Each script is destroyed at most once; nulling the fields makes repeated calls harmless.
        if (curveScript != null) {
            curveScript.destroy();
            curveScript = null;
        }
        if (monoScript != null) {
            monoScript.destroy();
            monoScript = null;
        }
    }
}
