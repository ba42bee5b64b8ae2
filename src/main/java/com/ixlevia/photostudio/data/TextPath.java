/*
 * Describes a text-on-path shape by path id and shape index. It builds the Path lazily, gives the
 * raw resource for the shape, and caches a preview bitmap on disk keyed by the path id. getPath
 * keeps the built Path and reuses it on later calls.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.DiskBitmapCache;
import com.ixlevia.photostudio.utils.TextPathManager;

import java.io.File;
import java.util.Locale;

public class TextPath implements CacheableItem {

    private Path path;
    private int pathId;
    private int shapeIndex;
    private static DiskBitmapCache textPathCache;

    static {
        File cacheDir = DiskBitmapCache.getCacheFile(ServiceLocator.getContext(), "text_path");
        // The "text_path" cache is created once per class load and shared; its key is the path id,
        // not the shape index.
        textPathCache = DiskBitmapCache.create(ServiceLocator.getContext(), cacheDir, 10 * 1024 * 1024);
    }

    public TextPath(int pathId, int shapeIndex) {
        this.pathId = pathId;
        this.shapeIndex = shapeIndex;
    }

    public static Bitmap loadBitmap(final String hash) {
        if (textPathCache != null) {
            return textPathCache.get(hash);
        }

        return null;
    }

    public static void storeBitmap(String hash, Bitmap bitmap) {
        if (textPathCache != null && !textPathCache.contains(hash)) {
            textPathCache.put(hash, bitmap);
        }
    }

    @Override
    public void cacheBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            storeBitmap(String.valueOf(pathId), bitmap);
        }
    }

    @Override
    public boolean isCached() {
        return (textPathCache != null) && (textPathCache.contains(String.valueOf(pathId)));
    }

    @Override
    public Bitmap getBitmap() {
        return loadBitmap(String.valueOf(pathId));
    }

    @Override
    public int getItemId() {
        return pathId;
    }

    @Override
    public int getVariant() {
        return 0;
    }

    @Override
    public void unfavorite() {
    }

    public Path getPath() {
        // Later calls return this same Path object, so a caller that changes it changes what every
        // later caller gets.
        if (path == null) {
            path = TextPathManager.createPath(shapeIndex);
            // Ids listed in excludedIds are mirrored horizontally about the centre of their
            // bounds: with bounds from x 10 to x 30 the centre is 20, so a point at x 12 moves to
            // 28 and its y stays the same.
            if (TextPathManager.excludedIds.contains(pathId)) {
                Matrix matrix = new Matrix();
                RectF rectF = new RectF();
                path.computeBounds(rectF, false);
                matrix.postScale(-1, 1, rectF.centerX(), rectF.centerY());
                path.transform(matrix);
            }
        }

        return path;
    }

    public Uri getResourceUri() {
        // The name is one-based and padded to two digits, so pathId 0 maps to raw/txt_path01 and
        // pathId 9 to txt_path10; Locale.ENGLISH keeps the digits ASCII whatever the device locale
        // is.
        return Uri.parse("android.resource://" + ServiceLocator.getContext().getPackageName() + String.format(Locale.ENGLISH, "/raw/txt_path%1$02d", pathId + 1));
    }

    public int getShapeIndex() {
        return shapeIndex;
    }
}
