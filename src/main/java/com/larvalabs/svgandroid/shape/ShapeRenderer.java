/*
 * Holds an ordered list of shape layers plus render settings (size, stroke, glow, color
 * replacement, group alpha, scale) and records them into a Picture. render and renderStroke draw
 * every layer in list order inside one alpha layer enlarged by the glow or stroke size, each
 * layer's glow before its body; they differ only in where stroke width, stroke color and group
 * alpha come from. renderStrokeColor instead rewrites each layer's base paint to a single-color
 * stroke. setSize must be called before setBlurRadius and rendering, since both read the width and
 * height.
 */
package com.larvalabs.svgandroid.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

public class ShapeRenderer {

    private List<ShapeLayer> layers;
    private int width;
    private int height;
    public RectF bounds;
    private int strokeColor;
    private int strokeWidth;
    /**
     * Defaults put the fill over the stroke and show the fill.
     */
    private boolean fillFirst = true, outerStroke;
    public boolean replaceStroke;
    public boolean replaceOnlyMatch;
    private Shader shader;
    public float offsetX;
    public float offsetY;
    private boolean glowEnabled;
    private float blurRadius;
    private int glowColor;
    private int replacedColor;
    private int newColor;
    private int alpha;
    public float spread;
    private int glowAlpha;
    public float borderSize;
    private float scaleX;
    private float scaleY;

    public ShapeRenderer() {
        layers = new ArrayList<>();
        // Unit scale draws elements at their stored coordinates, and alpha 255 keeps the group
        // fully opaque.
        scaleX = 1f;
        scaleY = 1f;
        alpha = 255;
    }

    public Picture renderStroke(int alpha, int width, int color) {
        Picture p = new Picture();
        Canvas canvas = p.beginRecording(this.width, this.height);

        // The width parameter is the stroke width; the picture size still comes from this.width.
        // The layer is widened on every side by the larger of blur radius and stroke width, so
        // blur 12.5 with width 4 spans -12.5 to width + 12.5.
        float space = Math.max(blurRadius, width);
        // save flag 4 = alpha layer
        canvas.saveLayerAlpha(-space, -space, canvas.getWidth() + space, canvas.getHeight() + space, alpha, 4);

        for (ShapeLayer layer : layers) {
            // Glow is drawn before the layer body, so the body sits on top of its own glow.
            layer.setStroke(color, width, fillFirst, outerStroke);
            layer.setGlow(blurRadius, glowAlpha, glowColor);
            layer.drawGlow(canvas, scaleX, scaleY);
            layer.setXorClip(glowEnabled, this.width, this.height);
            // With replaceStroke and replaceOnlyMatch, a layer whose color equals replacedColor
            // gets newColor and any other layer is passed its own color, which leaves it
            // unchanged; with replaceOnlyMatch off no layer is recolored. Without replaceStroke,
            // every layer takes newColor whenever replacedColor differs from newColor.
            if (replaceStroke) {
                int oc = layer.getPaint().getColor();
                if (oc == replacedColor && replaceOnlyMatch) oc = newColor;
                layer.drawLayer(shader, canvas, replacedColor, oc, scaleX, scaleY);
            } else {
                layer.drawLayer(shader, canvas, replacedColor, newColor, scaleX, scaleY);
            }
        }

        // Restoring composites the whole group once at the saved alpha, so overlapping layers do
        // not show through each other.
        canvas.restore();
        p.endRecording();

        return p;
    }

    public List<ShapeLayer> getLayers() {
        return layers;
    }

    public void setBlurRadius(float size) {
        // Scales by a quarter of the smaller side; for 300 by 200 and size 1 the radius is 50. A
        // size of zero turns the glow off.
        int radius = Math.min(this.width, this.height);
        this.blurRadius = radius * size / 4;
    }

    public void setReplacedColor(int replacedColor) {
        this.replacedColor = replacedColor;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setStrokeParams(int strokeColor, int strokeWidth, boolean fillFirst, boolean outerStroke) {
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillFirst = fillFirst;
        this.outerStroke = outerStroke;
    }

    public void addLayer(DrawElement element, Paint paint) {
        layers.add(new ShapeLayer(element, paint));
    }

    public Picture render() {
        Picture p = new Picture();
        Canvas canvas = p.beginRecording(width, height);

        // Same steps as renderStroke, but stroke width, stroke color and group alpha come from the
        // stored settings.
        float space = Math.max(blurRadius, strokeWidth);
        // save flag 4 = alpha layer
        canvas.saveLayerAlpha(-space, -space, canvas.getWidth() + space, canvas.getHeight() + space, alpha, 4);

        for (ShapeLayer layer : layers) {
            layer.setStroke(strokeColor, strokeWidth, fillFirst, outerStroke);
            layer.setGlow(blurRadius, glowAlpha, glowColor);
            layer.drawGlow(canvas, scaleX, scaleY);
            layer.setXorClip(glowEnabled, width, height);
            if (replaceStroke) {
                int oc = layer.getPaint().getColor();
                if (oc == replacedColor && replaceOnlyMatch) oc = newColor;
                layer.drawLayer(shader, canvas, replacedColor, oc, scaleX, scaleY);
            } else {
                layer.drawLayer(shader, canvas, replacedColor, newColor, scaleX, scaleY);
            }
        }

        canvas.restore();
        p.endRecording();

        return p;
    }

    public void setNewColor(int newColor) {
        this.newColor = newColor;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setGlowAlpha(int glowAlpha) {
        // Only 80% of the given alpha is kept; 100 becomes 80.
        this.glowAlpha = Math.round(glowAlpha * 0.8f);
    }

    public void setGlowColor(int glowColor) {
        this.glowColor = glowColor;
    }

    /**
     * Unlike render, this records no alpha layer and no glow, and it changes each layer's base
     * paint permanently.
     */
    public Picture renderStrokeColor(int newColor) {
        Picture p = new Picture();
        Canvas canvas = p.beginRecording(this.width, this.height);

        for (ShapeLayer layer : layers) {
            // The original color is read before the paint is changed, so drawLayer still sees old
            // and new colors.
            int oc = layer.getPaint().getColor();
            if (layer.getPaint().getStyle() != Paint.Style.STROKE) {
                layer.getPaint().setStyle(Paint.Style.STROKE);
            }
            layer.getPaint().setColor(newColor);
            layer.drawLayer(shader, canvas, oc, newColor, scaleX, scaleY);
        }

        p.endRecording();

        return p;
    }
}
