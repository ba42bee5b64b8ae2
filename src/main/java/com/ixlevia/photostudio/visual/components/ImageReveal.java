/*
 * Shows an image and, while a finger is down, draws an overlay in a configurable color on top of
 * it: a circle that grows from the touch point, or a fill over the whole view. onTouch records the
 * touch point and sets revealing. In circular mode it posts revealRunnable, which enlarges radius
 * and redraws until the touch ends. onDraw paints the overlay after the image. A GestureDetector
 * flags long presses so that the release does not also fire a click. Release or cancel puts radius
 * back to defaultRadius.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.resources.R;

public class ImageReveal extends AppCompatImageView implements View.OnTouchListener {
    private float touchX;
    private float touchY;
    /**
     * Value that radius is reset to after every gesture. radius itself grows while the view is
     * pressed.
     */
    private float defaultRadius = 50;
    private float radius = 50;
    private Paint paint;
    private boolean revealing;
    private int revealColor;
    private boolean circularReveal;
    private GestureDetector gestureDetector;
    /**
     * Set by the gesture detector and cleared on every ACTION_DOWN, so it only describes the
     * current gesture.
     */
    private boolean longPressed;

    public ImageReveal(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ImageReveal(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ImageReveal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = null;
        try {
            // The reveal color falls back to the ripple color, and circular mode defaults to true.
            // The finally block recycles the TypedArray even if reading it throws.
            array = context.obtainStyledAttributes(attrs, R.styleable.ImageReveal, defStyle, 0);
            revealColor = array.getColor(R.styleable.ImageReveal_reveal_color, getResources().getColor(R.color.ripple));
            circularReveal = array.getBoolean(R.styleable.ImageReveal_draw_circle, true);
        } finally {
            if (array != null) {
                array.recycle();
            }
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(revealColor);

        // Receives every touch event from onTouch. On a long press it records the fact and fires
        // the long-click listeners itself.
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                longPressed = true;
                performLongClick();
            }
        });

        // The view listens to its own touches, so any later setOnTouchListener call replaces all
        // of this behavior.
        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // A null or recycled bitmap makes the whole draw be skipped, overlay included, because
            // drawing a recycled bitmap throws.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
        }
        super.onDraw(canvas);
        if (revealing) {
            if (circularReveal) {
                canvas.drawCircle(touchX, touchY, radius, paint);
            } else {
                // In non-circular mode the overlay covers the full canvas at once, with no growth.
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Fed before the switch so the long-press timer sees the down event and every event after
        // it.
        gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                revealing = true;
                if (circularReveal) {
                    // Only circular mode animates. Rect mode is drawn fully on the invalidate
                    // below.
                    post(revealRunnable);
                }
                longPressed = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                revealing = false;
                radius = defaultRadius;
                break;

            case MotionEvent.ACTION_UP:
                touchX = event.getX();
                touchY = event.getY();
                // A click fires only when the finger lifts inside the view's bounds and no long
                // press was reported during this gesture.
                if (new RectF(0, 0, view.getWidth(), view.getHeight()).contains(touchX, touchY)
                        && !longPressed) {
                    performClick();
                }
                revealing = false;
                radius = defaultRadius;
                break;
        }

        invalidate();
        // Consuming every event keeps MOVE and UP events coming to this listener.
        return true;
    }

    // Grows the reveal circle step by step while the touch is held.
    private Runnable revealRunnable = new Runnable() {
        @Override
        public void run() {
            // Step and limit follow the larger side. For a 200x300 view, size is 300, the step is
            // 30 and the limit is 450, so from 50 the radius climbs by 30 until it reaches 470,
            // then stops.
            int size = Math.max(getWidth(), getHeight());
            if (revealing && radius < size * 1.5f) {
                radius += (size / 10);
                invalidate();
                post(this);
            }
        }
    };

    /**
     * Sets both fields so the new size applies to the next press and to every reset after it.
     */
    public void setRadius(float defaultRadius) {
        this.defaultRadius = defaultRadius;
        this.radius = defaultRadius;
    }
}
