/*
 * Turns an image adjustment's effect parameters into three 256-entry per-channel tables held in
 * RenderScript allocations. As an AllocationProcessor it binds them to a FilterScript. apply
 * rebuilds the tables in place through buildCurves, so bound scripts see new curves without
 * rebinding. process tears down the filter's own CurveScript.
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

@TargetApi(18)
public class RsCurveFilter extends ImageAdjustment implements AllocationProcessor {
    private RenderScript renderScript;
    protected Allocation redTable;
    protected Allocation greenTable;
    protected Allocation blueTable;
    private CurveScript curveScript;

    public RsCurveFilter(int effectId, int[] localPack, Bitmap curveBitmap, Context c, int pixelSize, RenderScript renderScript) {
        super(effectId, localPack, curveBitmap, c, pixelSize);
        this.renderScript = renderScript;
        // Allocated before apply() below, since buildCurves copies into them; each holds one int
        // per 8-bit input level.
        redTable = Allocation.createSized(renderScript, Element.I32(renderScript), 256);
        greenTable = Allocation.createSized(renderScript, Element.I32(renderScript), 256);
        blueTable = Allocation.createSized(renderScript, Element.I32(renderScript), 256);
        curveScript = new CurveScript(renderScript, c.getResources(), RenderScriptIds.FilterResIds.apply);
        // Fills the tables from the parameters held by ImageAdjustment before the CurveScript is
        // given them.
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
        // Results are built in plain arrays first and uploaded whole; each array's 256 ints match
        // its allocation.
        GradientCurveFilter.fillCurveTables(redTable, greenTable, blueTable, effectId, amount, radius,
                threshold, gamma, saturation, exposure);

        this.redTable.copyFrom(redTable);
        this.greenTable.copyFrom(greenTable);
        this.blueTable.copyFrom(blueTable);
    }

    @Override
    public void bindAllocations(FilterScript filterScript) {
        if (filterScript != null) {
            // Binds the tables and tells the filter to use them, so this filter maps output
            // pixels through the curves.
            filterScript.setUseTables(true);
            filterScript.setRedTable(redTable);
            filterScript.setGreenTable(greenTable);
            filterScript.setBlueTable(blueTable);
        }
    }

    @Override
    public boolean isEnabled() {
        // Always true, so pushParameters enables processing unless the processor runs in legacy
        // mode.
        return true;
    }

    @Override
    protected void apply() {
        buildCurves(effectId, amount, radius, threshold, gamma, saturation, exposure);
    }

    @Override
    public synchronized void process() {
        // Releases only the CurveScript; the tables stay alive for any FilterScript bound to them,
        // and a second call does nothing.
        if (curveScript != null) {
            curveScript.destroy();
            curveScript = null;
        }
    }
}
