/*
 * Identifies a text editor template by id and style index and keeps its thumbnail in a static disk
 * cache under "txt_tmpl_thumbs". Lookups, writes and the cached check all use the decimal template
 * id as the key, so every style index of a template shares one thumbnail.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.DiskBitmapCache;

import java.io.File;

public class TextEditorTemplate implements CacheableItem {
    private int templateId;
    private int styleIndex;

    private static DiskBitmapCache templateCache;

    static {
        File cacheDir = DiskBitmapCache.getCacheFile(ServiceLocator.getContext(), "txt_tmpl_thumbs");
        templateCache = DiskBitmapCache.create(ServiceLocator.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    public static Bitmap loadBitmap(final String hash) {
        if (templateCache != null) {
            return templateCache.get(hash);
        }
        return null;
    }

    public static void storeBitmap(String hash, Bitmap bitmap) {
        // The write is skipped when the key already exists, so a thumbnail already on disk is kept
        // rather than replaced.
        if (templateCache != null && !templateCache.contains(hash)) {
            templateCache.put(hash, bitmap);
        }
    }

    public TextEditorTemplate(int templateId, int styleIndex) {
        this.templateId = templateId;
        this.styleIndex = styleIndex;
    }

    @Override
    public void cacheBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, so isCached stays false for an id that has never been stored.
        if (bitmap != null) {
            storeBitmap(String.valueOf(templateId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return (templateCache != null) && (templateCache.contains(String.valueOf(templateId)));
    }

    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(templateId));
    }

    @Override
    public int getItemId() {
        return templateId;
    }

    @Override
    public int getVariant() {
        return styleIndex;
    }

    @Override
    public void unfavorite() {
    }
}
