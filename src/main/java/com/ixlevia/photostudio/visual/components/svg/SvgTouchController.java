/*
 * Keeps one sticker's placement in an SvgCookieHolder and turns touch gestures into changes of its
 * offset, angle and scale, telling Observers after each change. setViewSize and setContentRect
 * give the content size and the offsets that centre it in the view. applyBitmap (a PNG bitmap) or
 * applyCookies (an SVG picture) then attach a holder and seed its preview fractions and offsets.
 * Each holder has a live cookies set, which gestures and setters edit, and a savedCookies baseline
 * that drags and scale gestures measure from. Offsets are stored as fractions of the content size,
 * and touch points are shifted by offsetX/offsetY into content space before use. Style setters
 * re-render the SVG picture for non-PNG stickers and only record the value for PNG ones, except
 * setReplaceColor, which ignores PNG stickers.
 */
package com.ixlevia.photostudio.visual.components.svg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ixlevia.photostudio.data.Quad;
import com.ixlevia.photostudio.data.cookies.SvgCookieHolder;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.visual.components.GridPainter;

import java.util.Observable;

/**
 * Observers are notified with no argument, so they must query the controller for the new state.
 */
public class SvgTouchController extends Observable {

    /**
     * When true, an existing cookie set keeps its stored offsets on attach; when false,
     * applyBitmap and applyCookies re-centre it from the preview fractions.
     */
    private boolean autoCenter = true;

    /**
     * Touch areas for the four corner handles, rebuilt by hitTest and ACTION_DOWN; 1 and 4 start
     * rotation, 2 and 3 start handle scaling.
     */
    private RectF touchRect1;
    private RectF touchRect2;
    private RectF touchRect3;
    private RectF touchRect4;
    /**
     * Shared scratch rectangle, refilled from the cookies before each use; getBounds hands out
     * this same instance.
     */
    private RectF bounds;
    /**
     * Rotates the sticker rectangle about its centre during ACTION_DOWN; hitTest builds its own
     * Quad, so a probe never overwrites this one.
     */
    private Quad matrix;
    /**
     * Content size in pixels; stored offsets are fractions of it, so it must be nonzero before
     * offsets are derived.
     */
    private Point size;
    private Point center;

    /**
     * True while a drag or pinch runs, and draw hides the selection then; rotation and handle
     * scaling clear it so the handles stay visible.
     */
    private boolean moving;
    private boolean touchEnabled;

    /**
     * During a pinch, lastX/lastY and startX/startY hold the previous positions of the two
     * fingers. During handle rotation, they hold the previous finger position and the previous
     * sticker centre.
     */
    private float lastX;
    private float lastY;
    private float startX;
    private float startY;
    /**
     * Where the primary finger went down, in content space; -1 in both means single-finger moves
     * are ignored.
     */
    private float dragStartX;
    private float dragStartY;
    /**
     * Distances captured on the first move of a scale gesture; later scales are computed against
     * them and skipped while they are zero.
     */
    private float initialDistance = 0;
    private float initialScaleXDistance = 0;
    private float initialScaleYDistance = 0;

    /**
     * Set on each down; the first move after it only records baselines and applies no change.
     */
    private boolean touchStarted;
    private boolean isScaling;
    private boolean isRotating;

    private int viewWidth;
    private int viewHeight;

    /**
     * Top-left of the content inside the view, used to convert between view and content
     * coordinates.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Width of the corner handle bitmap; every handle touch area is sized from it.
     */
    private int handleSize;
    private int contentWidth;
    private int contentHeight;

    private Bitmap bitmap;
    private SvgCookieHolder cookies;

    private int primaryPointerId = MotionEvent.INVALID_POINTER_ID;
    private int secondaryPointerId = MotionEvent.INVALID_POINTER_ID;

    public SvgTouchController(Context context) {
        init(context);
    }

    private void init(Context context) {
        matrix = new Quad();
        touchRect1 = new RectF();
        touchRect2 = new RectF();
        touchRect3 = new RectF();
        touchRect4 = new RectF();
        bounds = new RectF();

        size = new Point();
        center = new Point();

        handleSize = BitmapCache.createCornerBitmap(context.getResources()).getWidth();
    }

    /**
     * Centres the content in the view. For example, a 1080x1920 view with 1000x1000 content gives
     * offsetX 40 and offsetY 460. Until both content dimensions are nonzero, size and offsets keep
     * their previous values.
     */
    private void updateOffsets() {
        if (contentWidth == 0 || contentHeight == 0) {
            return;
        }

        size.x = contentWidth;
        size.y = contentHeight;
        offsetX = (viewWidth - size.x) / 2;
        offsetY = (viewHeight - size.y) / 2;
    }

    public void setAngle(float angle) {
        if (!hasCookies()) return;
        cookies.cookies.setAngle(angle);
        notifyChanged();
    }

    public void setAlpha(int value) {
        if (!hasCookies()) return;
        cookies.cookies.setAlpha(value);
        // For SVG stickers the picture is re-rendered from the updated cookies; PNG stickers only
        // store the alpha.
        if (!cookies.cookies.isPng) {
            cookies.svg.renderCookies(cookies.cookies);
        }
        notifyChanged();
    }

    /**
     * Offsets are not recomputed here; they update on the next content size change or the next
     * attach.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setBitmap(Bitmap bitmap, final SvgCookieHolder cookieHolder, SvgCookies sc) {
        applyBitmap(bitmap, cookieHolder, sc, true);
    }

    /**
     * Attaches a bitmap sticker. With sc null, a fresh PNG cookie pair is created and centred;
     * otherwise sc becomes the live set and savedCookies becomes a copy of it. applyNormalization
     * decides whether normalizeScale runs.
     */
    public void applyBitmap(Bitmap bitmap, final SvgCookieHolder cookieHolder, SvgCookies sc, boolean applyNormalization) {
        this.bitmap = bitmap;
        this.cookies = cookieHolder;
        // Bitmaps use a preview factor of 1 in both axes, whereas applyCookies derives these
        // factors for transparent SVGs.
        cookieHolder.previewX = 1.0f;
        cookieHolder.previewY = 1.0f;
        updateOffsets();

        // A previewWidth of zero means it was never measured. For example, a 500 px wide bitmap
        // over 1000 px of content gives 0.5, so the content size must already be set.
        if (Float.compare(cookieHolder.previewWidth, 0.0f) == 0) {
            cookieHolder.previewWidth = (float) bitmap.getWidth() / size.x;
            cookieHolder.previewHeight = (float) bitmap.getHeight() / size.y;
        }

        if (sc == null) {
            cookieHolder.cookies = new SvgCookies(cookieHolder.stickerId);
            cookieHolder.savedCookies = new SvgCookies(cookieHolder.stickerId);

            cookieHolder.cookies.isPng = true;
            cookieHolder.savedCookies.isPng = true;

            if (applyNormalization) {
                cookieHolder.cookies.setDiff(2);
                cookieHolder.savedCookies.setDiff(2);

                CookieGeometry.normalizeScale(cookieHolder);
            }

            // Centres the sticker: with previewWidth 0.5 and size.x 1000, leftOffset is 250 px and
            // 0.25 is stored. Both sets get the value, so the first drag starts from the centred
            // spot.
            float leftOffset = (1 - cookieHolder.previewWidth) / 2.0f * size.x;
            float topOffset = (1 - cookieHolder.previewHeight) / 2.0f * size.y;
            cookieHolder.savedCookies.setLeftOffset(leftOffset / size.x);
            cookieHolder.savedCookies.setTopOffset(topOffset / size.y);
            cookieHolder.cookies.setLeftOffset(leftOffset / size.x);
            cookieHolder.cookies.setTopOffset(topOffset / size.y);
        } else {
            // The caller's set becomes the live one as is, without a copy.
            cookieHolder.cookies = sc;

            if (!autoCenter) {
                float leftOffset = (1 - cookieHolder.previewWidth) / 2.0f * size.x;
                float topOffset = (1 - cookieHolder.previewHeight) / 2.0f * size.y;
                cookieHolder.cookies.setLeftOffset(leftOffset / size.x);
                cookieHolder.cookies.setTopOffset(topOffset / size.y);
            }

            // Copied after any re-centring, so the baseline matches the live set.
            cookieHolder.savedCookies = new SvgCookies(sc);

            if (applyNormalization) {
                cookieHolder.cookies.setDiff(2);
                cookieHolder.savedCookies.setDiff(2);

                CookieGeometry.normalizeScale(cookieHolder);
            }
        }

        // Passes the content rectangle to the grid in view coordinates.
        GridPainter.updateGridBounds(offsetX, offsetY, offsetX + size.x, offsetY + size.y);
    }

    /**
     * The centre is shifted by the content offsets. PNG stickers draw from the held bitmap and SVG
     * ones from their picture, and the selection is drawn only when not moving.
     */
    public void draw(Canvas canvas, int centerX, int centerY, boolean isSelected, boolean cropMode) {
        if (!hasCookies()) return;
        if (cookies.cookies.isPng) {
            CookieRenderer.drawBitmapObject(canvas, centerX + offsetX, centerY + offsetY, size.x, size.y, cookies, bitmap, isSelected && !moving, cropMode);
        } else {
            CookieRenderer.drawPictureObject(canvas, centerX + offsetX, centerY + offsetY, size.x, size.y, cookies, isSelected && !moving, cropMode);
        }
    }

    /**
     * Null is ignored, and offsets are recomputed only when the size actually changes.
     */
    public void setContentRect(Rect r) {
        if (r == null) return;
        int w = r.width(), h = r.height();
        if (contentWidth != w || contentHeight != h) {
            contentWidth = w;
            contentHeight = h;
            updateOffsets();
        }
        center.x = contentWidth / 2;
        center.y = contentHeight / 2;
    }

    public void setCookies(SvgCookieHolder cookieHolder) {
        applyCookies(cookieHolder, true);
    }

    /**
     * Attaches an SVG sticker, creating cookies if the holder has none. savedCookies is always
     * replaced with a fresh set; for existing cookies, only the offsets are then copied into it
     * from the live set.
     */
    public void applyCookies(SvgCookieHolder cookieHolder, boolean applyNormalization) {
        this.cookies = cookieHolder;
        updateOffsets();
        Picture p = cookieHolder.svg.getPicture();

        // For transparent SVGs, the preview factors are the ratio of picture size to clip bounds
        // size.
        if (cookieHolder.svg.isTransparent()) {
            cookieHolder.previewX = p.getWidth() / cookieHolder.svg.getClipBounds().width();
            cookieHolder.previewY = p.getHeight() / cookieHolder.svg.getClipBounds().height();
        } else {
            cookieHolder.previewX = 1.0f;
            cookieHolder.previewY = 1.0f;
        }

        boolean newCookies = cookieHolder.cookies == null;

        cookieHolder.savedCookies = new SvgCookies(cookieHolder.stickerId);
        if (newCookies) {
            cookieHolder.cookies = new SvgCookies(cookieHolder.stickerId);
        }

        // Without a known content size, the picture's own size is used. For example, a new 600x400
        // picture then gets previewWidth 1 and a left offset of 0.
        if (size.x == 0) {
            size.x = p.getWidth();
        }

        if (size.y == 0) {
            size.y = p.getHeight();
        }

        if (Float.compare(cookieHolder.previewWidth, 0.0f) == 0) {
            cookieHolder.previewWidth = (float) p.getWidth() / size.x;
            cookieHolder.previewHeight = (float) p.getHeight() / size.y;
        }

        if (applyNormalization) {
            cookieHolder.cookies.setDiff(2);
            cookieHolder.savedCookies.setDiff(2);

            CookieGeometry.normalizeScale(cookieHolder);
        }

        if (newCookies) {
            float leftOffset = (1 - cookieHolder.previewWidth) / 2.0f * size.x;
            float topOffset = (1 - cookieHolder.previewHeight) / 2.0f * size.y;
            cookieHolder.savedCookies.setLeftOffset(leftOffset / size.x);
            cookieHolder.savedCookies.setTopOffset(topOffset / size.y);
            cookieHolder.cookies.setLeftOffset(leftOffset / size.x);
            cookieHolder.cookies.setTopOffset(topOffset / size.y);
        } else {
            if (!autoCenter) {
                float leftOffset = (1 - cookieHolder.previewWidth) / 2.0f * size.x;
                float topOffset = (1 - cookieHolder.previewHeight) / 2.0f * size.y;
                cookieHolder.cookies.setLeftOffset(leftOffset / size.x);
                cookieHolder.cookies.setTopOffset(topOffset / size.y);
            }
            // Saved offsets follow the live ones, so the next drag starts from the current
            // position.
            cookieHolder.savedCookies.setLeftOffset(cookieHolder.cookies.getLeftOffset());
            cookieHolder.savedCookies.setTopOffset(cookieHolder.cookies.getTopOffset());
            // Re-applies the stored alpha, which re-renders a non-PNG picture and notifies
            // observers.
            setAlpha(cookieHolder.cookies.getAlpha());
        }

        GridPainter.updateGridBounds(offsetX, offsetY, offsetX + size.x, offsetY + size.y);
    }
    
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * Uses the same handle geometry as ACTION_DOWN, but with a local Quad, so matrix and the
     * gesture flags stay untouched. The body test uses the unrotated bounds, while the handles
     * follow the rotated corners.
     */
    public boolean hitTest(MotionEvent event) {
        if (!hasCookies()) return false;
        boolean hit = false;
        float x = event.getX() - offsetX;
        float y = event.getY() - offsetY;
        CookieGeometry.fillRectFromCookie(cookies, size.x, size.y, bounds);
        Quad m = new Quad();
        m.setRectF(bounds);
        m.setPivot(bounds.centerX(), bounds.centerY());
        m.rotate(cookies.cookies.getAngle());
        // Each handle area reaches 1.5 handle sizes outward from its corner and half a size
        // inward, with the half taken by integer division. With handleSize 40 and point 0 at
        // (100,100), touchRect1 spans (40,40) to (120,120).
        touchRect1.set(m.getPoints()[0] - handleSize * 1.5f, m.getPoints()[1] - handleSize * 1.5f, m.getPoints()[0] + handleSize / 2, m.getPoints()[1] + handleSize / 2);
        touchRect2.set(m.getPoints()[2] - handleSize / 2, m.getPoints()[3] - handleSize * 1.5f, m.getPoints()[2] + handleSize * 1.5f, m.getPoints()[3] + handleSize / 2);
        touchRect3.set(m.getPoints()[6] - handleSize * 1.5f, m.getPoints()[7] - handleSize / 2, m.getPoints()[6] + handleSize / 2, m.getPoints()[7] + handleSize * 1.5f);
        touchRect4.set(m.getPoints()[4] - handleSize / 2, m.getPoints()[5] - handleSize / 2, m.getPoints()[4] + handleSize * 1.5f, m.getPoints()[5] + handleSize * 1.5f);

        if (touchRect1.contains(x, y) || touchRect2.contains(x, y) || touchRect3.contains(x, y) || touchRect4.contains(x, y) || bounds.contains(x, y)) {
            hit = true;
        }

        return hit;
    }

    /**
     * setChanged must come first, otherwise Observable.notifyObservers does nothing.
     */
    public void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    public void setGlowSize(float size) {
        if (!hasCookies()) return;
        if (!cookies.cookies.isPng) {
            cookies.svg.renderScaled(size);
        }
        cookies.cookies.setGlowSize(size);
        notifyChanged();
    }

    public void setGlowAlpha(int alpha) {
        if (!hasCookies()) return;
        if (!cookies.cookies.isPng) {
            cookies.svg.renderWithShadow(alpha);
        }
        cookies.cookies.setGlowAlpha(alpha);
        notifyChanged();
    }

    /**
     * Colour replacement applies to SVG stickers only; for PNG ones the call is dropped and no
     * observer is told.
     */
    public void setReplaceColor(int color, int newColor) {
        if (!hasCookies()) return;
        if (!cookies.cookies.isPng) {
            cookies.cookies.setReplaceColor(color, newColor);
            cookies.svg.replaceColor(color, newColor);
            notifyChanged();
        }
    }

    public void setAutoCenter(boolean value) {
        this.autoCenter = value;
    }

    /**
     * Returns false only while touch is disabled. ACTION_UP and ACTION_CANCEL disable it again, so
     * setTouchEnabled(true) is needed before each gesture. ACTION_DOWN reads the holder without a
     * hasCookies check, so one must be attached.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Shifted into content space so it can be compared with bounds and the handle areas.
            startX = event.getX() - offsetX;
            startY = event.getY() - offsetY;
            primaryPointerId = event.getPointerId(0);
            touchStarted = true;

            boolean touchHandled = false;

            // Заполняем bounds для текущего стикера
            CookieGeometry.fillRectFromCookie(cookies, size.x, size.y, bounds);

            matrix.setRectF(bounds);
            matrix.setPivot(bounds.centerX(), bounds.centerY());
            matrix.rotate(cookies.cookies.getAngle());

            touchRect1.set(matrix.getPoints()[0] - handleSize * 1.5f, matrix.getPoints()[1] - handleSize * 1.5f, matrix.getPoints()[0] + handleSize / 2, matrix.getPoints()[1] + handleSize / 2);
            touchRect2.set(matrix.getPoints()[2] - handleSize / 2, matrix.getPoints()[3] - handleSize * 1.5f, matrix.getPoints()[2] + handleSize * 1.5f, matrix.getPoints()[3] + handleSize / 2);
            touchRect3.set(matrix.getPoints()[6] - handleSize * 1.5f, matrix.getPoints()[7] - handleSize / 2, matrix.getPoints()[6] + handleSize / 2, matrix.getPoints()[7] + handleSize * 1.5f);
            touchRect4.set(matrix.getPoints()[4] - handleSize / 2, matrix.getPoints()[5] - handleSize / 2, matrix.getPoints()[4] + handleSize * 1.5f, matrix.getPoints()[5] + handleSize * 1.5f);

            // Handles 1 and 4 start rotation and handles 2 and 3 start scaling; any other touch is
            // treated as a drag. isRotating needs no reset here because ACTION_UP and
            // ACTION_CANCEL clear it.
            if (touchRect1.contains(startX, startY) || touchRect4.contains(startX, startY)) {
                isRotating = true;
                touchHandled = true;
            } else if (touchRect2.contains(startX, startY) || touchRect3.contains(startX, startY)) {
                isScaling = true;
                touchHandled = true;
            } else {
                isScaling = false;
                if (bounds.contains(startX, startY)) {
                    touchHandled = true;
                }
            }
            // Observers are told only when the touch landed on the sticker or one of its handles.
            if (touchHandled) {
                dragStartX = startX;
                dragStartY = startY;
                notifyChanged();
            }

            // Если касание не попало ни на маркеры, ни на границы объекта, всё равно запоминаем начало движения
            if (!touchHandled) {
                dragStartX = startX;
                dragStartY = startY;
            }

            // The grid is shown on every down and hidden on up or cancel.
            GridPainter.showGrid();

            return true;

        case MotionEvent.ACTION_POINTER_DOWN:
            lastX = event.getX() - offsetX;
            lastY = event.getY() - offsetY;
            secondaryPointerId = event.getPointerId(event.getActionIndex());
            touchStarted = true;
            // Disables the single-finger branch for the rest of this gesture, even after the
            // second finger lifts; only the next ACTION_DOWN sets it again.
            dragStartX = -1;
            dragStartY = -1;
            return true;

        case MotionEvent.ACTION_MOVE:
            moving = true;
            // A pinch runs while both pointer ids are valid, unless the gesture began on a scale
            // handle.
            if ((primaryPointerId != MotionEvent.INVALID_POINTER_ID && secondaryPointerId != MotionEvent.INVALID_POINTER_ID) && !isScaling) {
                float x1, y1, x2, y2;
                // findPointerIndex gives -1 for an id missing from the event, and getX may then
                // throw; that move is skipped.
                try {
                    x1 = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                    y1 = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
                    x2 = event.getX(event.findPointerIndex(secondaryPointerId)) - offsetX;
                    y2 = event.getY(event.findPointerIndex(secondaryPointerId)) - offsetY;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return true;
                }

                float dx, dy;
                float currentDistance;

                dx = x1 - x2;
                dy = y1 - y2;
                currentDistance = (float) Math.sqrt(dx * dx + dy * dy);

                // The first pinch move only stores the finger distance and snapshots the current
                // scales as the baseline.
                if (touchStarted) {
                    touchStarted = false;
                    initialDistance = currentDistance;
                    cookies.savedCookies.setScaleX(cookies.cookies.getScaleX());
                    cookies.savedCookies.setScaleY(cookies.cookies.getScaleY());
                } else {
                    // The angle between the previous and current finger pairs is added to the
                    // stored angle.
                    float angle = CookieGeometry.angleBetween(lastX, lastY, startX, startY, x1, y1, x2, y2);
                    cookies.cookies.incAngle(angle);

                    // Both axes scale from the same distance ratio, applied to their saved scales
                    // through clampScale.
                    if (initialDistance != 0) {
                        float scaleX = CookieGeometry.clampScale(currentDistance, initialDistance, cookies.savedCookies.getScaleX());
                        float scaleY = CookieGeometry.clampScale(currentDistance, initialDistance, cookies.savedCookies.getScaleY());
                        cookies.cookies.setScaleX(scaleX);
                        cookies.cookies.setScaleY(scaleY);
                    }

                    notifyChanged();
                    CookieGeometry.fillRectFromCookie(cookies, size.x, size.y, bounds);
                    CookieGeometry.getCornerPoints(cookies.cookies, bounds);
                }

                // The current finger positions become the previous ones for the next move.
                lastX = x1;
                lastY = y1;
                startX = x2;
                startY = y2;
                return true;
            }
            if (dragStartX != -1 && dragStartY != -1) {

                float x1, y1;
                float currentX, currentY;

                // Rotation turns about the sticker centre; clearing moving keeps the handles drawn
                // while turning.
                if (isRotating) {
                    moving = false;

                    CookieGeometry.fillRectFromCookie(cookies, size.x, size.y, bounds);
                    try {
                        x1 = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                        y1 = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
                        currentX = bounds.centerX();
                        currentY = bounds.centerY();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return true;
                    }

                    // The first move after the down only records the finger and centre positions.
                    if (touchStarted) {
                        touchStarted = false;
                    } else {
                        float angle = CookieGeometry.angleBetween(lastX, lastY, startX, startY, x1, y1, currentX, currentY);
                        cookies.cookies.incAngle(angle);
                    }
                } else if (isScaling) {
                    moving = false;

                    CookieGeometry.fillRectFromCookie(cookies, size.x, size.y, bounds);
                    try {
                        x1 = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                        y1 = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
                        currentX = bounds.centerX();
                        currentY = bounds.centerY();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return true;
                    }

                    float dx2, dy2;
                    float currentDistance;

                    // Measures the finger's distance to the sticker centre. Both axis baselines
                    // take the same value, so X and Y scale by the same ratio.
                    dx2 = x1 - currentX;
                    dy2 = y1 - currentY;
                    currentDistance = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);

                    if (touchStarted) {
                        touchStarted = false;
                        initialScaleXDistance = currentDistance;
                        initialScaleYDistance = currentDistance;
                        cookies.savedCookies.setScaleX(cookies.cookies.getScaleX());
                        cookies.savedCookies.setScaleY(cookies.cookies.getScaleY());
                    } else {
                        if (initialScaleXDistance != 0) {
                            float scaleX = CookieGeometry.clampScale(currentDistance, initialScaleXDistance, cookies.savedCookies.getScaleX());
                            cookies.cookies.setScaleX(scaleX);
                        }
                        if (initialScaleYDistance != 0) {
                            float scaleY = CookieGeometry.clampScale(currentDistance, initialScaleYDistance, cookies.savedCookies.getScaleY());
                            cookies.cookies.setScaleY(scaleY);
                        }
                    }
                } else {
                    // A drag is measured from the down point against the saved offsets rather than
                    // step by step, so the previous positions are not updated. For example, size.x
                    // 1000, dragStartX 300, x1 400 and a saved left of 0.25 give 0.35.
                    x1 = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                    y1 = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;

                    float newLeftOffset = (x1 - dragStartX) / size.x + cookies.savedCookies.getLeftOffset();
                    float newTopOffset = (y1 - dragStartY) / size.y + cookies.savedCookies.getTopOffset();

                    cookies.cookies.setLeftOffset(newLeftOffset);
                    cookies.cookies.setTopOffset(newTopOffset);
                    break;
                }

                // Keeps the finger and centre positions for the next rotation step.
                lastX = x1;
                lastY = y1;
                startX = currentX;
                startY = currentY;
                break;
            }
            // Moves with no active gesture are consumed without notifying observers.
            return true;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // -1 equals MotionEvent.INVALID_POINTER_ID, so the two-finger branch in ACTION_MOVE
            // stays off until the next ACTION_DOWN. A cancelled gesture ends the same way, and
            // leaves no pointer, handle or drag state to the next one.
            primaryPointerId = -1;
            secondaryPointerId = -1;
            dragStartX = -1;
            dragStartY = -1;
            // Offsets are committed to savedCookies so the next drag starts where this one ended;
            // scale is instead snapshotted at the start of each scale gesture.
            float leftOffset = cookies.cookies.getLeftOffset();
            float topOffset = cookies.cookies.getTopOffset();
            cookies.savedCookies.setLeftOffset(leftOffset);
            cookies.savedCookies.setTopOffset(topOffset);

            // Touch stays off until setTouchEnabled(true) is called again.
            touchEnabled = false;
            isScaling = false;
            isRotating = false;
            moving = false;

            GridPainter.hideGrid();

            break;

        // Lifting the second finger clears its id and also ends the moving state.
        case MotionEvent.ACTION_POINTER_UP:
            secondaryPointerId = -1;
            moving = false;
            break;

        // Other actions are consumed without notifying observers.
        default:
            return true;
        }

        // Reached after up, cancel, pointer up, and rotation, scale or drag moves.
        notifyChanged();
        return true;
    }

    public SvgCookieHolder getCookies() {
        return cookies;
    }

    public void setGlowColor(int color) {
        if (!hasCookies()) return;
        if (!cookies.cookies.isPng) {
            cookies.svg.renderWithBorder(color);
        }
        cookies.cookies.setGlowColor(color);
        notifyChanged();
    }

    public void setBorder(int color, int size) {
        if (!hasCookies()) return;
        if (!cookies.cookies.isPng) {
            cookies.svg.renderFixed(color, size);
        }
        cookies.cookies.setBorder(color, size);
        notifyChanged();
    }

    /**
     * Opaque 255 is the default when no cookies are attached.
     */
    public int getAlpha() {
        if (!hasCookies()) return 255;
        return cookies.cookies.getAlpha();
    }

    public void centerVertically() {
        if (!hasCookies()) return;
        SvgCookies cookies = this.cookies.cookies;
        SvgCookies cs = this.cookies.savedCookies;
        // Reduces to (1 - previewHeight) / 2; for example, previewHeight 0.4 gives 0.3. Both sets
        // get it so a later drag starts from the centred spot.
        float top = ((1 - this.cookies.previewHeight) / 2.0f * size.y) / size.y;
        cookies.setTopOffset(top);
        cs.setTopOffset(top);
        notifyChanged();
    }

    public void centerHorizontally() {
        if (!hasCookies()) return;
        SvgCookies cookies = this.cookies.cookies;
        SvgCookies cs = this.cookies.savedCookies;
        float left = ((1 - this.cookies.previewWidth) / 2.0f * size.x) / size.x;
        cookies.setLeftOffset(left);
        cs.setLeftOffset(left);
        notifyChanged();
    }

    public int getNewColor() {
        if (!hasCookies()) return Color.TRANSPARENT;
        return cookies.cookies.getNewColor();
    }

    public void flipVertical() {
        if (!hasCookies()) return;
        cookies.cookies.flipVertical();
        notifyChanged();
    }

    public void flipHorizontal() {
        if (!hasCookies()) return;
        cookies.cookies.flipHorizontal();
        notifyChanged();
    }

    public int getBorderColor() {
        if (!hasCookies()) return 0;
        return cookies.cookies.getBorderColor();
    }

    public float getGlowSize() {
        if (!hasCookies()) return 0.0f;
        return cookies.cookies.getGlowSize();
    }

    public int getGlowAlpha() {
        if (!hasCookies()) return 255;
        return cookies.cookies.getGlowAlpha();
    }

    /**
     * Refreshes and returns the shared bounds in content coordinates, so a later call overwrites
     * the rectangle the caller holds.
     */
    public RectF getBounds() {
        CookieGeometry.fillRectFromCookie(cookies, size.x, size.y, bounds);
        return bounds;
    }

    /**
     * Adds offsetY to give the bottom edge in view coordinates.
     */
    public float getBottom() {
        CookieGeometry.fillRectFromCookie(cookies, size.x, size.y, bounds);
        return bounds.bottom + offsetY;
    }

    public float getRight() {
        CookieGeometry.fillRectFromCookie(cookies, size.x, size.y, bounds);
        return bounds.right + offsetX;
    }

    public int getId() {
        return cookies.stickerId;
    }

    /**
     * Returns false rather than failing when no holder or cookies are attached.
     */
    public boolean isPng() {
        return cookies != null && cookies.cookies != null && cookies.cookies.isPng;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Builds a separate copy of the live cookies and stores the holder's text, color, id and
     * preview fractions in its file path, res id, id and X/Y. Needs an attached holder.
     */
    public SvgCookies copyCookies() {
        SvgCookies c = new SvgCookies(cookies.cookies);
        c.setFilePath(cookies.text);
        c.setResId(cookies.color);
        c.setId(cookies.stickerId);

        c.setX(cookies.previewWidth);
        c.setY(cookies.previewHeight);
        return c;
    }

    /**
     * The guard that the setters and getters above check before touching the cookies.
     */
    public boolean hasCookies() {
        return cookies != null && cookies.cookies != null;
    }

}
