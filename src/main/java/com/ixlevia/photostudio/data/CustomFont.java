/*
 * Wraps a Typeface that is built from an app asset, a font file, a system family name, or passed
 * in ready-made. It fills the CacheableItem role without a thumbnail, so its cache methods store
 * nothing and return false or null. Favorite state is kept in the resource loader under
 * "FAVORITE:" plus the id. getVariant returns the pack id.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.ixlevia.photostudio.app.ServiceLocator;

import java.io.File;

public class CustomFont implements CacheableItem {

    private int id;
    private int packId;

    private Typeface typeface;
    private String systemName;
    private int style;
    private String filePath;
    private boolean fromAsset;

    /**
     * Only the file and system-font constructors set this. A font made from a Typeface directly
     * keeps the empty string.
     */
    private String fontName = "";

    public CustomFont(String filePath, int id, int packId, boolean fromAssets) {
        this.id = id;
        this.packId = packId;
        this.filePath = filePath;
        this.fromAsset = fromAssets;
        // The typeface is loaded right away in the constructor. It is read through the
        // AssetManager when fromAssets is true and from the file system otherwise.
        typeface = fromAssets ? Typeface.createFromAsset(ServiceLocator.getContext().getAssets(), filePath) : Typeface.createFromFile(filePath);
        // Keeps the text after the last separator, so "fonts/Bold.ttf" gives "Bold.ttf". A path
        // with no separator makes lastIndexOf return -1, which keeps the whole string.
        this.fontName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
    }

    public CustomFont(String systemFont, int style, int id, int packId) {
        // The delegated constructor runs first, and the system fields are filled in afterwards.
        // filePath stays null and fromAsset stays false for this kind of font.
        this(Typeface.create(systemFont, style), id, packId);
        this.systemName = systemFont;
        this.style = style;
        this.fontName = systemFont;
    }

    public CustomFont(Typeface typeface, int id, int packId) {
        this.id = id;
        this.packId = packId;
        this.typeface = typeface;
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
        // Unlike Clipart, this only writes the flag and does not touch any cache.
        ServiceLocator.getResourceLoader().putString("FAVORITE:" + getItemId(), "0");
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isFromAsset() {
        return fromAsset;
    }

    public String getSystemName() {
        return systemName;
    }

    public int getStyle() {
        return style;
    }

    public void markFavorite() {
        ServiceLocator.getResourceLoader().putString("FAVORITE:" + getItemId(), "1");
    }

    public boolean isFavorite() {
        return ServiceLocator.getResourceLoader().getBool("FAVORITE:" + getItemId(), "");
    }
}
