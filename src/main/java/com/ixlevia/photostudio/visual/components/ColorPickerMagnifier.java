/*
 * Shows a loupe over a view so the user can pick a pixel color by touch. onTouch captures the
 * view's drawing cache on touch down, and on down and move calls updatePosition. That method
 * samples the pixel under the finger, reports it to the listener, and redraws an offscreen bitmap
 * holding the area around the finger with crosshairs. drawMagnifier then paints that bitmap and a
 * color swatch onto a caller-supplied canvas at the computed offset. Nothing happens until show is
 * called; hide resets the touch and color state, and recycle frees both bitmaps.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.resources.R;

public class ColorPickerMagnifier {
    private Bitmap sourceBitmap;
    private Bitmap magnifierBitmap;
    private Canvas canvas;

    private float offsetX;
    private float offsetY;

    private Rect previewRect;
    private Rect colorRect;

    private Paint ringPaint;
    private Paint strokePaint;
    private Paint shadowPaint;

    private boolean touchActive;
    private boolean visible;
    private boolean enabled;
    private int selectedColor;

    private int backgroundColor;
    /**
     * Side in pixels of the square offscreen bitmap; at twice the miniature size, a miniature of
     * 200 gives 400.
     */
    private final int size = ServiceLocator.getMiniatureSize() * 2;
    private float ringRadius;
    private ColorPickerMagnifier.MagnifierListener listener;

    private ColorPickerLayout layout;

    public ColorPickerMagnifier() {
        // Crosshair ring radius, 5% of the miniature size: a miniature of 200 gives 10, which is
        // size / 40.
        ringRadius = ServiceLocator.getMiniatureSize() * 0.1f / 2;
    }

    public ColorPickerMagnifier(ColorPickerLayout layout) {
        this();
        this.layout = layout;
    }

    /**
     * Lazily builds the paints, rects and offscreen bitmap whenever the bitmap is missing or
     * recycled, so it also rebuilds everything after recycle. The hint toast shows while the
     * stored flag reads true, and the flag is then overwritten with "0".
     */
    private void setVisible(boolean visible) {
        SettingsStore preferenceHolder = ServiceLocator.getResourceLoader();
        if (preferenceHolder.isCachedTrue("SHOW_COLOR_PICKER_MESSAGE")) {
            preferenceHolder.putString("SHOW_COLOR_PICKER_MESSAGE", "0");
            Toast.makeText(ServiceLocator.getContext(), R.string.color_picker_message, Toast.LENGTH_LONG).show();
        }
        if (magnifierBitmap == null || magnifierBitmap.isRecycled()) {
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(2);
            ringPaint.setColor(0xFFFFFFFF);

            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2);
            previewRect = new Rect();

            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            colorRect = new Rect();

            backgroundColor = ServiceLocator.getContext().getResources().getColor(R.color.background);
            int blurRadius = 5 * ServiceLocator.getContext().getResources().getDimensionPixelSize(R.dimen.one_dp);

            shadowPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER));

            magnifierBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            canvas = new Canvas(magnifierBitmap);

            double size_2 = size / Math.sqrt(2);

            int rw = (int) size_2;
            // Centered square inscribed in a circle of diameter size: with size 400, rw is 282, so
            // the rect runs from 59 to 341 on both axes.
            previewRect.set((size - rw) >> 1, (size - rw) >> 1, (size + rw) >> 1, (size + rw) >> 1);
            // The swatch sits in the top-left corner, 8 blur radii square, which is 40 dp.
            colorRect.set(0, 0, blurRadius * 8, blurRadius * 8);
        }

        this.visible = visible;

        // Hiding clears the touch flag and the picked color and drops the layout's layer. Showing
        // switches the layout to a software layer, which the blur mask filter on shadowPaint needs
        // under hardware acceleration.
        if (!this.visible) {
            touchActive = false;
            selectedColor = 0;
            if (layout != null) {
                layout.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        } else {
            if (layout != null) {
                layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    public void show() {
        setVisible(true);
    }

    public void updatePosition(float x, float y) {
        if (!visible) {
            return;
        }
        if (magnifierBitmap == null) {
            setVisible(true);
        }

        // The loupe starts up and to the left of the finger by a full bitmap size, then is clamped
        // so the preview and swatch stay on screen.
        offsetX = x - size;
        offsetY = y - size;

        int colorWidth = colorRect.width() >> 1;

        // Near both the top and left edges, the loupe jumps to the right of the finger with the
        // preview's top at 0. Near only one edge, that offset is pinned. Example: size 400,
        // previewRect.left 59, colorWidth 20, x = 100 gives offsetX = -300, which is below -39, so
        // it becomes -39.
        if (offsetY < -previewRect.top + colorWidth && offsetX < -previewRect.left + colorWidth) {
            offsetX = x + previewRect.width() / 2;
            offsetY = -previewRect.top;
        } else if (offsetX < -previewRect.left + colorWidth) {
            offsetX = -previewRect.left + colorWidth;
        } else if (offsetY < -previewRect.top + colorWidth) {
            offsetY = -previewRect.top + colorWidth;
        }

        // Offsets update even without a source bitmap, but sampling and redrawing need one.
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }

        // Shifts the source so the touched point lands at the center of the offscreen bitmap.
        float dx = size / 2 - x;
        float dy = size / 2 - y;

        int pointX = (int) x;
        int pointY = (int) y;
        // Samples only inside the bitmap; outside, the previous color is kept and the listener is
        // not called. A fully transparent pixel is replaced by a fixed opaque color.
        if (pointX >= 0 && pointX < sourceBitmap.getWidth() && pointY >= 0 && pointY < sourceBitmap.getHeight()) {
            int color = sourceBitmap.getPixel(pointX, pointY);
            if (color == Color.TRANSPARENT) {
                color = Color.parseColor("#212121");
            }
            selectedColor = color;
            if (listener != null) {
                listener.onColorPicked(selectedColor);
            }
        }

        // Erasing to the background color means areas past the source edge show the background
        // rather than the last frame.
        magnifierBitmap.eraseColor(backgroundColor);
        canvas.save();
        canvas.drawBitmap(sourceBitmap, dx, dy, null);
        canvas.restore();

        // The crosshair is drawn twice: first with strokePaint, which has the default black color,
        // shifted 2 px up and left as a shadow, then in white at the center. Note that size - 4 >>
        // 1 means (size - 4) / 2.
        float deltaX = size - 4 >> 1;
        float deltaY = size - 4 >> 1;
        canvas.drawCircle(deltaX, deltaY, ringRadius, strokePaint);
        deltaX = size >> 1;
        deltaY = size >> 1;
        canvas.drawCircle(deltaX, deltaY, ringRadius, ringPaint);

        canvas.drawLine((size - ringRadius) / 2, size - 4 >> 1,
                (size + ringRadius) / 2, size - 4 >> 1, strokePaint);
        canvas.drawLine(size - 4 >> 1, (size - ringRadius) / 2, size - 4 >> 1,
                (size + ringRadius) / 2, strokePaint);

        canvas.drawLine((size - ringRadius) / 2, size >> 1,
                (size + ringRadius) / 2, size >> 1, ringPaint);
        canvas.drawLine(size >> 1, (size - ringRadius) / 2, size >> 1,
                (size + ringRadius) / 2, ringPaint);
    }

    /**
     * Draws only while visible and a touch is active: the shadows of the swatch and preview first,
     * then the offscreen bitmap clipped to the inscribed square, then the swatch filled with the
     * picked color. Each step has its own save and restore, so translations and clips don't add
     * up.
     */
    public void drawMagnifier(Canvas canvas) {
        if (visible && touchActive) {
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.drawRect(colorRect, shadowPaint);
            canvas.restore();

            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.drawRect(previewRect, shadowPaint);
            canvas.restore();

            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.clipRect(previewRect);
            canvas.drawBitmap(magnifierBitmap, 0, 0, null);
            canvas.restore();

            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.clipRect(colorRect);
            canvas.drawColor(selectedColor);
            canvas.restore();
        }
    }

    public void setListener(MagnifierListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is notified before setVisible(false) clears the state, so it can still read
     * getSelectedColor.
     */
    public void hide(boolean undoFlag) {
        if (listener != null) {
            listener.onVisibilityChanged(undoFlag);
        }
        setVisible(false);
    }

    /**
     * While visible, every event is consumed, including multi-touch ones it ignores. Otherwise it
     * returns false so the view handles the touch itself.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (visible) {
            if (event.getPointerCount() == 1) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchActive = true;
                        // The drawing cache is captured once per touch down and reused for each
                        // move.
                        v.buildDrawingCache();
                        sourceBitmap = v.getDrawingCache(false);
                        // fall through: the magnifier is updated on touch down as well
                    case MotionEvent.ACTION_MOVE:
                        updatePosition(event.getX(), event.getY());
                        v.invalidate();
                        break;
                }
            }
            return true;
        }
        return false;
    }


    public boolean isVisible() {
        return visible;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Afterwards updatePosition can rebuild the offscreen bitmap through setVisible, but there is
     * no source to sample until the next touch down.
     */
    public void recycle() {
        if (magnifierBitmap != null) {
            magnifierBitmap.recycle();
            magnifierBitmap = null;
        }
        touchActive = false;

        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * onColorPicked fires for each sampled in-bounds position; onVisibilityChanged fires only from
     * hide, with the caller's flag.
     */
    public interface MagnifierListener {
        void onVisibilityChanged(boolean undoFlag);

        void onColorPicked(int color);
    }
}
