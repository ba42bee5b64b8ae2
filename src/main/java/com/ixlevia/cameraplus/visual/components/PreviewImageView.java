/*
 * An ImageView whose drawing can be switched off and whose zoom is refitted through an optional
 * PhotoViewAttacher. It also reports the bitmap size and the offset of the centred square. Once
 * the attacher is set, every new drawable and every resetTransform calls its update.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Image view of the zoomed preview. Drawing can be held back until the transition from the
 * source rect is worked out, the zoom goes through a PhotoViewAttacher, and the centred square of
 * the bitmap (the part a square thumbnail shows) is reported in bitmap pixels.
 */
public class PreviewImageView extends ImageView {
    /**
     * While this is false, onDraw draws nothing, but the drawable and layout stay as they are.
     * setCanDraw invalidates so the change shows at once.
     */
    private boolean canDraw = true;
    private PhotoViewAttacher attacher;

    public PreviewImageView(Context context) {
        super(context);
    }

    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
        invalidate();
    }

    public void setAttacher(PhotoViewAttacher attacher) {
        this.attacher = attacher;
    }

    public int getBitmapWidth() {
        Drawable d = getDrawable();
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap().getWidth();
        }
        // With no bitmap, the drawable's intrinsic width is used, which is -1 for drawables that
        // have no intrinsic size. With no drawable at all the result is 0.
        return d != null ? d.getIntrinsicWidth() : 0;
    }

    public int getBitmapHeight() {
        Drawable d = getDrawable();
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap().getHeight();
        }
        return d != null ? d.getIntrinsicHeight() : 0;
    }

    /**
     * Drops any zoom and fits the image into the view again.
     */
    public void resetTransform() {
        if (attacher != null) {
            attacher.update();
        }
    }

    public int getSquareLeft() {
        // The square's left edge in bitmap pixels: a 4000 by 3000 bitmap gives 500.
        return (getBitmapWidth() - Math.min(getBitmapWidth(), getBitmapHeight())) / 2;
    }

    public int getSquareTop() {
        // This is 0 for a landscape bitmap. For a portrait one it is half the extra height, so
        // 3000 by 4000 gives 500.
        return (getBitmapHeight() - Math.min(getBitmapWidth(), getBitmapHeight())) / 2;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // super runs first, so the attacher already sees the new drawable when it updates.
        super.setImageDrawable(drawable);
        // A new image is fitted afresh by the attacher.
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canDraw) {
            super.onDraw(canvas);
        }
    }
}
