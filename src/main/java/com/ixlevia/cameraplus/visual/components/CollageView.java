/*
 * Draws a thumbnail of one collage template as filled frame rectangles. The frames are scaled to
 * fit the view at the template's aspect ratio, centred, and clipped to a rounded outline.
 * setCollage stores the template and a highlight flag and triggers a redraw, which paints frames
 * in the accent colour when highlighted and white otherwise.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.appsflyer.adx.custom.R;

public class CollageView extends View {
    private CollageTemplate template;
    private boolean highlighted;
    private Paint paint;
    private RectF rect;
    private Path clipPath;
    private float[] cornerRadii;

    public CollageView(Context context) {
        super(context);
        init();
    }

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        rect = new RectF();
        clipPath = new Path();
        paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        float d = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        // Eight values because a rounded-rect path takes an x and a y radius for each of the four
        // corners, here all 3dp.
        cornerRadii = new float[] {d, d, d, d, d, d, d, d};
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setCollage(CollageTemplate template, boolean highlighted) {
        this.template = template;
        this.highlighted = highlighted;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setCollage supplies a template.
        if (template == null) {
            return;
        }

        paint.setColor(highlighted ? getResources().getColor(R.color.accent) : Color.WHITE);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // fit the template into the view keeping its aspect ratio, centered
        float galleryAspectRatio = (float) template.getMaxWidth() / template.getMaxHeight();
        float thumbAspectRatio = (float) w / h;
        // A template relatively wider than the view fills the width, otherwise the height. A
        // 300x400 template in a 200x200 view gives 0.75 < 1, so targetWidth 150, targetHeight 200,
        // left 25, top 0.
        int targetWidth = galleryAspectRatio > thumbAspectRatio ? w : (int) (h * galleryAspectRatio);
        int targetHeight = galleryAspectRatio > thumbAspectRatio ? (int) (w / galleryAspectRatio) : h;
        int left = (w - targetWidth) / 2;
        int top = (h - targetHeight) / 2;

        // Maps the whole template area into the fitted box, then shrinks it half a dip per side to
        // form the clip outline.
        rect.set(0, 0, template.getMaxWidth(), template.getMaxHeight());
        this.rect.set(left + rect.left * targetWidth / template.getMaxWidth(), top + rect.top * targetHeight / template.getMaxHeight(),
            left + rect.right * targetWidth / template.getMaxWidth(), top + rect.bottom * targetHeight / template.getMaxHeight());
        float strokeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getResources().getDisplayMetrics());
        this.rect.inset(strokeSize, strokeSize);
        clipPath.reset();
        clipPath.addRoundRect(this.rect, cornerRadii, Path.Direction.CW);
        // Every frame drawn after this is cut to the rounded outline, which rounds the outer
        // corners of frames on the edge.
        canvas.clipPath(clipPath, Region.Op.INTERSECT);

        for (int i = 0; i < template.getFrameCount(); i++) {
            Rect f = template.getPortraitFrame(i);
            rect.set(left + f.left * targetWidth / template.getMaxWidth(), top + f.top * targetHeight / template.getMaxHeight(),
                left + f.right * targetWidth / template.getMaxWidth(), top + f.bottom * targetHeight / template.getMaxHeight());
            // Insetting each frame by the same half dip leaves a one-dip gap between neighbouring
            // frames, through which the background shows.
            rect.inset(strokeSize, strokeSize);
            canvas.drawRect(rect, paint);
        }
    }
}
