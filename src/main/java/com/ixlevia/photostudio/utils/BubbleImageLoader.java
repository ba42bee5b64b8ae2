/*
 * Loads bubble thumbnails into ImageViews through a single background thread started by the
 * constructor. showBubble answers at once from bitmapCache or from the bubble's own cached bitmap.
 * Otherwise it shows a placeholder, queues the view in pendingViews and notifies the worker. The
 * worker waits on this object's monitor while the queue is empty, then renders the head view's
 * bubble from SVG into a bitmap of the miniature size. It caches that bitmap on the bubble and in
 * bitmapCache, and posts to the UI thread to set the image. release sets released and notifies,
 * which ends the loop, and frees every cached bitmap.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.larvalabs.svgandroid.SvgRenderer;
import com.larvalabs.svgandroid.d;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class BubbleImageLoader implements Runnable {
    /**
     * Keyed by view id, which is also the bubble id. Both the UI thread and the worker write to
     * it.
     */
    private Hashtable<Integer, Bitmap> bitmapCache;
    /**
     * The head view stays in the queue while it is rendered and is removed only after its bitmap
     * is cached.
     */
    private Vector<ImageView> pendingViews;
    private Bitmap emptyBitmap;
    private int backgroundColor;
    private boolean released;

    private static BubbleImageLoader instance;

    private BubbleImageLoader() {
        bitmapCache = new Hashtable<Integer, Bitmap>();
        pendingViews = new Vector<ImageView>();

        Context context = ServiceLocator.getContext();
        Resources res = context.getResources();
        backgroundColor = res.getColor(R.color.component_background);
        emptyBitmap = BitmapFactory.decodeResource(res, R.drawable.pic_empty);

        new Thread(this).start();
    }

    /**
     * The constructor reads resources through ServiceLocator and starts the worker, so the first
     * call needs the context to be available.
     */
    public static BubbleImageLoader getInstance() {
        if (instance == null) {
            instance = new BubbleImageLoader();
        }
        return instance;
    }

    /**
     * Called from the UI-thread runnable after a bitmap is shown, so the worker re-checks the
     * queue.
     */
    private void wakeUp() {
        synchronized (this) {
            this.notify();
        }
    }

    public void showBubble(ImageView imageView) {
        int id = imageView.getId();
        if (bitmapCache.containsKey(id)) {
            imageView.setImageBitmap(bitmapCache.get(id));
        } else {
            BubbleStore store = BubbleStore.getInstance();
            SvgBubble bubble = store.getBubble(id);
            if (bubble == null) {
                return;
            }
            if (bubble.isCached()) {
                Bitmap bitmap = bubble.getBitmap();
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    bitmapCache.put(id, bitmap);
                    HackBitmapFactory.hackBitmap(bitmap);
                }
            } else {
                // The placeholder stays, drawn with CENTER_INSIDE, until the worker posts the
                // rendered bitmap.
                imageView.setImageBitmap(emptyBitmap);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                pendingViews.addElement(imageView);
                synchronized (this) {
                    this.notify();
                }
            }
        }
    }

    public void release() {
        // Clearing the static field first means a later getInstance builds a new loader with its
        // own thread while this one winds down.
        instance = null;

        released = true;
        pendingViews.clear();

        synchronized (this) {
            this.notify();
        }

        // The keys are copied so the loop does not walk the live table while the worker may still
        // be putting into it.
        for (Integer key : new ArrayList<Integer>(bitmapCache.keySet())) {
            Bitmap bitmap = bitmapCache.get(key);
            if (bitmap != null) {
                HackBitmapFactory.free(bitmap);
            }
        }
        bitmapCache.clear();
    }

    @Override
    public void run() {
        while (!released) {
            // This loop guards against spurious wakeups and ends once release() has run.
            while (pendingViews.size() == 0 && !released) {
                synchronized (this) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (released) {
                break;
            }

            ImageView imageView;
            // Holding the vector's lock makes the empty check and the read of the head one step
            // with respect to clear in release.
            synchronized (pendingViews) {
                if (pendingViews.isEmpty()) {
                    continue;
                }
                imageView = pendingViews.elementAt(0);
            }
            int id = imageView.getId();

            BubbleStore store = BubbleStore.getInstance();
            SvgBubble bubble = store.getBubble(id);
            if (bubble == null) {
                if (!pendingViews.isEmpty()) {
                    pendingViews.remove(0);
                }

                return;
            }

            Bitmap bitmap;
            if (bubble.isCached()) {
                bitmap = bubble.getBitmap();
            } else {
                // Rendering goes onto a fresh bitmap already filled with the background color. If
                // the SVG step throws, that background-only bitmap is still cached.
                int size = ServiceLocator.getMiniatureSize();
                bitmap = HackBitmapFactory.alloc(size, size, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(backgroundColor);
                try {
                    Context context = ServiceLocator.getContext();
                    Resources res = context.getResources();
                    SvgRenderer renderer = d.a(res, bubble.getWidth());
                    SvgCookies cookies = new SvgCookies(0, bubble.getCornerRadius(), -5194043);
                    renderer.renderCookiesWithFlags(cookies, true, true);
                    canvas.drawPicture(renderer.getPicture(), new Rect(0, 0, size, size));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            bubble.cacheBitmap(bitmap);
            bitmapCache.put(id, bitmap);

            // If release cleared the queue during rendering, the removal and the UI post are both
            // skipped.
            if (!pendingViews.isEmpty()) {
                pendingViews.remove(0);
                ((Activity) imageView.getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        imageView.setImageBitmap(bitmapCache.get(imageView.getId()));
                        imageView.invalidate();

                        wakeUp();
                    }
                });
            }
        }

        // This is reached only after the worker sees released. The early return skips this
        // recycle.
        emptyBitmap.recycle();
        emptyBitmap = null;
    }
}
