/*
 * Glide bitmap transformation that center-crops the source to a square and draws it as a
 * soft-edged circle inset by 5% of the side, ringed with a white stroke. The result size comes
 * from the source's shorter side, not from the requested output size.
 */
package com.ixlevia.cameraplus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class CircleBitmapTransform extends BitmapTransformation {
    public static Bitmap circleCrop(BitmapPool pool, Bitmap source) {
        if (source == null) {
            return null;
        }

        // The shorter side sets the square. For example, 400x300 gives size 300 with x 50 and y 0,
        // cropping equally from both long ends.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        BitmapShader shader = new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setMaskFilter(new BlurMaskFilter(1.5f, BlurMaskFilter.Blur.NORMAL));
        float r = size / 2f;
        // For size 300 the image circle has radius 150 - 15 = 135, and the blur mask softens its
        // edge by 1.5 px.
        float offset = size * 0.05f;
        canvas.drawCircle(r, r, r - offset, paint);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        stroke.setColor(Color.WHITE);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(size * 0.05f);
        // Uses int division for the centre and radius. With size 300 and stroke width 15 the
        // stroke is drawn at radius 135, the same circle as the image edge, so the stroke
        // straddles that edge.
        canvas.drawCircle(size / 2, size / 2, size / 2 - stroke.getStrokeWidth(), stroke);

        return result;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return circleCrop(pool, toTransform);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }
}
