/*
 * Removes or releases a pack's content according to its kind, as reported by checkPackState with
 * the values 8, 5 and 4. The work is delegated to ServiceLocator.getStartup(), TextureManager or
 * ClipartPackManager. PackRemover calls the three steps in order.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.Pack;

public class PackContentHandler {

    public void removePack(int packId) {
        // States are tested in the order 8, 5, 4 and only the first match acts; a pack matching
        // none is left untouched.
        if (ServiceLocator.getStoreRegistry().checkPackState(packId, 8)) {
            ServiceLocator.getStartup().addFavorite(packId);
        } else if (ServiceLocator.getStoreRegistry().checkPackState(packId, 5)) {
            TextureManager.getInstance().unloadPack(packId);
        } else if (ServiceLocator.getStoreRegistry().checkPackState(packId, 4)) {
            ClipartPackManager.getInstance().removePack(packId);
        }
    }

    public void releaseResources(Pack pack) {
        // The id is read from pack.getSize(), as PackRemover also does. States are tested in the
        // order 4, 8, 5, and every item of the first matching kind is unfavorited.
        int packId = pack.getSize();
        if (ServiceLocator.getStoreRegistry().checkPackState(packId, 4)) {
            for (CacheableItem item : ClipartPackManager.getInstance().getPackCliparts(packId)) {
                item.unfavorite();
            }
        } else if (ServiceLocator.getStoreRegistry().checkPackState(packId, 8)) {
            for (CacheableItem item : ServiceLocator.getStartup().getFontsByCategory(packId)) {
                item.unfavorite();
            }
        } else if (ServiceLocator.getStoreRegistry().checkPackState(packId, 5)) {
            for (CacheableItem item : TextureManager.getInstance().getPackTextures(packId)) {
                item.unfavorite();
            }
        }
    }

    /**
     * Has no body, so this step does nothing unless a subclass passed to PackRemover.setHandler
     * overrides it.
     */
    public void prepareRemoval(Pack pack) {

    }

}
