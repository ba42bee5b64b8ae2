/*
 * Abstract base for the sources that load a pack's items into a section. Subclasses report whether
 * loading is done and whether an item at a given index is available.
 */
package com.ixlevia.photostudio.sources;

import com.ixlevia.photostudio.data.Pack;

public abstract class SectionSource {

    /**
     * These titles are public, static and not final, so reassigning one changes it for every user
     * of the class.
     */
    public static String effectsTitle = "Effects";
    public static String stickersTitle = "Stickers";
    public static String framesTitle = "Frames";
    public static String texturesTitle = "Textures";
    public static String fontsTitle = "Fonts";

    public interface ResultListener<T> {
        /**
         * Delivers two int values, a success flag and typed result data in one call.
         */
        void onResult(int first, int second, boolean isSuccessful, T data);
    }

    public abstract void loadItems(Pack pack);
    public abstract boolean isLoaded();
    public abstract boolean isAvailable(int index);
}
