/*
 * Implements ClipartSource with no content: every list and map returned is a new empty collection,
 * the count is zero and each pack flag is false.
 */
package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.data.Clipart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmptyItemProvider implements ClipartSource {

    @Override
    public List<Integer> getClipartIds() {
        return new ArrayList<Integer>();
    }

    @Override
    public boolean isSvg(int index) {
        // Because getCount is 0, this is false for any index of zero or more and true only for a
        // negative one.
        return index < getCount();
    }

    @Override
    public List<Clipart> getCustomCliparts() {
        return new ArrayList<Clipart>();
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getPackRanges() {
        return new LinkedHashMap<>();
    }

    @Override
    public boolean isNew(int packId) {
        return false;
    }

    @Override
    public boolean isColored(int packId) {
        return false;
    }

    @Override
    public boolean isPurchased(int packId) {
        return false;
    }

    @Override
    public boolean isFavorite(int packId) {
        return false;
    }

    @Override
    public int getCount() {
        return 0;
    }

}
