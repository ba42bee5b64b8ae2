/*
 * Wraps one ShapeRenderer and keeps the most recently recorded Picture. Each render method pushes
 * one or more settings into the renderer, then has it record a fresh Picture, which replaces
 * `picture` and is returned. Settings stay on the renderer between calls, so a blur set by
 * renderScaled still applies to a later renderWithAlpha. The clip bounds and transparency flag are
 * only held and returned here.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.RectF;

import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.larvalabs.svgandroid.shape.ShapeRenderer;

public class SvgRenderer {

    /**
     * Latest recorded picture; every render method below overwrites it.
     */
    private Picture picture;
    private final ShapeRenderer renderer;
    private RectF bounds;
    /**
     * Stays null until setClipBounds is called.
     */
    private RectF clipBounds = null;
    private final boolean transparent;

    SvgRenderer(Picture picture, RectF bounds, ShapeRenderer renderer, boolean transparent) {
        this.picture = picture;
        this.bounds = bounds;
        this.renderer = renderer;
        this.transparent = transparent;
    }

    /**
     * The step becomes a blur radius of a quarter of the renderer's smaller side times step; for a
     * 200 by 100 size and step 0.5 that is 100 * 0.5 / 4 = 12.5.
     */
    public Picture renderScaled(float step) {
        renderer.setBlurRadius(step);
        return renderCurrent();
    }

    public Picture renderRecolored(int newColor) {
        // renderStrokeColor rewrites each layer's own paint to stroke style in newColor, so later
        // renders also draw those layers as outlines in that color.
        picture = renderer.renderStrokeColor(newColor);
        return picture;
    }

    public Picture replaceColor(int oldColor, int newColor) {
        renderer.setReplacedColor(oldColor);
        renderer.setNewColor(newColor);
        picture = renderer.render();
        return picture;
    }

    public Picture renderSized(int strokeColor, int strokeWidth, boolean hideFill) {
        return renderWithParams(strokeColor, strokeWidth, true, hideFill);
    }

    /**
     * alignInside becomes each layer's fillAfter flag, so true draws the fill over the stroke;
     * hideFill becomes the layer's hideFill and skips the fill entirely.
     */
    public Picture renderWithParams(int strokeColor, int strokeWidth, boolean alignInside, boolean hideFill) {
        renderer.setStrokeParams(strokeColor, strokeWidth, alignInside, hideFill);
        return renderCurrent();
    }

    /**
     * Both replacement flags are looked up by the cookie's id rather than read from the cookie.
     */
    public Picture renderCookies(SvgCookies cookies) {
        boolean replaceStroke = ClipartPackManager.isReplaceStroke(cookies.getId());
        boolean replaceOnlyMatch = ClipartPackManager.isReplaceOnlyMatch(cookies.getId());
        return renderCookiesWithFlags(cookies, replaceStroke, replaceOnlyMatch);
    }

    public Picture renderCookiesWithFlags(SvgCookies cookies, boolean replaceStroke, boolean replaceOnlyMatch) {
        renderer.setReplacedColor(cookies.getReplacedColor());
        renderer.setNewColor(cookies.getNewColor());
        renderer.setGlowAlpha(cookies.getGlowAlpha());
        renderer.setBlurRadius(cookies.getGlowSize());
        renderer.setGlowColor(cookies.getGlowColor());
        renderer.setAlpha(cookies.getAlpha());
        renderer.replaceStroke = replaceStroke;
        renderer.replaceOnlyMatch = replaceOnlyMatch;
        // renderStroke takes alpha, stroke width and stroke color as arguments instead of the
        // renderer's stroke settings, but fill order and fill hiding still come from the last
        // setStrokeParams call.
        picture = renderer.renderStroke(cookies.getAlpha(), cookies.getBorderSize(), cookies.getBorderColor());

        return picture;
    }

    public ShapeRenderer getRenderer() {
        return renderer;
    }

    void setClipBounds(RectF rectF) {
        clipBounds = rectF;
    }

    public Picture getPicture() {
        return picture;
    }

    public Picture renderWithAlpha(int alpha) {
        renderer.setAlpha(alpha);
        return renderCurrent();
    }

    public Picture renderFixed(int strokeColor, int strokeWidth) {
        return renderSized(strokeColor, strokeWidth, false);
    }

    public boolean isTransparent() {
        return transparent;
    }

    /**
     * The renderer keeps 80% of this value, so 255 becomes 204; a glow appears only if the blur
     * radius is also positive.
     */
    public Picture renderWithShadow(int alpha) {
        renderer.setGlowAlpha(alpha);
        return renderCurrent();
    }

    public RectF getClipBounds() {
        return clipBounds;
    }

    /**
     * Only the glow color changes, so nothing shows unless a glow radius and glow alpha are
     * already set.
     */
    public Picture renderWithBorder(int color) {
        renderer.setGlowColor(color);
        return renderCurrent();
    }

    public Picture renderCurrent() {
        picture = renderer.render();
        return picture;
    }
}
