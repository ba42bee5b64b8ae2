/*
 * Draws a filled or outlined shape behind a photo region onto a canvas, and computes the area that
 * shape needs. drawFigure asks computeShapePadding how far the shape reaches past shapeRect and
 * moves the canvas origin to the padded area's top-left. It then picks a fill (a blurred copy of
 * the background, the background itself, or a plain color) and draws a rectangle, rounded
 * rectangle, circle or path with a fill or stroke paint. getShapeBounds returns the same padded
 * area as a rectangle, while mapSvgRect and computeSvgRect size an SVG picture so its clip bounds
 * land on a target rectangle. Two static fallback sizes are shared by the drawing and padding
 * code, and Gson adapters store the two enums as small JSON objects.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ixlevia.photostudio.algorithm.BlurAlgorithm;

import java.io.IOException;

public class DrawFigureBgHelper {
    /**
     * Static, so one pair of values holds for every call; both are zero until setFallbackWidth and
     * setFallbackHeight run, and they are used in place of a missing shape bitmap or photo clip.
     */
    private static int fallbackWidth, fallbackHeight;


    /**
     * Scans values() for an equal constant, so a non-null argument gives its own ordinal; null
     * matches nothing and gives the ordinal of FULL_WIDTH_FIGURE_EMPTY, which is 0 as the first
     * constant. shapeTypeAt reverses this for indices in range.
     */
    public static int shapeIndex(ShapeType shapeType) {
        for (ShapeType st : ShapeType.values()) {
            if (st.equals(shapeType)) {
                return st.ordinal();
            }
        }
        return ShapeType.FULL_WIDTH_FIGURE_EMPTY.ordinal();
    }

    /**
     * Draws the picture into the rectangle from mapSvgRect so the SVG's clip bounds fill dst.
     * Scaling by -1 about dst's center flips it horizontally (mirror) or vertically (reflect)
     * without moving it, and save/restore keeps the flip from affecting later drawing.
     */
    public static void drawSvgPicture(Canvas canvas, RectF dst, Picture picture, com.larvalabs.svgandroid.SvgRenderer renderer, boolean mirror, boolean reflect) {
        RectF pictureClip = mapSvgRect(dst, renderer);
        float mirrorFlag = mirror ? -1.f : 1;
        float reflectFlag = reflect ? -1.f : 1;
        canvas.save();
        canvas.scale(mirrorFlag, reflectFlag, dst.centerX(), dst.centerY());
        canvas.drawPicture(picture, pictureClip);
        canvas.restore();
    }

    public static void setFallbackHeight(int fallbackHeight) {
        DrawFigureBgHelper.fallbackHeight = fallbackHeight;
    }

    public static void setFallbackWidth(int fallbackWidth) {
        DrawFigureBgHelper.fallbackWidth = fallbackWidth;
    }

    /**
     * drawFigure recycles the input right after this call, so it relies on the returned bitmap
     * being a different object.
     */
    public static Bitmap blurBitmap(final Bitmap b, int r) {
        return BlurAlgorithm.blurBitmap(b, r);
    }

    /**
     * Works in a local frame whose origin is shapeRect's top-left minus the shape padding, so the
     * shape fills (0,0) to (bmpWidth,bmpHeight). aspectRatio is passed on as the stroke width and
     * as the inset used at the start and end of the paths.
     */
    public static void drawFigure(Canvas canvas, ShapeType shapeType, Bitmap shapeBitmap, RectF shapeRect, Rect photoClipRect, float angle,
                                  float pivotX, float pivotY, DrawType drawType, Bitmap bgBitmap, int blurRadius, int color, int alpha, float aspectRatio, boolean isHorizontal) {
        Padding padding = computeShapePadding(shapeType, shapeRect, photoClipRect, angle, pivotX, pivotY, isHorizontal);

        // The drawing area is shapeRect grown by its padding, truncated to int; e.g. a 200x100
        // parallelogram pads left and right by 100*0.75/tan60 ≈ 43.3 each, giving 286x100.
        final int bmpWidth = (int) (shapeRect.width() + padding.paddingLeft + padding.paddingRight);
        final int bmpHeight = (int) (shapeRect.height() + padding.paddingTop + padding.paddingBottom);

        // Every later coordinate is relative to the padded area; the same values are subtracted at
        // the end to put the canvas back.
        final int translateX = (int) (shapeRect.left - padding.paddingLeft);
        final int translateY = (int) (shapeRect.top - padding.paddingTop);

        canvas.translate(translateX, translateY);
        Paint paint = new Paint();
        // Only width and style are set here; the stroke's color and alpha are set only in the
        // COLOR branch, which every EMPTY shape is forced into.
        Paint strokePaint = createStrokePaint(color, aspectRatio);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Bitmap bmp = null;

        // Any type whose name contains EMPTY is drawn with the plain color stroke, as is the SVG
        // draw type, so the switch below never sees SVG.
        if (shapeType.toString().contains("EMPTY")) drawType = DrawType.COLOR;
        if (drawType == DrawType.SVG) drawType = DrawType.COLOR;
        switch (drawType) {
            case BLUR:
                // The background is rendered into a bitmap the size of the padded area first, so
                // the blur covers only what lies behind the shape and the result lines up with the
                // local origin.
                Bitmap unblurred = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                Canvas tcan = new Canvas(unblurred);
                if (bgBitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.reset();
                    // Scales the background to photoClipRect's size, then shifts it so the clip's
                    // top-left sits at its place relative to the padded area; e.g. clip left 0,
                    // shape left 50 and left padding 10 give an x shift of -50 + 0 + 10 = -40.
                    matrix.preScale((float) photoClipRect.width() / bgBitmap.getWidth(), (float) photoClipRect.height() / bgBitmap.getHeight());
                    matrix.postTranslate(-shapeRect.left + photoClipRect.left + padding.paddingLeft, -shapeRect.top + photoClipRect.top + padding.paddingTop);
                    // This undoes the shape's rotation so the background lines up with the photo
                    // under it. The pivot is offset by the same padding as the translation.
                    matrix.postRotate(-angle, pivotX - shapeRect.left + padding.paddingLeft, pivotY - shapeRect.top + padding.paddingTop);
                    tcan.drawBitmap(bgBitmap, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));
                }
                // With a null bgBitmap this blurs a fully transparent bitmap.
                bmp = blurBitmap(unblurred, blurRadius);
                unblurred.recycle();
                break;
            case IMAGE:
                // Used as-is as the shader source; the caller keeps ownership and the final
                // recycle skips it.
                bmp = bgBitmap;
                paint.setAlpha(alpha);
                break;
            case COLOR:
                // setColor also sets alpha from the color, so setAlpha has to come after it to
                // take effect.
                paint.setColor(color);
                paint.setAlpha(alpha);
                strokePaint.setColor(color);
                strokePaint.setAlpha(alpha);
                break;
        }

        // When IMAGE gets a null bgBitmap, no shader is set and the shape fills with the paint's
        // default color. In BLUR the bitmap is exactly the drawing area, so the REPEAT tiling
        // shows no seams.
        if (drawType != DrawType.COLOR && bmp != null)
            paint.setShader(new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        RectF dst = new RectF(0, 0, bmpWidth, bmpHeight);
        // When assertions are off, a null shapeBitmap still reaches cornerRadiusOf, which then
        // sizes the radius from the fallback dimensions.
        assert shapeBitmap != null;
        // 5% of the shape bitmap's longer side, e.g. 400x300 gives 20; only the ROUND_RECT cases
        // use it.
        int r = cornerRadiusOf(shapeBitmap);

        switch (shapeType) {
            case RECTANGLE:
            case FULL_WIDTH_FIGURE:
                canvas.drawRect(dst, paint);
                break;
            case ROUND_RECT:
                canvas.drawRoundRect(dst, r, r, paint);
                break;
            case PARALLELOGRAM:
                canvas.drawPath(createParallelogramPath(padding, shapeRect, aspectRatio), paint);
                break;
            case RHOMBUS:
                canvas.drawPath(createRhombusPath(padding, shapeRect, aspectRatio, isHorizontal), paint);
                break;
            case CIRCLE:
                // Radius is half of shapeRect's diagonal, so the circle passes through the rect's
                // corners; CIRCLE padding makes dst a square of that diagonal centered on the
                // rect.
                canvas.drawCircle(dst.centerX(), dst.centerY(), halfDiagonal(shapeRect), paint);
                break;
            //empty figures
            case RECTANGLE_EMPTY:
                canvas.drawRect(dst, strokePaint);
                break;
            case ROUND_RECT_EMPTY:
                canvas.drawRoundRect(dst, r, r, strokePaint);
                break;
            case PARALLELOGRAM_EMPTY:
                canvas.drawPath(createParallelogramPath(padding, shapeRect, aspectRatio), strokePaint);
                break;
            case RHOMBUS_EMPTY:
                canvas.drawPath(createRhombusPath(padding, shapeRect, aspectRatio, isHorizontal), strokePaint);
                break;
            case CIRCLE_EMPTY:
                // CIRCLE_EMPTY has no padding case, so dst keeps shapeRect's size here while the
                // circle still uses the half-diagonal radius and reaches past dst.
                canvas.drawCircle(dst.centerX(), dst.centerY(), halfDiagonal(shapeRect), strokePaint);
                break;
            case FULL_WIDTH_FIGURE_EMPTY:
                // The stroke rect is stretched by the fallback size across the band's thickness
                // (vertically when horizontal, else horizontally), so those two edges are drawn
                // outside the padded area.
                if (isHorizontal) {
                    dst.top -= fallbackHeight;
                    dst.bottom += fallbackHeight;
                    canvas.drawRect(dst, strokePaint);
                } else {
                    dst.left -= fallbackWidth;
                    dst.right += fallbackWidth;
                    canvas.drawRect(dst, strokePaint);
                }
                break;
            case NONE:
                break;
        }

        // The canvas is not saved, so this exact inverse of the first translate is what returns it
        // to its prior state.
        canvas.translate(-translateX, -translateY);

        // Only the blurred bitmap is created here; the caller's bgBitmap, used directly in the
        // IMAGE case, stays alive.
        if (bmp != null && bmp != bgBitmap)
            bmp.recycle();
    }

    /**
     * Returns how far the drawn shape reaches past shapeRect on each side. The two-argument
     * Padding covers left and right only; rectangles, rounded rects, CIRCLE_EMPTY and NONE fall to
     * zero padding.
     */
    private static Padding computeShapePadding(ShapeType shapeType, RectF shapeRect, Rect photoClipRect, float angle, float pivotX, float pivotY, boolean isHorizontal) {
        switch (shapeType) {
            case PARALLELOGRAM:
            case PARALLELOGRAM_EMPTY:
                // Horizontal offset of a 60-degree slant over 0.75 of the height; e.g. height 120
                // gives 90/1.732 ≈ 51.96 on each side.
                float padding = (float) (shapeRect.height() * 0.75f / Math.tan(Math.toRadians(60)));
                return new Padding(padding, padding);
            case RHOMBUS:
            case RHOMBUS_EMPTY:
                if (isHorizontal) {
                    // A horizontal rhombus grows only top and bottom, by a quarter of the width
                    // over tan 60; e.g. width 200 gives 50/1.732 ≈ 28.87.
                    padding = (float) (shapeRect.width() / 2f * 0.5f / Math.tan(Math.toRadians(60)));
                    return new Padding(0, 0, padding, padding);
                }
                padding = (float) (shapeRect.height() / 2f * 0.5f / Math.tan(Math.toRadians(60)));
                return new Padding(padding, padding);
            case CIRCLE:
                // a is the diagonal, and padding each side by half of a minus half the side makes
                // the padded area an a-by-a square; e.g. 300x400 gives a = 500, side padding 100
                // and top/bottom padding 50.
                float a = (float) Math.sqrt(shapeRect.width() * shapeRect.width() + shapeRect.height() * shapeRect.height());
                padding = a / 2 - shapeRect.width() / 2;
                float vPadding = a / 2 - shapeRect.height() / 2;
                return new Padding(padding, padding, vPadding, vPadding);
            case FULL_WIDTH_FIGURE:
            case FULL_WIDTH_FIGURE_EMPTY:
                // A horizontal band is handled as a vertical one turned by 90 degrees, so the rest
                // of the method has only one direction to handle.
                float realAngle = angle;
                if (isHorizontal) realAngle += 90f;
                float maxWidth;
                // Exact multiples of 90 skip the line geometry; the float compare is exact, so
                // 89.9999 still takes the slanted path.
                boolean isRectAngle = Float.compare(0, Math.abs(realAngle % 90)) == 0;
                if (!isRectAngle) {
                    // The reference line runs at realAngle through the shape's left edge at its
                    // vertical middle, with both coordinates offset by photoClipRect's top-left.
                    final float pivotPointOnWidthAxisX = shapeRect.left + photoClipRect.left;
                    final float pivotPointOnWidthAxisY = shapeRect.top + photoClipRect.top + shapeRect.height() / 2f;
                    LineEquation equation = LineEquation.fromAngle(realAngle, pivotPointOnWidthAxisX, pivotPointOnWidthAxisY);
                    // A perpendicular through each clip corner meets the reference line at that
                    // corner's projection, so the spread of the projections is the clip's extent
                    // along the band.
                    LineEquation equation1 = LineEquation.perpendicularThrough(equation, photoClipRect.left, photoClipRect.top);
                    LineEquation equation2 = LineEquation.perpendicularThrough(equation, photoClipRect.right, photoClipRect.top); //top right
                    LineEquation equation3 = LineEquation.perpendicularThrough(equation, photoClipRect.left, photoClipRect.bottom); //bottom left
                    LineEquation equation4 = LineEquation.perpendicularThrough(equation, photoClipRect.right, photoClipRect.bottom); //bottom right

                    // projections of the clip corners onto the line
                    PointF pl11 = intersectLines(equation, equation1);
                    PointF pl12 = intersectLines(equation, equation2);
                    PointF pl13 = intersectLines(equation, equation3);
                    PointF pl14 = intersectLines(equation, equation4);

                    // Compares the projections of the two diagonal pairs, top-left with
                    // bottom-right and bottom-left with top-right; the larger distance is taken as
                    // the clip's length along the band.
                    float distanceLeftLines = pointDistance(pl11, pl14);
                    float distanceRightLines = pointDistance(pl13, pl12);
                    maxWidth = Math.max(distanceLeftLines, distanceRightLines);
                } else {
                    // At 0 or 180 degrees the band runs along the clip's width, and at 90 or 270
                    // along its height; a null photoClipRect uses the fallback size.
                    if (Float.compare(0, Math.abs(realAngle % 180)) == 0) {
                        maxWidth = photoClipRect == null ? fallbackWidth : photoClipRect.width();
                    } else {
                        maxWidth = photoClipRect == null ? fallbackHeight : photoClipRect.height();
                    }
                }

                float x0 = 0, y0 = 0;
                // Java's % keeps the sign, so the angle is brought into [0, 360) by hand; e.g. -30
                // becomes 330.
                realAngle = realAngle % 360;
                if (realAngle < 0) realAngle = 360 + realAngle;

                // Each quadrant has its own starting corner of the clip: 0-90 top-left, 90-180
                // top-right, 180-270 bottom-right, the rest bottom-left.
                if (realAngle >= 0 && realAngle < 90) {
                    x0 = photoClipRect.left;
                    y0 = photoClipRect.top;
                } else if (realAngle >= 90 && realAngle < 180) {
                    x0 = photoClipRect.right;
                    y0 = photoClipRect.top;
                } else if (realAngle >= 180 && realAngle < 270) {
                    x0 = photoClipRect.right;
                    y0 = photoClipRect.bottom;
                } else {
                    x0 = photoClipRect.left;
                    y0 = photoClipRect.bottom;
                }

                // Projects the corner-to-pivot vector onto the band direction and subtracts the
                // pivot's offset from the shape's left edge, giving the distance from that corner
                // to the shape's start. E.g. angle 0, corner x 0, pivot x 150, shape left 100: 150
                // - 50 = 100.
                float distOX = (float) (((pivotX - x0) * Math.cos(Math.toRadians(realAngle))) + ((pivotY - y0) * Math.sin(Math.toRadians(realAngle))) - (pivotX - shapeRect.left));
                // distOX + shape width + distOY always sums to maxWidth + 0.4 × clip width, so the
                // band overshoots the clip's extent by 20% of the clip width at each end.
                distOX += photoClipRect.width() * 0.2f;
                float distOY = maxWidth - distOX - shapeRect.width() + photoClipRect.width() * 0.4f;
                // Horizontal bands put the two extents on top and bottom, all others on left and
                // right.
                return isHorizontal ? new Padding(0, 0, distOX, distOY) : new Padding(distOX, distOY);
            case ROUND_RECT:
            case ROUND_RECT_EMPTY:
            case RECTANGLE:
            case RECTANGLE_EMPTY:
            default:
                return new Padding(0, 0);
        }
    }

    /**
     * The padded area that drawFigure draws into, expressed in canvas coordinates before
     * drawFigure's translation.
     */
    public static RectF getShapeBounds(ShapeType shapeType, RectF clipRect, Rect photoClipRect, float angle, float pivotX, float pivotY, boolean isHorizontal) {
        Padding padding = computeShapePadding(shapeType, clipRect, photoClipRect, angle, pivotX, pivotY, isHorizontal);

        return new RectF(clipRect.left - padding.paddingLeft,
                clipRect.top - padding.paddingTop,
                clipRect.right + padding.paddingRight,
                clipRect.bottom + padding.paddingBottom);
    }

    /**
     * Converts the small renderer's clip bounds to fractions of its picture size (e.g. left 20 on
     * a 200-wide picture becomes 0.1), then fits shapeRect's size, centered on photoClipRect,
     * against the big renderer.
     */
    public static RectF computeSvgRect(com.larvalabs.svgandroid.SvgRenderer smallClipRenderer, com.larvalabs.svgandroid.SvgRenderer drawBigRenderer, RectF shapeRect, RectF photoClipRect) {
        RectF relativeRect = smallClipRenderer.getClipBounds();
        relativeRect.top /= smallClipRenderer.getPicture().getHeight(); //relative top
        relativeRect.bottom /= smallClipRenderer.getPicture().getHeight();
        relativeRect.left /= smallClipRenderer.getPicture().getWidth();
        relativeRect.right /= smallClipRenderer.getPicture().getWidth();

        return computeFittedRect(shapeRect, photoClipRect, relativeRect, drawBigRenderer);
    }

    /**
     * Returns the rectangle into which the whole picture must be drawn so that its clip bounds
     * cover dRect. l, r, t and b are the clip margins as fractions of the picture. The axis where
     * dRect is relatively longer (aspect = height/width) is fitted exactly; the other follows the
     * picture's aspect, with the excess split evenly. E.g. a 100x100 picture clipped to 10..90
     * with dRect 0,0,80,80 gives -10,-10,90,90. Margins summing to 1 or a zero-size clip divide by
     * zero.
     */
    public static RectF mapSvgRect(RectF dRect, com.larvalabs.svgandroid.SvgRenderer renderer) {
        RectF clip = renderer.getClipBounds();
        int width = renderer.getPicture().getWidth();
        int height = renderer.getPicture().getHeight();
        float drawRectAspect = dRect.height() / dRect.width();
        float srcRectAspect = (float) height / width;
        float clipRectAspect = clip.height() / clip.width();
        float l = clip.left / width;
        float r = (width - clip.right) / width;
        float t = clip.top / height;
        float b = (height - clip.bottom) / height;

        float newLeftf, newTopf, newRightf, newBottomf;
        if (drawRectAspect > clipRectAspect) {
            newTopf = dRect.top - t * (dRect.height() / (1 - t - b));
            newBottomf = dRect.bottom + b * (dRect.height() / (1 - t - b));
            newLeftf = dRect.left - l * ((newBottomf - newTopf) / srcRectAspect) - ((newBottomf - newTopf) / srcRectAspect * (1f - l - r) - dRect.width()) / 2;
            newRightf = dRect.right + r * ((newBottomf - newTopf) / srcRectAspect) + ((newBottomf - newTopf) / srcRectAspect * (1f - l - r) - dRect.width()) / 2;
        } else {
            newLeftf = dRect.left - l * (dRect.width() / (1 - l - r));
            newRightf = dRect.right + r * (dRect.width() / (1 - l - r));
            newTopf = dRect.top - t * ((newRightf - newLeftf) * srcRectAspect) - ((newRightf - newLeftf) * srcRectAspect * (1f - t - b) - dRect.height()) / 2;
            newBottomf = dRect.bottom + b * ((newRightf - newLeftf) * srcRectAspect) + ((newRightf - newLeftf) * srcRectAspect * (1f - t - b) - dRect.height()) / 2;
        }

        return new RectF(newLeftf, newTopf, newRightf, newBottomf);
    }

    /**
     * Centers a shapeRect-sized box on photoClipRect, maps it through the big renderer and trims
     * it by the relative clip to find where the visible SVG lands. Each Diff is how far that lands
     * past one photoClipRect edge, as a fraction of the clip's size.
     */
    private static RectF computeFittedRect(RectF shapeRect, RectF photoClipRect, RectF clip, com.larvalabs.svgandroid.SvgRenderer renderer) {
        RectF dst = new RectF(photoClipRect.centerX() - shapeRect.width() / 2f, photoClipRect.centerY() - shapeRect.height() / 2f,
                photoClipRect.centerX() + shapeRect.width() / 2f, photoClipRect.centerY() + shapeRect.height() / 2f);
        dst = mapSvgRect(dst, renderer);

        // Each line reads dst.height() or dst.width() after the line before changed it, so the
        // bottom trim uses the already shortened height.
        dst.top += dst.height() * clip.top; //relative top
        dst.bottom -= dst.height() * (1f - clip.bottom);
        dst.left += dst.width() * clip.left; //relative left
        dst.right -= dst.width() * (1f - clip.right);

        float topDiff = (dst.bottom - photoClipRect.bottom) / photoClipRect.height();
        float bottomDiff = (photoClipRect.top - dst.top) / photoClipRect.height();
        float leftDiff = (dst.right - photoClipRect.right) /  photoClipRect.width();
        float rightDiff = (photoClipRect.left - dst.left) /  photoClipRect.width();
        // Shrinks by the worst overshoot and a further 0.05; e.g. 0.25 gives 1/1.5 - 0.05 ≈ 0.617.
        // Negative Diffs, with the SVG inside the clip, give a factor that can exceed 1.
        float keepCenterBigAspect = 1f / (1 + 2 * Math.max(Math.max(leftDiff, rightDiff), Math.max(topDiff, bottomDiff))) - 0.05f;
        return new RectF(photoClipRect.centerX() - shapeRect.width() * keepCenterBigAspect / 2f,
                photoClipRect.centerY() - shapeRect.height() * keepCenterBigAspect / 2f,
                photoClipRect.centerX() + shapeRect.width() * keepCenterBigAspect / 2f,
                photoClipRect.centerY() + shapeRect.height() * keepCenterBigAspect / 2f);
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    private static float pointDistance(PointF p1, PointF p2) {
        return distance(p1.x, p1.y, p2.x, p2.y);
    }

    private static float halfDiagonal(RectF rect) {
        float a = rect.width();
        float b = rect.height();

        return (float) (Math.sqrt(a * a + b * b) / 2.0);
    }

    /**
     * Integer math: a longer side of 400 gives 400*50/1000 = 20, and any side under 20 gives 0.
     */
    private static int cornerRadiusFor(int width, int height) {
        return Math.max(width, height) * 50 / 1000;
    }

    private static int cornerRadiusOf(Bitmap bitmap) {
        if (bitmap == null)
            return cornerRadiusFor(fallbackWidth, fallbackHeight);
        else
            return cornerRadiusFor(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Solves s1·x + i1 = s2·x + i2. The value named y holds the shared x-coordinate (i2 - i1)/(s1
     * - s2), and x holds the height on l1 there, so the PointF's fields are swapped;
     * pointDistance, the only use, is unchanged by that. Equal slopes divide by zero.
     */
    private static PointF intersectLines(LineEquation l1, LineEquation l2) {
        float l1a = -1 * l1.slope;
        float l1b = -1 * l1.intercept;

        float l2a = -1 * l2.slope;
        float l2b = -1 * l2.intercept;

        float y = (l1b * 1 / 1 - l2b) / (l2a - l1a * 1 / 1);
        float x = (-1 * l1a * y - l1b) / 1;
        return new PointF(x, y);
    }

    /**
     * No color is set here, so the stroke keeps the Paint default until drawFigure's COLOR branch
     * sets one.
     */
    private static Paint createStrokePaint(int color, float strokeWidth) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    /**
     * Six-point outline with pointed ends along the narrow axis, fitted to the padded area. p /
     * 0.5 * 0.5 is just p, and paddingDiff = 2p; e.g. horizontal, 200x100 with p ≈ 28.87: top
     * vertex (100,0), upper corners at y ≈ 57.7, lower corners at y = 100, bottom vertex at y ≈
     * 157.7, which equals bmpHeight. close() is not called; the first and last points sit off the
     * corner by strokeWidth/3 and 3 in different directions.
     */
    private static Path createRhombusPath(Padding padding, RectF shapeRect, float strokeWidth, boolean isHorizontal) {
        Path path = new Path();
        if (isHorizontal) {
            final float newPaddingTop = padding.paddingTop / 0.5f * 0.5f;
            final float newPaddingBottom = padding.paddingBottom / 0.5f * 0.5f;
            final float paddingDiff = newPaddingTop + newPaddingBottom;
            path.moveTo(0 , paddingDiff - strokeWidth / 3f - 3); //upper left point
            path.lineTo(0 , shapeRect.height() + newPaddingTop - newPaddingBottom); //lower left point
            path.lineTo(shapeRect.width() / 2, shapeRect.height() + newPaddingTop * 2); //bottom vertex
            path.lineTo(shapeRect.width(), shapeRect.height() + newPaddingBottom - newPaddingTop); //lower right point
            path.lineTo(shapeRect.width(), paddingDiff); //upper right point
            path.lineTo(shapeRect.width() / 2, 0); //top vertex
            path.lineTo(- strokeWidth / 3f + 3, paddingDiff); //back to upper left
        } else {
            final float newPaddingLeft = padding.paddingLeft / 0.5f * 0.5f;
            final float newPaddingRight = padding.paddingRight / 0.5f * 0.5f;
            final float paddingDiff = newPaddingLeft + newPaddingRight;
            path.moveTo(paddingDiff - strokeWidth / 3f - 3 , 0); //top left
            path.lineTo(shapeRect.width() + newPaddingRight - newPaddingLeft , 0); //top right
            path.lineTo(shapeRect.width() + newPaddingRight * 2 , shapeRect.height() / 2f); //right vertex
            path.lineTo(shapeRect.width() + newPaddingRight - newPaddingLeft , shapeRect.height()); //bottom right
            path.lineTo(paddingDiff, shapeRect.height()); //bottom left
            path.lineTo(0, shapeRect.height() / 2f); //left vertex
            path.lineTo(paddingDiff, - strokeWidth / 3f + 3); //top left
        }

        return path;
    }

    /**
     * newPadding is a third of p (p/0.75·0.25). The top edge runs from p + p/3 to width + 2p and
     * the bottom edge from 0 to width + p - p/3, so both are width + 2p/3 long, and the shape
     * touches both sides of the padded area. E.g. height 120: p ≈ 51.96, newPadding ≈ 17.32.
     */
    private static Path createParallelogramPath(Padding padding, RectF shapeRect, float strokeWidth) {
        Path path = new Path();
        float newPadding = padding.paddingLeft / 0.75f * 0.25f;
        path.moveTo(newPadding + padding.paddingLeft - strokeWidth / 3f - 3 , 0); //top left
        path.lineTo(shapeRect.width() + 2 * padding.paddingLeft , 0); //top right
        path.lineTo(shapeRect.width() + padding.paddingLeft - newPadding, shapeRect.height()); //bottom right
        path.lineTo(0 , shapeRect.height()); //bottom left
        path.lineTo(newPadding + padding.paddingLeft, - strokeWidth / 3f + 3); //back to top left

        return path;
    }

    /**
     * Positions at or past the constant count map to NONE; a negative position is not checked and
     * throws ArrayIndexOutOfBoundsException.
     */
    public static ShapeType shapeTypeAt(int position) {
        return position < ShapeType.values().length ? ShapeType.values()[position] : ShapeType.NONE;
    }

    public enum DrawType {BLUR, IMAGE, COLOR, SVG}

    /**
     * Order matters: shapeIndex and shapeTypeAt use ordinals as positions, and null maps to the
     * first constant.
     */
    public enum ShapeType {FULL_WIDTH_FIGURE_EMPTY, CIRCLE_EMPTY, ROUND_RECT_EMPTY, PARALLELOGRAM_EMPTY, RHOMBUS_EMPTY, RECTANGLE_EMPTY,
                            FULL_WIDTH_FIGURE, CIRCLE, ROUND_RECT, PARALLELOGRAM, RHOMBUS, RECTANGLE, NONE};


    /**
     * Gson adapter that writes a DrawType as an object with one dtName field holding the
     * constant's name. Values are cast to DrawType without a check, so it fits only DrawType
     * fields.
     */
    public static class DrawTypeAdapter<T> extends TypeAdapter<T> {

        @Override
        public void write(JsonWriter writer, T value) throws IOException {
            if(value == null) {
                writer.nullValue();
            } else {
                writer.beginObject().name("dtName").value(((DrawType)value).name()).endObject();
            }
        }

        @Override
        public T read(JsonReader reader) throws IOException {
            // Stays COLOR when the dtName field is missing or names no constant.
            DrawType dtName = DrawType.COLOR;
            // A JSON null, as write() stores a null value, reads as COLOR.
            if(reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return (T) dtName;
            }
            reader.beginObject();
            if(reader.peek() == JsonToken.NULL) {
                reader.nextNull();
            } else {
                while(reader.hasNext()) {
                    if("dtName".equals(reader.nextName())) {
                        String value = reader.nextString();
                        DrawType[] types = DrawType.values();
                        for (DrawType type : types) {
                            if (value.equals(type.name())) {
                                dtName = type;
                                break;
                            }
                        }
                    }
                }
            }

            reader.endObject();
            return (T) dtName;
        }
    }

    /**
     * Same scheme as DrawTypeAdapter for ShapeType, under the stName field, falling back to NONE
     * for JSON null, a missing field or an unknown name.
     */
    public static class ShapeTypeAdapter<T> extends TypeAdapter<T> {

        @Override
        public void write(JsonWriter writer, T value) throws IOException {
            if(value == null) {
                writer.nullValue();
            } else {
                writer.beginObject().name("stName").value(((ShapeType)value).name()).endObject();
            }
        }

        @Override
        public T read(JsonReader reader) throws IOException {
            ShapeType stName = ShapeType.NONE;
            if(reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return (T) stName;
            }
            reader.beginObject();
            if(reader.peek() == JsonToken.NULL) {
                reader.nextNull();
            } else {
                while(reader.hasNext()) {
                    if("stName".equals(reader.nextName())) {
                        String value = reader.nextString();
                        ShapeType[] types = ShapeType.values();
                        for (ShapeType type : types) {
                            if (value.equals(type.name())) {
                                stName = type;
                                break;
                            }
                        }
                    }
                }
            }

            reader.endObject();
            return (T) stName;
        }
    }

    /**
     * Extra extent of a shape past shapeRect on each side. The two-argument constructor puts its
     * first argument on the left and its second on the right, and sets top and bottom to zero.
     */
    private static class Padding {
        final float paddingLeft;
        final float paddingRight;
        final float paddingTop;
        final float paddingBottom;

        private Padding(float padding, float vPadding) {
            paddingLeft = padding;
            paddingRight = vPadding;
            paddingTop = 0;
            paddingBottom = 0;
        }

        private Padding(float paddingLeft, float paddingRight, float paddingTop, float paddingBottom) {
            this.paddingLeft = paddingLeft;
            this.paddingRight = paddingRight;
            this.paddingTop = paddingTop;
            this.paddingBottom = paddingBottom;
        }
    }

    /**
     * Line in slope-intercept form, used to project clip corners onto the band direction; exact
     * multiples of 90 degrees are handled before any line is built.
     */
    private static class LineEquation {
        final float slope, intercept;

        /**
         * <p>Line equation is y = slope * x + intercept.</p>
         * @param slope slope
         * @param intercept intercept
         */
        private LineEquation(float slope, float intercept) {
            this.slope = slope;
            this.intercept = intercept;
        }

        /**
         * <p>Returns line equation by angle and any point on the line.</p>
         *
         * @param angle given angle
         * @param x1     x
         * @param y1     y
         * @return line equation
         */
        static LineEquation fromAngle(float angle, float x1, float y1) {
            float slope = (float) (Math.tan(Math.toRadians(angle)));
            // e.g. 45 degrees through (10, 30) gives slope 1 and intercept 30 - 10 = 20.
            float intercept = -1 * x1 * slope + y1;
            return new LineEquation(slope, intercept);
        }


        /**
         * <p>Returns line equation that is perpendicular line to given and passes through given point.</p>
         *
         * @param l given line  equation
         * @param x x of the point the perpendicular passes through
         * @param y y of the point the perpendicular passes through
         * @return perpendicular line going through the (x, y)
         */
        static LineEquation perpendicularThrough(LineEquation l, float x, float y) {
            // atan gives an angle in (-90, 90), which is turned by -90; e.g. slope 1 gives 45 and
            // then -45, so slope -1, the negative reciprocal.
            float matheAngle = (float) Math.toDegrees(Math.atan(l.slope));
            return fromAngle(matheAngle - 90, x, y);
        }

    }
}
