/*
 * Draws a progress bar as a rectangle in the selection color whose width is a percentage of the
 * view's width. setProgress computes the rectangle and requests a redraw. The bar is drawn from
 * the left edge, or from the right in right-to-left layouts. Calls made before the view has a
 * height are ignored.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.utils.LayoutUtils;

public class PackProgressView extends View {
    private Paint paint;
    private Rect progressRect;
    private boolean isRtl;

    public PackProgressView(Context context) {
        super(context);
        initView();
    }

    public PackProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PackProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.selection_color));

        progressRect = new Rect();
        // The layout direction is read once at construction, so a later direction change is not
        // picked up.
        isRtl = LayoutUtils.isRtlSupported() && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isRtl) {
            // Rotating 180 degrees about the center mirrors the bar to the right edge. Because the
            // bar is full height, the vertical flip does not show.
            canvas.rotate(180, canvas.getWidth() >> 1, canvas.getHeight() >> 1);
        }

        canvas.drawRect(progressRect, paint);
    }

    public void setProgress(int progress) {
        // Before layout the height is zero, so the progress is dropped rather than stored.
        if (getHeight() == 0) {
            return;
        }

        // Multiplying before dividing keeps integer precision. For example, progress 40 on a 250
        // px view gives 40*250/100 = 100 px.
        int progressWidth = progress * getWidth() / 100;
        progressRect.set(0, 0, progressWidth, getHeight());

        invalidate();
    }
}
