/*
 * Draws a color palette held in a static int buffer, a swatch of the selected color beside or
 * below it and a ringed circle marking the selection, all under a ColorInputPanel added as its
 * child. Touches on the palette pick the pixel under the finger and push it to the panel and the
 * palette listener through applyColor. Colors typed in the panel come back through onColorChanged,
 * which regenerates the palette around a matching hue and moves the selector to the nearest pixel.
 * The buffer is sized and filled in computeLayout after the first layout, freed on detach and
 * rebuilt on attach or touch; until it exists the selection methods return early.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.ColorPalette;
import com.ixlevia.resources.R;

public class ColorPickerView extends FrameLayout implements ColorInputPanel.ColorChangeListener {
    private Paint paint;
    private Rect bounds;
    
    /**
     * Shared by all instances; row-major, bitmapWidth by bitmapHeight, where index (y - topOffset)
     * * bitmapWidth + x is the pixel drawn at view point (x, y).
     */
    private static int[] pixels;
    
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Height of the input panel; palette rows start here, so every selector y includes it.
     */
    private int topOffset;
    /**
     * Last value passed to ColorPalette.createPalette, compared so the palette is regenerated only
     * when it changes.
     */
    private int shade;
    /**
     * Zero means nothing selected yet, which computeLayout answers by selecting the palette
     * centre.
     */
    private int selectedColor;
    private float selectorX;
    private float selectorY;
    private int borderWidth;
    private int circleRadius;

    private boolean horizontalLayout;

    private ColorInputPanel colorInputPanel;
    private ColorSelectionListener colorSelectionListener;
    private PaletteViewListener paletteListener;

    public interface ColorSelectionListener {
        void onColorSelected(int color);
    }

    public interface PaletteViewListener {
        void onPreviewColor(int color);
        void onPickerVisibilityChanged(boolean visible);
    }

    private void applyColor(int color) {
        colorInputPanel.setColor(color);
        if (paletteListener != null) {
            paletteListener.onPreviewColor(color);
        }
    }

    private void notifyPickerVisibility(boolean visible) {
        if (paletteListener != null) {
            paletteListener.onPickerVisibilityChanged(visible);
        }
    }

    public ColorPickerView(Activity activity, ColorSelectionListener selectedColorListener, boolean landscapeLayout) {
        super(activity);
        // The palette-over-swatch arrangement is used when ServiceLocator.checkLandscape() is true
        // and landscapeLayout is false; the same flag decides which layout the panel inflates.
        horizontalLayout = ServiceLocator.checkLandscape() && !landscapeLayout;
        colorSelectionListener = selectedColorListener;
        // Ring and circle sizes are two and ten times the one_dp dimension.
        borderWidth = 2 * getResources().getDimensionPixelSize(R.dimen.one_dp);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        circleRadius = 10 * getResources().getDimensionPixelSize(R.dimen.one_dp);
        bounds = new Rect();

        colorInputPanel = new ColorInputPanel(activity, this, horizontalLayout);
        addView(colorInputPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // computeLayout needs the panel's height, so it waits for a layout with a non-zero width.
        // The swatch starts one pixel inside the palette edge, below it when horizontal and to its
        // right otherwise; a 650-pixel-wide palette puts the swatch from x 649 to the view width.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getWidth() == 0) {
                    return;
                }
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                computeLayout();

                if (horizontalLayout) {
                    bounds.set(0, bitmapHeight + topOffset - 1, getWidth(), getHeight());
                } else {
                    bounds.set(bitmapWidth - 1, topOffset, getWidth(), bitmapHeight + topOffset);
                }
                invalidate();
            }
        });

        setBackgroundColor(activity.getResources().getColor(R.color.component_background));
    }

    /**
     * The palette takes 65 percent of one axis, less the panel height: a vertical 1000 x 800 view
     * with a 100-pixel panel gives 650 x 700, a horizontal one 1000 x 420. The buffer is
     * reallocated and filled only when the pixel count changes.
     */
    private void computeLayout() {
        if (getWidth() == 0 || getWidth() == 0)
            return;

        topOffset = colorInputPanel.getHeight();
        int pixelCount;

        if (horizontalLayout) {
            bitmapWidth = getWidth();
            bitmapHeight = (int) (getHeight() * 0.65);
        } else {
            bitmapWidth = (int) (getWidth() * 0.65);
            bitmapHeight = getHeight();
        }
        bitmapHeight -= topOffset;
        pixelCount = bitmapWidth * bitmapHeight;

        if (pixels == null || pixels.length != pixelCount) {
            pixels = new int[pixelCount];
            ColorPalette.createPalette(pixels, bitmapWidth, bitmapHeight, shade);
        }

        // A previous selection is looked up in the buffer; with none, the centre pixel is chosen,
        // e.g. (325, 450) for a 650 x 700 palette below a 100-pixel panel.
        if (selectedColor != 0) {
            for (int i = 0; i < pixels.length; i++) {
                if (selectedColor == pixels[i]) {
                    selectorY = i / bitmapWidth + topOffset;
                    selectorX = i - selectorY * bitmapWidth;
                    break;
                }
            }
        } else {
            selectorX = bitmapWidth / 2;
            selectorY = bitmapHeight / 2 + topOffset;
            selectedColor = pixels[((int) selectorY - topOffset) * bitmapWidth + (int) selectorX];
        }
    }

    /**
     * Compares red, green and blue separately and ignores alpha: 0xFF102030 and 0xFF122233 differ
     * by at most 3, so they match at tolerance 3 but not at 2.
     */
    private boolean isWithinTolerance(int color1, int color2, int tolerance) {
        int bb1 = Color.blue(color1);
        int bb2 = Color.blue(color2);
        int rb1 = Color.red(color1);
        int rb2 = Color.red(color2);
        int gb1 = Color.green(color1);
        int gb2 = Color.green(color2);
        return Math.abs(bb1 - bb2) <= tolerance && Math.abs(rb1 - rb2) <= tolerance &&
                Math.abs(gb1 - gb2) <= tolerance;
    }

    @Override
    public void onColorChanged(int newColor) {
        if (selectedColor == newColor) {
            return;
        }

        int similarColor = ColorPalette.findColorByHue(newColor);
        selectNearestColor(newColor, similarColor, true);
        colorSelectionListener.onColorSelected(similarColor);
    }

    /**
     * Posts the selection to the view's queue; if the buffer is still unsized when it runs,
     * selectNearestColor returns without effect.
     */
    public void selectColorLater(final int color, final int pixelColor, final boolean applyChanges) {
        post(new Runnable() {
            @Override
            public void run() {
                selectNearestColor(color, pixelColor, applyChanges);
            }
        });
    }

    /**
     * Once the buffer exists, regenerates it for a changed shade and reselects the pixel still
     * under the selector, pushing it out only when applyChanges is set.
     */
    public void setShade(int newShade, boolean applyChanges) {
        if (bitmapWidth == 0 || bitmapHeight == 0 | pixels == null) {
            return;
        }

        if (shade != newShade) {
            ColorPalette.createPalette(pixels, bitmapWidth, bitmapHeight, newShade);
        }

        shade = newShade;
        int index = ((int) (selectorY - topOffset)) * bitmapWidth + (int) selectorX;
        if (index < pixels.length) {
            selectedColor = pixels[index];

            if (applyChanges) {
                applyColor(selectedColor);
            }
        }
        invalidate();
    }

    /**
     * Discards unapplied typing in the panel, hides the view, and in a posted runnable passes
     * notifyVisibility to the palette listener as the visibility value.
     */
    public void hidePicker(final boolean notifyVisibility) {
        colorInputPanel.hideKeyboard(false);
        setVisibility(GONE);
        post(new Runnable() {
            @Override
            public void run() {
                notifyPickerVisibility(notifyVisibility);
            }
        });
    }

    public void selectNearestColor(int color, int pixelColor, boolean applyChanges) {
        if ((bitmapWidth == 0 || bitmapHeight == 0 | pixels == null)) {
            return;
        }

        // Both colors are forced opaque, so 0x003366CC is treated as 0xFF3366CC.
        int opaqueColor = 0xFF000000 | color;
        int opaquePixelColor = 0xFF000000 | pixelColor;

        if (shade != opaquePixelColor) {
            ColorPalette.createPalette(pixels, bitmapWidth, bitmapHeight, opaquePixelColor);
        }

        this.shade = opaquePixelColor;
        // The selection is the requested color itself, not the palette pixel found below, so
        // swatch and circle show the exact color even when only a near pixel exists.
        this.selectedColor = opaqueColor;

        boolean found = false;

        for (int i = 0; i < pixels.length; i++) {
            if (opaqueColor == pixels[i]) {
                // The row comes from integer division: i 1305 in a 650-wide palette under a
                // 100-pixel panel gives selectorY 102 and selectorX 5.
                selectorY = i / bitmapWidth + topOffset;
                selectorX = i - (selectorY - topOffset) * bitmapWidth;
                found = true;
                break;
            }
        }

        // No exact match: widen the tolerance until some palette pixel is close enough
        int tolerance = 1;
        // Starts at tolerance 2 and takes the first matching pixel in row order; with at least one
        // pixel in the buffer, tolerance 255 matches anything, so the loop ends.
        while (!found) {
            tolerance++;

            for (int i = 0; i < pixels.length; i++) {
                if (isWithinTolerance(opaqueColor, pixels[i], tolerance)) {
                    selectorY = i / bitmapWidth + topOffset;
                    selectorX = i - (selectorY - topOffset) * bitmapWidth;
                    found = true;
                    break;
                }
            }
        }

        if (applyChanges) {
            applyColor(selectedColor);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (bitmapWidth != 0 && bitmapHeight != 0 && pixels != null) {
            paint.setColor(selectedColor);
            canvas.drawRect(bounds, paint);
            canvas.drawBitmap(pixels, 0, bitmapWidth, 0, topOffset, bitmapWidth, bitmapHeight, false, null);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(selectorX, selectorY, circleRadius + borderWidth, paint);
            paint.setColor(selectedColor);
            canvas.drawCircle(selectorX, selectorY, circleRadius, paint);
        }
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the buffer freed at detach when the view already has a width.
        if (pixels == null && getWidth() > 0) {
            computeLayout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the shared static buffer; attaching again, or a touch, rebuilds it.
        pixels = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (pixels == null) {
                    computeLayout();
                    if (pixels == null) {
                        return true;
                    }
                }
                // Touches within one pixel of the palette's left and right edges or outside its
                // rows are ignored, which keeps the index below inside the buffer; every event is
                // still consumed.
                if (event.getX() < 1) {
                    return true;
                }
                if (event.getX() >= bitmapWidth - 1) {
                    return true;
                }
                if (event.getY() < topOffset) {
                    return true;
                }
                if (event.getY() >= bitmapHeight + topOffset) {
                    return true;
                }
                selectorX = event.getX();
                selectorY = event.getY();
                // A touch at (200.7, 150.2) under a 100-pixel panel on a 650-wide palette reads
                // index 50 * 650 + 200 = 32700.
                int index = ((int) (selectorY - topOffset)) * bitmapWidth + (int) selectorX;
                selectedColor = pixels[index];
                applyColor(selectedColor);

                invalidate();
                break;
        }

        return true;
    }

    public void setPaletteViewListener(PaletteViewListener paletteListener) {
        this.paletteListener = paletteListener;
    }
}
