/*
 * Keeps every template cookie in memory, keyed by UUID and also in a list ordered by most recent
 * use, and saves used cookies to a file in the app data directory. init must run before any other
 * call: it sets up the collections, the notifier and Gson, and reloads and rewrites the saved
 * file. It then adds sticker templates built from the custom cliparts and text templates built
 * from the default fonts, each under a fixed UUID. Whenever an id enters the map, the notifier
 * tells TemplateMiniatureCache to build a fresh miniature. markUsed stamps a cookie with the
 * current time, saves it, and drops the least recently used entry once the map holds more than 49.
 */
package com.ixlevia.cameraplus.utils;

import android.graphics.Color;
import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.data.BaseTypedAdapter;
import com.ixlevia.cameraplus.data.StickerCookieExt;
import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.data.TextCookieExt;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.StickerProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

public class TemplateCookieStore {
    /**
     * Created eagerly, but every field stays null until init runs.
     */
    private static final TemplateCookieStore instance = new TemplateCookieStore();

    private Gson gson;
    /**
     * Ids of the built-in sticker and font templates generated in init; containsId checks only
     * this list, not the saved cookies.
     */
    private List<UUID> templateIds;

    private CookieNotifier notifier;
    /**
     * Sorted by lastUsed, newest first, so the last element is the least recently used. A cookie
     * gets in only through storeCookie with isSorted true.
     */
    private Vector<TemplateCookie> sortedCookies;
    /**
     * LinkedHashMap keeps insertion order, so getAllCookies and randomCookie see cookies in the
     * order they were added.
     */
    private Map<UUID, TemplateCookie> cookies;

    private String dataDir;

    private TemplateCookieStore() {
    }

    public static TemplateCookieStore getInstance() {
        return instance;
    }

    /**
     * File layout is the ObjectOutputStream header, an int count, then for each cookie an int byte
     * length and its UTF-8 JSON. The whole file is replaced. Errors are printed and swallowed,
     * which can leave a partly written file. Needs gson and dataDir from init.
     */
    private void saveCookies(List<TemplateCookie> cookies) {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(new File(getStoragePath()));
            oos = new ObjectOutputStream(fos);

            // write cookies count
            oos.writeInt(cookies.size());

            for (TemplateCookie cookie : cookies) {
                String cookieStr = gson.toJson(cookie, TemplateCookie.class);
                byte[] data = cookieStr.getBytes("UTF-8");

                // write cookie as length-prefixed UTF-8 string
                oos.writeInt(data.length);
                oos.write(data);
            }

            oos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileIOTools.close(oos);
            FileIOTools.close(fos);
        }
    }

    private String getStoragePath() {
        return dataDir + File.separatorChar + "template_cookies.txt";
    }


    /**
     * Reads the layout written by saveCookies. Any exception, including a missing file on first
     * run, stops reading silently and keeps the cookies read so far: with three records and the
     * third cut short, two come back. The result is sorted newest first.
     */
    private List<TemplateCookie> loadCookies() {
        String path = getStoragePath();
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        List<TemplateCookie> cookies = new ArrayList<>();

        try {
            fis = new FileInputStream(new File(path));
            ois = new ObjectInputStream(fis);

            // read cookies count
            int count = ois.readInt();

            byte[] data = null;

            for (int i = 0; i < count; i++) {
                // data size
                int size = ois.readInt();
                // The buffer only grows. After a 10-byte record, a 4-byte record reuses the same
                // array, and only its first size bytes are decoded.
                if (data == null || data.length < size) {
                    data = new byte[size];
                }

                ois.readFully(data, 0, size);

                JsonReader reader = new JsonReader(new StringReader(new String(data, 0, size, "UTF-8")));
                reader.setLenient(true);
                // deserialize data
                TemplateCookie cookie = gson.fromJson(reader, TemplateCookie.class);
                cookies.add(cookie);

                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
        } finally {
            FileIOTools.close(ois);
            FileIOTools.close(fis);
        }

        // sort after load
        Collections.sort(cookies, lastUsedComparator);

        return cookies;
    }

    private Comparator<TemplateCookie> lastUsedComparator = new Comparator<TemplateCookie>() {
        public int compare(TemplateCookie c1, TemplateCookie c2) {
            long t1 = c1.getLastUsed();
            long t2 = c2.getLastUsed();

            // Sorts in descending order: with t1 = 200 and t2 = 100 the result is -1, so the more
            // recently used c1 comes first.
            return t1 < t2 ? 1 : t1 == t2 ? 0 : -1;
        }
    };

    /**
     * A snapshot, so deleteCookie can change sortedCookies while the caller still holds the old
     * ordering.
     */
    private Vector<TemplateCookie> copySortedCookies() {
        return new Vector<>(sortedCookies);
    }

    /**
     * Deletes the oldest cookie from both the saved file and memory. An empty list does nothing.
     */
    private void removeLeastRecentlyUsed() {
        Vector<TemplateCookie> sorted = copySortedCookies();
        if (sorted.size() > 0) {
            deleteCookie(sorted.lastElement().getUniqueId());
        }
    }

    public TemplateCookie getCookie(UUID cookieId) {
        return cookies.get(cookieId);
    }

    public void addCookie(TemplateCookie cookie) {
        storeCookie(cookie, true);
    }

    /**
     * A known id has its map entry replaced without notifying, so a miniature is built only when
     * an id is new to the map. With isSorted false the cookie is in the map but not in
     * getOrderedIds.
     */
    public void storeCookie(TemplateCookie cookie, boolean isSorted) {
        boolean needNotify = !cookies.containsKey(cookie.getUniqueId());
        cookies.put(cookie.getUniqueId(), cookie);
        if (needNotify) {
            notifier.notifyObservers(cookie);
        }
        if (isSorted) {
            // indexOf compares with TemplateCookie.equals. A new id, or a cookie that matches no
            // element, is appended; a match is replaced in place. The list is then sorted again.
            int pos = sortedCookies.indexOf(cookie);
            if (needNotify || pos < 0) {
                sortedCookies.add(cookie);
            } else {
                // found old cookie reference
                sortedCookies.setElementAt(cookie, pos);
            }

            Collections.sort(sortedCookies, lastUsedComparator);
        }
    }

    public void init() {
        // Id counters: the first clipart gets UUID(100, 100) and the first font UUID(100000,
        // 100000). The ids stay the same across runs as long as cliparts and fonts come in the
        // same order, which lets saved cookies match them.
        int stickerIds = 100, fontIds = 100000;

        cookies = new LinkedHashMap<>();
        templateIds = new ArrayList<>();
        sortedCookies = new Vector<>(cookies.values());

        notifier = new CookieNotifier();
        // Registered before any addCookie, so every id loaded or generated below gets a miniature.
        notifier.addObserver(TemplateMiniatureCache.getInstance());

        try {
            dataDir = FileIOTools.getDataDir(CameraApplication.getInstance().getBaseContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // register custom deserializer for types derived from TemplateCookie
        gson = new GsonBuilder().registerTypeAdapter(TemplateCookie.class, new BaseTypedAdapter<TemplateCookie>()).enableComplexMapKeySerialization().create();

        // Loading and saving straight away rewrites the file with only the records that parsed.
        List<TemplateCookie> list = loadCookies();
        saveCookies(list);

        // Saved cookies go in first, so the generated stickers and fonts below can find a saved
        // cookie under the same id.
        for (TemplateCookie cookie : list) {
            addCookie(cookie);
        }

        // add stickers from the clipart pack
        StickerProvider provider = (StickerProvider) ClipartPackManager.getInstance().getSource();
        for (Clipart clipart : provider.getCustomCliparts()) {
            long freeStickerId = stickerIds++;
            UUID cookieId = new UUID(freeStickerId, freeStickerId);

            SvgCookies data = new SvgCookies(clipart.getItemId(), Color.BLACK, Color.WHITE);
            data.setDiff(1);
            data.setResId(clipart.getPackId());
            data.setFilePath(clipart.getFullPath());
            data.isPng = clipart.isPng();

            StickerCookieExt cookieExt = new StickerCookieExt(data);
            cookieExt.setUniqueId(cookieId);

            // A saved sticker with this id keeps its own settings and lastUsed, and a copy of it
            // replaces the fresh cookie. Only the resource id and file path come from the current
            // clipart. The cast expects that entry to be a StickerCookieExt.
            if (cookies.containsKey(cookieId)) {
                StickerCookieExt orig = new StickerCookieExt(((StickerCookieExt) cookies.get(cookieId)));

                cookieExt = orig;
                cookieExt.setResId(clipart.getPackId());
                cookieExt.setFilePath(clipart.getFullPath());
            }

            addCookie(cookieExt);
            templateIds.add(cookieId);
        }

        // add all custom fonts
        java.text.DateFormat format = DateFormat.getDateFormat(CameraApplication.getInstance());
        // Text templates show today's date, formatted in the device's date format.
        String text = format.format(new Date(System.currentTimeMillis()));

        // Template ids for fonts run 100001, 100002 and so on, in font order.
        int templateId = 1;

        CustomFontManager manager = (CustomFontManager) ServiceLocator.getStartup();

        for (CustomFont customFont : manager.createDefaultFonts()) {
            long freeTextId = fontIds++;
            UUID cookieId = new UUID(freeTextId, freeTextId);
            // A saved cookie with this id keeps its styling; if it is a text cookie, only its text
            // is set to today's date. Cookies of other types are left as they are.
            TemplateCookie c = cookies.get(cookieId);
            if (c == null) {
                // text
                TextCookieExt cookie = new TextCookieExt();
                cookie.setText(text);
                cookie.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                cookie.setColorAlpha(255);
                cookie.setFontColor(Color.WHITE);
                cookie.setTemplateId(100000 + templateId);

                // font
                int fontId = customFont.getItemId();
                String fontPath = customFont.getFilePath();
                cookie.setFontId(fontId);
                cookie.setFontType(customFont.getTypeface());
                cookie.setPath(fontPath);

                cookie.setUniqueId(cookieId);

                addCookie(cookie);
            } else if (c.getType() == TemplateCookie.Type.TEXT) {
                TextCookieExt orig = (TextCookieExt) c;
                orig.setText(text);
            }

            templateIds.add(cookieId);
            templateId++;
        }

        Collections.sort(sortedCookies, lastUsedComparator);
    }

    /**
     * The saved entry with the same id is dropped from both the file list and memory before the
     * cookie is added again. That makes addCookie treat the id as new, so observers rebuild its
     * miniature and its cached thumbnail is cleared.
     */
    public void markUsed(TemplateCookie cookie) {
        List<TemplateCookie> list = loadCookies();
        try {
            ArrayList<TemplateCookie> tmpCookies = new ArrayList<>();
            tmpCookies.addAll(list);

            Iterator<TemplateCookie> iter = tmpCookies.iterator();
            while (iter.hasNext()) {
                TemplateCookie tmpCookie = iter.next();

                // check in saved cookies
                if (tmpCookie.getUniqueId().equals(cookie.getUniqueId())) {
                    // find and remove an old saved instance
                    removeCookie(tmpCookie.getUniqueId());
                    iter.remove();
                }
            }

            cookie.setLastUsed(System.currentTimeMillis());
            tmpCookies.add(cookie);
            saveCookies(tmpCookies);

            addCookie(cookie);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The map also counts the built-in templates, so the entry removed can be one of them.
        // Each call removes at most one entry.
        if (cookies.size() > 49) {
            // need cut off least recently used items
            removeLeastRecentlyUsed();
        }
    }

    /**
     * Affects memory only; the saved file and the miniature stay as they are.
     */
    public void removeCookie(UUID cookieId) {
        TemplateCookie cookie = cookies.remove(cookieId);
        sortedCookies.remove(cookie);
    }

    /**
     * Needs at least one cookie: with an empty map, nextInt(0) throws IllegalArgumentException.
     */
    public TemplateCookie randomCookie() {
        Random rand = new Random();
        List<TemplateCookie> list = new ArrayList<>(cookies.values());

        return list.get(rand.nextInt(list.size()));
    }

    public void deleteCookie(UUID cookieId) {
        // update persisted list and memory cache

        List<TemplateCookie> list = new ArrayList<>();
        // This local list hides the field of the same name. When the file yields nothing, it is
        // not rewritten.
        List<TemplateCookie> cookies = loadCookies();
        if (!cookies.isEmpty()) {
            for (TemplateCookie cookie : cookies) {
                if (!cookie.getUniqueId().equals(cookieId)) {
                    list.add(cookie);
                }
            }
            saveCookies(list);
        }

        // from memory cache
        removeCookie(cookieId);
    }

    /**
     * A new Vector in map insertion order, so callers can change it without touching the store.
     */
    public Vector<TemplateCookie> getAllCookies() {
        Vector<TemplateCookie> result = new Vector<>();
        result.addAll(cookies.values());
        return result;
    }

    public boolean containsId(UUID uniqueId) {
        return templateIds.contains(uniqueId);
    }

    /**
     * Most recently used first, following sortedCookies.
     */
    public List<UUID> getOrderedIds() {
        List<UUID> list = new ArrayList<>();

        for (TemplateCookie cookie : sortedCookies) {
            list.add(cookie.getUniqueId());
        }

        return list;
    }

    /**
     * Observable only delivers after setChanged, so setting it on every call makes each
     * notifyObservers reach the observers.
     */
    private class CookieNotifier extends Observable {
        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    }

}
