/*
 * Draws a stored Path through a scaled temporary copy, leaving the stored path unchanged. With XOR
 * clipping on, it first floods a clip-sized rectangle with the paint, then fits the path centered
 * into that rectangle and draws it in XOR mode, so opaque path areas clear the flooded color.
 */
package com.larvalabs.svgandroid.shape;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class PathShape implements DrawElement {

    private Path path;

    private boolean xorClip;
    private int clipWidth;
    private int clipHeight;

    public PathShape(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float scaleX, float scaleY) {
        Path tempPath = new Path();
        Matrix m = new Matrix();
        m.preScale(scaleX, scaleY);
        tempPath.addPath(path, m);

        if (xorClip) {
            RectF bounds;
            RectF rect = new RectF(0, 0, clipWidth, clipHeight);
            canvas.save();
            canvas.clipRect(rect);
            canvas.drawPaint(paint);
            canvas.restore();

            // The initial value is discarded because computeBounds overwrites it with the path's
            // own bounds.
            bounds = new RectF(rect);
            tempPath.computeBounds(bounds, true);

            Matrix matrix = new Matrix();
            // CENTER scales uniformly to fit and then centers; path bounds of 50 by 100 fitted
            // into 200 by 200 scale by 2 and span x 50 to 150.
            matrix.setRectToRect(bounds, rect, Matrix.ScaleToFit.CENTER);
            tempPath.transform(matrix);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
            canvas.drawPath(tempPath, paint);
            // The caller's paint is shared with later draws, so the transfer mode must be cleared.
            paint.setXfermode(null);
        } else {
            canvas.drawPath(tempPath, paint);
        }
    }

    public void setXorClip(boolean xorClip, int clipWidth, int clipHeight) {
        this.xorClip = xorClip;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }
}
