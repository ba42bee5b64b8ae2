package com.ixlevia.script;

import android.content.res.Resources;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * A ScriptC wrapper that only prepares element types. It binds no variables.
 */
public class ElementScript extends ScriptC {
    private Element allocationElement;
    private Element scriptElement;
    private Element u8x4Element;

    /**
     * The resource id must point to the compiled script. The elements are created against the same
     * RenderScript context.
     */
    public ElementScript(RenderScript rs, Resources resources, int resId) {
        super(rs, resources, resId);
        this.allocationElement = Element.ALLOCATION(rs);
        this.scriptElement = Element.SCRIPT(rs);
        this.u8x4Element = Element.U8_4(rs);
    }
}
