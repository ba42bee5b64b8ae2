/*
 * Describes a text mask by id and tiled flag and keeps its thumbnail in a static disk cache under
 * "text_masks_thumbs". cacheBitmap, isCached and getBitmap all turn the id into its decimal
 * string, so mask 7 uses the key "7".
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.DiskBitmapCache;

import java.io.File;

/**
 * Cached thumbnail for a text mask, keyed by mask id alone. Tiled and plain masks with the
 * same id share one cache entry.
 */
public class TextMask implements CacheableItem {
    private int maskId;
    private boolean tiled;

    private static DiskBitmapCache textMaskCache;

    static {
        File cacheDir = DiskBitmapCache.getCacheFile(ServiceLocator.getContext(), "text_masks_thumbs");
        // Built once when the class loads, so the ServiceLocator context has to be ready before
        // TextMask is first referenced; if the cache comes back null, every load returns null and
        // every store is skipped.
        textMaskCache = DiskBitmapCache.create(ServiceLocator.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    public TextMask(int maskId, boolean tiled) {
        this.maskId = maskId;
        this.tiled = tiled;
    }

    public static Bitmap loadBitmap(final String hash) {
        if (textMaskCache != null) {
            return textMaskCache.get(hash);
        }

        return null;
    }

    public static void storeBitmap(String hash, Bitmap bitmap) {
        if (textMaskCache != null && !textMaskCache.contains(hash)) {
            textMaskCache.put(hash, bitmap);
        }
    }

    @Override
    public void cacheBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            storeBitmap(String.valueOf(maskId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return (textMaskCache != null) && (textMaskCache.contains(String.valueOf(maskId)));
    }

    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(maskId));
    }

    @Override
    public int getItemId() {
        return maskId;
    }

    @Override
    public int getVariant() {
        // Always 0, whatever the tiled flag is.
        return 0;
    }

    @Override
    public void unfavorite() {
    }

    public boolean isTiled() {
        return tiled;
    }
}
