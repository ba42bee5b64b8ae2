/*
 * An ImageView that shows a photo scaled and centred inside itself, with pinch zoom, a double-tap
 * zoom toggle, one-finger panning clamped to the view edges, a drop shadow under the image, a
 * loading placeholder, a watermark and a colour picker magnifier. Position is kept as a view-space
 * centre (viewCenterX/Y) plus a zoom factor, and onDraw turns these into the image matrix only
 * when they have changed. applyBitmap installs a bitmap and calls updateFitZoom to work out the
 * fit zoom. If the view has no size yet, boundsPending defers that work to the next onDraw. When
 * the image is marked modified, a tappable icon cycles the displayed bitmap between the edited
 * result, the original and a half-and-half comparison, by writing pixels into it and later
 * restoring them from savedPixels.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.Marker;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.resources.R;

public class EditorBasePhotoView extends ImageView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    // min zoom is not the same for all images
    protected float minZoom;
    /**
     * Upper bound: pinching keeps zoom strictly below it, while a double tap sets zoom to exactly
     * this value.
     */
    private final float maxZoom = 4;
    /**
     * -1 means no zoom has been chosen yet; updateFitZoom replaces it with minZoom once the view
     * has a size.
     */
    protected float zoom = -1;
    /**
     * Scaled image width last written into the matrix by onDraw; when it differs from imageWidth *
     * zoom, the matrix is rebuilt.
     */
    protected float lastImageWidth;
    protected float lastImageHeight;

    private boolean doubleTapDisabled;

    /**
     * True when updateFitZoom ran while the view had zero width or height; onDraw then recentres
     * and calls it again.
     */
    protected boolean boundsPending = false;

    /**
     * Centre of the displayed image in view pixels; -1 means it is not known yet.
     */
    protected float viewCenterX = -1;
    protected float viewCenterY = -1;
    /**
     * Centre used for an axis on which the scaled image fits inside the view, and the centre
     * restored when a double tap zooms out.
     */
    protected float defaultCenterX = -1;
    protected float defaultCenterY = -1;

    /**
     * True only while a single finger that did not land on the preview icon is down; ACTION_MOVE
     * pans only in that state.
     */
    protected boolean touchDragging = false;

    protected boolean previewEnabled = true;
    /**
     * Records which version of the photo the displayed bitmap currently holds; RESULT means the
     * edited pixels.
     */
    protected PreviewState previewState = PreviewState.RESULT;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private float touchX, touchY;
    /**
     * Previous finger position used for relative panning; -1,-1 means no finger is down.
     */
    private Point lastTouchPoint = new Point();
    private boolean twoFingersTouchEnabled = true;

    private Bitmap overlayBitmap;

    /**
     * Measured size seen by the last updateFitZoom that had a size, compared in
     * relayoutIfSizeChanged.
     */
    private int lastMeasuredWidth;
    private int lastMeasuredHeight;
    /**
     * The preview icon is drawn and reacts to taps only while both this and previewEnabled are
     * true.
     */
    protected boolean modified;
    protected TextWatermark watermark = new TextWatermark();
    protected ColorPickerMagnifier colorPickerHelper;

    private boolean scalable = true;
    /**
     * While true, onDraw shows only the placeholder picture and skips the image and its overlays.
     */
    protected boolean processingImage;
    private boolean drawShadow = true;
    /**
     * Forces onDraw to rebuild the image matrix even when zoom and centre look unchanged.
     */
    private boolean sizeChanged;

    private Drawable lightIcon;
    private Drawable darkIcon;
    private Drawable halfIcon;
    private int previewIconWidth, previewIconHeight;
    private Rect previewIconBounds;

    /**
     * Copy of the edited pixels, taken before original pixels are written over them; null while
     * the bitmap shows the result.
     */
    private int[] savedPixels;

    /**
     * cyclePreviewState steps through ordinals, so taps move RESULT to SEPARATE, SEPARATE to
     * ORIGINAL and ORIGINAL back to RESULT.
     */
    protected enum PreviewState {
        SEPARATE, ORIGINAL, RESULT
    }

    private Bitmap shadowBitmap;
    /**
     * Point where the shadow is drawn: the left edge and bottom edge of the image in view pixels;
     * -1 until onDraw first computes it.
     */
    protected float shadowX = -1;
    protected float shadowY = -1;
    protected Matrix imageMatrix;
    private Paint bitmapPaint = new Paint();



    private Bitmap loadingBitmap;
    private Bitmap cachedBitmap;
    private Rect textBounds;
    private TextPaint loadingTextPaint = new TextPaint();

    private Marker firstLoadListener;
    private SingleTapListener singleTapListener;

    protected int imageWidth = 0;
    protected int imageHeight = 0;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Accepts the new zoom only inside [minZoom, maxZoom) and returns false otherwise, leaving
         * zoom and centre untouched. After a change it clamps each axis, so a zoomed image leaves
         * no gap at an edge, or resets an axis to the default centre when the image fits on it.
         */
        public boolean applyScaleFactor(float scaleFactor) {
            float newZoom = zoom * scaleFactor;

            if (newZoom >= minZoom && newZoom < maxZoom) {
                zoom = newZoom;

                if (imageWidth * zoom > getWidth()) {
                    // Example: view 1000 wide, image 500 at zoom 3 is 1500 wide with a half of
                    // 750; a centre at 800 would put the left edge at 50, so the centre is pulled
                    // back to 750 and the edge sits at 0.
                    if (viewCenterX - imageWidth * zoom / 2 > 0) {
                        viewCenterX = imageWidth * zoom / 2;
                    } else if (viewCenterX + imageWidth * zoom / 2 < getWidth()) {
                        viewCenterX = getWidth() - imageWidth * zoom / 2;
                    }
                } else {
                    viewCenterX = defaultCenterX;
                }

                if (imageHeight * zoom > getHeight()) {
                    if (viewCenterY - imageHeight * zoom / 2 > 0) {
                        viewCenterY = imageHeight * zoom / 2;
                    } else if (viewCenterY + imageHeight * zoom / 2 < getHeight()) {
                        viewCenterY = getHeight() - imageHeight * zoom / 2;
                    }
                } else {
                    viewCenterY = defaultCenterY;
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Nothing is redrawn when scaling is turned off or the new zoom falls outside the
            // allowed range.
            if (scalable && applyScaleFactor(scaleGestureDetector.getScaleFactor())) {
                invalidate();
            }
            // Returning true tells ScaleGestureDetector the event was consumed, so the next factor
            // is measured from this span instead of piling up.
            return true;
        }
    }


    public EditorBasePhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditorBasePhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imageMatrix = new Matrix();

        // MATRIX scale type makes ImageView draw its drawable through the matrix set by
        // updateImageMatrix and onDraw.
        setScaleType(ScaleType.MATRIX);

        Resources res = getResources();

        setBackgroundResource(R.color.background);

        gestureDetector = new GestureDetector(context, this);
        textBounds = new Rect();
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

        // -1,-1 marks that no finger is down, which the panning code checks.
        lastTouchPoint.x = -1;
        lastTouchPoint.y = -1;

        loadingBitmap = BitmapCache.decodeBitmap(res, R.drawable.pic_empty);
        shadowBitmap = BitmapCache.decodeBitmap(res, R.drawable.shadow);

        loadingTextPaint.setColor(context.getResources().getColor(R.color.percents));
        loadingTextPaint.setAntiAlias(true);
        loadingTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.loading_text_size));

        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);

        colorPickerHelper = new ColorPickerMagnifier();

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        previewIconWidth = getResources().getDimensionPixelSize(R.dimen.preview_original_icon_size);
        previewIconHeight = getResources().getDimensionPixelSize(R.dimen.preview_original_icon_size);
        previewIconBounds = new Rect();

        darkIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_preview_dark);
        halfIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_preview_half);
        lightIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_preview_light);
    }

    protected void drawPreviewIcon(Canvas canvas) {
        int x;
        // Keeps the icon at the top-right corner of the image but inside the screen; e.g. screen
        // 1080 wide, image right edge at 1200, icon 96 gives x = 984.
        if (viewCenterX + imageWidth * zoom / 2 > getResources().getDisplayMetrics().widthPixels) {
            x = getResources().getDisplayMetrics().widthPixels - previewIconWidth;
        } else {
            x = (int) (viewCenterX + imageWidth * zoom / 2 - previewIconWidth);
        }

        // In landscape, a strip two icon heights wide at the right of the view is kept clear, with
        // one more icon width on tablets.
        if (ServiceLocator.checkLandscape()) {
            int rightThreshold = getWidth() - previewIconHeight * 2;
            if (x >= rightThreshold) {
                x = ServiceLocator.isTablet() ? rightThreshold - previewIconWidth : rightThreshold;
            }
        }

        // The icon top sits half an icon below the image top, clamped so it never goes above the
        // view. The stored bounds are what isPreviewIconAt tests.
        int y = (int) (viewCenterY - imageHeight * zoom / 2 + previewIconWidth / 2);
        if (y < 0) {
            y = 0;
        }
        previewIconBounds.set(x, y, x + previewIconWidth, y + previewIconWidth);

        Drawable drawable;

        switch (previewState) {
            case ORIGINAL:
                drawable = darkIcon;
                drawable.setBounds(previewIconBounds);
                break;
            case RESULT:
                drawable = lightIcon;
                drawable.setBounds(previewIconBounds);
                break;
            case SEPARATE:
                drawable = halfIcon;
                drawable.setBounds(previewIconBounds);
                break;
            default:
                return;
        }

        drawable.draw(canvas);
    }

    /**
     * Amplía al zoom máximo desplazando el centro hacia el punto dado
     */
    private void scaleAroundPoint(float x, float y) {
        // With factor = 4 - zoom, the centre moves by (factor - 1) times the tap's offset; e.g. at
        // zoom 1 a tap 100 px right of centre gives factor 3 and shifts the centre 200 px left. No
        // edge clamping happens here.
        float xToCenter = x - viewCenterX;
        float yToCenter = y - viewCenterY;

        float scaleFactor = 4 - zoom;

        viewCenterX = viewCenterX - xToCenter * scaleFactor + xToCenter;
        viewCenterY = viewCenterY - yToCenter * scaleFactor + yToCenter;

        zoom = maxZoom;
    }

    private void updateImageMatrix() {
        // Fit zoom is computed first because zoom may still be -1; the centred matrix built here
        // is replaced by onDraw once the centre is known.
        updateFitZoom();
        Matrix imageMatrix = new Matrix();
        imageMatrix.preScale(zoom, zoom);
        imageMatrix.postTranslate(getWidth() / 2 - (imageWidth * zoom) / 2, getHeight() / 2 - (imageHeight * zoom) / 2);
        setImageMatrix(imageMatrix);
    }

    /**
     * Sets the current centre to the middle of the view, and stores it as the default only the
     * first time or when reset is true.
     */
    public void centerView(boolean reset) {
        try {
            viewCenterX = getWidth() / 2f;
            viewCenterY = getHeight() / 2f;
        } catch (Exception ignored) {}

        // Requires a positive centre, so a view that is not laid out yet (size 0) never stores 0
        // as its default.
        if (viewCenterX > 0 && viewCenterY > 0 && (defaultCenterX == -1 || defaultCenterY == -1 || reset)) {
            defaultCenterX = viewCenterX;
            defaultCenterY = viewCenterY;
        }
    }

    private void resetCenter() {
        // Unlike centerView, this always overwrites the default centre.
        defaultCenterX = getWidth() / 2f;
        defaultCenterY = getHeight() / 2f;
        viewCenterX = defaultCenterX;
        viewCenterY = defaultCenterY;
    }

    /**
     * Centra la imagen
     */
    public void recenter() {
        centerView(false);
    }

    public void toggleZoomAt(float x, float y) {
        // Exact float comparison: only a zoom exactly at minZoom zooms in; any other zoom,
        // including a pinched one, zooms all the way out.
        if (zoom == minZoom) scaleAroundPoint(x, y);
        else {
            zoom = minZoom;
           resetCenter();
        }

        invalidate();
    }

    public void applyBitmap(Bitmap bitmap, boolean reset) {
        // A null bitmap is ignored and leaves the view unchanged.
        if (bitmap == null) return;
        Bitmap oldBitmap = getCurrBitmap();

        // Recentring and setting zoom to -1 makes the following updateFitZoom choose the fit zoom
        // again; without reset the user's zoom and position are kept.
        if (viewCenterX == -1 || viewCenterY == -1 || reset) {
            recenter();
            zoom = -1f;
        }

        if (bitmap != oldBitmap) {
            // A new size forces onDraw to rebuild the matrix and the shadow position.
            if (imageHeight != bitmap.getHeight() || imageWidth != bitmap.getWidth()) {
                sizeChanged = true;
                imageHeight = bitmap.getHeight();
                imageWidth = bitmap.getWidth();
            } else  {
                sizeChanged = false;
            }

            updateImageMatrix();

            if (oldBitmap == null || oldBitmap.isRecycled()) {
                super.setImageBitmap(bitmap);
            } else if (oldBitmap.getWidth() == bitmap.getWidth() && oldBitmap.getHeight() == bitmap.getHeight() && oldBitmap.isMutable()) {
                BitmapUtils.copyPixels(bitmap, oldBitmap, null);
            } else {
                // Otherwise the previous bitmap is recycled before the new one is set, so anyone
                // still holding it must not draw it afterwards.
                if (!oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }
                super.setImageBitmap(bitmap);
            }

            invalidate();
        } else {
            // Passing the same object only refreshes the fit zoom, which picks up a changed view
            // size.
            updateFitZoom();
        }
        // getSafeBitmap also moves previewState back to RESULT, so the watermark is prepared for
        // the width of the edited image.
        watermark.prepare(getSafeBitmap().getWidth());
    }

    protected boolean isPreviewIconAt(int x, int y) {
        return previewIconBounds.contains(x, y);
    }


    /**
     * Calcula la escala mínima para que la imagen quepa en la vista
     */
    public void updateFitZoom() {
        // Before layout, the work is deferred: bounds are marked pending and the centre is cleared
        // so onDraw recentres.
        if (getWidth() == 0 || getHeight() == 0) {
            boundsPending = true;
            viewCenterX = -1;
            viewCenterY = -1;
        } else {
            lastMeasuredWidth = getMeasuredWidth();
            lastMeasuredHeight = getMeasuredHeight();

            // Picks the limiting side. Example: view 1080x1920, image 2000x1500 gives 420 > -920,
            // so minZoom = 1080/2000 = 0.54; the scaled height 810 leaves a top at 555, so width
            // governs. A negative top would switch to the height ratio.
            if (getHeight() - imageHeight > getWidth() - imageWidth) {
                minZoom = (float) getWidth() / imageWidth;
                float topPoint = getHeight() / 2 - imageHeight * minZoom / 2;
                if (topPoint < 0) {
                    minZoom = (float) getHeight() / imageHeight;
                }
            } else  {
                minZoom = (float) getHeight() / imageHeight;
            }

            // Zoom is only raised here, never lowered, so a user zoom between fit and max survives
            // a re-fit.
            if (Float.compare(zoom, -1) == 0 || zoom < minZoom) {
                zoom = minZoom;
            }

            boundsPending = false;
        }
    }

    public void showOriginal() {
        previewState = PreviewState.ORIGINAL;

        // The original from PhotoHolder is written at its own full size, so it must not be larger
        // than the displayed bitmap.
        Bitmap image = PhotoHolder.getInstance().getPhoto(true).getBitmap();
        Bitmap photoBitmap = getCurrBitmap();

        int[] pixels = new int[image.getWidth() * image.getHeight()];

        // Saving only when no copy of the right size exists keeps the edited pixels from being
        // overwritten by the original when this follows showSeparate.
        if (savedPixels == null || savedPixels.length != photoBitmap.getWidth() * photoBitmap.getHeight()) {
            savedPixels = new int[photoBitmap.getWidth() * photoBitmap.getHeight()];
            photoBitmap.getPixels(savedPixels, 0, photoBitmap.getWidth(), 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
        }

        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        photoBitmap.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        invalidate();
    }

    public void showResult() {
        // Does nothing when no copy was saved; clearing it afterwards lets the next preview take a
        // fresh copy.
        if (savedPixels != null) {
            previewState = PreviewState.RESULT;

            Bitmap photoBitmap = getCurrBitmap();

            photoBitmap.setPixels(savedPixels, 0, photoBitmap.getWidth(), 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
            savedPixels = null;
            invalidate();
        }
    }

    public void showSeparate() {
        previewState = PreviewState.SEPARATE;

        Bitmap image = PhotoHolder.getInstance().getPhoto(true).getBitmap();
        Bitmap photoBitmap = getCurrBitmap();

        int[] pixels = new int[image.getWidth() * image.getHeight()];

        if (savedPixels == null || savedPixels.length != photoBitmap.getWidth() * photoBitmap.getHeight()) {
            savedPixels = new int[photoBitmap.getWidth() * photoBitmap.getHeight()];
            photoBitmap.getPixels(savedPixels, 0, photoBitmap.getWidth(), 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
        }

        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        // The result is restored first, and then only the left half of the original is written
        // over it, giving the original on the left and the result on the right.
        photoBitmap.setPixels(savedPixels, 0, photoBitmap.getWidth(), 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
        // Half width uses integer division: an image 1001 wide gets 500 original columns.
        photoBitmap.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth() / 2, image.getHeight());
        invalidate();

    }

    protected void cyclePreviewState() {
        int nextIndex = previewState.ordinal() + 1;

        if (nextIndex >= PreviewState.values().length) {
            nextIndex = 0;
        }

        previewState = PreviewState.values()[nextIndex];

        switch (previewState) {
            case ORIGINAL:
                showOriginal();
                break;
            case RESULT:
                // Dragging stops so the tap that switched the mode does not pan the image.
                touchDragging = false;
                showResult();
                break;
            case SEPARATE:
                showSeparate();
                touchDragging = false;
                break;
        }

        invalidate();
    }

    public boolean isModified() {
        return modified;
    }

    public Rect getBounds() {
        // Image rectangle in view pixels; e.g. centre (540, 960) and a scaled size of 1080x810
        // give (0, 555, 1080, 1365).
        return new Rect( (int) (viewCenterX - imageWidth * zoom / 2), (int) (viewCenterY - imageHeight * zoom / 2),
                (int) (viewCenterX + imageWidth * zoom / 2), (int) (viewCenterY + imageHeight * zoom / 2) );
    }

    public int getColor() {
        return colorPickerHelper.getSelectedColor();
    }

    public Bitmap getCurrBitmap() {
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();

       return drawable == null ? null : drawable.getBitmap();
    }

    public Rect getDefaultBounds() {
        // Where the image would sit at fit zoom centred in the view, whatever the current pan and
        // zoom.
        int dx = getWidth() / 2;
        int dy = getHeight() / 2;
        return new Rect((int) (dx - imageWidth * minZoom / 2), (int) (dy - imageHeight * minZoom / 2),
                (int) (dx + imageWidth * minZoom / 2), (int) (dy + imageHeight * minZoom / 2));
    }

    public float getDefaultCenterX() {
        return defaultCenterX;
    }

    public float getDefaultCenterY() {
        return defaultCenterY;
    }

    public Bitmap getImageBitmap() {
        // Leaving ORIGINAL or SEPARATE first puts the result pixels back, so callers never receive
        // the original in place of the edited image.
        if (previewState == PreviewState.ORIGINAL || previewState == PreviewState.SEPARATE) {
            showResult();
        }
       return getCurrBitmap();
    }

    public int getImageHeight() {
        // Size of the image on screen at the current zoom, truncated to whole pixels.
        return (int) (imageHeight * zoom);
    }

    public int getImageWidth() {
        return (int) (imageWidth * zoom);
    }

    public Bitmap getSafeBitmap() {
        Bitmap bitmap = getImageBitmap();
        // A recycled bitmap is replaced by a clone from BitmapCache, which goes through
        // applyBitmap without resetting zoom or centre.
        if (bitmap.isRecycled()) {
            bitmap = BitmapCache.getCloneBitmap();
            setBitmap(bitmap);
        }
        // getImageBitmap has already restored the result pixels, so the state is forced back to
        // RESULT.
        previewState = PreviewState.RESULT;
        return bitmap;
    }

    public float getViewZoom() {
        return zoom;
    }

    public float getsViewCenterX() {
        return viewCenterX;
    }

    public float getsViewCenterY() {
        return viewCenterY;
    }

    /**
     * Compruebe si el tamaño cambia y vuelve a calcular la escala mínima
     */
    public void relayoutIfSizeChanged() {
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        // Compares against the size recorded at the last fit; on a change the view is re-fitted,
        // the default centre is reset and zoom returns to the fit zoom.
        if (measuredWidth != lastMeasuredWidth || measuredHeight != lastMeasuredHeight) {
            updateFitZoom();
            centerView(true);
            zoom = minZoom;
            sizeChanged = true;
            invalidate();
        }
    }

    public boolean isDrawShadow() {
        return drawShadow;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the view's own bitmaps; with loadingBitmap null, later draws show no loading
        // text.
        if (shadowBitmap != null && !shadowBitmap.isRecycled()) {
            shadowBitmap.recycle();
            shadowBitmap = null;
        }

        if (loadingBitmap != null && !loadingBitmap.isRecycled()) {
            loadingBitmap.recycle();
            loadingBitmap = null;
        }

        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }

        watermark.release();
        savedPixels = null;
        colorPickerHelper.recycle();

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // When double tap is disabled the event is still reported as handled.
        if (!doubleTapDisabled) {
            toggleZoomAt(motionEvent.getX(), motionEvent.getY());
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While processing, the placeholder is fetched from BitmapCache and drawn centred on each
        // frame, and nothing else is drawn.
        if (processingImage) {
            Bitmap loadingBitmap = BitmapCache.getBitmap(getResources(), R.drawable.pic_empty);
            canvas.drawBitmap(loadingBitmap, (getWidth() - loadingBitmap.getWidth()) / 2,
                    (getHeight() - loadingBitmap.getHeight()) / 2, null);
            return;
        }

        // Finishes an updateFitZoom that ran before the view had a size.
        if (boundsPending) {
            if (viewCenterX == -1 || viewCenterY == -1) {
                recenter();
            }
            updateFitZoom();
        }

        Bitmap bitmap = getCurrBitmap();
        if (bitmap != null) {
            // The matrix is rebuilt only when the scaled width or the shadow point has moved, or
            // sizeChanged is set; because the shadow point follows the image's left and bottom
            // edges, a pan also triggers it.
            if (sizeChanged || Float.compare(lastImageWidth, imageWidth * zoom) != 0 || shadowBitmap != null && (Float.compare(shadowX, viewCenterX - imageWidth * zoom / 2) != 0 || Float.compare(shadowY, viewCenterY + imageHeight * zoom / 2) != 0)) {
                lastImageWidth = imageWidth * zoom;
                shadowX = viewCenterX - imageWidth * zoom / 2;
                shadowY = viewCenterY + imageHeight * zoom / 2;

                imageMatrix.reset();
                imageMatrix.preScale(zoom, zoom);
                imageMatrix.postTranslate(viewCenterX - imageWidth * zoom / 2, viewCenterY - imageHeight * zoom / 2);
                setImageMatrix(imageMatrix);

                lastImageHeight = imageHeight * zoom;
                sizeChanged = false;
            }

            if (drawShadow && shadowBitmap != null && !shadowBitmap.isRecycled() && shadowX != -1) {
                // The shadow is scaled uniformly so its width matches the scaled image; e.g. an
                // image 1000 wide at zoom 0.5 with a shadow 250 wide gives a factor of 2.
                float zoomX = imageWidth * zoom / shadowBitmap.getWidth();
                canvas.save();
                canvas.translate(shadowX, shadowY);
                canvas.scale(zoomX, zoomX);
                canvas.drawBitmap(shadowBitmap, 0, 0, bitmapPaint);
                canvas.restore();
            }
        } else if (loadingBitmap != null && !loadingBitmap.isRecycled()) {
            String text = getResources().getString(R.string.loading);
            loadingTextPaint.getTextBounds(text, 0, text.length(), textBounds);

            if (!loadingBitmap.isRecycled()) {
                canvas.drawBitmap(loadingBitmap, getWidth() / 2 - loadingBitmap.getWidth() / 2,
                        getHeight() / 2 - loadingBitmap.getHeight() / 2, null);
            }
            // Text is centred horizontally and placed below the placeholder.
            canvas.drawText(text, getWidth() / 2 - textBounds.right / 2, getHeight() / 2 + loadingBitmap.getHeight() + textBounds.bottom, loadingTextPaint);
        }

        // Drawing a recycled bitmap on a Canvas throws, so nothing more is drawn in that case.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }

        // ImageView draws the bitmap through the matrix set above, after the shadow so that the
        // image covers it.
        super.onDraw(canvas);

        if (modified && previewEnabled && bitmap != null) {
            drawPreviewIcon(canvas);
        }

        if (watermark.isEnabled()) {
            // The watermark follows the image's top-left corner and the current zoom.
            watermark.setOffset(viewCenterX - imageWidth * zoom / 2, viewCenterY - imageHeight * zoom / 2);
            watermark.setScale(zoom);
            watermark.setBounds(imageWidth, imageHeight);
            watermark.draw(canvas);
        }

        if (!colorPickerHelper.isEnabled()) {
            colorPickerHelper.drawMagnifier(canvas);
        }
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {}

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {}

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        // Taps on the preview icon are not passed on, since ACTION_DOWN on the icon already cycles
        // the preview.
        if (singleTapListener != null && !isPreviewIconAt((int) motionEvent.getX(), (int) motionEvent.getY())) {
            return singleTapListener.onSingleTap(motionEvent);
        }

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The colour picker gets the event first; when it consumes it, no gesture, zoom or panning
        // happens.
        if (colorPickerHelper.onTouch(this, motionEvent)) {
            return true;
        }
        // When disabled, pinch zoom, double tap and single-tap callbacks all stop, while
        // one-finger panning still works.
        if (twoFingersTouchEnabled) {
            gestureDetector.onTouchEvent(motionEvent);
            scaleDetector.onTouchEvent(motionEvent);
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (motionEvent.getPointerCount() == 1) {

                    // A touch on the icon only changes the preview mode and does not start a drag.
                    if (modified && previewEnabled && isPreviewIconAt( (int) motionEvent.getX(), (int) motionEvent.getY())) {
                        cyclePreviewState();
                        return true;
                    }

                    touchX = motionEvent.getX();
                    touchY = motionEvent.getY();
                    lastTouchPoint.x = (int) touchX;
                    lastTouchPoint.y = (int) touchY;
                    touchDragging = true;
                } else if (motionEvent.getPointerCount() == 2) {
                    if (modified && previewEnabled) {
                        // A second finger brings back the edited pixels before any zooming
                        // happens.
                        showResult();
                    }
                    touchDragging = false;
                } else {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                lastTouchPoint.x = -1;
                lastTouchPoint.y = -1;
                touchDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only while the drag started by ACTION_DOWN is still active and one finger
                // is down.
                if (motionEvent.getPointerCount() == 1 && touchDragging) {
                    // relative move
                    if (lastTouchPoint.x != -1 || lastTouchPoint.y != -1) {
                        // dragging only if the image is larger than view
                        if (imageWidth * zoom > getWidth()) {
                            // new center x
                            viewCenterX += motionEvent.getX() - lastTouchPoint.x;

                            // Clamped in the same way as applyScaleFactor, so no image edge moves
                            // inside the view.
                            if (viewCenterX - imageWidth * zoom / 2 > 0) {
                                viewCenterX = imageWidth * zoom / 2;
                            } else if (viewCenterX + imageWidth * zoom / 2 < getWidth()) {
                                viewCenterX = getWidth() - imageWidth * zoom / 2;
                            }
                        }

                        if (imageHeight * zoom > getHeight()) {
                            // new center y
                            viewCenterY += motionEvent.getY() - lastTouchPoint.y;

                            if (viewCenterY - imageHeight * zoom / 2 > 0) {
                                viewCenterY = imageHeight * zoom / 2;
                            } else if (viewCenterY + imageHeight * zoom / 2 < getHeight()) {
                                viewCenterY = getHeight() - imageHeight * zoom / 2;
                            }
                        }
                    }

                    // The last point is updated even when neither axis could scroll, so the next
                    // move is measured from here.
                    lastTouchPoint.x = (int) motionEvent.getX();
                    lastTouchPoint.y = (int) motionEvent.getY();
                    invalidate();
                }
        }

        // Always consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }


    public void setBitmap(Bitmap image) {
        // Keeps the current zoom and centre; use applyBitmap with reset to re-fit.
        applyBitmap(image, false);
    }

    public void setColorPickerListener(ColorPickerMagnifier.MagnifierListener listener) {
        colorPickerHelper.setListener(listener);
    }

    public void setDoubleTabDisabled(boolean doubleTabDisabled) {
        this.doubleTapDisabled = doubleTabDisabled;
    }

    public void setDrawImageShadow(boolean draw) {
        drawShadow = draw;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setOnFirstLoadCompleteListener(Marker markListener) {
        firstLoadListener = markListener;
    }

    public void setProcessingImage(boolean processingImage) {
        // Takes effect on the next draw; no redraw is requested here.
        this.processingImage = processingImage;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public void setSingleTapListener(SingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    public void setTwoFingersTouchEnabled(boolean enabled) {
        this.twoFingersTouchEnabled = enabled;
    }

    /**
     * Receives confirmed single taps outside the preview icon; its return value becomes the result
     * of onSingleTapConfirmed.
     */
    public interface SingleTapListener {

        boolean onSingleTap(MotionEvent motionEvent);
    }
}
