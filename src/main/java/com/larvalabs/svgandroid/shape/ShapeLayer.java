/*
 * Pairs one drawable element with its base paint and derives per-render paints from it: an
 * optional blurred glow stroke, an optional outline stroke and a fill copy that can carry a shader
 * or a replacement color. Callers set stroke, glow and XOR-clip state first, then call drawGlow
 * and drawLayer. drawLayer copies the base paint, so fill color and shader changes do not persist,
 * and hands the clip state to path elements.
 */
package com.larvalabs.svgandroid.shape;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class ShapeLayer {

    private Paint strokePaint;
    private Paint glowPaint;
    private DrawElement element;
    /**
     * Until setStroke runs, the fill is drawn after the stroke.
     */
    private boolean fillAfter = true;
    private boolean hideFill;
    private boolean hasStroke;
    private Paint paint;
    private boolean xorClip;
    private int clipWidth;
    private int clipHeight;

    public ShapeLayer(DrawElement element, Paint paint) {
        this.element = element;
        this.paint = paint;
    }

    public DrawElement getElement() {
        return element;
    }

    public void setGlow(float radius, int alpha, int color) {
        // A glow is built only for a positive radius and a positive alpha; otherwise any earlier
        // glow paint is dropped.
        if (!(radius <= 0) && alpha > 0) {
            glowPaint = new Paint();
            glowPaint.setColor(color);
            glowPaint.setStyle(Paint.Style.STROKE);
            glowPaint.setStrokeJoin(Paint.Join.ROUND);
            glowPaint.setStrokeWidth(radius);
            glowPaint.setAlpha(Math.round((float) alpha));
            // The blur is a quarter of the glow's stroke width, so radius 20 gives a blur of 5.
            glowPaint.setMaskFilter(new BlurMaskFilter(radius / 4, BlurMaskFilter.Blur.NORMAL));
        } else {
            glowPaint = null;
        }
    }

    public void setStroke(int strokeColor, int strokeWidth, boolean fillAfter, boolean hideFill) {
        // A zero or negative width turns the stroke off, though the stroke paint is still rebuilt.
        hasStroke = strokeWidth > 0;
        // Copying the base paint keeps its other settings, then style, join, width and color are
        // overridden.
        strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        this.fillAfter = fillAfter;
        this.hideFill = hideFill;
    }

    public void drawGlow(Canvas canvas, float scaleX, float scaleY) {
        if (glowPaint != null) {
            element.draw(canvas, glowPaint, scaleX, scaleY);
        }
    }

    public void drawLayer(Shader shader, Canvas canvas, int oldColor, int newColor, float scaleX, float scaleY) {
        final Paint drawPaint = new Paint(paint);
        if (shader != null) {
            drawPaint.setShader(shader);
        }

        // handle color replacement
        if (oldColor != newColor) {
            // The color is replaced whenever the two differ, without checking the paint's current
            // color; the caller decides which layers match.
            drawPaint.setColor(newColor);
        }

        // The path element keeps this clip state, so it is set again before every draw.
        if (element instanceof PathShape) {
            ((PathShape) element).setXorClip(xorClip, clipWidth, clipHeight);
        }

        // Fill goes either before or after the stroke depending on fillAfter; hideFill suppresses
        // it in both places.
        if (!hideFill && !fillAfter) {
            element.draw(canvas, drawPaint, scaleX, scaleY);
        }

        // The stroke uses its own paint, so it gets neither the shader nor the replacement color.
        if (hasStroke && strokePaint != null) {
            element.draw(canvas, strokePaint, scaleX, scaleY);
        }

        // draw the fill over the stroke
        if (!hideFill && fillAfter) {
            element.draw(canvas, drawPaint, scaleX, scaleY);
        }
    }

    public void setXorClip(boolean xorClip, int clipWidth, int clipHeight) {
        this.xorClip = xorClip;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

    public Paint getPaint() {
        return paint;
    }
}
