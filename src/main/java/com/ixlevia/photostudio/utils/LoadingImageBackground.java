package com.ixlevia.photostudio.utils;

import com.ixlevia.resources.StringResources.ColorResources;

/**
 * Preload background choices, each tied to a color resource id.
 */
public enum LoadingImageBackground {
    GREEN(ColorResources.preload_bg_green),
    VIOLET(ColorResources.preload_bg_violet),
    BLUE(ColorResources.preload_bg_blue),
    BROWN(ColorResources.preload_bg_brown),
    HACKY(ColorResources.preload_bg_hacky);

    /**
     * Cached so callers can index or pick from the constants without building a new array from
     * values() each time.
     */
    public static final LoadingImageBackground[] ALL = values();

    private int mDrawableId;

    LoadingImageBackground(int id) {
        mDrawableId = id;
    }

    public int getDrawableId() {
        return mDrawableId;
    }
}
