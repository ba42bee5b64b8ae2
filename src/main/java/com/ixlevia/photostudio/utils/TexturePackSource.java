/*
 * Supplies TextureManager with pack ids, id ranges, free and installed checks, and the drawable
 * name format.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.util.Pair;

import java.util.Map;

public interface TexturePackSource {
    int[] getPackIds();
    int getDrawableRes(int id);
    int getMaxId();
    boolean isPackInstalled(int id);
    boolean isPackFree(int id);
    Map<Integer, Pair<Integer, Integer>> getPackRanges();

    String getResourceNameFormat(Context context);
}
