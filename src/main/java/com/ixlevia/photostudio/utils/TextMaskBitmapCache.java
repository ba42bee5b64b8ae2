/*
 * Lazily built singleton that renders square thumbnails of text masks on loader tasks. Each task
 * looks up its mask in TextMaskStorage by the ImageView's id. For a default mask with no text, it
 * draws the letter label on a white square, saves that to a file and stores the path as the mask's
 * text. Otherwise it decodes the file the text names. The thumbnail goes into the inherited cache
 * under that id, and the inherited handler is sent the view.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.CustomTextMask;

import java.lang.ref.WeakReference;

/**
 * Renders and caches miniatures of text masks.
 */
public class TextMaskBitmapCache extends MiniatureLoader {
    private static TextMaskBitmapCache instance;
    private int maskSize;
    private float textSize;
    private Typeface typeface;
    private TextMaskStorage storage;

    /**
     * Sets instance first, so getInstance only has to construct. maskSize is the shorter side of
     * the screen, and textSize is ten dp less: a 1080x1920 screen with one_dp of 3 px gives 1080
     * and 1050.
     */
    private TextMaskBitmapCache() {
        instance = this;
        storage = TextMaskStorage.getInstance();

        DisplayMetrics metrics = ServiceLocator.getContext().getResources().getDisplayMetrics();
        maskSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        textSize = maskSize - (ServiceLocator.getContext().getResources().getDimensionPixelSize(
                R.dimen.one_dp) * 10);
        typeface = ServiceLocator.getStartup().getFont(15).getTypeface();
    }

    public static TextMaskBitmapCache getInstance() {
        if (instance == null) {
            new TextMaskBitmapCache();
        }
        return instance;
    }

    @Override
    protected CacheableItem getItem(int id) {
        return storage.getMask(id);
    }

    @Override
    protected Runnable createLoadTask(ImageView imgView, int position) {
        return new MaskRenderTask(imgView, position);
    }

    /**
     * Holds the view weakly so a queued task does not keep it alive. The mask is looked up by the
     * view id taken at creation; position only travels in the handler message.
     */
    private class MaskRenderTask implements Runnable {
        WeakReference<ImageView> viewRef;
        int viewId;
        int position;

        MaskRenderTask(ImageView view, int position) {
            this.viewRef = new WeakReference<ImageView>(view);
            this.viewId = view.getId();
            this.position = position;
        }

        @Override
        public void run() {
            try {
                CustomTextMask mask = storage.getMask(viewId);
                ImageView newImg = viewRef.get();
                if (mask != null) {
                    Bitmap bmp = null;
                    if (TextUtils.isEmpty(mask.getText())) {
                        if (TextMaskStorage.isUserMask(viewId)) {
                            // do nothing
                        } else {
                            // The label is drawn at full mask size and scaled down afterwards, so
                            // the saved file keeps full resolution.
                            Bitmap fullBmp = Bitmap.createBitmap(maskSize, maskSize, Bitmap.Config.ARGB_8888);
                            String label = TextMaskStorage.getDefaultLabel(viewId);
                            if (label != null) {
                                Rect bounds = new Rect();
                                float oldTextSize = textPaint.getTextSize();
                                textPaint.setTypeface(typeface);
                                textPaint.setTextSize(textSize);
                                textPaint.setColor(Color.BLACK);
                                textPaint.getTextBounds(label, 0, label.length(), bounds);
                                Canvas canvas = new Canvas(fullBmp);
                                canvas.drawColor(Color.WHITE);
                                // x centers the label's bounds across the square. y puts the
                                // baseline at textSize minus half the height left over: maskSize
                                // 1080, textSize 1050 and a bounds height of 700 give 1050 - 190 =
                                // 860.
                                canvas.drawText(label, (maskSize - bounds.width()) >> 1,
                                        textSize - ((maskSize - bounds.height()) >> 1), textPaint);
                                // Gives the shared paint back its size and sets the default
                                // typeface, because the decode branch draws with the same paint.
                                textPaint.setTextSize(oldTextSize);
                                textPaint.setTypeface(Typeface.DEFAULT);
                                // The saved path becomes the mask's text and is also stored by
                                // TextMaskStorage, so the next render takes the decode branch
                                // instead of drawing again.
                                String text = FileIOTools.saveMask(fullBmp);
                                mask.setText(text);
                                storage.setDefaultMask(viewId, text);
                                bmp = Bitmap.createScaledBitmap(fullBmp, itemSize, itemSize, false);
                                // createScaledBitmap can return its input when the sizes already
                                // match, so the full bitmap is recycled only when a new one was
                                // made.
                                if (fullBmp != bmp) {
                                    fullBmp.recycle();
                                }
                            }
                        }

                        // User masks with empty text, and ids with no label, fall back to a blank
                        // transparent thumbnail.
                        if (bmp == null) {
                            bmp = Bitmap.createBitmap(itemSize, itemSize, Bitmap.Config.ARGB_8888);
                        }
                    } else {
                        BitmapFactory.Options options = BitmapUtils.getSampledOptionsForFile(mask.getText(), itemSize, itemSize);
                        bmp = BitmapFactory.decodeFile(mask.getText(), options);
                        // Subsampled decoding can miss itemSize, so the result is centered on an
                        // exact square. With itemSize 200, a 200x150 decode is drawn at (0, 25); a
                        // side larger than itemSize gets a negative offset and is cropped.
                        if (bmp != null && (bmp.getWidth() != itemSize || bmp.getHeight() != itemSize)) {
                            Bitmap b = Bitmap.createBitmap(itemSize, itemSize, Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(b);
                            c.drawBitmap(bmp, (itemSize - bmp.getWidth()) >> 1, (itemSize - bmp.getHeight()) >> 1, textPaint);
                            bmp.recycle();
                            bmp = b;
                        }
                    }

                    bitmapCache.put(viewId, bmp);
                    // arg1 is the view's id, arg2 the adapter position, and obj the view itself.
                    handler.obtainMessage(0, newImg.getId(), position, newImg).sendToTarget();
                    mask.cacheBitmap(bmp);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (viewRef != null) {
                    viewRef.clear();
                }
                // Runs even after a failure, so the id can be queued for loading again.
                loadingIds.remove(viewId);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    /**
     * The removed bitmap is recycled, so nothing may draw it afterwards; TextMaskStorage calls
     * this when it drops a mask.
     */
    public void removeBitmap(int id) {
        if (bitmapCache != null) {
            Bitmap oldBmp = bitmapCache.remove(id);
            if (oldBmp != null ) {
                oldBmp.recycle();
            }
        }
    }
}
