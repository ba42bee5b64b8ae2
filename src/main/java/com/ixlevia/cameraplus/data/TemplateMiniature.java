/*
 * Ties a template id to a thumbnail bitmap in a disk cache shared by every instance and keyed by
 * the id as a string. As written, loadBitmap returns null and saveBitmap does nothing, so
 * getBitmap yields null and isCached reports false.
 */
package com.ixlevia.cameraplus.data;

import android.graphics.Bitmap;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.utils.DiskBitmapCache;

import java.io.File;

public class TemplateMiniature implements CacheableItem {
    private static DiskBitmapCache cache;
    private int templateId;

    static {
        // This block runs once, the first time the class is used, and calls
        // CameraApplication.getInstance(), so that first use has to come after the application
        // instance is available.
        File cacheDir = DiskBitmapCache.getCacheFile(CameraApplication.getInstance(), "template_thumbs");
        cache = DiskBitmapCache.create(CameraApplication.getInstance(), cacheDir, 10485760L);
    }

    public TemplateMiniature(int idx) {
        templateId = idx;
    }

    @Override
    public void cacheBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, so nothing is handed to saveBitmap for it.
        if (bitmap != null) {
            saveBitmap(String.valueOf(templateId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(templateId));
    }

    public static Bitmap loadBitmap(String key)  {
    	return null;
    }

    public static void saveBitmap(String formatKey, Bitmap bitmap) {
    }

    @Override
    public int getItemId() {
        return templateId;
    }

    @Override
    public int getVariant() {
        return 0;
    }

    @Override
    public void unfavorite() {
    }
}
