package com.ixlevia.script;

import android.content.res.Resources;
import android.renderscript.Element;
import android.renderscript.RenderScript;

/**
 * Stands for the mono kernel of the Rs filters, which only prepares element types and binds no
 * variables. Its compiled script (resource FilterResIds.mono) is not in the tree and cannot be
 * built here, so nothing is loaded from the resource id; the per-pixel work happens in
 * FilterScript.
 */
public class ElementScript {
    private Element allocationElement;
    private Element scriptElement;
    private Element u8x4Element;

    /**
     * The elements are created against the given RenderScript context.
     */
    public ElementScript(RenderScript rs, Resources resources, int resId) {
        this.allocationElement = Element.ALLOCATION(rs);
        this.scriptElement = Element.SCRIPT(rs);
        this.u8x4Element = Element.U8_4(rs);
    }

    public void destroy() {
        allocationElement = null;
        scriptElement = null;
        u8x4Element = null;
    }
}
