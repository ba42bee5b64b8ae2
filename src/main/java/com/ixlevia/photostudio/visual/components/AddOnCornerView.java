/*
 * Fills a right triangle in one corner region of the view, with corner index, colour and leg
 * lengths read from XML attributes once in init. The path is built there in pixels from the view's
 * origin and onDraw only fills it, so the shape keeps the size read from attributes whatever the
 * view's measured size.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.library.R;
import com.ixlevia.photostudio.utils.LayoutUtils;

/**
 * Filled triangle drawn in one of the view's corners.
 */
public class AddOnCornerView extends View {

    /**
     * Corner paint
     */
    private Paint fillPaint;
    /**
     * Corner path
     */
    private Path path;

    /**
     * Corner index 0 to 3, as listed at the switch below; starts at 1 and may be flipped for
     * right-to-left layouts.
     */
    private int corner;

    public AddOnCornerView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AddOnCornerView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init(context, attributes, 0);
    }

    public AddOnCornerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Without attributes the colour stays 0, which is fully transparent, and both legs are 0
        // pixels, so nothing visible is drawn.
        int backgroundColor = 0;
        corner = 1;
        int cornerWidth = 0;
        int cornerHeight = 0;

        if (attrs != null) {
            TypedArray a = null;
            try {
                a = context.obtainStyledAttributes(attrs, R.styleable.AddOnCornerView, defStyle, 0);

                corner = a.getInt(R.styleable.AddOnCornerView_corner, corner);
                backgroundColor = a.getColor(R.styleable.AddOnCornerView_corner_color, backgroundColor);
                cornerWidth = a.getDimensionPixelSize(R.styleable.AddOnCornerView_corner_width, cornerWidth);
                cornerHeight = a.getDimensionPixelSize(R.styleable.AddOnCornerView_corner_height, cornerHeight);
            } finally {
                a.recycle();
            }
        }

        // In right-to-left layouts the two top corners swap places
        if (LayoutUtils.isRtlSupported() && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Only indices 0 and 1 are swapped; bottom corners 2 and 3 keep their given index.
            if (corner == 1)
                corner = 0;
            else if (corner == 0)
                corner = 1;
        }

        path = new Path();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(backgroundColor);

        // 0 - top left, 1 - top right, 2 - bottom left, 3 - bottom right
        switch (corner) {
            // For example, width 20 and height 10 in case 1 give (0,0), (20,0), (20,10): the right
            // angle sits at the top right of a 20 by 10 box.
            case 0:
                path.moveTo(0, 0);
                path.lineTo(0, cornerHeight);
                path.lineTo(cornerWidth, 0);
                break;
            case 1:
                path.moveTo(0, 0);
                path.lineTo(cornerWidth, 0);
                path.lineTo(cornerWidth, cornerHeight);
                break;
            case 2:
                path.moveTo(0, 0);
                path.lineTo(0, cornerHeight);
                path.lineTo(cornerWidth, cornerHeight);
                break;
            case 3:
                path.moveTo(0, cornerHeight);
                path.lineTo(cornerWidth, cornerHeight);
                path.lineTo(cornerWidth, 0);
                break;
            default:
                // An index outside 0 to 3 leaves the path empty, so onDraw fills nothing.
                return;
        }
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, fillPaint);
    }

    @Override
    public void setBackgroundResource(int id) {
        // The id is read as a colour resource and applied to the triangle's paint only; super is
        // not called, so the view's real background is untouched.
        fillPaint.setColor(getResources().getColor(id));
        invalidate();
    }
}
