/*
 * Contract for items whose preview bitmap sits in a disk cache, identified by an item id and a
 * variant.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

public interface CacheableItem {

    public void cacheBitmap(Bitmap bitmap);

    public boolean isCached();

    public Bitmap getBitmap();

    public int getItemId();

    public int getVariant();

    public void unfavorite();
}
