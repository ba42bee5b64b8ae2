/*
 * Stores bitmaps as compressed files in one directory and tracks them in an access-ordered map of
 * key to file path, with a running entry count and byte total. put compresses a bitmap to a file
 * named from its key, registers it, then trims the least recently used entries. get and contains
 * also find files already on disk that are not yet tracked and register them. Instances come only
 * from create, which returns null when caching is off or the directory can't be written, so
 * callers must handle a missing cache. get, put and removeEntry hold the entries map's lock while
 * they work.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.ixlevia.photostudio.app.ServiceLocator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiskBitmapCache {

    private final Map<String, String> entries;
    private final File cacheDir;
    /**
     * Set to entries.size() after every add or removal; evict compares it with 500.
     */
    private int entryCount = 0;
    /**
     * Byte limit for the summed file sizes; evict trims while cacheSize is above it.
     */
    private long maxSize;
    /**
     * Running byte total of tracked files, held as an int. It grows by a file's length when the
     * file is registered and shrinks by that length when the entry is removed.
     */
    private int cacheSize = 0;
    /**
     * Format and quality passed to Bitmap.compress for every file that put writes.
     */
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 75;

    /**
     * evict checks this before each removal, and removes nothing while it is true.
     */
    private static boolean interrupted = false;

    private DiskBitmapCache(File aCacheDir, long aMaxSize) {
        // The true argument sets access order, so each read or write moves its key to the end. The
        // iterator's first entry is then the least recently used one, which evict removes.
        entries = Collections.synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));
        this.cacheDir = aCacheDir;
        this.maxSize = aMaxSize;
    }

    /**
     * The flag read under the USE_CACHE2 key decides whether the disk cache is enabled.
     */
    public static DiskBitmapCache create(Context context, File cacheDir, long maxByteSize) {
        return create(context, cacheDir, maxByteSize, ServiceLocator.getResourceLoader().isCachedTrue("USE_CACHE2"));
    }
    
    /**
     * Returns null when caching is disabled, when the directory is null, or when the path is still
     * not a writable directory after the mkdirs attempt. The last case also logs the directory
     * state and the app data path.
     */
    public static DiskBitmapCache create(Context context, File cacheDir, long maxByteSize, boolean useDiskCache) {
        if (!useDiskCache) {
            if (EffectConstants.enabled) System.out.println("::::Don't use disk cache");
            return null;
        }

        if (cacheDir == null) {
            return null;
        }
        
        // The result of mkdirs is not checked here; the directory test below decides the outcome.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        
        if (cacheDir.isDirectory() && cacheDir.canWrite()) {
            return new DiskBitmapCache(cacheDir, maxByteSize);
        }

        Logger.log("disk_lru_cache_dir", cacheDir.getAbsolutePath());
        Logger.log("is_directory", cacheDir.isDirectory());
        Logger.log("can_write", cacheDir.canExecute());
        Logger.log("is_exists", cacheDir.exists());

        try {
            String appPath = FileIOTools.getDataDir(context);
            Logger.log("is_app_path_null", (appPath == null));
        } catch (Exception e) {
            Logger.log("is_app_path_null_check_failed", true);
        }
        Logger.logException(new Exception("Can't create cache dir."));
        return null;
    }

    public static File getCacheFile(Context context, String key) {
        return getCacheFile(context, key, ServiceLocator.getResourceLoader().isCachedTrue("USE_CACHE2"));
    }

    /**
     * Returns null only when caching is off. Otherwise the file is key under the app data
     * directory, or under a cache directory when that directory is null, missing or not writable.
     * The fallback is reported as a logged exception but does not stop the method.
     */
    public static File getCacheFile(Context context, String key, boolean useDiskCache) {
        if (!useDiskCache) {
            return null;
        }

        String cachePath = null;
        try {

            cachePath = FileIOTools.getDataDir(context);

            boolean reset = false;
            if (cachePath == null) {
                reset = true;
            }

            if (cachePath == null || (!new File(cachePath).exists() || !new File(cachePath).canWrite())) {

                if (cachePath != null) {
                    Logger.log("exists", new File(cachePath).exists());
                    Logger.log("canWrite", new File(cachePath).canWrite());
                }

                // Fallback: the external app cache directory when external storage is mounted,
                // otherwise the internal cache directory.
                cachePath = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                        ? context.getExternalCacheDir()
                        : context.getCacheDir()).getPath();

                if (reset) {
                    Logger.log("cachePath was null", true);
                } else {
                    Logger.log("cachePath was reset", true);
                }

                Logger.log("media_mounted", Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
                Logger.logException(new IllegalArgumentException("some problem with cashePath"));
            }

        } catch (Exception e) {
            Logger.logException(e);
            if (EffectConstants.enabled) e.printStackTrace();
        }

        return new File(cachePath + File.separator + key);
    }

    /**
     * Removes up to four least recently used entries per call, deleting each file and subtracting
     * its length from cacheSize. It stops sooner once the count is at most 500 and the size is
     * within maxSize. Example: with 503 entries and size under the limit, one call drops three;
     * with 510 it drops four and leaves 506 for later puts.
     */
    private void evict() {
        // Evict oldest entries
        int k = 0;
        while (!interrupted && k < 4 && (entryCount > 500 || cacheSize > maxSize)) {
            Iterator<Map.Entry<String, String>> iter = entries.entrySet().iterator();
            Map.Entry<String, String> mapEntry = iter.next();
            String path = mapEntry.getValue();
            File cachedFile = new File(path);
            // The length is read before the delete, since File.length reports zero for a file that
            // no longer exists.
            long eldestEntrySize = cachedFile.length();
            entries.remove(mapEntry.getKey());
            cachedFile.delete();
            entryCount = entries.size();
            cacheSize = (int) (cacheSize - eldestEntrySize);
            k++;
        }
    }

    /**
     * Callers run this only after the file has been written or seen to exist, so its real length
     * is added to cacheSize.
     */
    private void addEntry(String key, String path) {
        entries.put(key, path);
        entryCount = entries.size();
        File file = new File(path);
        cacheSize = (int) (cacheSize + file.length());
    }

    /**
     * Writes through a 1 KB buffer and returns the result of Bitmap.compress. The stream is closed
     * in finally even if compress throws, and a failure to open the file propagates as
     * IOException.
     */
    private boolean compressToFile(Bitmap image, String fileName) throws IOException {
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(fileName), 1024);
            return image.compress(compressFormat, quality, os);
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    public static String getCacheFilePath(File cacheDir, String key) {
        String path = null;

        try {
            String source = key.replace("*", "");
            String encodedKey = URLEncoder.encode(source, "UTF-8");
            path = cacheDir.getAbsolutePath() + File.separator + "cache_" + encodedKey;
        } catch (UnsupportedEncodingException e) {
        }

        return  path;
    }

    /**
     * Decodes the tracked file for key. If the key is untracked, it looks on disk for a file under
     * the derived name and registers it before decoding. Returns null when neither exists;
     * BitmapFactory also yields null for an unreadable file.
     */
    public Bitmap get(String key) {
        synchronized (entries) {

            // This lookup also moves a tracked key to the most recently used end.
            String path = entries.get(key);
            if (path != null) {
                return BitmapFactory.decodeFile(path);
            }

            path = getCacheFilePath(cacheDir, key);
            if (path == null) {
                return null;
            }

            if (new File(path).exists()) {
                addEntry(key, path);
                return BitmapFactory.decodeFile(path);
            }

            return null;
        }
    }

    /**
     * Builds the same cache_ name as getCacheFilePath, but from the passed directory, which may
     * differ from this cache's own.
     */
    public void remove(File cacheDir, String key) {
        File cachedFile = null;
        try {
            String source = key.replace("*", "");
            String encodedKey = URLEncoder.encode(source, "UTF-8");
            cachedFile = new File(cacheDir.getPath() + File.separator + "cache_" + encodedKey);
        } catch (Exception e) {
            if (EffectConstants.enabled) e.printStackTrace();
        }

        if (cachedFile != null) {
            // removeEntry must run first because it reads the file length to lower cacheSize;
            // after the delete that length would be zero.
            removeEntry(key);
            cachedFile.delete();
        }
    }

    /**
     * Writes only keys that are not tracked yet, so an existing entry is never overwritten. A
     * false or failed compress leaves nothing registered, and an IOException is swallowed.
     */
    public void put(String key, Bitmap value) {
        synchronized (entries) {
            if (entries.get(key) == null) {
                try {
                    String path = getCacheFilePath(cacheDir, key);
                    if (compressToFile(value, path)) {
                        addEntry(key, path);
                        // Trimming follows the registration, so the new file is counted and, as
                        // the most recently used entry, is the last to go.
                        evict();
                    }

                } catch (IOException ignored) {

                }
            }
        }
    }

    /**
     * Uses the same disk fallback as get but does not decode; a file it finds is registered and so
     * counts toward eviction.
     */
    public boolean contains(String key) {
        if (entries.containsKey(key)) {
            return true;
        } else {
            String path = getCacheFilePath(cacheDir, key);
            if (path == null) {
                return false;
            }

            if (new File(path).exists()) {
                addEntry(key, path);
                return true;
            } else {
                return false;
            }

        }
    }

    public void remove(String key) {
        remove(cacheDir, key);
    }

    /**
     * Accepts names starting with cache_, the prefix on every file name that getCacheFilePath
     * builds.
     */
    private final static FilenameFilter CACHE_FILE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith("cache_");
        }
    };

    /**
     * Stops tracking key without deleting the file. cacheSize is lowered by the file's current
     * length, which is zero once the file is gone.
     */
    public void removeEntry(String key) {
        synchronized (entries) {
            String path = entries.remove(key);
            if (path != null) {
                cacheSize = (int) (cacheSize - new File(path).length());
            }
            entryCount = entries.size();
        }
    }

    /**
     * Orders files by ascending last-modified time, oldest first.
     */
    private final Comparator<File> lastModifiedComparator = new Comparator<File>() {
        public int compare(File f1, File f2) {
            return f1.lastModified() < f2.lastModified() ? -1 : f1.lastModified() == f2.lastModified() ? 0 : 1;
        }
    };

}
