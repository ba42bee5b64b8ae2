/*
 * Holds references to bitmaps in a list guarded by the store's monitor, so put and clear can be
 * called from different threads. clear only drops the references; it does not recycle the bitmaps.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the bitmaps loaded for the current photo until the photo is replaced.
 */
public class BitmapStore {
    private final List<Bitmap> bitmaps = new ArrayList<>();

    public synchronized void put(Bitmap bitmap) {
        bitmaps.add(bitmap);
    }

    public synchronized void clear() {
        bitmaps.clear();
    }
}
