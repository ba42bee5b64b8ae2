/*
 * Maps pack names to arrays of pack ids, kept in insertion order. Listing names and mapping a name
 * to its index are passed to a replaceable PackNameProvider. setProvider swaps the provider and
 * merges new entries into the map.
 */
package com.ixlevia.photostudio.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PackRegistry {
    private Map<String, int[]> packIndexes;
    private PackNameProvider provider;

    private final static PackRegistry instance = new PackRegistry();

    private PackRegistry() {
        packIndexes = new LinkedHashMap<String, int[]>();
        provider = new EmptyStringProvider();
    }

    public static PackRegistry getInstance() {
        return instance;
    }

    public int getIndex(String packName) {
        return provider.getIndex(packName);
    }

    /**
     * Returns the first key in insertion order, or an empty string when the map is empty.
     */
    public String getFirstName() {
        for (String key : packIndexes.keySet()) {
            return key;
        }
        return "";
    }

    /**
     * Builds a new list on each call, which is empty for an unknown name.
     */
    public List<Integer> getPackIndexes(String packName) {
        int[] indexes = packIndexes.get(packName);
        List<Integer> result = new ArrayList<Integer>();
        if (indexes != null) {
            for (int index : indexes) {
                result.add(index);
            }
        }
        return result;
    }

    public List<String> getNames() {
        return provider.getNames();
    }

    /**
     * Sets where the tag names and titles come from, and each tag's pack ids.
     */
    public void setProvider(PackNameProvider provider, Map<String, int[]> packIndexes) {
        this.provider = provider;
        // putAll merges the new entries. An existing name keeps its position but takes the new
        // array, and names from earlier calls remain.
        this.packIndexes.putAll(packIndexes);
    }
}
