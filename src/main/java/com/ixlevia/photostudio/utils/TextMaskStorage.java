/*
 * Keeps all text masks in one insertion-ordered map keyed by id. Default ids run from 9000 to
 * 9007, one per letter label, and user ids from 10000 to 10025. Each mask's text is a file path
 * kept in the USER_MASK or DEFAULT_MASK preferences under the id as a string, and bitmaps come
 * from the CustomTextMask disk cache. The eagerly built singleton loads user masks first, then
 * defaults.
 */
package com.ixlevia.photostudio.utils;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CustomTextMask;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TextMaskStorage {
    private static final String[] MASK_LABELS = new String[] {"A", "B", "C", "D", "0", "1", "2", "3"};
    /**
     * Value 9008, used as the exclusive end of the default ids.
     */
    private static final int DEFAULT_ID_BASE = MASK_LABELS.length + 9000;

    /**
     * User ids cycle over 10000 to 10025; at load this is set one past the highest valid user mask
     * id found.
     */
    private int nextUserId = 10000;
    /**
     * Must stay after the static fields above: class initialization runs in order, and this
     * constructor already reads MASK_LABELS and DEFAULT_ID_BASE.
     */
    private static final TextMaskStorage INSTANCE = new TextMaskStorage();
    private Map<Integer, CustomTextMask> masks;

    private TextMaskStorage() {
        masks = new LinkedHashMap<>();
        loadMasks();
    }

    public static TextMaskStorage getInstance() {
        return INSTANCE;
    }

    public static boolean isUserMask(int maskId) {
        return maskId >= 10000 && maskId <= 10025;
    }

    /**
     * 9000 maps to "A" and 9004 to "0". Ids outside 9000..9007 give null, which the renderer
     * treats as having no label.
     */
    public static String getDefaultLabel(int maskId) {
        int index = maskId - 9000;
        if (index < 0 || index >= MASK_LABELS.length) {
            return null;
        }

        return MASK_LABELS[index];
    }

    private void loadMasks() {
        loadUserMasks();
        loadDefaultMasks();
    }

    /**
     * Each default id gets an entry even without saved text, and an entry whose file is missing
     * loses its disk-cache bitmap. A missing cache or any exception leaves the defaults unloaded.
     */
    private void loadDefaultMasks() {
        try {
            DiskBitmapCache cache = CustomTextMask.getCache();
            if (cache != null) {
                SharedPreferences prefs = ServiceLocator.getContext().getSharedPreferences("DEFAULT_MASK", 0);
                for (int i = 9000; i < DEFAULT_ID_BASE; i++) {
                    CustomTextMask m = new CustomTextMask(i, prefs.getString(String.valueOf(i), null));
                    Bitmap mask = cache.get(String.valueOf(i));
                    m.cacheBitmap(mask);
                    putMask(m);
                    if (m.getText() == null || !new File(m.getText()).exists()) {
                        CustomTextMask.removeFromCache(i);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void loadUserMasks() {
        // load user masks
        try {
            DiskBitmapCache cache = CustomTextMask.getCache();
            if (cache != null) {
                SharedPreferences prefs = ServiceLocator.getContext().getSharedPreferences("USER_MASK", 0);
                // Only ids with a cached bitmap count. nextUserId ends one past the highest id
                // kept: keeping 10003 and 10007 gives 10008. Ids whose file is gone are purged,
                // and the count is lowered.
                for (int i = 10025; i >= 10000; i--) {
                    Bitmap mask = cache.get(String.valueOf(i));
                    if (mask != null) {
                        CustomTextMask m = new CustomTextMask(i, prefs.getString(String.valueOf(i), null));
                        m.cacheBitmap(mask);
                        if (m.getText() != null && new File(m.getText()).exists()) {
                            putMask(m);
                            nextUserId = Math.max(nextUserId, i + 1);
                        }
                        else {
                            CustomTextMask.removeFromCache(i);
                            deleteUserMask(i);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void removeMask(int id) {
        masks.remove(id);
        CustomTextMask.removeFromCache(id);
        TextMaskBitmapCache.getInstance().removeBitmap(id);
    }

    private void deleteUserMask(int id) {
        if (id >= 10000 && id <= 10025) {
            removeMask(id);
            SettingsStore settingsStore = ServiceLocator.getResourceLoader();
            int num = settingsStore.getIntOrZero("CUSTOM_TEXT_MASK_NUM");
            // The count never drops below zero.
            settingsStore.putLong("CUSTOM_TEXT_MASK_NUM", num > 0 ? --num : 0);
        }
    }

    public int addUserMask(String text) {
        // Reaching 10025 wraps to 10000, so this hands out ids 10000 to 10024. A wrapped id
        // overwrites the stored text and the map entry of any mask that had it: after 10024 is
        // returned, the next call returns 10000.
        if (10025 == nextUserId) {
            nextUserId = 10000;
        }
        SharedPreferences prefs = ServiceLocator.getContext().getSharedPreferences("USER_MASK", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.valueOf(nextUserId), text);
        editor.apply();

        SettingsStore settingsStore = ServiceLocator.getResourceLoader();
        int num = settingsStore.getIntOrZero("CUSTOM_TEXT_MASK_NUM");
        // The count grows on every add, even when a wrapped id has replaced an existing mask.
        settingsStore.putLong("CUSTOM_TEXT_MASK_NUM", ++num);
        putMask(new CustomTextMask(nextUserId, text));
        nextUserId++;
        return nextUserId - 1;
    }

    public void setDefaultMask(int maskId, String text) {
        SharedPreferences prefs = ServiceLocator.getContext().getSharedPreferences("DEFAULT_MASK", 0);
        SharedPreferences.Editor editor = prefs.edit();
        String key = String.valueOf(maskId);
        editor.putString(key, text);
        editor.apply();
        putMask(new CustomTextMask(maskId, text));
    }

    public void putMask(CustomTextMask mask) {
        // A repeated id overwrites the old entry but keeps its place in the iteration order.
        masks.put(mask.getItemId(), mask);
    }

    public CustomTextMask getMask(int id) {
        // Returns null for an id that was never loaded or added.
        return masks.get(id);
    }
}
