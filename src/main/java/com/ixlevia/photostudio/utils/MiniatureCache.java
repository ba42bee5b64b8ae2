/*
 * Renders square clipart thumbnails on one background worker thread and delivers them to views on
 * the main thread. Views wait in packCount+1 Vector queues, and the last queue holds cliparts that
 * are drawn later. The worker prefers the queue chosen by setCurrentIndex, otherwise takes the
 * lowest non-empty queue, and waits on this object's monitor when all queues are empty. Each
 * rendered bitmap is stored in bitmapCache under the clipart item id and on the Clipart itself,
 * then the view is posted to a main-looper Handler that sets the image. restart stops and joins
 * the worker, frees every cached bitmap and starts a new thread.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.visual.components.CustomElementView;
import com.ixlevia.photostudio.visual.components.svg.CookieRenderer;
import com.ixlevia.resources.R;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

public class MiniatureCache implements Runnable
{
    // Attributes

    private static MiniatureCache instance;

    /**
     * Index of the queue the worker drains first; set by setCurrentIndex.
     */
    private int currentIndex;
    /**
     * Equals the pack count, which is the last slot of queues, since queues has packCount plus
     * extraQueueCount entries.
     */
    private int coloredQueueIndex;
    private int extraQueueCount;

    private Vector<CustomElementView> [] queues;

    private Hashtable<Integer, Bitmap> bitmapCache;
    /**
     * Weak keys let garbage-collected views drop out of the map. The synchronized wrapper is
     * needed because the worker removes entries while restart clears the map from another thread.
     */
    private Map<CustomElementView, Integer> viewIndices;

    private Handler handler;

    private boolean busy;
    /**
     * Declared volatile because restart writes it on the caller's thread while the worker polls it
     * outside any lock.
     */
    private volatile boolean stopped;
    private Thread worker;

    private Bitmap emptyBitmap;
    private Paint textPaint;

    private int nameBackgroundColor;
    private int nameBackgroundHeight;

    private int backgroundColor;
    private int clipartColor;
    private int iconSize;
    private List<Integer> pendingIds;
    /**
     * Pre-built sticker styles keyed by clipart index. The map is filled only in the constructor,
     * when the DEFAULT_STICKERS_ARE_COLORED flag is set, and run copies from it for resource
     * cliparts.
     */
    private Map<Integer, SvgCookies> cookiesCache;

    // Constructors

    private MiniatureCache()
    {
        viewIndices = Collections.synchronizedMap(new WeakHashMap<CustomElementView, Integer>());

        busy = false;
        stopped = false;

        currentIndex = 0;
        // Must match the queues array built below, whose last slot is this index.
        coloredQueueIndex = ClipartPackManager.getPackCount();
        extraQueueCount = 1;

        // The Handler runs on the main looper because an ImageView may only be changed on the UI
        // thread. msg.obj carries the view, and its bitmap is looked up in bitmapCache by the
        // view's id when the message is delivered.
        handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                ImageView element = (ImageView) msg.obj;

                if (element != null)
                {
                    element.setScaleType(ImageView.ScaleType.FIT_START);
                    element.setImageBitmap(bitmapCache.get(element.getId()));
                }
            }
        };

        Resources resources = ServiceLocator.getContext().getResources();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.miniature_text_size));

        nameBackgroundColor = resources.getColor(R.color.miniature_name_background_color);
        nameBackgroundHeight = resources.getDimensionPixelSize(R.dimen.miniature_name_background_height);

        pendingIds = new Vector<Integer>();
        bitmapCache = new Hashtable<Integer, Bitmap>();

        backgroundColor = resources.getColor(R.color.component_background);
        clipartColor = resources.getColor(R.color.clipart_color);
        iconSize = resources.getDimensionPixelSize(R.dimen.cliparts_icon_size);

        // A raw array of Vectors, since Java cannot create generic arrays; it has one slot per
        // pack plus the extra queue.
        queues = new Vector[ClipartPackManager.getPackCount() + extraQueueCount];

        for (int i = 0; i < queues.length; i++)
        {
            queues[i] = new Vector<CustomElementView>();
        }

        worker = new Thread(this);
        worker.start();

        emptyBitmap = BitmapFactory.decodeResource(resources, R.drawable.pic_empty);

        cookiesCache = new HashMap<Integer, SvgCookies>();

        // When the flag is true, each non-coloured clipart index gets its own randomly generated
        // style. Coloured cliparts are skipped and fall back to a fixed colour in run.
        if (ServiceLocator.getResourceLoader().isCachedTrue("DEFAULT_STICKERS_ARE_COLORED"))
        {
            for (int i = 0; i < ClipartPackManager.getInstance().getClipartCount(); i++)
            {
                if (ClipartPackManager.isColored(i))
                {
                    continue;
                }

                // A fresh settings map is made per clipart, so each sticker gets independent
                // colours, border and glow. The keys read below must be present, because unboxing
                // a null Integer into int throws NullPointerException.
                Map<String, Integer> settings = ServiceLocator.getSettings().generate(backgroundColor);
                SvgCookies cookies = new SvgCookies(i);

                int size = settings.get("BORDER_SIZE");
                int borderColor = settings.get("BORDER_COLOR");

                // This local shadows the backgroundColor field. The field was already passed to
                // generate above; this value becomes the colour that replaces black in the
                // sticker.
                int backgroundColor = settings.get("STICKER_BACKGROND_COLOR");
                // The progress value is a percentage: 35 becomes 0.35, and the no-glow value -100
                // becomes -1.0.
                float glowSize = (float) settings.get("STICKER_GLOW_SIZE_PROGRESS") / 100.0F;

                // Glow colour and alpha are set only when the map carries them; otherwise the
                // cookies keep their defaults.
                if (settings.containsKey("STICKER_GLOW_COLOR"))
                {
                    Integer glowColor = settings.get("STICKER_GLOW_COLOR");
                    Integer glowAlpha = settings.get("STICKER_GLOW_ALPHA");

                    cookies.setGlowColor(glowColor);
                    cookies.setGlowAlpha(glowAlpha);
                }

                cookies.setBorder(borderColor, size);
                cookies.setReplaceColor(Color.BLACK, backgroundColor);
                cookies.setGlowSize(glowSize);

                cookiesCache.put(i, cookies);
            }
        }
    }

    // Public methods

    public static MiniatureCache getInstance()
    {
        // Creates the instance lazily without locking. The first call also reads resources through
        // ServiceLocator's context and starts the worker thread.
        return (instance == null) ? (instance = new MiniatureCache()) : instance;
    }

    // Private methods

    private void postImage(ImageView element)
    {
        // Hands the view to the main-thread handler; handleMessage does not inspect the message
        // code 0.
        handler.obtainMessage(0, element).sendToTarget();
    }

    /**
     * Clears busy and notifies the monitor. notify must run while holding this object's lock, or
     * it throws IllegalMonitorStateException.
     */
    private void wakeUp()
    {
        busy = false;

        synchronized (this)
        {
            this.notify();
        }
    }

    // Public methods

    public void setCurrentIndex(int index)
    {
        // Index 0 stays 0 and any other value is shifted down by one, so 3 selects queue 2. The
        // notify then wakes a waiting worker so it rechecks the preferred queue.
        currentIndex = (index == 0) ? index : index - 1;

        synchronized (this)
        {
            this.notify();
        }
    }

    public void restart()
    {
        // Set before the notify, so that a worker about to wait, or just woken inside its
        // synchronized block, sees stopped and leaves instead of sleeping again.
        stopped = true;

        for (Vector<CustomElementView> item : queues)
        {
            item.clear();
        }

        viewIndices.clear();

        synchronized (this)
        {
            this.notify();
        }

        try
        {
            // Joining ensures the old worker no longer writes bitmapCache before the bitmaps are
            // freed and the map is cleared below.
            worker.join();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag for the caller; the cleanup and the new thread still
            // follow.
            Thread.currentThread().interrupt();
        }

        if (bitmapCache != null)
        {
            Set<Integer> keys = bitmapCache.keySet();
            Iterator<Integer> iterator = keys.iterator();

            while(iterator.hasNext())
            {
                Integer key = iterator.next();
                Bitmap bitmap = bitmapCache.get(key);

                if (bitmap != null)
                {
                    HackBitmapFactory.free(bitmap);
                }
            }

            bitmapCache.clear();
        }

        // Reset before the new thread starts, because run loops only while stopped is false.
        stopped = false;
        busy = false;

        worker = new Thread(this);
        worker.start();
    }

    @Override
    public void run()
    {
        Bitmap newBitmap;
        Clipart newClipart;
        CustomElementView newView;

        busy = false;

        // Kept across iterations, so the do-while's first test can break out at once when the last
        // chosen queue still holds views.
        int index = 0;

        final Context context = ServiceLocator.getContext();

        while (! stopped)
        {
            // Fast path for when the preferred queue has work; otherwise the loop below searches
            // for a queue or sleeps.
            if (queues[currentIndex].isEmpty())
            {
                // Ищем очередь с элементами
                do
                {
                    if (!queues[index].isEmpty())
                    {
                        break;
                    }

                    // stopped is tested under the same lock that restart notifies with, so a
                    // restart cannot slip in between the test and wait() and be missed.
                    synchronized (this)
                    {
                        try
                        {
                            if (queues[currentIndex].isEmpty())
                            {
                                // Picks the lowest-numbered non-empty queue. If all are empty,
                                // index keeps its old value and the worker waits.
                                for (int i = 0; i < (ClipartPackManager.getPackCount() + extraQueueCount); i++)
                                {
                                    if (! queues[i].isEmpty())
                                    {
                                        index = i;
                                        break;
                                    }
                                }

                                if (queues[index].isEmpty() && !stopped)
                                {
                                    wait();
                                }
                            }
                            else
                            {
                                // The preferred queue gained work during the search; the next pass
                                // of the do-while breaks on it.
                                index = currentIndex;
                            }
                        }
                        catch (InterruptedException e)
                        {
                            if (EffectConstants.enabled)
                                System.out.println("::::Error #3: " + e);
                        }
                    }
                }
                while (!stopped);
            }
            else
            {
                index = currentIndex;
            }

            if (stopped)
            {
                break;
            }

            try
            {
                // If the queue is emptied between these two calls, for example by restart, the
                // exception ends run and the worker thread exits.
                newView = queues[index].elementAt(0);
                queues[index].removeElementAt(0);
            }
            catch (Exception e)
            {
                if (EffectConstants.enabled)
                    System.out.println("::::Error #2: " + e);

                return;
            }

            newClipart = ClipartPackManager.getInstance().getClipart(newView.getId());

            // A view whose id has no clipart is dropped without an image.
            if (newClipart == null) {
                continue;

            }

            // Этот стикер рисуем позже, из отдельной очереди
            if (newClipart.getItemId() == 178 && index != coloredQueueIndex)
            {
                // Item 178 is deferred to the extra queue. The index check lets it render once
                // that queue is the one being drained, instead of being moved again forever.
                queues[coloredQueueIndex].add(newView);
                continue;
            }

            // Checked again so that a restart begun while the view was being taken stops the loop
            // before a bitmap is allocated and cached.
            if (stopped)
            {
                break;
            }

            viewIndices.remove(newView);

            // A square iconSize x iconSize bitmap in RGB_565, which has no alpha channel, so the
            // background colour is painted first.
            newBitmap = HackBitmapFactory.alloc(iconSize, iconSize, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(newBitmap);
            canvas.drawColor(backgroundColor);

            int cookieId = newClipart.getItemId();
            SvgCookies cookies = new SvgCookies(cookieId);

            // There are three render paths. Custom cliparts are drawn from their file, with the
            // pack id as resId. Resource cliparts are drawn from the pack resource. Everything
            // else is drawn from its file path.
            if (ClipartPackManager.isCustom(newClipart.getItemId()))
            {
                cookies.setFilePath(newClipart.getFullPath());
                cookies.setResId(newClipart.getPackId());

                try
                {
                    CookieRenderer.drawCookies(ServiceLocator.getContext(), canvas, cookies);
                }
                catch (Exception e)
                {
                    if (EffectConstants.enabled)
                    {
                        System.out.println("::::Error: " + e);
                    }

                    // On a render failure the bitmap is freed and the view is skipped, so the view
                    // is left untouched.
                    HackBitmapFactory.free(newBitmap);

                    continue;
                }
            }
            else if (ClipartPackManager.isResource(cookieId))
            {
                // Uses the style pre-generated in the constructor if one exists. Otherwise black
                // is replaced with a fixed ARGB constant for coloured cliparts, or with
                // clipartColor.
                SvgCookies c = cookiesCache.get(cookieId);

                if (c != null)
                {
                    cookies.copyFrom(c);
                }
                else
                {
                    int color = ClipartPackManager.isColored(cookieId) ? -135969 : clipartColor;
                    cookies.setReplaceColor(Color.BLACK, color);
                }

                CookieRenderer.drawResource(context, canvas, newClipart.getPackId(), cookies);
            }
            else
            {
                cookies.setReplaceColor(Color.BLACK, clipartColor);

                try
                {
                    if (!ClipartPackManager.isCustom(newClipart.getItemId()))
                    {
                        CookieRenderer.drawFile(context, canvas, newClipart.getFullPath(), cookies);
                    }
                }
                catch (Exception e)
                {
                    if (EffectConstants.enabled)
                    {
                        System.out.println("::::Error: " + e);
                    }

                    HackBitmapFactory.free(newBitmap);

                    continue;
                }
            }

            // The bitmap is shared: the Clipart keeps it, and bitmapCache holds it under the item
            // id, where the handler and restart find it.
            newClipart.cacheBitmap(newBitmap);

            bitmapCache.put(cookieId, newBitmap);

            // И в конце посылаем сообщение
            postImage(newView);
            wakeUp();
        }
    }
}
