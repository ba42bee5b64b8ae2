package com.ixlevia.arrays.filters;

/**
 * A colour (gradient map) filter: the pixel's luma picks an entry of the 256-entry gradient of
 * packed colours, adjusted by the tune values.
 */
public class ArrayGradientFilter extends ArrayFilter {
    private final int[] gradient;

    public ArrayGradientFilter(int id, int[] params, int[] gradient) {
        super(id, params);
        this.gradient = gradient;
    }

    /**
     * The gradient is split into the tables first; the curve routine keeps it for the colour ids
     * and applies the tune values on top.
     */
    @Override
    public void fillTables(int[] red, int[] green, int[] blue) {
        for (int i = 0; i < 256; i++) {
            red[i] = (gradient[i] >> 16) & 0xff;
            green[i] = (gradient[i] >> 8) & 0xff;
            blue[i] = gradient[i] & 0xff;
        }
        super.fillTables(red, green, blue);
    }

    @Override
    public boolean isLumaLookup() {
        return true;
    }
}
