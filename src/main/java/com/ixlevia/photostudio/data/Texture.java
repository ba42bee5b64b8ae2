/*
 * Describes a texture by id, pack id, optional file path and archive, a big flag and a last-used
 * time, and keeps thumbnails in a static disk cache. getBitmap reads the cache for textures
 * without a path and for purchased-range or custom ones, and otherwise decodes the file through
 * FileIOTools. storeBitmap writes only when a stored flag allows it or the id is a custom texture.
 * Equality and hashing use only the texture id and the pack id.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.DiskBitmapCache;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.TextureManager;

import java.io.File;
import java.io.InputStream;

public class Texture implements CacheableItem {
    private int textureId;
    private int packId;
    private String path;
    private String archive;
    private long lastUsed;
    private boolean big;

    private static DiskBitmapCache textureCache;

    static {
        // An existing "tex_thumbnails2" directory is deleted before the "tex_thumbnails3" cache is
        // created; any exception here is swallowed, so class loading goes on.
        try {
            File f = DiskBitmapCache.getCacheFile(ServiceLocator.getContext(), "tex_thumbnails2");
            if (f != null && f.exists()) {
                FileIOTools.deleteRecursive(f);
            }
        } catch (Exception ex) {}

        File cacheDir = DiskBitmapCache.getCacheFile(ServiceLocator.getContext(), "tex_thumbnails3");
        textureCache = DiskBitmapCache.create(ServiceLocator.getContext(), cacheDir, 10 * 1024 * 1024, true);
    }

    public Texture(int textureId, int packId, boolean big) {
        this.textureId = textureId;
        this.packId = packId;
        this.big = big;
    }

    public Texture(int textureId, String path, int packId) {
        this.textureId = textureId;
        this.packId = packId;
        this.path = path;
    }

    public Texture(int textureId, int packId) {
        this(textureId, packId, false);
    }

    public Texture(int textureId, String path) {
        this.textureId = textureId;
        this.packId = 99;
        setPath(path);
    }

    public static Bitmap loadBitmap(final String hash) {
        if (textureCache != null) {
            return textureCache.get(hash);
        }

        return null;
    }

    public static void removeBitmap(int textureId) {
        if (textureCache != null) {
            // Uses the same decimal-id key as cacheBitmap, so it drops exactly the entry that
            // cacheBitmap wrote.
            textureCache.remove(String.valueOf(textureId));
        }
    }

    public static void storeBitmap(String hash, Bitmap bitmap) {
        if (textureCache != null && !textureCache.contains(hash)) {
            // The flag is checked first, so the hash is parsed only when USE_CACHE2 is not set; in
            // that case the hash has to be a decimal int, or parseInt throws
            // NumberFormatException.
            if (ServiceLocator.getResourceLoader().isCachedTrue("USE_CACHE2") || TextureManager.isCustomTexture(Integer.parseInt(hash))) {
                textureCache.put(hash, bitmap);
            }
        }
    }

    public static DiskBitmapCache getCache() {
        return textureCache;
    }

    @Override
    public void cacheBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            storeBitmap(String.valueOf(textureId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return (textureCache != null) && (textureCache.contains(String.valueOf(textureId)));
    }

    @Override
    public Bitmap getBitmap() {
        if (path != null || archive != null) {
            // Purchased-range and custom textures come from the disk cache even when a path is
            // set, not from the file.
            if (TextureManager.isInPurchasedPackRange(textureId) || TextureManager.isCustomTexture(textureId)) {
                return loadBitmap(String.valueOf(textureId));
            }

            InputStream is = FileIOTools.openStream(ServiceLocator.getContext(), path, archive);
            if (is != null) {
                try {
                    // The finally block closes the stream whether decodeStream returns a bitmap,
                    // returns null for data it cannot decode, or throws.
                    return BitmapFactory.decodeStream(is);
                } finally {
                    FileIOTools.close(is);
                }
            } else {
                FileIOTools.close(is);
                return null;
            }
        }

        return loadBitmap(String.valueOf(textureId));
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int getItemId() {
        return textureId;
    }

    @Override
    public int getVariant() {
        return packId;
    }

    @Override
    public void unfavorite() {
        // Unfavoriting stores the string "0" in the resource loader under FAVORITE_TEXTURE_BG plus
        // the id; for example, texture 12 writes FAVORITE_TEXTURE_BG:12.
        ServiceLocator.getResourceLoader().putString("FAVORITE_TEXTURE_BG:" + getItemId(), "0");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // Comparing classes instead of using instanceof means a subclass instance never equals a
        // plain Texture; path, archive, big and lastUsed are ignored.
        if (getClass() != o.getClass()) {
            return false;
        }

        Texture other = (Texture) o;
        return textureId == other.textureId && packId == other.packId;
    }

    public boolean hasPath() {
        return this.path != null;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        // Uses the same fields as equals, so equal textures hash alike: id 5 in pack 2 gives (31 +
        // 5) * 31 + 2 = 1118.
        int result = prime + textureId;
        prime = 31;
        result = prime * result + packId;

        return result;
    }

    public String getArchive() {
        return archive;
    }

    public boolean isBig() {
        return big;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void touch() {
        // Stores wall-clock milliseconds, so lastUsed stays 0 until touch is first called.
        lastUsed = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "Texture [id=" + textureId + ", pack=" + packId +", " + "path=" + path + ", big=" + big + "]";
    }
}
