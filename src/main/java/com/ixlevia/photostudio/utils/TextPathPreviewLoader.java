/*
 * Supplies thumbnails of text-path shapes to the miniature loader base class, which runs the task
 * built by createLoadTask. The task uses the ImageView's id as the text-path id. It takes the
 * path's cached bitmap or draws a square miniature, stores it in the shared bitmapCache, and posts
 * it to the view. release drops the singleton, so the next getInstance builds a new one.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.widget.ImageView;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.TextPath;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.resources.R;
import com.larvalabs.svgandroid.d;

import java.lang.ref.WeakReference;

public class TextPathPreviewLoader extends MiniatureLoader {
    private static TextPathPreviewLoader instance;
    private int backgroundColor;
    private int textColor;
    /**
     * Both colors are read once from resources; later bitmaps keep them until release.
     */
    private TextPathPreviewLoader() {
        backgroundColor = resources.getColor(R.color.component_background);
        textColor = resources.getColor(R.color.bottom_menu_text);
    }
    public static TextPathPreviewLoader getInstance() {
        if (instance == null) {
            instance = new TextPathPreviewLoader();
        }
        return instance;
    }
    @Override
    protected CacheableItem getItem(int id) {
        return TextPathManager.getInstance().getTextPath(id);
    }
    @Override
    protected Runnable createLoadTask(ImageView view, int position) {
        return new ThumbnailRenderTask(view, position);
    }
    @Override
    public void release() {
        super.release();
        instance = null;
    }
    private class ThumbnailRenderTask implements Runnable {
        private WeakReference<ImageView> viewRef;
        private int viewId;
        private int position;

        /**
         * A weak reference is kept so a queued task doesn't hold the view. Its id is copied now
         * because the view may be gone when run() executes.
         */
        ThumbnailRenderTask(ImageView iv, int position) {
            viewRef = new WeakReference<ImageView>(iv);
            viewId = iv.getId();
            this.position = position;
        }
        @Override
        public void run() {
            try {
                TextPath textPath = TextPathManager.getInstance().getTextPath(viewId);
                Bitmap icon;
                if (textPath.isCached()) {
                    icon = textPath.getBitmap();
                }
                else {
                    // Draws the shape's picture, recolored with textColor, into a full mSize
                    // square over backgroundColor. If drawing throws, the thumbnail stays plain
                    // background.
                    int mSize = ServiceLocator.getMiniatureSize();
                    icon = HackBitmapFactory.alloc(mSize, mSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(icon);
                    canvas.drawColor(backgroundColor);
                    try {
                        Picture picture = d.a(ServiceLocator.getContext().getResources(), textPath.getShapeIndex()).renderRecolored(textColor);
                        canvas.drawPicture(picture, new Rect(0, 0, mSize, mSize));
                    } catch (Exception e) {
                        if (EffectConstants.enabled) {
                            e.printStackTrace();
                        }
                    }
                }
                // The cache is keyed by the view id, not the position. postBitmap gets null if the
                // view has already been collected.
                bitmapCache.put(viewId, icon);
                postBitmap(viewRef.get(), viewId, position);
            } catch (Exception e) {
                if (EffectConstants.enabled) {
                    e.printStackTrace();
                }
            } finally {
                if (viewRef != null) {
                    viewRef.clear();
                    viewRef = null;
                }
                // Clearing the id from loadingIds in finally lets the same id be requested again
                // even after a failure.
                loadingIds.remove(Integer.valueOf(viewId));
            }
        }

    }
}
