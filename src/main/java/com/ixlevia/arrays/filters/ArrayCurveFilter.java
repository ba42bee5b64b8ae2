package com.ixlevia.arrays.filters;

/**
 * A colour curve filter: each channel goes through its own table.
 */
public class ArrayCurveFilter extends ArrayFilter {

    public ArrayCurveFilter(int id, int[] params) {
        super(id, params);
    }

    @Override
    public boolean isLumaLookup() {
        return false;
    }
}
