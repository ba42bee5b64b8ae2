/*
 * Keeps a named SharedPreferences file and a same-named folder under the app cache directory. When
 * the recorded device fingerprint, version name or version code differ from the current ones, it
 * deletes the cached ".ps" files. The constructor only records its arguments, so initStorage must
 * run before the preferences or storage folder exist. Any exception during setup leaves
 * initialized false.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;

public class BundleStore {
    private String name;
    private Context context;
    private SharedPreferences prefs;
    private boolean initialized;
    private File storageDir;
    private String appVersionName;
    private int appVersionCode;
    private String ownerName;

    public BundleStore(Context c, String appVersionName, int appVersionCode) {
        // The default name "BigBundleHolder" is used both as the preferences file name and as the
        // cache subfolder name.
        this(c, appVersionName, appVersionCode, "BigBundleHolder");
    }

    BundleStore(Context c, String appVersionName, int appVersionCode, String name) {
        this.name = name;
        context = c;
        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;
        // ownerName is the simple class name of the passed Context, for example the Activity
        // subclass that created the store.
        ownerName = c.getClass().getSimpleName();
    }

    private void deleteCachedBundles() {
        // If listFiles returns null, the loop throws; initStorage catches that and leaves
        // initialized false.
        final File[] files = storageDir.listFiles();
        for (File file : files)
            if (file.isFile()) {
                // Only regular files ending in ".ps" are deleted; subfolders and other files stay.
                if (file.getName().endsWith(".ps"))
                    file.delete();
            }
    }

    public void initStorage() {
        try {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            final File cacheDir = context.getCacheDir();
            storageDir = new File(cacheDir, name);
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }

            // Кэш сбрасывается при смене устройства или версии приложения
            String deviceFingerPrint = Build.FINGERPRINT != null ? Build.FINGERPRINT : "";
            // On a first run the stored strings are null, so equals fails and the cache is treated
            // as stale. Likewise, a stored code of 5 against a current code of 6 gives true.
            boolean isAppUpdated = !deviceFingerPrint.equals(prefs.getString("deviceFingerprint", null)) || !appVersionName.equals(prefs.getString("appVersionName", null)) || appVersionCode != prefs.getInt("appVersionCode", 0);

            // The counter is read before the reset and written back unchanged, so bundle ids keep
            // rising across cache wipes instead of restarting at 1.
            long nextId = prefs.getLong("LAST_STORED_BUNDLE_ID", 1);
            if (isAppUpdated) {
                deleteCachedBundles();
                // apply writes asynchronously, so a crash right after may lose the new markers and
                // cause one more wipe on the next start.
                prefs.edit().putString("deviceFingerprint", Build.FINGERPRINT)
                        .putString("appVersionName", appVersionName)
                        .putInt("appVersionCode", appVersionCode)
                        .putLong("LAST_STORED_BUNDLE_ID", nextId)
                        .apply();
            }

            initialized = true;
        } catch (Exception e) {
            initialized = false;
        }
    }

}
