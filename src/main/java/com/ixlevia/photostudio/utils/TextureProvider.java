/*
 * Fixed texture catalog. Packs 30 to 38 are bundled and map to drawables tex30 to tex38. Other
 * pack ids map to pairs of bounds in a hard-coded table. getDrawableRes binary-searches the sorted
 * pack id array and uses the found index in the parallel resource array.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.util.Pair;

import com.bestselfie.camerahd.filter.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class TextureProvider implements TexturePackSource {

    @Override
    public String getResourceNameFormat(Context context) {
        // The caller fills %1$s, so "30" gives the package name followed by ":drawable/tex30".
        return context.getPackageName() + ":drawable/tex%1$s";
    }

    @Override
    public boolean isPackFree(int packId) {
        // Both bounds are inclusive; 235 to 281 is the same span listed for pack 22 in
        // getPackRanges.
        return (packId >= 30 && packId <= 38) || (packId >= 235 && packId <= 281);
    }

    @Override
    public int[] getPackIds() {
        // Must stay sorted ascending and index-aligned with getTextureResIds, because
        // getDrawableRes uses binarySearch and reuses the index.
        return new int[] { 30, 31, 32, 33, 34, 35, 36, 37, 38 };
    }

    @Override
    public boolean isPackInstalled(int position) {
        // Any position from 0 to 38 inclusive counts as installed.
        int minId = 0;
        int maxId = 38;
        return position >= minId && position <= maxId;
    }

    public int[] getTextureResIds() {
        return new int[] { R.drawable.tex30, R.drawable.tex31, R.drawable.tex32, R.drawable.tex33, R.drawable.tex34,
                R.drawable.tex35, R.drawable.tex36, R.drawable.tex37, R.drawable.tex38 };
    }

    @Override
    public int getDrawableRes(int position) {
        // Example: 33 gives index 3 and so tex33; 39 gives a negative index and the result -1.
        int index = Arrays.binarySearch(getPackIds(), position);
        return (index > -1) ? getTextureResIds()[index] : -1;
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getPackRanges() {
        // A new map is built on each call. LinkedHashMap keeps insertion order, so pack 22
        // iterates after 61 even though its bounds fall between those of packs 20 and 26.
        Map<Integer, Pair<Integer, Integer>> packRanges = new LinkedHashMap<Integer, Pair<Integer, Integer>>();
        packRanges.put(15, Pair.create(119, 169));
        packRanges.put(20, Pair.create(171, 234));
        packRanges.put(26, Pair.create(282, 349));
        packRanges.put(27, Pair.create(350, 392));
        packRanges.put(29, Pair.create(394, 436));
        packRanges.put(60, Pair.create(719, 756));
        packRanges.put(61, Pair.create(757, 788));
        packRanges.put(22, Pair.create(235, 281));
        packRanges.put(37, Pair.create(437, 446));
        packRanges.put(41, Pair.create(447, 460));
        packRanges.put(44, Pair.create(461, 559));
        packRanges.put(46, Pair.create(560, 572));
        packRanges.put(47, Pair.create(573, 589));
        packRanges.put(51, Pair.create(590, 605));
        packRanges.put(54, Pair.create(606, 718));
        packRanges.put(70, Pair.create(789, 804));
        packRanges.put(73, Pair.create(805, 825));
        packRanges.put(83, Pair.create(826, 845));
        packRanges.put(94, Pair.create(846, 864));
        packRanges.put(99, Pair.create(865, 887));
        packRanges.put(102, Pair.create(888, 912));
        packRanges.put(109, Pair.create(913, 923));
        packRanges.put(122, Pair.create(924, 942));
        packRanges.put(166, Pair.create(943, 968));
        packRanges.put(184, Pair.create(969, 1002));
        packRanges.put(190, Pair.create(1003, 1023));
        packRanges.put(193, Pair.create(1024, 1064));
        return packRanges;
    }

    @Override
    public int getMaxId() {
        // Matches the highest id in getPackIds and the upper bound in isPackInstalled.
        return 38;
    }
}
