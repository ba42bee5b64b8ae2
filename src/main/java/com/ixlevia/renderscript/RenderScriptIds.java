/*
 * Groups integer resource identifiers used to load RenderScript kernels; apply and mono are
 * assigned in a static initializer, the others inline.
 */
package com.ixlevia.renderscript;

public final class RenderScriptIds {
    public static final class FilterResIds {
        public static final int mono;
        public static final int apply;
        public static final int yuv2gradient = 2131558874;
        public static final int yuv2gray = 2131558875;
        public static final int anitaliasing = 2131558400;
        public static final int hdr_merge = 2131558501;

        static {
            apply = 2131558401;
            mono = 2131558502;
        }
    }
}
