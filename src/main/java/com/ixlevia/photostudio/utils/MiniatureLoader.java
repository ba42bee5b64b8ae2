/*
 * Abstract base that shows thumbnail bitmaps in ImageViews keyed by the view's id.
 * displayMiniature first tries the in-memory bitmapCache, then the item's own cached bitmap.
 * Otherwise it shows a placeholder and queues a subclass load task on a single-thread executor.
 * loadingIds stops duplicate queuing, and retryIds allows one delayed re-post per id. Results
 * reach the screen through postBitmap, whose message the main-thread handler turns into an image
 * and a progress callback. release tears everything down and ends the loader's use.
 */
package com.ixlevia.photostudio.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ixlevia.core.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class MiniatureLoader {
    protected ProgressListener listener;
    /**
     * Runs on the main looper. msg.obj is the ImageView, arg1 the id and arg2 the position, and
     * the last two go to onProgress. If the bitmap is not cached yet, the view falls back to the
     * placeholder with CENTER_INSIDE.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ImageView imageView = (ImageView) msg.obj;
            if (imageView != null) {
                Bitmap bmp = bitmapCache.get(imageView.getId());
                imageView.setScaleType(bmp != null ? ScaleType.FIT_XY : ScaleType.CENTER_INSIDE);
                imageView.setImageBitmap(bmp != null ? bmp : emptyBitmap);
            }
            if (listener != null) {
                listener.onProgress(msg.arg1, msg.arg2);
            }
        }
    };
    /**
     * Keyed by view id, not by list position; Hashtable is synchronized, so load threads and the
     * main thread can both touch it.
     */
    protected Hashtable<Integer, Bitmap> bitmapCache = new Hashtable<>();
    protected List<Integer> retryIds = new ArrayList<>();
    /**
     * Ids whose load task was queued; in the shown code they are only cleared in release, so each
     * id is queued at most once per loader.
     */
    protected List<Integer> loadingIds = new ArrayList<>();
    protected ThreadPoolExecutor executor;
    protected Bitmap emptyBitmap;
    protected Resources resources;
    protected int itemSize;
    protected Paint textPaint;
    protected int nameBackgroundColor;
    protected int nameBackgroundHeight;

    @SuppressLint("UseSparseArrays")
    protected MiniatureLoader() {
        executor = createExecutor();

        emptyBitmap = BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), R.drawable.pic_empty);

        resources = ServiceLocator.getContext().getResources();
        itemSize = ServiceLocator.getMiniatureSize();

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.miniature_text_size));
        nameBackgroundColor = resources.getColor(R.color.miniature_name_background_color);
        nameBackgroundHeight = resources.getDimensionPixelSize(R.dimen.miniature_name_background_height);
    }

    protected abstract CacheableItem getItem(int id);

    protected ThreadPoolExecutor createExecutor() {
        // One core thread, one maximum thread and an unbounded queue, so load tasks run one at a
        // time in submit order.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public void displayMiniature(final ImageView imageView, final int position) {
        final int id = imageView.getId();

        if (id == R.id.separator_layout) {
            return;
        }

        Bitmap bmp = bitmapCache.get(id);
        if (bmp != null) {
            imageView.setScaleType(ScaleType.FIT_XY);
            imageView.setImageBitmap(bmp);
        } else {
            CacheableItem item = getItem(id);
            if (item == null) {
                return;
            }

            boolean isLoaded = false;
            // An item that reports itself cached is decoded right here on the calling thread and
            // stored, so later calls hit bitmapCache.
            if (item.isCached()) {
                bmp = item.getBitmap();
                if (bmp != null) {
                    imageView.setScaleType(ScaleType.FIT_XY);
                    imageView.setImageBitmap(bmp);
                    bitmapCache.put(id, bmp);
                    isLoaded = true;
                }
            }

            if (!isLoaded) {
                // First request queues a load; a second request while loading schedules one
                // delayed re-post; further requests while that retry is pending do nothing.
                if (!loadingIds.contains(id)) {
                    loadingIds.add(id);
                    imageView.setImageBitmap(emptyBitmap);
                    imageView.setScaleType(ScaleType.CENTER_INSIDE);
                    executor.execute(createLoadTask(imageView, position));
                } else if (!retryIds.contains(id)) {
                    // Миниатюра уже загружается: повторяем отображение с задержкой
                    retryIds.add(id);
                    // After 200 ms it posts a message that reads bitmapCache; if the load has not
                    // finished, the view just gets the placeholder again.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postBitmap(imageView, id, position);
                            // The Integer cast selects remove(Object); a plain int would remove by
                            // index.
                            retryIds.remove((Integer) id);
                        }
                    }, 200);
                }
            }
        }
    }

    protected void postBitmap(final ImageView imageView, final int id, final int position) {
        // what is 0, arg1 carries the id and arg2 the position, matching what handleMessage reads.
        handler.obtainMessage(0, id, position, imageView).sendToTarget();
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    protected abstract Runnable createLoadTask(final ImageView imageView, final int position);

    public void release() {
        // Pending messages and retries are dropped first so none can set the placeholder after it
        // is recycled below.
        handler.removeCallbacksAndMessages(null);
        loadingIds.clear();
        // Recycling the placeholder makes the loader unusable afterwards; a new instance is
        // needed.
        emptyBitmap.recycle();

        retryIds.clear();
        if (executor != null) {
            executor.shutdownNow();
        }

        // Iterates a copy of the keys so freeing bitmaps cannot disturb the map while looping.
        for (Integer key : new ArrayList<Integer>(bitmapCache.keySet())) {
            Bitmap b = bitmapCache.get(key);
            if (b != null) {
                HackBitmapFactory.free(b);
            }
        }
        bitmapCache.clear();
    }
}
