package com.ixlevia.photostudio.visual.components.svg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.cookies.SvgCookieHolder;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.larvalabs.svgandroid.SVGParseException;
import com.larvalabs.svgandroid.SvgRenderer;
import com.larvalabs.svgandroid.d;

import java.io.FileInputStream;
import java.io.InputStream;

public class CookieRenderer {
    private static Paint maskPaint;
    private static Paint borderPaint;
    private static Bitmap cornerIcon;
    private static Drawable rotateIcon;
    private static Drawable resizeIcon;

    static {
        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.TRANSPARENT);
        maskPaint.setAntiAlias(true);
        // With SRC_IN and a transparent colour, the mask rect replaces existing pixels inside it
        // with transparency.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Resources resources = ServiceLocator.getContext().getResources();
        int color = resources.getColor(R.color.selection_color);
        int borderWidth = resources.getDimensionPixelSize(R.dimen.one_dp);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(color);
    }

    private static void loadIcons() {
        if (cornerIcon == null || cornerIcon.isRecycled()) {
            Resources resources = ServiceLocator.getContext().getResources();
            rotateIcon = BitmapCache.getDrawable(resources, R.drawable.rotate, true);
            resizeIcon = BitmapCache.getDrawable(resources, R.drawable.resize, true);
            cornerIcon = BitmapCache.createCornerBitmap(resources);
        }
    }

    /**
     * Draw selected resource to canvas.
     *
     * @param ctx     {@link Context}
     * @param canvas  {@link Canvas}
     * @param resId   Resource ID
     * @param cookies {@link SvgCookies} data for resource
     */
    public static void drawResource(Context ctx, Canvas canvas, int resId, SvgCookies cookies) {
        if (ctx == null || canvas == null) {
            throw new NullPointerException();
        }

        // The SVG is parsed on every call; nothing here caches it.
        SvgRenderer svg = d.a(ctx.getResources(), resId);
        svg.renderCookies(cookies);
        drawSvg(canvas, svg, cookies);
    }

    /**
     * Draw bitmap cookie at canvas.
     *
     * @param ctx     {@link Context}
     * @param canvas  {@link Canvas}
     * @param cookies {@link SvgCookies} data
     */
    public static void drawCookies(Context ctx, Canvas canvas, SvgCookies cookies) {
        drawCookiesScaled(ctx, canvas, cookies, false);
    }

    /**
     * Draw bitmap cookie at canvas.
     *
     * @param ctx           {@link Context}
     * @param canvas        {@link Canvas}
     * @param cookies       {@link SvgCookies} data
     * @param imageNoScaled set to 'true' to center the image on the canvas.
     */
    public static void drawCookiesScaled(Context ctx, Canvas canvas, SvgCookies cookies, boolean imageNoScaled) {
        drawBitmapCookie(ctx, canvas, cookies, imageNoScaled, true);
    }

    /**
     * Draw Bitmap cookie at canvas.
     *
     * @param ctx                  {@link Context}
     * @param canvas               {@link Canvas}
     * @param cookies              {@link SvgCookies} data
     * @param imageNoScaled        set to 'true' to center the image on the canvas.
     * @param normalizeScaleFactor Scale will be normalized before draw image onto canvas.
     */
    public static void drawBitmapCookie(Context ctx, Canvas canvas, SvgCookies cookies, boolean imageNoScaled, boolean normalizeScaleFactor) {
        if (canvas == null || cookies == null) {
            throw new NullPointerException();
        }

        InputStream is = null;
        Bitmap bitmap = null;
        // A positive resource id takes precedence over any file path or Uri.
        if (cookies.getResId() > 0) {
            bitmap = BitmapFactory.decodeResource(ctx.getResources(), cookies.getResId());
        } else {
            try {
                // Asset paths are opened through AssetManager with the prefix stripped. A Uri on
                // the cookies takes priority over a plain file path.
                if (cookies.getFilePath().startsWith("file:///android_asset/")) {
                    is = ctx.getAssets().open(cookies.getFilePath().substring("file:///android_asset/".length()));
                } else {
                    if (cookies.getUri() != null) {
                        is = ctx.getContentResolver().openInputStream(cookies.getUri());
                    } else {
                        is = new FileInputStream(cookies.getFilePath());
                    }
                }
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                // do nothing
            } finally {
                FileIOTools.close(is);
            }
        }
        // Both decode failure and stream errors reach this point as a null bitmap, because the
        // catch above swallows the exception.
        if (bitmap == null) {
            throw new NullPointerException("Can not open file path! - " + cookies.getFilePath());
        }

        SvgCookieHolder holder = new SvgCookieHolder(0, "");
        holder.cookies = cookies;
        holder.previewX = 1f;
        holder.previewY = 1f;

        // A zero X means no stored size, so the size comes from the bitmap relative to the canvas.
        // With a 90-degree turn the canvas axes swap, so width is measured against canvas height.
        // Example: a 200x100 bitmap on a 400x800 canvas gives 0.25 x 0.25 when not rotated.
        if (Float.compare(cookies.getX(), 0f) == 0) {
            Point rotateSize = new Point(canvas.getWidth(), canvas.getHeight());
            if (cookies.isRotateRight || cookies.isRotateLeft) {
                holder.previewWidth = bitmap.getWidth() / (float) rotateSize.y;
                holder.previewHeight = bitmap.getHeight() / (float) rotateSize.x;
            } else {
                holder.previewWidth = bitmap.getWidth() / (float) rotateSize.x;
                holder.previewHeight = bitmap.getHeight() / (float) rotateSize.y;
            }
        } else {
            holder.previewWidth = cookies.getX();
            holder.previewHeight = cookies.getY();
        }

        if (normalizeScaleFactor) {
            CookieGeometry.normalizeScale(holder);
        }
        // Offsets are fractions of the canvas, so (1 - size) / 2 centers the object. Example:
        // previewWidth 0.5 gives a left offset of 0.25. This writes into the caller's cookies, so
        // the change outlives the call.
        if (imageNoScaled) {
            // center the image on the canvas
            holder.cookies.setLeftOffset((1f - holder.previewWidth) / 2f);
            holder.cookies.setTopOffset((1f - holder.previewHeight) / 2f);
        }

        CookieRenderer.drawBitmapObject(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), holder, bitmap, false, false);

        // The bitmap is decoded here and used only inside this call, so it is recycled right after
        // drawing. Code that later keeps a reference to it must drop this line.
        bitmap.recycle();
    }

    public static void drawFile(Context ctx, Canvas canvas, String svgFilepath, SvgCookies cookies) {
        drawFileScaled(ctx, canvas, svgFilepath, cookies, true);
    }

    /**
     * Draw SVG file at canvas.
     *
     * @param ctx          {@link Context}
     * @param canvas       {@link Canvas}
     * @param svgFilepath  Full file path to svg file.
     * @param cookies      {@link SvgCookies} data
     * @param normalizeMax If true - preview size is normalized by its max edge.
     */
    public static void drawFileScaled(Context ctx, Canvas canvas, String svgFilepath, SvgCookies cookies, boolean normalizeMax) {
        if (canvas == null || svgFilepath == null || cookies == null) {
            throw new NullPointerException();
        }

        InputStream is = null;
        SvgRenderer svg = null;
        try {
            if (svgFilepath.startsWith("file:///android_asset/")) {
                is = ctx.getAssets().open(svgFilepath.substring("file:///android_asset/".length()));
            } else {
                if (cookies.getUri() != null) {
                    is = ctx.getContentResolver().openInputStream(cookies.getUri());
                } else {
                    is = new FileInputStream(svgFilepath);
                }
            }
            svg = d.a(is);
        } catch (Exception e) {
            svg = null;
        } finally {
            FileIOTools.close(is);
        }
        // A parse failure is reported as SVGParseException, whether the stream failed to open,
        // failed to parse or gave a null picture.
        if (svg == null || svg.getPicture() == null) {
            throw new SVGParseException("Can not open file!");
        }

        svg.renderCookies(cookies);
        drawSvgScaled(canvas, svg, cookies, normalizeMax);
    }

    /**
     * Draw Bitmap object.
     *
     * @param canvas    {@link Canvas}
     * @param clipLeft  Left offset.
     * @param clipTop   Top offset.
     * @param clipWidth Width of the drawing area.
     * @param clipHeight Height of the drawing area.
     * @param holder    Container with data for rendering.
     * @param bitmap    {@link Bitmap} for draw
     * @param drawSelection If selection frame is drawn
     * @param drawMask If mask is drawn
     */
    public static void drawBitmapObject(Canvas canvas, int clipLeft, int clipTop, int clipWidth, int clipHeight, SvgCookieHolder holder, Bitmap bitmap, boolean drawSelection, boolean drawMask) {
        if (canvas == null || holder == null) {
            return;
        }

        // compute object rect and shift it by the offsets
        RectF rect = CookieGeometry.computeRect(holder.cookies, clipWidth, clipHeight, holder.previewWidth, holder.previewHeight);
        rect.set(rect.left + clipLeft, rect.top + clipTop, rect.right + clipLeft, rect.bottom + clipTop);

        // Every rotate and scale below is undone by the matching restore(), so the caller's canvas
        // matrix is unchanged afterwards.
        canvas.save();
        // rotate at object coordinates
        canvas.rotate(holder.cookies.getAngle(), rect.centerX(), rect.centerY());

        if (drawSelection) {
            if (drawMask) {
                canvas.drawRect(rect, maskPaint);
            }
            drawSelection(canvas, rect);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            // borderPaint is shared with the selection frame. Its alpha is borrowed for the bitmap
            // and reset to 0xFF below, so the frame is not drawn faded.
            borderPaint.setAlpha(holder.cookies.getAlpha());
            // The flip scale is applied after the selection is drawn, so the frame and icons are
            // never mirrored.
            canvas.scale(holder.cookies.isFlipHorizontal() ? -1 : 1, holder.cookies.isFlipVertical() ? -1 : 1, rect.centerX(), rect.centerY());
            // previewX and previewY shrink the rect from its top-left corner. They are 1 for
            // bitmaps, so the bitmap fills the whole rect.
            rect.right = rect.left + rect.width() * holder.previewX;
            rect.bottom = rect.top + rect.height() * holder.previewY;
            canvas.drawBitmap(bitmap, null, rect, borderPaint);
            borderPaint.setAlpha(0xFF);
        }
        canvas.restore();
    }

    /**
     * Draw Picture image.
     *
     * @param canvas    {@link Canvas}
     * @param clipLeft  Left offset.
     * @param clipTop   Top offset.
     * @param clipWidth Width of the drawing area.
     * @param clipHeight Height of the drawing area.
     * @param holder    Container with data for rendering.
     * @param drawSelection If selection frame is drawn
     * @param drawMask If mask is drawn
     */
    public static void drawPictureObject(Canvas canvas, int clipLeft, int clipTop, int clipWidth, int clipHeight, SvgCookieHolder holder, boolean drawSelection, boolean drawMask) {
        if (canvas == null) {
            return;
        }

        // compute object rect and shift it by the offsets
        RectF rect = CookieGeometry.computeRect(holder.cookies, clipWidth, clipHeight, holder.previewWidth, holder.previewHeight);
        rect.set(rect.left + clipLeft, rect.top + clipTop, rect.right + clipLeft, rect.bottom + clipTop);

        canvas.save();
        // rotate at object coordinates
        canvas.rotate(holder.cookies.getAngle(), rect.centerX(), rect.centerY());
        if (drawMask) {
            canvas.drawRect(rect, maskPaint);
        }
        if (drawSelection) {
            drawSelection(canvas, rect);
        }
        // flip
        canvas.scale(holder.cookies.isFlipHorizontal() ? -1 : 1, holder.cookies.isFlipVertical() ? -1 : 1, rect.centerX(), rect.centerY());
        // holder.svg must be set, and so must holder.cookies, which is used above; this method
        // checks only canvas for null.
        canvas.drawPicture(holder.svg.getPicture(), rect);
        canvas.restore();
    }

    /**
     * Draw selection frame with corner, rotate and resize icons.
     */
    public static void drawSelection(Canvas canvas, RectF rect) {
        // Icons load lazily and reload after the corner bitmap is recycled. Reloading is keyed on
        // cornerIcon alone.
        loadIcons();

        canvas.drawRect(rect, borderPaint);
        // Corner bitmaps are offset by half the icon width on both axes. The same dx is used
        // vertically, so the icons centre on the corners only when they are square.
        int dx = CookieRenderer.cornerIcon.getWidth() / 2;
        int minX = (int) (rect.left - dx);
        int maxX = (int) (rect.right - dx);
        int minY = (int) (rect.top - dx);
        int maxY = (int) (rect.bottom - dx);

        canvas.drawBitmap(CookieRenderer.cornerIcon, minX, minY, borderPaint);
        canvas.drawBitmap(CookieRenderer.cornerIcon, maxX, minY, borderPaint);
        canvas.drawBitmap(CookieRenderer.cornerIcon, minX, maxY, borderPaint);
        canvas.drawBitmap(CookieRenderer.cornerIcon, maxX, maxY, borderPaint);

        // The icon is drawn at two-thirds of its intrinsic size, centred on the rect corner.
        int iconDelta = CookieRenderer.rotateIcon.getIntrinsicWidth() / 3;
        int iconHalfHeight = CookieRenderer.rotateIcon.getIntrinsicHeight() / 3;
        CookieRenderer.rotateIcon.setBounds((int) (rect.left - iconDelta), (int) (rect.top - iconHalfHeight), (int) (rect.left + iconDelta), (int) (rect.top + iconHalfHeight));
        CookieRenderer.rotateIcon.draw(canvas);
        CookieRenderer.rotateIcon.setBounds((int) (rect.right - iconDelta), (int) (rect.bottom - iconHalfHeight), (int) (rect.right + iconDelta), (int) (rect.bottom + iconHalfHeight));
        CookieRenderer.rotateIcon.draw(canvas);
        CookieRenderer.resizeIcon.setBounds((int) (rect.left - iconDelta), (int) (rect.bottom - iconHalfHeight), (int) (rect.left + iconDelta), (int) (rect.bottom + iconHalfHeight));
        CookieRenderer.resizeIcon.draw(canvas);
        CookieRenderer.resizeIcon.setBounds((int) (rect.right - iconDelta), (int) (rect.top - iconHalfHeight), (int) (rect.right + iconDelta), (int) (rect.top + iconHalfHeight));
        CookieRenderer.resizeIcon.draw(canvas);
    }

    public static void drawSvg(Canvas canvas, SvgRenderer svg, SvgCookies cookies) {
        drawSvgScaled(canvas, svg, cookies, true);
    }

    public static void drawSvgScaled(Canvas canvas, SvgRenderer svg, SvgCookies cookies, boolean scaleNormalized) {
        if (canvas == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        SvgCookieHolder holder = new SvgCookieHolder(0, "");
        holder.svg = svg;
        holder.cookies = cookies;

        Picture picture = svg.getPicture();
        // When svg.isTransparent() is true, previewX and previewY are the picture size divided by svg.getClipBounds(). For
        // example, a 100-wide picture with a 50-wide clip gives 2.
        if (svg.isTransparent()) {
            holder.previewX = picture.getWidth() / svg.getClipBounds().width();
            holder.previewY = picture.getHeight() / svg.getClipBounds().height();
        } else {
            holder.previewX = 1f;
            holder.previewY = 1f;
        }

        if (Float.compare(cookies.getX(), 0f) == 0) {
            if (cookies.isRotateRight || cookies.isRotateLeft) {
                holder.previewWidth = picture.getWidth() / (float) height;
                holder.previewHeight = picture.getHeight() / (float) width;
            } else {
                holder.previewWidth = picture.getWidth() / (float) width;
                holder.previewHeight = picture.getHeight() / (float) height;
            }
        } else {
            holder.previewWidth = cookies.getX();
            holder.previewHeight = cookies.getY();
        }

        if (scaleNormalized) {
            CookieGeometry.normalizeScale(holder);
        }

        drawPictureObject(canvas, 0, 0, width, height, holder, false, false);
    }
}
