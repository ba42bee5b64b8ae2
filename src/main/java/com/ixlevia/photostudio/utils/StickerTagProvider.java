/*
 * Builds a fixed table of tags in the constructor: each tag name maps to a title string resource
 * and to an array of pack ids. LinkedHashMap keeps the order of the add calls, so getNames lists
 * tags in that order. A pack id may appear under several tags; 40 is under both romantic and
 * summer.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.resources.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sticker tags the packs screens show: each tag's title and the sticker packs it groups.
 */
public class StickerTagProvider implements PackNameProvider {
    private final Map<String, Integer> titles = new LinkedHashMap<>();
    private final Map<String, int[]> packIndexes = new LinkedHashMap<>();

    public StickerTagProvider() {
        add("romantic", R.string.romantic, 25, 40, 78, 90, 157, 192);
        add("new_year", R.string.new_year, 21, 125, 131, 132, 217, 218, 219, 220);
        add("halloween", R.string.halloween, 81, 115);
        add("summer", R.string.summer, 40, 101, 106, 107);
        add("smiles", R.string.amazing_smiles_name, 12, 66, 77, 198, 207);
        add("animals", R.string.animals, 80, 126);
        add("music", R.string.music_decor, 191, 204);
    }

    /**
     * A repeated name would overwrite both entries but keep its original position.
     */
    private void add(String name, int titleRes, int... packIds) {
        titles.put(name, titleRes);
        packIndexes.put(name, packIds);
    }

    public Map<String, int[]> getPackIndexes() {
        // Returns the live map and arrays, so a caller's changes alter the table itself.
        return packIndexes;
    }

    @Override
    public List<String> getNames() {
        return new ArrayList<>(titles.keySet());
    }

    @Override
    public int getIndex(String name) {
        // Unknown names give 0 rather than a resource id.
        return titles.containsKey(name) ? titles.get(name) : 0;
    }
}
