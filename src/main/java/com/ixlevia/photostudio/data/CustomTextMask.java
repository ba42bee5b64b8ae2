/*
 * Describes a text mask item: an id plus optional text, with thumbnails in one shared 10 MB disk
 * cache keyed by the id string. A thumbnail is stored only when the USE_CACHE2 flag is true or the
 * id belongs to a user mask. Masks have no favorite state, and the variant is always 0.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.DiskBitmapCache;
import com.ixlevia.photostudio.utils.TextMaskStorage;

import java.io.File;

public class CustomTextMask implements CacheableItem {
    private static DiskBitmapCache bitmapCache;

    static {
        File cacheDir = DiskBitmapCache.getCacheFile(ServiceLocator.getContext(), "custom_text_masks_thumbs", true);
        // The size limit is 10 * 1024 * 1024 = 10,485,760 bytes.
        bitmapCache = DiskBitmapCache.create(ServiceLocator.getContext(), cacheDir, 10 * 1024 * 1024, true);
    }

    private int id;
    private String text;

    public CustomTextMask(int id) {
        this.id = id;
    }

    public CustomTextMask(int id, String text) {
        this(id);
        this.text = text;
    }

    public static Bitmap getCachedBitmap(String key) {
        if (bitmapCache != null) {
            return bitmapCache.get(key);
        }
        return null;
    }

    public static void removeFromCache(int key) {
        if (bitmapCache != null) {
            bitmapCache.remove(String.valueOf(key));
        }
    }

    public static void putToCache(String key, Bitmap bitmap) {
        // The conditions are checked left to right. Integer.valueOf parses the key only when
        // USE_CACHE2 is false, and a non-numeric key then throws NumberFormatException.
        // cacheBitmap always passes a numeric id string.
        if (bitmapCache != null && !bitmapCache.contains(key) && (ServiceLocator.getResourceLoader().isCachedTrue("USE_CACHE2") || TextMaskStorage.isUserMask(Integer.valueOf(key)))) {
            bitmapCache.put(key, bitmap);
        }
    }

    /**
     * Hands out the shared cache instance itself, so callers can work on it beyond these helpers.
     */
    public static DiskBitmapCache getCache() {
        return bitmapCache;
    }

    @Override
    public void cacheBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            putToCache(String.valueOf(id), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return bitmapCache != null && bitmapCache.contains(String.valueOf(id));
    }

    @Override
    public Bitmap getBitmap() {
        return getCachedBitmap(String.valueOf(id));
    }


    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int getItemId() {
        return id;
    }

    @Override
    public int getVariant() {
        return 0;
    }

    @Override
    public void unfavorite() {
    }

    public String getText() {
        return text;
    }

}
