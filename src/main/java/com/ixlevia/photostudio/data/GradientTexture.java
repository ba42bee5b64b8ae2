/*
 * Describes a gradient thumbnail item with an id, a fixed pack id of 99 and a GradientEnum.
 * getBitmap decodes from the file path when one is set; otherwise it falls back to a shared 10 MB
 * disk cache keyed by the id string. Equality uses only the id and the pack id.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;
import com.ixlevia.photostudio.utils.DiskBitmapCache;

import java.io.File;

public class GradientTexture implements CacheableItem {
    private static DiskBitmapCache bitmapCache;

    static {
        File cacheDir = DiskBitmapCache.getCacheFile(ServiceLocator.getContext(), "gradient_tex_thumbnails");
        bitmapCache = DiskBitmapCache.create(ServiceLocator.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    private int id;
    private int packId;
    private String path;
    private GradientEnum gradient;

    public GradientTexture(int id, GradientEnum gradientType) {
        this.id = id;
        // This is always 99, so for instances built here the pack part of equals and hashCode
        // never varies.
        this.packId = 99;
        this.gradient = gradientType;
        // The field is still null at this point, so this call leaves the path null. A path is only
        // set by a later setPath call.
        setPath(path);
    }

    public static Bitmap getCachedBitmap(String key) {
        if (bitmapCache != null) {
            return bitmapCache.get(key);
        }
        return null;
    }

    public static void putToCache(String key, Bitmap bitmap) {
        if (bitmapCache != null && !bitmapCache.contains(key)) {
            bitmapCache.put(key, bitmap);
        }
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
        if (path != null) {
            // Decodes the file again on every call. While a path is set, the disk cache is not
            // consulted.
            return BitmapFactory.decodeFile(path);
        }
        return getCachedBitmap(String.valueOf(id));
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int getItemId() {
        return id;
    }

    @Override
    public int getVariant() {
        return packId;
    }

    @Override
    public void unfavorite() {
        // empty body is OK here
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;

        GradientTexture other = (GradientTexture) o;

        // The gradient and path are ignored, so two textures with the same id but different
        // gradients are equal.
        return id == other.id && packId == other.packId;
    }

    public GradientEnum getGradient() {
        return gradient;
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;
        result = prime * result + id;
        result = prime * result + packId;
        // For example, id 4 and pack 99 give (31 + 4) * 31 + 99 = 1184.
        return result;
    }

    @Override
    public String toString() {
        return "GradientTexture [id=" + id + ", pack=" + packId + ", path=" + path + "]";
    }
}
