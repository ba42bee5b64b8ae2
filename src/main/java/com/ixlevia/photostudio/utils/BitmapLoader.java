/*
 * Decodes photos or app resources into mutable ARGB_8888 bitmaps sized for display, in two passes.
 * A bounds-only decode reads the dimensions and a sample size is derived from them. A second
 * decode then produces pixels, optionally into a caller's bitmap through inBitmap. If reuse fails
 * the decode is retried into a fresh bitmap, and the result is resized with createScaledBitmap,
 * handing the replaced bitmap to HackBitmapFactory.free. Photo sources go through
 * Photo.decodeBitmap with a path and URI; otherwise resId is decoded.
 */
package com.ixlevia.photostudio.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.Photo;

public class BitmapLoader {
    /**
     * Divides each side by maxSize with rounding and takes the larger result, e.g. 4000x3000 with
     * maxSize 1024 gives max(round(3.91), round(2.93)) = 4. Images within the limit, or maxSize 0,
     * give 1. BitmapFactory rounds values that are not powers of two down, so the final resize in
     * loadScaledBitmap sets the exact size.
     */
    private static int calculateMaxSampleSize(BitmapFactory.Options options, int maxSize) {
        if (maxSize == 0) {
            // no limit
            return 1;
        }

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > maxSize || width > maxSize) {
            inSampleSize = Math.max(Math.round((float) height / (float) maxSize), Math.round((float) width / (float) maxSize));
        }
        return inSampleSize;
    }

    /**
     * Doubles the factor while both sampled sides still exceed the request, then steps back one
     * doubling, so the decoded bitmap stays larger than the request. For 4000x3000 and a 1000x750
     * request, the loop reaches 4 (1000x750, no longer larger) and returns 2, which decodes
     * 2000x1500.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        int halfHeight = height;
        int halfWidth = width;
        while (halfHeight > reqHeight && halfWidth > reqWidth) {
            inSampleSize *= 2;
            halfHeight = options.outHeight / inSampleSize;
            halfWidth = options.outWidth / inSampleSize;
        }
        return inSampleSize > 1 ? inSampleSize / 2 : 1;
    }

    public static Bitmap loadBitmap(PhotoPath photoPath, int resId, int reqWidth, int reqHeight,
                                    boolean fitInSize) {
        // Passes no bitmap to reuse, so the decoder always allocates.
        return loadBitmapReusing(photoPath, resId, reqWidth, reqHeight, fitInSize, null);
    }

    public static Bitmap loadBitmapReusing(PhotoPath photoPath, int resId, int reqWidth, int reqHeight,
                                           boolean fitToSize, Bitmap src) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ContentResolver resolver = ServiceLocator.getContext().getContentResolver();

        String filePath = null;
        String fileUri = null;
        // A null or empty photoPath selects the resource resId. The same test picks the source in
        // the bounds pass, the main decode and the retry.
        if (photoPath != null && !photoPath.isEmpty()) {
            filePath = photoPath.getPath();
            fileUri = photoPath.getUri();
            Photo.decodeBitmap(filePath, fileUri, resolver, options);
        } else {
            BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), resId, options);
        }

        // Calculate inSampleSize
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A fresh Options object has inJustDecodeBounds off, so this pass decodes pixels.
        opts.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inBitmap = src;
        opts.inMutable = true;

        // Decode bitmap with inSampleSize set
        Bitmap bmp;
        try {
            if ((photoPath != null && !photoPath.isEmpty())) {
                bmp = Photo.decodeBitmap(filePath, fileUri, resolver, opts);
            } else {
                bmp = BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), resId, opts);
            }

            // A null result while a reuse bitmap is set is treated like an incompatible inBitmap
            // and sent to the same retry without reuse.
            if (src != null && bmp == null) {
                throw new IllegalArgumentException();
            }

        } catch (IllegalArgumentException e) {
            // The retry runs outside the try, so a second failure propagates to the caller.
            opts.inBitmap = null;
            if ((photoPath != null && !photoPath.isEmpty())) {
                bmp = Photo.decodeBitmap(filePath, fileUri, resolver, opts);
            } else {
                bmp = BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), resId, opts);
            }
        }

        if (bmp != null) {
            // A bitmap decoded into src skips hackBitmap; only newly allocated ones go through it.
            if (bmp != src) {
                HackBitmapFactory.hackBitmap(bmp);
            }

            int w = bmp.getWidth(),h=bmp.getHeight();
            float bw = (float)w/reqWidth;
            float bh = (float)h/reqHeight;
            int bw1, bh1;

            // With fitToSize, each side is divided by its own ratio, which stretches the image to
            // exactly reqWidth x reqHeight. Otherwise both sides share the smaller ratio: aspect
            // is kept, one side matches the request and the other covers it. For example,
            // 2000x1500 into 1000x1000 gives ratios 2 and 1.5 and a 1333x1000 result.
            if(fitToSize){
                bw1 = (int)((float)w/bw);
                bh1 = (int)((float)h/bh);
            }
            else{
                float c = Math.min(bw, bh);
                bw1 = (int)((float)w/c);
                bh1 = (int)((float)h/c);
            }
            // Float truncation can land one pixel short, e.g. 999 instead of 1000, so these clamps
            // keep both sides at least the requested size.
            if(bw1<reqWidth)
                bw1=reqWidth;
            if(bh1<reqHeight)
                bh1=reqHeight;


            try {
                // Resizing happens only when the size differs. The decoded bitmap is freed after
                // the copy, and the scaled one goes through hackBitmap like any new bitmap.
                if (bmp.getWidth() != bw1 || bmp.getHeight() != bh1) {
                    Bitmap result = Bitmap.createScaledBitmap(bmp, bw1, bh1, true);
                    HackBitmapFactory.free(bmp);

                    HackBitmapFactory.hackBitmap(result);
                    bmp = result;
                }
            } catch(IllegalArgumentException e) {
                // On an invalid scale argument the inputs are logged and the unscaled bitmap is
                // returned. An OutOfMemoryError likewise leaves bmp at its decoded size.
                Logger.log("bw", bw1);
                Logger.log("bh", bh1);
                Logger.log("w", reqWidth);
                Logger.log("h", reqHeight);
                if (photoPath != null) {
                    Logger.log("path", photoPath.toString());
                }
                Logger.log("fitToSize", fitToSize);
                Logger.log("src is set", src != null);

                Logger.logException(e);
            } catch (OutOfMemoryError ignored){}
        }

        return bmp;
    }

    /**
     * Decodes so that the longer side equals maxside, e.g. 2000x1500 with maxside 1024 becomes
     * 1024x768. Smaller images are scaled up to that size, and maxside 0 keeps the decoded size.
     * Unlike loadBitmapReusing, only a null photoPath selects the resource resId.
     */
    public static Bitmap loadScaledBitmap(PhotoPath photoPath, int resId, int maxside, Bitmap src) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ContentResolver resolver = ServiceLocator.getContext().getContentResolver();

        String filePath = null;
        String fileUri = null;
        // Only the photo branch runs the bounds pass.
        if (photoPath != null) {
            filePath = photoPath.getPath();
            fileUri = photoPath.getUri();
            Photo.decodeBitmap(filePath, fileUri, resolver, options);
        }

        // Calculate inSampleSize
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = calculateMaxSampleSize(options, maxside);
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inMutable = true;
        if (src != null) {
            opts.inBitmap = src;
        }

        // Decode bitmap with inSampleSize set
        Bitmap bmp;
        try {
            if (photoPath != null) {
                bmp = Photo.decodeBitmap(filePath, fileUri, resolver, opts);
            } else {
                bmp = BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), resId, opts);
            }

            if (src != null && bmp == null) {
                throw new IllegalArgumentException();
            }

        } catch (IllegalArgumentException e) {
            opts.inBitmap = null;
            if (photoPath != null) {
                bmp = Photo.decodeBitmap(filePath, fileUri, resolver, opts);
            } else {
                bmp = BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), resId, opts);
            }
        }

        if (bmp != null) {
            HackBitmapFactory.hackBitmap(bmp);

            int w = bmp.getWidth(), h = bmp.getHeight();

            float max_size = Math.max(w, h);
            float scale = maxside == 0 ? 1f : max_size/maxside;
            int bw = (int)((float)w/scale);
            int bh = (int)((float)h/scale);

            try {
                if (bmp.getWidth() != bw || bmp.getHeight() != bh) {
                    // The scaled copy is returned directly and the decoded bitmap is freed. If
                    // scaling runs out of memory, the decoded bitmap is returned instead.
                    Bitmap result = Bitmap.createScaledBitmap(bmp, bw, bh, true);
                    HackBitmapFactory.free(bmp);
                    return result;
                }
            } catch (OutOfMemoryError ignored) {}
        }
        return bmp;
    }

    /**
     * Reads only the image header, so no pixel memory is allocated. Returns {width, height} as the
     * decoder wrote them into options.
     */
    public static int[] getImageSize(PhotoPath photoPath, int resId) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ContentResolver resolver = ServiceLocator.getContext().getContentResolver();

        if (photoPath != null && !photoPath.isEmpty()) {
            Photo.decodeBitmap(photoPath.getPath(), photoPath.getUri(), resolver, options);
        } else {
            BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), resId, options);
        }
        
        return new int[] { options.outWidth, options.outHeight };
    }
}
