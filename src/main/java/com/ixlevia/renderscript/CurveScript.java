/*
 * Holds references to one filter's red, green and blue curve tables. The setters and destroy share
 * the object's lock, so a table reference is never swapped while another call on this object is
 * running.
 */
package com.ixlevia.renderscript;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Holds the red, green and blue lookup allocations of an Rs curve filter. The per-pixel work
 * these tables drive is done by FilterScript, which the filters bind the same tables to; the
 * compiled curve kernel (resource FilterResIds.apply) is not in the tree, so nothing is loaded
 * from the resource id.
 */
public class CurveScript {
    /**
     * Each field holds only a reference to a caller-owned Allocation; its setter replaces it and
     * destroy sets it to null.
     */
    private Allocation redTable;
    private Allocation greenTable;
    private Allocation blueTable;

    public CurveScript(RenderScript renderScript, Resources resources, int resId) {
    }

    public synchronized void setRedTable(Allocation table) {
        redTable = table;
    }

    public synchronized void setGreenTable(Allocation table) {
        greenTable = table;
    }

    public synchronized void setBlueTable(Allocation table) {
        blueTable = table;
    }

    /**
     * Unbinds the tables; the allocations belong to the filter and are not destroyed here.
     */
    public synchronized void destroy() {
        redTable = null;
        greenTable = null;
        blueTable = null;
    }
}
