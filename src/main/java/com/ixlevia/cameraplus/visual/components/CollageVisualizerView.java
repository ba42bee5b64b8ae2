/*
 * Overlays a collage template's frames as outlined, translucent rectangles, with the selected
 * frame in the accent colour and its opacity driven by a PulseAnimator. setCollage stores the
 * template and selected index and requests a new layout, because onMeasure derives the view's size
 * from the template. onDraw stretches frames over the full measured size, so the aspect ratio
 * comes from onMeasure rather than onDraw.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.R;

public class CollageVisualizerView extends View {
    private boolean showAll;
    private boolean fixedSize;
    private CollageTemplate collage;
    private ZoomSource levelProvider;
    private float level;
    private RectF rect;

    private Paint paint;

    public CollageVisualizerView(Context context) {
        super(context);
        init();
    }

    public CollageVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollageVisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private int selectedIndex;

    private void init() {
        setWillNotDraw(false);
        rect = new RectF();
        paint = new Paint();
        levelProvider = new PulseAnimator();
        // postInvalidate can be called from any thread; the stored level scales the selected
        // frame's alpha in onDraw.
        levelProvider.setZoomListener(new ZoomSource.ZoomListener() {
            @Override
            public void onZoomChanged(float level) {
                CollageVisualizerView.this.level = level;
                postInvalidate();
            }
        });
    }

    /**
     * Returns the longest side among all frames, or 0 for a template with no frames.
     */
    private int getMaxCollageTemplateSize() {
        int size = 0;
        for (int ind = 0; ind < collage.getFrameCount(); ind ++) {
            Rect rect = collage.getFrameAt(ind);
            if (size < rect.width()) {
                size = rect.width();
            }
            if (size < rect.height()) {
                size = rect.height();
            }
        }
        return size;
    }

    public void setCollage(CollageTemplate collage, int index) {
        if (!fixedSize) {
            Log.d(CollageVisualizerView.class.getSimpleName(), "apply collage : \n" + collage);
        }
        this.collage = collage;
        this.selectedIndex = index;
        // Re-setting the same layout params requests a layout, and the parent is asked as well so
        // the new measured size is applied. getParent must not be null here, so the view has to be
        // attached.
        setLayoutParams(getLayoutParams());
        getParent().requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (collage == null) {
            return;
        }
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        for (int i = 0; i < collage.getFrameCount(); i++) {
            Rect f = collage.getPortraitFrame(i);
            rect.set(f.left * w / collage.getMaxWidth(), f.top * h / collage.getMaxHeight(),
                    f.right * w / collage.getMaxWidth(), f.bottom * h / collage.getMaxHeight());
            rect.inset(2, 2);
            float f1;
            // The selected frame, or every frame when showAll is set, uses the accent colour; only
            // a lone selection follows the pulsing level.
            if (i == selectedIndex || showAll) {
                paint.setColor(getResources().getColor(R.color.accent));
                f1 = showAll ? 1f : level;
            } else {
                paint.setColor(Color.GRAY);
                f1 = 1f;
            }
            paint.setStrokeWidth(1);
            // Alpha is set after setColor because setColor replaces it. At level 0.5 the stroke
            // gets alpha 100 and the fill 64.
            paint.setAlpha((int) (200f * f1));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect, paint);
            paint.setAlpha((int) (128f * f1));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!fixedSize) {
            if (collage == null) {
                setMeasuredDimension(0, 0);
            } else {
                // Scales the view so the longest frame side is 35dp. A 300x400 template whose
                // largest frame side is 150, at density 2, measures 140 by 186 pixels.
                int min = getMaxCollageTemplateSize();
                setMeasuredDimension((int) ((float) collage.getMaxWidth() / min * 35f * getResources().getDisplayMetrics().density),
                        (int) (collage.getMaxHeight() / (float) min * 35f * getResources().getDisplayMetrics().density));
            }
        } else {
            // With fixedSize, width comes from the parent's spec and height follows the template
            // ratio, which needs a non-null collage.
            int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            setMeasuredDimension(w, w * collage.getMaxHeight() / collage.getMaxWidth());
        }
    }
}
