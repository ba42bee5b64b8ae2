/*
 * Lazily created singleton that renders filter preview thumbnails for ImageViews, whose view id
 * doubles as the filter id. loadThumbnail either shows a cached bitmap at once or shows the
 * placeholder and queues a task. The task runs on a single worker thread: it filters the shared
 * preview bitmap into the shared renderTarget, stores a miniature in bitmapCache, and posts the
 * view to the main-thread handler, which sets the cached image. Because only one worker exists,
 * tasks run one after another and reuse renderTarget in turn, and cache entries are only ever
 * added.
 */
package com.ixlevia.cameraplus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.algorithms.FilterFactory;
import com.ixlevia.cameraplus.algorithms.RenderScriptFilter;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.components.MiniatureImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThumbnailLoader {
    private static ThumbnailLoader instance;
    /**
     * Square with sides of length size, shown while a thumbnail is still rendering.
     */
    private Bitmap placeholder;
    private Bitmap previewBitmap;
    /**
     * Single output buffer reused by every task; only the one worker writes to it, one task at a
     * time.
     */
    private Bitmap renderTarget;

    /**
     * Keyed by view id; Hashtable's own locking covers writes from the worker and reads on the UI
     * thread.
     */
    private Hashtable<Integer, Bitmap> bitmapCache;

    /**
     * Prevents queueing the same view id twice. It is a synchronized list, accessed from both the UI
     * thread and the worker.
     */
    private List<Integer> pendingIds;

    private ThreadPoolExecutor executor;

    /**
     * Runs on the main looper. The bitmap is looked up by the view's id when the message arrives,
     * not by the id captured when the task was queued.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ImageView view = (ImageView) msg.obj;
            if (view != null) {
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setImageBitmap(bitmapCache.get(view.getId()));
            }
        }
    };

    private ThumbnailLoader() {
        pendingIds = Collections.synchronizedList(new ArrayList<Integer>());
        executor = createExecutor();

        // Thumbnail side in pixels: the list item size minus the selection border, each truncated
        // to int first. For example, 80.6 and 2.5 give 80 - 2 = 78.
        int size = ((int) CameraApplication.getInstance().getResources().getDimension(R.dimen.horizontal_list_view_size))
                - ((int) CameraApplication.getInstance().getResources().getDimension(R.dimen.selection_border_size));

        Bitmap place = BitmapFactory.decodeResource(CameraApplication.getInstance().getResources(), R.drawable.filter_placeholder);
        placeholder = Bitmap.createScaledBitmap(place, size, size, true);
        place.recycle();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Random r = new Random(System.currentTimeMillis());
        // nextInt() % 100 lies in -99..99, so p is 0..99, and p > 50 picks preview2 for 51..99,
        // slightly under half of the draws.
        int p = Math.abs(r.nextInt() % 100);
        int id = (p > 50) ? R.drawable.preview2 : R.drawable.preview;
        Bitmap preview = BitmapFactory.decodeResource(CameraApplication.getInstance().getResources(), id, options);
        previewBitmap = Bitmap.createScaledBitmap(preview, size, size, true);

        preview.recycle();
        // createScaledBitmap can keep the decoded config, so this copy makes the preview ARGB_8888
        // like renderTarget.
        if (previewBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            previewBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        bitmapCache = new Hashtable<>();
        renderTarget = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    public static ThumbnailLoader getInstance() {
        if (instance == null) {
            instance = new ThumbnailLoader();
        }
        return instance;
    }

    private ThreadPoolExecutor createExecutor() {
        // With one core thread and one maximum thread the keep-alive has no effect, since core
        // threads do not time out by default. The unbounded queue means execute never rejects a
        // task.
        final int KEEP_ALIVE_TIME = 0;
        final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;
        return new ThreadPoolExecutor(1,
                1,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Must run on the UI thread, as it touches the view. A cache hit is shown at once; otherwise
     * the id is queued only if it is not already pending. A second view with the same id, arriving
     * while a task is queued, keeps its current image and gets no post.
     */
    public void loadThumbnail(ImageView imageView) {
        int key = imageView.getId();
        if (bitmapCache.containsKey(key)) {
            imageView.setImageBitmap(bitmapCache.get(key));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            if (!pendingIds.contains(key)) {
                pendingIds.add(key);

                imageView.setImageBitmap(placeholder);
                executor.execute(new ThumbnailTask(imageView));
            }
        }
    }

    private class ThumbnailTask implements Runnable {
        public ImageView view;
        /**
         * Id captured at queue time; the filter and cache entry use this value even if the view's
         * id changes before the task runs.
         */
        private final int queuedId;

        ThumbnailTask(ImageView view) {
            this.view = view;
            this.queuedId = view.getId();
        }

        @Override
        public void run() {
            int id = queuedId;

            // Thread.interrupted clears the flag, and removing the id lets a later loadThumbnail
            // queue it again.
            if (Thread.interrupted()) {
                pendingIds.remove((Integer) id);
                return;
            }
            // This exit and the null-filter exit leave the id in pendingIds, so later
            // loadThumbnail calls for that id neither render nor queue again.
            if (previewBitmap.isRecycled()) {
                return;
            }


            RenderScriptFilter renderOp = FilterFactory.createBitmapFilter(id, null, previewBitmap, view.getContext());
            if (renderOp == null) {
                return;
            }
            // renderTarget is handed to the filter before process() runs.
            renderOp.processBitmap(renderTarget);
            renderOp.process();

            Bitmap bitmap = MiniatureImageView.createMiniature(renderTarget);

            // The cache is filled before the id leaves pendingIds, so a loadThumbnail call in
            // between finds the cached bitmap instead of queueing a duplicate.
            bitmapCache.put(id, bitmap);
            pendingIds.remove((Integer) id);

            // arg1 carries the view id, but handleMessage reads only msg.obj.
            handler.obtainMessage(0, view.getId(), 0, view).sendToTarget();
        }
    }
}
