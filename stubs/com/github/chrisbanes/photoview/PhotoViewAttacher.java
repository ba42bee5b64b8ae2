/*
 * Unlike the real attacher there is no fling: a drag stops when the finger lifts instead of
 * coasting on.
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView's PhotoViewAttacher (the PhotoView library is not served by any registry
 * here). A small zoom/pan attacher: the image is fitted into the view (or placed by a display
 * matrix), a pinch zooms it between 1x and 3x, a drag pans it within its edges, a double tap
 * switches between 1x and 2x, and a single tap goes to the click listener. Only the members the
 * app calls are present.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ImageView imageView;
    /** Places the drawable in the view: fit-center, or the matrix given to setDisplayMatrix. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan on top of the base matrix. */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private boolean customBase;
    private View.OnClickListener clickListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkAndDisplayMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                suppMatrix.postTranslate(-distanceX, -distanceY);
                boolean atEdge = checkAndDisplayMatrix();
                // At an edge (or unzoomed) the parent, a pager for instance, may take the drag.
                ViewParent parent = PhotoViewAttacher.this.imageView.getParent();
                if (parent != null) {
                    // Here any edge hands the drag to the parent, whatever its direction. The real
                    // attacher does so only when the drag heads past that edge.
                    parent.requestDisallowInterceptTouchEvent(!atEdge);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onClick(PhotoViewAttacher.this.imageView);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // The real attacher steps through 1x, 1.75x and 3x here. This one toggles, so from
                // 2.5x a double tap returns to 1x.
                float target = scale < DOUBLE_TAP_SCALE - 0.01f ? DOUBLE_TAP_SCALE : 1f;
                suppMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                checkAndDisplayMatrix();
                return true;
            }
        });
        update();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Places the drawable with the given matrix (drawable to view coordinates) in place of the
     * fit-center placement, and drops the user's zoom. Returns false when there is no drawable.
     */
    public boolean setDisplayMatrix(Matrix finalMatrix) {
        if (finalMatrix == null) {
            throw new IllegalArgumentException("Matrix cannot be null");
        }
        if (imageView.getDrawable() == null) {
            return false;
        }
        // The real setDisplayMatrix puts the matrix into the user's zoom on top of fit-center;
        // here it replaces the fit-center placement itself.
        baseMatrix.set(finalMatrix);
        customBase = true;
        suppMatrix.reset();
        checkAndDisplayMatrix();
        return true;
    }

    /**
     * Places the drawable again (fit-center unless a display matrix was set for it) and drops the
     * user's zoom.
     */
    public void update() {
        if (!customBase) {
            updateBaseMatrix();
        }
        suppMatrix.reset();
        checkAndDisplayMatrix();
    }

    /** The current zoom on top of the base placement, 1 when unzoomed. */
    private float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /** Called by PhotoView when its drawable changes: the new drawable is fitted afresh. */
    void onDrawableChanged() {
        customBase = false;
        update();
    }

    /** Stops listening to the view. */
    protected void detach() {
        imageView.setOnTouchListener(null);
        imageView.removeOnLayoutChangeListener(this);
        clickListener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = v.getParent();
            if (parent != null) {
                // Unzoomed, the parent may intercept from the first touch. The real attacher
                // always claims the gesture on ACTION_DOWN and releases it only at an edge.
                parent.requestDisallowInterceptTouchEvent(getScale() > 1.01f);
            }
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable d = imageView.getDrawable();
        float viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        float viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, viewWidth, viewHeight);
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    }

    /**
     * Keeps the image within the view: centred along a side where it is smaller than the view,
     * otherwise with no gap at either edge. Returns true when the image touches a horizontal edge
     * (so a drag may go to the parent).
     */
    private boolean checkAndDisplayMatrix() {
        boolean atEdge = true;
        Drawable d = imageView.getDrawable();
        if (d != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(displayRect);

            float viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            float viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            float dx = 0, dy = 0;
            if (displayRect.height() <= viewHeight) {
                dy = (viewHeight - displayRect.height()) / 2 - displayRect.top;
            } else if (displayRect.top > 0) {
                dy = -displayRect.top;
            } else if (displayRect.bottom < viewHeight) {
                dy = viewHeight - displayRect.bottom;
            }
            if (displayRect.width() <= viewWidth) {
                dx = (viewWidth - displayRect.width()) / 2 - displayRect.left;
            } else if (displayRect.left >= 0) {
                dx = -displayRect.left;
            } else if (displayRect.right <= viewWidth) {
                dx = viewWidth - displayRect.right;
            } else {
                atEdge = false;
            }
            // A display matrix set by the caller is kept as given while the image is unzoomed.
            if (customBase && getScale() <= 1.01f) {
                suppMatrix.reset();
            } else {
                suppMatrix.postTranslate(dx, dy);
            }
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        } else {
            drawMatrix.reset();
        }
        imageView.setImageMatrix(drawMatrix);
        return atEdge;
    }
}
