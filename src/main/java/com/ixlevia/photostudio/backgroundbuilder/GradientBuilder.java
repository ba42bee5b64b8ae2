/*
 * Renders gradient presets into bitmaps and builds gradient shaders for text on a path. Both turn
 * ColorStop arrays into plain colour ints. The bitmap gradient passes through the centre along the
 * angle, and its ends sit where the rectangle's projection on that direction ends, so the corners
 * reach the end colours.
 */
package com.ixlevia.photostudio.backgroundbuilder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.ixlevia.backgroundbuilder.ColorStop;
import com.ixlevia.photostudio.visual.components.PathTextLayout;

/**
 * Draws the text and texture gradient presets, like backgroundbuilder.GradientUtils does for the
 * filter gradients. An angle of 0 runs left to right, 90 bottom to top.
 */
public class GradientBuilder {

    /**
     * Renders the preset into a new ARGB_8888 bitmap across the whole bitmap at the given angle in
     * degrees, or at the preset's default angle when angle is null. Returns null for an empty size
     * or when memory runs out; the caller owns the bitmap.
     */
    public static Bitmap createGradientBitmap(int width, int height, GradientEnum gradient, Double angle) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        double degrees = angle != null ? angle : gradient.getDefaultAngle();
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        }

        double radians = Math.toRadians(degrees);
        float dx = (float) Math.cos(radians);
        // y is negated because canvas y grows downward, so 90 degrees points up.
        float dy = (float) -Math.sin(radians);
        // half the length of the rectangle projected on the gradient direction
        float half = (Math.abs(width * dx) + Math.abs(height * dy)) / 2f;
        float cx = width / 2f;
        float cy = height / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // CLAMP repeats the end colours past the line's ends. LinearGradient needs the colours and
        // positions to be the same length unless positions is null.
        paint.setShader(new LinearGradient(cx - dx * half, cy - dy * half, cx + dx * half, cy + dy * half,
                getColors(gradient.getColors()), gradient.getPositions(), Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0, 0, width, height, paint);
        return bitmap;
    }

    /**
     * A left to right gradient across the width of the text layout, for text drawn along a path.
     */
    public static Shader createShader(PathTextLayout layout, ColorStop[] colors, float[] positions) {
        // The width is at least 1, so an empty layout still gives a gradient line with two
        // distinct points.
        return new LinearGradient(0, 0, Math.max(1, layout.getWidth()), 0, getColors(colors), positions,
                Shader.TileMode.CLAMP);
    }

    private static int[] getColors(ColorStop[] stops) {
        int[] colors = new int[stops.length];
        for (int i = 0; i < stops.length; i++) {
            colors[i] = stops[i].getColor();
        }
        return colors;
    }
}
