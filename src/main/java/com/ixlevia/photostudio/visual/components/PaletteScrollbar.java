/*
 * Lets the user pick a color from a palette strip, with a round thumb showing the chosen color.
 * The strip spans the width minus padding on both sides. Thumb position and palette index map
 * linearly as index = (x - padding) * colorCount / trackWidth. updateLayout runs once after the
 * first layout with a nonzero width: it sizes and fills the pixel array and places the thumb.
 * Detaching frees the pixels and reattaching rebuilds them. Touch moves and releases pick a color
 * and notify the listener.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.utils.ColorPalette;

public class PaletteScrollbar extends View {
    private Paint paint;
    /**
     * Palette pixels of trackWidth by bitmapHeight, row by row with stride trackWidth. Null before
     * layout and after detach.
     */
    private int[] palettePixels;
    private int bitmapHeight;
    private int selectedColor;
    private float thumbX;
    private int thumbRadius;
    private int padding;
    private int borderWidth;
    private int trackWidth;
    private OnColorChangeListener listener;

    public PaletteScrollbar(Context context) {
        super(context);
        initView();
    }

    public PaletteScrollbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PaletteScrollbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Sizes are built as multiples of the one_dp dimension in pixels.
        thumbRadius = 10 * getResources().getDimensionPixelSize(R.dimen.one_dp);
        bitmapHeight = 12 * getResources().getDimensionPixelSize(R.dimen.one_dp);
        padding = 20 * getResources().getDimensionPixelSize(R.dimen.one_dp);
        borderWidth = 2 * getResources().getDimensionPixelSize(R.dimen.one_dp);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes with zero width are ignored, and the listener stays registered
                // until a real width arrives.
                if (getWidth() == 0) return;

                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateLayout();
            }
        });
    }

    private void updateLayout() {
        trackWidth = getWidth() - padding * 2;

        // With a zero track there is nothing to size, and the later divisions by trackWidth would
        // fail.
        if (trackWidth == 0 || bitmapHeight == 0) {
            return;
        }

        final int newLength = trackWidth * bitmapHeight;

        // A zero color means nothing is selected, so the thumb is centered. Otherwise, with
        // trackWidth 200, 20 colors and index 5, the thumb goes to padding + 50. Positions outside
        // the track are clamped to its ends.
        if (selectedColor != 0) {
            float colorIndex = ColorPalette.indexOf(selectedColor);
            thumbX = padding + colorIndex * trackWidth / ColorPalette.getColorCount();
            if (thumbX < padding) {
                thumbX = padding;
            } else if (thumbX > (padding + trackWidth)) {
                thumbX = padding + trackWidth;
            }
        } else {
            thumbX = padding + trackWidth / 2;
        }

        // The pixels are refilled only when their size changes, so a reattach at the same width
        // reuses nothing but recomputes everything.
        if (palettePixels == null || palettePixels.length != newLength) {
            palettePixels = new int[newLength];
            ColorPalette.fillPalette(palettePixels, trackWidth, bitmapHeight);

            // Snaps selectedColor to the palette entry under the thumb. With no color selected and
            // 20 colors, the centered thumb gives index 10.
            int colorIndex = (int) ((thumbX - padding) * ColorPalette.getColorCount() / trackWidth);
            if (colorIndex >= 0 && colorIndex < ColorPalette.getColorCount()) {
                selectedColor = ColorPalette.getColor(colorIndex);
            }

            invalidate();
        }
    }

    /**
     * Before layout trackWidth is 0, so the thumb lands at padding. updateLayout later recomputes
     * it from the stored color. The listener is not notified here.
     */
    public void setSelectedColor(int color) {
        selectedColor = color;
        if (selectedColor != 0) {
            float colorIndex = ColorPalette.indexOf(selectedColor);
            thumbX = padding + colorIndex * trackWidth / ColorPalette.getColorCount();
            if (thumbX < padding) {
                thumbX = padding;
            } else if (thumbX > (padding + trackWidth)) {
                thumbX = padding + trackWidth;
            }
        } else {
            thumbX = padding + trackWidth / 2;
        }

        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the pixels freed at detach when the view already has a width.
        if (palettePixels == null && getWidth() > 0) {
            updateLayout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the pixel memory; onDraw draws nothing until onAttachedToWindow or a layout
        // rebuilds it.
        palettePixels = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (palettePixels == null) {
            return;
        }

        // Shifts the origin to the start of the track, so the thumb's x below subtracts padding.
        canvas.translate(padding, 0);

        float top = (getHeight() - bitmapHeight) / 2f;
        // Draws the int array directly with stride trackWidth, centered vertically, without alpha.
        canvas.drawBitmap(palettePixels, 0, trackWidth, 0, top, trackWidth, bitmapHeight, false, paint);
        paint.setColor(Color.WHITE);
        float x = thumbX - padding + thumbRadius / 2;
        // A white disc borderWidth larger sits behind the colored disc, leaving a white ring as
        // the thumb's border.
        canvas.drawCircle(x, getHeight() >> 1, thumbRadius + borderWidth, paint);
        paint.setColor(selectedColor);
        canvas.drawCircle(x, getHeight() >> 1, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN falls to the default, but the true return still makes MOVE and UP arrive
            // here.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float x = event.getX();
                if (x < padding) {
                    x = padding;
                } else if (x > (padding + trackWidth)) {
                    x = padding + trackWidth;
                }

                // At the right end of the track the index equals colorCount, so it is clamped to
                // colorCount - 1.
                int currentIndex = (int) ((x - padding) * ColorPalette.getColorCount() / trackWidth);
                if (currentIndex < 0) {
                    currentIndex = 0;
                } else if (currentIndex >= ColorPalette.getColorCount()) {
                    currentIndex = ColorPalette.getColorCount() - 1;
                }

                thumbX = x;
                selectedColor = ColorPalette.getColor(currentIndex);
                if (listener != null) {
                    // Fires on every move, not only on release.
                    listener.onColorChanged(selectedColor);
                }

                invalidate();
                break;
        }

        return true;
    }

    public void setListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public interface OnColorChangeListener {
        void onColorChanged(int color);
    }
}
