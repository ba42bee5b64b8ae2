/*
 * Renders square thumbnails for the masks that TextMaskManager supplies, as a MiniatureLoader
 * subclass that provides the item lookup and a render task for each view. Each task builds a
 * bitmap of itemSize on each side. For id 0 it is plain white; otherwise it is decoded from the
 * mask resource and scaled. The task stores the bitmap on the mask item and in the inherited
 * bitmapCache, then hands it to postBitmap. Whether the render succeeds or throws, the finally
 * block removes the id from loadingIds.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;

import java.lang.ref.WeakReference;

public final class BubbleIconLoader extends MiniatureLoader {
    private static BubbleIconLoader instance;

    /**
     * The constructor stores itself in the static field, so getInstance only has to call it to
     * create the loader.
     */
    private BubbleIconLoader() {
        super();
        instance = this;
    }

    public static BubbleIconLoader getInstance() {
        if (instance == null) {
            new BubbleIconLoader();
        }
        return instance;
    }

    @Override
    protected CacheableItem getItem(int id) {
        return TextMaskManager.getInstance().getMask(id);
    }

    @Override
    protected Runnable createLoadTask(ImageView view, int position) {
        return new BubbleRenderTask(view, position);
    }

    @Override
    public void release() {
        // Clearing the static field after the base release lets the next getInstance build a fresh
        // loader.
        super.release();
        instance = null;
    }

    private class BubbleRenderTask implements Runnable {
        WeakReference<ImageView> viewRef;
        int bubbleId;
        int position;

        BubbleRenderTask(ImageView view, int position) {
            this.viewRef = new WeakReference<ImageView>(view);
            // The view's id is used as the mask id, so callers must set each ImageView's id to the
            // mask id before loading.
            this.bubbleId = view.getId();
            this.position = position;
        }

        @Override
        public void run() {
            try {
                Bitmap bitmap;
                if (bubbleId == 0) {
                    bitmap = Bitmap.createBitmap(itemSize, itemSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE);
                } else {
                    int resId = TextMaskManager.getMaskResId(bubbleId);
                    bitmap = BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), resId,
                            BitmapUtils.getSampledOptionsForResource(resId, itemSize, itemSize));
                }
                // When scaling makes a separate bitmap, the decoded source is recycled. When both
                // are the same object it must stay alive, because that object is the one cached.
                Bitmap result = Bitmap.createScaledBitmap(bitmap, itemSize, itemSize, true);
                if (bitmap != result) {
                    bitmap.recycle();
                }
                TextMaskManager.getInstance().getMask(bubbleId).cacheBitmap(result);
                bitmapCache.put(bubbleId, result);

                ImageView view = viewRef.get();
                postBitmap(view, bubbleId, position);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (viewRef != null) {
                    viewRef.clear();
                    viewRef = null;
                }
                // Boxing the id selects the remove overload that takes an object, so the id value
                // itself is removed rather than an element at that position.
                loadingIds.remove(Integer.valueOf(bubbleId));
            }
        }
    }
}
