/*
 * Abstract contract for a font catalogue: lookup by id or name, listing and counting fonts overall
 * or by category, favourites, download state, and loading and reloading.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.CustomFont;

import java.util.List;
import java.util.Vector;

public abstract class FontManager {
    /**
     * A public, mutable static shared by all implementations and callers.
     */
    public static int defaultCount = 10;

    public abstract void addFavorite(int fontId);

    public abstract void removeFavorite(int fontId);

    public abstract CustomFont getFont(int id);

    public abstract CustomFont getFontByName(String name);

    public abstract boolean isDownloaded(int id);

    public abstract List<Integer> getFavoriteIds();

    public abstract Vector<CustomFont> getFontsByIds(int category, List<Integer> fontIds);

    public abstract Vector<CustomFont> getFontsByIds(List<Integer> fontIds);

    public abstract Vector<CustomFont> getFontsByCategory(int category);

    public abstract boolean isLoaded();

    public abstract void reload();

    public abstract Vector<CustomFont> getAllFonts();

    public abstract Vector<Integer> getFontIds(int category);

    public abstract int getFontCount();

    public abstract int getFontCountByCategory(int category);
}
