/*
 * Supplies the sticker list with 40 built-in cliparts and pack ranges read once from a JSON asset.
 * It also decides which ids count as purchased, new or favorite. The first six built-in ids get
 * raw resources named by the current month or season and locale. The next twenty map to raw "st"
 * resources and the last fourteen to "decor" drawables. Purchase checks combine fixed id bounds
 * with pack ranges, where each pair is read as a first id and a count.
 */
package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.util.Pair;
import android.util.TypedValue;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Clipart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
    Предоставляет информацию для списка стикеров
 */
public class StickerProvider implements ClipartSource {
    /**
     * Filled the first time getPackRanges is called and kept for the life of the provider; it maps a
     * pack id to a pair of first sticker id and count.
     */
    private Map<Integer, Pair<Integer, Integer>> paramsCache;
    /*
    Находится ли стикер, идентификатор которого передается в метод, в определенном диапазоне
    start - начало диапазона (включительно)
    end - конец диапазона (не включительно)
     */
    private static boolean isInRange(int stickerId, int start, int end) {
        // Half-open: isInRange(17, 6, 18) is true and isInRange(18, 6, 18) is false.
        return stickerId >= start && stickerId < end;
    }
    /*
    Определяет, попадает ли идентификатор в диапазон одного из пакетов с данными идентификаторами
     */
    private boolean containsInRange(int stickerId, int[] ranges) {
        // Pack ids missing from the map are skipped. Example: a pack pair (100, 10) covers ids 100
        // to 109, so 105 matches and 110 does not.
        Map<Integer, Pair<Integer, Integer>> actions = getPackRanges();
        for (int id : ranges) {
            Pair<Integer, Integer> colorRangeAction = actions.get(id);
            if (colorRangeAction != null) {
                int firstNo = colorRangeAction.first;
                int lastNoUntilNo = firstNo + colorRangeAction.second;
                if (isInRange(stickerId, firstNo, lastNoUntilNo)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getLanguageCode() {
        String lang = "";
        Locale loc = Locale.getDefault();
        // German maps to "d" rather than "de", and any language not listed falls back to "en".
        if (loc.getLanguage().equals(Locale.GERMAN.getLanguage())) {
            lang = "d";
        } else if (loc.getLanguage().equals(Locale.US.getLanguage())) {
            lang = "en";
        } else if (loc.getLanguage().equals(Locale.ITALY.getLanguage())) {
            lang = "it";
        } else if (loc.getLanguage().equals("ru")) {
            lang = "ru";
        } else if (loc.getLanguage().equals(Locale.FRENCH.getLanguage())) {
            lang = "fr";
        } else if (loc.getLanguage().equals("es")) {
            lang = "es";
        } else {
            lang = "en";
        }
        return lang;
    }

    /**
     * Example: id 4 in July with a French locale gives "sticker_2_summer_fr"; ids outside 0 to 5
     * return "" with no suffix.
     */
    private static String getStickerName(int id) {
        String stName = "";

        switch (id) {
            case 0:
                stName = "sticker_1_" + getMonthName();
                break;
            case 1:
                stName = "sticker_2_" + getMonthName();
                break;
            case 2:
                stName = "sticker_3_" + getMonthName();
                break;
            case 3:
                stName = "sticker_1_" + getSeasonName();
                break;
            case 4:
                stName = "sticker_2_" + getSeasonName();
                break;
            case 5:
                stName = "sticker_3_" + getSeasonName();
                break;
            default:
                return "";
        }

        stName += "_" + getLanguageCode();
        return stName;
    }

    private static String getSeasonName() {
        String seasName = "";
        Calendar systemCalendar = Calendar.getInstance();
        systemCalendar.setTimeInMillis(System.currentTimeMillis());

        // Months are grouped in threes, with December counted as winter alongside January and
        // February.
        switch (systemCalendar.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
            case Calendar.DECEMBER:
                seasName = "winter";
                break;
            case Calendar.MARCH:
            case Calendar.APRIL:
            case Calendar.MAY:
                seasName = "spring";
                break;
            case Calendar.JUNE:
            case Calendar.JULY:
            case Calendar.AUGUST:
                seasName = "summer";
                break;
            case Calendar.SEPTEMBER:
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
                seasName = "autumn";
                break;
            default:
                throw new RuntimeException("wrong month");
        }

        return seasName;
    }

    private static String getMonthName() {
        String monthName = "";
        Calendar systemCalendar = Calendar.getInstance();
        systemCalendar.setTimeInMillis(System.currentTimeMillis());

        switch (systemCalendar.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                // January uses the full word while the other months use three letters; raw
                // resource names must match these spellings exactly.
                monthName = "january";
                break;
            case Calendar.FEBRUARY:
                monthName = "feb";
                break;
            case Calendar.MARCH:
                monthName = "mar";
                break;
            case Calendar.APRIL:
                monthName = "apr";
                break;
            case Calendar.MAY:
                monthName = "may";
                break;
            case Calendar.JUNE:
                monthName = "jun";
                break;
            case Calendar.JULY:
                monthName = "jul";
                break;
            case Calendar.AUGUST:
                monthName = "aug";
                break;
            case Calendar.SEPTEMBER:
                monthName = "sep";
                break;
            case Calendar.OCTOBER:
                monthName = "oct";
                break;
            case Calendar.NOVEMBER:
                monthName = "nov";
                break;
            case Calendar.DECEMBER:
                monthName = "dec";
                break;
            default:
                throw new RuntimeException("wrong month");
        }

        return monthName;
    }

    @Override
    public boolean isPurchased(int stickerId) {
        // Pack 69 must be in the ranges map, or get(69) is null and this line throws. Example: a
        // count of 50 gives 3350, so ids 3324 to 3349 count as purchased.
        int from3dStickerIndex = 3300 + getPackRanges().get(69).second;

        // Any one condition is enough, including ids 6 to 17 and the listed packs' ranges.
        return  (stickerId > 3323 && stickerId < from3dStickerIndex) ||
                (isInRange(stickerId, 6, 18)) ||
                containsInRange(stickerId, new int[]{66, 71, 77, 86, 90, 101, 105, 108, 112, 123, 198, 207});
    }
    public int[] getFreeStickerIds(){
    	return new int[]{ 0, 6 };
    }
    @Override
    public Map<Integer, Pair<Integer, Integer>> getPackRanges() {
        // Loaded lazily on first use; if the loader returns null, the next call tries again.
        if (paramsCache == null) {
            paramsCache = FileIOTools.getParamsFromJSON("stickers_cdecor.json", new String[] {
                    "stickers", "cdecor" });
        }
        return paramsCache;
    }

    @Override
    public boolean isFavorite(int stickerId) {
        // A sticker is a favorite exactly when it is not purchased.
        return !isPurchased(stickerId);
    }

    @Override
    public int getCount() {
        // 23 + 12 + 5 = 40 built-in stickers, and getCustomCliparts fills exactly that many.
        return 23 + 12 + 5;
    }

    @Override
    public boolean isSvg(int index) {
        // Indexes 0 to 39 count as SVG.
        return index < getCount();
    }

    @Override
    public List<Integer> getClipartIds() {
        List<Integer> savedStickerIds;
        List<Integer> savedPackIds = ServiceLocator.getWatermarkHelper().fetchCache(false).loadIntList("stickers");
        // When nothing is saved under "stickers", an empty list is returned instead of null.
        if (savedPackIds == null) {
            savedStickerIds = new ArrayList<>();
        } else {
            savedStickerIds = savedPackIds;
        }

        return savedStickerIds;
    }

    @Override
    public boolean isColored(int stickerId) {
        return stickerId == 93 || stickerId == 161;
    }

    @Override
    public List<Clipart> getCustomCliparts() {
        List<Clipart> list = new ArrayList<>();
        Resources res = ServiceLocator.getContext().getResources();
        String packName = ServiceLocator.getContext().getPackageName();

        int i;
        // getIdentifier returns 0 when no resource matches, and the Clipart is then still added
        // with id 0. These six override isCached to false, so loaders never take their cached
        // path.
        for (i = 0; i < 6; i++) {
            int resId = res.getIdentifier(getStickerName(i), "raw", packName);
            list.add(new Clipart(i, resId, "", 0) {

                @Override
                public boolean isCached() {
                    return false;
                }

            });
        }

        // i continues from 6 while st starts at 0, so ids 6 to 25 map to st0 to st19.
        for (int st = 0; i < 26; i++, st++) {
            int resId = res.getIdentifier("st" + st, "raw", packName);
            list.add(new Clipart(i, resId, "", 0));
        }

        TypedValue tv = new TypedValue();
        // Ids 26 to 39 map to decor0 to decor13, ending at getCount.
        for (int dec = 0; i < getCount(); i++, dec++) {
            int resId = res.getIdentifier("decor" + dec, "drawable", packName);
            Clipart clipart = new Clipart(i, resId, "", 0);
            if (resId != 0) {
                // Resolving the drawable gives its file path, whose ".png" ending sets the PNG
                // flag; missing resources keep the default.
                res.getValue(resId, tv, true);
                clipart.setPng(tv.string.toString().endsWith(".png"));
            }
            list.add(clipart);
        }

        return list;
    }

    @Override
    public boolean isNew(int stickerId) {
        // Unpurchased ids are always new. Purchased ids are new in a window from 3300: with 30
        // item ids in pack 71, that is 3300 to 3429.
        if (!isPurchased(stickerId)) {
            return true;
        } else if ((stickerId >= 3300) && (stickerId < (3300 + ServiceLocator.getStoreRegistry().getPackItemIds(71).length + 100))) {
            return true;
        } else {
            return false;
        }
    }

}
