/*
 * A lazily created singleton that reads per-clipart values from ClipartPackManager. The
 * constructor records the instance itself, so the first call creates it and later calls reuse it.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Clipart;

public class ClipartAttributes {

    protected static ClipartAttributes instance;

    protected ClipartAttributes() {
        instance = this;
    }

    public static ClipartAttributes getInstance() {
        return instance == null ? new ClipartAttributes() : instance;
    }

    public int getClipartValue(int opId, int what) {
        int res = 0;

        // Only selector 4 is handled and returns the clipart's variant; any other selector, or an
        // unknown id, gives 0.
        if (what == 4) {
            Clipart op = ClipartPackManager.getInstance().getClipart(opId);
            if (op != null) {
                res = op.getVariant();
            }
        }
        return res;
    }
}
