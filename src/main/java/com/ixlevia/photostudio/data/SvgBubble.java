/*
 * Describes a speech bubble shape by id, variant, size, corner radius and flip flag, and keeps its
 * rendered bitmap in a disk cache shared by every instance. Entries are keyed by the bubble id
 * alone, so two bubbles with the same id but a different size, variant or flip read and write the
 * same cached bitmap.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.DiskBitmapCache;

import java.io.File;

public class SvgBubble implements CacheableItem {

    private int bubbleId;
    private int variant;

    private int width;
    private int height;
    private int cornerRadius;
    private boolean flipped = false;

    private static DiskBitmapCache bubbleCache;

    static {
        File cacheDir = DiskBitmapCache.getCacheFile(ServiceLocator.getContext(), "svg_bubble");
        bubbleCache = DiskBitmapCache.create(ServiceLocator.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    public SvgBubble(int bubbleId, int variant, int width, int height, int cornerRadius) {
        this.bubbleId = bubbleId;
        this.variant = variant;
        this.width = width;
        this.height = height;
        this.cornerRadius = cornerRadius;
    }

    public static Bitmap loadBitmap(final String hash) {
        // The cache field can be null if creation gave null back, and then every lookup returns
        // null.
        if (bubbleCache != null) {
            return bubbleCache.get(hash);
        }

        return null;
    }

    public static void storeBitmap(String hash, Bitmap bitmap) {
        // An existing key is never overwritten, so the first bitmap stored for an id stays in
        // place.
        if (bubbleCache != null && !bubbleCache.contains(hash)) {
            bubbleCache.put(hash, bitmap);
        }
    }

    @Override
    public void cacheBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            storeBitmap(String.valueOf(bubbleId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return (bubbleCache != null) && (bubbleCache.contains(String.valueOf(bubbleId)));
    }

    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(bubbleId));
    }

    @Override
    public int getItemId() {
        return bubbleId;
    }

    @Override
    public int getVariant() {
        return variant;
    }

    @Override
    public void unfavorite() {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public SvgBubble(int bubbleId, int variant, int width, int height, int cornerRadius, boolean flipped) {
        this.bubbleId = bubbleId;
        this.variant = variant;
        this.width = width;
        this.height = height;
        this.cornerRadius = cornerRadius;
        this.flipped = flipped;
    }

    public boolean isFlipped() {
        return flipped;
    }
}
