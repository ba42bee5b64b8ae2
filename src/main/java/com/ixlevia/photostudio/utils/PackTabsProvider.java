/*
 * Lazily created singleton supplying tab titles for content packs; the constructor itself stores
 * the new instance, so getInstance only has to call it once.
 */
package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.support.v4.app.Fragment;

import com.ixlevia.resources.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class PackTabsProvider {
    private static PackTabsProvider instance;

    PackTabsProvider() {
        instance = this;
    }

    public static PackTabsProvider getInstance() {
        if (instance == null) {
            new PackTabsProvider();
        }
        return instance;
    }

    public Fragment createFragment(boolean select) {
        return null;
    }

    /**
     * LinkedHashMap keeps insertion order, so the tabs come out keyed 9, 10, 7, 8 in that order,
     * each with a localized title.
     */
    public Map<Integer, String> getPackTitles(Resources res) {
        Map<Integer, String> titles = new LinkedHashMap<>();
        titles.put(9, res.getString(R.string.stickers));
        titles.put(10, res.getString(R.string.font));
        titles.put(7, res.getString(R.string.texture));
        titles.put(8, res.getString(R.string.backgrounds_pack));
        return titles;
    }
}
