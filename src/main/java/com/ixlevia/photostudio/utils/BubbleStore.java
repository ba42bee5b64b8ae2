/*
 * Builds, once per process, a table of 48 SvgBubble entries keyed by index. Each entry points at
 * the raw resources bubble_NN and bubble_NN_mask, where NN is the index plus one. The constructor
 * calls initialize to fill the table, and addBubble keeps the first entry for each id.
 * getSortedBubbles returns the entries ordered by id. The static helpers build resource URIs and a
 * text color from the same index without touching the table.
 */
package com.ixlevia.photostudio.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.data.CacheableItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class BubbleStore {

    private static BubbleStore instance;

    private Hashtable<Integer, SvgBubble> bubbles;

    protected BubbleStore() {
        bubbles = new Hashtable<Integer, SvgBubble>();
        initialize();
    }

    public static BubbleStore getInstance() {
        if (instance == null) {
            instance = new BubbleStore();
        }
        return instance;
    }

    public static Uri getBubbleUri(int id) {
        String packageName = ServiceLocator.getContext().getPackageName();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName +
            String.format(Locale.US, "/raw/bubble_%1$02d", id + 1));
    }

    public static Uri getBubbleMaskUri(int id) {
        String packageName = ServiceLocator.getContext().getPackageName();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName +
            String.format(Locale.US, "/raw/bubble_%1$02d_mask", id + 1));
    }

    /**
     * Matches the colors loadBubbles assigns: ids 0 to 17 get black, and 18 and above get white.
     */
    public static int getTextColor(int id) {
        return id < 18 ? Color.BLACK : Color.WHITE;
    }

    private void loadBubbles() {
        Context context = ServiceLocator.getContext();
        String packageName = context.getPackageName();
        Resources res = context.getResources();

        for (int i = 0; i < 48; i++) {
            String bubbleName = String.format(Locale.US, "bubble_%1$02d", i + 1);
            String maskName = String.format(Locale.US, "bubble_%1$02d_mask", i + 1);
            int resId = res.getIdentifier(bubbleName, "raw", packageName);
            int maskId = res.getIdentifier(maskName, "raw", packageName);

            // getIdentifier returns 0 for a missing resource. The miss is logged with a
            // NotFoundException, but the bubble is still added below with that 0 id.
            if (resId == 0) {
                Logger.log("addTemplatePack0");
                Logger.log("bubbleId", i);
                Logger.log("resId", i+1);
                Logger.log("res", bubbleName);
                Logger.logException(new Resources.NotFoundException());
            }

            if (maskId == 0) {
                Logger.log("addTemplatePack0");
                Logger.log("bubbleId", i);
                Logger.log("maskId", i+1);
                Logger.log("mask", maskName);
                Logger.logException(new Resources.NotFoundException());
            }

            if (i < 18) {
                addBubble(new SvgBubble(i, 0, resId, maskId, Color.BLACK));
            } else {
                // Indices 19 and 23 get the extra true argument. The continue skips the plain add
                // below so they are not added twice.
                if (i == 23 || i == 19) {
                    addBubble(new SvgBubble(i, 0, resId, maskId, Color.WHITE, true));
                    continue;
                }
                addBubble(new SvgBubble(i, 0, resId, maskId, Color.WHITE));
            }
        }
    }

    public SvgBubble getBubble(int id) {
        return bubbles.get(id);
    }

    protected void addBubble(SvgBubble bubble) {
        // A duplicate id is ignored, so the first bubble added for an id wins.
        if (!bubbles.containsKey(bubble.getItemId())) {
            bubbles.put(bubble.getItemId(), bubble);
        }
    }

    protected void initialize() {
        loadBubbles();
    }

    @SuppressWarnings("unchecked")
    public Vector<CacheableItem> getSortedBubbles() {
        Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                CacheableItem item1 = (CacheableItem) o1;
                CacheableItem item2 = (CacheableItem) o2;
                int id1 = item1.getItemId();
                int id2 = item2.getItemId();

                // Subtraction gives ascending order. For the ids loadBubbles adds (0 to 47) the
                // difference cannot overflow.
                return id1 - id2;
            }
        };
        // The caller gets a new Vector, so sorting or changing it leaves the table untouched.
        Vector<CacheableItem> result = new Vector<CacheableItem>();
        Enumeration<SvgBubble> e = bubbles.elements();
        while (e.hasMoreElements()) {
            result.addElement(e.nextElement());
        }
        Collections.sort(result, comparator);
        return result;
    }
}
