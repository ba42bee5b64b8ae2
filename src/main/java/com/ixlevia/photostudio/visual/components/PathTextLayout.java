/*
 * A StaticLayout that hands drawing and height to its TextPathDetails whenever that object holds a
 * text path, and otherwise behaves as a plain static layout. The path drawing receives the text,
 * width, height, paint, fitToWidth flag and fixed height, so the getHeight override also sets the
 * height passed to it.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class PathTextLayout extends StaticLayout {
    /**
     * Must not be null: hasPathDetails dereferences it on every draw and getHeight call.
     */
    private final TextPathDetails pathDetails;
    private final boolean fitToWidth;
    private int fixedHeight;

    public PathTextLayout(CharSequence source, TextPaint paint, int width, Layout.Alignment alignment, float spacingMult,
                          float spacingAdd, boolean includePad, TextPathDetails pathDetails, boolean fitToWidth) {
        super(source, paint, width, alignment, spacingMult, spacingAdd, includePad);
        this.pathDetails = pathDetails;
        this.fitToWidth = fitToWidth;
    }

    private boolean hasPathDetails() {
        return pathDetails.getTextPath() != null;
    }

    public TextPathDetails getPathDetails() {
        return pathDetails;
    }

    /**
     * Rounded up to whole pixels, so 12.2 becomes 13; stays 0 until this is called.
     */
    public void setFixedHeight(float fixedHeight) {
        this.fixedHeight = (int) Math.ceil(fixedHeight);
    }

    @Override
    public void draw(Canvas canvas, Path highlight, Paint highlightPaint, int cursorOffsetVertical) {
        if (hasPathDetails()) {
            pathDetails.drawText(canvas, getText().toString(), getWidth(), getHeight(), getPaint(), fitToWidth, fixedHeight);
        } else {
            super.draw(canvas, highlight, highlightPaint, cursorOffsetVertical);
        }
    }

    @Override
    public int getHeight() {
        if (hasPathDetails()) {
            // With a path, the height comes from the details scaled to the layout width instead of
            // from the laid-out lines.
            return pathDetails.getScaledHeight(getWidth());
        }
        return super.getHeight();
    }
}
