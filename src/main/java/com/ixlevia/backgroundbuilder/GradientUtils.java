/*
 * Renders a GradientEnum's stops into pixels. createGradientDrawable wraps a shader factory in a
 * dithered rectangle PaintDrawable, createGradientBitmap draws that drawable into a new ARGB_8888
 * bitmap, and fillGradientPixels reads a one-row bitmap back into an int array. The LinearGradient
 * is built lazily from the drawable's bounds, so its endpoints always match the bitmap size.
 */
package com.ixlevia.backgroundbuilder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class GradientUtils {

    public static Bitmap createGradientBitmap(int width, int height, final double angle, GradientEnum gradient) {
        Drawable drawable = createGradientDrawable(angle, gradient.getColors());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Setting bounds makes the drawable call the factory's resize with this width and height,
        // which creates the shader before draw runs.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private static Drawable createGradientDrawable(final double angle, final ColorStop... colorStops) {
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                double normalizedAngle = normalizeAngle(angle);
                float x0 = width, y0 = height;
                float x1, y1;

                int[] colors = new int[colorStops.length];
                float[] positions = new float[colorStops.length];
                for (int i = 0; i < colorStops.length; i++) {
                    colors[i] = colorStops[i].getColor();
                    positions[i] = colorStops[i].getPosition();
                }
                // With angle 0 the first branch gives hypotenuse = diagonal * sin(atan(h / w)) =
                // h, so the line runs from (0, h) to (w, h), a left-to-right gradient across the
                // full width.
                double diagonal = Math.sqrt(width * width + height * height);
                double diagonalAngle = Math.toDegrees(Math.atan(height / (float) width));
                if (normalizedAngle <= 90) {
                    double hypotenuse = diagonal * Math.sin(Math.toRadians(diagonalAngle - normalizedAngle));
                    x1 = (float) (width + hypotenuse * Math.sin(Math.toRadians(normalizedAngle)));
                    y1 = (float) (hypotenuse * Math.cos(Math.toRadians(normalizedAngle)));
                    x0 = 0;
                } else {
                    double hypotenuse = diagonal * Math.sin(Math.toRadians(diagonalAngle - (180 - normalizedAngle)));
                    x1 = (float) (-hypotenuse * Math.sin(Math.toRadians(normalizedAngle)));
                    y1 = (float) (-hypotenuse * Math.cos(Math.toRadians(normalizedAngle)));
                }
                // REPEAT restarts the stops beyond the end point instead of holding the last
                // color.
                return new LinearGradient(x0, y0, x1, y1, colors, positions, Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable paint = new PaintDrawable();
        paint.setDither(true);
        paint.setShape(new RectShape());
        paint.setShaderFactory(shaderFactory);
        return paint;
    }

    /**
     * Uses a gradient pixels.length wide and one pixel high at angle 0, so pixel i takes roughly
     * the color at position i / length; with 100 pixels, pixel 50 falls at 0.5.
     */
    public static void fillGradientPixels(int[] pixels, GradientEnum gradient) {
        int picSize = pixels.length;
        Bitmap bmpGradient = createGradientBitmap(picSize, 1, 0.0, gradient);
        // Convert gradient-bitmap to right size pixel array filled by same gradient as well
        bmpGradient.getPixels(pixels, 0, picSize, 0, 0, picSize, 1);
        // Frees the temporary bitmap once its row has been copied; it must not be drawn or read
        // afterwards.
        bmpGradient.recycle();
    }

    /**
     * Folds any angle into 0 to 180: -90 becomes 270 and then 90, 450 becomes 90, and 200 becomes
     * 20.
     */
    private static double normalizeAngle(double angle) {
        double normal = angle % 360;
        if (normal < 0) {
            normal += 360;
        }
        return normal > 180 ? normal - 180 : normal;
    }
}
