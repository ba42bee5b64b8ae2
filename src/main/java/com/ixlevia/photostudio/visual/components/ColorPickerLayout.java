/*
 * Hosts child views together with a ColorPickerMagnifier that works on this layout. Touch events
 * go to the magnifier first, both those aimed at children and those on the layout itself. The
 * magnifier is drawn above the children after they render. Selection mode, the selected color and
 * the listener are passed straight to the magnifier. Detaching from the window drops the cached
 * bitmap and recycles the magnifier.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ColorPickerLayout extends RelativeLayout implements View.OnTouchListener {
    private ColorPickerMagnifier colorPicker;
    private Bitmap cacheBitmap;

    /**
     * Конструктор инициализирует необходимые параметры и внутренние переменны.
     *
     * @param context
     *            - контекст вызова
     */
    public ColorPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorPicker = new ColorPickerMagnifier(this);

        setOnTouchListener(this);
    }

    public void cancel() {
        colorPicker.show();
    }

    public void setSelectionMode(boolean visible) {
        colorPicker.hide(visible);
    }

    public boolean isSelectionMode() {
        return colorPicker.isVisible();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A held, unrecycled cacheBitmap replaces both the child pass and the magnifier with one
        // bitmap drawn at the origin. Otherwise children draw first, so the magnifier lands on top
        // of them.
        if (cacheBitmap == null || cacheBitmap.isRecycled()) {
            super.dispatchDraw(canvas);

            colorPicker.drawMagnifier(canvas);
        } else {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
    }

    public int getColor() {
        return colorPicker.getSelectedColor();
    }

    public Bitmap getDrawingCacheBitmap() {
        return cacheBitmap;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cacheBitmap = null;
        setDrawingCacheEnabled(false);
        colorPicker.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (colorPicker.onTouch(this, event)) {
            return true;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return colorPicker.onTouch(v, event);
    }

    public void setListener(ColorPickerMagnifier.MagnifierListener listener) {
        colorPicker.setListener(listener);
    }
}
