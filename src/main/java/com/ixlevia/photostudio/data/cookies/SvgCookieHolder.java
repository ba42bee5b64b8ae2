/*
 * Holds the editing state of one placed sticker (its current and saved SvgCookies, preview bounds,
 * color or text, and renderer) as public fields that callers read and write directly.
 */
package com.ixlevia.photostudio.data.cookies;

import com.ixlevia.photostudio.data.CompositeId;
import com.larvalabs.svgandroid.SvgRenderer;

public class SvgCookieHolder {
    public SvgCookies cookies;
    public SvgCookies savedCookies; //copy of cookies
    public CompositeId compositeId;
    public float previewX;
    public float previewY;	
    public float previewWidth;	
    public float previewHeight;
    public int color;
    public String text;
    public int stickerId;
    public SvgRenderer svg;

    /**
     * Each constructor sets either color or text, leaving the other at 0 or null; the composite id
     * pairs stickerId with the current System.nanoTime() reading.
     */
    public SvgCookieHolder(int stickerId, int color){
        this.color = color;
        this.stickerId = stickerId;
        compositeId = new CompositeId(stickerId, System.nanoTime());
    }
    
    public SvgCookieHolder(int stickerId, String text){
        this.text = text;
        this.stickerId = stickerId;
        compositeId = new CompositeId(stickerId, System.nanoTime());
    }
}
