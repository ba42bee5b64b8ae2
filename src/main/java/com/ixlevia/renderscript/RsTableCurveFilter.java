/*
 * Curve filter whose tables start from a caller-supplied packed RGB curve instead of empty arrays.
 * The curve is split into red, green and blue tables and handed with the effect parameters to
 * GradientCurveFilter.fillCurveTables. The result is uploaded into three 256-entry allocations
 * that bindAllocations attaches to a FilterScript. Like the mono filter it also loads an
 * ElementScript, and process destroys both scripts.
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
public class RsTableCurveFilter extends ImageAdjustment implements AllocationProcessor {
    private RenderScript renderScript;
    protected Allocation redTable;
    protected Allocation greenTable;
    protected Allocation blueTable;
    private CurveScript curveScript;
    private ElementScript monoScript;
    /**
     * Packed colours, one per input level; at least 256 entries are needed or the split throws.
     */
    int[] curve;

    public RsTableCurveFilter(int effectId, int[] localPack,
                              Bitmap curveBitmap, Context c, int pixelSize, RenderScript renderScript, int[] curve) {
        super(effectId, localPack, curveBitmap, c, pixelSize);
        this.renderScript = renderScript;
        redTable = Allocation.createSized(renderScript, Element.I32(renderScript), 256);
        greenTable = Allocation.createSized(renderScript, Element.I32(renderScript), 256);
        blueTable = Allocation.createSized(renderScript, Element.I32(renderScript), 256);
        curveScript = new CurveScript(renderScript, c.getResources(), RenderScriptIds.FilterResIds.apply);
        monoScript = new ElementScript(renderScript, c.getResources(), RenderScriptIds.FilterResIds.mono);
        // Stored before apply(), which reads it; a null curve would throw inside fillCurveTables.
        this.curve = curve;

        apply();

        curveScript.setRedTable(redTable);
        curveScript.setGreenTable(greenTable);
        curveScript.setBlueTable(blueTable);
    }

    // Splits the packed RGB curve into per-channel tables
    private void fillCurveTables(int[] redTable, int[] greenTable, int[] blueTable) {
        for (int i = 0; i < 256; i++) {
            // Bits 16-23 give red, 8-15 green and 0-7 blue, and the top byte is dropped; for
            // example 0xFF8040 yields 255, 128 and 64.
            final int r = (curve[i] >> 16) & 0xff;
            final int g = (curve[i] >> 8) & 0xff;
            final int b = curve[i] & 0xff;
            redTable[i] = r;
            greenTable[i] = g;
            blueTable[i] = b;
        }
    }


    protected void buildCurves(int effectId, int amount, int radius, int threshold, int gamma, int saturation, int exposure) {
        final int[] lRedTable = new int[256];
        final int[] lGreenTable = new int[256];
        final int[] lBlueTable = new int[256];
        // Seeds fresh local tables from curve on every rebuild, so a new set of effect parameters
        // never builds on an earlier result.
        fillCurveTables(lRedTable, lGreenTable, lBlueTable);
        // Receives the split tables together with the effect parameters; whatever the arrays hold
        // afterwards is uploaded.
        GradientCurveFilter.fillCurveTables(lRedTable, lGreenTable, lBlueTable, effectId, amount, radius, threshold, gamma, saturation, exposure);
        redTable.copyFrom(lRedTable);
        greenTable.copyFrom(lGreenTable);
        blueTable.copyFrom(lBlueTable);
    }

    @Override
    public void bindAllocations(FilterScript filterScript) {
        if (filterScript != null) {
            filterScript.setUseTables(true);
            filterScript.setRedTable(redTable);
            filterScript.setGreenTable(greenTable);
            filterScript.setBlueTable(blueTable);
        }
    }

    @Override
    public boolean isEnabled() {
        // Always on, so the filter is applied whenever the input is not legacy.
        return true;
    }

    @Override
    protected void apply() {
        buildCurves(effectId, amount, radius, threshold, gamma, saturation, exposure);
    }

    @Override
    public synchronized void process() {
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
