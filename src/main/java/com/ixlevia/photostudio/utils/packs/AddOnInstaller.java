/*
 * Process-wide singleton that passes pack install events and availability queries to one
 * registered SectionSource. With no listener set, notifications are dropped and both queries
 * return false.
 */
package com.ixlevia.photostudio.utils.packs;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.sources.SectionSource;

import java.util.Hashtable;

public class AddOnInstaller {
    private static AddOnInstaller instance;

    private SectionSource listener;

    private AddOnInstaller() {
    }

    /**
     * The second null check under the class lock stops a thread that waited on the lock from
     * creating another instance.
     */
    public static AddOnInstaller getInstance() {
        if (instance == null) {
            synchronized (AddOnInstaller.class) {
                if (instance == null) {
                    instance = new AddOnInstaller();
                }
            }
        }

        return instance;
    }

    /**
     * Replaces any earlier listener; passing null turns off both notifications and queries.
     */
    public void setListener(SectionSource listener) {
        this.listener = listener;
    }

    public void notifyInstallStarted(Pack info) {
        if (listener == null) {
            return;
        }

        listener.loadItems(info);

        // The analytics event, tagged with the pack name, is sent only when the cached USE_FLURRY
        // flag is true.
        if (ServiceLocator.getResourceLoader().isCachedTrue("USE_FLURRY")) {
            Hashtable<String, String> params = new Hashtable<>();
            params.put("result", "started");
            params.put("sku", info.getName());
            ServiceLocator.logEvent("Add-Ons installs", params);
        }
    }

    public boolean isInstalled(int startId) {
        return listener != null && listener.isAvailable(startId);
    }

    public boolean isReady() {
        return listener != null && listener.isLoaded();
    }
}
