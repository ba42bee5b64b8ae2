/*
 * Keeps a registry of fonts keyed by integer id, merged from three sources: the bundled defaults,
 * user-added font files remembered in shared preferences under ids 1000 to 1100, and font files of
 * packs whose ids fall in fixed ranges. reload runs initPackRanges on a new thread. That rebuilds
 * the defaults and user fonts, pairs the sorted pack list with the range table in order, and loads
 * the files of packs reported as downloading. Lookups and listings all read fontsById. Only
 * initPackRanges, getFontByName and the two getFontsByIds methods are synchronized; the other
 * readers are not.
 */
package com.ixlevia.cameraplus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.TextCookieStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CustomFontManager extends FontManager {

    /**
     * Inclusive id ranges for the twelve packs. From pack six on, each start follows the previous
     * end, and each end is start plus the pack's font count minus one. For example, pack six spans
     * 91 to 146, which is 56 ids.
     */
    private static int packOneStart = 18;
    private static int packOneEnd = 46;
    private static int packTwoStart = 58;
    private static int packTwoEnd = 63;
    private static int packThreeStart = 64;
    private static int packThreeEnd = 72;
    private static int packFourStart = 73;
    private static int packFourEnd = 85;
    private static int packFiveStart = 86;
    private static int packFiveEnd = 90;
    private static int packSixStart = packFiveEnd + 1;
    private static int packSixEnd = packSixStart + 56 - 1;
    private static int packSevenStart = packSixEnd + 1;
    private static int packSevenEnd = packSevenStart + 29 - 1;
    private static int packEightStart = packSevenEnd + 1;
    private static int packEightEnd = packEightStart + 30 - 1;
    private static int packNineStart = packEightEnd + 1;
    private static int packNineEnd = packNineStart + 76 - 1;
    private static int packTenStart = packNineEnd + 1;
    private static int packTenEnd = packTenStart + 42 - 1;
    private static int packElevenStart = packTenEnd + 1;
    private static int packElevenEnd = packElevenStart + 15 - 1;
    private static int packTwelveStart = packElevenEnd + 1;
    private static int packTwelveEnd = packTwelveStart + 94 - 1;

    /**
     * Id for the next user-added font. After loading it sits one past the highest stored id whose
     * file still exists.
     */
    private int nextCustomFontId = 1000;
    /**
     * Maps a pack's getSize value to its inclusive [start, end] id range. Only initPackRanges
     * fills it.
     */
    private Hashtable<Integer, int[]> packRanges = new Hashtable<>();
    private Vector<CustomFont> defaultFonts = new Vector<>();
    private Vector<CustomFont> customFonts = new Vector<>();
    /**
     * Ids of user fonts whose test render left the bitmap unchanged. Each is persisted as a false
     * "<id>ru" preference.
     */
    private HashSet<Integer> nonCyrillicFontIds = new HashSet<>();

    /**
     * Lookup table for every registered font. Defaults and user fonts overwrite entries with put,
     * while pack fonts only fill ids that are still free.
     */
    private Hashtable<Integer, CustomFont> fontsById = new Hashtable<>();

    private void loadPackFonts(int startId, int endId, int packId, String packName) {
        try {
            String destFolder = FileIOTools.getDataDir(ServiceLocator.getContext().getApplicationContext());
            String pathPackFolder = FileIOTools.createDirectoryForPack(destFolder, packName);
            File packFolder = new File(pathPackFolder);
            // File.list gives no guaranteed order, so which file gets which id follows whatever
            // order it returns.
            String[] names = packFolder.list();

            // j walks the file names in step with the ids. If the folder holds fewer files than
            // the range, or list returns null, the exception ends loading silently and the ids
            // registered so far stay.
            int j = 0;
            for (int i = startId; i <= endId; i++) {
                registerFont(new CustomFont(pathPackFolder + names[j++], i, packId, false));
            }
        } catch (Exception ignore) {
        }
    }

    private void registerFont(CustomFont font) {
        // map font object to its id
        int fontId = font.getItemId();
        // Keeps the first font registered under an id, so loading the same pack again leaves
        // existing entries in place.
        if (!fontsById.containsKey(fontId)) {
            fontsById.put(fontId, font);
        }
    }

    /**
     * Returns true when drawing the test character with the file's typeface changes at least one
     * pixel of a blank 100x100 bitmap. The comparison is against a copy made before drawing.
     */
    private boolean supportsCyrillic(String filepath) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(100, 100, conf);
        Bitmap bitmapCompare = bitmap.copy(conf, false);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(14);
        Typeface tf = Typeface.createFromFile(filepath);
        paint.setTypeface(tf);
        String text = "\u0419";
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Centres the glyph: x is (100 - width) / 2 and the baseline is (100 + height) / 2. For
        // example, 10x10 bounds give x 45 and baseline 55.
        canvas.drawText(text, (bitmap.getWidth() - textBounds.width()) / 2, (bitmap.getHeight() + textBounds.height()) / 2, paint);
        boolean result = !bitmapCompare.sameAs(bitmap);
        // Both bitmaps are recycled before returning, since only the boolean is kept.
        bitmapCompare.recycle();
        bitmap.recycle();
        return result;
    }

    private synchronized void initPackRanges() {

        List<int[]> packList = new ArrayList<>();
        packList.add(new int[]{packOneStart, packOneEnd});
        packList.add(new int[]{packTwoStart, packTwoEnd});
        packList.add(new int[]{packThreeStart, packThreeEnd});
        packList.add(new int[]{packFourStart, packFourEnd});
        packList.add(new int[]{packFiveStart, packFiveEnd});
        packList.add(new int[]{packSixStart, packSixEnd});
        packList.add(new int[]{packSevenStart, packSevenEnd});
        packList.add(new int[]{packEightStart, packEightEnd});
        packList.add(new int[]{packNineStart, packNineEnd});
        packList.add(new int[]{packTenStart, packTenEnd});
        packList.add(new int[]{packElevenStart, packElevenEnd});
        packList.add(new int[]{packTwelveStart, packTwelveEnd});
        // Defaults and user fonts are reloaded before pack ranges are assigned, so loadPackFonts
        // later fills only ids left free.
        loadDefaultFonts();
        loadCustomFonts();

        int index = 0;
        // Packs are sorted ascending by getSize, so the i-th smallest is paired with the i-th
        // range. Any pack beyond the twelfth gets no range.
        List<Pack> packs = ServiceLocator.getStoreRegistry().getPackList(8);
        Collections.sort(packs, new Comparator<Pack>() {
            public int compareById(Pack pack1, Pack pack2) {
                int id1 = pack1.getSize();
                int id2 = pack2.getSize();
                return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
            }

            @Override
            public int compare(Pack pack1, Pack pack2) {
                return compareById(pack1, pack2);
            }
        });
        for (Pack p : packs) {
            if (index < packList.size()) {
                packRanges.put(p.getSize(), packList.get(index++));
                // removeFavorite reads the packRanges entry that was just stored for this key and
                // registers the pack's files.
                if (p.isDownloading()) {
                    removeFavorite(p.getSize());
                }
            }
        }
    }

    private void loadDefaultFonts() {
        // Clearing first keeps the list free of duplicates when reload runs again.
        defaultFonts.clear();
        defaultFonts.addAll(createDefaultFonts());
        for (CustomFont font : defaultFonts) {
            fontsById.put(font.getItemId(), font);
        }
    }

    private void loadCustomFonts() {
        customFonts.clear();
        // With the reset, the counter ends one past the highest id whose file still exists. Ids
        // whose file is missing are skipped but stay in the preferences.
        nextCustomFontId = 1000;
        try {
            SharedPreferences sp = ServiceLocator.getContext().getSharedPreferences("CUSTOM_FONT_PATH", Context.MODE_PRIVATE);
            for (int i = 1000; i <= 1100; ++i) {
                String path = sp.getString(String.valueOf(i), null);
                if (path != null) {
                    if (new File(path).exists()) {
                        CustomFont font = new CustomFont(path, i, 0, false);
                        customFonts.add(font);
                        nextCustomFontId = i + 1;

                        fontsById.put(font.getItemId(), font);

                        // A missing flag defaults to true, so only an explicit false marks the
                        // font.
                        if (!sp.getBoolean(String.valueOf(i) + "ru", true)) {
                            nonCyrillicFontIds.add(i);
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public CustomFont getFont(int fontId) {
        return fontsById.get(fontId);
    }

    @Override
    public synchronized CustomFont getFontByName(String fontName) {
        for (CustomFont font: customFonts) {
            if (font.getFilePath().equals(fontName)) {
                return font;
            }
        }
        // The counter wraps only when it equals exactly 1099. For example, after id 1098 is added
        // the counter is 1099, so the next call stores under key 1000 and overwrites it.
        if (1099 == nextCustomFontId) {
            nextCustomFontId = 1000;
        }
        SharedPreferences.Editor sp = ServiceLocator.getContext().getSharedPreferences("CUSTOM_FONT_PATH", Context.MODE_PRIVATE).edit();
        sp.putString(String.valueOf(nextCustomFontId), fontName);
        if (!supportsCyrillic(fontName)) {
            nonCyrillicFontIds.add(nextCustomFontId);
            sp.putBoolean(String.valueOf(nextCustomFontId) + "ru", false);
        }
        // apply writes the preferences asynchronously.
        sp.apply();
        // create font
        CustomFont font = new CustomFont(fontName, nextCustomFontId, 0, false);
        customFonts.add(font);
        fontsById.put(font.getItemId(), font);
        nextCustomFontId++;
        return font;
    }

    @Override
    public synchronized Vector<CustomFont> getFontsByIds(int category, List<Integer> favoriteIds) {
        final Vector<CustomFont> fonts = new Vector<>();
        if (category == 0) {
            ArrayList<CustomFont> list = new ArrayList<>(customFonts);
            Collections.reverse(list);
            fonts.addAll(list);
            fonts.addAll(defaultFonts);
        } else {
            for (CustomFont font : fontsById.values()) {
                if (font.getVariant() == category && !favoriteIds.contains(font.getItemId())) {
                    fonts.add(font);
                }
            }
        }
        return fonts;
    }

    @Override
    public synchronized Vector<CustomFont> getFontsByIds(List<Integer> favoriteIds) {
        final Vector<CustomFont> fonts = new Vector<>();
        for (CustomFont font : fontsById.values()) {
            if (font.isFavorite() && !favoriteIds.contains(font.getItemId())) {
                fonts.add(font);
            }
        }
        return fonts;
    }

    @Override
    public void reload() {
        // Returns immediately. Readers called right afterwards may see partly rebuilt lists and
        // tables.
        Thread thread = new Thread() {
            @Override
            public void run() {
                initPackRanges();
            }
        };
        thread.start();
    }

    /**
     * Asset fonts use the (path, int, int, boolean) constructor with ids 1 to 17 and -7 to -12.
     * System family entries use a (String, int, int, int) constructor with a different argument
     * layout.
     */
    public List<CustomFont> createDefaultFonts() {
        List<CustomFont> fonts = new ArrayList<>();
        fonts.add(new CustomFont("fonts/JustOldFashion.ttf", 10, 0, true));
        fonts.add(new CustomFont("fonts/azoft-sans.ttf", 11, 0, true));
        fonts.add(new CustomFont("fonts/Comfortaa-Regular.ttf", 12, 0, true));
        fonts.add(new CustomFont("fonts/DISCO___.ttf", 13, 0, true));
        fonts.add(new CustomFont("fonts/goodfoot.ttf", 14, 0, true));
        fonts.add(new CustomFont("fonts/Gota.otf", 15, 0, true));
        fonts.add(new CustomFont("fonts/ss.ttf", 16, 0, true));
        fonts.add(new CustomFont("fonts/Redressed.ttf", 17, 0, true));

        fonts.add(new CustomFont("fonts/Montserrat-Medium.ttf", 1, 0, true));
        fonts.add(new CustomFont("fonts/MontserratAlternates-Italic.ttf", 2, 0, true));
        fonts.add(new CustomFont("fonts/OpenSans-SemiBoldItalic.ttf", 3, 0, true));
        fonts.add(new CustomFont("fonts/Oswald-Regular.ttf", 4, 0, true));
        fonts.add(new CustomFont("fonts/Roboto-Regular.ttf", 5, 0, true));
        fonts.add(new CustomFont("fonts/SourceSansPro-Italic.ttf", 6, 0, true));
        fonts.add(new CustomFont("sans-serif", 1, 7, 0));
        fonts.add(new CustomFont("monospace", 0, 8, 0));
        fonts.add(new CustomFont("serif", 1, 9, 0));

        fonts.add(new CustomFont("sans-serif", 0, -1, 0));
        fonts.add(new CustomFont("sans-serif", 2, -2, 0));
        fonts.add(new CustomFont("sans-serif", 3, -3, 0));
        fonts.add(new CustomFont("serif", 0, -4, 0));
        fonts.add(new CustomFont("serif", 2, -5, 0));
        fonts.add(new CustomFont("serif", 3, -6, 0));

        fonts.add(new CustomFont("fonts/font7.ttf", -7, 0, true));
        fonts.add(new CustomFont("fonts/font8.ttf", -8, 0, true));
        fonts.add(new CustomFont("fonts/font9.ttf", -9, 0, true));
        fonts.add(new CustomFont("fonts/font10.ttf", -10, 0, true));
        fonts.add(new CustomFont("fonts/font11.ttf", -11, 0, true));
        fonts.add(new CustomFont("fonts/font12.ttf", -12, 0, true));
        return fonts;
    }

    @Override
    public Vector<CustomFont> getFontsByCategory(int category) {
        // Same as getFontsByIds with an empty exclusion list.
        return getFontsByIds(category, Collections.emptyList());
    }

    @Override
    public Vector<CustomFont> getAllFonts() {
        // Returns a new Vector holding the table's current values.
        return new Vector<>(fontsById.values());
    }

    @Override
    public Vector<Integer> getFontIds(int category) {
        final Vector<Integer> ids = new Vector<>();
        int[] range = packRanges.get(category);
        if (range != null) {
            for (int i = range[0]; i <= range[1]; i++) {
                ids.add(i);
            }
        } else if (category == 0) {
            for (CustomFont font: defaultFonts) {
                ids.add(font.getItemId());
            }
        }
        return ids;
    }

    @Override
    public int getFontCount() {
        // Counts every registered font, including the defaults.
        return fontsById.size();
    }

    // returns the pack whose id range contains the given id, or 0
    @Override
    public int getFontCountByCategory(int category) {
        // Linear scan over the stored ranges that returns the first range containing the value.
        for (Map.Entry<Integer, int[]> item: packRanges.entrySet()) {
            int[] range = item.getValue();
            if ((category >= range[0]) && (category <= range[1])) {
                return item.getKey();
            }
        }
        return 0;
    }

    @Override
    public List<Integer> getFavoriteIds() {
        // Ids flagged by the render test come first, followed by a fixed list of ids.
        ArrayList<Integer> idList = new ArrayList<>(nonCyrillicFontIds);
        idList.addAll(Arrays.asList(
                321, 290, 279, 275, 257, 242, 237, 230, 207, 184, 167,
                46, 43, 42, 41, 39, 38, 31, 21, 20
        ));
        return idList;
    }

    // drops the pack's fonts and the text cookies in their id range
    @Override
    public void addFavorite(int packId) {
        int[] range = packRanges.get(packId);
        if (range == null) {
            // The AssertionError is thrown outside the try, so it reaches the caller.
            throw new AssertionError("Please add fonts parameters for pack: " + packId);
        }
        try {
            int start = range[0];
            int end = range[1];
            // Cookies are cleared before fonts are removed. Any exception is swallowed, so the ids
            // not yet removed stay registered.
            TextCookieStorage.getInstance().removeCookiesInIdRange(start, end);
            for (int i = start; i <= end; i++) {
                fontsById.remove(i);
            }
        } catch (Exception ignore) {
        }

    }

    // registers the font files found in the pack's folder
    @Override
    public void removeFavorite(int packId) {
        int[] range = packRanges.get(packId);
        if (range == null) {
            throw new AssertionError("Please add fonts parameters for pack: " + packId);
        }
        // The folder name comes from the store registry's pack name for this id.
        loadPackFonts(range[0], range[1], packId, ServiceLocator.getStoreRegistry().getPack(packId).getName());
    }

    @Override
    public boolean isLoaded() {
        // Returns true as soon as any registered font reports isFavorite.
        for (CustomFont font : fontsById.values()) {
            if (font.isFavorite()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDownloaded(int fontId) {
        // Only checks whether the id is registered.
        return fontsById.containsKey(fontId);
    }


}
