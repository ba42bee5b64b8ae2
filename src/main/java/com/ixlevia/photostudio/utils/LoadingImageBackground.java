/*
 * Enumerates preload background colors, each holding a color resource id returned by
 * getDrawableId; ALL caches values() so callers avoid building a fresh array per call.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.resources.R;

public enum LoadingImageBackground {
    GREEN(R.color.preload_bg_green),
    VIOLET(R.color.preload_bg_violet),
    BLUE(R.color.preload_bg_blue),
    BROWN(R.color.preload_bg_brown),
    HACKY(R.color.preload_bg_hacky);

    public static final LoadingImageBackground[] ALL = values();

    private int mDrawableId;

    LoadingImageBackground(int id) {
        mDrawableId = id;
    }

    public int getDrawableId() {
        return mDrawableId;
    }
}
