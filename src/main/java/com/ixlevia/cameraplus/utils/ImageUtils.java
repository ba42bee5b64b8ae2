/*
 * Reads image sizes and EXIF rotation from files and scales bitmaps to a target side.
 * getFittedSize chains getImageSize, getExifRotation and exifToDegrees to get the upright size of
 * a file scaled to fit the screen. The two scale methods keep the aspect ratio and return the
 * original bitmap when the size would not change or when scaling runs out of memory.
 */
package com.ixlevia.cameraplus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.IOException;

public class ImageUtils {
    public static Point getFittedSize(Context ctx, String path) {
        Point pointSize = getImageSize(path);
        int angle = getExifRotation(path);
        // At 90 or 270 degrees the stored width and height are swapped, so the fit below uses the
        // image as it will be shown.
        if (angle == 90 || angle == 270) {
            pointSize = new Point(pointSize.y, pointSize.x);
        }

        int width = pointSize.x;
        int height = pointSize.y;

        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        float widthRatio = metrics.widthPixels / (float) width;
        float heightRatio = metrics.heightPixels / (float) height;
        // The smaller ratio lets both sides fit, keeping the aspect ratio. For a 4000x3000 file
        // rotated 90 degrees on a 1080x1920 screen, the size becomes 3000x4000, the ratios are
        // 0.36 and 0.48, and the result is 1080x1440.
        float resRatio = Math.min(widthRatio, heightRatio);
        
        return new Point((int) (width * resRatio), (int) (height * resRatio));
    }

    public static Point getImageSize(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated; outWidth and outHeight
        // carry the result.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);

        return new Point(opt.outWidth, opt.outHeight);
    }

    public static int getExifRotation(String path) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException err) {
            err.printStackTrace();
        }
        // A file that cannot be read for EXIF counts as not rotated.
        if (exif == null) {
            return 0;
        }

        return exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
    }

    public static Bitmap scaleToMaxSide(Bitmap src, int side) {
        if (src == null || src.isRecycled()) {
            return null;
        }

        int height = src.getHeight();
        int width = src.getWidth();

        // The longer side becomes side, and this can enlarge as well as shrink. For 4000x3000 with
        // side 1000 the ratio is 4, giving 1000x750.
        float ratio = Math.max(width, height) / (float) side;
        width = (int) (width / ratio);
        height = (int) (height / ratio);

        if (src.getWidth() != width || src.getHeight() != height) {
            try {
                // On OutOfMemoryError the unscaled src is returned; any other exception gives
                // null.
                src = Bitmap.createScaledBitmap(src, width, height, true);
            } catch (OutOfMemoryError ignored) {
            } catch (Exception e) {
                return null;
            }
        }

        return src;
    }

    public static Bitmap scaleToMinSide(Bitmap src, int side) {
        if (src == null || src.isRecycled()) {
            return null;
        }

        int height = src.getHeight();
        int width = src.getWidth();

        // The shorter side becomes side. For 4000x3000 with side 1000 the ratio is 3, giving
        // 1333x1000, since the width is cut down to a whole number.
        float ratio = Math.min(width, height) / (float) side;
        width = (int) (width / ratio);
        height = (int) (height / ratio);

        if (src.getWidth() != width || src.getHeight() != height) {
            try {
                src = Bitmap.createScaledBitmap(src, width, height, true);
            } catch (OutOfMemoryError ignored) {
            } catch (Exception e) {
                return null;
            }
        }

        return src;
    }

    public static int exifToDegrees(int exifOrientation) {
        int currentOrientation = 0;
        // Only the three pure rotations are mapped; normal, undefined and the flipped or
        // transposed orientations all give 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            currentOrientation = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            currentOrientation = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            currentOrientation = 270;
        }

        return currentOrientation;
    }
}
