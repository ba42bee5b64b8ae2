/*
 * Lists the available text masks by probing raw resources named text_mask_00 to text_mask_15, with
 * a "_tile" variant as fallback. The single instance probes once when created and stores masks by
 * id in insertion order. Callers look masks up by id or get them sorted by id, and the static
 * getMaskResId repeats the same name lookup for one id.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.TextMask;
import com.ixlevia.photostudio.data.CacheableItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class TextMaskManager {
    private static TextMaskManager instance;
    private Map<Integer, TextMask> textMasks = new LinkedHashMap<Integer, TextMask>();

    private TextMaskManager() {
        init();
    }

    public static TextMaskManager getInstance() {
        if (instance == null) {
            instance = new TextMaskManager();
        }
        return instance;
    }

    public TextMask getMask(int id) {
        return textMasks.get(id);
    }

    /**
     * The first mask stored for an id wins, and later ones are ignored.
     */
    protected void addMask(TextMask textMask) {
        int id = textMask.getItemId();
        if (!textMasks.containsKey(id)) {
            textMasks.put(id, textMask);
        }
    }

    /**
     * Sorts ascending by item id. Subtraction is fine at these small ids.
     */
    public Vector<CacheableItem> getSortedMasks() {
        Comparator groupsComparator = new Comparator<CacheableItem>() {
            public int compareById(CacheableItem lhs, CacheableItem rhs) {
                return lhs.getItemId() - rhs.getItemId();
            }

            @Override
            public int compare(CacheableItem lhs, CacheableItem rhs) {
                return compareById(lhs, rhs);
            }
        };
        Vector<CacheableItem> v = new Vector<CacheableItem>();
        for (TextMask item : textMasks.values()) {
            v.addElement(item);
        }
        Collections.sort(v, groupsComparator);
        return v;
    }

    protected void init() {
        loadMasks();
    }

    private void loadMasks() {
        TextMask textMask;
        final int lastMaskId = 15;
        final String type = "raw";
        final String format_mask = "text_mask_%1$02d";
        final String format_mask_tile = "text_mask_%1$02d_tile";
        // Mask 0 is always added, even without a resource. For i > 0 with no plain resource, for
        // example 3, it tries "text_mask_03_tile", marks the mask as tiled, and skips it if that
        // is also missing.
        for (int i = 0; i <= lastMaskId; i++) {
            boolean tile = false;
            int maskResId = AppFeatures.getResourceId(String.format(Locale.US, format_mask, i), type);
            if (i > 0 && maskResId == 0) {
                maskResId = AppFeatures.getResourceId(String.format(Locale.US, format_mask_tile, i), type);
                if (maskResId == 0) {
                    continue;
                }
                tile = true;
            }
            textMask = new TextMask(i, tile);
            addMask(textMask);
        }
    }


    /**
     * Returns 0 if neither name exists. The tile flag is not reported.
     */
    public static int getMaskResId(int id) {
        final String type = "raw";
        final String format_mask = "text_mask_%1$02d";
        final String format_mask_tile = "text_mask_%1$02d_tile";
        int res = AppFeatures.getResourceId(String.format(Locale.US, format_mask, id), type);
        if (res == 0) {
            res = AppFeatures.getResourceId(String.format(Locale.US, format_mask_tile, id), type);
        }
        return res;
    }
}
