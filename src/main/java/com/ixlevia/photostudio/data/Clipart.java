/*
 * Describes a sticker item whose preview thumbnails live in one disk bitmap cache shared by every
 * instance. Entries in that cache are keyed by the decimal string of the item id. The static block
 * builds the cache when the class first loads, and every cache helper checks it for null first, so
 * with no cache the helpers do nothing or return null. Favorite state is stored in the resource
 * loader under a key built from the id, and marking or unmarking a favorite also updates
 * ClipartCache.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.ClipartCache;
import com.ixlevia.photostudio.utils.DiskBitmapCache;
import com.ixlevia.photostudio.utils.FileIOTools;

import java.io.File;

public class Clipart implements CacheableItem {

    private static DiskBitmapCache bitmapCache;

    static {
        File cacheDir = DiskBitmapCache.getCacheFile(ServiceLocator.getContext(), "stickers_preview_v6");
        // The size limit is 15 * 1024 * 1024 = 15,728,640 bytes.
        bitmapCache = DiskBitmapCache.create(ServiceLocator.getContext(), cacheDir, 15 * 1024 * 1024);
    }

    private int id;
    private int packId;
    private String uri;
    private String path;
    private boolean png;
    private int flags;
    /**
     * Returned by getVariant. The pack-based constructor always sets it to 0.
     */
    private int uniqueId;

    public Clipart(int id, int packId, String uri, int flags) {
        this.id = id;
        uniqueId = 0;
        this.packId = packId;
        this.uri = uri;
        path = null;
        this.flags = flags;
    }

    public Clipart(int id, String path, String uri, int uniqueId, int flags) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.packId = 0;
        this.uri = uri;
        this.flags = flags;
        // Goes through setPath so that the png flag is derived from the path. For example,
        // "a/b.png" gives true and a null path gives false.
        setPath(path);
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
        // An existing key is never overwritten, so the first bitmap stored for an id stays until
        // removeFromCache drops it.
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

    public void setPng(boolean isPng) {
        png = isPng;
    }

    @Override
    public boolean isCached() {
        // Only the id forms the key, so two instances with the same id but different uniqueId
        // values share one cache entry.
        return bitmapCache != null && bitmapCache.contains(String.valueOf(id));
    }

    @Override
    public Bitmap getBitmap() {
        return getCachedBitmap(String.valueOf(id));
    }

    public void setPath(String path) {
        this.path = path;
        png = (path != null && path.endsWith("png"));
    }

    @Override
    public int getItemId() {
        return id;
    }

    @Override
    public int getVariant() {
        return uniqueId;
    }

    @Override
    public void unfavorite() {
        // Writes "0" rather than deleting the key. isFavorite reads this same key.
        ServiceLocator.getResourceLoader().putString("FAVORITE_STICKER" + getItemId(), "0");
        ClipartCache.getInstance().remove(this);
    }

    public int getPackId() {
        return packId;
    }

    public String getFullPath() {
        // Ids from 110000 to 110099 inclusive return the stored path unchanged. Every other id
        // gets the app data directory prepended, so id 5 with path "/a.png" gives dataDir +
        // "/a.png".
        if (id >= 110000 && id <= 110099) {
            return path;
        } else {
            try {
                String base = FileIOTools.getDataDir(ServiceLocator.getContext());
                return base + path;
            }
            catch (Exception ex) {
                // If the data directory lookup throws, the result is an empty string rather than
                // null.
                return "";
            }
        }
    }

    public String getRawPath() {
        return path;
    }

    public boolean isPng() {
        return png;
    }

    public void markFavorite() {
        ServiceLocator.getResourceLoader().putString("FAVORITE_STICKER" + getItemId(), "1");
        ClipartCache.getInstance().add(this);
    }

    public boolean isFavorite() {
        return ServiceLocator.getResourceLoader().getBool("FAVORITE_STICKER" + getItemId(), "");
    }
}
