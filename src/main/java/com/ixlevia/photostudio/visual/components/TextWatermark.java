/*
 * Draws the "Photo Studio" text with an icon bitmap onto a canvas, with offset and scale applied.
 * prepare must run before draw, because it decides enabled and builds the paint, text bounds and
 * icon sized to the given height. setBounds supplies the area passed to the drawing helper, and
 * release recycles the icon and disables the watermark until prepare runs again.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.BitmapUtils;

public class TextWatermark {
    private boolean enabled;
    private float offsetX;
    private float offsetY;

    private Bitmap watermarkBitmap;
    private Rect textBounds;
    private TextPaint textPaint;

    private float scale = 1.0f;

    private int boundsWidth;
    private int boundsHeight;
    
    public void setScale(float scale) {
        this.scale = scale;
    }
    
    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void prepare(int height) {
        int layoutMode = ServiceLocator.getLayoutMode();
        // In layout modes 1 and 2, enabled is not re-read and keeps its last value, which is false
        // initially or after release.
        if (layoutMode != 1 && layoutMode != 2) {
            enabled = ServiceLocator.shouldDrawWatermark();
        }
        if (!enabled) {
            return;
        }

        // For example, a height of 1400 gives a text size of 50 and, through integer division, a
        // bottom offset of 2.
        int mainTextSize = height / 28;
        int bottomOffset = mainTextSize / 20;

        if (textBounds == null) {
            textBounds = new Rect();
        }
        if (textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }

        // Reloads the icon only when it is missing or the text size changed, recycling the old
        // one. Its height is the text height plus four bottom offsets, so 8 px more in the example
        // above.
        if (watermarkBitmap == null || Float.compare(textPaint.getTextSize(), mainTextSize) != 0) {
            textPaint.setTextSize(mainTextSize);
            textPaint.getTextBounds("Photo Studio", 0, "Photo Studio".length(), textBounds);
            if (watermarkBitmap != null) {
                watermarkBitmap.recycle();
            }
            watermarkBitmap = BitmapLoader.loadScaledBitmap(null, R.drawable.watermark_icon, textBounds.height() + bottomOffset * 4, null);
        }
    }

    public void setBounds(int width, int height) {
        boundsWidth = width;
        boundsHeight = height;
    }

    public void draw(Canvas canvas) {
        if (watermarkBitmap == null || watermarkBitmap.isRecycled()) {
            return;
        }

        // Offset and scale apply only inside this save/restore pair, so later drawing on the
        // canvas is unaffected.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        BitmapUtils.drawWatermark(canvas, watermarkBitmap, "Photo Studio", textPaint, textBounds, 0, 0, boundsWidth, boundsHeight);
        canvas.restore();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void release() {
        enabled = false;
        // free resources
        if (watermarkBitmap != null) {
            watermarkBitmap.recycle();
            watermarkBitmap = null;
        }
    }
}
