/*
 * An ImageView that shows a base bitmap scaled to fit the view, with sticker controllers layered
 * over it and a color-picker magnifier and border drawn on top. Stickers are kept in a list in
 * drawing order, and the last entry is the active one. Touch walks the list from the top down and
 * moves a hit sticker to the end. Bitmap stickers with the same id share one decoded bitmap
 * through a cache with usage counts. Each controller is observed by this view, so any change it
 * reports schedules a redraw. The image rect handed to new stickers is built lazily from center,
 * scale and image size, and zooming discards it.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.cookies.SvgCookieHolder;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.visual.activities.EditorStickersActivity;
import com.ixlevia.photostudio.visual.components.svg.SvgTouchController;
import com.larvalabs.svgandroid.SVGParseException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class StickersView extends ImageView implements Observer {
    /**
     * Sticker controllers in drawing order; the last entry is the active sticker, which every
     * "top", "last" or "active" getter and setter addresses, and it is drawn last so it covers the
     * others.
     */
    private List<SvgTouchController> stickers;
    /**
     * Drawn after the stickers and magnifier only while it reports itself enabled, placed at the
     * image offset and sized to imageSize.
     */
    private TextWatermark borderRenderer;
    /**
     * Extra offsets subtracted only from the top sticker's draw position; the setters derive them
     * from that sticker's bounds, and the reset methods set them to 0.
     */
    private int baseOffsetY;
    private int baseOffsetX;

    /**
     * Current image scale; setBitmap sets it to minScale (fit to view), and zoomIn/zoomOut change
     * it by scaleStep, clamped to the range [minScale, 4].
     */
    private float scale;
    private float minScale;
    private float scaleStep = 0.1f;
    private boolean modified;

    /**
     * Screen rect of the scaled image, passed to each new controller as its content rect; built by
     * updateBounds only when null and set to null by refreshMatrix so the next call rebuilds it
     * for the new scale.
     */
    private Rect stickerBounds;
    private float offsetX;
    private float offsetY;
    /**
     * Static, so every StickersView instance shares it; holds the integer half of the view size
     * stored by updateCenter.
     */
    private static Point center = new Point();

    private ColorPickerMagnifier colorPicker;
    private int imageWidth;
    private int imageHeight;
    private Point imageSize;
    private boolean touchEnabled = true;
    /**
     * Reused buffer for getLocationOnScreen in onDraw, so no array is allocated per frame.
     */
    private int[] locationOnScreen = new int[2];
    /**
     * While true, onDraw draws nothing at all, stickers included, until a non-recycled bitmap
     * drawable is set.
     */
    private boolean needBitmap = true;
    /**
     * Decoded bitmaps keyed by sticker id; bitmapUsage counts how many stickers use each entry so
     * that removeLastSticker recycles a bitmap only when its count drops to zero.
     */
    private HashMap<Integer, Bitmap> bitmapCache;
    private HashMap<Integer, Integer> bitmapUsage;

    public StickersView(Context context) {
        super(context);
        init();
    }

    public StickersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Acts only when the view is hosted by EditorStickersActivity: it pushes the active sticker's
     * id to the scroll bar and border-color selection, refreshes the bottom bar and closes
     * options. Any exception from these calls is swallowed, so touch handling goes on.
     */
    private void notifyEditorActivity(Context context) {
        if (context != null && context instanceof EditorStickersActivity) {
            try {
                ((EditorStickersActivity) context).updateScrollBar(getActiveStickerId());

                ((EditorStickersActivity) context).refreshBottomBar();
                ((EditorStickersActivity) context).selectBorderColor(getActiveStickerId());
                ((EditorStickersActivity) context).closeOptions();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Raises the usage count for the holder's id (storing 1 on first use), then wraps the bitmap
     * in a new controller that this view observes and appends it as the top sticker.
     */
    private void addBitmapSticker(SvgCookies cookies, SvgCookieHolder holder, Bitmap bitmap) {
        // Makes sure stickerBounds exists before it is passed as the content rect.
        updateBounds();
        Integer usage = bitmapUsage.get(holder.stickerId);
        if (usage == null) {
            bitmapUsage.put(holder.stickerId, 1);
        } else {
            bitmapUsage.put(holder.stickerId, usage + 1);
        }
        SvgTouchController controller = new SvgTouchController(getContext());
        controller.addObserver(this);
        controller.setViewSize(getWidth(), getHeight());
        controller.setContentRect(stickerBounds);
        // Passes the current touchEnabled flag as the auto-center setting.
        controller.setAutoCenter(touchEnabled);
        controller.setBitmap(bitmap, holder, cookies);
        stickers.add(controller);
        modified = true;
    }

    /**
     * Same controller setup as addBitmapSticker, but the content is the holder's SVG, so the
     * bitmap cache and usage counts are not involved.
     */
    private void addCookieSticker(SvgCookieHolder holder) {
        updateBounds();

        SvgTouchController controller = new SvgTouchController(getContext());
        controller.addObserver(this);
        controller.setViewSize(getWidth(), getHeight());
        controller.setContentRect(stickerBounds);
        controller.setAutoCenter(touchEnabled);
        controller.setCookies(holder);

        stickers.add(controller);
        modified = true;
    }

    /**
     * Moves sticker i to the end of the list, making it the active, top-drawn sticker; when it is
     * already last, nothing changes and no redraw is requested. Example: with 3 stickers,
     * bringToFront(0) gives the order [1, 2, 0].
     */
    private void bringToFront(int i) {
        if (i != getStickerCount() - 1) {
            SvgTouchController s1 = stickers.remove(i);
            stickers.add(s1);
            invalidate();
        }
    }

    /**
     * Called from every constructor, so the fields used by drawing and touch handling are non-null
     * whichever constructor inflated the view.
     */
    private void init() {
        borderRenderer = new TextWatermark();
        imageSize = new Point();
        bitmapCache = new HashMap<>();
        bitmapUsage = new HashMap<>();
        this.setScaleType(ScaleType.MATRIX);
        colorPicker = new ColorPickerMagnifier();

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        stickers = new ArrayList<>();
    }

    /**
     * Builds the image rect only when none is cached, centering the scaled image on center.
     * Example: center (540, 960), image 1000x1000, scale 1.08 gives offset (0, 420) and rect (0,
     * 420, 1080, 1500). onDraw reuses offsetX and offsetY to place the border.
     */
    private void updateBounds() {
        if (stickerBounds == null) {
            offsetX = center.x - imageWidth * scale / 2f;
            offsetY = center.y - imageHeight * scale / 2f;

            stickerBounds = new Rect();
            stickerBounds.left = (int) offsetX;
            stickerBounds.right = (int) (stickerBounds.left + imageWidth * scale);
            stickerBounds.top = (int) offsetY;
            stickerBounds.bottom = (int) ((int) offsetY + imageHeight * scale);
        }
    }

    /**
     * Fit-inside scale: it takes the smaller of the width and height ratios so the whole image
     * fits, and resets the current zoom to it. Before layout, when the view has no size, it
     * returns and leaves the previous scale.
     */
    private void updateScale() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // if width ratio < height ratio scale bitmap by width
        if (getWidth() / (float) imageWidth < getHeight() / (float) imageHeight) {
            // Example: view 1080x1920, image 1000x1000: width ratio 1.08 < height ratio 1.92, so
            // minScale = 1080/1000 = 1.08.
            minScale = getWidth() / (float) imageWidth;
        } else {
            // Height is the tighter side here; e.g. view 1080x1920 and image 1000x2000 give ratios
            // 1.08 and 0.96, so minScale = 0.96.
            minScale = getHeight() / (float) imageHeight;
        }
        scale = minScale;
    }

    /**
     * Resets zoom to fit and centers the image, using the integer halves of the view size, the
     * same values that updateCenter stores.
     */
    private void updateImageMatrix() {
        updateScale();

        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);
        matrix.postTranslate(getWidth() / 2 - imageWidth * scale / 2f, getHeight() / 2 - imageHeight * scale / 2f);
        setImageMatrix(matrix);
    }

    /**
     * Stores the integer half of the view size in the static center that updateBounds and
     * refreshMatrix read.
     */
    private void updateCenter() {
        center.x = getWidth() / 2;
        center.y = getHeight() / 2;
    }

    /**
     * Updates image matrix
     */
    private void refreshMatrix() {
        // Clearing the cached bounds makes the next updateBounds call, from onDraw or a new
        // sticker, rebuild the image rect for the new scale.
        stickerBounds = null;

        Matrix matrix = new Matrix();
        // setScale replaces any earlier transform, and the translation then puts the image center
        // on center.
        matrix.setScale(scale, scale);
        matrix.postTranslate(center.x - imageWidth * scale / 2f, center.y - imageHeight * scale / 2f);

        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        invalidate();
    }

    public int getStickerCount() {
        return stickers.size();
    }

    /**
     * Returns 0 for an empty list; otherwise id is used as a list index and must be in range.
     */
    public int getStickerColor(int id) {
        if (stickers.isEmpty())
            return 0;
        return stickers.get(id).getNewColor();
    }

    public void setStickerGlowSize(int id, float size) {
        if (stickers.isEmpty())
            return;

        stickers.get(id).setGlowSize(size);
    }

    /**
     * Applies to the top sticker through setStickerFillColors, with newColor as the color argument
     * and oldColor as the border argument.
     */
    public void setStickerColorPair(int newColor, int oldColor) {
        setStickerFillColors(getStickerCount() - 1, newColor, oldColor);
    }

    /**
     * Unlike the glow and fill setters, this marks the view modified.
     */
    public void setStickerBorderColors(int id, int newColor, int oldColor) {
        if (stickers.isEmpty())
            return;

        modified = true;
        stickers.get(id).setReplaceColor(newColor, oldColor);
    }

    /**
     * Uses resourceId for the holder; cookies that are given replace the holder's own, and null
     * leaves them as they are.
     */
    public void addResourceSticker(int id, int resourceId, SvgCookies cookies) {
        final com.larvalabs.svgandroid.SvgRenderer svg = com.larvalabs.svgandroid.d.a(getResources(), resourceId);
        final SvgCookieHolder holder = new SvgCookieHolder(id, resourceId);
        holder.svg = svg;
        if (cookies != null) {
            holder.cookies = cookies;
        }
        addCookieSticker(holder);
    }

    /**
     * Adds a sticker drawn from a bitmap decoded from a resource; bitmaps are cached by sticker id.
     */
    public void addResourceStickerBitmap(int id, int resourceId, SvgCookies cookies, boolean isTemp) {
        final SvgCookieHolder holder = new SvgCookieHolder(id, resourceId);
        // The cache is keyed by holder.stickerId rather than by resourceId.
        Bitmap bitmap = bitmapCache.get(holder.stickerId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            bitmapCache.put(holder.stickerId, bitmap);
        }
        addBitmapSticker(cookies, holder, bitmap);
    }

    /**
     * Adds an SVG sticker parsed from a file.
     *
     * @param filepath path to SVG file
     * @throws FileNotFoundException if the file can't be opened
     */
    public void addFileSticker(int id, String filepath, SvgCookies cookies) throws FileNotFoundException {
        final com.larvalabs.svgandroid.SvgRenderer svg = com.larvalabs.svgandroid.d.a(new FileInputStream(filepath));
        // A null result, or one without a picture, is rejected with SVGParseException, which is
        // unchecked because the method does not declare it.
        if (svg == null || svg.getPicture() == null) {
            throw new SVGParseException("Can not open file!");
        }
        final SvgCookieHolder holder = new SvgCookieHolder(id, filepath);
        holder.svg = svg;
        if (cookies != null) {
            holder.cookies = cookies;
        }
        addCookieSticker(holder);
    }

    /**
     * Adds a sticker drawn from a bitmap decoded from a file; bitmaps are cached by sticker id.
     *
     * @param filepath path to stickers file
     */
    public void addFileStickerBitmap(int id, String filepath, SvgCookies cookies, boolean isTemp) {
        final SvgCookieHolder holder = new SvgCookieHolder(id, filepath);
        Bitmap bitmap = bitmapCache.get(holder.stickerId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(filepath);
            bitmapCache.put(holder.stickerId, bitmap);
        }
        addBitmapSticker(cookies, holder, bitmap);
    }

    /**
     * Dispatches on two flags: PNG clipart takes the bitmap path and other clipart the SVG path,
     * while a non-zero pack id is passed on as a resource id and a zero id loads from the
     * clipart's full path.
     */
    public void addClipartSticker(Clipart clipart, int id, SvgCookies cookies, boolean temp) throws FileNotFoundException {
        if (clipart.isPng()) {
            if (clipart.getPackId() != 0) {
                addResourceStickerBitmap(id, clipart.getPackId(), cookies, temp);
            } else {
                addFileStickerBitmap(id, clipart.getFullPath(), cookies, temp);
            }
            return;
        }

        if (clipart.getPackId() != 0) {
            addResourceSticker(id, clipart.getPackId(), cookies);
        } else {
            addFileSticker(id, clipart.getFullPath(), cookies);
        }
    }

    public void setColorPickerEnabled(boolean isEnabled) {
        colorPicker.hide(isEnabled);
    }

    public int getGlowAlpha(int glowElementIndex) {
        if (stickers.isEmpty())
            return 255;

        return stickers.get(glowElementIndex).getGlowAlpha();
    }

    /**
     * Pops the top sticker; for a PNG sticker it lowers the id's usage count, and when the count
     * reaches zero it uncaches and recycles the bitmap. Example: two stickers with id 7 give a
     * count of 2, so removing both recycles the bitmap on the second removal. A holder without
     * cookies returns early, before the modified and invalidate steps.
     */
    public void removeLastSticker() {
        if (stickers.isEmpty())
            return;

        SvgTouchController controller = stickers.remove(getStickerCount() - 1);
        SvgCookieHolder holder = controller.getCookies();
        SvgCookies cookies = holder.cookies;
        if (cookies == null) {
            return;
        }

        if (cookies.isPng) {
            int n = bitmapUsage.get(holder.stickerId) - 1;
            if (n == 0) {
                Bitmap bitmap = bitmapCache.remove(holder.stickerId);
                if (bitmap != null) {
                    bitmap.recycle();
                }

            } else {
                bitmapUsage.put(holder.stickerId, n);
            }
        }

        // The modified flag is cleared only once every sticker is gone.
        if (stickers.isEmpty()) {
            modified = false;
        }
        invalidate();
    }

    public void setStickerGlowAlpha(int glowElementIndex, int alpha) {
        if (stickers.isEmpty())
            return;

        stickers.get(glowElementIndex).setGlowAlpha(alpha);
    }

    public void setStickerFillColors(int i, int color, int borderColor) {
        if (stickers.isEmpty()) {
            return;
        }

        stickers.get(i).setBorder(color, borderColor);
    }

    public float getGlowSize(int i) {
        if (stickers.isEmpty())
            return 0f;

        return stickers.get(i).getGlowSize();
    }

    /**
     * Returns a new Vector holding what copyCookies gives for each sticker that has cookies, in
     * drawing order with the bottom sticker first.
     */
    public Object getCookies() {
        List<SvgCookies> cookiesList = new Vector<>();
        for (SvgTouchController sticker : stickers) {
            // skip stickers without cookies
            if (sticker.hasCookies()) {
                cookiesList.add(sticker.copyCookies());
            }
        }
        return cookiesList;
    }

    public void setStickerGlowColor(int index, int glowColor) {
        if (stickers.isEmpty())
            return;

        stickers.get(index).setGlowColor(glowColor);
    }

    public int getGlowColor(int index) {
        if (stickers.isEmpty())
            return 0;

        return stickers.get(index).getCookies().cookies.getGlowColor();
    }

    public void flipStickerHorizontal() {
        if (stickers.isEmpty())
            return;

        stickers.get(getStickerCount() - 1).centerVertically();
    }

    public int getBorderColor(int index) {
        if (stickers.isEmpty())
            return 0;

        return stickers.get(index).getBorderColor();
    }

    public void flipStickerVertical() {
        if (stickers.isEmpty())
            return;

        stickers.get(getStickerCount() - 1).centerHorizontally();
    }

    public boolean isModified() {
        return modified;
    }

    public void lockLastSticker() {
        if (stickers.isEmpty())
            return;

        stickers.get(getStickerCount() - 1).flipVertical();
    }

    /**
     * getting active/last sticker elements color
     */
    public int getActiveElementColor() {
        int index = 0;
        if (!stickers.isEmpty()) {
            index = getStickerCount() - 1;
            return getStickerColor(index);
        } else {
            return 0;
        }
    }

    public float getActiveStickerBottom() {
        if (stickers.isEmpty())
            return 0;

        return stickers.get(getStickerCount() - 1).getBottom();
    }

    public int getActiveStickerId() {
        if (stickers.isEmpty())
            return 0;

        return stickers.get(getStickerCount() - 1).getId();
    }

    public float getActiveStickerRight() {
        if (stickers.isEmpty())
            return 0;

        return stickers.get(getStickerCount() - 1).getRight();
    }

    /**
     * The FromTop helpers pass count - 1, which is -1 on an empty list, but each delegate's
     * isEmpty check returns its default before the index is used.
     */
    public int getBorderColorFromTop() {
        return getBorderColor(getStickerCount() - 1);
    }

    public int getColor() {
        return colorPicker.getSelectedColor();
    }

    public int getGlowAlphaFromTop() {
        return getGlowAlpha(getStickerCount() - 1);
    }

    public int getGlowColorFromTop() {
        return getGlowColor(getStickerCount() - 1);
    }

    public float getGlowSizeFromTop() {
        return getGlowSize(getStickerCount() - 1);
    }

    /**
     * Returns 255 (fully opaque) when there are no stickers.
     */
    public int getSVGAlpha() {
        int index = 0;
        if (!stickers.isEmpty()) {
            index = getStickerCount() - 1;
            return stickers.get(index).getAlpha();
        } else {
            return 255;
        }
    }

    public void unlockLastSticker() {
        if (stickers.isEmpty())
            return;

        stickers.get(getStickerCount() - 1).flipHorizontal();
    }

    public void resetBaseOffsetY() {
        baseOffsetY = 0;
    }

    public void resetBaseOffsetX() {
        baseOffsetX = 0;
    }

    /**
     * Example: 3.95 + 0.1 = 4.05 is clamped to 4; each step also drops the cached image rect
     * through refreshMatrix.
     */
    public void zoomIn() {
        scale = scale + scaleStep;
        if (scale > 4f) {
            scale = 4f;
        }
        refreshMatrix();
    }

    /**
     * Never goes below the fit-to-view minScale.
     */
    public void zoomOut() {
        scale = scale - scaleStep;
        if (scale < minScale) {
            scale = minScale;
        }
        refreshMatrix();
    }

    public boolean hasStickers() {
        return getStickerCount() > 0;
    }

    public boolean isLastStickerTouchable() {
        if (stickers.isEmpty())
            return false;

        return stickers.get(getStickerCount() - 1).isPng();
    }

    /**
     * Drops stickers whose id no longer resolves to clipart in ClipartPackManager, removing
     * through the iterator so the list changes without ConcurrentModificationException. Stickers
     * without a holder or cookies are kept.
     */
    public void removeMissingStickers() {
        Iterator<SvgTouchController> iterator = stickers.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            SvgTouchController sticker = iterator.next();
            SvgCookieHolder holder = sticker.getCookies();
            if (holder != null && holder.cookies != null) {
                if (ClipartPackManager.getInstance().getClipart(holder.stickerId) == null) {
                    iterator.remove();
                    if (holder.cookies.isPng && i < bitmapCache.size()) {
                        Bitmap bitmap = bitmapCache.remove(holder.stickerId);
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        bitmapUsage.remove(holder.stickerId);
                    }
                }
            }
            i++;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        colorPicker.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The cast expects the drawable to be a BitmapDrawable; with a missing or recycled bitmap
        // the whole frame is skipped, because drawing a recycled bitmap throws.
        if (needBitmap) {
            final Drawable drawable = getDrawable();
            if (drawable == null) {
                return;
            }
            final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
        }

        super.onDraw(canvas);

        updateBounds();

        int dx = 0;
        int dy = 0;
        // When the canvas size differs from the view's, stickers are shifted by the view's
        // on-screen position; otherwise they are drawn with no shift.
        if (canvas.getWidth() != this.getWidth() || canvas.getHeight() != this.getHeight()) {
            this.getLocationOnScreen(locationOnScreen);
            dx = locationOnScreen[0];
            dy = locationOnScreen[1];
        }

        for (int i = 0; i < stickers.size(); i++) {
            int localDx = 0;
            int localDy = 0;
            // Only the top sticker has the base offset subtracted, and only it is drawn with the
            // active flag, and only while touch is enabled.
            if (i == stickers.size() - 1) {
                localDx = baseOffsetX;
                localDy = baseOffsetY;
            }

            stickers.get(i).draw(canvas, dx - localDx, dy - localDy, touchEnabled && i == stickers.size() - 1, false);
        }

        colorPicker.drawMagnifier(canvas);

        if (borderRenderer.isEnabled()) {
            borderRenderer.setOffset(offsetX, offsetY);
            borderRenderer.setBounds(imageSize.x, imageSize.y);
            borderRenderer.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (colorPicker.onTouch(this, ev)) {
            return true;
        }

        if (!touchEnabled) {
            return true;
        }

        // Walks from the top sticker down, so the uppermost sticker is hit-tested first. On
        // ACTION_DOWN a hit enables touch on that sticker and moves it to the end, and because s1
        // still holds the same controller, the event then goes to it. The first sticker with touch
        // enabled takes the event and ends the loop; when none is found, false is returned.
        for (int i = getStickerCount() - 1; i >= 0; i--) {
            SvgTouchController s1 = stickers.get(i);
            if (ev.getAction() == MotionEvent.ACTION_DOWN && s1.hitTest(ev)) {
                s1.setTouchEnabled(true);
                bringToFront(i);
                notifyEditorActivity(getContext());
            }

            if (s1.isTouchEnabled()) {
                return s1.onTouchEvent(ev);
            }
        }
        return false;
    }

    public void hideColorPicker() {
        colorPicker.show();
        invalidate();
    }

    public boolean isColorPickerVisible() {
        return colorPicker.isVisible();
    }

    public void disableTouch() {
        touchEnabled = false;
    }

    /**
     * Exceptions raised by the delegated call are swallowed.
     */
    public void setActiveElementNewColor(int newColor) {
        if (stickers.isEmpty())
            return;

        int index = 0;
        try {
            index = getStickerCount() - 1;
            setStickerBorderColors(index, Color.BLACK, newColor);
        } catch (Exception e) {
        }
    }

    public void setAngle(float angle) {
        if (stickers.isEmpty())
            return;

        stickers.get(getStickerCount() - 1).setAngle(angle);
    }

    /**
     * Under RTL layout the offset is forced to 0. Otherwise offset = top sticker's bounds.right +
     * its offsetX - offsetX; e.g. right 300, offset 20 and argument 250 give 70, which onDraw
     * subtracts from the top sticker's x. There is no empty check, so at least one sticker must
     * exist.
     */
    public void setBaseOffsetX(int offsetX) {
        if (LayoutUtils.isRtlSupported() && ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            baseOffsetX = 0;
            return;
        }

        SvgTouchController controller = stickers.get(getStickerCount() - 1);
        baseOffsetX = (int) (controller.getBounds().right + controller.getOffsetX() - offsetX);
    }

    /**
     * Same derivation as setBaseOffsetX using bounds.bottom and offsetY, with no RTL case; it also
     * needs at least one sticker.
     */
    public void setBaseOffsetY(int offsetY) {
        SvgTouchController controller = stickers.get(getStickerCount() - 1);
        baseOffsetY = (int) (controller.getBounds().bottom + controller.getOffsetY() - offsetY);
    }

    /**
     * Null bitmaps are ignored. Otherwise it resets zoom to fit and recenters; if the view has no
     * size yet, updateScale keeps the old scale.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        super.setImageBitmap(bitmap);
        if (imageHeight != bitmap.getHeight() || imageWidth != bitmap.getWidth()) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }

        updateImageMatrix();
        updateCenter();

        // Reads the scale back from the matrix (index 0 is the x scale, index 4 the y scale) to
        // get the displayed size; e.g. 1000 px at 1.08 gives 1080, which sizes the border.
        Matrix m = getImageMatrix();
        float[] values = new float[9];
        m.getValues(values); // the 'values' array now contains the matrix values

        int width = (int) (bitmap.getWidth() * values[0]);
        int height = (int) (bitmap.getHeight() * values[4]);
        imageSize.x = width;
        imageSize.y = height;
        borderRenderer.prepare(width);
    }

    public void setColorPickerListener(ColorPickerMagnifier.MagnifierListener magnifierListener) {
        colorPicker.setListener(magnifierListener);
    }

    /**
     * set glow alpha for last sticker
     */
    public void setGlowAlphaToTop(int i) {
        setStickerGlowAlpha(getStickerCount() - 1, i);
    }

    public void setGlowColor(int i) {
        setStickerGlowColor(getStickerCount() - 1, i);
    }

    public void setGlowSizeToTop(float v) {
        setStickerGlowSize(getStickerCount() - 1, v);
    }

    /**
     * With false, onDraw still draws stickers when no image is set.
     */
    public void setNeedBitmap(boolean needBitmap) {
        this.needBitmap = needBitmap;
    }

    public void setSVGAlpha(int i) {
        if (stickers.isEmpty())
            return;

        stickers.get(getStickerCount() - 1).setAlpha(i);
    }

    @Override
    public void update(Observable observable, Object o) {
        invalidate();
    }
}
