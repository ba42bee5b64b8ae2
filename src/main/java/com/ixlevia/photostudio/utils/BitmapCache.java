/*
 * Keeps bitmaps and drawables in static string-keyed maps so that repeated requests reuse one
 * decoded or generated object instead of building another. Fixed keys hold a heavily blurred
 * 200-pixel-wide thumbnail of a photo, a reusable full-size copy of the current photo, and a
 * filled circle for corner buttons. Resource images are keyed by their id with a "b" or "d"
 * prefix. Copying into the clone goes through one shared int array that only grows. Cached objects
 * are returned directly, so every caller gets the same instance.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.algorithm.BlurAlgorithm;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class BitmapCache {
    /**
     * Resource bitmaps use the key "b" plus the id, so they never collide with the fixed keys or
     * with drawable entries.
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    private static HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
    /**
     * Scratch array used by cloneBitmap and by any caller of getPixelBuffer; each use overwrites
     * its contents.
     */
    private static int[] pixelBuffer;

    public static void clearBlurredBitmap() {
        Bitmap bitmap = bitmapCache.remove("blurred_bitmap");
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Builds the blurred thumbnail only when needed; with recreate false, an existing unrecycled
     * one is kept as it is.
     */
    public static void createBlurredBitmap(Bitmap photo, boolean recreate) {
        if (photo == null)
            return;

        Bitmap blurredBitmap = bitmapCache.get("blurred_bitmap");
        if (blurredBitmap != null && !blurredBitmap.isRecycled() && !recreate) {
            return;
        }

        // Width is fixed at 200 and height keeps the aspect ratio, e.g. a 1000x1500 photo gives
        // 200 * 1.5 = 300.
        int thumbHeight = (int) (200 * ((float) photo.getHeight() / photo.getWidth()));
        // A new thumbnail is scaled and blurred only when none is cached, the cached one was
        // recycled, or its size no longer matches 200 x thumbHeight; a matching one is left
        // untouched even when recreate is true.
        if (blurredBitmap == null || blurredBitmap.isRecycled() || blurredBitmap.getWidth() != 200 || blurredBitmap.getHeight() != thumbHeight) {
            if (blurredBitmap != null)
                blurredBitmap.recycle();
            blurredBitmap = Bitmap.createScaledBitmap(photo, 200, thumbHeight, false);
            // This local array is separate from the shared pixelBuffer field; the blur, using the
            // last and largest entry of blurRadii, runs in place on it, and the result is then
            // written back into the thumbnail.
            int[] pixelBuffer = BitmapUtils.getPixels(blurredBitmap);
            BlurAlgorithm effect = new BlurAlgorithm(pixelBuffer, null, blurredBitmap.getWidth(),
                    blurredBitmap.getHeight(), EffectConstants.blurRadii[EffectConstants.blurRadii.length - 1]);
            effect.run();
            BitmapUtils.setPixels(pixelBuffer, blurredBitmap);
            bitmapCache.put("blurred_bitmap", blurredBitmap);
        }
    }

    public static Bitmap getBlurredBitmap() {
        return bitmapCache.get("blurred_bitmap");
    }

    /**
     * Returns the cached clone when it is present and unrecycled; otherwise it copies the current
     * photo from PhotoHolder, and cloneBitmap also stores that copy under "clone".
     */
    public static Bitmap getCloneBitmap() {
        Bitmap clone;
        if (bitmapCache.containsKey("clone")) {
            if (bitmapCache.get("clone").isRecycled()) {
                bitmapCache.remove("clone");
                clone = PhotoHolder.getInstance().getPhoto(true).getBitmap();
                return cloneBitmap(clone);
            }
        } else {
            clone = PhotoHolder.getInstance().getPhoto(true).getBitmap();
            return cloneBitmap(clone);
        }

        return bitmapCache.get("clone");
    }

    /**
     * Copies src into the single cached "clone" bitmap, reusing it when width and height match and
     * replacing it otherwise, so a later call overwrites what an earlier caller got back. A null
     * src returns null and leaves the cache alone.
     */
    public static Bitmap cloneBitmap(Bitmap src) {
        if (src == null)
            return null;

        Bitmap clone;
        if (bitmapCache.containsKey("clone")) {
            clone = bitmapCache.get("clone");
            if (clone.getWidth() != src.getWidth() || clone.getHeight() != src.getHeight() || clone.isRecycled()) {
                HackBitmapFactory.free(clone);
                clone = HackBitmapFactory.alloc(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                bitmapCache.put("clone", clone);
            }
        } else {
            clone = HackBitmapFactory.alloc(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCache.put("clone", clone);
        }

        //reuse the same shared pixel buffer between calls
        int[] buf = getPixelBuffer(src.getWidth(), src.getHeight());
        src.getPixels(buf, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        clone.setPixels(buf, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

        return clone;
    }

    /**
     * Reallocates only when the current array is too small, so the result may be longer than w *
     * h; e.g. after a 100x100 request, a 50x50 request returns the same 10000-element array.
     */
    public static int[] getPixelBuffer(int w, int h) {
        if (pixelBuffer == null || pixelBuffer.length < w * h)
            pixelBuffer = new int[w * h];
        return pixelBuffer;
    }

    public static Bitmap createCornerBitmap(Resources resources) {
        Bitmap cornerButton = bitmapCache.get("corner_bitmap");
        if (cornerButton != null && !cornerButton.isRecycled())
            return cornerButton;

        int size = resources.getDimensionPixelSize(R.dimen.corner_button_size);
        cornerButton = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cornerButton);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(resources.getColor(R.color.selection_color));
        // The radius is half the size, so the circle touches all four edges: a 48-pixel size gives
        // radius 24, centered at (24, 24).
        float radius = size >> 1;
        canvas.drawCircle(radius, radius, radius, paint);

        bitmapCache.put("corner_bitmap", cornerButton);

        return cornerButton;
    }

    public static Bitmap getBitmap(Resources resources, int resourceId) {
        return getCachedBitmap(resources, resourceId, false);
    }

    /**
     * With addToCache false, each call decodes a new bitmap that is not stored; with true, the
     * first decode is stored and returned on later calls.
     */
    public static Bitmap getCachedBitmap(Resources resources, int resourceId, boolean addToCache) {
        if (!addToCache)
            return BitmapFactory.decodeResource(resources, resourceId);

        String key = "b" + resourceId;
        Bitmap bitmap;
        if (bitmapCache.containsKey(key)) {
            return bitmapCache.get(key);
        } else {
            bitmap = BitmapFactory.decodeResource(resources, resourceId);
            bitmapCache.put(key, bitmap);
            return bitmap;
        }
    }

    public static Bitmap decodeBitmap(Resources resources, int resourceId) {
        return BitmapFactory.decodeResource(resources, resourceId);
    }

    public static Drawable getDrawable(Resources resources, int resourceId, boolean addToCache) {
        if (!addToCache)
            return new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, resourceId));

        String key = "d" + resourceId;
        BitmapDrawable drawable = null;
        if (drawableCache.containsKey(key)) {
            return drawableCache.get(key);
        } else {
            // A decode failure yields null, which is not cached, so the next call tries again.
            try {
                drawable = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, resourceId));
            } catch (Exception e) {
                drawable = null;
            }
            if (drawable != null)
                drawableCache.put(key, drawable);
            return drawable;
        }
    }

    /**
     * Returns null when opening the asset throws IOException; the stream is passed to
     * FileIOTools.close in every case.
     */
    public static Drawable loadDrawableFromAssets(Context context, String path) {
        InputStream is = null;
        Drawable drawable;

        try {
            is = context.getAssets().open(path);
            drawable = Drawable.createFromStream(is, null);
        } catch (IOException e) {
            drawable = null;
        } finally {
            FileIOTools.close(is);
        }

        return drawable;
    }
}
