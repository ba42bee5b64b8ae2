/*
 * Implements TexturePackSource with a single pack, id 0, that has no ranges, is neither free nor
 * installed, and maps every texture id to resource 0.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmptyTextureProvider implements TexturePackSource {

    @Override
    public String getResourceNameFormat(Context context) {
        // The format yields "<package>:drawable/tex" followed by the first format argument, e.g.
        // tex7 for 7.
        return context.getPackageName() + ":drawable/tex%1$s";
    }

    @Override
    public int[] getPackIds() {
        return new int[] {0};
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getPackRanges() {
        return new LinkedHashMap<>();
    }

    @Override
    public boolean isPackFree(int packId) {
        return false;
    }

    @Override
    public boolean isPackInstalled(int packId) {
        return false;
    }

    @Override
    public int getMaxId() {
        return 0;
    }

    @Override
    public int getDrawableRes(int texId) {
        return 0;
    }
}
