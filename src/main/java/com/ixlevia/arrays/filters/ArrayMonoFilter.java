package com.ixlevia.arrays.filters;

/**
 * A grey filter: the pixel's luma goes through the tables, which tone the grey picture.
 */
public class ArrayMonoFilter extends ArrayFilter {

    public ArrayMonoFilter(int id, int[] params) {
        super(id, params);
    }

    @Override
    public boolean isLumaLookup() {
        return true;
    }
}
