/*
 * Draws a selection marker over the image: a stroked border around the view in the selection
 * color, and a filled square of that color with an apply icon at the top-right corner. The icon
 * bitmap is fetched once from BitmapCache when the view is built. onDraw switches one Paint
 * between stroke and fill for the two shapes.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.utils.BitmapCache;

public class SelectionImageView extends ImageView {
    private Paint paint;
    private Bitmap applyIcon;

    public SelectionImageView(Context context) {
        super(context);
        initView();
    }

    public SelectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SelectionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        paint = new Paint();
        paint.setColor(getContext().getResources().getColor(R.color.selection_color));

        applyIcon = BitmapCache.getCachedBitmap(getResources(), R.drawable.ic_apply_white, true);

        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.selection_border_width);
        // The width affects only the stroked border. Since the border sits on the view's edges,
        // half the stroke falls outside the view.
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // The style is set before each shape because one Paint serves both.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, w, h, paint);

        paint.setStyle(Paint.Style.FILL);
        // The fill square matches the icon's size and is right-aligned, so the icon sits on a
        // solid background.
        canvas.drawRect(w - applyIcon.getWidth(), 0, w, applyIcon.getHeight(), paint);
        canvas.drawBitmap(applyIcon, w - applyIcon.getWidth(), 0, paint);
    }
}
