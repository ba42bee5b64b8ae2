/*
 * Keeps app settings in a SharedPreferences file with an in-memory string cache in front of it.
 * The constructor queues prefs creation on a single-thread executor. loadDefaults queues the cache
 * fill behind it and blocks until it is done, so it must run before anything that touches prefs.
 * getCached, getInt, getLong and isCachedTrue read only the cache, while getString, getBool and
 * contains read prefs directly. Puts and remove update both, and the file write is applied
 * asynchronously.
 */
package com.ixlevia.photostudio.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SettingsStore {
    private SharedPreferences prefs;
    /**
     * One thread keeps prefs creation ahead of loadDefaults; loadDefaults waits for both, so
     * callers never see prefs as null or the cache without its defaults.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Map<String, String> cache;

    public SettingsStore(final Context context, final String tag) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                prefs = context.getSharedPreferences(tag, 0);
            }
        });

        cache = new HashMap<String, String>();
    }

    public int getInt(String id, int def) {
        // A missing key comes back from getCached as "", which fails parsing and yields def, as
        // does any non-numeric text.
        String res = getCached(id);
        if (res == null) {
            return def;
        }

        try {
            return Integer.parseInt(res);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getLong(String id, long def) {
        String res = getCached(id);
        if (res == null) {
            return def;
        }

        try {
            return Long.parseLong(res);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getString(String id, String def) {
        // Reads prefs directly, so provider defaults held only in the cache are not seen here; def
        // is returned for an absent key.
        return prefs.getString(id, def);
    }

    public void loadDefaults(final DefaultsProvider provider) {
        Future<?> loaded = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Only keys named by the provider enter the cache. Other stored keys stay out of
                // it until they are put.
                Map<String, ?> map = prefs.getAll();

                List<Pair<String, String>> list = provider.getDefaultPairs();
                for (Pair<String, String> pair : list) {
                    Object obj = map.get(pair.first);

                    if (obj == null) {
                        cache.put(pair.first, pair.second);
                    } else {
                        // Stored non-string values are cached through toString(), so a stored
                        // Boolean true becomes "true", which isCachedTrue does not count as true.
                        cache.put(pair.first, obj.toString());
                    }
                }

                list = provider.getExtraPairs();
                for (Pair<String, String> pair : list) {
                    // Extra pairs overwrite whatever the previous loop cached, stored values
                    // included.
                    cache.put(pair.first, pair.second);
                }
            }
        });
        try {
            // get also makes the executor thread's writes to the plain HashMap visible to the
            // caller. Any task failure is rethrown as IllegalStateException.
            loaded.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void putBoolean(String id, boolean val) {
        putString(id, val ? "1" : "0");
    }

    public boolean contains(String id) {
        return prefs.contains(id);
    }

    public String getCached(String id) {
        String res = cache.get(id);
        // Never returns null: an uncached key reads as "", not as its default.
        return res != null ? res : "";
    }

    public void putLong(String key, long val) {
        putString(key, String.valueOf(val));
    }

    public boolean getBool(String id, String def) {
        String value = getString(id, def);
        return value != null && value.equals("1");
    }

    public int getIntOrZero(String id) {
        return getInt(id, 0);
    }

    public void putString(String key, String val) {
        // The cache changes at once, while apply() writes the file in the background.
        cache.put(key, val);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.apply();
    }

    public long getLongOrZero(String id) {
        return getLong(id, 0);
    }

    public boolean isCachedTrue(String id) {
        String value = getCached(id);
        return value != null && value.equals("1");
    }

    public void remove(String id) {
        // After removal, getCached returns "" rather than the provider default until loadDefaults
        // runs again.
        cache.remove(id);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(id);
        editor.apply();
    }

}
