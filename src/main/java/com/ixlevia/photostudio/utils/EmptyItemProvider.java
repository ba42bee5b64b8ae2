package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.data.Clipart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Null-object provider: no ids, no cliparts, every pack check false.
 */
public class EmptyItemProvider implements multiColorActive {

    @Override
    public List<Integer> getIds() {
        return new ArrayList<Integer>();
    }

    @Override
    public boolean isIndexValid(int index) {
        // With count 0, any non-negative index is invalid but negative indexes pass.
        return index < getCount();
    }

    @Override
    public List<Clipart> getCliparts() {
        return new ArrayList<Clipart>();
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getPositionMap() {
        return new LinkedHashMap<>();
    }

    @Override
    public boolean isAvailable(int packId) {
        return false;
    }

    @Override
    public boolean isInstalled(int packId) {
        return false;
    }

    @Override
    public boolean isPurchasable(int packId) {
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
