/*
 * Turns a cookie's normalized placement (offsets, scales, preview size, rotation flags, angle)
 * into canvas rectangles and rotated corner points, and measures the angle change of a two-point
 * drag. normalizeScale adjusts a holder's preview size, and fillRect or fillRectFromCookie then
 * turns it into pixels. getCornerPoints rotates a rect from fillRect about its center. All methods
 * are static and keep no state.
 */
package com.ixlevia.photostudio.visual.components.svg;

import android.graphics.PointF;
import android.graphics.RectF;

import com.ixlevia.photostudio.data.cookies.SvgCookieHolder;
import com.ixlevia.photostudio.data.cookies.SvgCookies;

public class CookieGeometry {

    /**
     * Java's % keeps the dividend's sign, so -370 gives -10 and results lie in (-360, 360).
     */
    private static float normalizeAngle(float angle) {
        return angle % 360;
    }

    private static float angleDelta(float target, float source) {
        target = normalizeAngle(target);
        source = normalizeAngle(source);
        // The difference is wrapped by one 360 step, e.g. target 350 and source 10 give 340, then
        // -20.
        float result = target - source;
        if (result < -180) {
            result += 360;
        } else if (result > 180) {
            result -= 360;
        }
        return result;
    }

    /**
     * Scale by the square root of the aspect ratio, clamped to [0.55, 1.75].
     *
     * @param dw decor width
     * @param dh decor height
     * @param ds scale
     *
     * @return clamped scale
     */
    public static float clampScale(float dw, float dh, float ds) {
        // For example 400x100 with ds 1 gives sqrt(4) = 2, clamped to 1.75; dh of 0 gives
        // infinity, also clamped, while 0/0 gives NaN, which passes both checks unchanged.
        float result = (float) Math.sqrt(dw / dh) * ds;
        if (result <= 0.55f) {
            result = 0.55f;
        }
        if (result >= 1.75f) {
            result = 1.75f;
        }
        return result;
    }

    /**
     * Each atan2 gives the direction of a vector between two points, so the result is the signed
     * turn from the first pair's vector to the second pair's.
     */
    public static float angleBetween(float x1, float y1, float x2, float y2, float prevX, float prevY, float newX, float newY) {
        float a1 = (float) Math.toDegrees((float) Math.atan2(y1 - y2, x1 - x2));
        float a2 = (float) Math.toDegrees((float) Math.atan2(prevY - newY, prevX - newX));
        return angleDelta(a2, a1);
    }

    private static PointF rotatePoint(float x1, float y1, float degrees, float mx, float my) {
        PointF pointResult = new PointF();
        // Negating the angle makes these formulas turn points the same way canvas.rotate turns the
        // drawn object about the same pivot.
        float radianAngle = (float) Math.toRadians(degrees * -1);

        pointResult.x = (float) ((x1 - mx) * Math.cos(radianAngle) + (y1 - my) * Math.sin(radianAngle) + mx);
        pointResult.y = (float) ((y1 - my) * Math.cos(radianAngle) - (x1 - mx) * Math.sin(radianAngle) + my);
        return pointResult;
    }

    public static RectF computeRect(SvgCookies cookies, int width, int height, float previewWidth, float previewHeight) {
        RectF rect =  new RectF();
        fillRect(cookies, previewWidth, previewHeight, cookies.getScaleX(), cookies.getScaleY(), width, height, rect);
        return rect;
    }

    public static void fillRect(SvgCookies cookies, float previewWidth, float previewHeight, float scaleX, float scaleY, int width, int height, RectF rect) {
        float minX, maxX, minY, maxY;
        float _x, _y, _w, _h;
        if ((!cookies.isRotateRight && !cookies.isRotateLeft)) {
            // With scale 1, width 1000, preview 0.5 and offset 0.1, the span is 100..600; scale
            // 1.2 gives 0..700, so scaling grows the span evenly about its center at 350.
            maxX = scaleX * width * previewWidth + cookies.getLeftOffset() * width;
            minX = width * previewWidth + cookies.getLeftOffset() * 2 * width - maxX;
        	
            maxY = scaleY * height * previewHeight + cookies.getTopOffset() * height;
            minY = height * previewHeight + cookies.getTopOffset() * 2 * height - maxY;
        	
            rect.set(minX, minY, maxX, maxY);
        } else {
            // Rotated objects swap preview width and height; _x and _w are the far and near edges
            // built as in the unrotated case.
            _x = scaleX * width * previewHeight + cookies.getLeftOffset() * width;
            _y = scaleY * height * previewWidth + cookies.getTopOffset() * height;
            _w = width * previewHeight - _x + cookies.getLeftOffset() * 2 * width;
            _h = previewWidth * height - _y + cookies.getTopOffset() * 2 * height;
        	
            // Keeps the box's center but uses the vertical extent (_y - _h) as the horizontal span
            // and the horizontal extent as the vertical one.
            minX = ((_x + _w) - (_y - _h)) / 2.0f;
            maxX = ((_x + _w) + (_y - _h)) / 2.0f;

            minY = ((_y + _h) - (_x - _w)) / 2.0f;
            maxY = ((_y + _h) + (_x - _w)) / 2.0f;

            if (cookies.isRotateLeft) {
                // mirror vertically for left rotation
                minY = height - maxY;
                // abs keeps the height positive if _x is below _w.
                maxY = minY + Math.abs(_x - _w);
            }
        	
            rect.set(minX, minY, maxX, maxY);
        }
    }

    public static void normalizeScale(SvgCookieHolder holder) {
        // Both sides are divided by the larger one, so 0.8 and 0.4 become 1 and 0.5; two zero
        // sides give NaN.
        float normalizeFactor = Math.max(holder.previewWidth, holder.previewHeight);
        // normalize by the max edge
        holder.previewWidth = holder.previewWidth / normalizeFactor;
        holder.previewHeight = holder.previewHeight / normalizeFactor;
        // divide by the cookie's diff factor
        holder.previewWidth /= holder.cookies.getDiff();
        holder.previewHeight /= holder.cookies.getDiff();
    }

    public static void fillRectFromCookie(SvgCookieHolder holder, int width, int height, RectF rect) {
        SvgCookies cookies = holder.cookies;
        // Fills the caller's rect rather than allocating one as computeRect does.
        fillRect(cookies, holder.previewWidth, holder.previewHeight, cookies.getScaleX(), cookies.getScaleY(), width, height, rect);
    }

    /**
     * get corner points from src cookie and prepared rect
     * order is left-top, right-top, right-bottom, left-bottom
     */
    public static PointF[] getCornerPoints(SvgCookies cookies, RectF rect) {
        PointF[] result = new PointF[4];

        // The pivot is the rect center, the same pivot CookieRenderer gives canvas.rotate, so
        // these points match the drawn corners.
        float rx = rect.centerX();
        float ry = rect.centerY();

        result[0] = rotatePoint(rect.left, rect.top, cookies.getAngle(), rx, ry);
        result[1] = rotatePoint(rect.right, rect.top, cookies.getAngle(), rx, ry);
        result[2] = rotatePoint(rect.right, rect.bottom, cookies.getAngle(), rx, ry);
        result[3] = rotatePoint(rect.left, rect.bottom, cookies.getAngle(), rx, ry);

        return result;
    }
}
