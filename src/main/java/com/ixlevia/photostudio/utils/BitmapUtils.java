/*
 * Static helpers for Android bitmaps: decoding with a sample factor, resizing, rotating,
 * watermarking and copying pixels. The two getSampledOptions methods run a bounds-only decode and
 * feed outWidth and outHeight to calculateInSampleSize, returning options ready for a second, real
 * decode. scaleToMinSide, rotate and reloadViaTempFile recycle the bitmap they are given whenever
 * they produce a new one, so callers must switch to the returned bitmap. The methods share no
 * state; the resource variant reads resources through ServiceLocator.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Environment;

import com.ixlevia.photostudio.app.ServiceLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapUtils
{
    /**
     * Maps the three EXIF rotation constants to degrees; every other orientation, including the
     * flip and undefined values, yields 0.
     */
    public static int getExifRotation(int orientation)
    {
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Returns a whole-number downsampling factor. Sampling starts only when both dimensions exceed
     * the request, and the factor is the smaller of the two truncated ratios. Example: a 4000x3000
     * image asked for 1000x1000 gives widthRatio 4 and heightRatio 3, so inSampleSize is 3; a
     * 2500x1800 image gives 2 and 1, so it stays 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight && width > reqWidth)
        {
            // The quotient is an int before the cast, so 2999/1000 becomes 2.0, not 2.999.
            final float heightRatio = (float) (height / reqHeight);
            final float widthRatio = (float) (width / reqWidth);
            final float minRatio = Math.min(widthRatio, heightRatio);

            if (minRatio > 1.0) 
            {
                inSampleSize = (int) minRatio;
            }
        }
        
        return inSampleSize;
    }
    
    /**
     * Moves the pixel data through a memory-mapped file on external storage. It copies the pixels
     * out, recycles and frees the original, allocates a fresh bitmap of the same size and config,
     * then copies the pixels back. Once the copy succeeds the input has been recycled, so only the
     * return value is usable. If creating or mapping the file throws, the stack trace is printed
     * and the input is returned untouched.
     */
    public static Bitmap reloadViaTempFile(Bitmap bitmap) 
    {
        Bitmap newBitmap = bitmap;
        
        try
        {
            File tempFile = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");
            RandomAccessFile tempRAF = new RandomAccessFile(tempFile, "rw");

            // store the bitmap rgba in tempFile
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();
            final Bitmap.Config bfConfig = bitmap.getConfig();
            
            final FileChannel channel = tempRAF.getChannel();
            // Mapping READ_WRITE grows the file to rowBytes times height, the exact number of
            // bytes copyPixelsToBuffer writes.
            final MappedByteBuffer mappedBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * h);

            bitmap.copyPixelsToBuffer(mappedBuffer);
    
            // recycle the old bitmap
            bitmap.recycle();
            System.gc();
    
            HackBitmapFactory.free(bitmap);
    
            // create a new bitmap to get hold of the bitmap rgba
            final Bitmap filterBitmap = Bitmap.createBitmap(w, h, bfConfig);
            newBitmap = filterBitmap;
            
            // copyPixelsToBuffer left the position at the end of the data. Without this rewind,
            // copyPixelsFromBuffer would find no bytes remaining and throw.
            mappedBuffer.position(0);
            filterBitmap.copyPixelsFromBuffer(mappedBuffer);
            channel.close();
            tempRAF.close();
            tempFile.delete();
        }
        catch (java.io.FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
        }
        
        return newBitmap;
    }
    
    /**
     * Bitmap will be recycled.
     */
    public static Bitmap scaleToMinSide(Bitmap source, int size)
    {
        // Passes recycle=true, so the source is recycled whenever a new bitmap is produced.
        return scaleToMinSideAndRecycle(source, size, true);
    }
    
    /**
     * Bitmap can be still available.
     */
    public static Bitmap scaleToMinSideAndRecycle(Bitmap source, int size, boolean recycle)
    {
        // Scales so the shorter side becomes size while keeping the aspect ratio. Example:
        // 4000x3000 with size 600 gives ratio 5, w 800 and h 600; 3000x4000 gives w 600 and h 800.
        int sourceMinSide = Math.min(source.getWidth(), source.getHeight());

        float ratio = (float) sourceMinSide / size;

        int w = (int) (source.getWidth() / ratio);
        int h = (int) (source.getHeight() / ratio);

        // When the source is landscape (h below w), the height is pinned to size instead of the
        // truncated quotient, so the short side comes out exactly size.
        Bitmap resized = Bitmap.createScaledBitmap(source, w, h >= w ? h : size, true);

        // createScaledBitmap can return the source itself when the size is unchanged. The identity
        // check keeps the result from being recycled in that case.
        if (source != resized && recycle)
        {
            source.recycle();
        }

        return resized;
    }


    /**
     * Returns options for decoding a drawable resource at reduced size. When either requested
     * dimension is 0, no bounds pass runs and inSampleSize keeps its default. inMutable is set in
     * every case, so the decoded bitmap can be drawn on and have its pixels set.
     */
    public static BitmapFactory.Options getSampledOptionsForResource(int resId, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (reqWidth != 0 && reqHeight != 0)
        {
            // With inJustDecodeBounds set, the decode call only fills outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), resId, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Cleared so that the caller's later decode with these options returns a real bitmap.
            options.inJustDecodeBounds = false;
        }

        options.inMutable = true;

        return options;
    }

    /**
     * Uses the same two-pass scheme as getSampledOptionsForResource, reading the bounds from a
     * file path instead of a resource.
     */
    public static BitmapFactory.Options getSampledOptionsForFile(String fileName, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (reqWidth != 0 && reqHeight != 0)
        {
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(fileName, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
        }

        options.inMutable = true;

        return options;
    }

    /**
     * Draws an icon followed by shadowed text near the bottom-right of a width x height area,
     * shifted by offsetX and offsetY; bounds must hold the measured text size. All spacing scales
     * with shadowSize, one twentieth of the text size. Example: with textSize 40, iconSize 32 and
     * height 1000, top becomes 968 and then 942; the white text baseline lands at 968 and the
     * black shadow at 970, 2 px to the right. The paint's colour is left white on return.
     */
    public static void drawWatermark(Canvas canvas, Bitmap icon, String watermark, Paint paint, Rect bounds, int offsetX, int offsetY, int width, int height)
    {
        int textSize = (int) paint.getTextSize();
        int shadowSize = textSize / 20;
        int iconSize = icon.getHeight();

        int left = width - bounds.width() - textSize + offsetX;
        int top = height - iconSize + offsetY;

        top -= iconSize - 3 * shadowSize;
        // The icon sits left of the text, with a gap of eight shadow units.
        canvas.drawBitmap(icon, left - icon.getWidth() - 8 * shadowSize, top, paint);

        // The black copy is drawn first, offset by one shadow unit, so the white copy drawn next
        // lands on top of it.
        paint.setColor(Color.BLACK);
        canvas.drawText(watermark, left + shadowSize, top + iconSize + shadowSize - 3 * shadowSize, paint);

        paint.setColor(Color.WHITE);
        canvas.drawText(watermark, left, top + iconSize - 3 * shadowSize, paint);
    }


    /**
     * Copies content of pixels array to the given bitmap
     * @param pixels array with pixels
     * @param bitmap bitmap, previously sampled
     */
    public static void setPixels(int [] pixels, Bitmap bitmap)
    {
        // The stride equals the width, so pixels must hold at least width*height ARGB ints in
        // row-major order.
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     *
     * @param downloadedBitmap - sampled bitmap
     * @param bitmap - previously loaded bitmap itself
     * @param currentPixels - pixels array to reuse, or null to allocate a new one
     */
    public static boolean copyPixels(Bitmap downloadedBitmap, Bitmap bitmap, int[] currentPixels)
    {
        // Copies only when both bitmaps have identical dimensions; otherwise nothing is touched
        // and false is returned. A reused currentPixels array must hold at least width*height
        // entries.
        if (downloadedBitmap.getWidth() == bitmap.getWidth() && downloadedBitmap.getHeight() == bitmap.getHeight())
        {
            int[] pixels;

            if (currentPixels == null)
            {
                pixels = new int[downloadedBitmap.getWidth() * downloadedBitmap.getHeight()];
            }
            else
            {
                pixels = currentPixels;
            }

            downloadedBitmap.getPixels(pixels, 0, downloadedBitmap.getWidth(), 0, 0, downloadedBitmap.getWidth(), downloadedBitmap.getHeight());
            bitmap.setPixels(pixels, 0, downloadedBitmap.getWidth(), 0, 0, downloadedBitmap.getWidth(), downloadedBitmap.getHeight());
            return true;
        }

        return false;
    }

    /**
     * Rotates by the given degrees about the centre, and createBitmap sizes the output to the
     * rotated bounds, so 90 degrees swaps width and height. A null input returns null. The input
     * is recycled whenever a new bitmap results.
     */
    public static Bitmap rotate(Bitmap bitmap, int rotation)
    {
        Bitmap rotatedBitmap = null;

        if (bitmap != null)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);

            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

            if (rotatedBitmap != bitmap)
            {
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
        }

        return rotatedBitmap;
    }

    public static int[] getPixels(Bitmap bitmap)
    {
        // Allocates a fresh width*height array on each call; copyPixels avoids this by accepting a
        // reusable array.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
