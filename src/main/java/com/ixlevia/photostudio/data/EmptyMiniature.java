package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

/**
 * A placeholder CacheableItem that never holds a bitmap. Equality and hashing use the id and pack
 * id, so placeholders can be compared and stored in hash collections.
 */
public class EmptyMiniature implements CacheableItem {

    private int id;
    private int packId;

    /**
     * packId stays 0, so this is equal to an instance built with (id, 0).
     */
    public EmptyMiniature(int id) {
        this.id = id;
    }

    public EmptyMiniature(int id, int packId) {
        this.id = id;
        this.packId = packId;
    }

    @Override
    public void cacheBitmap(Bitmap bitmap) {
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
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
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        EmptyMiniature that = (EmptyMiniature) o;

        return getItemId() == that.getItemId() && packId == that.packId;
    }

    @Override
    public int hashCode() {
        // For example, id 3 and pack 2 give 3 * 31 + 2 = 95.
        return getItemId() * 31 + packId;
    }
}
