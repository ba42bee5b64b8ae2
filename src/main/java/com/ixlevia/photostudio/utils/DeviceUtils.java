/*
 * Provides a per-install id that is created once and then kept in the settings store.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

public class DeviceUtils {

    /**
     * On the first call, or whenever the stored "UID" is null or empty, the current time in
     * milliseconds becomes the id and is saved. Later calls therefore return the same value.
     */
    public static String getUid(Context packageContext) {
        SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
        String uid = resourceLoader.getCached("UID");
        
        if (uid == null || uid.equals("")) {
            uid = String.valueOf(System.currentTimeMillis());
            resourceLoader.putString("UID", uid);
        }
        return uid;
    }
}
