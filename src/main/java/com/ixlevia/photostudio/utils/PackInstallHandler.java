/*
 * Runs once a pack's files are done: it optionally logs install analytics, then activates the
 * pack's content according to its kind.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.packs.ChunkCompleteListener;

import java.util.Hashtable;

public class PackInstallHandler implements ChunkCompleteListener{

    @Override
    public void onFileDone(int packId) {
        // Events are logged only when the cached "USE_FLURRY" flag is true. The pair array
        // alternates keys and values, and its packId value is taken from pack.getSize().
        if (ServiceLocator.getResourceLoader().isCachedTrue("USE_FLURRY")) {
            Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);

            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("result", "installed");
            ServiceLocator.logEvent("Add-Ons installs", params);

            ServiceLocator.logEventPairs("Installed pack", new String[] {"packId",
                    String.valueOf(pack.getSize()), "sku", pack.getName()});
        }

        // As in PackContentHandler, states 8, 5 and 4 are tested in that order and only the first
        // match acts.
        if (ServiceLocator.getStoreRegistry().checkPackState(packId, 8)) {
            ServiceLocator.getStartup().removeFavorite(packId);
            MagicTemplateManager.getInstance().enablePack(packId);
        } else if (ServiceLocator.getStoreRegistry().checkPackState(packId, 5)) {
            TextureManager.getInstance().loadPack(packId);
        } else if (ServiceLocator.getStoreRegistry().checkPackState(packId, 4)) {
            ClipartPackManager.getInstance().ensurePackLoaded(packId);
        }
    }

}
